/*
 * Keeps a registry of overlay views keyed by article and overlay id, and wires the bindings
 * declared in overlay data between those views. A match binding listens to the target's property
 * changes and tells the bound view whether a value matched. An on-event binding listens to the
 * target's events and schedules the bound overlay's action on a task scheduler. If a binding's
 * target is not registered yet, the binding is parked as a pending hookup and wired when that
 * target registers. Changing the folio, or destroying a FolioActivity, clears all of this state.
 * Pausing cancels queued tasks and blocks new scheduling until resume.
 */
package com.aldero.toolkit.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.BaseOverlayAction;
import com.aldero.toolkit.foliomodel.BindableOverlay;
import com.aldero.toolkit.foliomodel.IOverlayBinding;
import com.aldero.toolkit.foliomodel.MatchOverlayBinding;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayBindingActionService
{

    private Folio _currentFolio;
    /**
     * Registered views by key. The key value comes from makeId, for example "btn@3".
     */
    private Map<OverlayHashKey, IOverlayView> _overlays;
    /**
     * Maps a target key that is not yet registered to the source views whose bindings wait on it.
     * hookupListeners drains an entry when that target registers.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups;
    /**
     * Event handlers recorded per target key. This map only tracks them; removeListeners detaches
     * handlers by clearing the signals themselves.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers;
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers;
    /**
     * Read and written only while holding the _taskScheduler lock, so a pause's cancelAll and a
     * schedule cannot interleave.
     */
    private boolean _isActivityInForeground;
    private final OverlayActionTaskScheduler _taskScheduler;
    @Inject ActivityLifecycleService _activityLifecycleService;

    OverlayBindingActionService(OverlayActionTaskScheduler scheduler)
    {
        _overlays = new HashMap<OverlayHashKey, IOverlayView>();
        _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
        _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
        _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
        _isActivityInForeground = true;

        // Injection must come before the signal subscriptions below, because
        // _activityLifecycleService is field-injected and is still null until this call. The
        // handler fields are already set, since field initializers run before this constructor
        // body.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _taskScheduler = scheduler;
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor)
    {
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Compares by reference, so passing the same folio again keeps all registrations. Passing any
     * other folio, including null, resets them.
     */
    public void setCurrentFolio(Folio folio)
    {
        if ( folio != _currentFolio )
        {
            _currentFolio = folio;
            reset();
        }
    }

    /**
     * Views that are not IOverlayView are ignored with a warning. A key already present is
     * ignored, so the first registered view wins. A null targetId makes hookupListeners process
     * every binding of the overlay. It also wires any sources that were waiting on this overlay.
     */
    public void registerOverlay(Article article, Overlay overlay, final View view)
    {
        if ( view instanceof IOverlayView )
        {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            if ( !_overlays.containsKey(key) )
            {
                IOverlayView overlayView = (IOverlayView)view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, (IOverlayView)view);
                hookupListeners(article, overlayView, null);
                if ( overlayView instanceof IBindableOverlayView )
                    ((IBindableOverlayView)overlayView).registerChildrenForBinding(this);
            }
            else
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // The view may be null if it was never registered. In that case removeListeners and the
        // instanceof check both do nothing.
        IOverlayView overlayView = _overlays.remove(key);
        removeListeners(overlayView);
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);
        if ( overlayView != null && overlayView instanceof IBindableOverlayView )
            ((IBindableOverlayView)overlayView).unregisterChildrenForBinding(this);
    }

    /**
     * Tasks are cancelled first so that no queued action runs against views being dropped.
     * Listeners are removed before the map is cleared, because clearing it loses the references
     * needed to detach them.
     */
    public void reset()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        _taskScheduler.cancelAll();
        for ( IOverlayView v : _overlays.values() )
            removeListeners(v);
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /**
     * Returns null both when no view is registered under the key and when the registered view is
     * not an Android View.
     */
    public synchronized View getOverlayById(Article article, String id)
    {
        OverlayHashKey key = new OverlayHashKey(article, id);
        IOverlayView overlay = _overlays.get(key);
        return overlay instanceof View ? (View)overlay : null;
    }

    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type eventType, String overlayId)
    {
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
    }

    /**
     * Runs under the same lock as the pause and resume handlers. A task scheduled after a pause is
     * therefore refused rather than slipping past cancelAll.
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView view, Article article,
                               Overlay overlay, OnEventOverlayBinding.Type eventType)
    {
        synchronized ( _taskScheduler )
        {
            if ( !_isActivityInForeground )
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            }
            else
            {
                String overlayId = overlay.id;
                // A null runnable means the action produced no task, and nothing is scheduled.
                Runnable actionRunnable = OverlayActionTasks.createTaskForAction(action, view, overlayId, eventType, this);
                if ( actionRunnable != null )
                {
                    String id = makeId(article, overlayId);
                    // Cancels earlier tasks for this overlay and article, whatever their event
                    // type, before queuing this one. Only the latest action per overlay stays
                    // pending.
                    _taskScheduler.cancelTasksById(id);
                    _taskScheduler.schedule(actionRunnable, id, eventType);
                }
            }
        }
    }

    /**
     * Only FolioActivity lifecycle events matter here. Any other activity pausing leaves
     * scheduling untouched.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if ( activity instanceof FolioActivity )
            {
                synchronized ( _taskScheduler )
                {
                    _isActivityInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * Destroying the FolioActivity drops all registrations, handlers and pending hookups through
     * reset.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if ( activity instanceof FolioActivity )
                reset();
        }
    };

    /**
     * Resuming only re-enables scheduling. Tasks cancelled on pause are not restored.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if ( activity instanceof FolioActivity )
            {
                synchronized ( _taskScheduler )
                {
                    _isActivityInForeground = true;
                }
            }
        }
    };

    /**
     * removeAll clears every listener on both signals, including handlers added for bindings from
     * other overlays that target this view. Non-bindable views carry no listeners and are skipped.
     */
    private void removeListeners(IOverlayView overlayView)
    {
        if ( overlayView instanceof IBindableOverlayView )
        {
            IBindableOverlayView bindable = (IBindableOverlayView)overlayView;
            bindable.getEventSignal().removeAll();
            bindable.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Appends to the list for the target key without checking for duplicates. Registering the same
     * handler twice records it twice.
     */
    private void registerEventHandler(Article article, String overlayId,
                                      Signal.Handler<IBindableOverlayView.Event> handler)
    {
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if ( handlers == null )
        {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    private void registerChangeHandler(Article article, Overlay overlay,
                                       Signal.Handler<IBindableOverlayView.PropertyChange> handler)
    {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if ( handlers == null )
        {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(handler);
    }

    /**
     * Pending sets are HashSets, so a source waiting on the same target through several bindings
     * appears once. hookupListeners then re-processes all of that source's bindings for that
     * target.
     */
    private void addPendingHookup(Article article, String id, IOverlayView bindingSource)
    {
        OverlayHashKey key = new OverlayHashKey(article, id);
        Set<IOverlayView> pendingSet = _pendingHookups.get(key);
        if ( pendingSet == null )
        {
            pendingSet = new HashSet<IOverlayView>();
            _pendingHookups.put(key, pendingSet);
        }
        pendingSet.add(bindingSource);
    }

    /**
     * targetId selects which bindings to process: null means all of them, and an id means only
     * bindings aimed at that overlay. For example, A binds to B and registers first, so B is
     * missing and pending[B] becomes {A}. When B registers, this method handles B's own bindings,
     * removes pending[B] and calls itself for A with targetId "B". That wires A's bindings to B
     * now that B is in the map.
     */
    private void hookupListeners(final Article article, final IOverlayView overlayView, String targetId)
    {
        Overlay data = overlayView.getData();
        String overlayId = data.id;

        if ( data instanceof BindableOverlay )
        {
            BindableOverlay bindable = (BindableOverlay)data;
            if ( bindable.bindings != null )
            {
                for ( IOverlayBinding binding : bindable.bindings )
                    processBinding(article, binding, overlayView, targetId);
            }
        }

        // remove rather than get, so each waiting set is drained once and a later re-registration
        // does not repeat the hookups.
        Set<IOverlayView> pending = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        if ( pending != null )
            for ( IOverlayView overlay : pending )
                hookupListeners(article, overlay, overlayId);
    }

    private void processBinding(final Article article, IOverlayBinding binding,
                                final IOverlayView boundOverlayView, String thisOverlayId)
    {
        if ( binding instanceof MatchOverlayBinding )
        {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
            // A null thisOverlayId means first registration, so every binding is processed.
            // Otherwise only bindings whose target equals the newly registered id are processed. A
            // binding with a null target is never processed on a rehook, since equals(null) is
            // false.
            if ( thisOverlayId == null || thisOverlayId.equals(matchBinding.target) )
            {
                // A null target means the binding observes the bound overlay itself.
                IOverlayView targetOverlayView = matchBinding.target != null ?
                        _overlays.get(new OverlayHashKey(article, matchBinding.target)) : boundOverlayView;
                if ( targetOverlayView != null )
                {
                    // If either view is not bindable, the binding is dropped without logging.
                    if ( targetOverlayView instanceof IBindableOverlayView && boundOverlayView instanceof IBindableOverlayView )
                    {
                        final IBindableOverlayView bindableTarget = (IBindableOverlayView)targetOverlayView;
                        final IBindableOverlayView boundView =
                                (IBindableOverlayView)boundOverlayView;

                        Signal.Handler<IBindableOverlayView.PropertyChange> handler =
                                new Signal.Handler<IBindableOverlayView.PropertyChange>()
                        {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange propertyChange)
                            {
                                // A change to another attribute is ignored. For a matching
                                // attribute, handleMatch receives true only when the new value
                                // equals valueToMatch.
                                if (matchBinding.attributeToMatch.equals(propertyChange.name)) {
                                    if (matchBinding.valueToMatch != null) {
                                        boundView.handleMatch(matchBinding,
                                                matchBinding.valueToMatch.equals(propertyChange.value));
                                    }
                                    else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };
                        // Recorded under the target's key, the overlay whose signal carries the
                        // handler, and not under the bound overlay.
                        registerChangeHandler(article, targetOverlayView.getData(), handler);
                        bindableTarget.getPropertyChangeSignal().add(handler);
                    }
                }
                else
                {
                    // A missing target defers the binding. It is retried when an overlay with
                    // matchBinding.target's id registers in this article.
                    addPendingHookup(article, matchBinding.target, boundOverlayView);
                }
            }
        }
        else if ( binding instanceof OnEventOverlayBinding )
        {
            OnEventOverlayBinding onEventBinding = (OnEventOverlayBinding)binding;
            if ( thisOverlayId == null || thisOverlayId.equals(onEventBinding.target) )
            {
                IOverlayView targetOverlayView = onEventBinding.target != null ?
                        _overlays.get(new OverlayHashKey(article, onEventBinding.target)) : boundOverlayView;
                if ( targetOverlayView != null  )
                {
                    addEventHandler(article, targetOverlayView, boundOverlayView, onEventBinding);
                }
                else
                {
                    addPendingHookup(article, onEventBinding.target, boundOverlayView);
                }
            }
        }
    }

    /**
     * overlayView is the overlay whose events are observed, and boundView is the one whose action
     * runs. A target that is not bindable gets no handler and no log.
     */
    private void addEventHandler(final Article article, IOverlayView overlayView, final IOverlayView boundView,
                                 final OnEventOverlayBinding binding)
    {
        if ( overlayView instanceof IBindableOverlayView )
        {
            IBindableOverlayView bindableOverlayView = (IBindableOverlayView)overlayView;
            Signal.Handler<IBindableOverlayView.Event> handler = new Signal.Handler<IBindableOverlayView.Event>()
            {
                @Override
                public void onDispatch(IBindableOverlayView.Event event)
                {
                    // The bound overlay's data is read at dispatch time, not when the handler is
                    // created. The action is scheduled only for events whose type equals the
                    // binding's type.
                    Overlay overlay = boundView.getData();
                    if ( binding.type == event.type )
                        scheduleAction(binding.action, boundView, article, overlay, event.type);
                }
            };
            bindableOverlayView.getEventSignal().add(handler);
            registerEventHandler(article, overlayView.getData().id, handler);
        }
    }

    /**
     * Builds "id@index", for example overlay "slide" in the article at index 2 gives "slide@2". A
     * null overlayId gives "null@2".
     */
    static String makeId(Article article, String overlayId)
    {
        return overlayId + "@" + article.getIndex();
    }

    /**
     * Equality and hashing depend only on the makeId string. A key built from an Overlay and a key
     * built from its id string are therefore interchangeable in the maps.
     */
    public static class OverlayHashKey
    {

        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay)
        {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId)
        {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode()
        {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object another)
        {
            return another instanceof OverlayHashKey ? _key.equals(((OverlayHashKey)another)._key) : false;
        }

        @Override
        public String toString()
        {
            return _key;
        }

    }

}
