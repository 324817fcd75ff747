package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.aldero.toolkit.content.AbstractRenderer;
import com.aldero.toolkit.content.AssetView;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.ImageOverlay;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.image.RefCountedPdfBitmap;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.PdfUtils;

/**
 * An ImageOverlayView is a view that overlays its contents, an image asset,
 * into an Article view during content rendering time.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {


    //-------------------------------------------------------------------------
    // Helper classes
    //-------------------------------------------------------------------------

    /**
     * This class contains the __tiles__ needed to paint the background in areas
     * that are not overlaid by the overlay's pdf image.
     */
    private class Background {
        /**
         * Tile to paint at the top
         */
        public final Rect above = new Rect();

        /**
         * Tile to paint at the bottom
         */
        public final Rect bottom = new Rect();

        /**
         * Tile to paint on the left
         */
        public final Rect left = new Rect();

        /**
         * Tile to paint on the right
         */
        public final Rect right = new Rect();

        /**
         * Painter used to paint the tiles
         */
        public final Paint paint = new Paint();
    }

    //-------------------------------------------------------------------------
    // Member variables
    //-------------------------------------------------------------------------

    // The overlay data model.
    private final ImageOverlay _overlay;

    private final Article _article;

    private final Background _background = new Background();

    /**
     * When true, AssetView does all sizing and drawing, and every Rect and Dimension field below
     * is null. Use them only in the false branch.
     */
    private final boolean _useAssetScaling;

    /**
     * View size in pixels: starts as the overlay bounds for the orientation and follows
     * onSizeChanged.
     */
    private final Rect _screenRect;

    /**
     * Starts as the asset size; replaced by a bitmap's non-empty crop box in updateRects.
     */
    private final Rect _cropBox;

    /**
     * Where the scaled content sits inside _screenRect; the background is painted around it.
     */
    private final Rect _overlayRect;

    private final Dimension _overlayDimensions;

    /**
     * Intrinsic content size; with _overlayDimensions it gives the scaling adjuster.
     */
    private final Dimension _assetDimensions;

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    /**
     * Constructs the view using the supplied parameters.
     *
     * @param context An instance of the Android context.
     * @param article The {@link Article} that will serve as the parent of this
     *   overlay.
     * @param overlay The overlay data model.
     * @param asset The asset to display in the view.
     * @param orientation The current screen orientation (landscape or portrait).
     * @param renderer A content renderer used to refresh and maintain the view
     *   content.
     * @param priority The priority of the overlay content for load ordering.
     * @param signalFactory A signal factory used to create the signals for this
     *   view.
     * @param useAssetScaling Whether the parent class handles sizing and drawing.
     */
    public ImageOverlayView(Context context,
                            Article article,
                            ImageOverlay overlay,
                            Asset asset,
                            Orientation orientation,
                            AbstractRenderer renderer,
                            LoadPriority.ContentType priority,
                            SignalFactory signalFactory,
                            boolean useAssetScaling) {
        super(context, asset, renderer, priority, signalFactory);

        if (article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        if(_useAssetScaling){
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0,
                        _overlay.portraitBounds.width(),
                        _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(_overlay.portraitBounds.width(),
                        _overlay.portraitBounds.height());
            } else {
                _screenRect.set(0, 0,
                        _overlay.landscapeBounds.width(),
                        _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(),
                        _overlay.landscapeBounds.height());
            }

            // For a raster asset, the sizes come from the overlay's asset for this orientation,
            // which must carry a size.
            if (_asset instanceof RasterAsset) {
                Asset pdfAsset;
                if (orientation == Orientation.PORTRAIT) {
                    pdfAsset = overlay.portraitAsset;
                } else {
                    pdfAsset = overlay.landscapeAsset;
                }

                if (pdfAsset.size == null) {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);

                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                // Fit-inside factor: the smaller of the two ratios. Example: overlay 400x300,
                // asset 800x400 gives min(0.5, 0.75) = 0.5.
                _scalingFactorAdjuster = Math.min(
                        ((float)_overlayDimensions.width / (float)_assetDimensions.width),
                        ((float)_overlayDimensions.height / (float)_assetDimensions.height));
            }

            // The renderer is configured only when this class does its own sizing.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    /**
     * Called by the parent class when this view is resized within the parent
     * Article view.
     * @see android.view.View#onSizeChanged(int, int, int, int)
     *
     * @param w The width this view was resized to
     * @param h The height this view was resized to
     * @param oldw The previous width
     * @param oldh The previous height
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(_useAssetScaling){
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // Only the screen rect and the renderer window follow a resize; _overlayDimensions
            // keeps its constructor value.
            _screenRect.set(0, 0, w, h);

            _renderer.setWindowSize(new Dimension(w, h));

            DpsLog.v(DpsLogCategory.PDF,
                    "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
                    true,
                    _screenRect.left,
                    _screenRect.top,
                    _screenRect.right,
                    _screenRect.bottom);
        }
    }

    /**
     * Called by the parent class to draw this view to the specified canvas.
     * @see android.view.View#onDraw(Canvas)
     *
     * @param canvas The canvas to draw to
     */
    @Override
    public void onDraw(Canvas canvas) {
        if(_useAssetScaling){
            super.onDraw(canvas);
        } else {
            // If _postedBitmap is not null then this bitmap should be the
            // current one to display, set it here and release off the
            // _canvasBitmap.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    // Drops this view's reference to the old bitmap before the posted one replaces
                    // it.
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }

                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            // With a scalable viewport, the bitmap is drawn only while the scaling factor differs
            // from the anchor factor and the bitmap was rendered at that same factor. Otherwise
            // only a transparent color is drawn.
            if (_renderer.isViewportScalable()) {
                if (_canvasBitmap != null
                        && _canvasBitmap.getViewport() != null
                        && !_canvasBitmap.getViewport().isEmpty()
                        && _scalingFactor != _anchorScalingFactor
                        && _canvasBitmap.getScalingFactor() == _scalingFactor) {
                    updateRects(_canvasBitmap.getViewport());
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    canvas.drawColor(Color.TRANSPARENT);
                }
            } else {
                // Without a bitmap, the rects follow the current viewport.
                if (_canvasBitmap == null) {
                    updateRects(_currentViewport);
                } else {
                    updateRects(_canvasBitmap.getViewport());
                }

                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null){
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // Make sure we only paint within the rectangle of the pdf image
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);

                    // Fill the area of the pdf image with its background color.
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    /**
     * Paints the background color
     *
     * @param canvas The canvas to draw to
     * @param rect The rectangle around which to paint the background color
     * @param backgroundColor The background color
     */
    private void paintBackgroundColor(Canvas canvas, Rect rect, int backgroundColor) {
        // Paint the backgroundColor above the rectangle only if there is space
        _background.above.set(0, 0,
                        canvas.getWidth(), rect.top);

        // Paint the backgroundColor below the rectangle only if there is space
        _background.bottom.set(0, rect.bottom,
                        canvas.getWidth(), canvas.getHeight());

        // Paint the backgroundColor to the left of the rectangle only if there is space
        _background.left.set(0, rect.top,
                        rect.left, rect.bottom);

        // Paint the backgroundColor to the right of the rectangle only if there is space
        _background.right.set(rect.right, rect.top,
                        canvas.getWidth(), rect.bottom);

        // The tiles never overlap: above and below span the full width, left and right only span
        // the rect's height. Tiles with no area are skipped. Example: canvas 1000x800, rect
        // (100,50,900,750) gives above (0,0,1000,50), bottom (0,750,1000,800), left
        // (0,50,100,750), right (900,50,1000,750).
        _background.paint.setColor(backgroundColor);
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }
        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }
        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }

    /**
     * Recomputes _overlayRect and _canvasBitmapRect. A pdf bitmap's crop box replaces _cropBox
     * only when it is non-empty; otherwise the previous one is kept.
     */
    private void updateRects(Rect viewport) {
        Rect cropBox = null;
        if (_canvasBitmap instanceof RefCountedPdfBitmap
            && _canvasBitmap.getBitmap() != null) {
            cropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }
        if (cropBox != null && !cropBox.isEmpty()) {
            _cropBox.set(cropBox);
        }

        _overlayRect.set(PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()),
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior,
                _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification));

        int left = _overlayRect.left;
        int top = _overlayRect.top;

        // The viewport's top-left clamps the draw origin. Example: overlay left 0 and viewport
        // left 200 give left 200.
        if (viewport != null && !viewport.isEmpty()) {
            left = Math.max(left, viewport.left);
            top = Math.max(top, viewport.top);
        }

        // A scalable pdf bitmap is drawn at its own pixel size; otherwise the bitmap is stretched
        // to the overlay rect size.
        if (_asset instanceof PdfAsset
            && _renderer.isViewportScalable()
            && _canvasBitmap != null
            && _canvasBitmap.getBitmap() != null) {
            _canvasBitmapRect.set(
                    left,
                    top,
                    left + _canvasBitmap.getBitmap().getWidth(),
                    top + _canvasBitmap.getBitmap().getHeight());
        } else {
            _canvasBitmapRect.set(
                    left,
                    top,
                    left + _overlayRect.width(),
                    top + _overlayRect.height());
        }

        // Snap edges that are within a few pixels of the screen rectangle onto it.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
            && _overlayDimensions.equals(_assetDimensions)
            && Math.abs(_assetDimensions.width - _cropBox.width()) < 3
            && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            // Applies only for isomorphic scaling where the overlay equals the asset size and the
            // crop box is within 2 px of it. Edges within 2 px then snap, so right 1022 against a
            // screen right of 1024 becomes 1024.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
            // Keeps the background tiles aligned with the snapped bitmap edges.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    //-------------------------------------------------------------------------
    // IOverlayView implementation
    //-------------------------------------------------------------------------

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
