/*
 * Runs the library model's server jobs against the stub publishing server: the issue-list update,
 * folio info, the cover preview and a download with its entitlement check. Each test then reads
 * the model's state and the server's record of answered requests, completed downloads and logged
 * events. Every test uses the live LibraryModel held by the LibraryViewModel in the test graph, so
 * operations run on the app's own executor and factory. The start and run helpers share one rule:
 * an operation is inspected only after it is done and the model no longer names it as its current
 * state-changing operation. The billing stub is reset before each test, so a product added by one
 * test cannot make a paid folio displayable in another.
 */
package com.aldero.toolkit.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.library.operation.GetFolioInfo;
import com.aldero.toolkit.library.operation.LoadPreview;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubserver.PublishingServer;

/**
 * The library jobs of the distribution service against the publishing stub server, through the
 * app's own LibraryModel and operations.
 */
public class DistributionJobsTest extends ServerTestCase {

    /**
     * Taken from the view model's field rather than built here, so the tests drive the same model,
     * executor and operation factory as the rest of the app graph.
     */
    private LibraryModel _model;

    @Before
    public void setUpModel() {
        // The billing stub keeps its products in static state; after this reset no store price
        // exists until a test adds one with putProduct.
        com.android.vending.billing.InAppBillingService.reset();
        _model = graph().get(LibraryViewModel.class)._libraryModel;
    }

    /** Starts the operation on the app's executor, as the app does, then waits for it. */
    private <T extends Operation<?>> T start(T operation) throws Exception {
        // Hands the operation the model's executor, then waits through run. Operations returned by
        // update() arrive already started, which is why tests pass those to run directly.
        operation.start(_model._executor);
        return run(operation);
    }

    /** Waits until the operation is done and the model has let go of it. */
    private <T extends Operation<?>> T run(final T operation) throws Exception {
        assertNotNull(operation);
        // Done alone is not enough: this also waits until the model has released the operation, so
        // the next step (for example a second update()) starts from an idle model. Gives up after
        // 20000 ms.
        waitFor(() -> operation.isDone() && _model.getCurrentStateChangingOperation() != operation, 20000);
        return operation;
    }

    /**
     * Yields null both when the operation has no throwable and when it failed with something other
     * than a ViewerException, so an assertEquals against an error code fails in either case.
     */
    private static ViewerExceptionCode errorOf(Operation<?> operation) {
        return operation.getThrowable() instanceof ViewerException
                ? ((ViewerException) operation.getThrowable()).getErrorCode() : null;
    }

    /**
     * Filters the stub server's log of answered requests by substring. Entries read like "GET
     * <path> <status>", so a suffix such as "/issues 304" matches both the end of the path and the
     * status.
     */
    private List<String> answered(String suffix) {
        List<String> result = new java.util.ArrayList<String>();
        for (String request : server.getAnsweredRequests()) {
            if (request.contains(suffix)) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * Returns the first logged client event whose issueId equals the folio id, or null while none
     * has arrived; callers poll it with waitFor.
     */
    private Map<String, String> loggedFor(String folioId) {
        for (Map<String, String> event : server.getLoggedEvents()) {
            if (folioId.equals(event.get("issueId"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void updateListsBothFoliosThenKeepsThemOnNotModified() throws Exception {
        run(_model.update());
        // Re-keys the folios by their own ids, so the checks don't depend on how the model keys
        // its map; the size assertion's message prints the ids found.
        Map<String, Folio> folios = new java.util.HashMap<String, Folio>();
        for (Folio folio : _model.getFolios().values()) {
            folios.put(folio.getId(), folio);
        }
        assertEquals(folios.keySet().toString(), 2, folios.size());
        Folio free = folios.get("free-issue");
        Folio paid = folios.get("paid-issue");
        assertEquals("Sample Monthly", free.getMagazineTitle());
        assertEquals("Issue 1", free.getFolioNumber());
        assertEquals("Sample Monthly", paid.getMagazineTitle());
        assertEquals("Issue 2", paid.getFolioNumber());
        assertEquals(1706745600000L, paid.getDate().getTime());
        assertTrue(free.isFree());
        assertTrue(free.canDownload());
        assertFalse(free.isViewable());
        // The paid folio stays unentitled: nobody holds it.
        assertFalse(paid.isFree() || paid.canDownload() || paid.isViewable());
        // nullToEmpty lets this pass whether the paid folio's entitlement type is null or empty.
        assertEquals("", com.google.common.base.Strings.nullToEmpty(paid.getEntitlementType()));

        // The second update asks for the same list; the stub answers 304, and the assertions below
        // show the model keeps the very same Folio objects and flags instead of rebuilding them.
        run(_model.update());
        // Exactly one 304 over both updates, because the first update received the list with 200.
        assertEquals(Collections.singletonList("GET /fulfillment/accounts/localpublisher/issues 304"),
                answered("/issues 304"));
        assertEquals(2, _model.getFolios().size());
        assertSame(paid, _model.getFolios().get("paid-issue"));
        assertFalse(paid.canDownload());
    }

    /**
     * The model holds both folios; the library shows a paid one that nobody holds only once the
     * store knows its product (a price to show).
     */
    @Test
    public void libraryShowsUnheldPaidFolioOnlyWithAStorePrice() throws Exception {
        LibraryViewModel library = graph().get(LibraryViewModel.class);
        run(_model.update());
        // Without a store product for the paid folio, only the free folio is displayable even
        // though the model holds two.
        library.updateDisplayableFolios();
        assertEquals(1, library.getDisplayableFolios().size());
        assertEquals("free-issue", library.getDisplayableFolios().get(0).getId());

        // The product id is the one GetFolioInfo resolves to paid-issue; the price is also given
        // in micros (2990000 for $2.99). The next update takes the price onto the folio, which
        // makes it displayable.
        com.android.vending.billing.InAppBillingService.putProduct("com.aldero.sample.issue2", "$2.99", 2990000L, "USD",
                "Issue 2", "A paid sample issue.");
        run(_model.update());
        library.updateDisplayableFolios();
        assertEquals(2, library.getDisplayableFolios().size());
        assertEquals("$2.99", _model.getFolios().get("paid-issue").getPrice());
    }

    @Test
    public void folioInfoRefreshesOnePaidFolio() throws Exception {
        // GetFolioInfo is given a store product id, not a folio id, and no update runs first; the
        // folio it returns must be the very one the model holds under paid-issue afterwards.
        GetFolioInfo info = start(_model._operationFactory.createGetFolioInfo("info", "com.aldero.sample.issue2", _model));
        // Uses the throwable's text as the message, so a failed run shows its cause.
        assertEquals(String.valueOf(info.getThrowable()), OperationState.COMPLETED, info.getState());
        Folio folio = info.getFolio();
        assertEquals("paid-issue", folio.getId());
        assertEquals("Issue 2", folio.getFolioNumber());
        assertFalse(folio.isFree() || folio.canDownload());
        assertSame(folio, _model.getFolios().get("paid-issue"));
    }

    @Test
    public void coverPreviewIsDownloadedIntoTheImageCache() throws Exception {
        run(_model.update());
        Folio free = _model.getFolios().get("free-issue");
        LoadPreview preview = start(_model._operationFactory.createLoadPreview("preview", free, Orientation.PORTRAIT, 768, 1024));
        assertEquals(String.valueOf(preview.getThrowable()), OperationState.COMPLETED, preview.getState());
        // The cached copy's length must equal that of the preview file in the server's folio
        // directory, so a truncated or re-encoded copy fails.
        File cached = new File(preview.getPreviewImagePath());
        assertTrue(cached.isFile());
        assertEquals(new File(folios, "free-issue/preview_portrait.png").length(), cached.length());
    }

    @Test
    public void freeFolioPassesEntitlementCheckAndReportsDownloadComplete() throws Exception {
        run(_model.update());
        Folio free = _model.getFolios().get("free-issue");
        Operation<?> download = start(_model._operationFactory.createFolioDownload(free));
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        // Before fetching, the download asks the server to verify the entitlement; exactly one
        // verify request is answered with 200.
        assertEquals(1, answered("/issues/free-issue/verify 200").size());
        assertEquals(Collections.singletonList("free-issue"), server.getCompletedDownloads());
        assertTrue(free.isViewable());
    }

    @Test
    public void paidFolioDownloadIsRejectedAndTheRejectionIsLoggedToTheServer() throws Exception {
        run(_model.update());
        Folio paid = _model.getFolios().get("paid-issue");
        Operation<?> download = start(_model._operationFactory.createFolioDownload(paid));
        // For the unentitled paid folio the verify step fails, and the download ends with
        // ENTITLEMENT_VERIFICATION_FAILED rather than a generic error.
        assertEquals(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, errorOf(download));
        assertFalse(paid.isViewable());
        // The client event goes out in the background, with the account and the folio.
        waitFor(() -> loggedFor("paid-issue") != null, 5000);
        assertEquals("localpublisher", loggedFor("paid-issue").get("accountId"));
    }

    @Test
    public void unknownTicketFailsUpdateAsExpiredKeepsTheLibraryAndRegistersAgain() throws Exception {
        run(_model.update());
        // A new server knows none of the tickets handed out before.
        server.stop();
        // A fresh server instance on the same port, folio directory and credentials, which starts
        // with no tickets and its own empty request log.
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();
        Operation<?> update = run(_model.update());
        // The update fails with INVALID_TICKET, yet the model keeps both folios from the earlier
        // update.
        assertEquals(ViewerExceptionCode.INVALID_TICKET, errorOf(update));
        assertEquals(2, _model.getFolios().size());
        // The device registers again for a new ticket before the next request.
        update = run(_model.update());
        assertEquals(null, update.getThrowable());
        assertEquals(1, answered("/entitlement/ticket 200").size());
    }

    @Test
    public void unreadableIssueListFailsUpdateWithoutFolios() throws Exception {
        File xml = new File(folios, "paid-issue/Folio.xml");
        String text = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
        // Replaces the paid folio's machine-readable publication date with free text, so the issue
        // list the restarted server sends can no longer be read by the client.
        java.nio.file.Files.write(xml.toPath(), text.replace("2024-02-01T00:00:00Z</publicationDate>",
                "first of February</publicationDate>").getBytes("UTF-8"));
        server.stop();
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();
        Operation<?> update = run(_model.update());
        // The parse failure surfaces as UNKNOWN_ERROR and the model gets no folios at all, not
        // even the readable free one: the whole list is rejected.
        assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, errorOf(update));
        assertTrue(_model.getFolios().isEmpty());
    }
}
