/*
 * Tests MainActivity's start sequence, its brightness bar and portrait and landscape layouts, and
 * the About, Terms of Use and Help pages. Before each test, setUp joins the camera Wi-Fi and
 * clears the static FwVersion. Every MainActivity built through startMain is kept in mains, so
 * tearDown closes each of them, including after a failure. next pops the next started activity
 * recorded by the Robolectric shadow.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AnimationActivity;
import com.hb.AboutActivity;
import com.hb.AgreeActivity;
import com.hb.HelpActivity;
import com.hb.TermsOfUseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/** The live screen's start, its layouts and brightness, and the About, Help and Terms pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMainTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.joinWifi(Phone.CAMERA_SSID);
        // FwVersion is static, so it is cleared to let About show "-" until a message sets it.
        MainActivity.FwVersion = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> main : mains) {
            main.pause().stop().destroy();
        }
    }

    private MainActivity startMain() {
        // The controller is kept for tearDown and for the configuration change in the brightness
        // test, which uses mains.get(0).
        mains.add(Robolectric.buildActivity(MainActivity.class).setup());
        return mains.get(mains.size() - 1).get();
    }

    private void agreedWithPassword() {
        app.getSharedPreferences("contral_setting", 0).edit().putInt("agree", 1).commit();
        // commit() stores both values before the activity is built.
        app.getSharedPreferences("EvmeTiaSetting", 0).edit().putString("SECURITY", "1234").commit();
    }

    private static String next(Activity activity) {
        // Each call consumes one recorded start, so successive calls step through the activities
        // that were started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** J1: splash, terms (agree / refuse), lost-link screen, later runs without the terms. */
    @Test
    public void firstRunShowsSplashAndTerms() {
        MainActivity main = startMain();
        // Robolectric hands back the last started first: the splash came before the terms.
        assertEquals(AgreeActivity.class.getName(), next(main));
        assertEquals(AnimationActivity.class.getName(), next(main));
        // After the two starts, no other plain start is left. The terms screen is also queued as a
        // start for result.
        assertNull(shadowOf(main).getNextStartedActivity());
        IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AgreeActivity.class.getName(), terms.intent.getComponent().getClassName());

        // Agreeing stores agree = 1. Once its result is passed back, MainActivity starts
        // LoseLinkActivity and stays open.
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, terms.intent).setup().get();
        agree.findViewById(R.id.btn_agree).performClick();
        assertEquals(1, app.getSharedPreferences("contral_setting", 0).getInt("agree", 0));
        shadowOf(main).receiveResult(terms.intent, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
        assertEquals(LoseLinkActivity.class.getName(), next(main));
        assertTrue(!main.isFinishing());

        AgreeActivity refuse = Robolectric.buildActivity(AgreeActivity.class, terms.intent).setup().get();
        // Back on the terms screen finishes it, and passing that result back makes MainActivity
        // finish too.
        refuse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(refuse.isFinishing());
        shadowOf(main).receiveResult(terms.intent, shadowOf(refuse).getResultCode(), shadowOf(refuse).getResultIntent());
        assertTrue(main.isFinishing());

        // With agree already stored, a later start opens LoseLinkActivity and the splash but not
        // the terms.
        MainActivity later = startMain();
        assertEquals(LoseLinkActivity.class.getName(), next(later));
        assertEquals(AnimationActivity.class.getName(), next(later));
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    /** J13: brightness bar, portrait and landscape sizes, landscape tap toggles the menu. */
    @Test
    public void brightnessLayoutsAndLandscapeTap() {
        agreedWithPassword();
        MainActivity main = startMain();
        SeekBar bar = main.findViewById(R.id.seekBar_brightness);
        View menu = main.findViewById(R.id.main_menu_layout);
        ViewGroup.LayoutParams video = main.findViewById(R.id.live_video).getLayoutParams();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        main.findViewById(R.id.btn_brightness).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(51);
        // The asserted 0.2 equals 51 / 255.
        assertEquals(0.2f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        main.findViewById(R.id.btn_brightness).performClick();
        assertEquals(View.INVISIBLE, bar.getVisibility());

        int width = main.getResources().getDisplayMetrics().widthPixels;
        // In portrait the video keeps a 640:480 shape. For example, a width of 320 gives a height
        // of 320 * 480 / 640 = 240, using integer division.
        assertEquals(width * 480 / 640, video.height);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Adds the landscape qualifier and applies it, after which the video fills the whole
        // display and the menu is hidden.
        RuntimeEnvironment.setQualifiers("+land");
        mains.get(0).configurationChange();
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, video.width);
        assertEquals(main.getResources().getDisplayMetrics().heightPixels, video.height);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        tap(main);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(main);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        main.findViewById(R.id.btn_brightness).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A tap while the brightness bar shows hides the bar and brings the menu back, rather than
        // toggling the menu.
        tap(main);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    private static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (100, 100) with no preceding ACTION_DOWN is the tap these checks
        // use.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** J15: About shows the app version and the firmware the camera reported; terms and help pages. */
    @Test
    public void aboutShowsVersionsAndPagesLoad() throws Exception {
        agreedWithPassword();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The app version line has the form "App version: " plus the version name.
        assertEquals("App version: 1.0", ((TextView) about.findViewById(R.id.txt_app_version)).getText().toString());
        assertEquals("Camera firmware: -", ((TextView) about.findViewById(R.id.txt_fw_version)).getText().toString());

        startMain();
        // Message 33 carries TWCData bytes holding the firmware text. idle() runs the handler, and
        // a freshly built About then shows that text.
        Message msg = MainActivity.mMsgHandler.obtainMessage(33);
        Bundle data = new Bundle();
        data.putByteArray("TWCData", new byte[] {2, 2, 6, 'V', '1', '.', '2', '.', '3', 0, 0});
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Camera firmware: V1.2.3", ((TextView) about.findViewById(R.id.txt_fw_version)).getText().toString());

        about.findViewById(R.id.btn_terms_of_use).performClick();
        assertEquals(TermsOfUseActivity.class.getName(), next(about));
        // Back finishes About after the terms page has opened.
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
        assertPage(Robolectric.buildActivity(TermsOfUseActivity.class).setup().get(), R.id.wv_terms_of_use_content, "html/terms_of_use.html");
        assertPage(Robolectric.buildActivity(HelpActivity.class).setup().get(), R.id.wv_help_content, "html/help.html");
    }

    private void assertPage(Activity page, int webViewId, String asset) throws Exception {
        // The page must load its file from the app's assets. The asset is required to exist and to
        // start with a non-zero byte, since read() returns -1 on an empty file.
        assertEquals("file:///android_asset/" + asset, shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl());
        assertTrue(app.getAssets().open(asset).read() > 0);
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
