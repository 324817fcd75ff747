/*
 * Singleton factory, injected into AuthenticationFragment, that returns a fresh AuthProgressDialog
 * on each call; the caller attaches its fragment and shows it.
 */
package com.aldero.toolkit.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

//=============================================================================
@Singleton
public class AuthProgressDialogFactory
{
  //---------------------------------------------------------------------------
  @Inject
  public AuthProgressDialogFactory()
  {

  }

  //---------------------------------------------------------------------------
  public AuthProgressDialog createAuthProgressDialog()
  {
    // Returns a new, unattached dialog; showProgressDialog sets the fragment and shows it under
    // its tag.
    return new AuthProgressDialog();
  }

}
