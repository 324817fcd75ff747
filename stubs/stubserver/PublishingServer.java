// Stand-in for the publishing servers (fulfillment/distribution, entitlement, direct sign-in and
// client logging): one small local HTTP server on the JDK's com.sun.net.httpserver. Every answer is
// computed from the folio folders found in the folder given at start and from the user list given
// at start. Paid folios are entitled to nobody unless a test's own call grants them
// (grantEntitlement, setReceiptsValid).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Paths (the app's settings put each service under its own prefix):
 * <pre>
 * /entitlement/ticket, /entitlement/accounts/{A}[/issues/{id}/receipt | /receipt], /entitlement/user/logout,
 * /entitlement/integrators/{I}/accounts/{A}/tickets
 * /signin/SignInWithCredentials
 * /logging/loggingservice/logClientEvent
 * /fulfillment/accounts/{A}/issues | /canDownload | /issues/{id}/verify | /issues/{id}/downloadComplete
 * /edge/issues/{id}/{version}/manifest.xml | metadata.xml | parts/{part}.folio, /edge/issues/{id}/preview/{portrait|landscape}
 * /exploded/issues/{id}/{version}/{file path}, /pages/{name}.html
 * </pre>
 */
public class PublishingServer {

    /** One folio folder: its folio-level Folio.xml and its content stacks (parts). */
    static final class Folio {
        File dir;
        Element xml;
        String id, productId, issueId, version, targetDimensions, orientation;
        boolean isFree;
        final List<Part> parts = new ArrayList<Part>();

        long downloadSize() {
            long total = 0;
            for (Part part : parts) {
                total += part.zip.length;
            }
            return total;
        }
    }

    /** One content stack of a folio, served as a zip of its folder. */
    static final class Part {
        String id, section, priority;
        int index;
        Element xml;
        byte[] zip;
        String md5;
        long uncompressedSize;
    }

    /** State behind one entitlement ticket. */
    static final class Session {
        String user;
        String integratorId;
        final Set<String> purchased = new HashSet<String>();
        boolean subscribed;
    }

    private final File _folder;
    private final Map<String, String> _users;
    private final Map<String, Folio> _folios = new LinkedHashMap<String, Folio>();
    private final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, String> _tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    private final Set<String> _granted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Set<String>> _userGrants = new ConcurrentHashMap<String, Set<String>>();
    private final List<Map<String, String>> _loggedEvents = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<String> _completedDownloads = new CopyOnWriteArrayList<String>();
    private final List<String> _answered = new CopyOnWriteArrayList<String>();
    private volatile boolean _receiptsValid = false;
    private final long _lastModified;
    private final HttpServer _server;

    /**
     * @param port the port to listen on (0 picks a free one)
     * @param folder one sub-folder per folio, each with a folio-level Folio.xml
     * @param users e-mail address to password
     */
    public PublishingServer(int port, File folder, Map<String, String> users) throws IOException {
        _folder = folder;
        _users = new LinkedHashMap<String, String>(users);
        _lastModified = loadFolios();
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(exchange, 500, "INTERNAL", String.valueOf(e));
                } finally {
                    _answered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getResponseCode());
                    exchange.close();
                }
            }
        });
        _server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** Ids of the folios served, in folder order. */
    public List<String> getFolioIds() {
        return new ArrayList<String>(_folios.keySet());
    }

    /** Entitles every ticket to the folio (test use only). */
    public void grantEntitlement(String folioId) {
        _granted.add(folioId);
    }

    /** Entitles a user of the list to the folio once signed in (test use only). */
    public void grantEntitlement(String user, String folioId) {
        Set<String> grants = _userGrants.get(user);
        if (grants == null) {
            grants = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            _userGrants.put(user, grants);
        }
        grants.add(folioId);
    }

    /** Whether store receipts sent to the entitlement server are accepted; false by default. */
    public void setReceiptsValid(boolean valid) {
        _receiptsValid = valid;
    }

    /** The query parameters of every client event logged so far. */
    public List<Map<String, String>> getLoggedEvents() {
        return new ArrayList<Map<String, String>>(_loggedEvents);
    }

    /** Ids of folios whose download-complete notice was accepted. */
    public List<String> getCompletedDownloads() {
        return new ArrayList<String>(_completedDownloads);
    }

    /** "METHOD path status" of every request answered so far, in order. */
    public List<String> getAnsweredRequests() {
        return new ArrayList<String>(_answered);
    }

    /** Reads "email password" lines (blank lines and # comments skipped). */
    public static Map<String, String> readUsers(File file) throws IOException {
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+", 2);
            if (fields.length == 2) {
                users.put(fields[0], fields[1]);
            }
        }
        return users;
    }

    /** Arguments: port, folio folder, users file. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PublishingServer <port> <folio folder> <users file>");
            System.exit(2);
        }
        PublishingServer server = new PublishingServer(Integer.parseInt(args[0]), new File(args[1]), readUsers(new File(args[2])));
        server.start();
        System.out.println("Publishing stub server on http://localhost:" + server.getPort() + "/ serving " + server.getFolioIds());
    }

    // ------------------------------------------------------------------ folios

    private long loadFolios() throws IOException {
        long lastModified = 0;
        File[] dirs = _folder.listFiles();
        if (dirs == null) {
            throw new IOException("Not a folder: " + _folder);
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File folioXml = new File(dir, "Folio.xml");
            if (!dir.isDirectory() || !folioXml.isFile()) {
                continue;
            }
            Folio folio = new Folio();
            folio.dir = dir;
            folio.xml = parse(folioXml);
            folio.id = attr(folio.xml, "id", dir.getName());
            folio.productId = attr(folio.xml, "productId", "");
            folio.issueId = attr(folio.xml, "issueId", folio.id);
            folio.version = attr(folio.xml, "version", "1");
            folio.targetDimensions = attr(folio.xml, "targetDimensions", "1024x768");
            folio.orientation = attr(folio.xml, "orientation", "always");
            folio.isFree = Boolean.parseBoolean(attr(folio.xml, "isFree", Boolean.toString(folio.productId.isEmpty())));
            int index = 0;
            for (Element stack : elements(folio.xml, "contentStack")) {
                Part part = new Part();
                part.id = stack.getAttribute("id");
                part.section = stack.getAttribute("section");
                part.priority = attr(stack, "priority", "medium");
                part.index = index++;
                File partDir = new File(dir, part.id);
                part.xml = parse(new File(partDir, "Folio.xml"));
                buildZip(part, partDir);
                folio.parts.add(part);
            }
            lastModified = Math.max(lastModified, newest(dir));
            _folios.put(folio.id, folio);
        }
        // HTTP dates have whole seconds.
        return lastModified / 1000 * 1000;
    }

    private static long newest(File file) {
        long result = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                result = Math.max(result, newest(child));
            }
        }
        return result;
    }

    private static void buildZip(Part part, File partDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        List<File> files = new ArrayList<File>();
        collect(partDir, files);
        long uncompressed = 0;
        for (File file : files) {
            String name = partDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(0);
            zip.putNextEntry(entry);
            byte[] data = Files.readAllBytes(file.toPath());
            zip.write(data);
            zip.closeEntry();
            uncompressed += data.length;
        }
        zip.close();
        part.zip = bytes.toByteArray();
        part.uncompressedSize = uncompressed;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(part.zip)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            part.md5 = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private boolean isEntitled(Session session, Folio folio) {
        if (folio.isFree || _granted.contains(folio.id)) {
            return true;
        }
        if (session == null) {
            return false;
        }
        if (session.subscribed || session.purchased.contains(folio.id)) {
            return true;
        }
        Set<String> grants = session.user != null ? _userGrants.get(session.user) : null;
        return grants != null && grants.contains(folio.id);
    }

    // ------------------------------------------------------------------ routing

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> params = params(ex);
        String[] p = path.substring(1).split("/");

        if (path.equals("/entitlement/ticket")) {
            ticket(ex, params);
        } else if (p.length == 3 && path.startsWith("/entitlement/accounts/") && method.equals("POST")) {
            entitlements(ex, params);
        } else if (p.length == 6 && path.startsWith("/entitlement/accounts/") && p[3].equals("issues") && p[5].equals("receipt")) {
            receipt(ex, params, p[4]);
        } else if (p.length == 4 && path.startsWith("/entitlement/accounts/") && p[3].equals("receipt")) {
            receipt(ex, params, null);
        } else if (path.equals("/entitlement/user/logout")) {
            logout(ex, params);
        } else if (p.length == 6 && path.startsWith("/entitlement/integrators/") && p[5].equals("tickets")) {
            integratorTicket(ex, params);
        } else if (path.equals("/signin/SignInWithCredentials")) {
            signIn(ex, params);
        } else if (path.startsWith("/logging/") && path.endsWith("/logClientEvent")) {
            _loggedEvents.add(params);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (p.length == 4 && path.startsWith("/fulfillment/accounts/") && p[3].equals("issues")) {
            issues(ex, params);
        } else if (p.length == 4 && path.startsWith("/fulfillment/accounts/") && p[3].equals("canDownload")) {
            sendXml(ex, 200, "<result allowed=\"true\"/>");
        } else if (p.length == 6 && path.startsWith("/fulfillment/accounts/") && p[5].equals("verify")) {
            verify(ex, params, p[4]);
        } else if (p.length == 6 && path.startsWith("/fulfillment/accounts/") && p[5].equals("downloadComplete")) {
            downloadComplete(ex, params, p[4]);
        } else if (p.length == 5 && path.startsWith("/edge/issues/") && p[3].equals("preview")) {
            preview(ex, p[2], p[4]);
        } else if (p.length >= 5 && path.startsWith("/edge/issues/")) {
            edge(ex, params, p);
        } else if (p.length >= 5 && path.startsWith("/exploded/issues/")) {
            exploded(ex, p);
        } else if (p.length == 2 && p[0].equals("pages") && p[1].endsWith(".html")) {
            String title = p[1].substring(0, p[1].length() - 5).replace('-', ' ');
            send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            sendError(ex, 404, "NOT_FOUND", "No such resource: " + path);
        }
    }

    // ------------------------------------------------------------------ entitlement

    private Session session(Map<String, String> params) {
        String ticket = params.get("ticket");
        return ticket == null ? null : _sessions.get(ticket);
    }

    private void ticket(HttpExchange ex, Map<String, String> params) throws IOException {
        String ticket = params.get("ticket");
        Session session = ticket != null ? _sessions.get(ticket) : null;
        if (session == null) {
            ticket = UUID.randomUUID().toString();
            session = new Session();
            _sessions.put(ticket, session);
        }
        sendXml(ex, 200, ticketXml(ticket, session));
    }

    private static String ticketXml(String ticket, Session session) {
        return "<response><ticket>" + esc(ticket) + "</ticket><isLoggedIn>" + (session.user != null) + "</isLoggedIn></response>";
    }

    private void entitlements(HttpExchange ex, Map<String, String> params) throws IOException {
        Session session = session(params);
        if (session == null) {
            sendError(ex, 400, "INVALID_TICKET", "Unknown ticket");
            return;
        }
        List<String> asked = multi(ex, "productId");
        StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse><ticket>").append(esc(params.get("ticket")))
                .append("</ticket><isLoggedIn>").append(session.user != null).append("</isLoggedIn><entitlements>");
        for (Folio folio : _folios.values()) {
            if (folio.isFree || folio.productId.isEmpty() || !isEntitled(session, folio)) {
                continue;
            }
            if (!asked.isEmpty() && !asked.contains(folio.productId)) {
                continue;
            }
            String source = session.subscribed ? "subscription" : session.purchased.contains(folio.id) ? "receipt" : "promotion";
            xml.append("<entitlement><productId>").append(esc(folio.productId)).append("</productId><source>").append(source)
                    .append("</source>");
            if (session.user != null) {
                xml.append("<subscriberInfo><id>").append(esc(session.user)).append("</id><type>user</type></subscriberInfo>");
            }
            xml.append("</entitlement>");
        }
        xml.append("</entitlements><integrators>");
        if (session.user != null) {
            for (Map.Entry<String, String> token : _tokens.entrySet()) {
                if (token.getValue().equals(session.user)) {
                    xml.append("<integratorDetails><integratorId>").append(esc(session.integratorId))
                            .append("</integratorId><authToken>").append(esc(token.getKey())).append("</authToken></integratorDetails>");
                    break;
                }
            }
        }
        xml.append("</integrators></entitlementsDetailsResponse>");
        sendXml(ex, 200, xml.toString());
    }

    private void receipt(HttpExchange ex, Map<String, String> params, String folioId) throws IOException {
        Session session = session(params);
        if (session == null) {
            sendError(ex, 400, "INVALID_TICKET", "Unknown ticket");
            return;
        }
        Folio folio = folioId != null ? findFolio(folioId) : null;
        if (folioId != null && folio == null) {
            sendError(ex, 404, "NOT_FOUND", "Unknown issue " + folioId);
            return;
        }
        if (!_receiptsValid || params.get("receipt") == null) {
            sendError(ex, 400, "INVALID_PURCHASE", "The receipt was not accepted");
            return;
        }
        if (folio != null) {
            session.purchased.add(folio.id);
        } else {
            session.subscribed = true;
        }
        sendXml(ex, 200, ticketXml(params.get("ticket"), session));
    }

    private void logout(HttpExchange ex, Map<String, String> params) throws IOException {
        Session session = session(params);
        if (session == null) {
            sendError(ex, 400, "INVALID_TICKET", "Unknown ticket");
            return;
        }
        session.user = null;
        sendXml(ex, 200, ticketXml(params.get("ticket"), session));
    }

    private void integratorTicket(HttpExchange ex, Map<String, String> params) throws IOException {
        Session session = session(params);
        if (session == null) {
            sendError(ex, 400, "INVALID_TICKET", "Unknown ticket");
            return;
        }
        String user = params.get("authToken") != null ? _tokens.get(params.get("authToken")) : null;
        if (user == null) {
            sendError(ex, 401, "UNAUTHORIZED", "Unknown auth token");
            return;
        }
        session.user = user;
        session.integratorId = ex.getRequestURI().getPath().split("/")[3];
        sendXml(ex, 200, ticketXml(params.get("ticket"), session));
    }

    private void signIn(HttpExchange ex, Map<String, String> params) throws IOException {
        String email = params.get("emailAddress");
        String password = params.get("password");
        if (email == null && params.containsKey("_body")) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new java.io.ByteArrayInputStream(params.get("_body").getBytes(StandardCharsets.UTF_8)));
                email = text(doc.getDocumentElement(), "emailAddress");
                password = text(doc.getDocumentElement(), "password");
            } catch (Exception e) {
                sendXml(ex, 400, "<result httpResponseCode=\"400\" errorCode=\"InvalidRequest\"/>");
                return;
            }
        }
        if (email != null && password != null && password.equals(_users.get(email))) {
            String token = UUID.randomUUID().toString();
            _tokens.put(token, email);
            sendXml(ex, 200, "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + token + "</authToken></result>");
        } else {
            sendXml(ex, 200, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
        }
    }

    // ------------------------------------------------------------------ fulfillment

    private Folio findFolio(String idOrProduct) {
        Folio folio = _folios.get(idOrProduct);
        if (folio == null) {
            for (Folio candidate : _folios.values()) {
                if (!candidate.productId.isEmpty() && candidate.productId.equals(idOrProduct)) {
                    return candidate;
                }
            }
        }
        return folio;
    }

    private boolean checkTicket(HttpExchange ex, Map<String, String> params) throws IOException {
        String ticket = params.get("ticket");
        if (ticket != null && !ticket.isEmpty() && !_sessions.containsKey(ticket)) {
            sendError(ex, 400, "INVALID_TICKET", "Unknown ticket");
            return false;
        }
        return true;
    }

    private void issues(HttpExchange ex, Map<String, String> params) throws IOException {
        if (!checkTicket(ex, params)) {
            return;
        }
        String productId = params.get("productId");
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (productId == null && since != null) {
            try {
                if (_lastModified <= httpDate().parse(since).getTime()) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (java.text.ParseException e) {
                // An unreadable date gets the full list.
            }
        }
        List<String> dimensions = params.get("targetDimensions") != null
                ? Arrays.asList(params.get("targetDimensions").split(",")) : null;
        StringBuilder xml = new StringBuilder("<issues>");
        for (Folio folio : _folios.values()) {
            if (productId != null && !productId.equals(folio.productId) && !productId.equals(folio.id)) {
                continue;
            }
            if (dimensions != null && !dimensions.contains(folio.targetDimensions)) {
                continue;
            }
            xml.append(issueXml(folio));
        }
        xml.append("</issues>");
        ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(_lastModified)));
        sendXml(ex, 200, xml.toString());
    }

    private String issueXml(Folio folio) {
        Element x = folio.xml;
        StringBuilder xml = new StringBuilder("<issue");
        xml.append(xmlAttribute("id", folio.id)).append(xmlAttribute("productId", folio.productId)).append(xmlAttribute("issueId", folio.issueId))
                .append(xmlAttribute("formatVersion", attr(x, "formatVersion", "2.0.0")))
                .append(xmlAttribute("targetViewerVersion", attr(x, "targetViewerVersion", "20.0")))
                .append(xmlAttribute("version", folio.version)).append(xmlAttribute("targetDimensions", folio.targetDimensions))
                .append(xmlAttribute("orientation", folio.orientation)).append(xmlAttribute("bindingRight", attr(x, "bindingRight", "false")))
                .append(xmlAttribute("state", attr(x, "state", "production"))).append(xmlAttribute("isFree", Boolean.toString(folio.isFree)))
                .append(xmlAttribute("downloadSize", Long.toString(folio.downloadSize())))
                .append(xmlAttribute("hasSections", Boolean.toString(hasSections(folio))))
                .append(xmlAttribute("landscapePreviewVersion", attr(x, "landscapePreviewVersion", "1")))
                .append(xmlAttribute("portraitPreviewVersion", attr(x, "portraitPreviewVersion", "1")))
                .append(xmlAttribute("subpath", attr(x, "subpath", ""))).append(xmlAttribute("filter", attr(x, "filter", ""))).append(">");
        for (String name : new String[] {"magazineTitle", "folioNumber", "description", "publicationDate", "coverDate", "lastUpdated"}) {
            String value = text(x, name);
            if (value != null) {
                xml.append("<").append(name).append(">").append(esc(value)).append("</").append(name).append(">");
            }
        }
        return xml.append("</issue>").toString();
    }

    private static boolean hasSections(Folio folio) {
        for (Part part : folio.parts) {
            if (!part.section.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void verify(HttpExchange ex, Map<String, String> params, String folioId) throws IOException {
        Folio folio = _folios.get(folioId);
        if (folio == null) {
            sendError(ex, 404, "NOT_FOUND", "Unknown issue " + folioId);
            return;
        }
        if (!checkTicket(ex, params)) {
            return;
        }
        if (!isEntitled(session(params), folio)) {
            sendError(ex, 403, "NOT_ENTITLED", "No entitlement for " + folioId);
            return;
        }
        String nonce = UUID.randomUUID().toString();
        _nonces.put(nonce, folio.id);
        sendXml(ex, 200, "<verification nonce=\"" + nonce + "\">" + issueXml(folio) + "</verification>");
    }

    private void downloadComplete(HttpExchange ex, Map<String, String> params, String folioId) throws IOException {
        String nonce = params.get("nonce");
        if (nonce == null || !folioId.equals(_nonces.get(nonce))) {
            sendError(ex, 400, "INVALID_NONCE", "Unknown download nonce");
            return;
        }
        _nonces.remove(nonce);
        _completedDownloads.add(folioId);
        sendXml(ex, 200, "<result accepted=\"true\"/>");
    }

    private void preview(HttpExchange ex, String folioId, String orientation) throws IOException {
        Folio folio = _folios.get(folioId);
        File image = null;
        if (folio != null) {
            for (String extension : new String[] {".png", ".jpg"}) {
                File candidate = new File(folio.dir, "preview_" + orientation + extension);
                if (candidate.isFile()) {
                    image = candidate;
                    break;
                }
            }
        }
        if (image == null) {
            sendError(ex, 404, "NOT_FOUND", "No " + orientation + " preview for " + folioId);
            return;
        }
        send(ex, 200, image.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
    }

    private void edge(HttpExchange ex, Map<String, String> params, String[] p) throws IOException {
        Folio folio = _folios.get(p[2]);
        if (folio == null || !folio.version.equals(p[3])) {
            sendError(ex, 404, "NOT_FOUND", "Unknown issue version " + p[2] + "/" + p[3]);
            return;
        }
        if (p.length == 5 && p[4].equals("manifest.xml")) {
            sendXml(ex, 200, manifestXml(folio));
        } else if (p.length == 5 && p[4].equals("metadata.xml")) {
            sendXml(ex, 200, metadataXml(folio));
        } else if (p.length == 6 && p[4].equals("parts") && p[5].endsWith(".folio")) {
            String partId = p[5].substring(0, p[5].length() - ".folio".length());
            Part part = null;
            for (Part candidate : folio.parts) {
                if (candidate.id.equals(partId)) {
                    part = candidate;
                }
            }
            if (part == null) {
                sendError(ex, 404, "NOT_FOUND", "Unknown part " + partId);
            } else if (!isEntitled(session(params), folio)) {
                sendError(ex, 403, "NOT_ENTITLED", "No entitlement for " + folio.id);
            } else {
                sendRange(ex, part.zip);
            }
        } else {
            sendError(ex, 404, "NOT_FOUND", "No such content");
        }
    }

    private String manifestXml(Folio folio) {
        Map<String, List<Part>> sections = new LinkedHashMap<String, List<Part>>();
        for (Part part : folio.parts) {
            List<Part> list = sections.get(part.section);
            if (list == null) {
                list = new ArrayList<Part>();
                sections.put(part.section, list);
            }
            list.add(part);
        }
        StringBuilder xml = new StringBuilder("<manifest").append(xmlAttribute("id", folio.id)).append(xmlAttribute("version", folio.version))
                .append(xmlAttribute("downloadSize", Long.toString(folio.downloadSize()))).append(">");
        for (Map.Entry<String, List<Part>> section : sections.entrySet()) {
            xml.append("<section").append(xmlAttribute("name", section.getKey())).append(xmlAttribute("version", folio.version)).append(">");
            for (Part part : section.getValue()) {
                xml.append("<part").append(xmlAttribute("id", part.id)).append(xmlAttribute("type", "article")).append(xmlAttribute("index", Integer.toString(part.index)))
                        .append(xmlAttribute("version", folio.version)).append(xmlAttribute("size", Integer.toString(part.zip.length)))
                        .append(xmlAttribute("uncompressedSize", Long.toString(part.uncompressedSize))).append(xmlAttribute("md5", part.md5))
                        .append(xmlAttribute("priority", part.priority))
                        .append(xmlAttribute("orientation", attr(part.xml, "orientation", folio.orientation)))
                        .append(xmlAttribute("targetDimensions", attr(part.xml, "targetDimensions", folio.targetDimensions)))
                        .append(xmlAttribute("formatVersion", attr(part.xml, "version", attr(folio.xml, "formatVersion", "2.0.0"))))
                        .append("/>");
            }
            xml.append("</section>");
        }
        return xml.append("</manifest>").toString();
    }

    private String metadataXml(Folio folio) {
        StringBuilder xml = new StringBuilder("<metadata").append(xmlAttribute("id", folio.id))
                .append(xmlAttribute("bindingRight", attr(folio.xml, "bindingRight", "false"))).append(xmlAttribute("orientation", folio.orientation))
                .append(xmlAttribute("targetDimensions", folio.targetDimensions)).append(xmlAttribute("downloadSize", Long.toString(folio.downloadSize())))
                .append(">");
        for (Part part : folio.parts) {
            Element metadata = first(part.xml, "metadata");
            xml.append("<article").append(xmlAttribute("id", part.id)).append(xmlAttribute("index", Integer.toString(part.index))).append(xmlAttribute("section", part.section));
            for (String name : new String[] {"title", "description", "author", "kicker", "hasPhoto", "hasVideo", "hasAudio",
                    "hasSlideshow", "isAdvertisement", "hideFromToc"}) {
                String value = metadata != null ? text(metadata, name) : null;
                if (value != null) {
                    xml.append(xmlAttribute(name, value));
                }
            }
            xml.append(">");
            if (metadata != null) {
                for (Element tag : elements(metadata, "tag")) {
                    xml.append("<tag>").append(esc(tag.getTextContent().trim())).append("</tag>");
                }
            }
            xml.append("</article>");
        }
        return xml.append("</metadata>").toString();
    }

    private void exploded(HttpExchange ex, String[] p) throws IOException {
        Folio folio = _folios.get(p[2]);
        if (folio == null || !folio.version.equals(p[3]) || !folio.isFree && !_granted.contains(folio.id)) {
            sendError(ex, 404, "NOT_FOUND", "No such content");
            return;
        }
        File file = new File(folio.dir, String.join("/", Arrays.copyOfRange(p, 4, p.length))).getCanonicalFile();
        if (!file.toPath().startsWith(folio.dir.getCanonicalFile().toPath()) || !file.isFile()) {
            sendError(ex, 404, "NOT_FOUND", "No such content");
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // ------------------------------------------------------------------ http helpers

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseQuery(ex.getRequestURI().getRawQuery(), params, null);
        byte[] body = readAll(ex.getRequestBody());
        String bodyText = new String(body, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<String> repeated = new ArrayList<String>();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(bodyText, params, repeated);
        } else if (!bodyText.isEmpty()) {
            params.put("_body", bodyText);
        }
        ex.setAttribute("form", repeated);
        return params;
    }

    /** Every value of a repeated form field (e.g. productId). */
    @SuppressWarnings("unchecked")
    private static List<String> multi(HttpExchange ex, String name) {
        List<String> result = new ArrayList<String>();
        List<String> pairs = (List<String>) ex.getAttribute("form");
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                if (pairs.get(i).equals(name) && !pairs.get(i + 1).isEmpty()) {
                    result.add(pairs.get(i + 1));
                }
            }
        }
        return result;
    }

    private static void parseQuery(String query, Map<String, String> params, List<String> pairs) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            params.put(name, value);
            if (pairs != null) {
                pairs.add(name);
                pairs.add(value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendRange(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (start >= data.length && data.length > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            send(ex, 206, "application/zip", Arrays.copyOfRange(data, start, data.length));
        } else {
            send(ex, 200, "application/zip", data);
        }
    }

    private static void sendXml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        sendXml(ex, status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + esc(code)
                + "</errorCode><errorMessage>" + esc(message) + "</errorMessage></error>");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ------------------------------------------------------------------ xml helpers

    private static Element parse(File file) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read " + file, e);
        }
    }

    private static List<Element> elements(Element root, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList list = root.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static Element first(Element root, String name) {
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String text(Element root, String name) {
        Element child = first(root, name);
        return child != null ? child.getTextContent().trim() : null;
    }

    private static String attr(Element element, String name, String defaultValue) {
        String value = element.getAttribute(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private static String xmlAttribute(String name, String value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    private static String esc(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
