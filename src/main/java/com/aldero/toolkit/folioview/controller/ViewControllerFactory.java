/*
 * Builds the reading-screen controllers for callers that hold this singleton. Each create method
 * passes its arguments to a new controller and adds the injected collaborators that controller
 * needs: the settings service for the hud, and the signal factory and view utils for the back
 * stack manager. The injected fields are set only after the constructor returns, so those two
 * create methods need injection to have completed.
 */
package com.aldero.toolkit.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the reading-screen controllers, whose constructors are package-private.
 */
@Singleton
public class ViewControllerFactory
{
    @Inject SignalFactory _signalFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;

    @Inject
    public ViewControllerFactory()
    {
    }

    /**
     * Returns a new controller on every call; the factory keeps no reference to what it creates.
     */
    public FolioViewController createFolioViewController(Folio folio, Context activityContext)
    {
        return new FolioViewController(folio, activityContext);
    }

    public HudViewController createHudViewController(Activity activity)
    {
        return new HudViewController(activity, _settingsService);
    }

    /**
     * The article and content controllers get only the caller's arguments, so the caller supplies
     * the distance from the focus article and the scale values.
     */
    public ArticleViewController createArticleController(Article article, int index, Context context,
            int distanceFromFocusArticle, boolean isFocus, float folioScale, Dimension scaleToFillDimension)
    {
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, isFocus, folioScale,
                scaleToFillDimension);
    }

    public ArticleContentViewController createArticleContentController(Article article, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleToFillDimension)
    {
        return new ArticleContentViewController(article, context, distanceFromFocusArticle, visibleToUser, scale,
                scaleToFillDimension);
    }

    public FolioBackStackManager createBackStackManager(Folio folio)
    {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }
}
