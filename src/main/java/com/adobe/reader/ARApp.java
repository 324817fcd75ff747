package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.image.BitmapPool;
import com.aldero.toolkit.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp
{
    /**
     * Filled in from outside by the static injection class, so both fields stay null until
     * inject() has run. init() reads _bitmapPool and must come after it.
     */
    static @Inject DeviceUtils _deviceUtils;
    static @Inject BitmapPool _bitmapPool;
    
    private static ARBitmapPool _arBitmapPool = null;
    private static Context _context = null;
    private static double sMaxHeapLimit = 0;

	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;

	private static final String NEXUS_7 = "Nexus 7";
    
    public static void init(Context context)
    {
        _context = context;
        // Wraps whatever pool was injected; if init() runs before injection the wrapper gets null.
        _arBitmapPool = new ARBitmapPool(_bitmapPool);
    } // init
    
    public static void close()
    {
        // Throws if init() was never called, since _arBitmapPool starts null.
        _arBitmapPool.clear();
        _context = null;
    } // close

    public static void setViewModePreference(int viewMode)
    {
        // todo: Implement.
    }

    public static int getViewModePreference()
    {
        // todo: Implement.
        return 2;
    }

    public static void setNightModePreference(boolean isOn)
    {
    }

    public static boolean getNightModePreference()
    {
        return false;
    }

    public static final Context getAppContext()
    {
        // Returns null instead of throwing, so callers that chain off the result fail here with a
        // null pointer.
        if (_context == null)
        {
            Log.e("ARApp", "NULL context");
            return null;
        }
        
        return _context.getApplicationContext();
    } // getAppContext
    
    public static boolean checkAndUpdateFirstLaunch()
    {
        return false;
    } // checkAndUpdateFirstLaunch

    
	public static int getCurrentMemoryUsage()
	{
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();

        // Needs init() first; getAppContext() returns null otherwise.
        ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
        int memUsage = 0;
        if(runningOnICSOrAbove())
        {
        	// From ICS on the Dalvik PSS alone is taken as the app's usage.
        	memUsage = memoryInfoArray[0].dalvikPss;
        }
        else
        {
        	// Example: totalPss 30000 and nativePss 8000 give 22000, so Dalvik and other PSS are
        	// counted together.
        	memUsage =  memoryInfoArray[0].getTotalPss() - memoryInfoArray[0].nativePss;	// Assume non dalvik memory usage is all native.
        }
        
        Log.d("ARApp.getCurrentMemoryUsage","memUsage = "+memUsage+"  dalvikPss = "+memoryInfoArray[0].dalvikPss+
        		"  otherPss = "+memoryInfoArray[0].otherPss+"  nativePss = "+memoryInfoArray[0].nativePss+"  totalPss = "+memoryInfoArray[0].getTotalPss());
                	
        return memUsage; 
	} // getCurrentMemoryUsage

	public static boolean runningOnHoneycombOrAbove()
	{
		return (android.os.Build.VERSION.SDK_INT >= HONEYCOMB);
	} // runningOnHoneycombOrAbove
	
	public static boolean isNexus7()
	{
		return (android.os.Build.MODEL.equalsIgnoreCase(NEXUS_7)) ? true : false;
	} // isNexus7
	
	public static Dimension getDeviceScreenDimension()
	{
		return _deviceUtils.getUsableScreenDimensions();
	} // getDeviceScreenDimension
	
	/** Returns the heap limit in KB that the app should stay under, as a fraction of the memory class.
	 */
	public static double getMaxHeapLimit()
	{
		// Zero marks "not yet computed", so a zero memory class would be recomputed on every call.
		if(sMaxHeapLimit == 0)		// Calculate once. Cache the value for future use.
		{
			int actualHeapLimit = getMemoryClass();	// in MB
			
			if(runningOnHoneycombOrAbove())
			{
				// Example: a 256 MB class gives 256 * 1024 * 0.8 = 209715.2 KB.
				sMaxHeapLimit = (double)(actualHeapLimit * 1024) * POST_HONEYCOMB_MAX_HEAP_LIMIT;		// Convert to KB
			}
			else
			{
				sMaxHeapLimit = (double)(actualHeapLimit * 1024) * PRE_HONEYCOMB_MAX_HEAP_LIMIT;		// Convert to KB
			}
			
			Log.d("MemoryLog ARApp.getMaxHeapLimit","Actual heap limit = "+actualHeapLimit+"  maxHeapLimit = "+sMaxHeapLimit+"  API level = "+android.os.Build.VERSION.SDK_INT);
		}
		
		return sMaxHeapLimit;
	} // getMaxHeapLimit
	
    /** Returns the max. heap allocation for the app in MB.
     *  For devices running on Honeycomb or above it returns the large memory class.
     *  For pre-honeycomb devices it returns the memory class of the device.
     */
    private static int getMemoryClass()
    {
		ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int actualHeapLimit;				// Heap limit as set by system, in MB
		actualHeapLimit = activityManager.getMemoryClass();
		// Starts equal to the normal memory class, so if the reflective lookup fails that value is
		// returned.
		int largeHeap = actualHeapLimit;

		if(runningOnHoneycombOrAbove())
		{
			/* getLargeMemoryClass() is only available from Honeycomb onwards, so it is looked up via reflection.
			 * On failure the plain memory class is used. */
			try 
			{
				Method getLargeMemoryClassMethod = ActivityManager.class.getMethod("getLargeMemoryClass");
				// The reflective call returns an Integer, which is unboxed here.
				largeHeap = (Integer) getLargeMemoryClassMethod.invoke(activityManager);
			}
			catch(NoSuchMethodException e)
			{
			} 
			catch(IllegalArgumentException e) 
			{
			} 
			catch(IllegalAccessException e) 
			{
			} 
			catch(InvocationTargetException e) 
			{
			}
		}

		Log.d("MemoryLog ARApp.getMemoryClass","Memory class = " + actualHeapLimit + "  Large memory class = " + largeHeap);
		
		return largeHeap;
    } // getMemoryClass
    
    public static boolean runningOnICSOrAbove()
    {
		return (android.os.Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH);
	} // runningOnICSOrAbove
    
    public static ARBitmapPool getBitmapPool()
    {
    	return _arBitmapPool;
    } // getBitmapPool

}
