package com.ralrelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrelor.core.RalrelorApplication;
import com.ralrelor.webapp.RalrelorWebappSpi;
import com.valretro.common.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test: the test run does not pick it up by name).
 * mvn -q test -Dtest=AppLauncher [-Durl=https://...] starts WelcomeActivity as the launcher (or
 * with a VIEW intent for the url), prints the screen it opens and its texts, and writes
 * target/screen.png. -Dwebapp=http://127.0.0.1:8765 stores the webapp host before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppLauncher.App.class)
public class AppLauncher {

    /** The app, with the webapp host the option names stored before it fetches its version list. */
    public static class App extends RalrelorApplication {
        @Override
        public void onCreate() {
            String host = System.getProperty("webapp", "");
            if (!host.isEmpty()) {
                KeyValueUtil.init(this);
                KeyValueUtil.put(RalrelorWebappSpi.WebappHostKey, host);
            }
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity shown = Driver.start(intent);
        Driver.idle(300);
        System.out.println("Shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
