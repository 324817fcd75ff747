package com.aldero.toolkit.analytics;

import com.aldero.toolkit.content.HtmlAssetView;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance tracks the single folio position currently shown.
 */
@Singleton
public class AnalyticsFolioController
{
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    TrackerService _trackerService;

    private String _folioId;
    private int _currentStackIndex;
    private int _currentScreenIndex;
    private Article _currentArticle;
    private BitSet _pagesViewedForCurrentArticle;
    /** Number of pages of the current article. */
    private int _currentArticleNumberOfPages;
    private int _htmlViewHeightAtScaleOne;
    private HtmlAssetView _htmlView;

    public AnalyticsFolioController()
    {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        // MAX_VALUE means the page count is unknown, so the end of the article can never be
        // reached until it is known.
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeightAtScaleOne = 0;
        _htmlView = null;
    }

    private void clearCurrentPosition()
    {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeightAtScaleOne = 0;
        // Detaches first, so the old view stops calling back into this controller.
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();
        _htmlView = null;
    }

    private void updateFolioInformation(Folio folio)
    {
        // The folio id is null when no folio is tracked yet or the position was cleared.
        if (_folioId == null || !_folioId.equals(folio.getId()))
        {
            clearCurrentPosition();
            _folioId = folio.getId();

            _trackerService.setFolio(_folioId,
                    folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(),
                    folio.getSubscriberType(),
                    folio.getSupportedOrientations());
        }
    }

    /**
     * Method is called anytime a content stack is viewed.  Article information gets set
     * when the stack is the focused one of the folio.
     */
    public void updateAnalyticsContentInformation(Article article, boolean isHtmlContent,
                                                  IContent content)
    {
        Folio folio = article.getFolio();
        updateFolioInformation(folio);

        final int curStackIdxInFolioView = article.getIndex();
        final ScrollPosition scrollPosition = folio.getScrollPosition();

        // Views of stacks that are not focused are ignored.
        if (curStackIdxInFolioView == scrollPosition.getFocusIndex())
        {
            // Article information needs updating when the focused stack changed.
            boolean updateArticleInfo = _currentStackIndex != curStackIdxInFolioView;
            if (updateArticleInfo)
            {
                updateArticleInformation(curStackIdxInFolioView, isHtmlContent, content, article, folio);
            }

            updatePageInformation(updateArticleInfo, isHtmlContent, folio);
        }
    }

    private void updateArticleInformation(int stackIndex, boolean isHtmlContent,
                                          IContent content, Article article, Folio folio)
    {
        // The previous HTML view must stop reporting before the next article takes over.
        if (_htmlView != null)
            _htmlView.detachAnalyticsContentTracker();

        _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), stackIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(article));

        _currentStackIndex = stackIndex;
        _currentArticle = article;

        if (isHtmlContent)
        {
            processHtmlArticle(content);
        }
        else
        {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // Pages are marked in the article's own bitset, so they stay with the article.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if (_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    private void processHtmlArticle(IContent content)
    {
        _htmlView = content instanceof HtmlAssetView ? (HtmlAssetView) content : null;
        if (_htmlView == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Article %d expected to be an HTML article, but the content was not HtmlAssetView!",
                    _currentStackIndex);
        }
        else
        {
            final int contentDivHeight = _htmlView.getContentHeight();
            _htmlViewHeightAtScaleOne = _htmlView.getHeight();

            // Unknown number of pages. This will be updated when it can be determined.
            if (contentDivHeight <= 0 || _htmlViewHeightAtScaleOne <= 0)
            {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeightAtScaleOne = 0;
            }
            else
            {
                // For example a content height of 2500 and a view height of 1000 gives 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil((double) contentDivHeight
                        / _htmlViewHeightAtScaleOne);
            }

            // It will want to update no matter what if the content's height is not known.
            _htmlView.setAnalyticsContentTracker(this, contentDivHeight <= 0);
        }
    }

    /**
     * HtmlView calls into this method whenever the height is determined or changed.
     */
    public void htmlContentHeightUpdated(int htmlViewContentHeight, int htmlViewHeightAtScaleOne)
    {
        // Divides by the given height; with 0 the cast turns infinity into Integer.MAX_VALUE, or
        // NaN into 0.
        _htmlViewHeightAtScaleOne = htmlViewHeightAtScaleOne;
        _currentArticleNumberOfPages = (int) Math.ceil(
                ((double) htmlViewContentHeight / _htmlViewHeightAtScaleOne));

        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollY)
    {
        if (_htmlViewHeightAtScaleOne != 0)
        {
            float approximatedPageFraction = (float) scrollY / (float) _htmlViewHeightAtScaleOne;
            // For example scrollY 2400 in a 1000 view gives 2.4, which rounds to page 2.
            int approximatedPageRounded = Math.round(approximatedPageFraction);

            if (approximatedPageRounded <= _currentArticleNumberOfPages - 1)
            {
                markPageViewed(approximatedPageRounded);

                // ie 3.00001 would get ceiled to 4.  For the other number of pages used elsewhere, this
                // would be an issue.  In that case, the last page should be marked.
                if (approximatedPageFraction > (float) approximatedPageRounded
                        && Math.ceil(approximatedPageFraction) ==
                        _currentArticleNumberOfPages - 1)
                {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }

    }

    private void updatePageInformation(boolean articleUpdated, boolean isHtmlContent, Folio folio)
    {
        boolean smoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();
        // Smoothscrolling articles always report screen 0, so scrolling inside them never sends a
        // new page view.
        int focusIndex = !smoothscrolling ? scrollPosition.getFocusIndex() : 0;

        // Issue a page view event only if the article changed or the page focus index changed.
        // The second will only happen if the article has no smoothscrolling.
        if (articleUpdated || _currentScreenIndex != focusIndex)
        {
            // focusIndex is the current screen
            _trackerService.trackFolioContentView(focusIndex);
            _currentScreenIndex = focusIndex;
        }

        if (!isHtmlContent)
        {
            markPageViewed(scrollPosition.getFocusIndex());

            // When the last page becomes visible, it is marked even if it never has focus.
            if (smoothscrolling && scrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1)
            {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        }
        else if (_htmlView != null)
        {
            markPageViewedForHtmlContent(_htmlView.getScrollY());
        }

    }

    private void markPageViewed(int index)
    {
        if (_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        }
        else
        {
            // If this page isn't marked yet then set the page.
            if (!_pagesViewedForCurrentArticle.get(index))
            {
                _pagesViewedForCurrentArticle.set(index);

                _currentArticle.pagesViewedWasModified();

                trackEndOfArticleIfNecessary();
            }
        }
    }

    private void trackEndOfArticleIfNecessary()
    {
        if (_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        }
        else
        {
            // Lowest index that is not viewed yet; when it is at or past the number of pages,
            // every page has been viewed.
            int nextClearBit = _pagesViewedForCurrentArticle.nextClearBit(0);
            // For example with 3 pages and bits 0 to 2 set, nextClearBit is 3, so the end is
            // reached.
            if (nextClearBit >= _currentArticleNumberOfPages)
            {
                _trackerService.trackFolioEndOfArticleReached();
            }
        }
    }

    /**
     * Clears the article information when the folio is removed
     */
    public void notifyOfRemovingFolio()
    {
        // If the folio activity is being recreated due to a configuration change,
        // keep the current article information.
        if (_trackerService.isFolioActivityRecreatedDueToChangingConfiguration() == false)
        {
            DpsLog.d(DpsLogCategory.ANALYTICS,
                    "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
