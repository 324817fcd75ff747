package com.aldero.toolkit.purchasing;

import android.content.Intent;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity the store's purchase screens can be started from. Their results go back to the
 * purchasing service.
 */
public class PurchasingActivity extends DpsActivity {

    // Set when the subclass injects itself
    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first, including those the purchasing service handles.
        super.onActivityResult(requestCode, resultCode, data);
        // If the subclass has not injected itself, purchase results reach no service.
        PurchasingService purchasingService = _purchasingServiceFactory != null ? _purchasingServiceFactory.getPurchasingService() : null;
        if (purchasingService != null && purchasingService.handleActivityResult(requestCode, resultCode, data)) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Activity result %d handled by the purchasing service", requestCode);
        }
    }
}
