/*
 * Downloads one attachment into a directory. The constructor builds a JSON body naming the
 * attachment id. downloadFile logs in when the stored cookies look expired and builds the POST.
 * processRequest sends the body, takes the file name from the Content-disposition header,
 * optionally prefixes it, and copies the stream into the file in 16 KiB blocks. A 401 leads to one
 * more login and one retry, and the last login result is kept for the caller.
 */
package onsite.common.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import onsite.common.model.AuthResult;
import onsite.common.util.Util;
import onsite.issues.parcel.UserContext;

import org.apache.http.HttpStatus;

public class FileDownloadTaskHelper extends BaseHttpTaskHelper {

    public final static String TAG = FileDownloadTaskHelper.class.getSimpleName();
    private String destinationDirectory;
    private String fileName;
    private String addToFileName;
    private Entity entity;
    private String attachmentJson;
    /**
     * For example, attachment id 42 gives {"attachmentID":"42"}, with the id sent as a quoted
     * string.
     */
    private final String ISSUE_ATTACHMENT_JSON_FORMAT = "{\"attachmentID\":\"%d\"}";
    private final String DOCUMENT_ATTACHMENT_JSON_FORMAT = "{\"fileID\":\"%d\"}";
    private final int readBytes = 16 * 1024;
    private AuthResult loginAuthResult;
    public FileDownloadTaskHelper(Entity entity, UserContext user, int attachmentId, String destinationDir, String addToFile) {
        super(user);
        this.entity = entity;
        this.destinationDirectory = destinationDir;
        // Only these three download entities get a body; for any other entity attachmentJson stays
        // null.
        if (entity == Entity.DOWNLOAD_ISSUE_ATTACHMENTS || entity == Entity.DOWNLOAD_ISSUE_ATTACHMENT_THUMBNAILS) {
            attachmentJson = String.format(ISSUE_ATTACHMENT_JSON_FORMAT, attachmentId);
        } else if (entity == Entity.DOWNLOAD_DOCUMENT_ATTACHMENTS) {
            attachmentJson = String.format(DOCUMENT_ATTACHMENT_JSON_FORMAT, attachmentId);
        }
        this.addToFileName = addToFile;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String getContentType() {
        return JSON_CONTENT_TYPE_VALUE;
    }

    /**
     * Returns true only when the body was copied into a file inside the destination directory. A
     * missing stream, a missing file name, a path outside the directory or an IOException all give
     * false.
     */
    private boolean processRequest() {
        boolean isSuccess = false;
        try {
            writeContent(attachmentJson.getBytes());
            InputStream fileContent = getResponse();
            if (fileContent != null) {
                fileName = getAttachmentFilename();
            }
            if (fileContent != null && fileName != null) {
                // The prefix is added only when the name does not already start with it. For
                // example, "thumb_" with "a.jpg" gives "thumb_a.jpg", while "thumb_a.jpg" stays as
                // it is.
                if (addToFileName != null && !fileName.startsWith(addToFileName)) {
                    fileName = addToFileName + getAttachmentFilename();
                }
                File file = new File(destinationDirectory, fileName);
                // A null destination becomes the empty path, whose canonical form is the working
                // directory, which matches how new File(null, name) resolves.
                File directory = new File(destinationDirectory == null ? "" : destinationDirectory);
                // Names that would land outside the directory, such as ones with "../", are not
                // written and the method returns false.
                if (isInsideDirectory(directory, file)) {
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    Util.copy(fileContent, fos, readBytes);
                    fos.close();
                    isSuccess = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path so that the response entity is consumed even after a failure.
            close();
        }
        return isSuccess;
    }

    /**
     * A separator is appended before the prefix test, so "/data/app" does not accept
     * "/data/apple/x".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Unlike the other helpers, a failed login returns false here instead of throwing.
     */
    public boolean downloadFile() {
        if (!checkAuthTokenValidity()) {
            LoginTaskHelper loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
            AuthResult result = loginHelper.authenticateUser();
            loginAuthResult = result;
            if (!result.isAuthDone()) {
                return false;
            }
        }
        generateEntityUrl(entity, null);
        boolean isSuccess = processRequest();
        if (!isSuccess) {
            // Only a 401 leads to a new login and one retry; other failures return false at once.
            if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                LoginTaskHelper loginHelper = LoginTaskHelper.getLoginTaskHelper(user);
                AuthResult result = loginHelper.authenticateUser();
                loginAuthResult = result;
                if (!result.isAuthDone()) {
                    return false;
                } else {
                    generateEntityUrl(entity, null);
                    isSuccess = processRequest();
                }
            }
        }
        return isSuccess;
    }

    public AuthResult getLoginAuthResult() {
        return loginAuthResult;
    }
}
