/*
 * Launches the app against StubServer, waits until the home feed has loaded, then prints the text
 * of every visible TextView in the window and saves the window as a PNG. NATIVE graphics mode
 * makes window.draw render real pixels into the bitmap.
 */
package com.galmevik.duanzi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmevik.duanzi.view.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: the stand-in server, then the app from its manifest as a user starts it, until the
 * home feed has loaded; prints the texts visible in the window and writes target/start.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        final MainActivity main = startApp().get();
        final RecyclerView feed = (RecyclerView) main.findViewById(R.id.index_recycleview);
        waitFor("the home feed", new Callable<Boolean>() {
            public Boolean call() {
                // Both counts must exceed one: the adapter can hold items before the RecyclerView
                // has laid out any rows as child views.
                return feed.getAdapter().getItemCount() > 1 && feed.getChildCount() > 1;
            }
        });
        View window = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(window, texts);
        System.out.println("---- visible texts ----\n" + texts + "-----------------------");
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden views, and views with no area on screen, are skipped together with all their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Any TextView subclass with text counts, buttons included; a TextView is not searched
        // further, and only a ViewGroup is descended into.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
