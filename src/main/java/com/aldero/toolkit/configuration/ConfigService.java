package com.aldero.toolkit.configuration;

import com.google.common.base.Strings;
import com.aldero.toolkit.configuration.exceptions.ConfigParserException;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
/**
 * <b>WARNING!</b> This class is managed by Dagger and should not be directly instantiated via the "new" operator.  In order
 *                 to fulfill dependencies on this class, all classes which  <i>depend</i> on this class need to explicitly
 *                 acknowledge a dependency via <code>@Inject</code> with a field or a constructor parameter.  This class
 *                 is assigned the <code>@Singleton</code> annotation which means there will only be a single instance
 *                 of this class doled out by the injector.
 * <br /><br />
 * Manages communication with the Toolkit configuration service.
 */
class ConfigService {

    class ViewerRoleResponse {
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }

    private ConfigXmlParser _configParser = null;
    private HttpUtils _httpUtils = null;
    private boolean _hasRetrievedEndpoints = false;
    
    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        _configParser = configParser;
        _httpUtils = httpUtils;
    }   
    
    /**
     * Gets the map of endpoints for a path and variant.
     *
     * @param configServiceUrl The configuration service's URL
     * @param accountId The account ID which has been registered with the configuration service
     * @param integratorId The integrator ID to use when constructing requests to the configuration service
     * @param lastModifiedDate The value sent as the If-Modified-Since header, if not empty
     * @return The object which contains a map of endpoints and the last modified date offered by the service.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String configServiceUrl,
                                                     String accountId,
                                                     String integratorId,
                                                     String lastModifiedDate) {

        HttpURLConnection connection = null;
        // This is created before the request so that every path, including exceptions and
        // non-success codes, returns a non-null response with an empty map.
        ViewerRoleResponse toReturn = new ViewerRoleResponse();

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            parameters.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // The version segment is always appended, and the account segment only when an account
            // ID is given. For example, base "svc" with account "42" gives "svc/1/accounts/42".
            String endpointsUriString = configServiceUrl + "/1";
            if (!Strings.isNullOrEmpty(accountId)) {
                endpointsUriString += "/accounts/" + accountId;
            }

            connection = _httpUtils.createConnection(endpointsUriString, parameters);
            if (connection != null) {
                // Five-second read timeout. A timeout surfaces as an IOException and is logged by
                // the catch below.
                connection.setReadTimeout(5000);

                if (!Strings.isNullOrEmpty(lastModifiedDate)) {
                    // This makes the request conditional, so the service may answer 304 with no
                    // body.
                    connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }
                connection.connect();

                int httpResponseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
                    // This is kept so the caller can send it back as lastModifiedDate on the next
                    // call.
                    toReturn.lastModifiedDate = connection.getHeaderField("Last-Modified");
                    toReturn.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
                    // This is set only after a successful parse, and it is never reset to false. A
                    // 304 or a failure leaves it unchanged.
                    _hasRetrievedEndpoints = true;
                }
                else if (HttpURLConnection.HTTP_NOT_MODIFIED == httpResponseCode) {
                    DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, " +
                                                    "but data has not changed since we last checked.");
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } catch (ConfigParserException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } finally {
            // Disconnect runs on every path, including parser failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return toReturn;
    }
    
    public boolean hasRetrievedEndpoints() {
        return _hasRetrievedEndpoints;
    }
}
