/*
 * Shows a feedback-style screen whose title bar names the app given in the "packageName" extra. It
 * doubles as a password entry: once the typed text equals the stored protection password, it
 * returns RESULT_OK with action "1" and closes.
 */
package net.galletor.protector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ReportActivity extends Activity {

    private EditText password;
    private ImageView icon;
    private ProtectorPrefModel prefModel;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	 final Window win = getWindow();
         // requestFeature must come before setContentView, and setFeatureInt after it, or the
         // custom title is rejected.
         win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		 super.onCreate(savedInstanceState);
         setContentView(R.layout.feedback);
         win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.report_title_icons);
		  
		 String packageName = getIntent().getStringExtra("packageName");
		 AppModel m = FakeErrorActivity.getAppInfo(this, packageName);
		 // If no app info is found, it falls back to the app's own icon and the name "Unknown".
		 if(m == null){
			m = new AppModel();
			m.icon = getResources().getDrawable(R.drawable.icon);
			m.name = "Unknown";
		 }
		 
         icon = (ImageView) win.getDecorView().findViewById(R.id.left_icon);
         icon.setImageDrawable(m.icon);
         TextView secondaryTitle = (TextView) win.getDecorView().findViewById(R.id.secondary_title);
         secondaryTitle.setText(m.name);
         
         // The password is read once here, so a password change made while this screen is open
         // goes unnoticed.
         prefModel = ProtectorPreferences.getPref(this);
         
         password = (EditText) findViewById(R.id.password);
         password.setHint(R.string.description);
         password.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("ap", "text changed");
				String pass = s.toString();
				// Typing the protection password closes the screen with a result
				if(pass.equals(prefModel.password)){
					 ReportActivity.this.setResult(Activity.RESULT_OK, new Intent().setAction("1"));
					 ReportActivity.this.finish();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });
    }
}
