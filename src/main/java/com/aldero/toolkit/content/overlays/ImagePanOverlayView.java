/*
 * Builds a pannable, optionally zoomable view of a panorama overlay inside a ScrollView2D. The
 * constructor injects its dependencies and picks the asset and initial viewport for the
 * orientation. It wraps the asset in an AssetView, or for PDFs in a CrossfadeView of two
 * AssetViews. It then works out the minimum and default scale and the initial scroll position, and
 * starts the overlay disabled. A single tap on the hidden content enables panning, while a double
 * tap or losing focus hides it and resets scale and position. Placement lifecycle events are
 * forwarded from the overlay delegate to the content view's delegate.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.AssetView;
import com.aldero.toolkit.content.CrossfadeView;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.content.RendererFactory;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.ImagePanOverlay;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.view.ScrollView2D;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * IOverlayView for the ImagePanOverlay (a panorama)
 */
public class ImagePanOverlayView implements IOverlayView {

    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The scroll position restored each time the overlay is disabled, computed once from the
     * initial viewport, anchor point and default scale.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;
    /**
     * True only when minScale is below 1. It is reapplied on enable because disabling forces
     * scaling off.
     */
    private final boolean _scalingEnabled;

    /**
     * These stay null until the application graph's inject call at the start of the constructor,
     * which must stay ahead of their first use.
     */
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewFactory _viewFactory;
    @Inject RendererFactory _rendererFactory;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay imagePanOverlay, Orientation orientation, SignalFactory signalFactory) {
        if ((context == null) || (article == null) || (imagePanOverlay == null) || (orientation == null)) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = imagePanOverlay;

        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // With no configured viewport the whole asset is the viewport, so a 2000x1000 asset
            // gives Rect(0, 0, 2000, 1000).
            initialViewport = _overlay.landscapeInitialViewport ==  null ? 
                new Rect(0, 0, asset.size.width, asset.size.height) : 
                _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport ==  null ?
                new Rect(0, 0, asset.size.width, asset.size.height) : 
                _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Any asset that is neither a RasterAsset nor a PdfAsset is rejected with an exception.
        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            // PDFs crossfade between the overlay render and the overlay viewport render
            AssetView quickView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            // The second view uses the PDF-specific renderer and the OVERLAY_VIEWPORT load
            // priority, which sets it apart from the quick render above.
            AssetView overlayView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, quickView, overlayView, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Each placement event first runs the base overlay handling and is then passed to the
        // content view's own delegate, so the content's lifecycle follows the overlay's.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int nearDirection, WindowLocation nearLocation) {
                super.onNear(nearDirection, nearLocation);
                _contentView.getLifecycleDelegate().onNear(nearDirection, nearLocation);
            }

            @Override
            public void onFar(int farDirection, WindowLocation farLocation) {
                super.onFar(farDirection, farLocation);
                _contentView.getLifecycleDelegate().onFar(farDirection, farLocation);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            // Losing focus hides the content and resets scale and scroll, so the overlay is back
            // in its initial state when seen again.
            @Override
            public void onUnfocus() {
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            // Always reports FULL, whatever the content view's own loading state.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        float overlayWidth  = (float)overlayBounds.width();
        float overlayHeight = (float)overlayBounds.height();
        // The asset size in units of the overlay size: a 2000x1000 asset in a 500x500 overlay
        // gives 4.0 and 2.0, passed with the pixel bounds to set the scrollable extent.
        float normalizedWidth = (float)asset.size.width / overlayWidth;
        float normalizedHeight = (float)asset.size.height / overlayHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, 
            overlayBounds.width(), normalizedWidth, overlayBounds.height(), normalizedHeight);

        // Smallest scale at which the asset still fills the overlay bounds, capped at 1
        float minScale = Math.min(
                Math.max(overlayWidth / (float)asset.size.width, overlayHeight / (float)asset.size.height),
                1.0f);

        // Optional initial viewport specifies the default zoom level
        float defaultScale = Math.min(
                Math.max(Math.max(overlayWidth / initialViewport.width(), overlayHeight / initialViewport.height()), minScale),
                1.0f);

        // The content is sized to the asset's own pixel dimensions, which are what minScale and
        // defaultScale are measured against.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
        // For a 2000x1000 asset in a 500x500 overlay, minScale is min(max(0.25, 0.5), 1) = 0.5, so
        // scaling is enabled, and with no initial viewport defaultScale is also 0.5. An asset no
        // wider or no taller than the overlay gives minScale 1, which turns scaling off.
        _scalingEnabled = minScale != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        // The maximum of 1 means the asset is never shown larger than its native size.
        _scrollView.setScalingLimits(minScale, 1.0f, defaultScale, true);
        _scrollView.setDoubletapEnabled(false);

        // Offsets the viewport origin by the anchor's share of the size change. For example,
        // overlay width 500, anchor x 0.5 and defaultScale 0.5 give left + 500 * 0.5 * -0.5 = left
        // - 125, truncated to int.
        _initialScrollX = (int) (initialViewport.left +
            (overlayWidth * _overlay.anchorPoint.x * (defaultScale - 1.0f)));
        _initialScrollY = (int) (initialViewport.top +
            (overlayHeight * _overlay.anchorPoint.y * (defaultScale - 1.0f)));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
		{
            @Override
            public boolean onSingleTapConfirmed(MotionEvent evt) {
                boolean consumed = false;
                //Tap to show the content view and enable panning.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
                {
                    // Enabling happens only from the hidden state. When the content is already
                    // visible, the tap is left unconsumed.
                    setOverlayEnabled(true);
                    consumed = true;
                }
                return consumed;
            }

			@Override
			public boolean onDoubleTap(MotionEvent evt) {
				boolean consumed = false;
				//Double tap to hide the content view and reset the position.
				if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
				{
					// Only a visible content view is disabled here, so a double tap on the hidden
					// overlay is not consumed.
					setOverlayEnabled(false);
					consumed = true;
				}
				
				return consumed;
			}
        });

        // Starts hidden at the default scale and initial position. This has to come after
        // _initialScrollX and _initialScrollY are assigned, because disabling scrolls to them.
        setOverlayEnabled(false);
    }

    /**
     * Enabling shows the content and turns on scrolling, plus scaling only when minScale is below
     * 1. Disabling hides the content and blocks gestures. It then resets to the default scale,
     * ends any running animation and scrolls to the stored initial position, which was computed
     * for that default scale.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * The layer type is applied to the content view, not to the scroll view container returned by
     * getView.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState) {
        // The memory estimate is that of the content view.
        return _contentView.getMemoryEstimate(currentState);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
