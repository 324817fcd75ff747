package com.aldero.toolkit.folioview.model;

import com.aldero.toolkit.analytics.overlays.VideoOverlayTracker;
import com.aldero.toolkit.content.overlays.CustomVideoView;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

/**
 * Playback state of a video overlay, shared by the inline video view and the fullscreen video
 * activity. Setters take the view that made the change; it is dispatched to the listeners so each
 * view can skip its own changes.
 */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>
{
    private final VideoOverlayTracker _tracker;
    /**
     * Dispatches the view that changed the seek time.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
    /**
     * Dispatches whatever sender changed the playing state. Listeners read the new value back
     * through the getters.
     */
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    private boolean _isPlaying = false;
    private int _seekTime = 0;
    /** The seek time at which the video last finished playing, -1 if it never did */
    private int _finishedSeekTime = -1;

    public VideoOverlayViewModel(VideoOverlay model, Article article, SignalFactory signalFactory)
    {
        super(model, article);
        // One tracker per view model, so every view of this overlay reports to the same tracker.
        _tracker = new VideoOverlayTracker(model, article);
        _seekTimeChangedSignal = signalFactory.createSignal();
        _isPlayingChangedSignal = signalFactory.createSignal();
    }

    public VideoOverlayTracker getTracker()
    {
        return _tracker;
    }

    public synchronized boolean isPlaying()
    {
        return _isPlaying;
    }

    public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange)
    {
        // The value is stored under the lock and dispatched outside it, so listeners do not run
        // while holding the lock.
        synchronized (this)
        {
            _isPlaying = isPlaying;
        }
        // With NO the value is only stored, and views learn of it only when they next read it.
        if (dispatchChange == DispatchChange.YES)
        {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    public synchronized int getSeekTime()
    {
        return _seekTime;
    }

    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange)
    {
        synchronized (this)
        {
            _seekTime = seekTime;
        }
        if (dispatchChange == DispatchChange.YES)
        {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    public synchronized int getFinishedSeekTime()
    {
        return _finishedSeekTime;
    }

    public synchronized void setFinishedSeekTime(int finishedSeekTime)
    {
        _finishedSeekTime = finishedSeekTime;
    }

    /**
     * Back to the start: not playing, at seek time 0. Nothing is dispatched.
     */
    public synchronized void reset()
    {
        // The finished seek time is kept.
        _isPlaying = false;
        _seekTime = 0;
    }

    public Signal<CustomVideoView> getSeekTimeChangedSignal()
    {
        return _seekTimeChangedSignal;
    }

    public Signal<Object> getIsPlayingChangedSignal()
    {
        return _isPlayingChangedSignal;
    }
}
