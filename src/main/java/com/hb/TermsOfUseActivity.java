/*
 * Shows the bundled terms-of-use HTML page from the app assets in a WebView, bypassing the cache,
 * and closes on the back button.
 */
package com.hb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmetia.receive.R;

public class TermsOfUseActivity extends Activity {

	private WebView wWebView_Terms_of_use_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);
		
		wWebView_Terms_of_use_content = (WebView) findViewById(R.id.wv_terms_of_use_content);
		wWebView_Terms_of_use_content.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A transparent background lets the layout behind show through the page.
		wWebView_Terms_of_use_content.setBackgroundColor(0x00000000);
		wWebView_Terms_of_use_content.loadUrl("file:///android_asset/html/terms_of_use.html");
	}
	
	public void btn_back_onCllick(View V){
		finish();
	}

}
