/*
 * Keeps the device's entitlement session in memory: the server-issued ticket, the logged-in flag,
 * the auth token and the login name. Each value is mirrored into one private SharedPreferences
 * file, and the session is exchanged with the entitlement server over HTTP to register the device,
 * log in and out, post purchase receipts and fetch entitlements. getTicket is the hub: it loads or
 * obtains a ticket and then carries out any reregister, logout or authenticate request that was
 * queued, and each queue flag is persisted. Server replies that carry a ticket go through
 * updateFromTicketResponse, which stores the ticket and the logged-in state and fires the
 * authentication signal on change. Cached fields start null and are filled lazily from preferences
 * on first read.
 */
package com.aldero.toolkit.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.exceptions.EntitlementException;
import com.aldero.toolkit.entitlement.exceptions.EntitlementsRetrievalException;
import com.aldero.toolkit.library.model.Marketplace;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.purchasing.Receipt;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.SharedPreferencesFactory;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance per object graph, so the in-memory caches and the persisted preferences are read
 * and written through a single object.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * Set by the injection adapter only after the constructor returns, so none of these may be
     * used from the constructor or from the background task it starts.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntitlementXmlParser _xmlParser;
    @Inject DeviceUtils _deviceUtils;
    @Inject DirectEntitlementService _directEntitlementService;
    @Inject LoggingService _loggingService;

    /**
     * Null means not yet loaded. The Boolean wrappers use null as that unloaded state, and the
     * matching getters then read the stored value, which defaults to false.
     */
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;

    /**
     * Created in the constructor so listeners can subscribe at once; they are dispatched from
     * setAuthenticationValue and setToken respectively.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
    private String _token = null;
    private String _userName = null;

    /**
     * Constructor-injected, and therefore already set when the background seeding task runs.
     */
    SignalFactory _signalFactory;
    SharedPreferencesFactory _sharedPreferencesFactory;
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
                               BackgroundExecutor backgroundExecutor,
                               SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();

        // Warms the logged-in cache off the calling thread. If isAuthenticated is called before
        // this runs, it seeds the value itself from the same preference, so both paths agree.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Synchronized and reentrant: logout can call back into it on the same thread while holding
     * the lock. A call may do network work (registration, logout or authentication) before it
     * returns the ticket.
     */
    public synchronized String getTicket() {
        // Memory first, then the stored ticket; the device registers only when both are empty.
        if (_ticket == null) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).getString(TICKET, null);
        }

        if (_ticket == null) {
            String newTicket = null;
            try {
                // registerDevice already stores the ticket through updateFromTicketResponse, so
                // setTicket here normally finds it unchanged. A null or empty ticket makes
                // setTicket throw, and the catch turns that into a null return.
                newTicket = registerDevice(null);
                setTicket(newTicket);
            } catch (IllegalArgumentException e) {
                _ticket = null;
            }
        } else if (isReregisterQueued()) {
            // A queued re-registration sends the current ticket along with the device data.
            // registerDevice clears the queue flag only when a ticket comes back.
            String newTicket = registerDevice(_ticket);
            setTicket(newTicket);
        }

        // logout clears the queued flag before it calls back into getTicket, so this branch does
        // not recurse. With no ticket the flag is simply dropped.
        if (isLogoutQueued()) {
            if (_ticket != null) {
                logout();
            } else {
                setLogoutQueued(false);
            }
        }

        // Deferred while a re-registration is still pending, that is, when the registration
        // attempt above got no ticket. While this flag is set, the private authenticate reads
        // _ticket directly instead of nesting getTicket. It clears the flag only after its request
        // completes, so a thrown failure is printed here and the request stays queued for the next
        // call.
        if (isAuthenticateQueued() && !isReregisterQueued()) {
            if (isAuthenticated()) {
                try {
                    authenticate(getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // We queued an authentication, but they aren't logged in, so just
                // clear the flag.
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Writes and signals only on change, but a null cache always counts as changed, so a
     * null-to-null call still stores null and dispatches it. The field is updated before apply
     * persists the value asynchronously.
     */
    private void setToken(String newToken) {
        if (null == _token || !_token.equals(newToken)) {
            _token = newToken;

            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putString(TOKEN, newToken);
            sharedPreferences.apply();

            _tokenChangedSignal.dispatch(_token);
        }
    }

    /**
     *  Note: This does not trigger a TokenChanged event.
     */
    private void setUserName(String newName) {
        // Same change test as setToken: a null cache always counts as a change.
        if (null == _userName || !_userName.equals(newName)) {
            _userName = newName;

            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putString(LOGIN_NAME, newName);
            sharedPreferences.apply();
        }
    }

    /**
     * Returns null whenever the user is not authenticated, even if a token is still cached or
     * stored. Otherwise it loads the token lazily from preferences.
     */
    public String getToken() {
        String result = null;

        if (isAuthenticated()) {
            if (null == _token) {
                // Fetch from prefs
                _token = _sharedPreferencesFactory
                        .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
            }
            result = _token;
        }

        return result;
    }

    /**
     * Same gating as getToken: null while logged out, otherwise the cached or stored login name.
     */
    public String getUserName() {
        String result = null;

        if (isAuthenticated()) {
            if (null == _userName) {
                // Fetch from prefs
                _userName = _sharedPreferencesFactory
                        .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).getString(LOGIN_NAME, null);
            }
            result = _userName;
        }

        return result;
    }

    /**
     * Posts one product receipt: the ticket goes in the query and the receipt text in the body.
     * The path is origin plus /accounts/<AccountId>/issues/<productId>/receipt, so account A and
     * product P give .../accounts/A/issues/P/receipt. A 2xx reply updates ticket and login state,
     * and any other status goes to the parser's receipt error path. Parse failures are logged and
     * reported as a client event rather than thrown.
     */
    public void registerReceipt(String productId, Receipt googlePlayReceipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> queryPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
        // getTicket may itself register the device or run queued operations before this request is
        // built.
        queryPairs.add(new BasicNameValuePair("ticket", getTicket()));
        postPairs.add(new BasicNameValuePair("receipt", googlePlayReceipt.toString()));
        try {
            String url = UriUtils.combinePathParts(
                    _settingsService.getString("Endpoints/EntitlementOrigin"),
                    "/accounts/");
            url += _settingsService.getString("AccountId") + "/" + "issues/" + productId + "/receipt";
            connection = _httpUtils.createConnection(url,
                    queryPairs,
                    postPairs,
                    "POST");
            // A null connection skips the request and the method returns normally.
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                } else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);

            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = e.getMessage();
            // Calls getTicket again, which can trigger another registration or queued operation
            // while the failure is being reported.
            payload.entitlementTicket = getTicket();

            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload)
                    .send();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same flow as registerReceipt, but the path is origin plus /accounts/<AccountId>/receipt,
     * with no product in it. A parse failure here is only written to the debug log, and no client
     * event is sent.
     */
    public void registerSubscriptionReceipt(Receipt googlePlayReceipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> queryPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postPairs = new ArrayList<NameValuePair>();
        queryPairs.add(new BasicNameValuePair("ticket", getTicket()));
        postPairs.add(new BasicNameValuePair("receipt", googlePlayReceipt.toString()));
        try {
            String url = UriUtils.combinePathParts(
                    _settingsService.getString("Endpoints/EntitlementOrigin"),
                    "/accounts/");
            url += _settingsService.getString("AccountId") + "/" + "receipt";
            connection = _httpUtils.createConnection(url,
                    queryPairs,
                    postPairs,
                    "POST");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                } else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public List<Entitlement> getEntitlements() throws EntitlementException {
        // Sends no productId pairs, so the request carries only the ticket.
        return _getEntitlements(new ArrayList<String>());
    }

    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        // Unlike the no-argument form, an empty list returns an empty result without contacting
        // the server. productIds must not be null.
        if (productIds.isEmpty()) {
            return  new ArrayList<Entitlement>();
        } else {
            return _getEntitlements(productIds);
        }
    }

    @Override
    public boolean isAuthenticated() {
        // Seeds from the stored flag (default false) if the constructor's background task has not
        // done so yet, so the unboxing below never sees null.
        if (null == _isAuthenticated) {
            seedAuthenticationValue();
        }

        return _isAuthenticated;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }

    /**
     * Acts only when logged in or when an earlier logout is still queued. Local state (logged-in
     * flag, token, name) is cleared first, so the user appears logged out even if the server call
     * fails. On any exception the logout is queued again for the next getTicket.
     */
    @Override
    public void logout() {
        HttpURLConnection connection = null;

        if (isAuthenticated() || isLogoutQueued()) {
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            // Cleared before getTicket below, so that call does not start another logout; the
            // catch sets it again on failure.
            setLogoutQueued(false);

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // The logged-in flag is already false here, so getTicket also drops any queued
            // authenticate instead of running it.
            pairs.add(new BasicNameValuePair("ticket", getTicket()));

            try {
                String entitlementUrl = UriUtils.combinePathParts(
                        _settingsService.getString("Endpoints/EntitlementOrigin"),
                        "/user/logout");
                connection = _httpUtils.createConnection(entitlementUrl, pairs, null, "POST");
                if (connection != null) {
                    connection.connect();
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        // The server's ticket reply replaces the stored ticket and the logged-in
                        // flag.
                        updateFromTicketResponse(response);
                    } else {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } catch (Exception e) {
                // Every failure re-queues the logout, whether network, parse, error status or any
                // other kind; only the three known types are logged.
                setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                } else if (e instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                } else if (e instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Three cases. No token together with a missing user name or password throws
     * INVALID_CREDENTIALS. No token with both credentials exchanges them with the direct service
     * for a token and stores the name and token. A non-empty token is used as given, and the
     * credentials are neither checked nor stored. For example, ("u", "", null) throws, ("u", "p",
     * null) fetches a token, and (null, null, "t") goes straight to the server. Returns the
     * logged-in state after the server reply.
     */
    @Override
    public boolean authenticate(String userName, String password, String authToken) throws Exception {
        if (Strings.isNullOrEmpty(authToken) &&
                (Strings.isNullOrEmpty(userName) ||
                        Strings.isNullOrEmpty(password))) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
        } else if (Strings.isNullOrEmpty(authToken)) {
            // Null authToken - use the username / password to get a new one.
            DirectEntitlementResponse response = _directEntitlementService.getToken(userName, password);
            // Success needs both a 2xx status and a non-empty token; anything else is reported as
            // invalid credentials.
            if (HttpUtils.isHttpSuccessful(response.httpResponseCode) &&
                    !Strings.isNullOrEmpty(response.token)) {
                // Use the retrieved authToken
                authToken = response.token;
                setUserName(userName);
                setToken(authToken);
            } else {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
            }
        }

        // The token is persisted before the server call, so it stays stored even if authenticate
        // below throws.
        setToken(authToken);
        authenticate(authToken);
        return isAuthenticated();
    }

    public void queueReregisterDevice() {
        // Only sets the persisted flag; the re-registration happens on the next getTicket call.
        setReregisterQueued(true);
    }

    /**
     * Queues an authentication attempt that is retried the next time the ticket is requested.
     */
    public void queueAuthenticate() {
        setAuthenticateQueued(true);
    }

    /**
     * Acts only when the ticket changes, so passing the current ticket again does nothing. On that
     * change path a null or empty value is rejected with IllegalArgumentException. It holds the
     * same instance lock as getTicket.
     */
    protected synchronized void setTicket(String ticket) {
        if ((_ticket == null) || !_ticket.equals(ticket)) {
            if (Strings.isNullOrEmpty(ticket)) {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
            _ticket = ticket;
            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putString(TICKET, _ticket);
            sharedPreferences.apply();
        }
    }

    /**
     * Requests a ticket for this device. It sends the store derived from the marketplace (amazon,
     * samsung, otherwise android), the device id, the supported renditions or "all", and the old
     * ticket when one is given. Returns the new ticket, already stored by
     * updateFromTicketResponse, or null. Null comes back on a non-2xx status, a network or parse
     * failure, or a missing connection; the first three are reported through the logging service
     * rather than thrown.
     */
    protected String registerDevice(String ticket) {
        String newTicket = null;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        Marketplace marketplace = _settingsService.getMarketplace();
        String store;

        if (marketplace == Marketplace.AMAZON) {
            store = "amazon";
        } else if (marketplace == Marketplace.SAMSUNG) {
            store = "samsung";
        } else {
            store = "android";
        }

        pairs.add(new BasicNameValuePair("store", store));
        pairs.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        String targetDimension = _settingsService.getSupportedRenditionsAsServerString();
        if (targetDimension != null) {
            pairs.add(new BasicNameValuePair("targetDimension", targetDimension));
        } else {
            pairs.add(new BasicNameValuePair("targetDimension", "all"));
        }


        // A null or empty ticket means a fresh registration, and the parameter is left out.
        if (!Strings.isNullOrEmpty(ticket)) {
            pairs.add(new BasicNameValuePair("ticket", ticket));
        }

        HttpURLConnection connection = null;
        try {
            String entitlementUrl = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            connection = _httpUtils.createConnection(entitlementUrl, pairs);
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    InputStream inStream = connection.getInputStream();
                    TicketResponse ticketResponse = _xmlParser.parseTicketResponse(inStream);
                    newTicket = updateFromTicketResponse(ticketResponse);
                } else {
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(connection.getResponseCode());
                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                }
            }
        } catch (IOException e) {
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        } catch (com.aldero.toolkit.entitlement.EntitlementParserException e) {
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The re-register queue is cleared only when a ticket came back, so a failed attempt is
        // retried on the next getTicket.
        if (newTicket != null) {
            setReregisterQueued(false);
        }
        return newTicket;
    }

    /**
     * Applies a server ticket reply to local state. A logged-out reply drops any queued logout.
     * The logged-in flag is then set, which signals on change, and a non-null ticket is stored,
     * where an empty one makes setTicket throw. Returns the reply's ticket, which may be null.
     */
    protected String updateFromTicketResponse(TicketResponse ticketResponse) {
        String result;

        if (!ticketResponse.isLoggedIn) {
            setLogoutQueued(false);
        }
        setAuthenticationValue(ticketResponse.isLoggedIn);
        result = ticketResponse.ticket;
        if (result != null) {
            setTicket(result);
        }
        return result;
    }

    /**
     * Only the first integrator's token is used. A null or empty list, or an empty token, leaves
     * the current token unchanged rather than clearing it.
     */
    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integratorDetails) {
        String newToken;

        if (integratorDetails != null && integratorDetails.size() > 0) {
            newToken = integratorDetails.get(0).authToken;
            if (!Strings.isNullOrEmpty(newToken)) {
                setToken(newToken);
            }
        }
    }

    private void seedAuthenticationValue() {
        // A missing key reads as logged out.
        _isAuthenticated = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).getBoolean(LOGGED_IN, false);
    }

    private void setAuthenticationValue(boolean value) {
        // Compares against isAuthenticated, which seeds from preferences first, so the change test
        // never sees the unloaded null. It persists and signals only on a real change.
        if (value != isAuthenticated()) {
            _isAuthenticated = value;
            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putBoolean(LOGGED_IN, _isAuthenticated);
            sharedPreferences.apply();
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * All three queue flags follow one pattern. A null field means not yet loaded, the getter
     * reads the stored value (default false), and the setter updates and persists only when the
     * value differs.
     */
    private boolean isLogoutQueued() {
        if (null == _logoutQueued) {
            _logoutQueued = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(LOGOUT_QUEUED, false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean value) {
        if (value != isLogoutQueued()) {
            _logoutQueued = value;
            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putBoolean(LOGOUT_QUEUED, _logoutQueued);
            sharedPreferences.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if (null == _authenticateQueued) {
            _authenticateQueued = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(AUTHENTICATE_QUEUED, false);
        }
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean value) {
        if (value != isAuthenticateQueued()) {
            _authenticateQueued = value;
            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putBoolean(AUTHENTICATE_QUEUED, _authenticateQueued);
            sharedPreferences.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (null == _reregisterQueued) {
            _reregisterQueued = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(REREGISTER_QUEUED, false);
        }

        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean value) {
        if (value != isReregisterQueued()) {
            _reregisterQueued = value;
            SharedPreferences.Editor sharedPreferences = _sharedPreferencesFactory
                    .getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE).edit();
            sharedPreferences.putBoolean(REREGISTER_QUEUED, _reregisterQueued);
            sharedPreferences.apply();
        }
    }

    /**
     * Posts one productId pair per entry, none for an empty list, with the ticket in the query and
     * a fixed x-api-version header, to origin plus /accounts/<AccountId>. Parse and I/O failures
     * are wrapped in EntitlementsRetrievalException with UNKNOWN_ERROR. A missing connection
     * returns null rather than a list.
     */
    private List<Entitlement> _getEntitlements(List<String> products) throws EntitlementException {
        List<Entitlement> subscriptions = null;
        HttpURLConnection connection = null;
        List<NameValuePair> queryPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postPairs = new ArrayList<NameValuePair>();

        queryPairs.add(new BasicNameValuePair("ticket", getTicket()));
        for (String item : products) {
            postPairs.add(new BasicNameValuePair("productId", item));
        }

        try {
            List<Header> headers = new LinkedList<Header>();
            headers.add(new BasicHeader("x-api-version", "201402"));

            String entitlementUrl = UriUtils.combinePathParts(
                    _settingsService.getString("Endpoints/EntitlementOrigin"),
                    "/accounts/");
            entitlementUrl += _settingsService.getString("AccountId");
            connection = _httpUtils.createConnection(entitlementUrl, queryPairs, postPairs, headers, "POST");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
                    // Login state and the auth token are refreshed from the same reply, so
                    // listeners of both signals may fire during this call.
                    updateFromTicketResponse(response.ticketResponse);
                    updateFromIntegratorDetailsResponse(response.integrators);
                    subscriptions = response.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", subscriptions);
                } else {
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e1) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "unable to parse entitlements response.", e1);
        } catch (IOException e2) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "IOException while trying to connect to communicate with entitlement server.", e2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return subscriptions;
    }

    /**
     * Exchanges an auth token for a logged-in ticket at origin plus
     * /integrators/<IntegratorId>/accounts/<AccountId>/tickets, sending the app id and marketing
     * version with it. An empty token only logs and returns false, without touching the queue
     * flag. Failures while creating or connecting the connection are wrapped in
     * EntitlementException, while exceptions from the response or the parser propagate as thrown.
     */
    private boolean authenticate(String authToken) throws Exception {
        boolean result = false;

        if (Strings.isNullOrEmpty(authToken)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        } else {
            List<NameValuePair> queryPairs = new ArrayList<NameValuePair>();
            List<NameValuePair> postPairs = new ArrayList<NameValuePair>();

            // While a queued authenticate is being drained, getTicket is already on the stack, so
            // the cached ticket is read directly instead of calling back into it.
            if (isAuthenticateQueued()) {
                queryPairs.add(new BasicNameValuePair("ticket", _ticket));
            } else {
                queryPairs.add(new BasicNameValuePair("ticket", getTicket()));
            }
            postPairs.add(new BasicNameValuePair("authToken", authToken));
            postPairs.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            postPairs.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            HttpURLConnection connection = null;
            try {
                String entitlementUrl = UriUtils.combinePathParts(
                        _settingsService.getString("Endpoints/EntitlementOrigin"),
                        "/integrators/");
                entitlementUrl += _settingsService.getString("IntegratorId") +
                        "/accounts/" +
                        _settingsService.getString("AccountId") +
                        "/tickets";

                connection = _httpUtils.createConnection(entitlementUrl, queryPairs, postPairs, "POST");
            } catch (Exception e) {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try {
                if (connection != null) {
                    try {
                        connection.connect();
                    } catch (Exception e) {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(response);
                    } else {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached only when the request finished without throwing, so a failed attempt keeps
            // the request queued.
            if (isAuthenticateQueued()) {
                setAuthenticateQueued(false);
            }

            result = isAuthenticated();
        }

        return result;
    }

    /**
     * All of this state lives in this one private preferences file under these keys. Renaming a
     * key leaves values stored under the old name unread.
     */
    static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
    static final String TICKET = "entitlementTicket";
    static final String LOGGED_IN = "entitlementLoggedIn";
    static final String LOGIN_NAME = "entitlementLoginName";
    static final String TOKEN = "entitlementToken";
    static final String LOGOUT_QUEUED = "entitlementLogoutQueued";
    static final String AUTHENTICATE_QUEUED = "entitlementAuthenticateQueued";
    static final String REREGISTER_QUEUED = "entitlementReregisterQueued";
}
