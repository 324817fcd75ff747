/*
 * Web view that shows one web overlay of an article and scales with its page. The constructor
 * copies the overlay's settings into fields of DpsAbstractWebView, creates a lifecycle delegate
 * from the injected factory and registers this view as one of that delegate's visibility blockers.
 * unloadContent also stops the analytics tracker. Scroll calls are dropped while the gesture
 * detector reports scaling, and setScalingFactor scales the view about its top-left corner while
 * resizing its layout params to match.
 */
package com.aldero.toolkit.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.IScalableContent;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory;
import com.aldero.toolkit.content.overlays.IOverlayDataStore;
import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.WebviewOverlay;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	
	private final WebviewOverlay _overlay;
	
	private final Article _article;
	
	private final OverlayTracker _tracker;
	
	//--------------------------------------------------------------------------
	//
	// Scaling Interface
	//
	//--------------------------------------------------------------------------
	
	private float _localScalingFactor;

	/**
	 * Layout height recorded while it is still below 1, the first time layout params are present
	 * during a scaling change. Later sizes are always derived from it, so repeated scaling doesn't
	 * compound.
	 */
	private int _origHeight;

	private int _origWidth;	
	
	//--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------
	public WebOverlayView(final Context context, Article article, WebviewOverlay overlay, IOverlayDataStore store, ActivityLifecycleService service, SignalFactory factory)
	{
		super(context, overlay.id, service);
		
		// One tracker per view, returned by getTracker and stopped in unloadContent.
		_tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
		
		_overlay = overlay;
		_article = article;
		
		// These fields belong to DpsAbstractWebView and carry the overlay's display settings to
		// it.
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		
		// A content description is set only when the overlay supplies one; otherwise the view's
		// default is kept.
		if (_overlay.contentDescriptionForAutomation != null)
		{
			this.setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		
		// Create lifecycle delegate for web overlay content
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _backgroundExecutor, service, factory);
		_lifecycleDelegate.addVisibilityBlocker(this);
		
		// The superclass reading API is turned on only for overlays flagged as trusted content.
		setReadingApiEnabled(_overlay.isTrustedContent);
		
		// scale from the top-left corner
		setPivotX(0);
		// Together with the layout resize in setScalingFactor, this keeps the scaled view anchored
		// at its layout origin.
		setPivotY(0);
	}

	public WebviewOverlay getFolioOverlay()
	{
		return _overlay;
	}
	
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}
	
	@Override
	public void unloadContent() {
		super.unloadContent();
		// Tracking stops after the superclass has unloaded the content.
		_tracker.trackStop();
	}
	
	@Override
	public Overlay getData() {
		return _overlay;
	}
	
	@Override
	public Article getArticle() {
		return _article;
	}
	
	//--------------------------------------------------------------------------
	//
	// Overriden Methods
	//
	//--------------------------------------------------------------------------
	
	@Override
	public void scrollBy (int x, int y)
	{
		// don't scroll when we are zooming/scaling
		if (!_centralGestureDetector.isScaling())
		{
			super.scrollBy(x, y);
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// don't scroll when we are zooming/scaling
		if (!_centralGestureDetector.isScaling())
		{
			super.scrollTo(x, y);
		}
	}
	
	//--------------------------------------------------------------------------
	//
	// IScalableContent Methods
	//
	//--------------------------------------------------------------------------
	@Override
	public void setScalingFactor(float baseScalingFactor, float currentScalingFactor, Rect unModifiedViewRect, boolean forceVisibilityCheck)
	{
		super.setScalingFactor(baseScalingFactor,currentScalingFactor,unModifiedViewRect,forceVisibilityCheck);
		
		float lastScalingFactor = _localScalingFactor;
		
		// The scale is relative to the base factor: base 2 and current 3 give 1.5.
		_localScalingFactor = currentScalingFactor / baseScalingFactor;
		
		// Scale and layout params change only when the factor changes. Because the field starts at
		// 0, the first call with a non-zero factor always applies.
		if( Float.compare(_localScalingFactor, lastScalingFactor) != 0 )
		{
			this.setScaleX(_localScalingFactor);  
			
			this.setScaleY(_localScalingFactor);
			
			// enlarge the layout size so the scaled view still covers its original area
			ViewGroup.LayoutParams r = this.getLayoutParams();
			
			if(r != null)
			{
				_origHeight = (_origHeight < 1) ? r.height : _origHeight;
				
				_origWidth  = (_origWidth < 1) ? r.width : _origWidth;
				
				// Layout size is divided by the factor so that size times scale equals the
				// recorded size. For example, 300 at factor 1.5 becomes 200 and still draws 300
				// pixels high, while at factor 0.5 it becomes 600.
				r.height = Math.round(_origHeight / _localScalingFactor);
				
				r.width  = Math.round(_origWidth  / _localScalingFactor);
			}
		}
	}
	
	/**
	 * The body is empty, so this view adds no viewport handling of its own when scaled.
	 */
	@Override
	public void setViewportWhenScaled(Rect unModifiedViewRect, boolean forceVisibilityCheck)
	{	
	}
}
