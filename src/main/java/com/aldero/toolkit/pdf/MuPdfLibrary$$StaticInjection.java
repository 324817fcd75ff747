/*
 * Dagger static injection that resolves the BitmapPool binding when linked and then assigns it to
 * MuPdfLibrary's static _bitmapPool field.
 */
package com.aldero.toolkit.pdf;

import com.aldero.toolkit.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for the static members of {@link MuPdfLibrary}.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.aldero.toolkit.image.BitmapPool", MuPdfLibrary.class);
  }

  /**
   * Must run after attach, which fills _bitmapPool; MuPdfLibrary passes this pool into every
   * document it creates.
   */
  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
