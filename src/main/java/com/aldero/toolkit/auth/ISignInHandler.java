package com.aldero.toolkit.auth;

import com.aldero.toolkit.library.operation.SignIn;

/**
 * Interface which enables a simple way to authenticate against a server.  Implementers will take
 * the values provided for a username and password, try to authenticate against an external service,
 * and return a SignIn Operation which will indicate the success or failure of the authentication process.
 */
public interface ISignInHandler {
    
    /**
     * Signs in using the defined external auth system.
     * 
     * @param userName The username of the user
     * @param password The password of the user
     * 
     * @return SignIn operation which contains information about the results of the authentication call.
     */
    public SignIn signIn(String userName, String password);
}
