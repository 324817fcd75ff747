/*
 * Picks and caches the single PurchasingService that matches the configured marketplace. On the
 * first call, getPurchasingService reads the marketplace from the injected SettingsService. It
 * builds a Google service around the LoggingService, or an Amazon service around a new manager.
 * Later calls return the same instance, so both injected fields must be set before the first call.
 */
package com.aldero.toolkit.purchasing;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.Marketplace;
import com.aldero.toolkit.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {

    @Inject LoggingService _loggingService;
    @Inject SettingsService _settingsService;

    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory() {
    }

    /**
     * Synchronized so that concurrent first calls build only one service. For any other
     * marketplace, such as SAMSUNG, the field stays null, null is returned, and the check repeats
     * on every call.
     */
    public synchronized PurchasingService getPurchasingService() {
        if (enabledPurchasingService == null) {
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService(_loggingService);
            } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }
        return enabledPurchasingService;
    }


}
