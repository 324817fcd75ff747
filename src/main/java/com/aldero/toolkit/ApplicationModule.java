/*
 * Supplies the graph's application-wide objects from the one MainApplication it is built with: the
 * application under three types, its resources and connectivity service, its object graph, a
 * shared image loader, and two interfaces mapped to services that the graph builds elsewhere.
 */
package com.aldero.toolkit;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.content.overlays.AnimatorSetFactory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.library.operation.DownloadManager;
import com.aldero.toolkit.library.operation.StackDownloadManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The application's Dagger module: provides the keys that no class builds itself. The injects and
 * static injections are listed in the hand-written ApplicationModule$$ModuleAdapter (annotation
 * processing is off).
 */
@Module(library = true, complete = false)
public class ApplicationModule {

    private final MainApplication _application;

    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    @Provides @Singleton Context provideContext() {
        // Context, Application and MainApplication all resolve to the same application instance.
        return _application;
    }

    @Provides @Singleton Application provideApplication() {
        return _application;
    }

    @Provides @Singleton MainApplication provideMainApplication() {
        return _application;
    }

    @Provides @Singleton Resources provideResources() {
        return _application.getResources();
    }

    @Provides @Singleton ConnectivityManager provideConnectivityManager() {
        // The cast is needed because getSystemService returns Object for every service key.
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides ObjectGraph provideObjectGraph() {
        // Without @Singleton, every request asks the application for its graph again.
        return _application.getApplicationGraph();
    }

    @Provides @Singleton AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // Only re-types the EntitlementService from the graph, so whoever needs an
        // AuthenticationProvider gets that service.
        return entitlementService;
    }

    @Provides @Singleton DownloadManager provideDownloadManager(StackDownloadManager stackDownloadManager) {
        return stackDownloadManager;
    }

    @Provides AnimatorSetFactory provideAnimatorSetFactory() {
        // Unscoped, so each injection gets a new factory.
        return new AnimatorSetFactory();
    }

    @Provides @Singleton ImageLoader provideImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is process-wide, so it is configured only once, with disk caching on for
        // every display call by default; a loader that was already set up elsewhere keeps its own
        // configuration.
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(_application).defaultDisplayImageOptions(options).build());
        }
        return imageLoader;
    }
}
