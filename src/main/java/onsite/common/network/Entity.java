/*
 * Lists the server endpoints. Each entry holds an action name, a path under ONSITE_WS_URL and an
 * HTTP method. BaseHttpTaskHelper joins the prefix and path into the request URL and picks GET or
 * POST from the method.
 */
package onsite.common.network;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public enum Entity {

    /**
     * These three entries have neither path nor method, so generateEntityUrl cannot send them.
     */
    ALL("all", null, null),
    ISSUE_META("issueMeta", null, null),
    DOCUMENT_META("documentMeta", null, null),

    /**
     * GET endpoints; generateEntityUrl may append a modifiedSince query to these.
     */
    PROJECT("projects", "/ProjectList", HttpGet.METHOD_NAME),
    RESOURCE("resources", "/ResourceList", HttpGet.METHOD_NAME),
    ISSUE("issues", "/IssueList", HttpGet.METHOD_NAME),
    ISSUE_CATEGORY("issueCategory", "/IssueCategoryList", HttpGet.METHOD_NAME),
    ISSUE_RATING("issueRating", "/IssueRatingList", HttpGet.METHOD_NAME),
    ISSUE_ESCALATION("issueEscalation", "/IssueEscalationList", HttpGet.METHOD_NAME),
    ISSUE_STATUS("issueStatus", "/IssueStatusList", HttpGet.METHOD_NAME),
    LOGOUT("logout", "/Logout", HttpGet.METHOD_NAME),
    DEPLOYMENT_SETTINGS("deploymentSettings", "/DeploymentSettings", HttpGet.METHOD_NAME),
    TEMPLATE("templates", "/TemplateList", HttpGet.METHOD_NAME),
    DOCUMENT_STATUS("documentStatus", "/DocumentStatusList", HttpGet.METHOD_NAME),
    DOCUMENT("documents", "/DocumentList", HttpGet.METHOD_NAME),
    CHECKLISTS("checkListList", "/CheckListList", HttpGet.METHOD_NAME),
    DROPDOWNLISTS("dropDownListList", "/DropDownListList", HttpGet.METHOD_NAME),
    ROLE("roles", "/RoleList", HttpGet.METHOD_NAME),
    ISSUE_TEMPLATE("issueTemplate", "/IssueTemplateList", HttpGet.METHOD_NAME),

    /**
     * LOGIN and WINDOWS_LOGIN are treated as auth requests by the base helper. The LOGIN path is
     * also what getResponse checks for login redirects.
     */
    LOGIN("login", "/Login", HttpPost.METHOD_NAME),
    WINDOWS_LOGIN("windowsLogin", "/WindowsLogin", HttpPost.METHOD_NAME),
    SAVE_DOCUMENTS("saveDocuments", "/SaveDocuments", HttpPost.METHOD_NAME),
    SAVE_ISSUES("saveIssues", "/SaveIssues", HttpPost.METHOD_NAME),
    SAVE_ACTIONS("saveActions", "/SaveActions", HttpPost.METHOD_NAME),
    SAVE_COMMENTS("saveComments", "/SaveComments", HttpPost.METHOD_NAME),
    SAVE_ISSUE_ATTACHMENT("uploadIssueAttachment", "/UploadIssueAttachment", HttpPost.METHOD_NAME),
    /**
     * The attachment download entries are the ones FileDownloadTaskHelper fills with a JSON body
     * naming the attachment id.
     */
    DOWNLOAD_ISSUE_ATTACHMENTS("downloadIssueAttachments", "/IssueAttachment", HttpPost.METHOD_NAME),
    DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS("downloadIssueAttachmentThumbnails", "/IssueAttachmentThumbnail", HttpPost.METHOD_NAME),
    DOWNLOAD_DOCUMENT_ATTACHMENTS("downloadDocumentAttachments", "/DocumentAttachment", HttpPost.METHOD_NAME),
    DELETE_DOCUMENT_ATTACHMENTS("deleteDocumentAttachments", "/DeleteDocumentAttachments", HttpPost.METHOD_NAME),
    SAVE_DOCUMENT_ATTACHMENT("uploadDocumentAttachment", "/UploadDocumentAttachment", HttpPost.METHOD_NAME),
    SAVE_DOCUMENT_SIGN_OFF("documentSignOff", "/SaveDocumentSignatures", HttpPost.METHOD_NAME),
    HTML_DOCUMENT("htmlDocuments", "/HtmlDocumentList", HttpPost.METHOD_NAME);

    /**
     * Prefix for every path. For example, PROJECT maps to
     * "/webservices/onsite/onsite.asmx/ProjectList"; the host comes separately from HttpHost.
     */
    public final static String ONSITE_WS_URL = "/webservices/onsite/onsite.asmx";
    private String action;
    private String method;
    private String path;

    /**
     * The arguments come in the order action, path, method, which differs from the order the
     * fields are declared in.
     */
    Entity(String act, String path, String method) {
        this.action = act;
        this.method = method;
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public String getEntityURL() {
        return path;
    }

    public String getAction() {
        return action;
    }
}
