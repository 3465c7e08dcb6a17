package tools;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data body: writeStart, then fields and files, each after the first
 * with notFirst set, then writeEnd.
 */
public class MultipartWriter {
    private static final String CRLF = "\r\n";

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        out.write(("--" + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the body (writeStart). */
    public static void start(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    /** Starts the body (writeStart). */
    public static void begin(DataOutputStream out, String boundary) throws IOException {
        writeStart(out, boundary);
    }

    public static void writeField(DataOutputStream out, String boundary, String name, String value, boolean notFirst) throws IOException {
        writeSeparator(out, boundary, notFirst);
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF + value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A file part: the Content-Disposition header line as given, its type guessed from the file
     * name in the header (else from the path), then the stream's bytes; the stream is closed.
     */
    public static void writeFile(DataOutputStream out, String boundary, String header, String path, InputStream data, boolean notFirst) throws IOException {
        writeSeparator(out, boundary, notFirst);
        String type = URLConnection.guessContentTypeFromName(header.replace("\"", ""));
        if (type == null && path != null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        out.write((header + CRLF + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF)
                .getBytes(StandardCharsets.UTF_8));
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = data.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            data.close();
        }
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Ends the body (writeEnd). */
    public static void end(DataOutputStream out, String boundary) throws IOException {
        writeEnd(out, boundary);
    }

    private static void writeSeparator(DataOutputStream out, String boundary, boolean notFirst) throws IOException {
        if (notFirst) {
            out.write((CRLF + "--" + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
        }
    }
}
