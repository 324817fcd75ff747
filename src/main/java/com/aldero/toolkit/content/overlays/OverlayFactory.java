/*
 * Turns folio overlay model objects into the views that display them. contentForOverlay checks the
 * overlay's runtime type and either builds a view directly or delegates to a helper, handing each
 * view the injected services it needs. Image overlays can be layered as thumbnail, full and
 * viewport renderings inside a crossfade. Hyperlink overlays are rewritten as a synthetic button
 * with a click-to-open-link binding and then built as buttons. Multi-state views receive this
 * factory so they can later call back into createStateView. The result is null for overlay types
 * that no branch matches and for overlays missing the asset or bounds for the current orientation.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.RendererFactory;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.content.overlays.web.WebOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.foliomodel.ButtonOverlay;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HyperlinkOverlay;
import com.aldero.toolkit.foliomodel.ImageOverlay;
import com.aldero.toolkit.foliomodel.ImagePanOverlay;
import com.aldero.toolkit.foliomodel.ImageSequenceOverlay;
import com.aldero.toolkit.foliomodel.MultiStateOverlay;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OpenLinkAction;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.foliomodel.ScrollableFrameOverlay;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.foliomodel.WebviewOverlay;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.folioview.model.VideoOverlayViewModel;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.MediaUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for overlays.
 * Based on the type of overlay (image, video, web) it will return the appropriate content.
 */
@Singleton
public class OverlayFactory
{
	/**
	 * The inject adapter fills these package-private fields after the constructor has run, so each
	 * one is null until injection completes.
	 */
	@Inject
    PdfManager _pdfManager;
	@Inject
    BitmapFactory _bitmapFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
	@Inject
    RendererFactory _rendererFactory;
	@Inject
	FolioViewModel _folioViewModel;	
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	ActivityLifecycleService _activityLifecycleService;
	@Inject
	OverlayBindingActionService _bindingService;
	@Inject
	BitmapUtils _bitmapUtils;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	MediaPlaybackManager _mediaManager;
	@Inject
	MediaUtils _mediaUtils;

	/**
	 * The instanceof checks run in order and the first match wins, so a class that extends two of
	 * the checked types takes the earlier branch. The method returns null for an overlay type that
	 * matches no branch, so callers must handle a null view.
	 */
	public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		IOverlayView content = null;		
		
		if(overlay instanceof ImageOverlay) {
			content = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
		} 
		else if(overlay instanceof HyperlinkOverlay) {
			content = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
		} 
		else if(overlay instanceof MultiStateOverlay) {
			content = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
		} 
		else if(overlay instanceof ButtonOverlay) {
			content = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
		} 
		else if(overlay instanceof WebviewOverlay) {
            content = new WebOverlayView(context, article, (WebviewOverlay) overlay, dataStore, _activityLifecycleService, _signalFactory); 
		}
		else if(overlay instanceof VideoOverlay) {
			// The video view is built from the view model that FolioViewModel keeps for this
			// overlay and article, not from the raw overlay, and the cast fails if that model is
			// not a VideoOverlayViewModel.
			VideoOverlayViewModel videoModel = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            content = new VideoOverlayView(context, article, videoModel, orientation, _bindingService, _activityLifecycleService, _signalFactory);
		}
		else if(overlay instanceof ScrollableFrameOverlay) {
			content = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory);
		}    
		else if(overlay instanceof ImageSequenceOverlay) {
			content = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
		}
		else if(overlay instanceof ImagePanOverlay) {
			content = new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, orientation, _signalFactory);
		}
		else if(overlay instanceof AudioOverlay) {
			content = new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
		}
		return content;
	}

	
	/**
	 * Picks the portrait asset and thumbnail only for PORTRAIT; any other orientation value gets
	 * the landscape pair.
	 */
	private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation)
	{
		IOverlayView content = null;				
		
		Asset asset = null;
		Asset pdfThumbnail = null;
		
		if(orientation == Orientation.PORTRAIT) {
			asset = overlay.portraitAsset;
			pdfThumbnail = overlay.portraitPdfThumbnail;
		} else {
			asset = overlay.landscapeAsset ;
			pdfThumbnail = overlay.landscapePdfThumbnail;
		} 
						
		// With no asset for this orientation, the method logs a warning and returns null, so no
		// view is created.
		if(asset == null) {			
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
		} else {
			// the image content depends on the type of asset
			
			ImageOverlayView thumbnailContent = null;
			ImageOverlayView viewContent = null;
			ImageOverlayView viewportContent = null;
			
			// A PdfAsset is rendered in up to three layers through PDF renderers; any other asset
			// is rendered with a single generic renderer.
			boolean isProgressive = asset instanceof PdfAsset;
						
			// A thumbnail layer exists only when the overlay has a PDF thumbnail for this
			// orientation. For a PDF asset the thumbnail is rendered from itself; otherwise the
			// renderer is built for the main asset, even though the thumbnail asset is passed to
			// the view.
			if(pdfThumbnail != null) {
				thumbnailContent = new ImageOverlayView(context, article, overlay, pdfThumbnail, orientation, 
						isProgressive ? _rendererFactory.rendererForAsset(article, pdfThumbnail) : _rendererFactory.rendererForAsset(article, asset),
								LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isProgressive);
			}			
			
			// The main layer loads at OVERLAY priority; for a PDF it uses rendererForPdfAsset with
			// flags (true, false).
			viewContent = new ImageOverlayView(context, article, overlay, asset, orientation,
					isProgressive ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false) : _rendererFactory.rendererForAsset(article, asset), 
							LoadPriority.ContentType.OVERLAY, _signalFactory, !isProgressive);
			
			viewportContent = null;			
			// The viewport layer is built only for a PDF asset, using the same asset with flags
			// (true, true) at OVERLAY_VIEWPORT priority.
			if(isProgressive) {
				viewportContent = new ImageOverlayView(context, article, overlay, asset, orientation,
						_rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), 
								LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isProgressive);
			}							
			// The crossfade wrapper is used whenever there is more than one layer. A PDF asset
			// without a thumbnail still gets a crossfade, because it has a viewport layer; a
			// raster asset with a thumbnail gets a crossfade with a null viewport; a raster asset
			// without a thumbnail returns the main view unwrapped.
			if(viewportContent != null || thumbnailContent != null) {
				content = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailContent, viewContent, viewportContent, _signalFactory, article, overlay, -1);
			} else {
				content = viewContent;
			}

			// The description is set on the outermost view, which is the crossfade when layers are
			// stacked, so it is not set on each layer.
			if(overlay.contentDescriptionForAutomation != null) {
				content.getView().setContentDescription(overlay.contentDescriptionForAutomation);
			}
		}						
		
		return content;
	}
	
	/**
	 * Returns null when the overlay has no bounds for the current orientation; otherwise it builds
	 * a ButtonOverlay carrying the same id and renders it with the normal button path.
	 */
	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		ButtonOverlayView content;
		
		Rect bounds;
		if(orientation == Orientation.PORTRAIT) {
			bounds = overlay.portraitBounds;
		} else {
			bounds = overlay.landscapeBounds;
		}
		
		if(bounds == null) {
			
			content = null;
			
		} else {
			ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
			
			// copy over the bounds
			buttonOverlay.portraitBounds = overlay.portraitBounds;
			buttonOverlay.landscapeBounds = overlay.landscapeBounds;
			
			// copy over the content description
			buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
						
			// create an on click binding with an open link action
			OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// The single CLICK binding opens the hyperlink's uri and carries the overlay's
			// navigation-confirmation and open-in-application flags.
			binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
			buttonOverlay.bindings.add(binding);
			
			if(overlay.upStateAssetUri != null) {			
				// The asset is sized from the current orientation's bounds; for example, 200×80
				// bounds give Dimension(200, 80). That same object is then shared by the portrait
				// and landscape slots, so the other orientation gets this size as well.
				RasterAsset upStateAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));			
				buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = upStateAsset;
			}
			
			if(overlay.downStateAssetUri != null) {
				RasterAsset downStateAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
				buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = downStateAsset;
			}
			
			// Button construction happens before tracking is disabled, so anything the button
			// tracks inside its constructor is not covered by the switch-off.
			content = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
				
			// disable the button's own tracking
			content.getTracker().setOwnTrackingEnabled(false);
		}
		
		return content;
	}	
	
	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{			
		return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}
	
	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay containerOverlay, IOverlayDataStore dataStore, Orientation orientation)
	{				
		// Passing this lets the multi-state view create its StateViews through createStateView,
		// and each multi-state view gets its own new slideshow task factory.
		return new MultiStateOverlayView(article, containerOverlay, dataStore, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
	}
	
	/**
	 * Package-private so that multi-state views can build their states; it passes this factory and
	 * the caller's tracker along to each StateView.
	 */
	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker overlayTracker)
	{
		return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, overlayTracker, _signalFactory);
	}


	/**
	 * The RemoteViews is created for the application's package name from MainApplication, not from
	 * any caller context, and it uses the audio_notification layout.
	 */
	RemoteViews getViewForAudioNotification()
	{
		final String packageName = MainApplication.getAppContext().getPackageName();
		final int layoutId = R.layout.audio_notification;
		return new RemoteViews(packageName, layoutId);
	}
	
	/**
	 * Returns a new builder on each call, bound to the context that is passed in.
	 */
	NotificationCompat.Builder getBuilderForAudioNotification(Context appContext)
	{
		return new NotificationCompat.Builder(appContext);
	}
}
