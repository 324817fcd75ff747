package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.model.Article;

/**
 * This interface defines the methods that all overlay views must implement.
 */
public interface IOverlayView extends IContent {
    /**
     * Retrieves the article that this overlay view wraps (the article into
     * which the overlay is to be placed).
     *
     * @return The {@link Article} that serves as the parent for this overlay.
     */
    Article getArticle();

    /**
     * Retrieves the model representing this overlay.
     *
     * @return The {@link Overlay} model for this overlay.
     */
    Overlay getData();
}
