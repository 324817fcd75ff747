/*
 * Supplies MemoryManager instances to a Dagger object graph. SignalFactory goes into getBindings
 * because get passes it to the constructor. DeviceUtils and ThreadUtils are member-injection
 * dependencies that are set afterwards. attach must run before get or injectMembers, since both
 * read the bindings it stores.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MemoryManager}. This is a singleton.
 */
public final class MemoryManager$$InjectAdapter
    extends Binding<MemoryManager>
    implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;

  public MemoryManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton.
    super("com.aldero.toolkit.content.MemoryManager", "members/com.aldero.toolkit.content.MemoryManager", true, MemoryManager.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override public MemoryManager get() {
    // The constructor already reads DeviceUtils to size its memory limits, so it relies on its own
    // application-graph injection; the assignments in injectMembers come later.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
