/*
 * Dagger static injection for ARApp: attach asks the linker for the DeviceUtils and BitmapPool
 * bindings by class name, and inject then writes the bound instances into ARApp's static fields,
 * so attach must run first.
 */
package com.adobe.reader;

import com.aldero.toolkit.image.BitmapPool;
import com.aldero.toolkit.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.aldero.toolkit.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // ARApp.init wraps _bitmapPool in a new ARBitmapPool, so inject has to run before init.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
