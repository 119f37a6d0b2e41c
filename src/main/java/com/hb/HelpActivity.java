/*
 * Shows a bundled help page in a WebView with a transparent background; the back button only
 * finishes the activity.
 */
package com.hb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmetia.receive.R;

/**
 * Short help on joining the camera's Wi-Fi and entering its password, from a bundled page.
 */
public class HelpActivity extends Activity {

	private WebView wWebView_help_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		wWebView_help_content = (WebView) findViewById(R.id.wv_help_content);
		// LOAD_NO_CACHE loads the page from the asset each time, not from the WebView's cache.
		wWebView_help_content.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Alpha 0, so the layout's own background shows through the page.
		wWebView_help_content.setBackgroundColor(0x00000000);
		wWebView_help_content.loadUrl("file:///android_asset/html/help.html");
	}

	public void btn_back_onCllick(View V){
		finish();
	}

}
