/*
 * Stand-in for the phone, played by Robolectric: the start command. It opens the manifest's
 * launcher activity in real time on a phone joined to the camera's Wi-Fi, acts as the system for
 * the screens the app starts (shows each, pauses the one below, hands results back) and as a user
 * who agrees to the terms and types the camera password where the app asks for it. Every two
 * seconds it prints what the screen shows; at the end, where Robolectric's native graphics loads,
 * it writes a PNG of the screen.
 *
 * java ... phone.PhoneHost [seconds] [camera password] [png file]
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmetia.receive.R;
import com.hb.AgreeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class PhoneHost {

    public static void main(String[] args) {
        System.setProperty("phone.seconds", args.length > 0 ? args[0] : "20");
        System.setProperty("phone.password", args.length > 1 ? args[1] : "");
        System.setProperty("phone.png", args.length > 2 ? args[2] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("phone: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            long seconds = Long.parseLong(System.getProperty("phone.seconds"));
            String password = System.getProperty("phone.password");
            Phone.joinWifi(Phone.CAMERA_SSID);
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = pm.queryIntentActivities(launch, 0);
            Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
            System.out.println("phone: on Wi-Fi " + Phone.CAMERA_SSID + ", camera at " + System.getProperty("camera.host")
                    + ", launching " + launcher.getName());
            screens.push(Robolectric.buildActivity(launcher, launch).setup());

            long start = System.currentTimeMillis();
            long nextReport = 0;
            while (System.currentTimeMillis() - start < seconds * 1000) {
                Phone.pump(100);
                actAsSystem();
                actAsUser(password);
                long t = System.currentTimeMillis() - start;
                if (t >= nextReport) {
                    report(t / 1000);
                    nextReport += 2000;
                }
            }
            writePng(System.getProperty("phone.png"));
            while (!screens.isEmpty()) {
                ActivityController<? extends Activity> top = screens.pop();
                top.pause().stop().destroy();
            }
        }

        /** Shows each screen the app starts over the one below, and closes finished ones. */
        private void actAsSystem() {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The screen below is only paused, never stopped, unlike Android, which also
                    // stops an activity once an opaque one covers it; intent flags and launch
                    // modes are ignored here, so every start pushes a new screen on top.
                    screens.peek().pause();
                    screens.push(Robolectric.buildActivity(cls, next).setup());
                    System.out.println("phone: screen " + cls.getSimpleName() + " opened");
                } catch (ClassNotFoundException e) {
                    System.out.println("phone: no screen for " + next);
                }
            } else if (next != null) {
                System.out.println("phone: no app for " + next);
            }
            // The bottom screen is never closed here, even when it is finishing, unlike Android,
            // which destroys a finishing root activity as well.
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                done.pause().stop().destroy();
                System.out.println("phone: screen " + done.get().getClass().getSimpleName() + " closed");
                Activity finished = done.get();
                try {
                    shadowOf(screens.peek().get()).receiveResult(finished.getIntent(),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: no result goes back
                }
                screens.peek().resume();
            }
        }

        /** Agrees to the terms, and types the camera password into the app's password dialog. */
        private void actAsUser(String password) {
            Activity top = screens.peek().get();
            if (top instanceof AgreeActivity && !top.isFinishing()) {
                System.out.println("phone: user agrees to the terms");
                ((AgreeActivity) top).btn_agree_onCllick(null);
                return;
            }
            if (password.isEmpty()) {
                return;
            }
            View enter = top.findViewById(R.id.btn_enter_password);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                EditText field = dialog.findViewById(R.id.et_input_paswoord);
                if (field != null) {
                    System.out.println("phone: user types the camera password");
                    field.setText(password);
                    dialog.findViewById(R.id.btn_input_password_save).performClick();
                }
            } else if (enter != null && !typed) {
                typed = true;
                enter.performClick();
            }
        }

        private boolean typed;
        private int toastsSeen;

        private void report(long second) {
            Activity main = screens.peekLast().get();
            Activity top = screens.peek().get();
            StringBuilder line = new StringBuilder("phone: [" + second + " s] screen=" + top.getClass().getSimpleName());
            line.append(" connection='").append(text(main, R.id.ConnectionState)).append('\'');
            line.append(" fps='").append(text(main, R.id.common_title_FPS_text)).append('\'');
            line.append(" camera name='").append(text(main, R.id.live_cam_name)).append('\'');
            View video = main.findViewById(R.id.live_video);
            android.graphics.drawable.Drawable picture = ((android.widget.ImageView) video).getDrawable();
            line.append(" picture=").append(picture instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) picture).getBitmap() != null ? "shown" : "none");
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                line.append(" toast='").append(ShadowToast.getTextOfLatestToast()).append('\'');
            }
            System.out.println(line);
        }

        private static String text(Activity activity, int id) {
            View view = activity.findViewById(id);
            return view instanceof TextView ? ((TextView) view).getText().toString() : "";
        }

        private void writePng(String file) throws Exception {
            if (file.isEmpty()) {
                return;
            }
            View root = screens.peek().get().getWindow().getDecorView().getRootView();
            Phone.pump(1000);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("phone: screen written to " + file);
        }
    }
}
