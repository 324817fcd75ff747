package com.aldero.toolkit.folioview.model;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * App-wide state of the reading screen: the folio being read, its anchor scale, the view models of
 * its overlays and the video handed to the fullscreen video activity.
 */
@Singleton
public class FolioViewModel
{
    private final SignalFactory _signalFactory;
    private final SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal;

    private Folio _currentFolio = null;
    /**
     * Not reset when the folio changes; the reading screen sets it.
     */
    private float _currentFolioAnchorScale = 1f;
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    /** One view model per overlay of an article, keyed by article id and overlay id */
    private final Map<String, ContentViewModel<?>> _overlayViewModels = new HashMap<String, ContentViewModel<?>>();

    @Inject
    public FolioViewModel(SignalFactory signalFactory)
    {
        _signalFactory = signalFactory;
        // Each instance owns its own signal; listeners are added through
        // getCurrentFolioChangedSignal().
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    public synchronized Folio getCurrentFolio()
    {
        return _currentFolio;
    }

    /**
     * Sets the folio being read (null when the reading screen closes). A new folio drops the view
     * models of the previous one. Listeners get the old and new folio.
     */
    public void setCurrentFolio(Folio folio)
    {
        Folio oldFolio;
        synchronized (this)
        {
            oldFolio = _currentFolio;
            // Setting the same folio again does nothing: view models are kept and nothing is
            // dispatched.
            if (oldFolio == folio)
            {
                return;
            }
            _currentFolio = folio;
            // The cached view models and the fullscreen video belong to the old folio, so they are
            // dropped with it.
            _overlayViewModels.clear();
            _fullscreenVideoOverlay = null;
        }
        // Logging and dispatch happen after the lock is released, so listeners run without holding
        // it.
        DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Current folio changed to %s", folio == null ? null : folio.getId());
        _currentFolioChangedSignal.dispatch(new ChangeSignalMessage<Folio>(oldFolio, folio, this));
    }

    public Signal<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal()
    {
        return _currentFolioChangedSignal;
    }

    public synchronized float getCurrentFolioAnchorScale()
    {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentFolioAnchorScale(float anchorScale)
    {
        _currentFolioAnchorScale = anchorScale;
    }

    /**
     * @return the view model of the overlay in the article, created on first use. Video overlays
     *      get a {@link VideoOverlayViewModel}.
     */
    public synchronized ContentViewModel<?> getOverlay(Overlay overlay, Article article)
    {
        // Joins the ids with "/". For example, article "a1" with overlay id 7 gives "a1/7". The
        // article must not be null here.
        String key = article.getId() + "/" + overlay.id;
        ContentViewModel<?> viewModel = _overlayViewModels.get(key);
        if (viewModel == null)
        {
            // The type is fixed when the model is first created; later calls return the cached
            // instance.
            if (overlay instanceof VideoOverlay)
            {
                viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, article, _signalFactory);
            }
            else
            {
                viewModel = new ContentViewModel<Overlay>(overlay, article);
            }
            _overlayViewModels.put(key, viewModel);
        }
        return viewModel;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay)
    {
        // Cleared again by setCurrentFolio when the folio changes.
        _fullscreenVideoOverlay = videoOverlay;
    }
}
