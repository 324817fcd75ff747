package com.aldero.toolkit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.toolkit.analytics.TrackerServiceUtils;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.utils.PreferencesService;

import javax.inject.Inject;

/**
 * The HTML Library fragment.
 */
public class HtmlLibraryFragment extends Fragment {

	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject TrackerServiceUtils _trackerServiceUtils;

	public HtmlLibraryFragment() {
		// Fields are injected from the application graph in the constructor, so they are set
		// before any lifecycle callback; the application must already have built its graph.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// The retained instance survives configuration changes, so the injected fields are not
		// reinjected on rotation.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the Opt-In dialog setting is enabled, check to see if the dialog should show
		Boolean isOptInDialogEnable = _settingsService
				.getBoolean("Analytics/ShowOptInDialog");
		// A missing setting yields null, which is treated as disabled; the null check avoids an
		// unboxing NullPointerException.
		if (isOptInDialogEnable != null && isOptInDialogEnable) {
			// Only show the opt-in dialog if the user hasn't made a choice yet
			if (_preferencesService.getBoolean(R.string.preferences_key_usage_tracker_enabled) == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here because the fragment manager adds it to the container
		// itself.
		return inflater.inflate(R.layout.fragment_html_library, container, false);
	}
}
