/*
 * Adapts a crossfade view into an overlay view: display and fade behaviour all come from
 * CrossfadeView, and this class only reports the article and overlay model it was built with.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;

import com.aldero.toolkit.content.CrossfadeView;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView
{
    private final Article _article;
    private final Overlay _overlay;

    /**
     * The state contents, content type and fadeDurationInMs go unchanged to CrossfadeView. The
     * article and overlay are kept only for getArticle and getData.
     */
    public CrossfadeOverlayView(
            Context context,
            LoadPriority.ContentType contentType,
            IContent previousStateView,
            IContent targetStateView,
            IContent initialStateView,
            SignalFactory signalFactory,
            Article article,
            Overlay overlay,
            int fadeDurationInMs)
    {
        super(context, contentType, previousStateView, targetStateView, initialStateView, signalFactory, fadeDurationInMs);

        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }
}
