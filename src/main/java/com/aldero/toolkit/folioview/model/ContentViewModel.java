package com.aldero.toolkit.folioview.model;

import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.model.Article;

/**
 * State of a piece of content that outlives its views, so that several views of the same overlay
 * (for example an inline video and its fullscreen activity) share it.
 *
 * @param <T> the overlay model the state belongs to
 */
public class ContentViewModel<T extends Overlay>
{
    /**
     * Whether a change of state is dispatched to the listeners of the view model or only stored.
     */
    public enum DispatchChange
    {
        YES,
        NO
    }

    /**
     * Never null; the constructor rejects it.
     */
    public final T model;

    private final Article _article;

    public ContentViewModel(T model, Article article)
    {
        // The article may be null, but the model may not, so code holding a view model can use it
        // without a check.
        if (model == null)
        {
            throw new IllegalArgumentException("Model must not be null");
        }
        this.model = model;
        _article = article;
    }

    public Article getArticle()
    {
        return _article;
    }
}
