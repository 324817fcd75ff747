package com.aldero.toolkit.signal;

/**
 * <p>
 * An object that is dispatched through a {@link Signal} to listeners that
 * provides relevant data along with the sender of the signal.
 * </p>
 */
public class SignalMessage<T> {

  /**
   * The data associated with the message
   */
  private T _data;

  /**
   * The object responsible for dispatching the signal
   */
  private Object _sender;

  /**
   * Constructs a SignalMessage with the specified data from the specified
   * sender
   */
  public SignalMessage(T data, Object sender) {
    // Either argument may be null; nothing here checks them.
    _data = data;
    _sender = sender;
  }

  /**
   * Returns the data associated with the message
   */
  public T getData() {
    return _data;
  }

  /**
   * Returns the object that dispatched the message
   */
  public Object getSender() {
    return _sender;
  }

}
