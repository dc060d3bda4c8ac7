/*
 * Starts the app the way a launcher would and leaves a snapshot of its first screen, to be looked
 * at by hand rather than asserted. The sticky battery broadcast is posted first, so anything that
 * reads the battery state during startup finds it. The steps then run in a fixed order: build and
 * resume the activity, drain the main looper, then measure and lay out the decor view. Only after
 * that are the texts walked and the view drawn, so both see the final layout.
 */
package com.zennolin.ProfileScheduler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the launcher's part (MAIN/LAUNCHER to MainActivity) under Robolectric, prints the texts
 * on the screen and writes a picture of it to target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The device's part: the system always keeps a sticky battery broadcast.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and making it visible; get()
        // returns that instance.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs tasks posted to the main looper during startup, so text set by posted work is
        // already shown when the tree is walked.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // An unattached decor view has no size of its own; exact specs force a 720 by 1280 frame,
        // matching the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Without layout the children keep zero bounds, and both the text walk and the drawing
        // would see an empty screen.
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream throws if the
        // target directory is missing.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, parents before children. An invisible or gone view returns
     * before its children are visited, so a hidden container hides its whole subtree. Empty
     * TextViews, including buttons without labels, print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
