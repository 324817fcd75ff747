package com.aldero.toolkit.content;

/**
 * Callbacks for content entering or leaving the screen, for example content that
 * needs to be paused or stopped when out of view.
 */
public interface OnImmediateScreenChangeListener {
  /** Called when the content enters the screen. */
  void onImmediateScreenEnter();

  /** Called when the content exits the screen. */
  void onImmediateScreenExit();
}
