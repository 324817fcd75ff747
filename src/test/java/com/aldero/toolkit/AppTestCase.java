package com.aldero.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.aldero.toolkit.persistence.ApplicationOpenHelper;
import com.aldero.toolkit.persistence.UpgradeHelper;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Base of the Robolectric tests: the app is started from the manifest as Android would
 * (MainApplication.onCreate builds the real graph). Statics that outlive one test in Robolectric's
 * shared class loader are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The device is on Wi-Fi (Robolectric's default network is a metered mobile one) and the app's
     * storage is mounted with free space.
     */
    @Before
    public void setUpDevice() {
        // Started first, before any of the app's background threads can decode a file.
        startGraphics();
        useWifi(app());
        File storage = app().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Registers stats for the storage so that it reports free space to the app.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
    }

    /**
     * Starts the native graphics runtime on the main thread, as a device has it started before an
     * app runs. Its first file decoding looks up JNI classes once; begun on one of the app's
     * background threads while the main thread loads classes, that hangs the JVM.
     */
    static void startGraphics() {
        try {
            File png = File.createTempFile("graphics", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // This decoding performs the one-time lookup, on the main thread.
            BitmapFactory.decodeFile(png.getPath());
            png.delete();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static void useWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    protected ObjectGraph graph() {
        return app().getApplicationGraph();
    }

    /** Classes that keep a static DAO bound to the database helper of the process. */
    private static final String[] STATIC_DAOS = { "model.Folio", "model.Article", "model.OtherFolioPart", "model.Section",
            "model.Subscription", "library.operation.FolioDownload", "library.operation.FolioUpdate",
            "library.operation.FolioArchive", "library.operation.SectionDownload", "library.operation.SectionUpdate" };

    /** Starts the application anew on the same data, as after a restart of the process. */
    protected void restartApplication() {
        // Reset first, so the restarted app binds new DAOs to its own database helper.
        resetStatics();
        app().onCreate();
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each wait. Idling the main looper lets tasks posted by
        // background threads run.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the background threads time to work between checks.
            Thread.sleep(20);
        }
        // Runs whatever the last step posted to the main thread before the caller checks its
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the app as its process would end: its background threads stop, so none of them reaches
     * the statics of the next test's app.
     */
    @After
    public void endProcess() throws Exception {
        Field field = UpgradeHelper.class.getDeclaredField("_backgroundExecutor");
        field.setAccessible(true);
        Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
        pool.setAccessible(true);
        // The background pool is reached through UpgradeHelper's field, since it is not exposed
        // otherwise.
        ExecutorService executor = (ExecutorService) pool.get(field.get(graph().get(UpgradeHelper.class)));
        // shutdownNow interrupts running tasks. The await result is ignored, so a thread still
        // running after 5 seconds does not fail the test.
        executor.shutdownNow();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        // Reset after the threads have stopped, so none of them can set the statics again.
        resetStatics();
    }

    /** Statics die with the process on a device; in Robolectric's shared class loader they are reset here. */
    protected void resetStatics() {
        try {
            Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
            for (String name : STATIC_DAOS) {
                Field dao = Class.forName("com.aldero.toolkit." + name).getDeclaredField("_dao");
                dao.setAccessible(true);
                dao.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
