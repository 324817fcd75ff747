/*
 * Supplies Dagger member injection for VideoOverlayView. attach asks the linker for one binding
 * per dependency type, each keyed by its fully qualified class name. getDependencies reports those
 * bindings so the graph can link them, and injectMembers copies each binding's instance into the
 * matching package-visible field of a view. attach has to run before the other two methods,
 * because until then the five binding fields are null.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of {@code com.aldero.toolkit.content.overlays.VideoOverlayView}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements
    MembersInjector<VideoOverlayView>
{
	private Binding<BackgroundExecutor> _executor;

	private Binding<FolioViewModel> _folioViewModel;

	private Binding<FolioViewGestureDetector> _gestureDetector;

	private Binding<MediaPlaybackManager> _mediaManager;

	private Binding<ThreadUtils> _threadUtils;

	/**
	 * Constructs a new binding of {@code members/com.aldero.toolkit.content.overlays.VideoOverlayView}.
	 */
	public VideoOverlayView$$InjectAdapter()
	{
		// With no provide key and only a "members/" key, this binding injects the fields of an
		// existing view rather than constructing one. The false flag marks it as not a singleton.
		super(null, "members/com.aldero.toolkit.content.overlays.VideoOverlayView", false,
		    VideoOverlayView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		// VideoOverlayView is passed as the requiring class, so a missing binding can be traced
		// back to this view.
		_gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector",
		    VideoOverlayView.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel",
		    VideoOverlayView.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor",
		    VideoOverlayView.class);
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.aldero.toolkit.content.MediaPlaybackManager",
		    VideoOverlayView.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils",
		    VideoOverlayView.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All five go into the members-injection set and none into the get set, because the
		// adapter only fills fields and never builds a VideoOverlayView.
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(VideoOverlayView object)
	{
		// get() is called on every injection, so the binding alone decides whether each view
		// shares one instance or gets its own.
		object._gestureDetector = _gestureDetector.get();
		object._folioViewModel = _folioViewModel.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
	}
}
