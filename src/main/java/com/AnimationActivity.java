/*
 * Shows a full-screen welcome image for one second, then closes itself with a fade transition.
 * onCreate starts an alpha animation that stays at full opacity, so nothing visibly changes; it
 * serves only as a 1000 ms timer whose end callback calls skip, which finishes the activity. The
 * brightness helpers read a saved level and apply it to this window only.
 */
package com;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evmetia.receive.R;

public class AnimationActivity extends Activity {
    private ImageView weclomeImg = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_animation);

        weclomeImg = (ImageView) findViewById(R.id.welcome_img);
        weclomeImg.setBackgroundResource(R.drawable.bkg_welcome);

        // Start and end alpha are both 1.0, so the image stays fully opaque; the animation is used
        // only for its duration and its end event.
        AlphaAnimation anima = new AlphaAnimation(1.0f, 1.0f);
        anima.setDuration(1000);// 设置动画显示时间
        weclomeImg.startAnimation(anima);

        // Attaching the listener after startAnimation still works because the animation only
        // advances on frames drawn after onCreate returns.
        anima.setAnimationListener(new AnimationImpl());

    }

    private class AnimationImpl implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            skip();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private void skip() {
        finish();
        // Called right after finish so that the fade pair replaces the default close transition.
        overridePendingTransition(R.anim.fade, R.anim.fade_exit);
    }

    void brightnessInit() {
        try {
            int screenMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = getSharedPreferences("contral_setting", MODE_PRIVATE);
        int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        brightness = sp.getInt("brightness", brightness);
        setBrightness(brightness);
    }

    public void setBrightness(int BrightnessInt) {
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        float tmpFloat = (float) BrightnessInt / 255;
        if (tmpFloat > 0 && tmpFloat <= 1) {
            wl.screenBrightness = tmpFloat;
        }
        getWindow().setAttributes(wl);
    }

}
