package com.hb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evmetia.receive.MainActivity;
import com.evmetia.receive.R;

/**
 * The app's version, the camera's firmware version as last reported to MainActivity, and the
 * terms of use.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		String appVersion;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "-";
		}
		((TextView) findViewById(R.id.txt_app_version)).setText(getString(R.string.about_app_version, appVersion));
		// FwVersion stays null until the camera has answered a firmware request.
		String fwVersion = MainActivity.FwVersion != null ? MainActivity.FwVersion : "-";
		((TextView) findViewById(R.id.txt_fw_version)).setText(getString(R.string.about_fw_version, fwVersion));
	}

	public void btn_back_onCllick(View V){
		finish();
	}

	public void btn_terms_of_use_onCllick(View V){
		Intent intent = new Intent();
		intent.setClass(AboutActivity.this, TermsOfUseActivity.class);
		startActivity(intent);
	}

}
