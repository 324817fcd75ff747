package com.aldero.toolkit.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.aldero.toolkit.InAppBrowserActivity;
import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.model.ScrollPosition.ScrollPositionOptions;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.collection.SignalingList;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared singleton that moves the current folio and its articles to a requested position. Every
 * public navigation method except handleUri and gotoLibrary calls verifyInitialized first, so
 * setCurrentFolio must run before any of them.
 */
@Singleton
public class NavigationController {

    /** A name that someone who wants to navigate to an article can identify a section of the article by its boundary */
    public enum ArticleBoundary {
        /** The first page of the article */
        FIRST,
        /** The last page of the article */
        LAST
    }

    /** A value quantifying how you want to set the position of the folio */
    public enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION
    }

    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public NavigationController(){
    }

    /**
     * Volatile so a folio set on one thread is seen by callers on other threads. The folio and
     * back stack manager are written as two separate steps, so they are not swapped atomically.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    /**
     * Set the current folio this NavigationController should navigate within.
     */
    public void setCurrentFolio(Folio folio){
        _folio = folio;
        // The back stack manager is rebuilt for each new folio, so saved positions never carry
        // over from a previous folio.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Navigate to the first or last tile of an article in the current orientation.
     *
     * @param article
     *      The article that will receive the new scroll position.
     * @param position
     *      Indicate whether you want to view the first or last page of the article.
    * @param options
    *      Call options that give hints to consumers.
     */
    public void setArticlePosition(Article article, ArticleBoundary position, ScrollPositionOptions options){

        verifyInitialized();

        if(position == null)
            throw new IllegalArgumentException("boundary argument should not be null.");

        if(article == null)
            throw new IllegalArgumentException("article argument should not be null.");

        // Tiles are for the current orientation. A null list means this orientation has no layout,
        // and the request is dropped.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        if(tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
            return;
        }

        int tileIndex = 0;
        switch(position){
            case FIRST:
                tileIndex = 0;
                break;
            case LAST:
                // An empty tile list gives -1 here. getOffsetForTileIndex then returns -1 and the
                // method returns without moving.
                tileIndex = tiles.size() - 1;
                break;
        }

        int offset = this.getOffsetForTileIndex(article, tileIndex);
        if(offset < 0){
            return;
        }

        // Offset is in pixels along the layout axis, and the same tile index fills all three index
        // slots of the position.
        ScrollPosition scrollPos = new ScrollPosition(offset, tileIndex, tileIndex, tileIndex);
        scrollPos.setOptions(options);

        // Passing this as the source lets listeners tell controller-driven moves apart from user
        // scrolling.
        article.setScrollPosition(scrollPos, this, true);
    }

    /**
     * Convenience method to call {@link #setArticlePosition(Article, ArticleBoundary, ScrollPositionOptions)} with the equivalent of
     * {@link ScrollPositionOptions#NONE}.
     */
    public void setArticlePosition(Article article, ArticleBoundary position){
        this.setArticlePosition(article, position, ScrollPositionOptions.NONE);
    }

    /**
     * Navigate to a particular page in an article specified by number of pages.<br/><br/>
     * A double is used to enable navigating to arbitrary points between pages.  Floating point position values are truncated and
     * used to determine which page to navigate to.<br/><br/>
     *
     * For example, navigating to 3.5 will cause the article to scroll to the middle of the fourth page of the article.
     *
     * @param articleIndex
     *      The articleIndex that will receive the new scroll position.
     * @param page
     *      The page number to navigate within the article.
     * @param isRightBindingFlattened
     *      True to indicate you want to flip the coordinates (used to indicate you want to navigate right-to-left, if right
     *      binding and flattened)
     */
    public void setArticlePosition(int articleIndex, double page, boolean isRightBindingFlattened){

        verifyInitialized();
        // Negative pages are rejected before any lookup. The upper bound is checked against the
        // tile count further down.
        if(page < 0){
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", page, articleIndex);
            return;
        }

        if(!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
            return;
        }

        SignalingList<Article> articles = _folio.getArticles();
        Article article = articles.get(articleIndex);

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (tiles == null)
        {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            return;
        }

        // Page must be strictly below the tile count. With 4 tiles, 3.99 is accepted and 4.0 is
        // rejected.
        if(page >= tiles.size()){
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.",
                    page, articleIndex);
            return;
        }

        // Horizontal right-binding articles are stored left to right, so the page is mirrored.
        // With 5 tiles, page 1.25 becomes 2.75. The fraction also flips, so the offset lands at
        // the matching spot from the other edge.
        if(isRightBindingFlattened && (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)){
            page = Math.max(0, tiles.size() - page - 1);
        }

        // Get page number - the tile that should be used
        double dividend, remainder;
        dividend = Math.floor(page);
        remainder = page - dividend;

        // Safe to index because page has already been checked to be in [0, tiles.size()).
        int tileNumber = (int)dividend;
        Rect tileDimensions = tiles.get(tileNumber).bounds;

        int offset = 0;
        if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL){
            offset = tileDimensions.left;
            // Fraction of the tile's extent added to its start. With left=2048, width=1024 and
            // remainder 0.5, the offset is 2560.
            offset += (int)Math.round(remainder * tileDimensions.width());
        } else {
            offset = tileDimensions.top;
            offset += (int)Math.round(remainder * tileDimensions.height());
        }

        // The cast truncates, so the focus index is the tile holding the offset.
        ScrollPosition scrollPosition = new ScrollPosition(offset, (int)page, (int)page, (int)page);
        scrollPosition.setOptions(ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);

        article.setScrollPosition(scrollPosition, this, true);
    }

    /** Convenience method to just move to the article followed by setFolioPosition(article, SetFolioPositionOptions.NONE)*/
    public void setFolioPosition(Article article){
        this.setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Move to the given article by looking up its index in the folio.<br/><br/>
     *
     * See {@link #setFolioPosition(int, com.aldero.toolkit.folioview.controller.NavigationController.SetFolioPositionOptions)}.
     * @param article
     *      The article to move to.
     * @param option
     *      Indicate whether the position within the article should be reset
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions option){

        verifyInitialized();
        // If the id is not found, the index is -1, which the int overload ignores as a no-op. A
        // null article throws here.
        int articleIndex = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIndex, option);
    }

    /**
     * Go to a particular article index.<br/><br/>
     *
     * An invalid index is ignored.
     *
     * @param articleIndex
     *      The article index to move to.
     * @param option
     *      Indicate whether the position within the article should be reset
     */
    public void setFolioPosition(int articleIndex, SetFolioPositionOptions option){

        verifyInitialized();
        // Do bounds checking, invalid range is a no op
        if(articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return;
        }

        SignalingList<Article> articles = _folio.getArticles();
        Article currentArticle = articles.get(articleIndex);
        if(option == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            ArticleBoundary boundary;
            // Right-binding horizontal articles begin reading at their last tile.
            if(isFlattenedAndRightBinding(currentArticle)){
                boundary = ArticleBoundary.LAST;
            } else {
                boundary = ArticleBoundary.FIRST;
            }
            // The in-article reset happens before the folio scroll, so the article is already
            // positioned when it comes into view.
            setArticlePosition(currentArticle, boundary,
                    ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // Articles sit side by side at the folio width, so article 3 at width 768 starts at
        // x=2304.
        int scrollPosition = folioDimensions.width * articleIndex;

        ScrollPosition folioPosition = new ScrollPosition(scrollPosition, articleIndex, articleIndex, articleIndex);

        _folio.setScrollPosition(folioPosition, this, true);
    }

    // ***************** URI HANDLING ***************************** //

    /**
     * Parse a navto uri and navigate to the article (if any) that it refers to.
     *
     * If the uri refers to an article that doesn't exist in this folio, then nothing should happen.
     *
     * @param uri the navto uri; relative qualifiers such as "next", "previous" and "current" are resolved
     * against the current folio position.
     */
    public void handleNavToUri(Uri uri){

        verifyInitialized();

        if (!"navto".equalsIgnoreCase(uri.getScheme()))
        {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }

        String articleId = uri.getAuthority();
        // This is -1 for unknown ids and for the "relative" authority. setFolioPosition then
        // ignores it, while handleFragments only logs.
        int newArticle = getArticleIndexById(_folio, articleId);
        List<String> pathSegments = uri.getPathSegments();
        String fragment = uri.getFragment();

        // Only the "relative" authority with a path uses the qualifier branch. Every other form is
        // treated as a direct article id.
        if (articleId.equalsIgnoreCase("relative") && pathSegments != null  && !pathSegments.isEmpty()){
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
        }else{
            handleFragments(fragment, newArticle);
            SetFolioPositionOptions option;
            // With a fragment, the fragment picks the in-article spot, so the article is not reset
            // on arrival.
            if (fragment == null) {
                option = SetFolioPositionOptions.RESET_ARTICLE_POSITION;
            } else {
                option = SetFolioPositionOptions.NONE;
            }
            setFolioPosition(newArticle, option);
            return;
        }

        int pathSegmentsCount = pathSegments.size();
        if(pathSegmentsCount != 1){
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, pathSegmentsCount);
            return;
        }
        String firstQualifierSegment = pathSegments.get(0);
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, firstQualifierSegment);
        SetFolioPositionOptions option;
        // Relative targets are resolved against the folio's focused article index, which is a
        // storage index rather than a reading-order index.
        int focusIndex = _folio.getScrollPosition().getFocusIndex();
        if(firstQualifierSegment.equalsIgnoreCase("first")){
            // path is first
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, firstQualifierSegment);
            // In right-binding folios, reading order runs from the highest index down, so "first"
            // is the last index.
            newArticle = (_folio.isRightBinding()) ? (_folio.getArticles().size() - 1) : 0;
            // Navigating to the already-focused article does nothing, including its fragment. Only
            // "current" re-applies a fragment in place.
            if (newArticle != focusIndex) {
                handleFragments(fragment, newArticle);
                option = (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE;
                setFolioPosition(newArticle, option);
            }
        } else if(firstQualifierSegment.equalsIgnoreCase("last")){
            // path is last
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, firstQualifierSegment);
            newArticle = (_folio.isRightBinding()) ? 0 : (_folio.getArticles().size() - 1);
            if (newArticle != focusIndex) {
                handleFragments(fragment, newArticle);
                setFolioPosition(newArticle, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
        } else if(firstQualifierSegment.equalsIgnoreCase("next")) {
            // path is next
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, firstQualifierSegment, focusIndex);
            // "next" moves toward lower indices when the folio is right binding.
            newArticle = _folio.isRightBinding() ? focusIndex - 1 : focusIndex + 1;
            if ((isArticleIndexValid(newArticle)) && (newArticle != focusIndex)) {
                handleFragments(fragment, newArticle);
                setFolioPosition(newArticle, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
        } else if(firstQualifierSegment.equalsIgnoreCase("previous")) {
            // path is prev
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, firstQualifierSegment);
            newArticle = _folio.isRightBinding() ? focusIndex + 1 : focusIndex - 1;
            if ((isArticleIndexValid(newArticle)) && (newArticle != focusIndex)) {
                handleFragments(fragment, newArticle);
                setFolioPosition(newArticle, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
        } else if(isInteger(firstQualifierSegment)){
            // path is (number)
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, firstQualifierSegment);
            // The number is a reading-order position and is mirrored for right binding. With 10
            // articles, "2" becomes index 7.
            newArticle = _folio.isRightBinding() ? (_folio.getArticles().size() - Integer.parseInt(firstQualifierSegment) - 1) : (Integer.parseInt(firstQualifierSegment));
            if ((isArticleIndexValid(newArticle)) && (newArticle != focusIndex)) {
                handleFragments(fragment, newArticle);
                setFolioPosition(newArticle, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
        } else if (firstQualifierSegment.equalsIgnoreCase("current")){
            // path is current
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, firstQualifierSegment);
            newArticle = focusIndex;
            // if we have a fragment then we do not reset the position
            boolean resetPosition = true;
            if (fragment != null) {
                resetPosition = false;
            }
            // Only "current" allows next/previous page fragments, since they are relative to the
            // page already shown.
            handleFragments(fragment, newArticle, true);
            option = resetPosition ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE;
            setFolioPosition(newArticle, option);
        } else if (firstQualifierSegment.equalsIgnoreCase("reset")) {
            // Reset folio position to beginning of folio
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, firstQualifierSegment);
            resetToBeginningOfFolio();
        } else {
            // unsupported path.  log warning
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, firstQualifierSegment);
        }
    }

    /*
     * Handle "web" uris by opening them in the in-app browser or sending them to external activities
     */
    public void handleUri(final Uri uri, boolean openInInAppBrowser){

        String mimeType = UriUtils.getMimeType(uri);

        // Web pages (or unknown types) are opened in the in-app browser when requested; everything else goes to external handlers.
        if(openInInAppBrowser && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html")))
        {
            Activity currentActivity = MainApplication.getCurrentActivity();
            if(currentActivity!=null)
            {
                // Directly and explicitly start the InAppBrowserActivity activity
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
                // another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }

    /**
     * Parse a goto uri and navigate to the specified location.
     */
    public void handleGoToUri(Uri uri) {

        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        // Authority and path matching is case-sensitive, unlike the navto scheme and qualifiers. A
        // goto with no authority or path throws.
        if (authority.compareTo("ApplicationViewState") == 0) {
            if (path.compareTo("/library") == 0) {
                gotoLibrary();
            }
        } else if ((authority.compareTo("FolioNavigation") == 0) && (path.compareTo("/lastview") == 0)) {
            goToLastSavedPosition();
        }
    }

    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity!=null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing library activity and
            // removes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal(){
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    private void handleFragments(String fragment, int articleNumber){
        handleFragments(fragment, articleNumber, false);
    }

    private void handleFragments(String fragment, int articleNumber, boolean handleRelativePageNum){
        if (fragment == null) {
            return;
        }

        if (!isArticleIndexValid(articleNumber)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleNumber);
            return;
        }

        SignalingList<Article> articles = _folio.getArticles();
        Article article = articles.get(articleNumber);
        // HTML articles take the fragment as a named anchor. Other articles take a boundary, a
        // relative page or a numeric page.
        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            article.setNamedAnchor(fragment);
        } else {
            // First try to handle any standard - non pdf fragments
            // Handle First and Last cases
            ArticleBoundary articleBoundary = parseBoundary(fragment);
            if (articleBoundary != null) {
                if (isFlattenedAndRightBinding(article)) {
                    // Flip the meaning of the fragment strings
                    articleBoundary = articleBoundary == ArticleBoundary.FIRST ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                }
                setArticlePosition(article, articleBoundary, ScrollPositionOptions.NONE);
                return;
            }
            // Handle next and previous page cases
            if (handleRelativePageNum) {
                if (fragment.equalsIgnoreCase("next")) {
                    // The focused page is in reading order, and setArticlePosition mirrors it back
                    // when needed.
                    int newFocusIndex = getCurrentFocusedPageNumber(article) + 1;
                    // The upper check uses <= so one past the last page passes here.
                    // setArticlePosition then rejects it by its tile-count check.
                    if (newFocusIndex >= 0 && newFocusIndex <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                        setArticlePosition(articleNumber, newFocusIndex, _folio.isRightBinding());
                    }
                    return;
                }
                if (fragment.equalsIgnoreCase("previous")) {
                    int newFocusIndex = getCurrentFocusedPageNumber(article) - 1;
                    if (newFocusIndex >= 0 && newFocusIndex <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                        setArticlePosition(articleNumber, newFocusIndex, _folio.isRightBinding());
                    }
                    return;
                }
            }
            // If fragment is not a standard one then we try to parse it as a page number for a pdf
            try {
                // Fractional pages such as "3.5" are allowed. The whole part picks the page and
                // the fraction is the offset within it.
                double pdfPageNum = Double.parseDouble(fragment);
                setArticlePosition(articleNumber, pdfPageNum, _folio.isRightBinding());
            } catch (NumberFormatException e) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
            }
        }
    }

    // **************** PRIVATE HELPER FUNCTIONS ****************** //

    // get the px of the specified tile (page)
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        List<com.aldero.toolkit.foliomodel.Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
        // -1 signals a page that cannot be resolved. Callers treat any negative value as "do not
        // move".
        if(tiles == null || tileIndex < 0 || tileIndex >= tiles.size()){
            return -1;
        }

        if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            return tiles.get(tileIndex).bounds.left;
        } else {
            return tiles.get(tileIndex).bounds.top;
        }
    }

    private int getArticleIndexById(Folio folio, String articleId){
        int ret = -1;
        SignalingList<Article> articles = folio.getArticles();
        // find article that matches the article id
        for (int i = 0; i < articles.size(); ++i) {
            // Ids match without regard to case, and the first match wins when ids repeat.
            if (articles.get(i).getId().equalsIgnoreCase(articleId)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private void verifyInitialized(){
        if(_folio == null){
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Get the appropriate value of ArticleBoundary from a string
     * @param value
     *      String containing either "first" or "last"
     * @return
     *      ArticleBoundary corresponding to the value.  Returns null if corresponding value could not be determined.
     */
    private static ArticleBoundary parseBoundary(String value){
        ArticleBoundary boundary = null;
        // Matching ignores case. A null value throws, so callers check for null first.
        if(value.equalsIgnoreCase("first"))
            boundary = ArticleBoundary.FIRST;
        else if(value.equalsIgnoreCase("last"))
            boundary = ArticleBoundary.LAST;
        return boundary;
    }

    private boolean isInteger(String input)
    {
        boolean result = false;
        try
        {
            Integer.parseInt(input);
            result = true;
        }
        catch(NumberFormatException e)
        {
            // Not a number
        }
        return result;
    }

    // check if article index is valid
    private boolean isArticleIndexValid(int articleIndex) {
        // Also returns false before a folio is set, so it is safe to call without
        // verifyInitialized.
        return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
    }

    // reset the folio position to beginning of folio. Helper function for handleNavToUri
    private void resetToBeginningOfFolio() {
        int savedFolioPos;
        if (_folio.isRightBinding()) {
            savedFolioPos = _folio.getArticles().size() - 1;
        } else {
            savedFolioPos = 0;
        }
        // The folio is repositioned first, then every article is reset, so all articles reopen at
        // their reading start.
        setFolioPosition(savedFolioPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        for (final Article article: _folio.getArticles()) {
            ArticleBoundary boundary;
            if(isFlattenedAndRightBinding(article)){
                boundary = ArticleBoundary.LAST;
            } else {
                boundary = ArticleBoundary.FIRST;
            }
            setArticlePosition(article, boundary, ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
        // CLEAR_TOP with the reset flag restarts the folio view so it shows the reset positions.
        reopenFolioActivity();
    }

    // reopen the folio activity
    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());
            intent.putExtra("isResetActivity", true);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    /**
     * Gets the page number currently focused on for this article
     * @param article Article that current page should be gotten
     * @return Zero-based page number, counted from the reading start when flattened and right binding
     */
    private int getCurrentFocusedPageNumber(Article article)
    {
        ScrollPosition scrollPosition = article.getScrollPosition();
        if (isFlattenedAndRightBinding(article))
            return _folioViewUtils.getCurrentArticleNumberOfPages(article) - scrollPosition.getFocusIndex() - 1;
        else return scrollPosition.getFocusIndex();
    }


    /**
     * Checks the binding and layout of the folio. When in right binding mode and articles are laid out horizontally,
     * the view is treated like a RTL view
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        return _folio.isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
    }
}
