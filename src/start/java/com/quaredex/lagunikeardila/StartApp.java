/*
 * Written as a JUnit test so Robolectric's runner provides the Android environment; the single
 * test method is the entry point. It builds a Host, launches the chosen screen, walks the decor
 * view depth-first printing visible labels, then draws the same view into a bitmap and compresses
 * it to PNG. NATIVE graphics mode is what makes draw produce real pixels.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: does the host's part for one screen under Robolectric. It resolves the
 * launcher activity named by -Dactivity (Audio138181 by default) through the manifest's launcher
 * intent, starts it, prints the texts on screen and writes a PNG of the window to -Dpng
 * (target/&lt;activity&gt;.png by default). See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The system property picks the screen; without it the first launcher screen is used.
        String name = System.getProperty("activity", "Audio138181");
        Activity activity = host.launch(name);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        printTexts(root);
        // A decor view that was never laid out reports zero size, and createBitmap rejects a zero
        // width or height, hence the 480 by 800 fallback.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Renders the whole view hierarchy, system decor included, into the bitmap.
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/" + name + ".png");
        // FileOutputStream does not create directories, so the folder of the target path must
        // already exist; the stream closes even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews, buttons included, print their text; other views print their content
        // description, so image buttons show their labels.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText()
                : view.getContentDescription();
        // Views with no label print nothing, which keeps layout containers out of the output.
        if (label != null && label.length() > 0) {
            System.out.println(label);
        }
        // Children are visited in index order, so the output follows the layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
