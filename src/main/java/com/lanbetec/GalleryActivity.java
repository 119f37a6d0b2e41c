/*
 * Lists the photos and videos in the app's save folder on external storage and shows them in a
 * grid. onCreate calls getImages, which scans the folder on a worker thread behind a progress
 * dialog and then posts a message. The handler, running on the main thread, dismisses the dialog,
 * builds a MyAdapter over the file names, hands it this activity and attaches it. Taps on grid
 * cells come back through viewImage and playviedo, while onResume and onConfigurationChanged track
 * orientation and call SetLayout to switch the background and caption.
 */
package com.lanbetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.receive.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class GalleryActivity extends Activity {
    private ImageView bkView;
    private GridView mGirdView;
    private MyAdapter mAdapter;
    private List<String> mImgs;
    private File mImgDir;
    private ProgressDialog mProgressDialog;
    private int mScreenHeight;
    private int mImgCount;
    private int mVdoCount;
    TextView txtGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gallery);
        bkView = (ImageView) findViewById(R.id.bkView);
        txtGallery = (TextView) findViewById(R.id.txt_gallery);
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenHeight = outMetrics.heightPixels;
        getImages();

    }

    private void getImages() {
        // Only mHandler dismisses this dialog, after the scan posts its message.
        mProgressDialog = ProgressDialog.show(this, null, "Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The path is built by plain string concatenation, so the save_path resource has
                // to supply the separator after the storage root.
                mImgDir = new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.save_path));
                mImgs = new Vector<String>();
                File[] subFile = mImgDir.listFiles();
                mImgCount = 0;
                mVdoCount = 0;
                // listFiles() returns null when the folder does not exist yet
                int fileCount = subFile == null ? 0 : subFile.length;
                // Walks the listing from its last entry to its first, so the grid shows names in
                // reverse listFiles order, which is not guaranteed to be sorted.
                for (int iFileLength = fileCount - 1; iFileLength >= 0; iFileLength--) {
                    if (subFile[iFileLength].isDirectory()) {
                        continue;
                    }
                    String filename = subFile[iFileLength].getName();
                    // Names are trimmed and lower-cased before matching, so a.JPG and b.Mp4 are
                    // kept; each kept name counts as a photo if it ends in .jpg, else as a video.
                    if (filename.trim().toLowerCase().endsWith(".jpg") || filename.trim().toLowerCase().endsWith(".mp4")) {
                        mImgs.add(filename);
                        if (filename.trim().toLowerCase().endsWith(".jpg")) {
                            mImgCount++;

                        } else {
                            mVdoCount++;
                        }
                    }
                }
                // Sent only after mImgs and mImgDir are filled, so the handler reads complete
                // data; the handler does not check the 0X110 value.
                mHandler.sendEmptyMessage(0X110);
            }
        }).start();

    }

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread, where views may be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            mAdapter = new MyAdapter(getApplicationContext(), mImgs, R.layout.grid_item,
                    mImgDir.getAbsolutePath());
            // Runs before the adapter is attached, because the adapter's click handlers call back
            // into this activity.
            setAct();
            mGirdView.setAdapter(mAdapter);

            if (mImgs == null || mImgs.isEmpty()) {
                Toast.makeText(getApplicationContext(), "no video and photo", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void btn_gallery_exit_onCllick(View V) {
        this.finish();

    }

    public void playviedo(String videoPath) {
        Uri uri = Uri.parse(videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    public void viewImage(String ImageName) {
        // Passes only the bare file name under image_name, not the folder path.
        Intent intent = new Intent(this, ImageDetailsActivity.class);
        intent.putExtra("image_name", ImageName);
        startActivity(intent);
    }

    public void setAct() {
        mAdapter.setActivity(this);
    }

    void brightnessInit() {
        try {
            int screenMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getSharedPreferences("contral_setting", MODE_PRIVATE);
        // The system brightness, 255 if unset, is replaced by any level saved under brightness in
        // contral_setting.
        int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        brightness = sp.getInt("brightness", brightness);
        setBrightness(brightness);
    }

    public void setBrightness(int BrightnessInt) {
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Maps 0..255 to the window's 0..1 scale: 128 gives about 0.502, while 0, negative values
        // and values above 255 leave the window brightness unchanged.
        float tmpFloat = (float) BrightnessInt / 255;
        if (tmpFloat > 0 && tmpFloat <= 1) {
            wl.screenBrightness = tmpFloat;
        }
        getWindow().setAttributes(wl);
    }

    /**
     * -1 means onResume has not run yet.
     */
    int miCurrOrientation = -1;

    public synchronized void onResume() {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A square screen counts as landscape here.
        if (dm.widthPixels < dm.heightPixels) {
            miCurrOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            miCurrOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        SetLayout(miCurrOrientation);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips SetLayout when the new orientation matches the one already set by onResume or an
        // earlier change.
        if (newConfig.orientation != miCurrOrientation) {
            miCurrOrientation = newConfig.orientation;
            SetLayout(miCurrOrientation);
        }

    }

    public void SetLayout(int iOrientation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;

        if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the butterfly background and the caption; landscape hides the caption
            // but keeps its space in the layout.
            bkView.setImageResource(R.drawable.bkg_butterfly);
            txtGallery.setVisibility(View.VISIBLE);
        } else if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            float ratio;
            ratio = (float) vHeight / vWidth - (float) 0.75;
            if (ratio > 0) {
                vWidth = vWidth * 480 / 640;

            } else if (ratio < 0) {
                vHeight = vHeight * 640 / 480;

            }
            txtGallery.setVisibility(View.INVISIBLE);

        }
    }

}
