/*
 * Builds POST requests by hand. setHeader opens the connection and sets the caller's headers. The
 * caller then writes the body to a DataOutputStream on it, either as parts through addFormField
 * and addFilePart closed by endFile, or as one gzip stream through sendData. finish then ends the
 * body and reads the reply. The Content-Type naming the boundary has to come in the caller's
 * header map.
 */
package io.ralvotro.injector.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * POST requests for MappingUploader: multipart/form-data with the boundary it declares, or a
 * gzip-compressed body.
 */
public class HttpHelper {
    private static final String BOUNDARY = "*****";
    private static final String LINE_END = "\r\n";

    public static HttpURLConnection setHeader(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Output must be enabled before the caller asks the connection for the stream it writes
        // the body to.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        return connection;
    }

    public static void addFormField(DataOutputStream dos, String name, String value) throws IOException {
        // Each part is a boundary line, its headers, a blank line, then the value followed by a
        // line end.
        write(dos, "--" + BOUNDARY + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + LINE_END + value + LINE_END);
    }

    public static void addFilePart(DataOutputStream dos, String fieldName, File file) throws IOException {
        write(dos, "--" + BOUNDARY + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END
                + LINE_END);
        // The file's bytes are copied as they are, with no encoding.
        Files.copy(file.toPath(), dos);
        write(dos, LINE_END);
    }

    public static void endFile(DataOutputStream dos) throws IOException {
        write(dos, "--" + BOUNDARY + "--" + LINE_END);
    }

    public static void sendData(DataOutputStream dos, InputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(dos);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            gzip.write(buffer, 0, read);
        }
        // gzip.finish writes the gzip trailer but leaves dos open, so the later finish call can
        // still flush and close it.
        gzip.finish();
    }

    /**
     * Closes the body and returns the response body as text.
     */
    public static String finish(DataOutputStream dos, HttpURLConnection connection) throws IOException {
        dos.flush();
        dos.close();
        // For codes of 400 and above the body is on the error stream, which may be null, and then
        // the result is an empty string.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return in == null ? "" : new String(FileUtil.readAll(in), StandardCharsets.UTF_8);
    }

    private static void write(DataOutputStream dos, String text) throws IOException {
        dos.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
