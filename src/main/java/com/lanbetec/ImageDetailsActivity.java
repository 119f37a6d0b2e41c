package com.lanbetec;

import android.app.Activity;

public class ImageDetailsActivity extends Activity {
    // TODO(screens issue)
}
