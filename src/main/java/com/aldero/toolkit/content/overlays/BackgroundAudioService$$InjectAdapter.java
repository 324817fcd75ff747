/*
 * Dagger binding that creates and injects `BackgroundAudioService`. attach() looks up the bindings
 * for its `MediaPlaybackManager` and `OverlayFactory` fields by key, and getDependencies() reports
 * them to the graph. get() and injectMembers() copy their values into the service's
 * package-visible fields. attach() must run before either of those, since both read the bindings
 * it stores.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing fields and methods that are
 * injected into JITs of com.aldero.toolkit.content.overlays.BackgroundAudioService
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The false argument marks the binding as not singleton; the members key supports injecting an
    // existing instance, as the service's onCreate does through the application graph.
    super("com.aldero.toolkit.content.overlays.BackgroundAudioService", "members/com.aldero.toolkit.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  @Override
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.aldero.toolkit.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.aldero.toolkit.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_mediaPlaybackManager);
    dependentBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    // Creates a new service object on each call and fills both fields through injectMembers.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
