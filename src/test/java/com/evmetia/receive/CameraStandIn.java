package com.evmetia.receive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import phone.Phone;

/** Runs the camera stand-in (stubs/camera/start.sh, its own network namespace) and opens the live screen on its Wi-Fi. */
final class CameraStandIn {
	private final String[] args;
	private Process process;
	final List<String> lines = new CopyOnWriteArrayList<>();

	CameraStandIn(String... args) {
		this.args = args;
	}

	CameraStandIn start() throws Exception {
		lines.clear();
		List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/camera/start.sh"));
		command.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		process = p;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println("camera: " + line);
					lines.add(line);
				}
			} catch (Exception e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		// No looper here: this may run before the test (@BeforeClass).
		for (long end = System.currentTimeMillis() + 30000; !saw("ready") && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertTrue("camera stand-in ready", saw("ready"));
		return this;
	}

	void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
			process = null;
		}
	}

	boolean saw(String text) {
		for (String line : lines) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits, running the main looper, for a line of the stand-in holding text. */
	boolean waitFor(String text, long ms) {
		return Phone.waitFor(() -> saw(text), ms);
	}

	/** The live screen, on the camera's Wi-Fi, terms agreed, with this camera password stored. */
	static ActivityController<MainActivity> openLive(String security) {
		onCameraWifi(security);
		MainActivity.nowFPS = 0;
		MainActivity.FwVersion = null;
		MainActivity.bSetLivCameNameOn = false;
		MainActivity.strSetEvmeTiaName = null;
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The phone on the camera's Wi-Fi, terms agreed, with this camera password stored. */
	static void onCameraWifi(String security) {
		Phone.joinWifi(Phone.CAMERA_SSID);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("contral_setting", 0).edit().putInt("agree", 1).commit();
		app.getSharedPreferences("EvmeTiaSetting", 0).edit().putString("SECURITY", security).commit();
	}

	static String stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EvmeTiaSetting", 0).getString("SECURITY", null);
	}

	/** Frames shown and counted. */
	static boolean videoShown(MainActivity activity) {
		return activity.jpgView.getDrawable() != null && activity.FPSText.getText().toString().startsWith("FPS=");
	}

	/** The lock button's dialog: choice (its button text), then the password typed and sent. */
	static void lockDialog(MainActivity activity, int choice, String password) {
		activity.findViewById(R.id.set_security).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(choice));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
		dialog.findViewById(R.id.positive_btn).performClick();
	}

	static boolean clickText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
