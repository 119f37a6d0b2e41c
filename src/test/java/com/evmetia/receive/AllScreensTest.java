/*
 * Launches every activity the app's manifest declares in Robolectric, one after another. Each must
 * reach full setup with a content view. All screens get the same intent extras, and a playback
 * folder is created first, so screens that read those extras find a directory and a file name to
 * work with.
 */
package com.evmetia.receive;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Every activity in the manifest opens with its layout and resources. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyManifestActivityOpens() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A count below 14 fails the test, so a manifest read with too few activities can't pass
        // by checking nothing.
        assertTrue(activities.length >= 14);
        File saveDir = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.save_path));
        // Creates the folder that the "vdo_path" extra below points at. mkdirs also creates the
        // save folder above it.
        new File(saveDir, ".playback").mkdirs();
        for (ActivityInfo info : activities) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Intent intent = new Intent(app, cls)
                    .putExtra("vdo_path", saveDir + "/.playback/")
                    .putExtra("image_name", "none.jpg");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            assertNotNull(info.name, controller.get().getWindow().getDecorView().findViewById(android.R.id.content));
            // Each screen runs through pause, stop and destroy before the next one is built.
            controller.pause().stop().destroy();
        }
    }
}
