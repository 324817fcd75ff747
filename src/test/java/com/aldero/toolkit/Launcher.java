/*
 * Runs as a JUnit test so Robolectric supplies the Android runtime, with real rendering and a 768
 * by 1024 dp screen. A store product is registered for each folio's productId before the server
 * starts. The main looper is then polled until the library holds folios and is idle, or 30 seconds
 * pass, and a timeout does not fail the run. The server is stopped in the finally block even when
 * a step throws.
 */
package com.aldero.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.android.vending.billing.InAppBillingService;

import stubserver.PublishingServer;

/**
 * Starts the program: the publishing stub server on a folder of folios (-Dfolios, -Dusers), then
 * the app in Robolectric as Android would (MainApplication, then the launcher LibraryActivity).
 * Waits while the library updates, prints what the library shows and saves target/library.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        AppTestCase.startGraphics();
        // System properties override the default fixture paths.
        File folios = new File(System.getProperty("folios", "src/test/resources/folios"));
        File users = new File(System.getProperty("users", "src/test/resources/folios-users.txt"));
        PublishingServer server = new PublishingServer(18723, folios, PublishingServer.readUsers(users));
        // the store sells each paid folio's product (nothing is bought)
        for (File folio : folios.listFiles(File::isDirectory)) {
            // Takes the first productId attribute; for productId="abc", group(1) is "abc". A folio
            // without one gets no store product. 990000 is the price in micros, $0.99 times
            // 1,000,000.
            Matcher product = Pattern.compile("productId=\"([^\"]+)\"").matcher(
                    new String(Files.readAllBytes(new File(folio, "Folio.xml").toPath()), StandardCharsets.UTF_8));
            if (product.find()) {
                InAppBillingService.putProduct(product.group(1), "$0.99", 990000L, "USD", folio.getName(), folio.getName());
            }
        }
        server.start();
        // Set before the activity is built, so the library's first sync sees this network state.
        AppTestCase.useWifi(org.robolectric.RuntimeEnvironment.getApplication());
        try {
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            long end = System.currentTimeMillis() + 30000;
            // The do-while idles at least once. It stops when the model has folios and no
            // state-changing operation, or at the deadline.
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            } while ((activity._libraryModel.getFolios().isEmpty() || activity._libraryModel.getCurrentStateChangingOperation() != null)
                    && System.currentTimeMillis() < end);
            // Twenty more rounds of 50 ms, about one second, let posted UI updates settle before
            // printing and drawing.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Library shows:");
            print(root);
            // Uses the decor view's laid-out size; native graphics mode makes draw produce real
            // pixels.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // Relative to the working directory; the target folder must already exist or
            // FileOutputStream throws.
            File png = new File("target/library.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk: a view that is not visible ends the walk of its whole subtree, and only
     * non-empty TextView texts print, indented two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
