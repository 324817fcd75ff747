package com.aldero.toolkit.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * A list of cover rows, optionally headed by an entitlement banner.
 */
public class CoverGridView extends ListView
{
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject LibraryModel _libraryModel;
	@Inject AssetUtils _assetUtils;
	/**
	 * Initialize the view from an xml resource descriptor
	 */
	public CoverGridView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		MainApplication application = (MainApplication)context.getApplicationContext ();
		// Injection must come before processAttributes, which reads _settingsService and
		// _assetUtils.
		application.getApplicationGraph ().inject (this);

		_context = context;
		_attrs = attrs;
		// Headers are added here, before any setAdapter call, because older Android versions
		// reject addHeaderView once an adapter is set.
		processAttributes ();
		// 160 dpi is the Android baseline density
		_dpiMultiplier = getResources ().getDisplayMetrics ().xdpi / 160.0F;

		// Listen to the library model to update the visibility of the entitlement banner as needed.
		_libraryModel.getChangedSignal ().add (_changeHandler);
	}

	/**
	 * Initialize the view from an xml resource descriptor
	 */
	public CoverGridView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		MainApplication application = (MainApplication)context.getApplicationContext ();
		// This follows the same sequence as the two-argument constructor, so keep the two in step.
		application.getApplicationGraph ().inject (this);

		_context = context;
		_attrs = attrs;
		processAttributes ();
		// 160 dpi is the Android baseline density
		_dpiMultiplier = getResources ().getDisplayMetrics ().xdpi / 160.0F;

		// Listen to the library model to update the visibility of the entitlement banner as needed.
		_libraryModel.getChangedSignal ().add (_changeHandler);
	}

	/**
	 * Process the attributes specified in the XML for this view
	 */
	private void processAttributes ()
	{
		// Stored as a Boolean, and canShowEntitlementBanner treats null as false.
		_bannerAutoHide = _settingsService.getBoolean ("AutoHideEntitlementBanner");
		_bannerAvailable = _assetUtils.evaluateBannerAvailability ();
		TypedArray styledAttributes = _context.obtainStyledAttributes (_attrs, R.styleable.CoverGridView);

		_horizontalSpacing = styledAttributes.getDimensionPixelOffset (R.styleable.CoverGridView_android_horizontalSpacing, 0);
		// _verticalSpacing must be read before addHeaders, which sizes the top spacer with it.
		_verticalSpacing = styledAttributes.getDimensionPixelOffset (R.styleable.CoverGridView_android_verticalSpacing, 0);

		addHeaders ();

		// Recycled only after both dimensions are read. The TypedArray must not be used after
		// this.
		styledAttributes.recycle ();
	}

	@Override
	public void setAdapter (ListAdapter adapter)
	{
		// Enforce only allowing adapters of our specialized type
		if (adapter instanceof CoverAdapter)
		{
			// The adapter must be a CoverAdapter in order to configure some of the grid view
			// parameters and adapter related items
			((CoverAdapter)adapter).setSpacing (_horizontalSpacing, _verticalSpacing);
			// Spacing is pushed before the adapter is attached, so rows built on the first layout
			// already use it. Adapters of any other type are neither stored nor passed on.
			super.setAdapter (adapter);
			
			_adapter = (CoverAdapter)adapter;
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// Columns are chosen after measuring because they depend on the measured width.
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);

		// The width is divided by xdpi/160. For example, 1080 px at 320 xdpi gives a multiplier of
		// 2 and a screenSize of 540.
		float screenSize = getMeasuredWidth () / _dpiMultiplier;

		// Based on the screen size and orientation determine the number of columns
		if (_adapter != null)
		{
			if (_deviceUtils.getCurrentOrientation () == Orientation.PORTRAIT)
			{
				if (screenSize < 300)
				{//small phones
					// setNumColumns refreshes only when the count changes, so calling it on every
					// measure does not refresh the list each time.
					_adapter.setNumColumns (1);
				}
				else if (screenSize < 512)
				{//larger phones
					_adapter.setNumColumns (2);
				}
				else if (screenSize < 1024)
				{//tablet portrait
					_adapter.setNumColumns (3);
				}
				else
				{//worst case scenario
					_adapter.setNumColumns (4);
				}
			}
			else
			{
				// Landscape uses more columns for the same width: 450 gives 3 columns here but 2
				// in portrait.
				if (screenSize < 400)
				{
					_adapter.setNumColumns (2);
				}
				else if (screenSize < 500)
				{
					_adapter.setNumColumns (3);
				}
				else if (screenSize < 700)
				{
					_adapter.setNumColumns (4);
				}
				else if (screenSize < 1024)
				{
					_adapter.setNumColumns (5);
				}
				else
				{
					_adapter.setNumColumns (6);
				}
			}
		}
	}

	/**
	 * Add headers as necessary to the CoverGridView
	 */
	private void addHeaders ()
	{
		addEntitlementBanner ();

		// Add a simple view that is used to push up the first cover group a given distance from the
		// top of the grid.
		View space = new View (getContext ());
		// The spacer's height equals _verticalSpacing, so the first row sits that far below the
		// top.
		space.setLayoutParams (new LayoutParams (LayoutParams.MATCH_PARENT, _verticalSpacing));
		addHeaderView (space);
	}

	/**
	 * Add entitlement banner if it is configured.
	 */
	private void addEntitlementBanner ()
	{
		if (entitlementBannerConfigured ())
		{
			LayoutInflater inflater = (LayoutInflater)getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View entitlementRootView = inflater.inflate (R.layout.entitlement_banner, null);
			_entitlementBanner = (EntitlementBannerView)entitlementRootView.findViewById (R.id.debugEntitlementBanner);
			// The banner is always added as a header, hidden at first, so later sign-in changes
			// can toggle it without re-adding it.
			_entitlementBanner.setVisibility (View.GONE);
			addHeaderView (entitlementRootView);

			// Show banner if it can be shown
			if (canShowEntitlementBanner ())
			{
				_entitlementBanner.setVisibility (View.VISIBLE);
			}
		}
	}

	/**
	 * @return True if the entitlement banner is configured, unless the user is signed in and {@link #_bannerAutoHide} is true.
	 */
	private boolean canShowEntitlementBanner ()
	{
		// Only an explicit true in _bannerAutoHide hides the banner for signed-in users. Null
		// behaves like false.
		return entitlementBannerConfigured () && !(_libraryModel.isSignedIn () && (_bannerAutoHide != null && _bannerAutoHide == true));
	}

	/**
	 * @return {@link #_bannerAvailable} true and the Adobe Content Viewer is not enabled.
	 */
	private boolean entitlementBannerConfigured ()
	{
		return _bannerAvailable && !_settingsService.isAdobeContentViewer ();
	}

	/**
	 * @return {@link #entitlementBannerConfigured} is true and the entitlement banner is visible. Otherwise false.
	 */
	private boolean isShowingEntitlementBanner ()
	{
		// The configured check runs first. _entitlementBanner exists only when the banner was
		// configured at construction.
		return entitlementBannerConfigured () && _entitlementBanner.getVisibility () != View.GONE;
	}

	/**
	 * The context in which the CoverGridView was created.
	 */
	@SuppressWarnings ("FieldCanBeLocal")
	private Context _context;
	/**
	 * The attributes from the XML layout, read for the grid spacing.
	 */
	@SuppressWarnings ("FieldCanBeLocal")
	private AttributeSet _attrs;
	/**
	 * A calculated multiplier used for the ratio of actual display dpi to android baseline dpi.
	 */
	@SuppressWarnings ("FieldCanBeLocal")
	private float _dpiMultiplier;
	/**
	 * The adapter attached to the cover grid view. This must be a {@link com.aldero.toolkit.library.CoverAdapter}.
	 */
	private CoverAdapter _adapter;
	/**
	 * If true, autohide the entitlement banner.
	 */
	private Boolean _bannerAutoHide;
	/**
	 * If the entitlement banner availability should be shown. Note that this does not mean the banner is
	 * visible.
	 */
	private boolean _bannerAvailable = false;
	/**
	 * The vertical spacing between rows of covers in the cover grid view.
	 */
	private int _verticalSpacing = 0;
	/**
	 * The horizontal spacing between covers in the cover grid view.
	 */
	@SuppressWarnings ("FieldCanBeLocal")
	private int _horizontalSpacing = 0;
	/**
	 * The view that displays the entitlement banner.
	 */
	private EntitlementBannerView _entitlementBanner;

	/**
	 * Listens for sign in changes and shows or hides the entitlement banner when its visibility no longer
	 * matches {@link CoverGridView#canShowEntitlementBanner()}.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>> ()
	{
		// This handler is created by a field initializer, so it exists before either constructor
		// adds it to the signal.
		@Override
		public void onDispatch (List<PropertyChange<LibraryModel>> data)
		{
			for (PropertyChange<LibraryModel> propertyChange : data)
			{
				// If the sign in status has changed and the availability of the banner do not match the
				// visibility of the banner, update the banner.
				if (propertyChange.getPropertyName ().equals ("isSignedIn") && canShowEntitlementBanner () != isShowingEntitlementBanner ())
				{
					// The posted task toggles based on the visibility at the time it runs, not the
					// state when the change was seen.
					post (new Runnable ()
					{
						@Override
						public void run ()
						{
							if (isShowingEntitlementBanner ())
							{
								// Hide the banner
								_entitlementBanner.setVisibility (View.GONE);
							}
							else
							{
								// Show the banner
								_entitlementBanner.setVisibility (View.VISIBLE);
							}
						}
					});
				}
			}
		}
	};
}
