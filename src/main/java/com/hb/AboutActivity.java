package com.hb;

import android.app.Activity;

public class AboutActivity extends Activity {
    // TODO(screens issue)
}
