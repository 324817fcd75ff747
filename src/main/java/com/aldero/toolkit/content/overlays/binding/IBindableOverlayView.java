package com.aldero.toolkit.content.overlays.binding;

import com.aldero.toolkit.content.overlays.IOverlayView;
import com.aldero.toolkit.foliomodel.MatchOverlayBinding;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.signal.Signal;

/**
 * Describes a view which will trigger actions from an OverlayBinding
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * Payload of the event signal: the view that fired and which binding event type occurred.
     */
    final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }
    
    /**
     * Payload of the property change signal; name and value are carried as strings.
     */
    final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }
    
    /** Dispatched after an event fires */
    Signal<Event> getEventSignal();
    
    /** Dispatched after a property changes */
    Signal<PropertyChange> getPropertyChangeSignal();
    
    /**
     * Called after a view recieves a message (any message) and determines
     * if the payload matches the match of a binding
     */
    void handleMatch(MatchOverlayBinding binding, boolean pass);
    
    /** Register bindable children as sources for events and property changes */
    void registerChildrenForBinding(OverlayBindingActionService service);
    
    /** Unregister bindable children as sources for events and property changes */
    void unregisterChildrenForBinding(OverlayBindingActionService service);
}
