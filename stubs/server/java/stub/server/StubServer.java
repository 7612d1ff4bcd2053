/*
 * Stand-in for the OnSite web service, which cannot be had here. It serves the app's calls under
 * /webservices/onsite/onsite.asmx on 127.0.0.1 from data kept in memory and seeded from
 * stubs/server/data/seed.json: it signs users in with cookies (Windows users through an NTLM
 * handshake that checks the user name only), answers the lists, stores what is saved or uploaded
 * under new ids, serves stored files, and renders a document's HTML from its steps. A thumbnail
 * is served as the stored file itself.
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=stub.server.StubServer [-Dstub.port=8080]
 */
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

public class StubServer {

    public static final String SERVICE = "/webservices/onsite/onsite.asmx/";
    private static final String COOKIE_ATTRIBUTES = "; expires=Thu, 31 Dec 2099 23:59:59 GMT; path=/";
    private static final Pattern AUTH_COOKIE = Pattern.compile("\\.ASPXAUTH=([^;,\\s]+)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final ObjectNode data;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private HttpServer server;

    public StubServer(InputStream seed) throws IOException {
        data = (ObjectNode) mapper.readTree(seed);
        Iterator<Map.Entry<String, JsonNode>> seeded = data.remove("Files").fields();
        while (seeded.hasNext()) {
            Map.Entry<String, JsonNode> file = seeded.next();
            files.put(Integer.valueOf(file.getKey()), Base64.getDecoder().decode(file.getValue().asText()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        StubServer stub = new StubServer(StubServer.class.getResourceAsStream("/seed.json"));
        System.out.println("Stand-in server at http://127.0.0.1:" + stub.start(port));
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(port)
                .registerHandler(SERVICE + "*", (request, response, context) -> handle(new Exchange(request, response)))
                .create();
        server.start();
        return server.getLocalPort();
    }

    public void stop() {
        server.shutdown(0, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * One request and its answer. Header names are sent as written: the app compares
     * WWW-Authenticate by its exact name.
     */
    private static class Exchange {
        final HttpRequest request;
        final HttpResponse response;
        final URI uri;

        Exchange(HttpRequest request, HttpResponse response) {
            this.request = request;
            this.response = response;
            this.uri = URI.create(request.getRequestLine().getUri());
        }

        String method() {
            return request.getRequestLine().getMethod();
        }

        String header(String name) {
            Header header = request.getFirstHeader(name);
            return header == null ? null : header.getValue();
        }

        byte[] body() throws IOException {
            return request instanceof HttpEntityEnclosingRequest
                    ? EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity()) : new byte[0];
        }
    }

    private synchronized void handle(Exchange exchange) throws IOException {
        String call = exchange.uri.getPath().substring(SERVICE.length());
        try {
            if (call.equals("Login")) {
                login(exchange);
                return;
            }
            if (call.equals("WindowsLogin")) {
                windowsLogin(exchange);
                return;
            }
            Integer staffId = session(exchange);
            if (staffId == null) {
                send(exchange, 401, null, new byte[0]);
                return;
            }
            JsonNode body = exchange.method().equals("POST") ? mapper.readTree(exchange.body()) : null;
            switch (call) {
                case "ProjectList":
                    sendList(exchange, myProjects(staffId));
                    break;
                case "IssueList":
                    sendList(exchange, inProjects("IssueList", staffId));
                    break;
                case "DocumentList":
                    sendList(exchange, inProjects("DocumentList", staffId));
                    break;
                case "DeploymentSettings":
                    sendList(exchange, mapper.createArrayNode().add(data.get("DeploymentSettings")));
                    break;
                case "IssueTemplateList":
                    exchange.response.addHeader("Last-Modified", dates.format(new Date()));
                    sendList(exchange, modifiedSince(list(call), exchange.uri.getQuery()));
                    break;
                case "HtmlDocumentList":
                    ArrayNode pages = mapper.createArrayNode();
                    for (JsonNode id : body.get("d")) {
                        ObjectNode document = find(list("DocumentList"), id.asInt());
                        if (document != null) {
                            pages.addObject().put("ID", id.asInt()).put("HtmlContent", html(document));
                        }
                    }
                    sendList(exchange, pages);
                    break;
                case "SaveIssues":
                    sendList(exchange, saveIssues(body.get("d")));
                    break;
                case "SaveActions":
                    sendList(exchange, saveIssueChildren(body.get("d"), "Actions"));
                    break;
                case "SaveComments":
                    sendList(exchange, saveIssueChildren(body.get("d"), "Comments"));
                    break;
                case "SaveDocuments":
                    sendList(exchange, saveDocuments(body.get("d")));
                    break;
                case "SaveDocumentSignatures":
                    sendList(exchange, signOff(body.get("d")));
                    break;
                case "DeleteDocumentAttachments":
                    sendList(exchange, deleteDocumentAttachments(body.get("d")));
                    break;
                case "UploadIssueAttachment":
                    sendJson(exchange, mapper.createObjectNode().set("d", uploadIssueAttachment(body.get("d"))));
                    break;
                case "UploadDocumentAttachment":
                    sendJson(exchange, mapper.createObjectNode().set("d", uploadDocumentAttachment(body.get("d"))));
                    break;
                case "IssueAttachment":
                case "IssueAttachmentThumbnail":
                    sendFile(exchange, issueAttachment(body.get("attachmentID").asInt()));
                    break;
                case "DocumentAttachment":
                    sendFile(exchange, documentAttachment(body.get("fileID").asInt()));
                    break;
                default:
                    if (data.has(call) && exchange.method().equals("GET")) {
                        sendList(exchange, list(call));
                    } else {
                        send(exchange, 404, null, new byte[0]);
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ObjectNode error = mapper.createObjectNode().put("Message", String.valueOf(e.getMessage()))
                    .put("StackTrace", "").put("ExceptionType", e.getClass().getName());
            exchange.response.addHeader("jsonerror", "true");
            send(exchange, 500, "application/json; charset=utf-8", mapper.writeValueAsBytes(error));
        }
    }

    // ---- signing in

    private void login(Exchange exchange) throws IOException {
        JsonNode credentials = mapper.readTree(exchange.body());
        ObjectNode user = user(credentials.path("username").asText());
        if (user != null && user.path("Windows").asBoolean()) {
            exchange.response.addHeader("WWW-Authenticate", "NTLM");
            send(exchange, 401, null, new byte[0]);
        } else if (user != null && user.get("Password").asText().equals(credentials.path("password").asText())) {
            signIn(exchange, user);
        } else {
            send(exchange, 401, null, new byte[0]);
        }
    }

    /** The NTLM handshake: a challenge for a type 1 message, a sign-in for a known type 3 user. */
    private void windowsLogin(Exchange exchange) throws IOException {
        exchange.body();
        String authorization = exchange.header("Authorization");
        byte[] message = authorization != null && authorization.startsWith("NTLM ")
                ? Base64.getDecoder().decode(authorization.substring(5).trim()) : null;
        if (message != null && message[8] == 1) {
            Type2Message challenge = new Type2Message(new Type1Message(message), UUID.randomUUID().toString().substring(0, 8).getBytes(), "SITE");
            exchange.response.addHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge.toByteArray()));
        } else if (message != null && message[8] == 3) {
            // Only the domain and user name are read from the type 3 message, and a user is signed
            // in when they match a Users entry marked Windows. The LM and NT responses it carries
            // are never checked against the challenge sent in the type 2 message. NTLM as
            // specified has the server, or its domain controller, verify those responses against
            // the password hash, so here any password signs a known Windows user in.
            Type3Message response = new Type3Message(message);
            ObjectNode user = user(response.getDomain() + "\\" + response.getUser());
            if (user != null && user.path("Windows").asBoolean()) {
                signIn(exchange, user);
                return;
            }
        } else {
            exchange.response.addHeader("WWW-Authenticate", "NTLM");
        }
        send(exchange, 401, null, new byte[0]);
    }

    private ObjectNode user(String userName) {
        for (JsonNode user : data.get("Users")) {
            if (user.get("UserName").asText().equalsIgnoreCase(userName)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    private void signIn(Exchange exchange, ObjectNode user) throws IOException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.get("StaffID").asInt());
        exchange.response.addHeader("Set-Cookie", ".ASPXAUTH=" + token + COOKIE_ATTRIBUTES);
        exchange.response.addHeader("Set-Cookie", "staffID=" + user.get("StaffID").asInt() + COOKIE_ATTRIBUTES);
        sendJson(exchange, mapper.createObjectNode().put("AuthDone", true));
    }

    private Integer session(Exchange exchange) {
        for (Header cookie : exchange.request.getHeaders("Cookie")) {
            Matcher matcher = AUTH_COOKIE.matcher(cookie.getValue());
            while (matcher.find()) {
                if (sessions.containsKey(matcher.group(1))) {
                    return sessions.get(matcher.group(1));
                }
            }
        }
        return null;
    }

    // ---- lists

    private ArrayNode list(String name) {
        return (ArrayNode) data.get(name);
    }

    private static ObjectNode find(ArrayNode items, int id) {
        for (JsonNode item : items) {
            if (item.get("ID").asInt() == id) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    private ArrayNode myProjects(int staffId) {
        ArrayNode projects = mapper.createArrayNode();
        for (JsonNode project : list("ProjectList")) {
            for (JsonNode member : project.get("Team")) {
                if (member.get("StaffID").asInt() == staffId) {
                    projects.add(project);
                    break;
                }
            }
        }
        return projects;
    }

    private ArrayNode inProjects(String name, int staffId) {
        Set<Integer> projectIds = new HashSet<>();
        for (JsonNode project : myProjects(staffId)) {
            projectIds.add(project.get("ID").asInt());
        }
        ArrayNode items = mapper.createArrayNode();
        for (JsonNode item : list(name)) {
            if (projectIds.contains(item.get("ProjectID").asInt())) {
                items.add(item);
            }
        }
        return items;
    }

    /** The query is modifiedSince=<seconds since the epoch>; without it every item is sent. */
    private ArrayNode modifiedSince(ArrayNode items, String query) {
        long since = query == null ? 0 : Long.parseLong(query.substring(query.indexOf('=') + 1));
        ArrayNode changed = mapper.createArrayNode();
        for (JsonNode item : items) {
            if (parse(item.get("Modified").asText()).getTime() / 1000 > since) {
                changed.add(item);
            }
        }
        return changed;
    }

    // ---- saves

    private int newId() {
        int id = data.get("NextID").asInt();
        data.put("NextID", id + 1);
        return id;
    }

    private ObjectNode saved(ArrayNode responses, int id, int yourId, boolean success) {
        return responses.addObject().put("ID", id).put("YourID", yourId).put("Success", success).put("DontRetry", !success);
    }

    /** New issues (negative ids) get fresh ids; an update keeps the stored actions and comments. */
    private ArrayNode saveIssues(JsonNode issues) {
        ArrayNode responses = mapper.createArrayNode();
        for (JsonNode sent : issues) {
            ObjectNode issue = (ObjectNode) sent;
            int yourId = issue.get("ID").asInt();
            int id = yourId < 0 ? newId() : yourId;
            ObjectNode stored = find(list("IssueList"), id);
            issue.put("ID", id);
            if (stored != null) {
                issue.set("Actions", stored.get("Actions"));
                issue.set("Comments", stored.get("Comments"));
                stored.setAll(issue);
            } else {
                issue.set("Actions", mapper.createArrayNode());
                issue.set("Comments", mapper.createArrayNode());
                list("IssueList").add(issue);
            }
            saved(responses, id, yourId, true);
        }
        return responses;
    }

    /** Actions or comments, each kept in its issue; an updated comment keeps its attachments. */
    private ArrayNode saveIssueChildren(JsonNode children, String kind) {
        ArrayNode responses = mapper.createArrayNode();
        for (JsonNode sent : children) {
            ObjectNode child = (ObjectNode) sent;
            int yourId = child.get("ID").asInt();
            ObjectNode issue = find(list("IssueList"), child.get("IssueID").asInt());
            if (issue == null) {
                saved(responses, yourId, yourId, false);
                continue;
            }
            int id = yourId < 0 ? newId() : yourId;
            ArrayNode siblings = (ArrayNode) issue.get(kind);
            ObjectNode stored = find(siblings, id);
            child.put("ID", id);
            if (child.path("Created").isNull() || child.path("Created").isMissingNode()) {
                child.put("Created", stored != null ? stored.get("Created").asText() : dates.format(new Date()));
            }
            if (kind.equals("Comments")) {
                child.set("Attachments", stored != null ? stored.get("Attachments") : mapper.createArrayNode());
            }
            if (stored != null) {
                stored.setAll(child);
            } else {
                siblings.add(child);
            }
            saved(responses, id, yourId, true);
        }
        return responses;
    }

    /**
     * A new document gets a fresh id, and its own chain when it had none. Attachments and
     * signatures are kept from the stored copy: they have calls of their own.
     */
    private ArrayNode saveDocuments(JsonNode documents) {
        ArrayNode responses = mapper.createArrayNode();
        for (JsonNode sent : documents) {
            ObjectNode document = (ObjectNode) sent;
            int yourId = document.get("ID").asInt();
            int id = yourId < 0 ? newId() : yourId;
            ObjectNode stored = find(list("DocumentList"), id);
            document.put("ID", id);
            if (document.get("ChainID").asInt() <= 0) {
                document.put("ChainID", id);
            }
            document.put("Modified", dates.format(new Date()));
            int autoNo = 0;
            for (JsonNode inUse : list("DocumentList")) {
                autoNo = Math.max(autoNo, inUse.get("AutoNo").asInt());
            }
            document.put("AutoNo", stored != null ? stored.get("AutoNo").asInt() : autoNo + 1);
            document.set("Signatures", stored != null ? stored.get("Signatures") : mapper.createArrayNode());
            for (JsonNode step : document.get("Steps")) {
                ObjectNode documentStep = (ObjectNode) step;
                documentStep.put("DocumentID", id);
                JsonNode storedStep = stored == null ? null : step(stored, step.get("StepNo").asInt());
                documentStep.set("Attachments", storedStep != null ? storedStep.get("Attachments") : mapper.createArrayNode());
                for (String field : new String[]{"CheckListContent", "TeamContent"}) {
                    if (!documentStep.path(field).isArray()) {
                        documentStep.set(field, mapper.createArrayNode());
                    }
                }
            }
            if (stored != null) {
                stored.setAll(document);
            } else {
                list("DocumentList").add(document);
            }
            saved(responses, id, yourId, true).put("ChainID", document.get("ChainID").asInt())
                    .put("Version", document.get("Version").asInt());
        }
        return responses;
    }

    private static JsonNode step(JsonNode document, int stepNo) {
        for (JsonNode step : document.get("Steps")) {
            if (step.get("StepNo").asInt() == stepNo) {
                return step;
            }
        }
        return null;
    }

    /** Each signature is kept on its document, which is then signed off. */
    private ArrayNode signOff(JsonNode signatures) {
        int signedOff = 0;
        for (JsonNode status : list("DocumentStatusList")) {
            if (status.get("Name").asText().equals("Signed Off")) {
                signedOff = status.get("ID").asInt();
            }
        }
        ArrayNode responses = mapper.createArrayNode();
        for (JsonNode signature : signatures) {
            ObjectNode document = find(list("DocumentList"), signature.get("DocumentID").asInt());
            if (document != null) {
                ((ArrayNode) document.get("Signatures")).add(signature);
                document.put("StatusID", signedOff);
            }
            responses.addObject().put("ID", signature.get("DocumentID").asInt()).put("StaffID", signature.get("StaffID").asInt())
                    .put("StatusID", signedOff).put("Success", document != null);
        }
        return responses;
    }

    // ---- attachments

    private ObjectNode uploadIssueAttachment(JsonNode upload) {
        ArrayNode responses = mapper.createArrayNode();
        int yourId = upload.get("ID").asInt();
        for (JsonNode issue : list("IssueList")) {
            ObjectNode comment = find((ArrayNode) issue.get("Comments"), upload.get("CommentID").asInt());
            if (comment != null) {
                int id = newId();
                byte[] file = Base64.getDecoder().decode(upload.get("Base64File").asText());
                files.put(id, file);
                ((ArrayNode) comment.get("Attachments")).addObject().put("ID", id).put("CommentID", comment.get("ID").asInt())
                        .put("FileName", upload.get("FileName").asText()).put("FileSize", file.length)
                        .put("ContentType", contentType(upload.get("FileName").asText())).put("GPS", "").put("MapUrl", "");
                return saved(responses, id, yourId, true);
            }
        }
        return saved(responses, yourId, yourId, false);
    }

    /** A new attachment carries its file; an existing one only a new description. */
    private ObjectNode uploadDocumentAttachment(JsonNode upload) {
        ArrayNode responses = mapper.createArrayNode();
        int yourId = upload.get("ID").asInt();
        ObjectNode document = find(list("DocumentList"), upload.get("DocumentID").asInt());
        JsonNode step = document == null ? null : step(document, upload.get("StepNo").asInt());
        if (step == null) {
            return saved(responses, yourId, yourId, false);
        }
        ArrayNode attachments = (ArrayNode) step.get("Attachments");
        ObjectNode attachment = find(attachments, yourId);
        if (attachment == null) {
            int id = newId();
            byte[] file = Base64.getDecoder().decode(upload.get("Base64File").asText());
            files.put(id, file);
            attachment = attachments.addObject().put("ID", id).put("DocumentID", document.get("ID").asInt())
                    .put("StepNo", step.get("StepNo").asInt()).put("FileName", upload.get("FileName").asText())
                    .put("FileSize", file.length).put("ContentType", contentType(upload.get("FileName").asText()));
        }
        attachment.put("FileDescription", upload.get("FileDescription").asText());
        return saved(responses, attachment.get("ID").asInt(), yourId, true);
    }

    private ArrayNode deleteDocumentAttachments(JsonNode ids) {
        ArrayNode responses = mapper.createArrayNode();
        for (JsonNode id : ids) {
            boolean deleted = false;
            for (JsonNode document : list("DocumentList")) {
                for (JsonNode step : document.get("Steps")) {
                    Iterator<JsonNode> attachments = step.get("Attachments").elements();
                    while (attachments.hasNext()) {
                        if (attachments.next().get("ID").asInt() == id.asInt()) {
                            attachments.remove();
                            deleted = true;
                        }
                    }
                }
            }
            files.remove(id.asInt());
            responses.addObject().put("ID", id.asInt()).put("Success", deleted);
        }
        return responses;
    }

    private JsonNode issueAttachment(int id) {
        for (JsonNode issue : list("IssueList")) {
            for (JsonNode comment : issue.get("Comments")) {
                ObjectNode attachment = find((ArrayNode) comment.get("Attachments"), id);
                if (attachment != null) {
                    return attachment;
                }
            }
        }
        return null;
    }

    private JsonNode documentAttachment(int id) {
        for (JsonNode document : list("DocumentList")) {
            for (JsonNode step : document.get("Steps")) {
                ObjectNode attachment = find((ArrayNode) step.get("Attachments"), id);
                if (attachment != null) {
                    return attachment;
                }
            }
        }
        return null;
    }

    private static String contentType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    // ---- HTML view

    /** The document's steps in template order, with links to its attachments and issues. */
    private String html(JsonNode document) {
        StringBuilder page = new StringBuilder("<html><body><h1>").append(escape(document.get("Name").asText())).append("</h1>");
        page.append("<p>").append(escape(name("ProjectList", document.get("ProjectID").asInt()))).append(" | ")
                .append(escape(name("DocumentStatusList", document.get("StatusID").asInt()))).append(" | Version ")
                .append(document.get("Version").asInt()).append("</p>");
        JsonNode template = find(list("TemplateList"), document.get("TemplateID").asInt());
        for (JsonNode templateStep : template.get("Steps")) {
            JsonNode step = step(document, templateStep.get("StepNo").asInt());
            if (step == null || step.get("HideStep").asBoolean()) {
                continue;
            }
            String title = step.path("StepTitle").asText("");
            page.append("<h2>").append(escape(title.isEmpty() ? templateStep.get("Name").asText() : title)).append("</h2>");
            switch (templateStep.get("InputType").asText()) {
                case "autoNumber":
                    page.append("<p>").append(document.get("AutoNo").asInt()).append("</p>");
                    break;
                case "versionhistory":
                    page.append("<p>Version ").append(document.get("Version").asInt()).append(", ")
                            .append(escape(document.get("Modified").asText())).append("</p>");
                    break;
                case "customChecklist":
                    for (JsonNode item : step.get("CheckListContent")) {
                        page.append("<p>").append(item.get("IsChecked").asBoolean() ? "[x] " : "[ ] ")
                                .append(escape(item.path("Name").asText())).append(" ").append(escape(item.path("Comment").asText())).append("</p>");
                    }
                    break;
                case "customDropdown":
                    page.append("<p>").append(escape(step.path("DropDownContent").path("Name").asText())).append("</p>");
                    break;
                case "issueSelector":
                    int issueId = step.path("IssueContent").path("ID").asInt();
                    if (issueId > 0) {
                        page.append("<p><a href=\"/issues/viewissue.aspx?issue=").append(issueId).append("\">")
                                .append(escape(name("IssueList", issueId))).append("</a></p>");
                    }
                    break;
                case "multiStaff":
                    for (JsonNode staffId : step.get("TeamContent")) {
                        page.append("<p>").append(escape(name("ResourceList", staffId.asInt()))).append("</p>");
                    }
                    break;
                case "multiFileUpload":
                    for (JsonNode attachment : step.get("Attachments")) {
                        page.append("<p><a href=\"/documents/DownloadFile.aspx?fileID=").append(attachment.get("ID").asInt()).append("\">")
                                .append(escape(attachment.get("FileName").asText())).append("</a> ")
                                .append(escape(attachment.path("FileDescription").asText())).append("</p>");
                    }
                    break;
                default:
                    page.append("<p>").append(step.path("StringContent").asText("")).append("</p>");
            }
        }
        for (JsonNode signature : document.get("Signatures")) {
            page.append("<p>Signed off by ").append(escape(name("ResourceList", signature.get("StaffID").asInt())))
                    .append(" (").append(escape(signature.path("Role").asText())).append(") ")
                    .append(escape(signature.path("Date").asText())).append("</p>");
        }
        return page.append("</body></html>").toString();
    }

    private String name(String list, int id) {
        ObjectNode item = find(list(list), id);
        return item == null ? "" : item.get("Name").asText();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Date parse(String date) {
        try {
            return dates.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    // ---- answers

    private void sendList(Exchange exchange, ArrayNode items) throws IOException {
        sendJson(exchange, mapper.createObjectNode().set("d", items));
    }

    private void sendJson(Exchange exchange, JsonNode json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(json));
    }

    private void sendFile(Exchange exchange, JsonNode attachment) throws IOException {
        byte[] file = attachment == null ? null : files.get(attachment.get("ID").asInt());
        if (file == null) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        exchange.response.addHeader("Content-Disposition", "attachment; filename=\"" + attachment.get("FileName").asText() + "\"");
        send(exchange, 200, attachment.get("ContentType").asText(), file);
    }

    private static void send(Exchange exchange, int status, String contentType, byte[] body) {
        exchange.response.setStatusCode(status);
        ByteArrayEntity entity = new ByteArrayEntity(body);
        entity.setContentType(contentType);
        exchange.response.setEntity(entity);
    }
}
