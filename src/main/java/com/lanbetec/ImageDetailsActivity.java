package com.lanbetec;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.evmetia.receive.R;

/**
 * Shows one saved photo: the extra "image_name" is a bare file name in the save folder.
 */
public class ImageDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        String path = Environment.getExternalStorageDirectory().getPath() + getString(R.string.save_path) + "/"
                + getIntent().getStringExtra("image_name");

        // Sampled down to about the screen's size, so a large photo fits in memory.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= dm.widthPixels && options.outHeight / (sampleSize * 2) >= dm.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        ((ImageView) findViewById(R.id.img_details)).setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    public void btn_back_onCllick(View V) {
        finish();
    }
}
