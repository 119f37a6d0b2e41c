/*
 * Robolectric tests for the rolling clip folder: pruning old clips while frames arrive, the clip
 * player's start and navigation, merging clips into one video, an unreadable clip, and the
 * in-memory replay of pictures and sound. Each test drives MainActivity through RecordTest's
 * helpers (startMain, feed, post). It then opens the player, either from the intent MainActivity
 * started or from one built with a vdo_path extra. Results are read back with names, a sorted
 * folder listing, and pictures, a count of the decoded picture frames in a video.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.hb.PlaybackActivity;
import com.lanbetec.VideoPlayActivity;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;

/** J6 rolling clips, their player and merge; J7 in-memory replay. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Sorting with a null comparator uses natural String order. Clip names embed a fixed-width
     * timestamp, so name order is time order and index 0 is the oldest clip.
     */
    static List<String> names(File dir) {
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        names.sort(null);
        return names;
    }

    /**
     * grabFrame yields both audio and picture frames, and only those whose image is non-null are
     * counted. The loop ends when grabFrame returns null at the end of the stream.
     */
    static int pictures(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        int count = 0;
        for (Frame frame; (frame = grabber.grabFrame()) != null;) {
            count += frame.image != null ? 1 : 0;
        }
        grabber.stop();
        return count;
    }

    @Test
    public void clipsKeptPrunedAndPlayedInNameOrder() throws Exception {
        // Seven 3,000,000-byte files named ...000000 to ...000006 sort before any clip the app
        // names with a later timestamp, so they are the first to be pruned.
        File dir = RecordTest.saveDir("/.playback");
        dir.mkdirs();
        for (int i = 0; i < 7; i++) {
            // setLength grows the file to the given size without writing its content;
            // try-with-resources closes it.
            try (RandomAccessFile old = new RandomAccessFile(new File(dir, "EvmeTia-VDO-2000010100000" + i + ".mp4"), "rw")) {
                old.setLength(3000000);
            }
        }
        ActivityController<MainActivity> controller = RecordTest.startMain();
        MainActivity main = controller.get();
        // Feeds one frame at a time until the oldest remaining name ends in 03.mp4, meaning ...00
        // to ...02 were deleted. The cap of 40 frames ends the loop if pruning never happens, so
        // the asserts below fail instead of the test hanging.
        for (int i = 0; i < 40 && !names(dir).get(0).endsWith("03.mp4"); i++) {
            RecordTest.feed(1, RecordTest.jpeg(320, 240));
        }
        // the 3 oldest went, down to 5 clips; the new one is being written
        List<String> clips = names(dir);
        assertEquals(5, clips.size());
        assertEquals("EvmeTia-VDO-20000101000003.mp4", clips.get(0));
        // The newest name must keep the same prefix and 14-digit timestamp form, so it sorts after
        // the seeded files.
        assertTrue(clips.get(4).matches("EvmeTia-VDO-20\\d{12}\\.mp4"));

        // The intent MainActivity started is kept and reused below, so the player receives
        // whatever extras MainActivity put in it.
        main.findViewById(R.id.btn_playback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // Closing MainActivity ends the clip being written, and only after that is its length
        // required to be non-zero.
        controller.pause().stop().destroy();
        assertTrue(new File(dir, clips.get(4)).length() > 0);

        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.videoView_player));
        String path = dir + "/";
        // The player opens at the oldest clip. The shadow records the first URI as a string, while
        // later switches are read through getVideoPath.
        assertEquals(path + clips.get(0), video.getVideoURIString());
        // Backward on the first clip stays on the first clip.
        player.get().findViewById(R.id.playback_backward).performClick();
        assertEquals(path + clips.get(0), video.getVideoPath());
        // Five forward clicks over five clips: clicks 1 to 4 move to clips 1 to 4, and click 5
        // asks past the end, where Math.min(5, 4) = 4 checks that the player stays on the newest
        // clip.
        for (int i = 1; i <= 5; i++) {
            player.get().findViewById(R.id.playback_forward).performClick();
            assertEquals(path + clips.get(Math.min(i, 4)), video.getVideoPath());
        }
        player.pause().stop().destroy();
    }

    @Test
    public void mergeButtonJoinsClips() throws Exception {
        ActivityController<MainActivity> controller = RecordTest.startMain();
        RecordTest.feed(12, RecordTest.jpeg(320, 240));
        // leaving the screen closes a clip, coming back starts the next
        controller.pause().stop().start().resume();
        // The second clip uses 160x120 frames, so the merge has to join clips of different picture
        // sizes.
        RecordTest.feed(12, RecordTest.jpeg(160, 120));
        controller.pause().stop().destroy();
        File dir = RecordTest.saveDir("/.playback");
        List<String> clips = names(dir);
        assertEquals(2, clips.size());
        int sum = pictures(new File(dir, clips.get(0))) + pictures(new File(dir, clips.get(1)));
        // 24 frames were fed but only 14 pictures are required across both clips, so the exact
        // count is left to the recorder. The merged file is then checked against this sum.
        assertTrue("pictures " + sum, sum >= 14);

        // The folder path with its trailing slash goes in vdo_path, the same form the first test
        // builds clip paths from.
        Intent intent = new Intent().putExtra("vdo_path", dir + "/");
        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        player.get().findViewById(R.id.playback_merge).performClick();
        File save = RecordTest.saveDir("");
        // Waits, up to 20000, for exactly one merge file and for the player's bWaitingProcess flag
        // to clear. Only then is the file finished and its frames safe to count.
        assertTrue(Phone.waitFor(() -> RecordTest.files(save, "EvmeTia-merge-VDO-").length == 1
                && !player.get().bWaitingProcess, 20000));
        // The merged video must hold exactly the pictures of both clips, none dropped or repeated.
        assertEquals(sum, pictures(RecordTest.files(save, "-merge-VDO-")[0]));
        player.pause().stop().destroy();
    }

    @Test
    public void unreadableClipEndsTheMergeAndIsDeletedWhenPlayed() throws Exception {
        File dir = RecordTest.saveDir("/.playback");
        dir.mkdirs();
        // 1000 zero bytes under a valid clip name give a file that is not a readable MP4.
        File clip = new File(dir, "EvmeTia-VDO-20000101000000.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1000]);
        }
        Intent intent = new Intent().putExtra("vdo_path", dir + "/");
        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        player.get().findViewById(R.id.playback_merge).performClick();
        File save = RecordTest.saveDir("");
        // Even with no readable input, a merge file must appear and the busy flag must clear.
        assertTrue(Phone.waitFor(() -> RecordTest.files(save, "-merge-VDO-").length == 1
                && !player.get().bWaitingProcess, 20000));
        // Runs the tasks posted to the main looper, so the progress bar's visibility change is
        // applied before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, player.get().findViewById(R.id.progressBarCircle).getVisibility());

        // the only clip fails to play: it goes, and nothing is left to play
        shadowOf((VideoView) player.get().findViewById(R.id.videoView_player)).getOnErrorListener().onError(null, 1, 0);
        // The error listener removes the failing clip from disk.
        assertFalse(clip.exists());
        player.pause().stop().destroy();
    }

    @Test
    public void replayShowsFramesInOrderAndPlaysSound() throws Exception {
        ActivityController<MainActivity> controller = RecordTest.startMain();
        MainActivity main = controller.get();
        // A thread-safe list, because the listener below is called from whatever thread writes to
        // the AudioTrack while the test thread reads the list.
        List<Integer> sounds = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            // Buffer i is filled with i + 1, so its first byte, 1 to 8, tells which sound chunk
            // was played. Zero-filled writes are ignored.
            if (data[0] != 0) {
                sounds.add((int) data[0]);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // With bFFmpegFunWork false, the playback button opens PlaybackActivity rather than
            // VideoPlayActivity, as asserted below.
            main.bFFmpegFunWork = false;
            for (int i = 0; i < 8; i++) {
                // Frame i is 100 + 10i pixels wide (100, 110, ..., 170), so the width of a shown
                // bitmap tells which frame it is.
                RecordTest.post(7, "JEPGBuffer", RecordTest.jpeg(100 + 10 * i, 80));
                byte[] sound = new byte[1600];
                Arrays.fill(sound, (byte) (i + 1));
                RecordTest.post(19, "AudioBuffer", sound);
                Phone.pump(120);
            }
            main.findViewById(R.id.btn_playback).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
            controller.pause();

            ActivityController<PlaybackActivity> replay = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
            ImageView view = replay.get().findViewById(R.id.playback_live_video);
            List<Integer> widths = new ArrayList<>();
            // The polling loop runs for at most 5 s. It keeps going while nothing has been seen
            // yet or a bitmap is still shown, and stops once at least one frame was seen and the
            // view's drawable is gone.
            long end = System.currentTimeMillis() + 5000;
            Bitmap shown = null;
            while ((widths.isEmpty() || shown != null) && System.currentTimeMillis() < end) {
                Thread.sleep(2);
                shadowOf(Looper.getMainLooper()).idle();
                shown = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
                // A width is recorded only when it differs from the last one, so redraws of the
                // same frame count once.
                if (shown != null && (widths.isEmpty() || widths.get(widths.size() - 1) != shown.getWidth())) {
                    widths.add(shown.getWidth());
                }
            }
            replay.pause().stop().destroy();
            // adoTrack is private and is read by reflection. After destroy it must report
            // STATE_UNINITIALIZED.
            Field track = PlaybackActivity.class.getDeclaredField("adoTrack");
            track.setAccessible(true);
            assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) track.get(replay.get())).getState());
            // the window's last frame is not played; frames may be skipped, never reordered
            assertTrue(widths.toString(), widths.size() >= 3 && widths.get(widths.size() - 1) <= 160);
            // At least 5 of the 8 sound chunks must have been written.
            assertTrue(sounds.toString(), sounds.size() >= 5);
            // Widths must strictly increase: skipping a frame passes, while a repeat or an earlier
            // frame fails.
            for (int i = 1; i < widths.size(); i++) {
                assertTrue(widths.toString(), widths.get(i) > widths.get(i - 1));
            }
            // Unlike frames, sound chunks must be consecutive: [2, 3, 4, 5, 6] passes and [2, 4]
            // fails.
            for (int i = 1; i < sounds.size(); i++) {
                assertEquals(sounds.get(i - 1) + 1, (int) sounds.get(i));
            }
        } finally {
            // The audio listener is registered on ShadowAudioTrack itself rather than on this
            // test's objects, so it is removed in finally to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
            controller.stop().destroy();
        }
    }
}
