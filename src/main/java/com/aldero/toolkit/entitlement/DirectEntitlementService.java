/*
 * Signs a user in to the direct entitlement server and returns its parsed result. getToken reads
 * the protocol version and endpoint from SettingsService and adds app and device identity from
 * DeviceUtils. HttpUtils opens the connection, and DirectEntitlementParser builds the version 2
 * XML body and parses a successful reply. Every early exit returns a non-null response with
 * httpResponseCode -1 and a null token.
 */
package com.aldero.toolkit.entitlement;

import com.google.common.base.Strings;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.UriUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests an auth token from the direct entitlement server using the user's credentials.
 */
@Singleton
public class DirectEntitlementService {

    /**
     * Collaborators set once by the injected constructor, which keeps only these four of its five
     * arguments.
     */
    private HttpUtils _httpUtils;
    private SettingsService _settingsService;
    private DeviceUtils _deviceUtils;
    private DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService(final SignalFactory signalFactory,
        final HttpUtils httpUtils,
        final SettingsService settingsService,
        final DeviceUtils deviceUtils,
        final DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Returns a response in every path that does not throw. Parser exceptions and connection I/O
     * errors propagate to the caller.
     */
    public DirectEntitlementResponse getToken(final String username, final String password) throws Exception {
        HttpURLConnection connection = null;
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        
        // An empty or null username or password skips the network entirely and returns the default
        // response.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String body = null;
            String httpMethod = "GET";

            // Version 1 sends the email and password as name-value params with GET. Version 2
            // switches to POST with an escaped XML credentials body. With any other value, neither
            // is added and the request carries only device params.
            int directEntitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion"); 
            if (directEntitlementVersion == 1) {
                params.add(new BasicNameValuePair("emailAddress", username));
                params.add(new BasicNameValuePair("password", password));
            } else if (directEntitlementVersion == 2) {
                httpMethod = "POST";
                body = _xmlParser.createCredentialsPayload(username, password);
            }
            
            // These three identity params are added for every version, after any credential
            // params.
            params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
            
            try {
                String endpoint = _settingsService.getString("Endpoints/DirectEntitlement");
                if (!Strings.isNullOrEmpty(endpoint)) {
                    List<Header> defaultHeaders = new ArrayList<Header>();
                    defaultHeaders.add(new BasicHeader("Accept", "application/xml"));
                    // The call path is the endpoint joined with "/SignInWithCredentials", and the
                    // server is asked for XML back.
                    connection = _httpUtils.createConnection(
                        UriUtils.combinePathParts(endpoint, "/SignInWithCredentials"),
                        params,
                        body,
                        defaultHeaders,
                        "application/xml", // content type
                        httpMethod,
                        0L);
                    
                    if (connection != null) {
                        connection.connect();
                        int responseCode = connection.getResponseCode();

                        // On success, the parser's result replaces the default response, and the
                        // parser closes the stream itself.
                        if (HttpUtils.isHttpSuccessful(responseCode)) {
                            InputStream is = connection.getInputStream();
                            response = _xmlParser.parseSignInResponse(is);
                        } else {
                            // On failure, only the status code is recorded, and token and
                            // errorCode stay null. For example, a 401 reply gives httpResponseCode
                            // 401.
                            response.httpResponseCode = responseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.",
                                responseCode);
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endpoint);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            } finally {
                // Disconnecting in finally releases the connection even when connect, the response
                // code or parsing throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            
            // Keeps the non-null return promise even if the parser result were null.
            if (response == null) {
                response = new DirectEntitlementResponse();
            }
        } else {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }

        return response;
    }
    
}
