package onsite.common.network;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * This ContentProducer writes the start of the request body, optionally the
 * Base64 encoded file, and the end of the request body.
 * 
 * 
 */
public class UploadFileContentProducer implements ContentProducer {

    private String start;
    private String end;
    private String filePath;
    private boolean writeFileToStream;

    public UploadFileContentProducer(String start, String filePath, String end, boolean writeFileToStream) {
        this.start = start;
        this.end = end;
        this.filePath = filePath;
        this.writeFileToStream = writeFileToStream;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        output.write(start.getBytes());
        output.flush();
        if (writeFileToStream) {
            InputStream in = new BufferedInputStream(new FileInputStream(filePath));
            Base64OutputStream encodeOutput = new Base64OutputStream(output, Base64.DEFAULT | Base64.NO_WRAP | Base64.NO_CLOSE);

            final int BUFFER_SIZE = 6144;
            byte[] buffer = new byte[BUFFER_SIZE];

            int read = 0;
            while (-1 != (read = in.read(buffer))) {
                encodeOutput.write(buffer, 0, read);
            }

            // Closing finishes the last partial group; NO_CLOSE keeps the request's stream open.
            encodeOutput.close();
            in.close();
        }
        output.write(end.getBytes());
        output.flush();
    }
}
