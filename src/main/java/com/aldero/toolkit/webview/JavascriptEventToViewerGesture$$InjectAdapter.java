/*
 * Dagger members-only binding that sets the central gesture detector on an existing
 * JavascriptEventToViewerGesture. There is no Provider, because the class's constructor needs a
 * web view argument that the graph cannot supply. attach must resolve the detector binding before
 * injectMembers reads it.
 */
package com.aldero.toolkit.webview;

import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means the graph can only inject this type and can never construct it.
    super(null, "members/com.aldero.toolkit.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // Assigns the detector instance the graph currently provides for that key.
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}
