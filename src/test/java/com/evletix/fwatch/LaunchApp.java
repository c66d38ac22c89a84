package com.evletix.fwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evletix.fwatch.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone would (the host's part): the backend stand-in in this JVM unless one
 * already answers, then SplashActivity, following each screen it starts until one waits for the user;
 * prints that screen's visible texts and writes its picture to target/launch_app.png.
 * Not matched by surefire's patterns: run it with {@code mvn -B test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        boolean answers;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("login.server.example", 9700), 500);
            answers = true;
        } catch (Exception none) {
            answers = false;
        }
        if (answers) {
            System.out.println("LaunchApp: a backend stand-in already answers");
            Phone.switchOn();
        } else {
            Phone.boot();
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int quiet = 0; quiet < 30; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                quiet = 0;
            }
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("LaunchApp: the screen that waits for the user is " + screen.getClass().getName());
        for (String text : Phone.texts(root)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launch_app.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("LaunchApp: picture -> " + out.getAbsolutePath());
    }
}
