/*
 * Answers JavaScript queries about the folio open in the viewer, under the name
 * "folioDataService". call reads "method" and an optional "callbackId", takes the current folio
 * from the injected FolioViewModel, and dispatches to the article-count, metadata or position
 * handler. Each reply goes through sendSuccessUpdate or sendErrorUpdate, which wrap it as
 * {"update": {...}} with "status" and the caller's "callbackId" before calling sendUpdate.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    /**
     * The errorCode sent to JavaScript is the constant's ordinal (NO_VALID_DATA 0,
     * ARTICLE_NOT_DOWNLOADED 1), so reordering the constants changes the codes. toString supplies
     * errorMessage.
     */
    private enum FolioDataError {
        NO_VALID_DATA ("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED ("Requested Article is not downloaded");
        String _errorMessage;

        FolioDataError(String message) {
            _errorMessage = message;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // Article counts are only included when a folio is open
            JSONObject update = new JSONObject();
            result.put("path", getName());
            Folio currentFolio = _folioViewModel.getCurrentFolio();
            // Without an open folio, "update" is sent as an empty object.
            if (currentFolio != null) {
                update.put("totalArticlesInFolio", currentFolio.getArticles().size());
                // Sections are not distinguished; the folio's article count is used
                update.put("totalArticlesInSection", currentFolio.getArticles().size());
            }
            result.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            result = null;
        }
        return result;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // optInt yields 0 when "callbackId" is missing, so such replies carry callbackId 0.
            int callbackId = action.data.optInt("callbackId");
            Folio currentFolio = _folioViewModel.getCurrentFolio();
            // With no open folio the request is dropped, and no reply, not even an error, is sent.
            if (currentFolio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject update = new JSONObject();
                    // Sections are not distinguished; the folio's article count is used
                    update.put("totalArticlesInSection", currentFolio.getArticles().size());
                    sendSuccessUpdate(update, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    // A missing "relativeIndex" defaults to 0, the article in focus.
                    sendArticleMetadata(currentFolio, action.data.optInt("relativeIndex"), callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(currentFolio, callbackId);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s",method);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * The folio's scroll focus index is the article index, and the article's own focus index is
     * the page inside it. The index in the section is reported equal to the index in the folio.
     */
    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject update = new JSONObject();
        // get current article in folio
        int currentArticlePageInFolio = folio.getScrollPosition().getFocusIndex();
        Article article = folio.getArticles().get(currentArticlePageInFolio);
        update.put("currentIndexInFolio", currentArticlePageInFolio);
        update.put("currentIndexInSection", currentArticlePageInFolio);
        update.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
        update.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));
        sendSuccessUpdate(update, callbackId);
    }

    /**
     * Right-bound folios run the other way, so the offset is subtracted. Example: focus 3 with
     * relativeIndex 1 gives 4, or 2 when right-bound. With five articles, focus 4 plus 1 gives 5,
     * which is out of range, so error 0 is sent.
     */
    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
        // get current article in folio
        int currentArticlePageInFolio = folio.getScrollPosition().getFocusIndex();
        int finalArticlePageIndex;
        if (folio.isRightBinding()) {
            finalArticlePageIndex = currentArticlePageInFolio - relativeIndex;
        } else {
            finalArticlePageIndex = currentArticlePageInFolio + relativeIndex;
        }

        if (finalArticlePageIndex < 0 || finalArticlePageIndex >= folio.getArticles().size()) {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        } else {
            Article article = folio.getArticles().get(finalArticlePageIndex);
            // Metadata is read only once the article manifest is loaded; otherwise the reply is
            // ARTICLE_NOT_DOWNLOADED.
            if (article.isArticleManifestLoaded()) {
                JSONObject update = new JSONObject();
                update.put("title", article.getTitle());
                update.put("description", article.getDescription());
                update.put("author", article.getAuthor());
                update.put("kicker", article.getKicker());
                update.put("articleTOCPreviewURL", article.getTocThumbnail());
                update.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                update.put("hasFreePreview", false);
                sendSuccessUpdate(update, callbackId);
            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        }
    }

    /**
     * Adds status 1 and callbackId to the caller's own update object before wrapping it.
     */
    private void sendSuccessUpdate(JSONObject update, int callbackId) throws JSONException {
        JSONObject message = new JSONObject();
        update.put("status", 1);
        update.put("callbackId", callbackId);
        message.put("update", update);
        sendUpdate(message);
    }

    /**
     * Builds a fresh update with status 0 plus the error's ordinal and message.
     */
    private void sendErrorUpdate(int callbackId, FolioDataError errorCode) throws JSONException {
        JSONObject message = new JSONObject();
        JSONObject update = new JSONObject();
        update.put("status", 0);
        update.put("callbackId", callbackId);
        update.put("errorCode", errorCode.ordinal());
        update.put("errorMessage", errorCode.toString());
        message.put("update", update);
        sendUpdate(message);
    }
}
