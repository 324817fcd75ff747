/*
 * Signs the user out, then brings the library's folio records in line with what the account is
 * still entitled to. doWork logs out first and then takes one of two paths. In content-viewer
 * mode, it cancels downloads and removes every folio that is not installed. Otherwise, it groups
 * folios by product id, cancels paid downloads, and, when online, rewrites each folio's
 * entitlement fields from the service's list and clears any folio left without an entitlement.
 * When offline, or when the entitlements cannot be fetched, it only clears folios whose
 * entitlement type is "integrator"; the library model is persisted only after some updateWith call
 * reports a change.
 */
package com.aldero.toolkit.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.Entitlement;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.entitlement.exceptions.EntitlementException;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

    /**
     * These fields are filled by SignOut$$InjectAdapter.injectMembers.
     */
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject EntitlementService _entitlementService;
    @Inject LibraryModel _libraryModel;
    @Inject NetworkUtils _networkUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // This depends on injection having run already, since _libraryModel is null until
        // injectMembers sets it.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        boolean changed = false;

        // Logout happens before any branch, so it completes even if a later step throws.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer(); // early return
            return;
        }

        // A multimap is used because several folios can share one product id. Folios with a null
        // or empty product id never enter it, so no later update or clearing touches them.
        Multimap<String, Folio> idsToFolios = HashMultimap.create();

        for (Folio folio : _libraryModel.getFolios().values()) {
            if (!Strings.isNullOrEmpty(folio.getProductId())) {
                idsToFolios.put(folio.getProductId(), folio);

                // Only downloads of paid folios that already carry an entitlement type are
                // cancelled; free folios keep downloading.
                if (!folio.isFree() && folio.isDownloading()) {
                    if (folio.getEntitlementType() != null)  {
                        Operation op = folio.getCurrentStateChangingOperation();
                        if (op != null && op instanceof BaseFolioDownload) {
                            op.cancel();
                        }
                    }
                }
            }
        }

        if (_networkUtils.isOnline()) {
            boolean entitlementsChanged = false;
            try {
                // A null list skips every update, including the clearing loop, so the folios are
                // left as they were.
                List<Entitlement> entitlements = _entitlementService.getEntitlements();
                if (entitlements != null) {
                    for (Entitlement entitlement : entitlements) {
                        Collection<Folio> folios = idsToFolios.get(entitlement.productId);
                        if (!folios.isEmpty()) {
                            for (Folio folio : folios) {
                                FolioDescriptor descriptor = new FolioDescriptor();
                                descriptor.id = folio.getId();
                                descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                                descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                                // If product "p1" maps to two folios, each gets its own
                                // descriptor, and entitlementsChanged becomes true if either
                                // updateWith call returns true.
                                if (folio.updateWith(_key, descriptor)) {
                                    entitlementsChanged = true;
                                }
                            }
                            // Dropping the matched folios here is what limits the clearing loop
                            // below to folios that no entitlement matched.
                            idsToFolios.removeAll(entitlement.productId);
                        } else {
                            DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %scould not complete because the folio could not be found.", entitlement.productId);
                        }
                    }

                    // Anything left in the map is a folio that has no entitlement, so clear its entitlement type
                    for (Folio folio : idsToFolios.values()) {
                        FolioDescriptor descriptor = new FolioDescriptor();
                        descriptor.id = folio.getId();
                        descriptor.entitlementType = "";
                        if (folio.updateWith(_key, descriptor)) {
                            entitlementsChanged = true;
                        }
                    }

                    if (entitlementsChanged) {
                        // The model is persisted here directly rather than by setting changed, so
                        // the final persist does not run again on this path.
                        _libraryModel.persist();
                    }
                }
            } catch (EntitlementException entitlementEx) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, entitlementEx, "exception while trying to get entitlements.");

                // If the failure happens partway through, folios already matched have left the map
                // and keep their new values. entitlementsChanged carries those earlier updates
                // into the final persist.
                if (clearIntegratorEntitlements(idsToFolios.values()) || entitlementsChanged) {
                    changed = true;
                }
            }

        } else {
            // no network, clear all integrator entitlements
            if (clearIntegratorEntitlements(idsToFolios.values())) {
                changed = true;
            }
        }

        if (changed) {
            // This is reached with changed set to true only from the catch branch or the offline
            // branch.
            _libraryModel.persist();
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable {
        boolean changed = false;
        // Folios are collected first and removed after the loop, so the model's folio map is not
        // modified while it is being iterated.
        List<Folio> toBeDeleted = new ArrayList<>();
        for (Folio folio : _libraryModel.getFolios().values()) {
            Operation operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload) {
                operation.cancel();
            }

            if (!folio.isInstalled()) {
                toBeDeleted.add(folio);
                changed = true;
            }
        }

        if (changed == true) {
            // The model is persisted without the removed folios before each folio's own unpersist
            // is called.
            _libraryModel.removeFolios(_key, toBeDeleted);
            _libraryModel.persist();
            for (Folio folio : toBeDeleted) {
                folio.unpersist();
            }
        }
    }

    private boolean clearIntegratorEntitlements(Collection<Folio> values) {
        boolean changed = false;
        for (Folio folio : values) {
            // The constant comes first, so a folio with a null entitlement type simply fails the
            // match instead of throwing.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor descriptor = new FolioDescriptor();
                descriptor.id = folio.getId();
                descriptor.entitlementType = "";
                if (folio.updateWith(_key, descriptor)) {
                    changed = true;
                }
            }
        }
        return changed;
    }
}
