/*
 * Fills AssetView's four injected fields from the dependency graph. attach looks up one binding
 * per field through the linker, getDependencies reports those bindings as member-injection
 * dependencies, and injectMembers copies each binding's current value into the matching field.
 * attach must run before the other two methods, since both read the bindings it sets.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using Dagger's code generator.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects fields of an existing
    // AssetView but never constructs one.
    super(null, "members/com.aldero.toolkit.content.AssetView", NOT_SINGLETON, AssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, with AssetView.class passed as the
    // requester.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.aldero.toolkit.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.aldero.toolkit.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", AssetView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled because this adapter injects fields and has no constructor
    // dependencies.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  @Override
  public void injectMembers(AssetView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
