/*
 * Starts the settings app the way a launcher would and reports what is on screen. The launch
 * intent comes from the package manager, so the activity started is whichever one the manifest
 * marks as the launcher. The test then reads the badge drawable and the preference rows from the
 * live views. Finally it lays the window out at the configured size and writes it out as a PNG,
 * which needs native graphics mode to hold real pixels.
 */
package com.github.valrenix.chrome.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.github.valrenix.chrome.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the settings app under Robolectric as Android does: the launcher intent from the
 * manifest, then MainActivity. Prints the rows it shows and the badge, and saves a picture of the
 * screen to target/settings-app.png. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class SettingsAppStart {

    /**
     * Runs the test through JUnitCore. The exit code is 0 only when it passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(SettingsAppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so renaming or moving the launcher activity needs no change
        // here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the preference list is
        // populated before it is read.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        System.out.println("Started " + cls.getName());

        ImageView badge = activity.findViewById(R.id.iv_status_badge);
        // Any background other than the green drawable is printed as amber, cross.
        int badgeRes = shadowOf(badge.getBackground()).getCreatedFromResId();
        System.out.println("badge: " + (badgeRes == R.drawable.bg_m3_badge_green ? "green, tick" : "amber, cross"));

        RecyclerView list = activity.findViewById(androidx.preference.R.id.recycler_view);
        // The adapter holds the flattened preference tree. Category rows print as "== title";
        // other rows show summary, on/off state for switches, and "(disabled)".
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Preference p = adapter.getItem(i);
            if (p instanceof PreferenceCategory) {
                System.out.println("== " + p.getTitle());
                continue;
            }
            String state = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " [on]" : " [off]") : "";
            String summary = p.getSummary() != null ? " - " + p.getSummary() : "";
            System.out.println("  " + p.getTitle() + summary + state + (p.isEnabled() ? "" : " (disabled)"));
        }

        // 720 by 2000 px matches the qualifiers: 360dp and 1000dp at xhdpi's factor of 2.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 2000);
        Bitmap bitmap = Bitmap.createBitmap(720, 2000, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory. FileOutputStream throws if target does not exist.
        File png = new File("target", "settings-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }
}
