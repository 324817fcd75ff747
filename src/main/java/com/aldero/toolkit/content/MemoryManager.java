package com.aldero.toolkit.content;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Estimates the memory reserved by loaded content against a share of the device's max memory,
 * and shrinks the loading windows when content runs out of memory.
 */
@Singleton
public class MemoryManager {
  private boolean _memoryUpdateActive = false;
  // 40% of the max device memory is used as the reserve limit.
  private final int _maxDeviceMemory;
  private final int _maxReservedMemory;
  private boolean _loadWindowsDecreased = false;
  private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
  private int _reservedMemory = 0;
  private boolean _inViewContentCanFit = true;
  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  ThreadUtils _threadUtils;
  private final Set<Object> _outOfMemoryContent = new HashSet<>();

  @Inject
  public MemoryManager(SignalFactory signalFactory) {
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _invalidateReservedMemorySignal = signalFactory.createSignal();

    // getMaxMemory is scaled to bytes as a long. For example 256 becomes 268,435,456, and the int
    // field is capped at Integer.MAX_VALUE.
    long maxDeviceMemoryBytes = _deviceUtils.getMaxMemory() * 1024L * 1024L;
    _maxDeviceMemory = (int) Math.min(Integer.MAX_VALUE, maxDeviceMemoryBytes);
    // For example 256 MB gives a limit of 107,374,182 bytes.
    _maxReservedMemory = (int)(maxDeviceMemoryBytes * 0.4f);
  }

  public Signal<Void> getInvalidateReservedMemorySignal() {
    return _invalidateReservedMemorySignal;
  }

  /**
   * Pass start and end are synchronized, but addContent and removeContent are not. Callers must
   * keep one pass on one thread.
   */
  public synchronized void startMemoryPass() {
    if (_memoryUpdateActive) {
      throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
    }

    // Reset the estimates every time we start the update.
    // Carry over the loadWindows decreased variable.
    DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

    // Each pass rebuilds the estimate from zero. _loadWindowsDecreased deliberately carries over
    // between passes.
    _reservedMemory = 0;
    _inViewContentCanFit = true;
    _memoryUpdateActive = true;
  }

  public boolean addContent(IContent addContent, WindowLocation newWindow,
                            IContentLifecycle.LifecycleState lifecycleState) {
    // Once IN_VIEW content overflows, only more IN_VIEW content may be added in this pass.
    if (!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW) {
      throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
    }

    int addEstimate = addContent.getMemoryEstimate(lifecycleState);
    // The estimate is added even when it does not fit. The caller must call removeContent for
    // rejected content to undo it.
    _reservedMemory += addEstimate;
    boolean result = false;

    DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d",
        _reservedMemory, _maxReservedMemory, newWindow, lifecycleState,
        addContent.getClass().getSimpleName(), addEstimate);

    if (_reservedMemory > _maxReservedMemory) {
      // If the content can't fit and is IN_VIEW, we can suggest to reset the loading windows.
      if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
        // Overflow only blocks the rest of the pass when it comes from IN_VIEW content. Lower
        // states just return false.
        _inViewContentCanFit = false;
      }

      // Still false.
    } else {
      result = true;
    }

    return result;
  }

  public void removeContent(IContent addContent, WindowLocation newWindow,
                            IContentLifecycle.LifecycleState lifecycleState) {
    // The lifecycle state must match the one passed to addContent, or the estimate will not cancel
    // out.
    int removeEstimate = addContent.getMemoryEstimate(lifecycleState);
    _reservedMemory -= removeEstimate;

    DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d",
        _reservedMemory, _maxReservedMemory, newWindow, lifecycleState,
        addContent.getClass().getSimpleName(), removeEstimate);
  }

  public synchronized void endMemoryPass() {
    if (!_memoryUpdateActive) {
      throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
    }

    DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d",
        _reservedMemory, _maxReservedMemory);

    _memoryUpdateActive = false;
  }

  public synchronized boolean isMemoryPassActive() {
    return _memoryUpdateActive;
  }

  public synchronized void onOutOfMemory(Object victim, IContentLifecycle.LifecycleState lifecycleState) {
    // Each object triggers handling only once until the windows are invalidated, so repeated
    // errors from one item cannot stack retries.
    if (_outOfMemoryContent.contains(victim)) {
      DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring " +
          "because we already receive an out of memory for this content.", lifecycleState, victim);
      return;
    }

    _outOfMemoryContent.add(victim);

    if (!_loadWindowsDecreased) {
      // If we receive OutOfMemory once, the loading windows should be as small as possible.
      _loadWindowsDecreased = true;
      DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s." +
          " Decreasing the loading windows.", lifecycleState, victim);

      // Set the LifecycleState of every window except IN_VIEW to OUTSIDE.
      for (WindowLocation window : WindowLocation.values()) {
        // Note: IN_VIEW content should NEVER have LifecycleState.OUTSIDE.
        if (window != WindowLocation.IN_VIEW) {
          // This changes the shared WindowLocation constants globally, and they stay shrunk until
          // onLifecycleWindowsInvalidated resets them.
          window.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
        }
      }

      _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    } else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
      // If we still get OutOfMemory, wait three seconds and invalidate the reserved memory.
      DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s." +
          " Retrying load in %d milliseconds.", lifecycleState, victim.getClass().getSimpleName(), 3000);

      // After the windows are already reduced, only IN_VIEW failures retry, with a 3 second delay
      // so the retry does not spin.
      _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
    } else {
      DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring " +
          "because not IN_VIEW", lifecycleState, victim);
    }
  }

  public synchronized void onLifecycleWindowsInvalidated() {
    // Reset the loading windows.
    for (WindowLocation window : WindowLocation.values()) {
      window.reset();
    }

    _loadWindowsDecreased = false;
    // Clearing the set lets content that failed earlier report out of memory again.
    _outOfMemoryContent.clear();
    _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
  }

  private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
    @Override
    public void run() {
      // The signal always dispatches on the UI thread, via postOnUiThread.
      _invalidateReservedMemorySignal.dispatch(null);
    }
  };
}
