/*
 * Opens an HttpURLConnection for a URL string, logging failures instead of throwing them; one
 * shared instance is provided through injection.
 */
package com.aldero.toolkit.net;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * Returns null when the URL is malformed or opening fails, so callers must null-check;
     * openConnection only prepares the connection and sends no request yet.
     */
    public HttpURLConnection createConnection(final String url) {
        HttpURLConnection connection = null;
        try {
            final URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }

        return connection;
    }
}
