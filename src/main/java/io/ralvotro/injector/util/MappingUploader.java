/*
 * Uploads to a server over HttpURLConnection in two forms: postJson sends the body map as a flat
 * JSON object of string values, and postFile sends the body map as form fields followed by one
 * file as multipart data. Both add their content headers to the caller's header map, open the
 * connection through HttpHelper and write through a DataOutputStream. HttpHelper.finish reads the
 * reply, which is returned prefixed with the status code. The shorter overloads pass new empty
 * maps.
 */
package io.ralvotro.injector.util;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MappingUploader {
    public static String postJson(String serverUrl) throws IOException {
        return postJson(serverUrl, new HashMap<String, String>(), new HashMap<String, String>());
    }

    public static String postJson(String serverUrl, Map<String, String> headers) throws IOException {
        return postJson(serverUrl, headers, new HashMap<String, String>());
    }

    public static String postJson(String serverUrl, Map<String, String> headers, Map<String, String> body) throws IOException{
        // Set Header
        headers.put("Content-Type", "application/json");
        headers.put("Content-Encoding", "gzip");
        // The headers above are added to the caller's map in place, so a map reused for several
        // calls keeps them.
        HttpURLConnection connection = HttpHelper.setHeader(serverUrl, headers);

        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for(String key: body.keySet()) {
            // A length above one means a pair already follows the opening brace, so a comma is
            // needed; a map with a=1 and b=2 gives {"a":"1","b":"2"}, in the map's key order.
            if (stringBuilder.length() > 1) {
                stringBuilder.append(",");
            }
            stringBuilder.append("\"");
            stringBuilder.append(escapeJson(key));
            stringBuilder.append("\":\"");
            stringBuilder.append(escapeJson(body.get(key)));
            stringBuilder.append("\"");
        }
        stringBuilder.append("}");
        InputStream stream = new ByteArrayInputStream(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
        HttpHelper.sendData(dos, stream);
        String response = HttpHelper.finish(dos, connection);

        return "[status : " + connection.getResponseCode() + "] " + response;
    }

    // escapes backslashes and quotes so values cannot break out of the JSON string
    private static String escapeJson(String value) {
        // String.valueOf turns a null value into the text null; backslashes are doubled before
        // quotes are escaped so the added backslashes are not doubled again, e.g. a"b becomes
        // a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static String postFile(String serverUrl, String filename, File uploadFile) throws IOException {
        return postFile(serverUrl, new HashMap<String, String>(), filename, uploadFile, new HashMap<String, String>());
    }

    public static String postFile(String serverUrl, Map<String, String>headers, String filename, File uploadFile) throws IOException {
        return postFile(serverUrl, headers, filename, uploadFile, new HashMap<String, String>());
    }

    public static String postFile(String serverUrl, Map<String, String>headers, String filename, File uploadFile, Map<String, String> body) throws IOException {
        // Set Header
        headers.put("Content-Type", "multipart/form-data;boundary=*****");
        // The parts written below must be separated by the boundary named in this content type.
        HttpURLConnection connection = HttpHelper.setHeader(serverUrl, headers);

        // Send Data
        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        for(String key: body.keySet()) {
            HttpHelper.addFormField(dos, key, body.get(key));
        }
        // Form fields are written first, then the single file part.
        HttpHelper.addFilePart(dos, filename, uploadFile);
        HttpHelper.endFile(dos);

        String response = HttpHelper.finish(dos, connection);

        return "[status : " + connection.getResponseCode() + "] " + response;
    }
}
