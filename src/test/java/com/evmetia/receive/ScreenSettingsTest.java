/*
 * Tests the settings screen's buttons and the lost-link screen's buttons. The static
 * MainActivity.nowFPS decides whether the camera name and password dialogs open: at 0 they do not,
 * and at 10 they do. tearDown resets it for later tests. On the lost-link screen, Phone.joinWifi
 * chooses the network, and only the camera SSID lets the password dialog open. keyboardFor checks
 * that an opened dialog's field holds the focus and shows the soft keyboard.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.hb.AboutActivity;
import com.hb.HelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import phone.Phone;

/** The settings screen and the lost-link screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsTest {

    @After
    public void tearDown() {
        // nowFPS is static and would otherwise carry into other test classes.
        MainActivity.nowFPS = 0;
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** A dialog's field gets the focus and the keyboard 100 ms after it opens. */
    private static boolean keyboardFor(View field) throws InterruptedException {
        // Real time passes first, then the looper clock moves 200 ms so the delayed focus task
        // runs. The keyboard is hidden afterwards so the next check starts with it closed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        InputMethodManager keyboard = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean shown = field.hasFocus() && shadowOf(keyboard).isSoftInputVisible();
        keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
        return shown;
    }

    /** J14: each settings button opens its screen; the camera dialogs only while video flows. */
    @Test
    public void settingsButtonsOpenTheirScreens() throws Exception {
        MainActivity.nowFPS = 0;
        // The camera name dialog takes its starting text from this static view, as the "Garden"
        // check below shows.
        MainActivity.txtEvmeTiaName = new TextView(RuntimeEnvironment.getApplication());
        MainActivity.txtEvmeTiaName.setText("Garden");
        // With checkActivities(true), Robolectric throws when a started intent matches no
        // activity, which makes the gallery button show its "not found" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutActivity.class.getName(), next(settings));
        settings.findViewById(R.id.btn_help).performClick();
        assertEquals(HelpActivity.class.getName(), next(settings));
        settings.findViewById(R.id.btn_gallery).performClick();
        assertEquals("Gallery not found", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.btn_set_cam_name).performClick();
        settings.findViewById(R.id.btn_set_password).performClick();
        // At nowFPS 0 neither camera dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity.nowFPS = 10;
        settings.findViewById(R.id.btn_set_cam_name).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        assertEquals("Garden", ((EditText) name.findViewById(R.id.et_camera_name)).getText().toString());
        assertTrue(keyboardFor(name.findViewById(R.id.et_camera_name)));
        name.dismiss();
        settings.findViewById(R.id.btn_set_password).performClick();
        assertTrue(keyboardFor(ShadowDialog.getLatestDialog().findViewById(R.id.et_paswoord1)));

        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    /** J20: help, Wi-Fi settings, retry; password only on the camera's network. */
    @Test
    public void loseLinkButtons() throws Exception {
        MainActivity.nowFPS = 0;
        // HomeNet is not the camera's network, so the password button must refuse with a toast.
        Phone.joinWifi("HomeNet");
        LoseLinkActivity lose = Robolectric.buildActivity(LoseLinkActivity.class).setup().get();
        lose.findViewById(R.id.btn_help).performClick();
        assertEquals(HelpActivity.class.getName(), next(lose));
        lose.findViewById(R.id.btn_set_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(lose).getNextStartedActivity().getAction());

        lose.findViewById(R.id.btn_enter_password).performClick();
        assertEquals("Please select correct Wi-Fi before enter password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        Phone.joinWifi(Phone.CAMERA_SSID);
        lose.findViewById(R.id.btn_enter_password).performClick();
        // On the camera's network the password dialog opens with its field focused.
        assertTrue(keyboardFor(ShadowDialog.getLatestDialog().findViewById(R.id.et_input_paswoord)));
        ShadowDialog.getLatestDialog().dismiss();

        lose.findViewById(R.id.btn_retry).performClick();
        // Retry finishes the lost-link screen.
        assertTrue(lose.isFinishing());
    }
}
