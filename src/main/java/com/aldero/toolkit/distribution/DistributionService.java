/*
 * Talks to the fulfillment servers over HttpURLConnection and turns their XML replies into model
 * objects. Account-level calls build their URL with accountUrl and carry the ticket as a query
 * parameter; per-version content and previews use contentUrl or the preview URL. Each method that
 * connects follows the same path: create, connect, check for a 2xx status, parse with
 * DistributionXmlParser or read the error body, log failures through logRejection or DpsLog, and
 * disconnect in a finally block. A 401 or an INVALID_TICKET error queues device re-registration.
 * The service keeps no state of its own beyond the injected collaborators.
 */
package com.aldero.toolkit.distribution;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.library.operation.exceptions.ManifestRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.MetadataRetrievalFailedException;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the fulfillment (distribution) servers: the issue list, single issue lookups, cover
 * previews, entitlement verification, folio manifests and metadata, part downloads and the
 * download-complete notice. The API host is Endpoints/FulfillmentOrigin; content and previews come
 * from Endpoints/FulfillmentEdge. Calls that need the user's rights carry the entitlement ticket.
 */
@Singleton
public class DistributionService {

    /**
     * The answer to an issue list request. descriptors is null unless the status is 2xx.
     */
    public static class GetFoliosResponse {
        /**
         * Stays 0 when no reply arrives (a null connection or an IOException).
         */
        public int responseCode = 0;
        public List<FolioDescriptor> descriptors = null;
        /**
         * Set only by a failing reply that is a 401 or carries INVALID_TICKET.
         */
        public boolean ticketIsExpired = false;
        /**
         * Taken only from a 2xx reply's Last-Modified header, so it can be passed back to
         * getFolios as If-Modified-Since.
         */
        public String lastModified = null;

        @Override
        public String toString() {
            // Descriptors are logged as a count, not item by item, and as null when absent.
            return MoreObjects.toStringHelper(this)
                    .add("responseCode", responseCode)
                    .add("descriptors", descriptors != null ? descriptors.size() : null)
                    .add("ticketIsExpired", ticketIsExpired)
                    .add("lastModified", lastModified)
                    .toString();
        }
    }

    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntitlementService _entitlementService;
    @Inject LoggingService _loggingService;
    @Inject BitmapFactory _bitmapFactory;
    @Inject DistributionXmlParser _xmlParser;

    @Inject
    public DistributionService() {
    }

    /**
     * Used by the content viewer (no AccountId), where the library is listed only once signed in.
     */
    public boolean isAuthenticated() {
        return _entitlementService.isAuthenticated();
    }

    /**
     * Lists every issue rendition of the account. lastModified is sent as If-Modified-Since, so an
     * unchanged list answers 304 with no descriptors. Never returns null.
     */
    public GetFoliosResponse getFolios(String lastModified, String targetDimensions) {
        // A null product id omits that filter, so the server lists every issue.
        return requestIssues(lastModified, targetDimensions, null);
    }

    /**
     * Looks up every rendition of one product id; the caller picks the rendition.
     */
    public GetFoliosResponse getFolio(String productId) {
        // No lastModified is sent, so the reply is always a full list, never a 304. The dimensions
        // come from the supported renditions.
        return requestIssues(null, _settingsService.getSupportedRenditionsAsServerString(), productId);
    }

    /**
     * Asks whether the publisher account may still serve downloads.
     */
    public boolean verifyDownloadAllowed() {
        // Stays false unless a 2xx reply parses to true. A null connection, another status, an
        // IOException or a parse error all return false.
        boolean allowed = false;
        HttpURLConnection connection = null;
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
        try {
            connection = _httpUtils.createConnection(accountUrl("/canDownload"), query, null, "GET");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    allowed = _xmlParser.parseDownloadAllowed(connection.getInputStream());
                    // Only an explicit refusal is reported to the logging service, as a publisher
                    // quota problem. Transport and parse failures go to DpsLog only.
                    if (!allowed) {
                        _loggingService.createLogBuilder()
                                .setClientEvent(LoggingService.ClientEvent.ISSUE_DOWNLOAD_STARTED)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.UNAVAILABLE)
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLISHER_QUOTA_EXCEEDED)
                                .send();
                    }
                } else {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download check failed with response code %d", connection.getResponseCode());
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while checking whether downloads are allowed.");
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Cannot parse the download check.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return allowed;
    }

    /**
     * Asks the server whether the current ticket is entitled to download the folio. Returns null
     * when it is not (or when the server cannot be asked); otherwise the answer carries the
     * descriptor to merge and the nonce for {@link #sendDownloadComplete}.
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        // Stays null on every failure path, so callers cannot tell "not entitled" from "could not
        // ask".
        EntitlementVerificationResponse response = null;
        HttpURLConnection connection = null;
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // A missing product id is sent as an empty string rather than leaving the field out.
        form.add(new BasicNameValuePair("productId", Strings.nullToEmpty(folio.getProductId())));
        // The current server version, the same value contentUrl puts into manifest, metadata and
        // part URLs.
        form.add(new BasicNameValuePair("version", Integer.toString(folio.getCurrentServerVersion())));
        try {
            connection = _httpUtils.createConnection(accountUrl("/issues/" + folio.getId() + "/verify"), query, form, "POST");
            if (connection != null) {
                connection.connect();
                int code = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(code)) {
                    response = _xmlParser.parseVerification(connection.getInputStream());
                    // An answer for a different issue is dropped and treated like a refusal.
                    if (!folio.getId().equals(response.folioDescriptor.id)) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, "Entitlement verification answered for %s instead of %s",
                                response.folioDescriptor.id, folio.getId());
                        response = null;
                    }
                } else {
                    DistributionXmlParser.ErrorResponse error = _xmlParser.parseError(connection.getErrorStream());
                    // A refusal is logged whether or not the ticket is expired. Re-registration is
                    // only queued here, not awaited.
                    if (isExpiredTicket(code, error)) {
                        _entitlementService.queueReregisterDevice();
                    }
                    logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION,
                            LoggingService.ClientEventErrorType.ENTITLEMENT, code, error.errorMessage);
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while verifying the entitlement of %s.", folio.getId());
        } catch (DistributionParserException e) {
            // A parse failure is logged with status 0 because no code is passed, and the method
            // returns null.
            logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION,
                    LoggingService.ClientEventErrorType.XML_PARSE, 0, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Fetches the manifest of the folio's current server version: its sections and one descriptor
     * per downloadable part.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
        HttpURLConnection connection = null;
        try {
            connection = _httpUtils.createConnection(contentUrl(folio, "/manifest.xml"), null, null, "GET");
            if (connection == null) {
                // A null connection returns null instead of throwing, so callers must handle both
                // null and the exception.
                return null;
            }
            connection.connect();
            int code = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(code)) {
                // The error body is read but not used. If it cannot be parsed, the catch below
                // throws UNKNOWN_ERROR rather than BAD_RESPONSE.
                _xmlParser.parseError(connection.getErrorStream());
                logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR,
                        LoggingService.ClientEventErrorType.FAILURE_RESPONSE, code, null);
                throw new ManifestRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.BAD_RESPONSE);
            }
            FolioDescriptor descriptor = _xmlParser.parseManifest(connection.getInputStream());
            // checkId throws an IllegalArgumentException, which none of these catch blocks
            // handles, so it leaves the method unwrapped.
            checkId(folio, descriptor);
            return descriptor;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while retrieving the manifest of %s.", folio.getId());
            throw new ManifestRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.UNKNOWN_ERROR);
        } catch (DistributionParserException e) {
            logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR,
                    LoggingService.ClientEventErrorType.XML_PARSE, 0, e.getMessage());
            throw new ManifestRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.UNKNOWN_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches the folio metadata: folio-level layout values and the per-article metadata.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {
        HttpURLConnection connection = null;
        try {
            // Follows the same steps as retrieveManifest, but for metadata.xml, and it logs under
            // the catalog event.
            connection = _httpUtils.createConnection(contentUrl(folio, "/metadata.xml"), null, null, "GET");
            if (connection == null) {
                return null;
            }
            connection.connect();
            int code = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(code)) {
                _xmlParser.parseError(connection.getErrorStream());
                logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_CATALOG_ERROR,
                        LoggingService.ClientEventErrorType.FAILURE_RESPONSE, code, null);
                throw new MetadataRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.BAD_RESPONSE);
            }
            FolioDescriptor descriptor = _xmlParser.parseMetadata(connection.getInputStream());
            // An id mismatch escapes as an IllegalArgumentException here too, not as
            // MetadataRetrievalFailedException.
            checkId(folio, descriptor);
            return descriptor;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while retrieving the metadata of %s.", folio.getId());
            throw new MetadataRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.UNKNOWN_ERROR);
        } catch (DistributionParserException e) {
            logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_CATALOG_ERROR,
                    LoggingService.ClientEventErrorType.XML_PARSE, 0, e.getMessage());
            throw new MetadataRetrievalFailedException(com.aldero.toolkit.ViewerExceptionCode.UNKNOWN_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens (without connecting) a GET for one part archive of the folio's current server version,
     * resuming at offset with a Range header. The ticket goes along, since the edge serves parts of
     * paid folios only to entitled tickets. The caller connects, reads and disconnects.
     */
    public HttpURLConnection createPartConnection(Folio folio, String partId, long offset) {
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
        // This createConnection overload takes the resume offset; no method or form is given,
        // unlike the other calls.
        return _httpUtils.createConnection(contentUrl(folio, "/parts/" + partId + ".folio"), query, offset);
    }

    /**
     * Tells the server that the download finished, handing back the verification nonce. Returns
     * false if the server does not accept it.
     */
    public boolean sendDownloadComplete(Folio folio, String nonce) {
        // False on a null connection, a non-2xx status or an IOException.
        boolean accepted = false;
        HttpURLConnection connection = null;
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The nonce is the one verifyEntitlement returned; a null nonce is sent as an empty
        // string.
        form.add(new BasicNameValuePair("nonce", Strings.nullToEmpty(nonce)));
        try {
            connection = _httpUtils.createConnection(accountUrl("/issues/" + folio.getId() + "/downloadComplete"), query, form, "POST");
            if (connection != null) {
                connection.connect();
                int code = connection.getResponseCode();
                accepted = HttpUtils.isHttpSuccessful(code);
                if (!accepted) {
                    // The rejection is logged with the server's error message under the VALIDATE
                    // error type.
                    DistributionXmlParser.ErrorResponse error = _xmlParser.parseError(connection.getErrorStream());
                    logRejection(folio.getId(), LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION,
                            LoggingService.ClientEventErrorType.VALIDATE, code, error.errorMessage);
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while sending download complete for %s.", folio.getId());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return accepted;
    }

    /**
     * A plain URL (no headers, no ticket) for the image loader. The preview version is part of it,
     * so a new cover is never served from a cache keyed on the old URL.
     */
    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        // The version follows the orientation. Landscape version 7 gives edge +
        // "/issues/<id>/preview/landscape?v=7".
        int version = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
        String name = orientation == Orientation.LANDSCAPE ? "landscape" : "portrait";
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
                "/issues/" + folio.getId() + "/preview/" + name + "?v=" + version);
    }

    /**
     * Downloads the preview and decodes it. Returns null on any failure; the caller owns the one
     * reference of the returned bitmap.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {
        RefCountedBitmap bitmap = null;
        HttpURLConnection connection = null;
        File file = null;
        try {
            // No query is passed, so the preview request carries no ticket.
            connection = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null, null, "GET");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // The body is written to a temporary file so the bitmap factory can decode
                    // from a path.
                    file = File.createTempFile("preview", ".img");
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Both streams are closed after the copy whether or not it fails.
                        ByteStreams.copy(in, out);
                    } finally {
                        out.close();
                        in.close();
                    }
                    // Thread.interrupted clears the flag while testing it. An interrupt during the
                    // download skips decoding and throws out of the method, and the finally block
                    // still cleans up.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    bitmap = _bitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    // A non-2xx reply is logged only as a warning and returns null.
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "Preview of %s answered %d", folio.getId(), connection.getResponseCode());
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Error while downloading the preview of %s.", folio.getId());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (file != null) {
                // Once created, the temporary file is deleted on every path: success, IOException
                // and interrupt.
                file.delete();
            }
        }
        return bitmap;
    }

    private GetFoliosResponse requestIssues(String lastModified, String targetDimensions, String productId) {
        // Always returned, even on failure. The defaults are code 0, null descriptors and an
        // unexpired ticket.
        GetFoliosResponse response = new GetFoliosResponse();
        HttpURLConnection connection = null;
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
        // Null or empty filters are left out of the query instead of being sent empty.
        if (!Strings.isNullOrEmpty(targetDimensions)) {
            query.add(new BasicNameValuePair("targetDimensions", targetDimensions));
        }
        if (!Strings.isNullOrEmpty(productId)) {
            query.add(new BasicNameValuePair("productId", productId));
        }
        try {
            connection = _httpUtils.createConnection(accountUrl("/issues"), query, null, "GET");
            if (connection != null) {
                // The header must be set before connect, because HttpURLConnection rejects request
                // properties once connected.
                if (!Strings.isNullOrEmpty(lastModified)) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }
                connection.connect();
                response.responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(response.responseCode)) {
                    response.lastModified = connection.getHeaderField("Last-Modified");
                    response.descriptors = _xmlParser.parseIssues(connection.getInputStream());
                } else if (response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    DistributionXmlParser.ErrorResponse error = _xmlParser.parseError(connection.getErrorStream());
                    if (isExpiredTicket(response.responseCode, error)) {
                        response.ticketIsExpired = true;
                        _entitlementService.queueReregisterDevice();
                    }
                    // Issue-list failures are logged without an issue id.
                    logRejection(null, LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR,
                            LoggingService.ClientEventErrorType.FAILURE_RESPONSE, response.responseCode, error.errorMessage);
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while retrieving the issue list.");
        } catch (DistributionParserException e) {
            // A 2xx reply without descriptors is reported as an error by the caller.
            logRejection(null, LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR,
                    LoggingService.ClientEventErrorType.XML_PARSE, response.responseCode, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static boolean isExpiredTicket(int code, DistributionXmlParser.ErrorResponse error) {
        // A 401 counts as expired whatever the body says. Any other status counts only if the
        // error code is INVALID_TICKET, for example a 403 carrying that code.
        return code == HttpURLConnection.HTTP_UNAUTHORIZED || "INVALID_TICKET".equals(error.errorCode);
    }

    private void checkId(Folio folio, FolioDescriptor descriptor) {
        // Descriptors are matched to the folio by id alone; a mismatch is an unchecked exception,
        // not a retrieval failure.
        if (!folio.getId().equals(descriptor.id)) {
            throw new IllegalArgumentException("Descriptor " + descriptor.id + " does not belong to " + folio.getId());
        }
    }

    private String accountUrl(String path) {
        // For the path "/issues", this gives origin + "/accounts/" + AccountId + "/issues".
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"),
                "/accounts/" + _settingsService.getString("AccountId") + path);
    }

    private String contentUrl(Folio folio, String path) {
        // For folio id X at server version 3 and the path "/manifest.xml", this gives edge +
        // "/issues/X/3/manifest.xml".
        return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
                "/issues/" + folio.getId() + "/" + folio.getCurrentServerVersion() + path);
    }

    private void logRejection(String issueId, LoggingService.ClientEvent event, LoggingService.ClientEventErrorType type,
                              int code, String message) {
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        // A missing status is sent as "0".
        payload.httpStatusCode = Integer.toString(code);
        payload.message = message;
        _loggingService.createLogBuilder()
                .setIssueId(issueId)
                .setClientEvent(event)
                .setClientEventErrorType(type)
                .setClientEventUnderlyingReason(type == LoggingService.ClientEventErrorType.XML_PARSE
                        ? LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE
                        : LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                .setPayload(payload)
                .send();
    }
}
