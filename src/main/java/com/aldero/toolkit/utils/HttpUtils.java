package com.aldero.toolkit.utils;

import com.google.common.base.Strings;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {
    @Inject HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() { }

    public static boolean isHttpSuccessful(int httpStatus) {
        // True for 200 through 299.
        return httpStatus >= HttpURLConnection.HTTP_OK && httpStatus < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    public static boolean isHttpError(int httpStatus) {
        // True for 400 through 599, covering both client and server errors.
        return httpStatus >= HttpURLConnection.HTTP_BAD_REQUEST && httpStatus < 600;
    }

    public static boolean canSupportRange(int httpStatus) {
        // Only 206 Partial Content shows that a Range request was honoured; a 200 means the full
        // body was sent.
        return httpStatus == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates an HTTP connection to the specified url with optional
     * parameters.
     *
     * @param url - URL to hit.
     * @param parameters - Optional URL parameters, will be encoded as part
     *                   of the URL.
     * @param currentBytes - Offset of the file data.
     * @return The HTTP Connection.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> parameters, long currentBytes) {
        // forceRange is true, so a "bytes=0-" Range header is sent even at offset 0.
        return createConnection(url, parameters, null, null, null, "GET", currentBytes, true);
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> formParameters) {
        // With GET, these form parameters end up in the query string, not the body.
        return createConnection(url, null, formParameters, "GET");
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> urlParameters,
                                              List<NameValuePair> formParameters, List<Header> requestHeaders,
                                              String method) {
        return createConnection(url, urlParameters, formParameters, requestHeaders, method, 0);
    }

    /**
     * Creates a connection using the given HTTP method.
     *
     * @param url - URL to send the request to.
     * @param urlParameters - URL parameters. This will move the urlParameters
     *                      to the end of the URL.
     * @param formParameters - Parameters to be encoded in the body of a POST
     *                       request. For other methods they are appended to
     *                       the URL.
     * @param method - HTTP method to use.
     *
     * @return HttpURLConnection to the URL using the associated parameters as
     * specified above.
     */
    public HttpURLConnection createConnection(String url,
            List<NameValuePair> urlParameters, List<NameValuePair> formParameters, String method) {
        return createConnection(url, urlParameters, formParameters, method, 0);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> urlParameters, List<NameValuePair> formParameters, String method, long offset) {
        return createConnection(url, urlParameters, formParameters, null, method, offset);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> urlParameters, List<NameValuePair> formParameters, List<Header> requestHeaders,
            String method, long offset) {
        // For a POST the formParameters go into the body; for other methods,
        // non-empty formParameters are appended to the URL parameters.
        if (method.equals("POST") || formParameters == null || formParameters.isEmpty()) {
            // A null form list encodes to "", so no body is written.
            return createConnection(url, urlParameters, encodeUrlParameters(formParameters), requestHeaders, method,
                    offset);
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Form parameters come before urlParameters in the combined query string.
            params.addAll(formParameters);
            if (urlParameters != null) {
                params.addAll(urlParameters);
            }

            return createConnection(url, params, "",  requestHeaders, method, offset);
        }
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> urlParameters,
                                              String formParameters, List<Header> requestHeaders,
                                              String method, long currentBytes) {
        return createConnection(url, urlParameters, formParameters, requestHeaders, "application/x-www-form-urlencoded", method,
                currentBytes);
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> urlParameters,
                                              String formParameters, List<Header> requestHeaders,
                                              String contentType, String method, long currentBytes) {
        return createConnection(url, urlParameters, formParameters, requestHeaders, contentType, method,
                currentBytes, false);
    }

    private HttpURLConnection createConnection(String url, List<NameValuePair> urlParameters,
                                               String formParameters, List<Header> requestHeaders,
                                               String contentType, String method, long currentBytes,
                                               boolean forceRange) {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);

        // Build URL parameters and append to URL
        String encodedUrlParams = encodeUrlParameters(urlParameters);
        // "?" is added only when there are parameters. A url that already has a query would end up
        // with a second "?".
        String s = encodedUrlParams != null && !encodedUrlParams.isEmpty() ? "?" + encodedUrlParams : "";
        url += s;

        // Create connection
        HttpURLConnection conn = _httpFactory.createConnection(url);
        OutputStream outputStream = null;
        if (conn != null) {
            try {
                // Timeouts are in milliseconds: 10 s to connect, 60 s per read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                // Must run before getOutputStream opens the connection, since the method cannot be
                // changed once connected.
                conn.setRequestMethod(method);

                // Add header for range
                if (currentBytes > 0 || forceRange) {
                    // Open-ended range from the byte offset. Example: currentBytes 5000 gives
                    // "bytes=5000-".
                    conn.addRequestProperty("Range", "bytes=" + currentBytes + "-");
                }

                // Add the headers
                if (requestHeaders != null) {
                    for (Header h : requestHeaders) {
                        conn.addRequestProperty(h.getName(), h.getValue());
                    }
                }

                // Encode post data
                if (!Strings.isNullOrEmpty(formParameters)) {
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = "application/x-www-form-urlencoded";
                    }

                    conn.setDoOutput(true); // Indicate that there will be data in the output stream
                    conn.setRequestProperty("Content-Type", contentType);
                    // Length and written bytes both come from getBytes() on the default charset,
                    // so the two stay equal.
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(formParameters.getBytes().length));
                    // Opening the output stream starts the request, so every header must already
                    // be set above this point.
                    outputStream = conn.getOutputStream();  // Force the request
                    outputStream.write(formParameters.getBytes());
                    outputStream.flush();
                }
            } catch (IOException e) {
                // Failures are logged and the connection is still returned, so callers see the
                // error when they read the response.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e); // will ignore this case.
                    }
                }
            }
        }

        return conn;
    }

    public String encodeUrlParameters(List<NameValuePair> urlParameters) {
        // A null list encodes to an empty string; values are encoded as UTF-8.
        return urlParameters != null ? URLEncodedUtils.format(urlParameters, "utf-8") : "";
    }
}
