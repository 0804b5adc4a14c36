package com.syravia.xshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.syravia.stubs.PicstudioServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Shared helpers of the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in server on the port that surefire points the app at. */
    static PicstudioServer startServer() throws Exception {
        // The port is taken from the xshare.web_server URL, so the app's requests reach this
        // server.
        return PicstudioServer.start(URI.create(System.getProperty("xshare.web_server")).getPort());
    }

    /** Runs the main looper, letting its clock and background threads move on, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each 20 ms of looper time plus 20 ms of real sleep: about 10 s either
        // way. The real sleep lets network threads answer.
        for (int i = 0; i < 500; i++) {
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets the main looper's clock run on by ms, working through what falls due. */
    static void idleFor(long ms) {
        idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes a JPEG of w x h; a noisy one is large on disk (over 100 KB at 300 x 300 and up), a
     * plain one small. The file's time is set to seconds, so that newest-first order is known.
     */
    static File photo(File dir, String name, int w, int h, boolean noisy, long seconds) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeded from the name, so the same name gives the same pixels on every run.
        Random random = new Random(name.hashCode());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // OR with 0xFF000000 keeps the random colour fully opaque.
                bitmap.setPixel(x, y, noisy ? random.nextInt() | 0xFF000000 : Color.rgb(200, 120, 40));
            }
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // setLastModified takes milliseconds: 17 s becomes 17000.
        file.setLastModified(seconds * 1000);
        return file;
    }

    /** Clicks the first view under root that shows text, as a user taps a labelled control. */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A view matches when its text contains the given text, so the first one in tree order
        // wins. If nothing matches, get(0) throws and the test fails.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void tap(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** The next activity that activity started, which must be screen. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs action, which must end in System.exit; the exit is stopped so the test JVM lives on. */
    @SuppressWarnings("removal")
    static void expectExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Every other permission is let through, so the test can go on normally. Only exit throws,
        // and that unwinds the action into the catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the catch below does not take.
            fail("no System.exit");
        } catch (SecurityException e) {
            assertTrue(e.getMessage().startsWith("exit"));
        } finally {
            // The earlier manager is put back even when the action fails, so later tests can exit
            // normally.
            System.setSecurityManager(previous);
        }
    }
}
