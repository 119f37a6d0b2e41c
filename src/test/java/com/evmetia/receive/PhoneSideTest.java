/*
 * Tests the app's Wi-Fi handling through Robolectric's shadow WifiManager. It covers the setup
 * page that lists cameras and joins one, the live screen's upkeep of saved network priorities, and
 * the heartbeat thread stopping and restarting with the live screen. setUp gives each test a
 * stored camera password, terms agreed, auto-connect off, zero FPS and a home network.
 * Phone.joinWifi switches the connected network. idle advances the main looper's clock, so
 * time-outs of many seconds run without real waiting.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import phone.Phone;

/** Wi-Fi setup (J17), Wi-Fi upkeep (J18) and the app in the background (J19). */
@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {
    private Context app;
    private WifiManager wifi;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        settings = app.getSharedPreferences("EvmeTiaSetting", 0);
        settings.edit().putString("SECURITY", "abcd1234").commit();
        app.getSharedPreferences("contral_setting", 0).edit().putInt("agree", 1).commit();
        // These MainActivity fields are static and outlive a test, so each test resets them.
        MainActivity.autoConnectWifi = false;
        MainActivity.nowFPS = 0;
        Phone.joinWifi("HomeNet");
    }

    private int addNetwork(String ssid, int priority) {
        WifiConfiguration config = new WifiConfiguration();
        // Saved SSIDs are kept in double quotes, and configured() matches in the same quoted form.
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        int id = wifi.addNetwork(config);
        // With false, the other saved networks stay enabled.
        wifi.enableNetwork(id, false);
        return id;
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        // Returns null when no saved network has this SSID.
        return null;
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within ms of simulated time and advances the clock by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void wifiSetupListsCamerasChecksThePasswordAndJoins() {
        int home = addNetwork("HomeNet", 3);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Liv_Cam_A1", "02:00:00:00:00:02", "[ESS]", -50, 2437),
                ShadowScanResult.newInstance("Liv_Cam_B2", "02:00:00:00:00:03", "[WEP][ESS]", -60, 2462)));

        // The live screen's Wi-Fi button, then the dialog's Wi-Fi choice, opens the setup page.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.set_cam).performClick();
        // The dialog's positive button is the Wi-Fi choice. idle(0) runs the tasks it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The setup page is started for a result. Its intent is kept so the page can be built
        // after the live screen is torn down.
        Intent setupIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop().destroy();
        assertEquals(DeviceListActivity.class.getName(), setupIntent.getComponent().getClassName());

        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
                setupIntent).setup();
        DeviceListActivity setup = controller.get();
        idle(500);
        ListView list = setup.findViewById(R.id.wifi_list);
        // Only the two camera networks are listed, in scan order. The home network is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Liv_Cam_A1", ((android.net.wifi.ScanResult) list.getAdapter().getItem(0)).SSID);
        assertEquals("Liv_Cam_B2", ((android.net.wifi.ScanResult) list.getAdapter().getItem(1)).SSID);

        EditText password = setup.findViewById(R.id.password_input);
        setup.findViewById(R.id.next_step_layout).performClick();
        assertEquals("Please select wifi.", ShadowToast.getTextOfLatestToast());

        // The open camera with no password: added as an open network, the others disabled; it
        // never comes up, so the page gives up after 30 s.
        shadowOf(list).performItemClick(0);
        password.setText("abc");
        setup.findViewById(R.id.next_step_layout).performClick();
        // "abc" is refused as too short. An empty password is then accepted for the open camera.
        assertEquals("Password length invalid.", ShadowToast.getTextOfLatestToast());
        password.setText("");
        setup.findViewById(R.id.next_step_layout).performClick();
        idle(200);
        WifiConfiguration open = configured("Liv_Cam_A1");
        assertNotNull(open);
        // Open network: key management NONE and no WEP key. The home network is disabled, so only
        // the camera can be joined.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.wepKeys[0]);
        assertFalse(shadowOf(wifi).isNetworkEnabled(home));
        // At 29 s the page is still waiting. By 30 s it has shown the "Unable to connect" toast.
        idle(29000);
        assertFalse(setup.isFinishing());
        idle(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));

        // The WEP camera with a 5-character key: joined, stored and handed back.
        shadowOf(list).performItemClick(1);
        password.setText("12345");
        setup.findViewById(R.id.next_step_layout).performClick();
        idle(200);
        WifiConfiguration wep = configured("Liv_Cam_B2");
        // A 5-character key is saved as WEP key 0 in quotes, with key management NONE as WEP
        // configs use.
        assertEquals("\"12345\"", wep.wepKeys[0]);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The camera's config is the network enabled last.
        assertEquals(wep.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        Phone.joinWifi("Liv_Cam_B2");
        // Once the phone is on the camera network, the page finishes within a second. It returns
        // the SSID, password and ENTYPE 1, and saves the same three values in EvmeTiaSetting.
        idle(1000);
        assertTrue(setup.isFinishing());
        Intent result = shadowOf(setup).getResultIntent();
        assertEquals("PASSWORD", result.getStringExtra("RESULT"));
        assertEquals("Liv_Cam_B2", result.getStringExtra("SSID"));
        assertEquals("12345", result.getStringExtra("PASSWORD"));
        assertEquals(1, result.getIntExtra("ENTYPE", -1));
        assertEquals("Liv_Cam_B2", settings.getString("SSID", null));
        assertEquals("12345", settings.getString("PASSWORD", null));
        assertEquals(1, settings.getInt("ENTYPE", -1));
        controller.pause().stop().destroy();

        // Back on the home network, the same camera with a corrected key: the typed key is used.
        Phone.joinWifi("HomeNet");
        controller = Robolectric.buildActivity(DeviceListActivity.class, setupIntent).setup();
        idle(500);
        shadowOf((ListView) controller.get().findViewById(R.id.wifi_list)).performItemClick(1);
        ((EditText) controller.get().findViewById(R.id.password_input)).setText("54321");
        controller.get().findViewById(R.id.next_step_layout).performClick();
        idle(200);
        // The config already saved for this SSID takes the newly typed key.
        assertEquals("\"54321\"", configured("Liv_Cam_B2").wepKeys[0]);
        controller.pause().stop().destroy();
    }

    @Test
    public void upkeepPrefersTheCameraNetworkFollowsOneJoinedByHandAndLowersItOnExit() {
        // Seeds a stored camera network so the live screen's upkeep has one to add.
        settings.edit().putString("SSID", "Liv_Cam_0001").putString("PASSWORD", "12345").putInt("ENTYPE", 1).commit();
        addNetwork("HomeNet", 3);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // Off the camera network: it is added, and 7 passes later raised above the others.
            assertTrue(Phone.waitFor(() -> configured("Liv_Cam_0001") != null, 5000));
            assertEquals("\"12345\"", configured("Liv_Cam_0001").wepKeys[0]);
            // The home network keeps priority 3. The camera config must end up above it within 10
            // s.
            assertEquals(3, configured("HomeNet").priority);
            assertTrue(Phone.waitFor(() -> configured("Liv_Cam_0001").priority > 3, 10000));

            // The user joins another camera by hand; while video flows the app follows it.
            addNetwork("Liv_Cam_0002", 9);
            Phone.joinWifi("Liv_Cam_0002");
            // No camera runs in this test, so a nonzero frame rate is set by hand.
            MainActivity.nowFPS = 30;
            // Uses contains, so a stored SSID passes whether or not it is quoted.
            assertTrue(Phone.waitFor(() -> settings.getString("SSID", "").contains("Liv_Cam_0002"), 5000));
        } finally {
            main.pause().stop().destroy();
            MainActivity.nowFPS = 0;
        }
        // After the live screen is destroyed, the followed camera network (added at 9) must sit
        // below the home network's 3.
        assertTrue(configured("Liv_Cam_0002").priority < 3);
    }

    @Test
    public void cameraLinksStopInTheBackgroundAndComeBack() {
        // The phone is on the camera network, so the live screen starts its heartbeat thread.
        Phone.joinWifi(Phone.CAMERA_SSID);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity live = main.get();
        try {
            assertTrue(Phone.waitFor(() -> live.mEvmeTiaSendHBThread != null && live.mEvmeTiaSendHBThread.isAlive(), 5000));
            // No other activity of the app started: the app is in the background.
            main.pause().stop();
            // Within 8 s of stop the thread field is cleared. The extra 1.5 s checks that it is
            // not started again while in the background.
            assertTrue(Phone.waitFor(() -> live.mEvmeTiaSendHBThread == null, 8000));
            Phone.pump(1500);
            assertNull(live.mEvmeTiaSendHBThread);

            main.start().resume();
            // After start and resume, a new live heartbeat thread must appear within 6 s.
            assertTrue(Phone.waitFor(() -> live.mEvmeTiaSendHBThread != null && live.mEvmeTiaSendHBThread.isAlive(), 6000));
        } finally {
            main.pause().stop().destroy();
        }
    }
}
