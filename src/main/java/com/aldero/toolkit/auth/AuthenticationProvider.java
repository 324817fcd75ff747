/*
 * Contract for an authentication backend: query the current state, authenticate with provider and
 * credential strings, log out, and observe authentication changes through a Signal.
 */
package com.aldero.toolkit.auth;

import com.aldero.toolkit.signal.Signal;

//============================================================================
public interface AuthenticationProvider
{
  boolean isAuthenticated();

  /**
   * Returns a boolean and may throw any Exception, so callers have to handle both outcomes.
   */
  boolean authenticate(String provider, String credentials, String extraCredentials) throws Exception;

  void logout();

  Signal<Boolean> getAuthenticationChangedSignal();
}
