/*
 * Tracks whether every IContent in a list has reached at least a given ready state, and tells a
 * listener to show or hide the content for a key when that combined answer changes. Each item sits
 * in either the pending set or the ready set, placed by comparing its ready-state ordinal with the
 * threshold's. The constructor and setEnabled(true) place every item and register this handler on
 * it, while onDispatch re-places one item per event on the main thread. updateContentShown calls
 * the listener only when the pending set changes between empty and non-empty, so repeated events
 * bring no repeated calls.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent>
{
    /**
     * Both callbacks receive the key given to the constructor, so one listener can serve several
     * handlers.
     */
    public static interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    private final Object _key;
    private final List<IContent> _contentList;
    private final ContentReadyListener _listener;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Comparisons use enum declaration order: with a threshold of ordinal 2, an item at ordinal 3
     * counts as ready and one at ordinal 1 as pending.
     */
    private final int _readyStateOrdinal;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();

    private boolean _enabled = true;
    /**
     * This starts false, so an empty list or an already-ready list calls onShowContent from inside
     * the constructor.
     */
    private boolean _contentShown = false;
    private final ThreadUtils _threadUtils;

    public ContentReadyHandler(
            final Object key,
            final List<IContent> contentList,
            final ContentReadyListener listener,
            final IContentLifecycle.ReadyState readyState,
            final ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;

        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }

            // Register listener.
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        updateContentShown();
    }

    /**
     * The early return avoids registering this handler twice on each item.
     */
    public void setEnabled(boolean enabled) {
        if (_enabled == enabled) {
            return;
        }

        _enabled = enabled;

        for (IContent content : _contentList) {
            if (_enabled) {
                if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                    _readyContent.add(content);
                    _pendingContent.remove(content);
                } else {
                    _pendingContent.add(content);
                    _readyContent.remove(content);
                }

                // Register listener.
                content.getLifecycleDelegate().addReadyToDisplayHandler(this);

            } else {
                // Unregister listener.
                content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                // The sets are emptied, but _contentShown keeps its last value, so on re-enable
                // the listener is called only if the recomputed state differs from the one last
                // reported.
                _pendingContent.clear();
                _readyContent.clear();
            }
        }

        // Disabling never calls the listener; the content keeps whatever show or hide state it
        // last had.
        if (_enabled) {
            updateContentShown();
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Calls off the main thread are reposted to the UI thread, so set changes and listener
        // calls stay on one thread. The ready state is read when the repost runs, not when the
        // event fired.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
        } else {

            // Ignore events while disabled
            if (!_enabled) {
                // Events that arrive while disabled are dropped; setEnabled(true) re-reads every
                // item's state instead.
                return;
            }

            // Update _pendingContent
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // An item that falls below the threshold moves back to pending, which can trigger
            // onHideContent.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, " + "pendingCount=%d, readyCount=%d, %s %s",
                    _key,
                    readyState,
                    _readyState,
                    _pendingContent.size(),
                    _readyContent.size(),
                    data.getClass().getSimpleName(),
                    (data instanceof IOverlayView) ? ((IOverlayView)data).getData().id : null
            );

            updateContentShown();
        }
    }

    /**
     * Example: the handler is shown and item A regresses, so pending becomes {A}, shown turns
     * false, and onHideContent(key) fires once. When A becomes ready again, pending is empty,
     * shown turns true, and onShowContent(key) fires.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
