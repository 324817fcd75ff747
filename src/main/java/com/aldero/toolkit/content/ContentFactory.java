/*
 * Builds the view that shows one tile of an article, choosing the kind of view by the runtime type
 * of the tile's content asset. Raster and PDF content get a CrossfadeView that stacks an optional
 * background AssetView, built from a raster browse thumbnail, under a foreground AssetView. PDF
 * content also gets a viewport AssetView. HTML content gets an HtmlAssetView, which ignores the
 * thumbnail. Renderers come from the injected RendererFactory, and each view receives the shared
 * SignalFactory. The fields are filled by field injection after the empty constructor runs, so
 * contentForTile needs a fully injected instance.
 */
package com.aldero.toolkit.content;

import android.content.Context;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.HtmlAsset;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;

    @Inject
    public ContentFactory() {

    }

    /**
     * Returns null for a null tile or for content that is none of the three asset types, so
     * callers must handle null.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        if (tile == null) {
            return null;
        }

        // A thumbnail that is missing or not a RasterAsset yields a null background, which makes
        // the crossfade run without a background view.
        RasterAsset background = tile.browseThumbnail instanceof RasterAsset
            ? (RasterAsset)tile.browseThumbnail : null;
        if (tile.content instanceof RasterAsset) {
            RasterAsset foreground = (RasterAsset)tile.content;
            return contentForRasterAsset(article, foreground, background, context);

        } else if (tile.content instanceof PdfAsset) {
            PdfAsset foreground = (PdfAsset)tile.content;
            return contentForPdfAsset(article, foreground, background, context);

        } else if (tile.content instanceof HtmlAsset) {
            HtmlAsset foreground = (HtmlAsset) tile.content;
            return contentForHtmlAsset(article, foreground, background, context);
        }else {
            return null;
        }
    }

    /**
     * The background view renders at TILE_BACKGROUND load priority and the foreground at
     * TILE_FOREGROUND.
     */
    private CrossfadeView contentForRasterAsset(
            Article article,
            RasterAsset foreground,
            RasterAsset background,
            Context context) {
        AssetView backgroundView = background == null ? null
            : new AssetView(
                context,
                background,
                _rendererFactory.rendererForAsset(article, background),
                LoadPriority.ContentType.TILE_BACKGROUND,
                _signalFactory);

        AssetView foregroundView = new AssetView(
            context,
            foreground,
            _rendererFactory.rendererForAsset(article, foreground),
            LoadPriority.ContentType.TILE_FOREGROUND,
            _signalFactory);

        // A null third view means this crossfade has no viewport layer, unlike the PDF path.
        CrossfadeView view = new CrossfadeView(
            context,
            LoadPriority.ContentType.TILE_BACKGROUND,
            backgroundView,
            foregroundView,
            null,
            _signalFactory,
            -1);
        return view;
    }

    private CrossfadeView contentForPdfAsset(
            Article article,
            PdfAsset foreground,
            RasterAsset background,
            Context context) {

            // background.uri is dereferenced only when a background exists, but foreground.uri is
            // dereferenced without a null check.
            DpsLog.d(
                    DpsLogCategory.FOLIO_VIEW,
                    "%s -- %s",
                    foreground.uri.toString(),
                    background == null ? null : background.uri.toString());

        AssetView backgroundView = background == null ? null
            : new AssetView(
            context,
            background,
            _rendererFactory.rendererForAsset(article, background),
            LoadPriority.ContentType.TILE_BACKGROUND,
            _signalFactory);

        // The same PdfAsset is rendered twice, and the two rendererForPdfAsset calls differ only
        // in their last flag; false here gives the foreground layer.
        AssetView foregroundView = new AssetView(
            context,
            foreground,
            _rendererFactory.rendererForPdfAsset(article, foreground, false, false),
            LoadPriority.ContentType.TILE_FOREGROUND,
            _signalFactory);

        // The second rendering of the PDF uses the last flag true and loads at TILE_VIEWPORT
        // priority as the crossfade's third view.
        AssetView viewportView = new AssetView(
            context,
            foreground,
            _rendererFactory.rendererForPdfAsset(article, foreground, false, true),
            LoadPriority.ContentType.TILE_VIEWPORT,
            _signalFactory);

        CrossfadeView view = new CrossfadeView(
            context,
            LoadPriority.ContentType.TILE_BACKGROUND,
            backgroundView,
            foregroundView,
            viewportView,
            _signalFactory,
            -1);

        return view;
    }

    /**
     * Unlike the other two builders, this one dereferences article directly, so an HTML tile needs
     * a non-null article. It is also the only builder that passes the ActivityLifecycleService to
     * its view.
     */
    private IContent contentForHtmlAsset(
            Article article,
            HtmlAsset foreground,
            RasterAsset background,
            Context context
    ){
        DpsLog.v(
                DpsLogCategory.HTML,
                "contentForHtmlAsset");

        HtmlAssetView view = new HtmlAssetView(
                context,
                foreground,
                LoadPriority.ContentType.TILE_FOREGROUND,
                article.getAndResetNamedAnchor(), article.isTrustedContent(),
                _signalFactory,
                _activityLifecycleService);
        return view;
    }
}
