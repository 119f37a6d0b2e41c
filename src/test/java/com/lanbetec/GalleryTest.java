/*
 * Checks that the gallery lists saved photos and videos with thumbnails, opens them on a tap and
 * selects them on a long press. The test first writes a 640x480 JPEG, a three-frame MP4 and a text
 * file into the EvmeTia folder. It then starts GalleryActivity and pumps the main looper until the
 * grid and its thumbnails appear. Intents are read back from the activity's shadow, and the detail
 * screen is built from the captured intent. The static selection list in MyAdapter is shared
 * across tests, so it is cleared at both ends.
 */
package com.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.evmetia.receive.R;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** J16: photos and videos listed with thumbnails; tap opens, long press selects. */
    @Test
    public void savedMediaListedOpenedAndSelected() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory() + "/EvmeTia");
        new File(dir, ".playback").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "EvmeTia-IMG-1.jpg"))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only FFmpeg errors reach the log, which keeps encoder chatter out of the test output.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        // The last argument is the audio channel count, so 0 writes a video-only file.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(new File(dir, "EvmeTia-VDO-1.mp4"), 320, 240, 0);
        recorder.setFormat("mp4");
        recorder.setFrameRate(10);
        recorder.start();
        AndroidFrameConverter converter = new AndroidFrameConverter();
        for (int i = 0; i < 3; i++) {
            // ARGB_8888 bitmaps hold their pixels as RGBA bytes, hence the RGBA pixel format
            // passed with each converted frame.
            recorder.record(converter.convert(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)), avutil.AV_PIX_FMT_RGBA);
        }
        // Stop must come before release, because stop finishes the MP4 file and release frees the
        // native encoder.
        recorder.stop();
        recorder.release();
        // The expected count of 2 below shows this file and the .playback folder are not listed.
        new File(dir, "notes.txt").createNewFile();
        MyAdapter.mSelectedImage.clear();

        // setup() runs create, start and resume, so the grid begins loading at once.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        GridView grid = gallery.findViewById(R.id.id_gridView);
        assertTrue(Phone.waitFor(() -> grid.getChildCount() == 2, 10000));
        // The grid order is not fixed, so the photo's index comes from item 0's name: if it ends
        // in .jpg, photo is 0 and the video is 1.
        int photo = grid.getAdapter().getItem(0).toString().endsWith(".jpg") ? 0 : 1;
        ImageView photoView = grid.getChildAt(photo).findViewById(R.id.id_item_image);
        ImageView videoView = grid.getChildAt(1 - photo).findViewById(R.id.id_item_image);
        // The placeholder shows until each thumbnail is made: a 320-wide photo, a 160-wide frame.
        assertTrue(Phone.waitFor(() -> width(photoView) == 320 && width(videoView) == 160, 10000));
        assertNull(((ImageView) grid.getChildAt(photo).findViewById(R.id.id_item_video)).getDrawable());
        assertNotNull(((ImageView) grid.getChildAt(1 - photo).findViewById(R.id.id_item_video)).getDrawable());

        photoView.performClick();
        // The shadow records started intents instead of launching them, so the detail screen is
        // built by hand below.
        Intent details = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("EvmeTia-IMG-1.jpg", details.getStringExtra("image_name"));
        ActivityController<ImageDetailsActivity> detailsController = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup();
        Drawable shown = ((ImageView) detailsController.get().findViewById(R.id.img_details)).getDrawable();
        // A height of 480 shows the full image; the 320-wide thumbnail of a 640x480 photo would be
        // 240 high.
        assertEquals(480, ((BitmapDrawable) shown).getBitmap().getHeight());
        detailsController.get().findViewById(R.id.btn_back).performClick();
        assertTrue(detailsController.get().isFinishing());

        videoView.performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(dir + "/EvmeTia-VDO-1.mp4", play.getData().getPath());

        // a long press by touch selects, and its lifting does not tap the photo off again
        photoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second on the looper clock passes the long-press timeout while the finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event's time of 1000 ms matches the second idled above.
        photoView.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MyAdapter.mSelectedImage.size());
        assertTrue(MyAdapter.mSelectedImage.get(0).endsWith("/EvmeTia-IMG-1.jpg"));
        // a second long press keeps one entry, so one tap deselects it
        photoView.performLongClick();
        assertEquals(1, MyAdapter.mSelectedImage.size());
        photoView.performClick();
        assertTrue(MyAdapter.mSelectedImage.isEmpty());
        controller.pause().stop().destroy();
        // The list is static, so it is cleared again to leave nothing for later tests.
        MyAdapter.mSelectedImage.clear();
    }

    /**
     * Returns 0 for the placeholder or for no drawable, so waitFor keeps pumping until a real
     * bitmap arrives.
     */
    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }
}
