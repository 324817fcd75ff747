/*
 * Supplies StackDownloadManager instances to a Dagger object graph. attach asks the Linker for one
 * binding per dependency. getDependencies reports them in two groups: the Context needed to
 * construct the manager, and the six bindings needed for field injection. get builds the manager
 * from the Context and then fills its fields through injectMembers. attach must run before get or
 * injectMembers, because both read the binding fields that attach sets.
 */
package com.aldero.toolkit.library.operation;

import android.content.Context;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.FolioOpenController;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.utils.NotificationHelper;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StackDownloadManager$$InjectAdapter
  extends Binding<StackDownloadManager>
  implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager>
{
  /**
   * Each field is null until attach runs, and afterwards it holds the binding that supplies the
   * matching field of the manager.
   */
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<FolioOpenController> field__folioOpenController;
  private Binding<FolioPreviewProvider> field__folioPreviewProvider;
  private Binding<NotificationHelper> field__notificationHelper;
  private Binding<SettingsService> field__settingsService;
  /**
   * This is the only constructor argument, so it is reported as a get dependency rather than a
   * members dependency.
   */
  private Binding<Context> parameter_context;
  
  public StackDownloadManager$$InjectAdapter()
  {
    // The arguments are the provide key, the members key, false for non-singleton (so this binding
    // does not cache what get returns), and the class that requires it.
    super("com.aldero.toolkit.library.operation.StackDownloadManager", "members/com.aldero.toolkit.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }
  
  @Override
  public void attach(Linker linker)
  {
    // The keys are unqualified, fully qualified type names, and passing StackDownloadManager.class
    // records which class needed each binding.
    this.parameter_context = ((Binding)linker.requestBinding("android.content.Context", StackDownloadManager.class));
    this.field__executor = ((Binding)linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", StackDownloadManager.class));
    this.field__folioOpenController = ((Binding)linker.requestBinding("com.aldero.toolkit.library.FolioOpenController", StackDownloadManager.class));
    this.field__notificationHelper = ((Binding)linker.requestBinding("com.aldero.toolkit.utils.NotificationHelper", StackDownloadManager.class));
    this.field__folioPreviewProvider = ((Binding)linker.requestBinding("com.aldero.toolkit.library.preview.FolioPreviewProvider", StackDownloadManager.class));
    this.field__bitmapFactory = ((Binding)linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", StackDownloadManager.class));
    this.field__settingsService = ((Binding)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", StackDownloadManager.class));
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Only the Context is needed to call the constructor; the other six are needed only once the
    // instance exists.
    getBindings.add(this.parameter_context);
    injectMembersBindings.add(this.field__executor);
    injectMembersBindings.add(this.field__folioOpenController);
    injectMembersBindings.add(this.field__notificationHelper);
    injectMembersBindings.add(this.field__folioPreviewProvider);
    injectMembersBindings.add(this.field__bitmapFactory);
    injectMembersBindings.add(this.field__settingsService);
  }
  
  @Override
  public StackDownloadManager get()
  {
    // Construction comes first because injectMembers needs an instance; the fields set during the
    // constructor are then overwritten with values from these bindings.
    StackDownloadManager manager = new StackDownloadManager((Context)this.parameter_context.get());
    injectMembers(manager);
    return manager;
  }
  
  @Override
  public void injectMembers(StackDownloadManager manager)
  {
    // These are package-private fields, so this adapter must stay in the manager's package.
    manager._executor = ((BackgroundExecutor)this.field__executor.get());
    manager._folioOpenController = ((FolioOpenController)this.field__folioOpenController.get());
    manager._notificationHelper = ((NotificationHelper)this.field__notificationHelper.get());
    manager._folioPreviewProvider = ((FolioPreviewProvider)this.field__folioPreviewProvider.get());
    manager._bitmapFactory = ((BitmapFactory)this.field__bitmapFactory.get());
    manager._settingsService = ((SettingsService)this.field__settingsService.get());
  }
}
