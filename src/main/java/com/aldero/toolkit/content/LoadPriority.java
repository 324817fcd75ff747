package com.aldero.toolkit.content;

import com.aldero.toolkit.content.delegates.IContentLifecycle;

/** Loading priorities, from most important to least important. */
public class LoadPriority implements Comparable<LoadPriority> {
  private final ContentType _contentType;
  private final IContentLifecycle.LifecycleState _lifecycleState;
  private final int _subPriority;

  /**
   * The constructor takes no null checks, yet compareTo reads the content type and lifecycle state
   * of both sides, so both must be non-null.
   */
  public LoadPriority(ContentType contentType,
                      IContentLifecycle.LifecycleState lifecycleState,
                      int subPriority) {
    _contentType = contentType;
    _lifecycleState = lifecycleState;
    _subPriority = subPriority;
  }

  /**
   * Compares two LoadPriority instances.
   * @return -1 if this has a higher load priority than o. This is specifically designed so that the highest priority of
   * the list is at position 0.
   */
  @Override
  public int compareTo(LoadPriority o) {
    if (o == null) {
      // A null priority sorts after this one.
      return -1;
    }

    // Put TILE_BACKGROUND at the start of the list.
    if (_contentType == ContentType.TILE_BACKGROUND) {
      if (o._contentType != ContentType.TILE_BACKGROUND) {
        return -1;
      }
    } else if (o._contentType == ContentType.TILE_BACKGROUND) {
      return 1;
    }

    // A higher lifecycle ordinal on the other side puts this one first. So lower ordinals sort
    // toward position 0 within the same background group.
    if (o._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
      return 1;
    } else if (o._lifecycleState.ordinal() == _lifecycleState.ordinal()) {
      // A smaller subPriority sorts first. Subtraction can overflow for values far apart, which is
      // why only its sign is used and not the raw difference.
      int cmp = this._subPriority - o._subPriority;
      if (cmp > 0) {
        return 1;
      } else if (cmp < 0) {
        return -1;
      }

      // Ties on lifecycle and subPriority are broken by content type in reverse enum order. For
      // example OVERLAY (2) against TILE_VIEWPORT (1) gives 1 - 2 = -1, so OVERLAY sorts first.
      return o._contentType.ordinal() - this._contentType.ordinal();
    }

    return -1;
  }

  public ContentType getContentType() {
    return _contentType;
  }

  public IContentLifecycle.LifecycleState getLifecycleState() {
    return _lifecycleState;
  }

  public int getSubPriority() {
    return _subPriority;
  }

  @Override
  public String toString() {
    return "content type:" + _contentType +
           ", lifecycle state:" + _lifecycleState +
           ", sub priority:" + _subPriority;
  }

  // Content type is an enumeration of all type of content.
  // The order of the enumeration is important and must not be changed.
  public enum ContentType {
    /**
     * compareTo uses these ordinals as tie-breakers, so reordering the constants changes the sort
     * order.
     */
    OVERLAY_VIEWPORT,
    TILE_VIEWPORT,
    OVERLAY,
    TILE_FOREGROUND,
    OVERLAY_BACKGROUND,
    TILE_BACKGROUND
  }
}
