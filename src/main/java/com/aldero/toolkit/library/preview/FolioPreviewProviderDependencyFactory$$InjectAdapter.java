/*
 * Lets Dagger build FolioPreviewProviderDependencyFactory in two stages. get calls the
 * six-argument constructor, then injectMembers fills the field-injected _helper. attach requests
 * all seven bindings from the Linker. getDependencies sorts them, putting six in the constructor
 * set and helper in the members set. The two stages must stay in this order, because the factory's
 * createDiskCache passes _helper into the disk cache's RecordManager.
 */
package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.persistence.ApplicationOpenHelper;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  /**
   * Each binding field stays null until attach assigns it.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  /**
   * helper is the only dependency supplied through field injection rather than through the
   * constructor.
   */
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    super("com.aldero.toolkit.library.preview.FolioPreviewProviderDependencyFactory", "members/com.aldero.toolkit.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.aldero.toolkit.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("com.aldero.toolkit.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    // helper is requested the same way as the others; only getDependencies and injectMembers treat
    // it differently.
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.aldero.toolkit.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // It is listed as a members-injection dependency because it is assigned to a field after
    // construction, not passed to the constructor.
    injectMembersBindings.add(helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The six constructor dependencies are passed first, so _helper is still unset at this point.
    FolioPreviewProviderDependencyFactory result =
        new FolioPreviewProviderDependencyFactory(
        signalFactory.get(),
        executor.get(),
        fileUtils.get(),
        bitmapFactory.get(),
        streamFactory.get(),
        distributionService.get());
    // Fills _helper before the instance is returned, so callers receive a factory whose disk cache
    // creation has its helper assigned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Assigns the package-private field directly, which requires this class to sit in the same
    // package as the factory.
    object._helper = helper.get();
  }

}
