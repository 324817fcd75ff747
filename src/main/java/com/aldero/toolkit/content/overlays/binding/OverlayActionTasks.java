package com.aldero.toolkit.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.analytics.UrlDestination;
import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.BaseOverlayAction;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OpenLinkAction;
import com.aldero.toolkit.foliomodel.OverlayAction;
import com.aldero.toolkit.foliomodel.OverlayActionGroup;
import com.aldero.toolkit.foliomodel.SleepOverlayAction;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Factory class for creating overlay actions that are delegated to an
 * {@link IOverlayActionTarget}
 */
public class OverlayActionTasks {

    /**
     * Factory method for creating an {@link Runnable} that will execute a given {@link BaseOverlayAction} instance.
     *
     * @param action  the action the task should execute
     * @param sender  the {@link IOverlayView} associated with the <code>binding</code>
     * @param bindingService the {@link OverlayBindingActionService}
     * @param forGroup if this action is description of a group action (parallel/sequence). Used for thread
     *                 synchronization.
     * @return the action task or <code>null</code> if asked to create unsupported action
     */
    private static Runnable internalCreateTaskForAction(
            final BaseOverlayAction action,
            final IOverlayView sender,
            final String overlayId,
            final OnEventOverlayBinding.Type event,
            final OverlayBindingActionService bindingService,
            boolean forGroup) {

        // Stays null for a group whose type is neither PARALLEL nor SEQUENCE and for unknown
        // action classes; callers must handle a null task.
        Runnable task = null;

        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;

            if (group.type == OverlayActionGroup.Type.PARALLEL) {

                // A null or empty action list still builds a ParallelActionTask; only exactly one
                // action is unwrapped, so a one-element parallel group runs without the background
                // executor.
                if (group.actions == null || group.actions.size() != 1) {
                    task = new ParallelActionTask(group, sender, overlayId, event, bindingService);
                } else {
                    // Handle single action as simple linear action
                    task = internalCreateTaskForAction(group.actions.get(0), sender, overlayId, event, bindingService, forGroup);
                }
            }  else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                // A sequence is never unwrapped; even one action runs through the loop logic and
                // blocking delegates.
                task = new SequenceActionTask(group, sender, overlayId, event, bindingService);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleep = (SleepOverlayAction) action;
            // A loopCount of zero or below counts as one pass, e.g. 200 ms with loopCount 3 sleeps
            // 600 ms, while 0 or -1 sleeps 200 ms. The product is int arithmetic and can overflow
            // for very large values.
            int loops = (sleep.loopCount > 0) ? sleep.loopCount : 1;
            task = new SleepActionTask(sleep.timeInMs * loops);
        } else if (action instanceof OpenLinkAction) {
            OpenLinkAction openLink = (OpenLinkAction) action;
            // Open-link tasks never use a delegate, so they do not block a sequence waiting for
            // the link to finish.
            task = new OpenLinkActionTask(openLink, overlayId);
        } else if (action instanceof OverlayAction) {
            // The check order matters: this branch must stay after the subclass checks, since it
            // would otherwise also take actions handled above if they extend OverlayAction.
            task = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
        }

        if (task == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ?
                    action.getClass().getName() : "null");
        }

        return task;
    }

    public static Runnable createTaskForAction(final BaseOverlayAction action,
                                               final IOverlayView sender,
                                               final String overlayId,
                                               final OnEventOverlayBinding.Type event,
                                               final OverlayBindingActionService bindingService) {
        // Top-level tasks are built with forGroup false, so their simple actions do not wait for
        // the target.
        return internalCreateTaskForAction(action, sender, overlayId, event, bindingService, false);
    }

    /**
     * Delegate interface that is used by the action tasks to communicate with the {@link IOverlayActionTarget}.
     * It provides synchronization between the {@link IOverlayActionTarget} executing the action
     * and the running task.
     */
    private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        /**
         * This method blocks the calling thread until the target notifies that it is done executing the action by
         * invoking the {@link IOverlayActionTarget.ExecutionDelegate#done()}
         */
        void await();

        /**
         * Checks if the delegate has been canceled by calling its {@link #cancel()} method.
         *
         * @return <code>true</code> if and only if the delegate has been canceled.
         */
        boolean isCanceled();
    }


    /**
     * A non-blocking delegate does not wait on execution of actions by the target [delegate].
     */
    private final static class NonBlockingDelegate implements ActionTaskDelegate {

        public NonBlockingDelegate() {
        }

        /**
         * Stub
         */
        @Override
        public void done() {
        }

        /**
         * Stub
         */
        @Override
        public void await() {
        }

        /**
         * Stub
         */
        @Override
        public void cancel() {
        }

        /**
         * Non-blocking delegate cannot be canceled
         */
        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * A blocking delegate waits on execution of actions by the target [delegate].
     */
    private final static class BlockingDelegate implements ActionTaskDelegate {

        /**
         * Written from the cancelling thread and read from the task thread, hence volatile.
         */
        private volatile boolean _canceled = false;

        /**
         * One count: the first done() or cancel() releases every waiter, and later calls have no
         * effect.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);

        public BlockingDelegate() {
        }

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                // Blocks indefinitely if the target never calls done() or cancel().
                _flag.await();
            } catch(InterruptedException e) {
                // Interruption is reported as cancellation so an enclosing sequence stops instead
                // of going on to the next action.
                throw new CancellationException();
            }
        }

        @Override
        synchronized public void cancel() {
            _canceled = true;
            // Releases a thread blocked in await(); the flag is set first so the woken task sees
            // it canceled.
            _flag.countDown();
        }

        @Override
        synchronized public boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Task that sleeps for the given time; an interruption cancels it.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // A negative time makes Thread.sleep throw IllegalArgumentException, which is not
                // caught here.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Task executed for open link action.
     */
    public static class OpenLinkActionTask implements Runnable {

        @Inject NavigationController _navigationController;

        @Inject TrackerService _trackerService;

        @Inject ExternalIntentHandler _externalIntentHandler;

        @Inject
        FileUtils _fileUtils;

        @Inject FolioViewModel _folioViewModel;

        @Inject ThreadUtils _threadUtils;

        private final Uri _uri;

        private final boolean _openInApp;

        private final boolean _requestConfirmation;

        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction openLinkAction, String overlayId) {
            // Injection must happen first, because the path rewrite below uses the injected file
            // utilities and view model.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (openLinkAction.uri != null && openLinkAction.uri.getScheme() == null) {
                File htmlResourceFolder = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(openLinkAction.uri.getPath().replaceFirst("HTMLResources",
                        "file://" + htmlResourceFolder.getAbsolutePath()));
            } else {
                _uri = openLinkAction.uri;
            }
            _openInApp = openLinkAction.openInApp;
            _requestConfirmation = openLinkAction.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            // All link handling, including the dialog, runs on the UI thread, so run() returns at
            // once.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also reached when the rewritten path had no "HTMLResources" and so still has
                    // no scheme, and when the uri is null.
                    if (_uri == null || _uri.getScheme() == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                        return;
                    }
                    // navto and goto uris are tracked and navigated to directly, without the
                    // confirmation dialog.
                    if (_uri.getScheme().equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                        return;
                    }
                    if (_uri.getScheme().equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                        return;
                    }
                    _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                    if (UriUtils.isHttpUri(_uri)) {
                        _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                                _overlayId, OverlayType.HYPERLINK);
                    }
                    // In-app links and links that do not ask for confirmation open at once; the
                    // rest need the user to confirm.
                    if (_openInApp || !_requestConfirmation) {
                        openUri();
                    } else {
                        Activity currentActivity = MainApplication.getCurrentActivity();
                        // With no visible activity the link is dropped even though the overlay
                        // start was already tracked.
                        if (currentActivity == null) {
                            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(R.string.external_links_dialog_title);
                        builder.setMessage(R.string.external_links_dialog_text);
                        builder.setPositiveButton(R.string.external_links_dialog_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openUri();
                            }
                        });
                        // The negative button just closes the dialog.
                        builder.setNegativeButton(R.string.external_links_dialog_no, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }

        private void openUri() {
            _navigationController.handleUri(_uri, _openInApp);
        }
    }

    /**
     * Task executed for simple overlay actions; the action is delegated to the resolved
     * {@link IOverlayActionTarget}.
     */
    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayBindingActionService _bindingService;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            // A missing target skips the action silently and does not fail the enclosing group.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {

            final ActionTaskDelegate delegate;

            // Group members block until the target reports done, so a sequence advances only after
            // each action finishes.
            if (_forGroup) {
                // In a group actions are blocking
                delegate = new BlockingDelegate();
            } else {
                // Standalone actions are non-blocking
                delegate = new NonBlockingDelegate();
            }

            target.executeAction(_action, delegate, _event);

            // For a non-blocking delegate this returns at once and isCanceled is always false.
            delegate.await();

            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;
            // An explicit target id is looked up in the sender's article; without an article or
            // target id the sender itself is used if it can take actions.
            if (_sender.getArticle() != null && _action.target != null) {
                // Try to resolve overlay for id
                View overlay = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (overlay instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) overlay;
                }
            } else if(_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }
            return target;
        }
    }

    /**
     * Task executed for a parallel group of actions
     *
     * The actions in a parallel group are started on the background executor.
     *
     * The group is started for the number of loops specified by the group,
     * or endlessly if that number is negative.
     */
    public static class ParallelActionTask implements Runnable {

        @Inject BackgroundExecutor _backgroundExecutor;

        private final OverlayActionGroup _group;

        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        ParallelActionTask(OverlayActionGroup group,
                                IOverlayView sender,
                                final String overlayId,
                                final OnEventOverlayBinding.Type event,
                                OverlayBindingActionService bindingService) {
            // Injection must happen before run(), which uses the executor.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            // Child tasks are built once and reused on every loop. A null action list throws here.
            for (BaseOverlayAction action : _group.actions) {
                // Children are built with forGroup true, so simple actions block their own
                // executor thread, not this one.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {

            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount schedules the actions endlessly, starting each pass only
                    // after the previous one has finished; it never returns unless interrupted. A
                    // loopCount of zero runs nothing.
                    if (_group.loopCount < 0) {
                        while(true) {
                            runActionsAndWait();
                        }
                    } else {
                        for (int i=_group.loopCount; i>0; i--) {
                            runActions();
                        }
                    }
                } catch(CancellationException e) {
                    // Only raised when interrupted while waiting for a pass of an endless loop.
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Starts all actions on the background executor and waits until all of them have finished.
         */
        private void runActionsAndWait() throws CancellationException {
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            finished.countDown();
                        }
                    }
                });
            }
            try {
                finished.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        /**
         * Starts all actions on the background executor without waiting for them.
         */
        private void runActions() throws CancellationException {
            for (final Runnable task : _tasks) {
                // Each loop submits every child again without waiting for the previous ones, so
                // several loops can run at the same time.
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                });
            }
        }
    }

    /**
     * Task executed for a sequential group of actions
     *
     * The group is looped for a number of times specified by the group.
     */
    private static class SequenceActionTask implements Runnable {

        private final OverlayActionGroup _group;

        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        SequenceActionTask(OverlayActionGroup group,
                           IOverlayView sender,
                           final String overlayId,
                           final OnEventOverlayBinding.Type event,
                           OverlayBindingActionService bindingService) {
            _group = group;
            // Unsupported actions are left out; a group with no supported action only logs.
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {

            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a child throws CancellationException;
                    // zero runs nothing.
                    if (_group.loopCount < 0) {
                        while(true) {
                            runActions();
                        }
                    } else {
                        for (int i=_group.loopCount; i>0; i--) {
                            runActions();
                        }
                    }
                } catch(CancellationException e) {
                    // A canceled action ends the sequence
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (final Runnable task : _tasks) {
                // Runs on the calling thread, one after another; a CancellationException from a
                // child stops the rest of this pass and all later loops.
                task.run();
            }
        }
    }
}
