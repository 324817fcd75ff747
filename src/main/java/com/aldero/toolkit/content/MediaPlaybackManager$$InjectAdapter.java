/*
 * Supplies MediaPlaybackManager instances to a Dagger object graph. attach must run first: it asks
 * the linker for the ActivityLifecycleService and MediaUtils bindings, and get and injectMembers
 * read those fields, which are null until then. Both are reported only as member-injection
 * dependencies because the constructor takes no arguments. get builds the object and then assigns
 * the two fields.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MediaPlaybackManager}. Note that this
 * is a singleton.
 */
public final class MediaPlaybackManager$$InjectAdapter
    extends Binding<MediaPlaybackManager>
    implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph keeps a single instance.
    super("com.aldero.toolkit.content.MediaPlaybackManager", "members/com.aldero.toolkit.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.aldero.toolkit.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.aldero.toolkit.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    // These assignments happen after the constructor has run, so the constructor sees these fields
    // only if its own graph injection already filled them.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
