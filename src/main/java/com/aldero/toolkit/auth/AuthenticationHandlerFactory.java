/*
 * Singleton factory that builds an AuthenticationHandler for a given fragment and ISignInHandler,
 * adding the injected LibraryModel so callers do not need it.
 */
package com.aldero.toolkit.auth;

import com.aldero.toolkit.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

//=============================================================================
@Singleton
public class AuthenticationHandlerFactory
{
  //---------------------------------------------------------------------------
  @Inject
  public AuthenticationHandlerFactory()
  {

  }

  //---------------------------------------------------------------------------
  public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler verifier)
  {
    // _libraryModel is set by field injection after construction, so this must not be called
    // before injection; the handler constructor rejects a null fragment.
    return new AuthenticationHandler(fragment, _libraryModel, verifier);
  }

  //===

  @Inject
  LibraryModel _libraryModel;
}
