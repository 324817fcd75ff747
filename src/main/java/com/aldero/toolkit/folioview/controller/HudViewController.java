package com.aldero.toolkit.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.model.Marketplace;
import com.aldero.toolkit.model.Folio;

import java.lang.ref.WeakReference;

/**
 * Manages the Heads Up Display (HUD) of the reading activity.
 * <p />
 * Responds to calls to {@link #hideHud()}, {@link #showHud()} by:
 * <ul>
 * <li>hiding/showing the ActionBar</li>
 * <li>hiding/showing the status and navigation bars (SDK version &gt; 15)</li>
 * </ul>
 * After being shown, the HUD is hidden again by a timer.
 */
public class HudViewController
{
    /** A weak reference to the parent activity */
    private final WeakReference<Activity> _activity;

    /** Reference to settings providing runtime options for FolioView */
    private final SettingsService _settingsService;
    
    /**
     * Timer fired to hide the HUD after a specified period of time
     */
    private Runnable _hudTimerTask = null;
    
    HudViewController(Activity activity, SettingsService settingsService) 
    {
        if (null == activity) 
        {
            // A null Activity fails right away, since every later call reads it through the weak
            // reference.
            throw new NullPointerException("Expected a non-null activity!");
        }
        
        // Retain a weak reference to the activity
        _activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
    }

    /**
     * Initializes this HudViewController using data from the provided Folio
     */
    public void initWithFolio(Folio folio)
    {
        Activity activity = _activity.get();
        if (null != activity)
        {
            // requestWindowFeature must run before the content view is set, so initWithFolio must
            // be called early in the Activity's setup.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            
            // The home-as-up button is not shown for the Samsung marketplace
            ActionBar actionBar = activity.getActionBar();
            // getActionBar can return null if the action bar feature did not take effect; the
            // calls below assume it did.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG) 
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }
    
    /**
     * Starts the timer that will fire {@link HudViewController.HudTimerTask} 
     */
    public synchronized void startHudTimer()
    {
        // Cancelling any pending task first keeps only one hide pending, so repeated shows extend
        // the delay rather than stacking hides.
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        // After 3000 milliseconds the HUD hides; if the Activity is gone, getContentView returns
        // null and this call would fail.
        getContentView().postDelayed(_hudTimerTask, 3000);
    }
    
    /**
     * Stop the timer that fires {@link HudViewController.HudTimerTask} 
     */
    public synchronized void stopHudTimer()
    {
        if (null != _hudTimerTask)
        {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }
    
    /**
     * Hides the HUD. Has no effect if the Activity no longer exists.
     */
    @SuppressLint("InlinedApi")
    public void hideHud() {
        Activity activity = _activity.get();
        if (null != activity)
        {
            activity.getActionBar().hide();
        }

        View contentView = getContentView();
        if (null != contentView)
        {
            // Hide status and nav bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // KitKat 4.4
            {
                // Immersive mode together with hiding the navigation bar keeps the bars hidden
                // while the user keeps touching the screen, on API 19 and above.
                contentView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                
                // This line runs only when the content view exists, which means the Activity
                // reference was non-null just before.
                if (activity.hasWindowFocus())
                {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } 
            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // JellyBean 4.1 thru 4.3
            {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                
                if (activity.hasWindowFocus()) 
                {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            
            // Hiding cancels the pending timer, so a hide that happens first keeps a late timer
            // from firing again.
            stopHudTimer();
        }
    }
    
    /**
     * Shows the HUD and starts the timer that hides it again.
     * Has no effect if the Activity no longer exists.
     */
    @SuppressLint("InlinedApi")
    public void showHud() {
        Activity activity = _activity.get();
        if (null != activity)
        {
            activity.getActionBar().show();
            
            // Show status and nav bars
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // JellyBean 4.1 and later
            {
                // Clearing FLAG_FULLSCREEN undoes the flag that hideHud added while the window had
                // focus.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        
        View contentView = getContentView();
        if (null != contentView)
        {
            // Show status/nav bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // KitKat 4.4
            {
                // The layout flags stay set while the bars show, so content is not laid out again
                // when the HUD toggles.
                contentView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } 
            else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // JellyBean 4.1 thru 4.3
            {
                contentView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            // Every show schedules its own automatic hide.
            startHudTimer();
        }
    }
    
    /**
     * @return <code>true</code> if the HUD is visible. Returns <code>false</code>
     * 		otherwise.
     */
    public boolean hudIsVisible() {
        Activity activity = _activity.get();
        if (null != activity)
        {
            return activity.getActionBar().isShowing();
        }
        
        // If the activity no longer exists, hud is not visible
        return false;
    }
    
    /**
     * Returns the main content view
     * 
     * @return
     *      the content view, or <code>null</code> if the Activity
     *      no longer exists
     */
    private View getContentView()
    {
        Activity activity = _activity.get();
        if (null == activity)
        {
            return null;
        }
        
        return activity.findViewById(android.R.id.content);
    }
    
    /**
     * <p>After the amount of time specified by 
     * {@link #startHudTimer()} has elapsed, hides
     * the HUD in the specified Activity. </p>
     */
    static final class HudTimerTask implements Runnable
    {
        /**
         * The task holds the controller strongly, so the controller lives until the posted
         * callback runs or is removed.
         */
        private final HudViewController _controller;
        
        HudTimerTask(HudViewController controller) {
            _controller = controller;
        }
        @Override
        public void run() {
            _controller.hideHud();
        }
    }
}
