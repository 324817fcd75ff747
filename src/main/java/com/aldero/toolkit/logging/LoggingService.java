/*
 * Reports client events to a remote logging endpoint as HTTP query parameters. The logClientEvent
 * overloads turn enum values and detail fields into space-separated key=value strings; the longer
 * overload passes its string to the shorter one as data, and the shorter one hands off to
 * BackgroundExecutor through sendClientEventInBackground. On that worker thread, sendClientEvent
 * resolves the endpoint from SettingsService, adds device and account parameters, opens a
 * connection through HttpUtils and only logs the outcome. I/O failures are caught and logged, and
 * a missing endpoint ends in a silent return. LoggingServiceParameterBuilder offers the same calls
 * as chained setters.
 */
package com.aldero.toolkit.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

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
public class LoggingService
{
    /**
     * CODE, DESCRIPTION, DATA and ISSUE_ID are added only when the matching argument is non-empty;
     * getDefaultQueryParams sends the other five every time.
     */
    private static final String CODE = "code";
    private static final String CLIENT_ID = "clientId";
    private static final String SESSION_ID = "sessionId";
    private static final String CLIENT_VERSION = "clientVersion";
    private static final String CLIENT_OS = "clientOs";
    private static final String ACCOUNT_ID = "accountId";
    private static final String DESCRIPTION = "description";
    private static final String DATA = "data";
    private static final String ISSUE_ID = "issueId";

    /**
     * UriUtils.combinePathParts appends this to the resolved service URL to form the request URL.
     */
    private static final String LOGGING_POINT_OF_CONTACT_URL_PATH = "/logClientEvent";

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * toString returns the token that sendClientEvent sends as the code parameter.
     */
    public enum ClientEvent
    {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"), VIEWER_CATALOG_ERROR("ViewerCatalogError"), VIEWER_MANIFEST_ERROR(
                "ViewerManifestError"), VIEWER_ARTICLE_ERROR("ViewerArticleError"), VIEWER_ENTITLEMENT_REJECTION(
                "ViewerEntitlementRejection"), VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"), VIEWER_FOLIOPURCHASE_ERROR(
                "ViewerFolioPurchaseError"), VIEWER_RECEIPT_ERROR("ViewerReceiptError"), ISSUE_DOWNLOAD_STARTED(
                "IssueDownloadStarted");

        private String _event;

        ClientEvent(String s)
        {
            _event = s;
        }

        @Override
        public String toString()
        {
            return _event;
        }
    }

    /**
     * toString gives the value placed under the errorType key of the description string.
     */
    public enum ClientEventErrorType
    {
        XML_PARSE("xmlParse"), JSON_PARSE("jsonParse"), INCOMPLETE_DOWNLOAD("jsonParse"), ENTITLEMENT("entitlement"), FAILURE_RESPONSE(
                "failureResponse"), MISSING_DATA("missingData"), EXTRACTION("extraction"), VALIDATE("validate"), UNAVAILABLE(
                "unavailable"), UNCATELOGED("uncateloged"), REGISTER_DEVICE("registerDevice");

        private String _type;

        ClientEventErrorType(String s)
        {
            _type = s;
        }

        @Override
        public String toString()
        {
            return _type;
        }
    }

    /**
     * toString gives the value stored under the underlayingReason key.
     */
    public enum ClientEventUnderlyingReason
    {
        CANNOT_PARSE_RESPONSE("CannotParseResponse"), REQUEST_FAILED("RequestFailed"), MD5_MISMATCH("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"), CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"), FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"), CANNOT_ADD_RECEIPT("CannotAddReceipt"),
        PURCHASE_FAILED("PurchaseFailed"), CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"), WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN("UserNotSignedIn"), PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
        CANNOT_CONTACT_STORE("CannotContactStore"), CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT("CannotFindReceipt"), BILLING_SERVICE_FAILURE("BillingServiceFailure"),
        INVALID_BROKER("InvalidBroker"), ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
        PUBLICATION_CONFIGURATION("PublicationConfiguration"), UNKNOWN("unknown"),
        INVALID_PURCHASE("InvalidPurchase");

        private String _reason;

        ClientEventUnderlyingReason(String s)
        {
            _reason = s;
        }

        @Override
        public String toString()
        {
            return _reason;
        }
    }

    /**
     * The adapter marks this binding as a singleton, so one instance serves the whole graph.
     */
    @Inject
    public LoggingService()
    {
    }

    /**
     * Builds the description from externalErrorCode and the error type. For example, code E12 with
     * XML_PARSE gives "externalErrorCode=E12 errorType=xmlParse" in HashMap iteration order. A
     * null error type drops its key, while an empty code still yields "externalErrorCode=". The
     * method returns before the request is made.
     */
    public void logClientEvent(String issueId, ClientEvent clientEvent,
                               String externalErrorCode, ClientEventErrorType clientEventErrorType, String data)
    {
        String clientEventString = null;
        String clientEventErrorTypeString = null;

        // A null event leaves the code null, and sendClientEvent then leaves out the code
        // parameter.
        if (null != clientEvent)
        {
            clientEventString = clientEvent.toString();
        }

        if (null != clientEventErrorType)
        {
            clientEventErrorTypeString = clientEventErrorType.toString();
        }

        Map<String, String> entriesMap = new HashMap<String, String>();
        entriesMap.put("externalErrorCode", externalErrorCode);
        entriesMap.put("errorType", clientEventErrorTypeString);

        String entriesStr = getKeyValuePairsString(entriesMap);

        this.sendClientEventInBackground(issueId, clientEventString, entriesStr, data);
    }

    /**
     * Gathers the article, integrator, size and reason details plus any payload fields into one
     * string and passes it as data to the five-argument overload. These details therefore travel
     * in the data parameter, while the description holds only the error code and type.
     */
    public void logClientEvent(String issueId, ClientEvent clientEvent,
                               String externalErrorCode, ClientEventErrorType clientEventErrorType, String integratorId,
                               String articleId, String responseSizeExpected, String responseSizeActual, ClientEventUnderlyingReason reason,
                               ClientEventPayload payload)
    {
        Map<String, String> entriesMap = new HashMap<String, String>();
        entriesMap.put("articleId", articleId);
        entriesMap.put("integratorId", integratorId);
        entriesMap.put("responseSizeActual", responseSizeActual);
        entriesMap.put("responseSizeExpected", responseSizeExpected);
        entriesMap.put("underlayingReason", reason == null ? null : reason.toString());

        String entriesStr = getKeyValuePairsString(entriesMap);

        if (null != payload)
        {
            // Payload pairs are joined after a single space. If every entry above was null,
            // entriesStr is empty and the result starts with that space.
            entriesStr += " " + getKeyValuePairsString(payload.getPropertiesMap());
        }

        logClientEvent(issueId, clientEvent, externalErrorCode, clientEventErrorType,
                entriesStr);
    }

    /**
     * Optional HTTP details for an event; getKeyValuePairsString drops any field left null.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;

        public String httpStatusString;

        public String message;

        public String requestUrl;

        public String entitlementTicket;

        public Map<String, String> getPropertiesMap()
        {
            Map<String, String> map = new HashMap<String, String>();

            map.put("httpStatusCode", this.httpStatusCode);
            map.put("httpStatusString", this.httpStatusString);
            map.put("message", this.message);
            map.put("requestUrl", this.requestUrl);
            map.put("entitlementTicket", this.entitlementTicket);

            return map;
        }
    }

    public LoggingServiceParameterBuilder createLogBuilder()
    {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Returns immediately; the request runs on BackgroundExecutor and its result is only logged.
     */
    public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                sendClientEvent(issueId, code, description, data);
            }
        };

        _backgroundExecutor.execute(runnable);
    }

    public void sendClientEvent(String issueId, String code, String description, String data)
    {
        String serviceUrl = getServiceUrl();
        // If neither the logging endpoint nor the fulfillment endpoint is configured, nothing is
        // sent and nothing is logged.
        if (Strings.isNullOrEmpty(serviceUrl))
        {
            return;
        }

        HttpURLConnection connection = null;

        // Starts with the five device and account parameters; the four optional ones follow in the
        // order issue, code, description, data.
        List<NameValuePair> params = getDefaultQueryParams();

        if (!Strings.isNullOrEmpty(issueId))
        {
            params.add(new BasicNameValuePair(ISSUE_ID, issueId));
        }
        if (!Strings.isNullOrEmpty(code))
        {
            params.add(new BasicNameValuePair(CODE, code));
        }
        if (!Strings.isNullOrEmpty(description))
        {
            params.add(new BasicNameValuePair(DESCRIPTION, description));
        }
        if (!Strings.isNullOrEmpty(data))
        {
            params.add(new BasicNameValuePair(DATA, data));
        }

        try
        {
            String loggingServiceUrl = UriUtils.combinePathParts(serviceUrl, LOGGING_POINT_OF_CONTACT_URL_PATH);

            // A null connection skips the request silently; the finally block still runs but has
            // nothing to close.
            connection = _httpUtils.createConnection(loggingServiceUrl, params);

            if (connection != null)
            {
                // Waiting for the response is capped at 5000 ms; a timeout throws an IOException,
                // which is caught below.
                connection.setReadTimeout(5000);
                connection.connect();

                // The response body is never read; only the status code decides which log line is
                // written.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
                {
                    DpsLog.d(DpsLogCategory.LOGGING,
                            "logClientEvent succeeded: URL=%s", connection.getURL().toString());
                }
                else
                {
                    DpsLog.e(DpsLogCategory.LOGGING,
                            "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(),
                            connection.getURL().toString());
                }
            }
        }
        catch (IOException ex)
        {
            DpsLog.e(DpsLogCategory.LOGGING, ex, "Error while logClientEvent");
        }
        finally
        {
            if (null != connection)
            {
                // Runs after success, failure and exception alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    protected String getClientVersion()
    {
        return _deviceUtils.getClientVersion();
    }

    protected List<NameValuePair> getDefaultQueryParams()
    {
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

        // As the code assigns them, CLIENT_ID carries the device name and SESSION_ID carries the
        // device id.
        queryParams.add(new BasicNameValuePair(CLIENT_ID, _deviceUtils.getDeviceName()));
        queryParams.add(new BasicNameValuePair(SESSION_ID, _deviceUtils.getDeviceId()));
        queryParams.add(new BasicNameValuePair(CLIENT_VERSION, getClientVersion()));
        queryParams.add(new BasicNameValuePair(CLIENT_OS, Build.VERSION.RELEASE));
        queryParams.add(new BasicNameValuePair(ACCOUNT_ID, _settingsService.getString("AccountId")));

        return queryParams;
    }

    /**
     * A LoggingService endpoint that lacks the loggingservice suffix has that path part combined
     * onto it, and one that already ends in loggingservice is returned as is. FulfillmentOrigin is
     * used only when that setting is null or empty, and it is returned without the suffix.
     */
    protected String getServiceUrl()
    {
        String setting = _settingsService.getString("Endpoints/LoggingService");

        // lets try finding the url from fulfillment
        if (Strings.isNullOrEmpty(setting))
        {
            setting = _settingsService.getString("Endpoints/FulfillmentOrigin");
        }
        else if (!setting.endsWith("loggingservice"))
        {
            setting = UriUtils.combinePathParts(setting, "loggingservice");
        }

        return setting;
    }

    /**
     * Joins the non-null entries as key=value pairs separated by single spaces, in the map's
     * iteration order. For example, {a=1, b=null, c=2} gives "a=1 c=2". The trailing space added
     * after each entry is cut at the end, and an empty or all-null map gives an empty string.
     */
    protected String getKeyValuePairsString(Map<String, String> entries)
    {
        String str = "";
        for (Map.Entry<String, String> e : entries.entrySet())
        {
            if (e.getValue() != null)
            {
                str += String.format("%s=%s", e.getKey(), e.getValue()) + " ";
            }
        }

        return Strings.isNullOrEmpty(str) ? str : str.substring(0, str.length() - 1);
    }
}
