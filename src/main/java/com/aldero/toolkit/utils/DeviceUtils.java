/*
 * Singleton that answers device and app questions for the rest of the app: a persistent random
 * device id, the device name, orientation and rotation, display sizes, version strings, heap
 * limits, the running user and the navigation bar. The Resources and SharedPreferencesFactory
 * fields are set by the injection adapter after construction, so getDeviceId,
 * getDefaultOrientation and the version methods need injection to have run. Several results are
 * cached in instance fields: the device id, the loaded version properties and the last measured
 * portrait and landscape sizes. Display, package and system-service queries mostly go through
 * MainApplication's application context rather than an activity.
 */
package com.aldero.toolkit.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.model.Orientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static com.aldero.toolkit.debug.log.DpsLogCategory.FOLIO_VIEW;
import static com.aldero.toolkit.debug.log.DpsLogCategory.LIBRARY_VIEW;
import static com.aldero.toolkit.debug.log.DpsLogCategory.SETTINGS;
import static com.aldero.toolkit.model.Orientation.LANDSCAPE;
import static com.aldero.toolkit.model.Orientation.PORTRAIT;

@Singleton
public class DeviceUtils
{
    @Inject
    public DeviceUtils()
    {
    }

    /**
     * Lazily loads the id from the DevicePrefs file, or on first run creates a random UUID and
     * stores it with apply, which writes asynchronously. The method is synchronized so two threads
     * cannot each generate a different id before the cache field is set. Later calls return the
     * cached value without touching preferences.
     */
    public synchronized String getDeviceId()
    {
        if (_id == null)
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
            _id = prefs.getString("deviceId", null);
            if (_id == null)
            {
                _id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceId", _id);
                editor.apply();
            }
        }
        return _id;
    }

    /**
     * Lower-cases both values with Locale.US so the result does not vary with the user's locale,
     * and drops the manufacturer when the model already starts with it: manufacturer Acme with
     * model Acme X1 gives acme x1, and with model X1 also gives acme x1.
     */
    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    // The current device orientation (LANDSCAPE vs. PORTRAIT)
    public Orientation getCurrentOrientation()
    {
        // Compares the current usable pixel size, so a square display counts as PORTRAIT.
        Dimension screenDimensions = getUsableScreenDimensions();
        return screenDimensions.width > screenDimensions.height ? LANDSCAPE : PORTRAIT;
    }

    // The default device orientation. (some devices use LANDSCAPE as their default)
    public Orientation getDefaultOrientation()
    {
        // getResources().getConfiguration().orientation returns the current orientation
        Configuration config = _resources.getConfiguration();

        // getRotation() will give you values 0, 1, 2, 3 so you can know what the
        // default orientation is
        final int rotation = getCurrentRotation();

        // Landscape while unrotated, or portrait while rotated a quarter turn, means a landscape default
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            return LANDSCAPE;
        }
        else
        {
            // Any other pairing, including an undefined configuration orientation, is treated as a
            // portrait default.
            return PORTRAIT;
        }
    }

    public int getCurrentRotation()
    {
        // Rotation of the default display relative to its natural orientation, as one of the
        // Surface.ROTATION_ constants.
        final WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Try to set the activity requested orientation.
     *
     * @return whether it was possible or not
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations, boolean failIfScreenOrientationLocked)
    {
        // Final so the posted Runnable can capture it; every switch branch either assigns it or
        // throws.
        final int requestedOrientation;
        boolean allowed = true;
        // When asked, any manifest screenOrientation other than UNSPECIFIED counts as a lock, and
        // the method returns false without requesting anything. If the activity info cannot be
        // found, the error is only logged and the request goes ahead.
        if (failIfScreenOrientationLocked)
        {
            try
            {
                PackageManager packageManager = activity.getPackageManager();
                int currentOrientation = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
                if (currentOrientation != SCREEN_ORIENTATION_UNSPECIFIED)
                {
                    allowed = false;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                DpsLog.e(FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }
        if (allowed)
        {
            switch (supportedOrientations)
            {
            case LANDSCAPE_ONLY:
                DpsLog.i(FOLIO_VIEW, "Restricting the device orientation to landscape.");
                // From API 18 the USER_ variants are used, which follow the user's rotation
                // preference; older releases fall back to the sensor variants.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                }
                else
                {
                    requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(FOLIO_VIEW, "Restricting the device orientation to portrait.");
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                }
                else
                {
                    requestedOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
                break;
            case BOTH:
                DpsLog.i(FOLIO_VIEW, "Permitting any device orientation.");
                // SCREEN_ORIENTATION_USER follows the user's preferred orientation and rotation
                // settings.
                requestedOrientation = SCREEN_ORIENTATION_USER;
                break;
            default:
                throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientations);
            }
            // Holds the activity weakly so the posted task does not keep a destroyed activity
            // reachable; if it has been collected by the time the task runs, nothing is requested.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // posts it. A true return therefore means the request was made or queued, not that the
            // screen has already turned.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = activityRef.get();
                    if (activity != null)
                    {
                        activity.setRequestedOrientation(requestedOrientation);
                    }
                }
            });
        }
        return allowed;
    }

    /**
     * Locks the orientation to landscape if the manifest declares sensor landscape for the activity,
     * and to portrait otherwise.
     *
     * @param activity the activity to check the orientation
     */
    public void setOrientationFromManifestLock(Activity activity)
    {
        // Passes false for failIfScreenOrientationLocked, because any declared manifest value
        // other than UNSPECIFIED would otherwise make setRequestedOrientation refuse the request.
        try
        {
            PackageManager packageManager = activity.getPackageManager();
            int currentOrientation = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
            if (currentOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            {
                // If the orientation is locked in landscape mode, we ensure it stays that way
                setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
            }
            else
            {
                // In every other case, the orientation is locked to portrait
                setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On lookup failure the orientation is left unchanged.
            DpsLog.e(LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
        }
    }

    public String getMarketingVersion()
    {
        String version = "";
        try
        {
            // Reads versionName from the installed package info; the initial empty string is
            // returned if the package cannot be found.
            version = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.wtf(SETTINGS, e, "The app isn't installed?");
        }
        return version;
    }

    public String getApplicationId()
    {
        return MainApplication.getAppContext().getPackageName();
    }

    /** The client version including all of major, minor, build number and git hash. */
    public String getClientVersion()
    {
        // Each part comes from the bundled version properties. For example, project.version 5,
        // build.number 120 and git.hash abc123 give 5.120.abc123, while any empty part makes the
        // whole result empty.
        String major = readVersionProperty("project.version");
        String minor = readVersionProperty("build.number");
        String hash = readVersionProperty("git.hash");
        if (major.isEmpty() || minor.isEmpty() || hash.isEmpty())
        {
            return "";
        }
        return major + "." + minor + "." + hash;
    }

    private String readVersionProperty(String key)
    {
        if (_versionProperties == null)
        {
            // Don't update the instance var until fully loaded
            Properties properties = new Properties();
            try
            {
                properties.load(_resources.openRawResource(R.raw.version));
            }
            catch (IOException e)
            {
                DpsLog.e(SETTINGS, e, "Failed to load properties from version.properties");
                // A failed load leaves _versionProperties unset, so the next call tries the load
                // again.
                return null;
            }
            _versionProperties = properties;
        }
        String value = _versionProperties.getProperty(key, "");
        if (value.startsWith("${"))
        {
            // if the property isn't set, we get the string "${property.name}" instead of an empty value.
            value = "";
        }
        return value;
    }

    public Dimension getUsableScreenDimensions()
    {
        // Measures the default display through Display.getMetrics, whose pixel size reflects the
        // current rotation and can leave out system decoration such as a navigation bar.
        final WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return new Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public Dimension getPortraitDisplaySpace()
    {
        final Dimension usableScreenDimensions = getUsableScreenDimensions();

        Dimension portraitDisplaySpace = usableScreenDimensions;
        // In portrait, returns the live size and remembers it. In landscape, returns the last
        // remembered portrait size, or, if there is none yet, the current size with width and
        // height swapped; for example, 1920x1080 in landscape gives 1080x1920.
        if (getCurrentOrientation() == PORTRAIT)
        {
            _portraitDisplaySpace = usableScreenDimensions;
        }
        else if (_portraitDisplaySpace != null)
        {
            portraitDisplaySpace = _portraitDisplaySpace;
        }
        else
        {
            portraitDisplaySpace = new Dimension(usableScreenDimensions.height, usableScreenDimensions.width);
        }
        return portraitDisplaySpace;
    }

    public Dimension getLandscapeDisplaySpace()
    {
        final Dimension usableScreenDimensions = getUsableScreenDimensions();

        Dimension landscapeDisplaySpace = usableScreenDimensions;
        // Mirror of getPortraitDisplaySpace: in portrait at 1080x1920 with no remembered landscape
        // size, the result is 1920x1080.
        if (getCurrentOrientation() == LANDSCAPE)
        {
            _landscapeDisplaySpace = usableScreenDimensions;
        }
        else if (_landscapeDisplaySpace != null)
        {
            landscapeDisplaySpace = _landscapeDisplaySpace;
        }
        else
        {
            landscapeDisplaySpace = new Dimension(usableScreenDimensions.height, usableScreenDimensions.width);
        }
        return landscapeDisplaySpace;
    }

    /** The maximum heap in MB, capped by the large memory class. */
    public int getMaxMemory()
    {
        // Converts the Java heap limit to whole MB, takes the smaller of it and the large memory
        // class, and clamps at zero; for example, a 192 MB heap limit with a large memory class of
        // 512 gives 192.
        int MB = 1024 * 1024;
        int javaHeapMaxMB = (int) (Runtime.getRuntime().maxMemory() / MB);
        int largeHeapMaxMB = ((ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
        return Math.max(0, Math.min(largeHeapMaxMB, javaHeapMaxMB));
    }

    /**
     * @return the memory usage in bytes
     */
    public int getCurrentMemoryUsage()
    {
        // Bytes currently in use on the Java heap: the heap size obtained so far minus its free
        // part, with the long result narrowed to int.
        return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    /**
     * Is the user running this code in a primary user?
     *
     * @return True if the user running this code is the primary user, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser()
    {
        // Before API 17, or if the service is unavailable, the caller is assumed to be the primary
        // user; otherwise user serial number 0 is treated as primary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null)
            {
                return userManager.getSerialNumberForUser(Process.myUserHandle()) == 0;
            }
        }
        return true;
    }

    public String getEnv(String key)
    {
        // Returns null when the variable is not set.
        return System.getenv(key);
    }

    public boolean hasSoftNavigationBar()
    {
        // Having neither a hardware back key nor a hardware home key is taken as a sign of an
        // on-screen navigation bar; either key being present means none.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return !(hasBackKey || hasHomeKey);
    }

    /**
     * Get the height (in pixels) of the soft navigation bar, or 0 if the dimension isn't defined.
     *
     * @return the soft navigation bar height (in pixels) if defined, 0 otherwise.
     */
    public int getSoftNavigationBarHeight()
    {
        Resources resources = MainApplication.getAppContext().getResources();
        // Looks up the framework's navigation_bar_height dimension by name; getIdentifier returns
        // 0 when no such resource exists, which yields 0 here, and a found value is converted to
        // pixels for the current density.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            return resources.getDimensionPixelSize(resourceId);
        }
        else // Doesn't have soft navigation bar.
        {
            return 0;
        }
    }

    /**
     * Checks whether the current device has a soft navigation bar and runs Android 4.4 (API level 19) or later,
     * where immersive full-screen mode is available.
     *
     * @return true if the device has a soft navigation bar and is running API level 19 or later.
     */
    public boolean isImmersiveModeEnabled()
    {
        return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Create a memory profile based on the maximum heap size.
     */
    public enum MemoryProfile
    {
        /**
         * Thresholds in MB: LOW 180, MEDIUM 240, and HIGH with no upper bound.
         */
        LOW(60 * 3), MEDIUM(60 * 4), HIGH(Integer.MAX_VALUE);
        MemoryProfile(int maxMemoryMB)
        {
            _maxMemoryMB = maxMemoryMB;
        }

        final private int _maxMemoryMB;
    }

    private MemoryProfile _memoryProfile = null;
    /**
     * Set by DeviceUtils$$InjectAdapter after construction; package-private so the adapter in this
     * package can assign it.
     */
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Cached device id, read and written only inside the synchronized getDeviceId.
     */
    private String _id = null;
    /**
     * Injected the same way; used by getDefaultOrientation and by the version property loading.
     */
    @Inject
    Resources _resources;
    /**
     * Loaded version properties, null until the first successful load.
     */
    private Properties _versionProperties = null;
    // The last known portrait display size.
    private Dimension _portraitDisplaySpace = null;
    /**
     * The last size measured while the device was in landscape, null until then.
     */
    private Dimension _landscapeDisplaySpace = null;
}
