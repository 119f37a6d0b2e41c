/*
 * Tests the lock-button password dialog and the Settings password change against a camera process
 * that holds "cam1234". A new camera object is created for each test, each test starts it, and
 * @After closes the live screen and stops the camera. CameraStandIn.lockDialog drives the dialog,
 * stored() reads the password the app keeps, and toast waits up to 10 s for a message.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The camera password: checked by the camera (J8) and changed on it (J9). */
@RunWith(RobolectricTestRunner.class)
public class CameraPasswordTest {
	/**
	 * This toast is expected both when the camera is stopped and when it cannot read the request.
	 */
	static final String TIME_OUT = "Connection time out. Please move closer to the Liv Cam";
	final CameraStandIn camera = new CameraStandIn("--password", "cam1234");
	ActivityController<MainActivity> controller;

	@After
	public void finish() throws Exception {
		// Null if a test failed before opening the live screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		camera.stop();
	}

	static boolean toast(String text) {
		return Phone.waitFor(() -> ShadowToast.showedToast(text), 10000);
	}

	// J8: wrong password refused; the right one stored and every thread re-keyed; no camera: time-out.
	@Test
	public void enterPassword() throws Exception {
		camera.start();
		// Starts with a wrong stored password, so the right one can only come from the dialog.
		controller = CameraStandIn.openLive("old0000");
		MainActivity activity = controller.get();

		CameraStandIn.lockDialog(activity, R.string.input_password, "bad0000");
		assertTrue(toast("Invalid password"));
		assertTrue(camera.waitFor("password check wrong", 5000));

		CameraStandIn.lockDialog(activity, R.string.input_password, "cam1234");
		// Success needs both things: the typed password is stored, and video is shown.
		assertTrue(Phone.waitFor(() -> "cam1234".equals(CameraStandIn.stored()) && CameraStandIn.videoShown(activity), 15000));

		// The right password with no camera answering must give the time-out, not "Invalid
		// password".
		camera.stop();
		CameraStandIn.lockDialog(activity, R.string.input_password, "cam1234");
		assertTrue(toast(TIME_OUT));
	}

	// J9: Settings' rules, then a change the camera takes; one it refuses; none when the stored password is not its own.
	@Test
	public void changePassword() throws Exception {
		camera.start();
		controller = CameraStandIn.openLive("cam1234");
		MainActivity activity = controller.get();
		assertTrue(Phone.waitFor(() -> MainActivity.nowFPS > 0, 15000));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.btn_set_password_onCllick(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText first = dialog.findViewById(R.id.et_paswoord1);
		EditText second = dialog.findViewById(R.id.et_paswoord2);
		first.setText("abc");
		second.setText("abc");
		dialog.findViewById(R.id.btn_save).performClick();
		// Three characters fail the length rule, so the two fields are not compared yet.
		assertEquals("Please use 4-8 characters, letters or numbers", ShadowToast.getTextOfLatestToast());
		first.setText("new5678");
		second.setText("new5679");
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals("Passwords mismatch, please try again", ShadowToast.getTextOfLatestToast());
		second.setText("new5678");
		dialog.findViewById(R.id.btn_save).performClick();
		assertTrue(toast("Password updated successfully"));
		assertTrue(camera.waitFor("password changed to new5678", 5000));
		assertEquals("new5678", CameraStandIn.stored());

		// The lock dialog's new-password path sends even "ab". The camera refuses it, and the
		// stored password stays the same.
		CameraStandIn.lockDialog(activity, R.string.set_new_password, "ab");
		assertTrue(toast("Change password fail"));
		assertTrue(camera.waitFor("password change refused ab", 5000));
		assertEquals("new5678", CameraStandIn.stored());

		// The stored password no longer matches the camera's. The camera can't decode the change
		// request, and the app reports a time-out.
		CameraStandIn.onCameraWifi("zz00000");
		CameraStandIn.lockDialog(activity, R.string.set_new_password, "zz99999");
		assertTrue(toast(TIME_OUT));
		assertTrue(camera.waitFor("password change undecodable", 5000));
	}
}
