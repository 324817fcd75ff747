/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor through its no-argument constructor
 * and injects no members.
 */
package com.aldero.toolkit.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
    implements Provider<AnalyticsOverlayTrackingMonitor> {

  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // The key, the members key, a singleton flag of true matching the class's @Singleton
    // annotation, and the class the binding is required by.
    super("com.aldero.toolkit.analytics.AnalyticsOverlayTrackingMonitor", "members/com.aldero.toolkit.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public AnalyticsOverlayTrackingMonitor get() {
    AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
    return result;
  }

}
