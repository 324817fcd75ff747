/*
 * Builds OverlayFactory objects for the Dagger object graph and fills their injected fields. The
 * linker first calls attach, which looks up one dependency binding per field by its fully
 * qualified type name. getDependencies then reports those bindings so the graph can link them.
 * After that, get constructs the factory and hands it to injectMembers, which copies one instance
 * from each binding into the matching package-private field. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.RendererFactory;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.MediaUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
    /**
     * Each of these thirteen fields holds the binding for one same-named field of OverlayFactory;
     * all are null until attach runs.
     */
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<OverlayBindingActionService> _bindingService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;

    public OverlayFactory$$InjectAdapter() {
        // The first key is the one used to provide OverlayFactory and the second, prefixed
        // "members/", is the key for injecting its members; the true flag marks the binding as a
        // singleton, which matches the @Singleton annotation on OverlayFactory.
        super("com.aldero.toolkit.content.overlays.OverlayFactory", "members/com.aldero.toolkit.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }

    /**
     * The linker returns an untyped binding, so each result is cast to its concrete Binding type,
     * and this annotation silences the unchecked-cast warnings that those casts produce.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and OverlayFactory.class is
        // passed as the class that requires it, so lookup failures can name the requester.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.aldero.toolkit.content.RendererFactory", OverlayFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", OverlayFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", OverlayFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.aldero.toolkit.pdf.PdfManager", OverlayFactory.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", OverlayFactory.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", OverlayFactory.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", OverlayFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.aldero.toolkit.utils.ActivityLifecycleService", OverlayFactory.class);
        _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.aldero.toolkit.utils.BitmapUtils", OverlayFactory.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.aldero.toolkit.content.MediaPlaybackManager", OverlayFactory.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.aldero.toolkit.utils.MediaUtils", OverlayFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All thirteen bindings go into injectMembersBindings and none go into getBindings,
        // because OverlayFactory receives its dependencies through fields and has no constructor
        // parameters to supply.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_bindingService);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override public OverlayFactory get() {
        // The no-argument constructor runs before any field is set, so OverlayFactory must not
        // touch its injected services while it is being constructed.
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(OverlayFactory object) {
        // Each get() asks the dependency's own binding for an instance; whether that instance is
        // shared follows from that binding's scope, not from this adapter. Direct field writes
        // work only because this adapter is in the same package as the package-private fields.
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._bindingService = _bindingService.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
