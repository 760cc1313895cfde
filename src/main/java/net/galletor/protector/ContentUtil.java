/*
 * Loads bundled HTML texts for the help, about, what's new and donate-guide dialogs from raw
 * resources, and shows simple message dialogs. The language code comes from the lang string
 * resource, so the active locale's resources decide which raw file getHelp and getAbout open. If
 * reading or parsing throws, each loader returns a fixed error text.
 */
package net.galletor.protector;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import java.io.InputStream;

import net.galletor.util.IOUtils;

/**
 * Utility Methods For Content
 * 
 * 
 */
public class ContentUtil {

	/**
	 * Get Language
	 * 
	 * @param context
	 * @return String
	 */
	public static String getLang(Context context) {
		// The value depends on which localized strings resource the system picks.
		return context.getText(R.string.lang).toString();
	}

	/**
	 * Help Content
	 * 
	 * @param context
	 * @return CharSequence
	 */
	public static CharSequence getHelp(Context context) {
		final InputStream in;

		// Eight language codes have their own help file; any other code falls back to the default
		// help.
		if ("cn".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_cn);
		} else if ("tw".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_tw);
		} else if ("de".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_de);
		} else if ("es".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_es);
		} else if ("fr".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_fr);
		} else if ("it".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_it);
		} else if ("ja".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_ja);
		} else if ("ko".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.help_ko);
		} else {
			in = context.getResources().openRawResource(R.raw.help);
		}

		// Fallback text returned when reading or HTML parsing throws; the exception itself is
		// swallowed.
		CharSequence content = "Error occured to get help content!";
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * About Info
	 * 
	 * @param context
	 * @return CharSequence
	 */
	public static CharSequence getAbout(Context context) {
		final InputStream in;

		// Only cn and tw have their own about text; every other code uses the default.
		if ("cn".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.about_cn);
		} else if ("tw".equals(getLang(context))) {
			in = context.getResources().openRawResource(R.raw.about_tw);
		} else {
			in = context.getResources().openRawResource(R.raw.about);
		}

		CharSequence content = "Error occured to get help content!";
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * What's New Content
	 * 
	 * @param context
	 * @return CharSequence
	 */
	public static CharSequence getWhatsNew(Context context) {
		// A single file for all languages, with the same fallback-on-error pattern as getHelp.
		final InputStream in = context.getResources().openRawResource(R.raw.whatsnew);
		CharSequence content = "Error occured to get help content!";
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * Donate Guide Content
	 * 
	 * @param context
	 * @return CharSequence
	 */
	public static CharSequence getDonateGuide(Context context) {
		// Not chosen by language; any read or parse failure returns the donate-guide error text.
		final InputStream in = context.getResources().openRawResource(R.raw.donate_guide);
		CharSequence content = "Error occured to get donate guide content!";
		try {
			content = Html.fromHtml(IOUtils.toString(in));
		} catch (Exception e) {
		}
		return content;
	}

	/**
	 * Show Message Dialog
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showMsg(Context context, String title, String msg) {
		// A null listener on OK still closes the dialog; the title is bolded through HTML.
		new AlertDialog.Builder(context).setTitle(Html.fromHtml(" <b>" + title + "</b> ")).setMessage(msg).setPositiveButton("OK", null).show();
	}
}
