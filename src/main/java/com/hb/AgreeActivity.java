/*
 * Shows the bundled terms-of-use page and reports the user's choice to the caller. The agree
 * button stores agree=1 in the contral_setting preferences and returns RESULT_OK with extra
 * agree=1. The back key returns RESULT_OK with agree=0 and stores nothing, so callers must read
 * the extra rather than the result code.
 */
package com.hb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmetia.receive.R;

public class AgreeActivity extends Activity {
    private WebView wWebView_agree_content;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agree);

        wWebView_agree_content = (WebView) this
                .findViewById(R.id.wv_agree_content);
        // With caching off, the local page is always reloaded, and the transparent background lets
        // the layout's own background show through.
        wWebView_agree_content.getSettings().setCacheMode(
                WebSettings.LOAD_NO_CACHE);
        wWebView_agree_content.setBackgroundColor(0);
        wWebView_agree_content
                .loadUrl("file:///android_asset/html/terms_of_use.html");

    }

    public void btn_agree_onCllick(View V) {
        sp = getSharedPreferences("contral_setting", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("agree", 1);
        // commit writes synchronously, so the flag is saved before the result is returned.
        editor.commit();
        Intent intent = new Intent();
        intent.putExtra("agree", 1);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("agree", 0);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
        return false;
    }
}
