/*
 * Fills the static DeviceUtils field of FolioViewUtils: attach asks the linker for the DeviceUtils
 * binding, and inject, which must run after attach, copies that binding's instance into the field.
 */
package com.aldero.toolkit.folioview.controller;

import com.aldero.toolkit.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection adapter that injects DeviceUtils into FolioViewUtils
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;
    
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", FolioViewUtils.class);
    }

    @Override
    public void inject() {
        // getCurrentFolioOrientation reads this field for Folios supporting both orientations, so
        // it must be set before such calls.
        FolioViewUtils._deviceUtils = _deviceUtils.get();
    }
}
