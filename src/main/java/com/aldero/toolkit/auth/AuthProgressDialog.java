/*
 * Shows an indeterminate, cancelable progress dialog while sign-in runs. When the user cancels it,
 * it calls back into the AuthenticationFragment given through setAuthFragment, so that fragment
 * can detach its handler and clear its progress flag. The fragment has to be set before any cancel
 * can happen.
 */
package com.aldero.toolkit.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.aldero.toolkit.R;

//=============================================================================
public class AuthProgressDialog extends DialogFragment
{
  //---------------------------------------------------------------------------
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // create a dialog with a progressbar
    ProgressDialog progress = new ProgressDialog(getActivity());
    progress.setMessage(getResources().getString(R.string.auth_progress_message));
    progress.setIndeterminate(true);
    // Cancelable, so the back key can close it, and that path goes through onCancel.
    progress.setCancelable(true);
    return progress;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    _fragment.cleanupAfterDialog();
  }

  public void setAuthFragment(AuthenticationFragment frag)
  {
    _fragment = frag;
  }

  /**
   * Held only as a plain field, so it does not survive recreation; AuthenticationFragment.onResume
   * sets it again on the restored dialog.
   */
  private AuthenticationFragment _fragment = null;

}
