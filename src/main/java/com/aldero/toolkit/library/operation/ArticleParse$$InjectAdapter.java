/*
 * Dagger binding that only injects members of ArticleParse; with a null provide key the graph
 * never constructs it, so callers build it with an Article and a binding flag and then inject it.
 * attach requests the five field bindings plus Operation's members binding. injectMembers fills
 * the five fields, then hands the object to that supertype binding so the fields ArticleParse
 * inherits are injected as well.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.foliomodel.parser.FolioXmlReader;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleParse$$InjectAdapter() {
    // A null provide key and a false singleton flag limit this binding to member injection.
    super(null, "members/com.aldero.toolkit.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.aldero.toolkit.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.aldero.toolkit.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.aldero.toolkit.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.aldero.toolkit.logging.LoggingService", ArticleParse.class);
    // Keyed by Operation's members key, so it injects the superclass's fields rather than
    // providing an Operation.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    // Listing the supertype here makes the linker resolve it before injectMembers delegates to it.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Superclass fields are filled last, after this class's own five.
    supertype.injectMembers(object);
  }
}
