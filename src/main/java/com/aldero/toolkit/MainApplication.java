package com.aldero.toolkit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.persistence.UpgradeHelper;
import com.aldero.toolkit.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * The viewer application.
 */
public class MainApplication extends Application {
	
	/**
	 * The version of the viewer.
	 */
	public static final Version VIEWER_VERSION = new Version(32, 5, 4);

	/**
	 * The minimum format version we can parse.
	 */
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
	
    // The application context
    private static Context _context;

    // Current activity
    private static Activity _currentActivity;
    
    // The application (for singleton access, the application is already a singleton)
    private static MainApplication _application;

    /**
     * The graph is built once in onCreate; getApplicationGraph returns null before then.
     */
    private ObjectGraph _graph;
    
    
    // Overrides
    
    @Override
    public void onCreate() {
        // Statics are set before init so code run during graph creation and upgrade can reach the
        // context and application.
        _context = getApplicationContext();
        _application = this;
        // init runs before super.onCreate, so graph creation and the viewer upgrade finish first.
        init();
        super.onCreate();
    }
    
    // Deals with creating of graph and methods
 	protected void init() {
 	    // Subclasses can add modules by overriding getModules; the list becomes the graph's module
 	    // array.
 	    _graph = ObjectGraph.create(getModules().toArray());
 	    _graph.injectStatics();
 	    // The viewer upgrade runs synchronously at application start, before any activity is
 	    // created.
 	    getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
 	}
 	
 	protected List<Object> getModules(){  
 	  return Arrays.asList(new Object[]{new ApplicationModule(this)});
 	}
    
    // Statics
    
    public static Context getAppContext() {
        return _context;
    }
    
    /**
     * Returns null until an activity has registered itself.
     */
    public static Activity getCurrentActivity(){
    	return _currentActivity;
    }
    
    public static void setCurrentActivity(Activity activity){
    	DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
    	_currentActivity = activity;
    }
    
    public static MainApplication getApplication(){
    	return _application;
    }
    
    /**
     * Requires onCreate to have run, since the context is null before that.
     */
    public static String getResourceString(int id) {
        return getAppContext().getResources().getString(id);
    }
    
    /**
     * @return The object graph containing all provided application objects
     */
    public ObjectGraph getApplicationGraph() {
        return _graph;
    }
}
