/*
 * Lets Dagger fill the injected fields of a LoadPreview that already exists; it cannot construct
 * one. The linker first calls attach to resolve one binding per dependency. getDependencies then
 * reports those bindings for graph validation, and injectMembers copies their values into the
 * target. Fields declared on Operation are left to the separate Operation members binding, which
 * runs last.
 */
package com.aldero.toolkit.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.aldero.toolkit.library.operation.LoadPreview}.
 * <p>
 * Note that this provides <b>members injection</b> only.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  /**
   * Each binding field stays null until attach runs, so calling injectMembers before attach fails
   * with a NullPointerException.
   */
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  /**
   * Binding for Operation's own injected fields: the operation manager, signal factory and
   * executor.
   */
  private Binding<Operation> supertype;

  /**
   * Creates a new binding to {@code com.aldero.toolkit.library.operation.LoadPreview}, injecting to its members.
   */
  public LoadPreview$$InjectAdapter() {
    // The null provider key plus the "members/" key register this binding only for members
    // injection.
    super(null, "members/com.aldero.toolkit.library.operation.LoadPreview", false, LoadPreview.class);
  }

  /**
   * Links {@code LoadPreview}'s dependencies and {@code com.aldero.toolkit.library.operation.Operation}'s injections.
   */
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>)linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("com.aldero.toolkit.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Requested by the superclass members key rather than a type key, so only Operation's field
    // injection is linked.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", LoadPreview.class, false, true);
  }

  /**
   * Collects GetBindings and MembersInjectorBindings.
   */ 
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and getBindings stays empty, because no constructor
    // injection is involved.
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects {@code members}' fields.
   */
  @Override
  public void injectMembers(LoadPreview members) {
    members._imageloader = _imageloader.get();
    members._distributionService = _distributionService.get();
    members._libraryModel = _libraryModel.get();
    members._folioViewUtils = _folioViewUtils.get();
    // Delegating last fills the inherited fields after LoadPreview's own four fields are set.
    supertype.injectMembers(members);
  }

}
