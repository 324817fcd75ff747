/*
 * Tells the dependency graph at run time how to build each object that ApplicationModule's
 * @Provides methods offer. getBindings adds one ProvidesBinding per key; each binding holds the
 * module instance and calls its provider method from get(). The constructor gives the linker the
 * inject entry points, the classes whose static fields are injected, and the module flags. A
 * binding that needs another object requests it in attach, which linking runs before any get(),
 * and reports it in getDependencies so that graph validation and cycle detection see the edge.
 * Keys are fully qualified type names and must match exactly what injection sites ask for.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and provides adapters allowing for proper linking and
 * instance provision of types served by {@code @Provides} methods of ApplicationModule.
 * Written by hand in the style of the generated adapters (annotation processing is off).
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Every class injected with inject(this) (by its runtime class) or by a factory, and every get()
   * entry point.
   */
  private static final String[] INJECTS = {
      "members/com.aldero.toolkit.LibraryActivity",
      "members/com.aldero.toolkit.NativeLibraryFragment",
      "members/com.aldero.toolkit.HtmlLibraryFragment",
      "members/com.aldero.toolkit.auth.AuthenticationFragment",
      "members/com.aldero.toolkit.placeholder.SdcardBrowserActivity",
      "members/com.aldero.toolkit.library.model.LibraryViewModel",
      "members/com.aldero.toolkit.library.operation.StackDownloadManager",
      "members/com.aldero.toolkit.library.EntitlementBannerView",
      "members/com.aldero.toolkit.library.HtmlLibraryView",
      "members/com.aldero.toolkit.library.CoverGridView",
      "members/com.aldero.toolkit.library.CoverView",
      "members/com.aldero.toolkit.library.settings.StorageSelectorFragment",
      "members/com.aldero.toolkit.content.AssetView",
      "members/com.aldero.toolkit.content.overlays.ImageOverlayView",
      "members/com.aldero.toolkit.content.CrossfadeView",
      "members/com.aldero.toolkit.content.overlays.CrossfadeOverlayView",
      "members/com.aldero.toolkit.content.MediaPlaybackManager",
      "members/com.aldero.toolkit.content.MemoryManager",
      "members/com.aldero.toolkit.content.overlays.FullscreenVideoActivity",
      "members/com.aldero.toolkit.content.overlays.BackgroundAudioService",
      "members/com.aldero.toolkit.content.overlays.SlideshowAnimator",
      "members/com.aldero.toolkit.content.overlays.CustomVideoView",
      "members/com.aldero.toolkit.content.overlays.CustomVideoControls",
      "members/com.aldero.toolkit.content.overlays.FullscreenCustomVideoControls",
      "members/com.aldero.toolkit.content.overlays.ImagePanOverlayView",
      "members/com.aldero.toolkit.content.overlays.ScrollableFrameOverlayView",
      "members/com.aldero.toolkit.content.overlays.ImageSequenceOverlayView",
      "members/com.aldero.toolkit.content.overlays.VideoOverlayView",
      "members/com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService",
      "members/com.aldero.toolkit.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.aldero.toolkit.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.aldero.toolkit.content.HtmlAssetView",
      "members/com.aldero.toolkit.content.overlays.web.WebOverlayView",
      "members/com.aldero.toolkit.jsapi.JsApiMediator",
      "members/com.aldero.toolkit.jsapi.LibraryApiMediator",
      "members/com.aldero.toolkit.jsapi.ReadingApiMediator",
      "members/com.aldero.toolkit.webview.InAppBrowserFragment",
      "members/com.aldero.toolkit.webview.DpsWebViewJavascriptInterface",
      "members/com.aldero.toolkit.webview.DpsWebViewGestureListener",
      "members/com.aldero.toolkit.webview.DpsWebViewClient",
      "members/com.aldero.toolkit.webview.JavascriptEventToViewerGesture",
      "members/com.aldero.toolkit.folioview.controller.FolioViewController",
      "members/com.aldero.toolkit.folioview.controller.ArticleViewController",
      "members/com.aldero.toolkit.folioview.controller.ArticleContentViewController",
      "members/com.aldero.toolkit.folioview.view.ScrollView2D",
      "members/com.aldero.toolkit.folioview.toc.TocListView",
      "members/com.aldero.toolkit.utils.ExternalIntentHandler",
      "members/com.aldero.toolkit.utils.StorageLocation",
      "members/com.aldero.toolkit.analytics.overlays.OverlayTracker",
      "members/com.aldero.toolkit.analytics.overlays.OverlayStartTracker",
      "members/com.aldero.toolkit.analytics.overlays.VideoOverlayTracker",
      "members/com.aldero.toolkit.library.operation.LibraryUpdate",
      "members/com.aldero.toolkit.library.operation.GetFolioInfo",
      "members/com.aldero.toolkit.library.operation.SignIn",
      "members/com.aldero.toolkit.library.operation.SignOut",
      "members/com.aldero.toolkit.library.operation.Subscribe",
      "members/com.aldero.toolkit.library.operation.FolioDownload",
      "members/com.aldero.toolkit.library.operation.FolioUpdate",
      "members/com.aldero.toolkit.library.operation.FolioPurchase",
      "members/com.aldero.toolkit.library.operation.RegisterReceipt",
      "members/com.aldero.toolkit.library.operation.FolioArchive",
      "members/com.aldero.toolkit.library.operation.LoadPreview",
      "members/com.aldero.toolkit.library.operation.ViewFolio",
      "members/com.aldero.toolkit.library.operation.SectionDownload",
      "members/com.aldero.toolkit.library.operation.SectionUpdate",
      "members/com.aldero.toolkit.library.operation.PartDownload",
      "members/com.aldero.toolkit.library.operation.FolioParse",
      "members/com.aldero.toolkit.library.operation.ArticleParse",
      "members/com.aldero.toolkit.model.Folio",
      "members/com.aldero.toolkit.model.Article",
      "members/com.aldero.toolkit.model.OtherFolioPart",
      "members/com.aldero.toolkit.model.Section",
      "members/com.aldero.toolkit.model.Subscription",
      "members/com.aldero.toolkit.folioview.FolioActivity",
      "members/com.aldero.toolkit.persistence.UpgradeHelper",
      "members/com.aldero.toolkit.analytics.TrackerService"
  };
  /**
   * Classes with static @Inject fields, injected by ObjectGraph.injectStatics().
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
      com.adobe.reader.ARApp.class,
      com.aldero.toolkit.folioview.controller.FolioViewUtils.class,
      com.aldero.toolkit.library.operation.BaseFolioDownload.class,
      com.aldero.toolkit.library.operation.FolioArchive.class,
      com.aldero.toolkit.model.Section.class,
      com.aldero.toolkit.model.Subscription.class,
      com.aldero.toolkit.pdf.MuPdfLibrary.class,
      com.aldero.toolkit.signal.collection.SignalingArrayList.class,
      com.aldero.toolkit.signal.collection.SignalingHashMap.class,
      com.aldero.toolkit.model.Folio.class,
      com.aldero.toolkit.model.Article.class,
      com.aldero.toolkit.model.OtherFolioPart.class,
      com.aldero.toolkit.library.operation.BaseSectionDownload.class
  };
  /**
   * No modules are included through this one.
   */
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    // The module does not override other bindings. Because complete is false, keys this module
    // only consumes, such as EntitlementService and StackDownloadManager, are left for the rest of
    // the graph to supply. Because library is true, bindings that no entry point uses are not
    // reported.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    // Each key is the provided type's fully qualified name; a key spelled differently from what an
    // injection site requests leaves that request without this module's binding.
    map.contributeProvidesBinding("android.content.Context", new ContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.Application", new ApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("com.aldero.toolkit.MainApplication", new MainApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ConnectivityManagerProvidesAdapter(module));
    // The graph itself is bound as a key, so injected classes can receive the ObjectGraph.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ObjectGraphProvidesAdapter(module));
    map.contributeProvidesBinding("com.aldero.toolkit.auth.AuthenticationProvider", new AuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.aldero.toolkit.library.operation.DownloadManager", new DownloadManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.aldero.toolkit.content.overlays.AnimatorSetFactory", new AnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.nostra13.universalimageloader.core.ImageLoader", new ImageLoaderProvidesAdapter(module));
  }

  /**
   * Binding for {@code android.content.Context} through {@link ApplicationModule#provideContext}.
   */
  public static final class ContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    /**
     * The module instance whose provider method get() calls; getBindings hands the same instance
     * to every adapter.
     */
    private final ApplicationModule module;

    public ContextProvidesAdapter(ApplicationModule module) {
      // With IS_SINGLETON the linker keeps the first instance get() returns for the life of the
      // graph. When this adapter is used, this flag sets the scope, so it must stay in step with
      // the @Singleton on the module method.
      super("android.content.Context", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideContext");
      this.module = module;
      // Marks the binding as library-owned, matching the module's library flag, so that an unused
      // binding is not an error.
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Behind the singleton scope, provideContext runs once per graph, and the result is reused
      // for every Context injection.
      return module.provideContext();
    }
  }

  /**
   * Binding for {@code android.app.Application} through {@link ApplicationModule#provideApplication}.
   */
  public static final class ApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ApplicationProvidesAdapter(ApplicationModule module) {
      // The module returns the same application object here as for Context, so the two cached
      // instances are one object under two keys.
      super("android.app.Application", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * Binding for {@code com.aldero.toolkit.MainApplication} through {@link ApplicationModule#provideMainApplication}.
   */
  public static final class MainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public MainApplicationProvidesAdapter(ApplicationModule module) {
      // Also singleton, and also the same application object, typed as the app's own subclass for
      // code that needs its extra members.
      super("com.aldero.toolkit.MainApplication", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Binding for {@code android.content.res.Resources} through {@link ApplicationModule#provideResources}.
   */
  public static final class ResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ResourcesProvidesAdapter(ApplicationModule module) {
      // Singleton, so the application's resources are looked up once and then shared by every
      // injection.
      super("android.content.res.Resources", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Binding for {@code android.net.ConnectivityManager} through {@link ApplicationModule#provideConnectivityManager}.
   */
  public static final class ConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton, so the system service lookup happens on the first request only.
      super("android.net.ConnectivityManager", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Binding for {@code dagger.ObjectGraph} through {@link ApplicationModule#provideObjectGraph}.
   */
  public static final class ObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ObjectGraphProvidesAdapter(ApplicationModule module) {
      // NOT_SINGLETON: every request for ObjectGraph calls provideObjectGraph again, which asks
      // the application for its graph at that moment instead of holding a cached copy.
      super("dagger.ObjectGraph", NOT_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideObjectGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.provideObjectGraph();
    }
  }

  /**
   * Binding for {@code com.aldero.toolkit.auth.AuthenticationProvider} through {@link ApplicationModule#provideAuthenticationProvider}.
   */
  public static final class AuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * The EntitlementService binding this adapter depends on; it is null until attach runs, so
     * get() works only after linking.
     */
    private Binding<EntitlementService> dependency;

    public AuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.aldero.toolkit.auth.AuthenticationProvider", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Looks up the EntitlementService binding by key, naming ApplicationModule as the requester
      // and loading through this class's class loader. Since the module is not complete, the
      // binding can come from anywhere else in the graph.
      dependency = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reported as a provision dependency, not a members injection, so validation follows the
      // path from AuthenticationProvider to EntitlementService.
      getBindings.add(dependency);
    }

    @Override
    public AuthenticationProvider get() {
      // The EntitlementService is obtained first and passed to the module, which returns it typed
      // as the interface; the singleton flag then keeps that first result.
      return module.provideAuthenticationProvider(dependency.get());
    }
  }

  /**
   * Binding for {@code com.aldero.toolkit.library.operation.DownloadManager} through {@link ApplicationModule#provideDownloadManager}.
   */
  public static final class DownloadManagerProvidesAdapter extends ProvidesBinding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;
    /**
     * The StackDownloadManager binding behind DownloadManager; it stays null until attach.
     */
    private Binding<StackDownloadManager> dependency;

    public DownloadManagerProvidesAdapter(ApplicationModule module) {
      super("com.aldero.toolkit.library.operation.DownloadManager", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideDownloadManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Resolved by key from the rest of the graph, in the same way as the EntitlementService
      // dependency above.
      dependency = (Binding<StackDownloadManager>) linker.requestBinding("com.aldero.toolkit.library.operation.StackDownloadManager", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declaring the edge lets a cycle that runs through StackDownloadManager back to
      // DownloadManager be found at validation instead of at injection.
      getBindings.add(dependency);
    }

    @Override
    public DownloadManager get() {
      // Injecting DownloadManager yields the StackDownloadManager that the graph built, cached as
      // this key's singleton.
      return module.provideDownloadManager(dependency.get());
    }
  }

  /**
   * Binding for {@code com.aldero.toolkit.content.overlays.AnimatorSetFactory} through {@link ApplicationModule#provideAnimatorSetFactory}.
   */
  public static final class AnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public AnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // NOT_SINGLETON, so every injection point that asks for an AnimatorSetFactory gets a new
      // factory from the module.
      super("com.aldero.toolkit.content.overlays.AnimatorSetFactory", NOT_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Binding for {@code com.nostra13.universalimageloader.core.ImageLoader} through {@link ApplicationModule#provideImageLoader}.
   */
  public static final class ImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ImageLoaderProvidesAdapter(ApplicationModule module) {
      // Singleton in the graph; the library's loader is also a process-wide instance, so the
      // graph's cached object and the library's shared one are the same.
      super("com.nostra13.universalimageloader.core.ImageLoader", IS_SINGLETON, "com.aldero.toolkit.ApplicationModule", "provideImageLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ImageLoader get() {
      // The first call also sets up the loader's configuration, as provideImageLoader shows.
      return module.provideImageLoader();
    }
  }
}
