/*
 * Supplies RendererFactory instances to Dagger's object graph: attach() asks the Linker for one
 * binding per dependency, keyed by its type name, getDependencies() reports them, and get() builds
 * the factory and then fills its injected fields. attach() must run before get() or
 * injectMembers(), because every binding field stays null until then. The executor goes in through
 * the constructor, while the PDF manager, view utils, bitmap factory, thread utils and file utils
 * are set on fields afterwards.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link com.aldero.toolkit.content.RendererFactory}'s constructor and members.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements MembersInjector<RendererFactory>, Provider<RendererFactory> {

  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<BackgroundExecutor> executorBinding;
  
  public RendererFactory$$InjectAdapter() {
	  // The first key is used for provision and the second for members injection; true marks the
	  // binding as a singleton, matching the @Singleton annotation on RendererFactory.
	  super("com.aldero.toolkit.content.RendererFactory", "members/com.aldero.toolkit.content.RendererFactory", 
	  						true, RendererFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", 
                					RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.aldero.toolkit.pdf.PdfManager", 
    							RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", 
    							RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", 
    							RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", 
    							RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", 
    							RendererFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is reported among the get bindings because the constructor needs it; the other
    // five are field dependencies, used only by injectMembers().
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  @Override public RendererFactory get() {
	// The constructor runs first, so its schedulers exist before the fields are set; any code in
	// the constructor therefore sees the injected fields still null.
	RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RendererFactory object) {
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
