/*
 * Shared helpers for the recording and playback tests, plus tests for the photo snapshot and A/V
 * recording. startMain prepares the state MainActivity reads (camera Wi-Fi, agreed terms, a stored
 * SECURITY value, reset statics) and then builds the activity. Frames and sound reach it as
 * messages sent to its static mMsgHandler: code 7 with a JPEG under JEPGBuffer, and code 19 with
 * bytes under AudioBuffer. Results are checked in the EvmeTia save folder, and videos are read
 * back with FFmpegFrameGrabber.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import phone.Phone;

/** J4 photo and J5 recording, frames and sound handed to MainActivity as the listen threads post them. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * nowFPS and mPlaybackData are static and outlive each activity, so they are reset before
     * every start.
     */
    static ActivityController<MainActivity> startMain() {
        Phone.joinWifi(Phone.CAMERA_SSID);
        Context app = RuntimeEnvironment.getApplication();
        // commit() stores the value synchronously, so it is in place before the activity is built.
        app.getSharedPreferences("contral_setting", 0).edit().putInt("agree", 1).commit();
        app.getSharedPreferences("EvmeTiaSetting", 0).edit().putString("SECURITY", "12345678").commit();
        MainActivity.nowFPS = 0;
        MainActivity.mPlaybackData.playBackDataReset();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static File saveDir(String sub) {
        // "" gives the EvmeTia save folder itself; "/.playback" gives the clip folder inside it.
        return new File(Environment.getExternalStorageDirectory() + "/EvmeTia" + sub);
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed at quality 80: only its width and height matter to the
        // tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * AudioLength is always set to the array length, even for picture messages. The key names the
     * payload.
     */
    static void post(int what, String key, byte[] bytes) {
        Message msg = MainActivity.mMsgHandler.obtainMessage(what);
        Bundle b = new Bundle();
        b.putByteArray(key, bytes);
        b.putInt("AudioLength", bytes.length);
        msg.setData(b);
        MainActivity.mMsgHandler.sendMessage(msg);
    }

    /** count frames (and 100 ms of sound each) at 10 a second. */
    static void feed(int count, byte[] frame) {
        // Each step posts one picture, then 1600 zero bytes of sound, then pumps 100 ms.
        for (int i = 0; i < count; i++) {
            post(7, "JEPGBuffer", frame);
            post(19, "AudioBuffer", new byte[1600]);
            Phone.pump(100);
        }
    }

    static File[] files(File dir, String part) {
        File[] found = dir.listFiles((d, name) -> name.contains(part));
        // listFiles returns null when the folder is missing or unreadable. An empty array lets
        // callers assert on length and index it.
        return found == null ? new File[0] : found;
    }

    static void click(MainActivity main, int id) {
        // Waits up to 2000 for iRecordBtnDly to reach 0, then clicks even if it has not. The 50 ms
        // pump afterwards lets the click's work run.
        Phone.waitFor(() -> main.iRecordBtnDly == 0, 2000);
        main.findViewById(id).performClick();
        Phone.pump(50);
    }

    @Test
    public void snapshotSavesNextDecodedFrame() {
        ActivityController<MainActivity> controller = startMain();
        try {
            // Makes ShadowBitmapFactory refuse bytes that are not a real image, so the "not a
            // jpeg" frame fails to decode.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            controller.get().findViewById(R.id.live_snapshot).performClick();
            // An undecodable frame right after the snapshot click must save nothing. The request
            // carries over to the next frame that does decode.
            feed(1, "not a jpeg".getBytes());
            assertEquals(0, files(saveDir(""), "-IMG-").length);
            feed(1, jpeg(320, 240));
            File[] photos = files(saveDir(""), "EvmeTia-IMG-");
            assertEquals(1, photos.length);
            assertTrue(photos[0].getName().endsWith(".jpg"));
            Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
            // The saved photo keeps the 320x240 size of the frame it came from.
            assertEquals(320, saved.getWidth());
            assertEquals(240, saved.getHeight());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void avRecordWritesMp4WithPicturesAndSound() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        TextView clock = main.findViewById(R.id.txt_record_time);
        try {
            // Three frames arrive before recording starts.
            feed(3, jpeg(320, 240));
            click(main, R.id.av_record);
            assertEquals(View.VISIBLE, clock.getVisibility());
            feed(22, jpeg(320, 240));
            // 22 frames at 100 ms each take about 2.2 s, and the pattern allows 2 to 4 seconds on
            // the clock.
            assertTrue(clock.getText().toString(), clock.getText().toString().matches("REC 00:00:0[2-4]"));
            click(main, R.id.av_record);
            assertTrue(Phone.waitFor(() -> clock.getVisibility() != View.VISIBLE, 2000));

            File[] videos = files(saveDir(""), "EvmeTia-VDO-");
            assertEquals(1, videos.length);
            int pictures = 0;
            long samples = 0, lastPicture = 0;
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0]);
            grabber.start();
            for (Frame frame; (frame = grabber.grabFrame()) != null;) {
                if (frame.image != null) {
                    pictures++;
                    assertEquals(320, frame.imageWidth);
                    assertEquals(240, frame.imageHeight);
                    lastPicture = frame.timestamp;
                }
                if (frame.samples != null) {
                    // limit() of the first sample buffer is the number of samples in that audio
                    // frame.
                    samples += frame.samples[0].limit();
                }
            }
            grabber.stop();
            assertTrue("pictures " + pictures, pictures >= 20);
            // 22 frames 100 ms apart: their own timing, not 30 a second
            assertTrue("last picture at " + lastPicture, lastPicture > 1800000);
            assertTrue("samples " + samples, samples >= 14000);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void recordRefusedOrStoppedWithoutFfmpegOrStorage() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        TextView clock = main.findViewById(R.id.txt_record_time);
        try {
            feed(2, jpeg(160, 120));
            // Without FFmpeg, recording is refused with a toast. The flag is restored before the
            // storage checks.
            main.bFFmpegFunWork = false;
            click(main, R.id.av_record);
            assertEquals("This device not support video record!", ShadowToast.getTextOfLatestToast());
            main.bFFmpegFunWork = true;

            // Starting is refused at 400 MB free and allowed at 600 MB. Dropping to 100 MB while
            // recording stops it on the next frame.
            Phone.setFreeStorageMb(400);
            click(main, R.id.av_record);
            assertEquals("Insufficient storage space!", ShadowToast.getTextOfLatestToast());
            assertFalse(clock.getVisibility() == View.VISIBLE);

            Phone.setFreeStorageMb(600);
            click(main, R.id.av_record);
            assertEquals(View.VISIBLE, clock.getVisibility());
            Phone.setFreeStorageMb(100);
            feed(1, jpeg(160, 120));
            assertEquals("Insufficient storage space,stop record!", ShadowToast.getTextOfLatestToast());
            assertTrue(Phone.waitFor(() -> clock.getVisibility() != View.VISIBLE, 2000));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
