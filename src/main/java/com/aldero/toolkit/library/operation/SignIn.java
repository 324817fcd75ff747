package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * this operation signs in through the authentication provider. It is owned by the
 * LibraryModel.
 */
public class SignIn extends Operation<Void> {
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;

    private String _username;
    private String _password;
    private String _token; //token passed on to the authentication provider

    /**
     * constructor
     *
     * @param username the user name to sign in with
     * @param password the password to sign in with
     * @param token the token to authorize with
     */
    protected SignIn(String username, String password, String token) {
        // Passwords and tokens are held only for the single doWork() call.
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Sign-in can be cancelled while it runs.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();//MUST call super
        // Set here and not in the constructor, because _libraryModel is an injected field and is
        // still null while the constructor runs.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Any exception from the provider propagates out of doWork() unchanged.
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
