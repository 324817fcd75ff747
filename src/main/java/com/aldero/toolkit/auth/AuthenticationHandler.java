/*
 * Runs one sign-in attempt for an AuthenticationFragment. handleAuthentication validates the
 * input, shows progress, subscribes to the library model and asks the ISignInHandler to sign in.
 * When the model's current state-changing operation becomes a SignIn, a one-shot listener waits
 * for its work-done signal. On the UI thread, respondToAuthentication then closes the progress
 * dialog and either dismisses the sign-in dialog or shows an error. attach and detach add and
 * remove these listeners, and the fragment also calls them around pause and resume.
 */
package com.aldero.toolkit.auth;

import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.SignIn;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.signal.Signal;

import java.util.List;

//=============================================================================
public class AuthenticationHandler
{
  //---------------------------------------------------------------------------
  protected AuthenticationHandler(AuthenticationFragment frag, LibraryModel libraryModel, ISignInHandler signInHandler)
  {
    DpsLog.d(DpsLogCategory.AUTH_VIEW,"Now creating new handler.");
    // Only the fragment is checked; libraryModel and signInHandler are stored as given.
    if(frag == null)
    {
      throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
    }
    _authFragment = frag;
    _libraryModel = libraryModel;
    _signInHandler = signInHandler;
  }

  //---------------------------------------------------------------------------
  public void handleAuthentication()
  {
    // Old errors are cleared first so the checks below can show theirs, since showError writes
    // only into an empty message view.
    _authFragment.clearError();
    if(_authFragment.validateNetwork())
    {
      // && stops at the first failure, so with an empty auth ID the password is not checked and
      // only the auth ID error appears.
      if(_authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput())
      {
        _authFragment.showProgressDialog();
        // Subscribes before calling signIn so a model change raised during that call is still
        // seen.
        attach();
        _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
      }
    }
  }

  //---------------------------------------------------------------------------
  public void attach()
  {
    _libraryModel.getChangedSignal().add(_changeHandler);
    DpsLog.d(DpsLogCategory.AUTH_VIEW,"just attached handler");
  }

  //---------------------------------------------------------------------------
  public void detach()
  {
    DpsLog.d(DpsLogCategory.AUTH_VIEW,"now detaching handler");
    _libraryModel.getChangedSignal().remove(_changeHandler);
    // Also removes the work-done listener from the current SignIn, if there is one, so a result
    // that arrives while detached is ignored; onResume then checks the operation state itself.
    Operation op = _libraryModel.getCurrentStateChangingOperation();
    if(op instanceof SignIn)
    {
      ((SignIn)op).getWorkDoneSignal().remove(_signInDoneHandler);
    }
  }

  //---------------------------------------------------------------------------
  public void respondToAuthentication(Throwable e)
  {
    _authFragment.dismissDialog();
    // Success is judged by the model's signed-in state, not by e, so a null throwable still shows
    // the credentials error when the user is not signed in.
    if(_libraryModel.isSignedIn())
    {
      _authFragment.dismiss();
    }
    else if(e instanceof ViewerException && ((ViewerException) e).temporary)
    {
      //show server error
      _authFragment.showTransientError(_authFragment.getResources().getString(R.string.sign_in_server_error));
    }
    else
    {
      //show invalid credential error by default
      _authFragment.showTransientError(_authFragment.getResources().getString(R.string.sign_in_invalid_credentials));
    }
    detach();
  }

  //---------------------------------------------------------------------------
  private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
  {
    public void onDispatch(List<PropertyChange<LibraryModel>> changes)
    {
      for(PropertyChange<LibraryModel> change : changes)
      {
        // Reacts only to changes of currentStateChangingOperation; addOnce makes the done handler
        // run at most once per registration.
        if(change.getPropertyName().equals("currentStateChangingOperation"))
        {
          Operation op = _libraryModel.getCurrentStateChangingOperation();
          if(op instanceof SignIn)
          {
            ((SignIn)op).getWorkDoneSignal().addOnce(_signInDoneHandler);
          }
        }
      }
    }
  };

  //---------------------------------------------------------------------------
  private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
  {
    @Override
    public void onDispatch(Operation<Void> value)
    {
      final Throwable e = value.getThrowable();
      // The response touches views, so it is posted to the UI thread through the fragment's
      // activity.
      _authFragment.getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          respondToAuthentication(e);
        }
      });
    }
  };

  //====

  private final AuthenticationFragment _authFragment;
  private final LibraryModel _libraryModel;
  private final ISignInHandler _signInHandler;
}
