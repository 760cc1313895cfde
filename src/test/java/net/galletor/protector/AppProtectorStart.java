/*
 * Runs one Robolectric test from a plain main method. main passes its arguments to the test
 * through a system property, runs Screen.show with JUnitCore, prints any failure traces and exits
 * with 1 on failure. show installs each named package, launches the activity that the package
 * manager names as this app's launcher, and waits for the list through AppProtectorTest.loaded. It
 * then prints the window's title texts and every list row.
 */
package net.galletor.protector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: installs the packages named on the command line as the phone's apps, launches this
 * app's launcher activity under Robolectric and prints the title and the list's rows.
 */
public class AppProtectorStart {

	public static void main(String[] args) {
		// A system property carries the arguments because JUnit creates the test class itself and
		// passes it nothing. With no arguments, the property is the empty string.
		System.setProperty("protector.apps", String.join(",", args));
		Result result = new JUnitCore().run(Request.method(Screen.class, "show"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {

		@Test
		public void show() throws Exception {
			for (String name : System.getProperty("protector.apps").split(",")) {
				// With no packages named, split returns one empty string, which is skipped here.
				if (name.length() > 0) {
					// The label is the last dotted segment and the version is always 1.0. For
					// example, org.example.zeta is installed as zeta, version 1.0.
					AppProtectorTest.install(name, name.substring(name.lastIndexOf('.') + 1), "1.0");
				}
			}
			// The launcher activity is looked up rather than named, so the printout follows
			// whatever the manifest declares as the launcher.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.galletor.protector");
			Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = AppProtectorTest.loaded(Robolectric.buildActivity(main, launch).setup().get());

			StringBuilder title = new StringBuilder();
			texts(activity.getWindow().getDecorView(), title);
			System.out.println("Title:" + title);
			ListView list = (ListView) activity.findViewById(R.id.list);
			for (int i = 0; i < list.getCount(); i++) {
				// Each row's name, version and lock texts are joined by " | ".
				System.out.println(AppProtectorTest.row(activity, i).replace("|", " | "));
			}
		}

		/** Texts of the window outside its content: the custom title. */
		private static void texts(View view, StringBuilder out) {
			if (view instanceof TextView) {
				out.append(' ').append(((TextView) view).getText());
			} else if (view instanceof ViewGroup && view.getId() != android.R.id.content) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), out);
				}
			}
		}
	}
}
