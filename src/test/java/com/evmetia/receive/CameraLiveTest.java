/*
 * Tests the live link against one camera process run by CameraStandIn. The process starts once for
 * the class with a fixed password, name, battery level and firmware, and stops after the last
 * test. Each test opens the live screen through CameraStandIn.openLive with that password.
 * Phone.waitFor runs the main looper until app state or a line printed by the camera matches. A
 * test that stops the camera must start it again, since the tests after it share the same process.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicLong;

import phone.Phone;

/** The live link with one camera stand-in: video, sound, camera info and name, talk, the TWC console. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest {
	/**
	 * "cam1234" is the password openLive stores in every test. The name, battery 80 and firmware
	 * are what cameraInfoAndRename waits to see, and battery 80 is expected to show as
	 * ic_battery4.
	 */
	static final CameraStandIn camera = new CameraStandIn("--password", "cam1234", "--name", "Garden-1",
			"--battery", "80", "--firmware", "V2.5.1");

	@BeforeClass
	public static void startCamera() throws Exception {
		camera.start();
	}

	@AfterClass
	public static void stopCamera() throws Exception {
		camera.stop();
	}

	// J2: frames shown with FPS; camera gone: loading, then the lost-link screen, which closes when frames return.
	@Test
	public void liveVideoAndLostLink() throws Exception {
		ActivityController<MainActivity> controller = CameraStandIn.openLive("cam1234");
		MainActivity activity = controller.get();
		assertTrue(Phone.waitFor(() -> CameraStandIn.videoShown(activity), 15000));
		// The shown bitmap must be 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) activity.jpgView.getDrawable()).getBitmap().getWidth());

		// With the camera gone, the screen is first expected to show its loading view and then to
		// start LoseLinkActivity.
		camera.stop();
		assertTrue(Phone.waitFor(() -> activity.liveLoadingView.getVisibility() == View.VISIBLE, 20000));
		Intent[] lost = new Intent[1];
		// getNextStartedActivity hands out each started intent only once. The lambda therefore
		// keeps the LoseLinkActivity intent in lost[0] when it appears and ignores other intents.
		assertTrue(Phone.waitFor(() -> {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(LoseLinkActivity.class.getName())) {
				lost[0] = intent;
			}
			return lost[0] != null;
		}, 20000));
		// Robolectric does not launch the started activity by itself. The test pauses the live
		// screen, builds LoseLinkActivity from the captured intent, and only then stops the live
		// screen.
		controller.pause();
		ActivityController<LoseLinkActivity> loseLink = Robolectric.buildActivity(LoseLinkActivity.class, lost[0]).setup();
		controller.stop();

		camera.start();
		// Once the camera is back and frames return, the lost-link screen is expected to finish
		// itself.
		assertTrue(Phone.waitFor(() -> loseLink.get().isFinishing(), 20000));
		loseLink.pause().stop().destroy();
		controller.destroy();
	}

	// J3: the camera's sound is written to the AudioTrack; muted while the live screen is paused.
	@Test
	public void liveSoundAndMute() {
		AtomicLong written = new AtomicLong();
		AtomicLong loud = new AtomicLong();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			written.addAndGet(data.length);
			for (int i = 0; i + 1 < data.length; i += 2) {
				// Reads each byte pair as little-endian signed 16-bit PCM, and loud keeps the
				// largest magnitude. Example: bytes 0xA0, 0x0F give 160 | 3840 = 4000.
				loud.set(Math.max(loud.get(), Math.abs((short) ((data[i] & 0xFF) | data[i + 1] << 8))));
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		ActivityController<MainActivity> controller = CameraStandIn.openLive("cam1234");
		try {
			// 16000 bytes are 8000 16-bit samples. A peak above 4000 means more than near-silence
			// was written.
			assertTrue(Phone.waitFor(() -> written.get() >= 16000, 15000));
			assertTrue(loud.get() > 4000);

			controller.pause();
			// The first pump lets writes already under way finish. The count is taken afterwards,
			// and the next 1.5 s must add nothing.
			Phone.pump(1500);
			long muted = written.get();
			Phone.pump(1500);
			assertEquals(muted, written.get());

			controller.resume();
			assertTrue(Phone.waitFor(() -> written.get() > muted + 8000, 5000));
		} finally {
			// The audio listener is registered statically, so it is removed even when an assertion
			// fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
			controller.pause().stop().destroy();
		}
	}

	// J10 + J11: battery icon, name and firmware from the camera; a new name set in Settings reaches it.
	@Test
	public void cameraInfoAndRename() throws Exception {
		ActivityController<MainActivity> controller = CameraStandIn.openLive("cam1234");
		try {
			MainActivity activity = controller.get();
			// All four conditions must hold in the same pass: the name label, the firmware field,
			// a battery drawable, and that drawable being the full-battery icon.
			assertTrue(Phone.waitFor(() -> "Garden-1".equals(MainActivity.txtEvmeTiaName.getText().toString())
					&& "V2.5.1".equals(MainActivity.FwVersion) && activity.batteryView.getDrawable() != null
					&& shadowOf(activity.batteryView.getDrawable()).getCreatedFromResId() == R.drawable.ic_battery4, 20000));
			assertEquals(View.VISIBLE, activity.batteryView.getVisibility());

			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			settings.btn_set_cam_name_onCllick(null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_camera_name)).setText("Porch 2");
			dialog.findViewById(R.id.btn_done).performClick();
			// The flag is set as soon as Done is pressed. It must clear again once the camera
			// takes the name and the label shows it.
			assertTrue(MainActivity.bSetLivCameNameOn);
			assertTrue(camera.waitFor("name set Porch 2", 10000));
			assertTrue(Phone.waitFor(() -> !MainActivity.bSetLivCameNameOn
					&& "Porch 2".equals(MainActivity.txtEvmeTiaName.getText().toString()), 10000));
		} finally {
			controller.pause().stop().destroy();
		}
	}

	// J12: the talk toggle sends the microphone to the camera.
	@Test
	public void talkSendsMicrophone() {
		// The fake microphone fills each read with a counting byte pattern. It sleeps length/16 ms
		// per read, so 3200 bytes take 200 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
				try {
					Thread.sleep(length / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < length; i++) {
					buffer[offset + i] = (byte) i;
				}
				return length;
			}
		});
		ActivityController<MainActivity> controller = CameraStandIn.openLive("cam1234");
		try {
			View record = controller.get().findViewById(R.id.live_record);
			// The first click starts talk and the second stops it. The camera must print that talk
			// bytes arrived and must never print that talk was undecodable.
			record.performClick();
			assertTrue(camera.waitFor("talk bytes", 10000));
			record.performClick();
			assertFalse(camera.saw("talk undecodable"));
		} finally {
			ShadowAudioRecord.clearSource();
			controller.pause().stop().destroy();
		}
	}

	// J21: bytes typed as 0x.. in the TWC console reach the camera; its reply is shown in hex.
	@Test
	public void consoleSendsBytesAndShowsReply() {
		// The console screen needs only the camera network and a stored password, not the live
		// screen.
		CameraStandIn.onCameraWifi("cam1234");
		ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class).setup();
		try {
			SendActivity send = controller.get();
			TextView shown = send.tv_show;
			// again after leaving the screen and coming back
			for (int round = 0; round < 2; round++) {
				send.btn_clear.performClick();
				// Four bytes are added one at a time, then sent together as one query.
				for (String b : new String[] {"0x02", "0x03", "0x00", "0x00"}) {
					send.et_userInout.setText(b);
					send.btn_add.performClick();
				}
				send.btn_send.performClick();
				assertTrue(camera.waitFor("twc query 02 03 00 00", 10000));
				// Reply bytes appear per index, in hex without leading zeros (0x2, not 0x02).
				// Waiting for index 3 makes sure the whole reply has arrived before indexes 0 and
				// 1 are checked.
				assertTrue(Phone.waitFor(() -> shown.getText().toString().contains("Receive [3]=0x50"), 10000));
				assertTrue(shown.getText().toString().contains("Receive [0]=0x2\nReceive [1]=0x3"));
				// Hides and shows the screen again, so the second round checks that the console
				// still sends and receives afterwards.
				controller.pause().stop().restart().resume();
			}
		} finally {
			controller.pause().stop().destroy();
		}
	}
}
