package com.hb;

import android.app.Activity;

public class HelpActivity extends Activity {
    // TODO(screens issue)
}
