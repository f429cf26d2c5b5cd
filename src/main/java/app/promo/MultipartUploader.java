package app.promo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one multipart/form-data request. The connection and body stream open in the constructor,
 * before any part is added, and readResponse must be called last to close the body.
 */
public class MultipartUploader {

    public final String boundary;
    public HttpURLConnection connection;
    public OutputStream output;
    public PrintWriter writer;
    public String charset;

    public MultipartUploader(String requestURL, String charset, String apiKey, String auth) throws IOException {
        this.charset = charset;

        // The boundary comes from the current time, so it must not appear inside any part's
        // content.
        this.boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);


        connection.setRequestProperty("User-Agent", "Promo SDK Agent");
        if (auth != null) {
            connection.setRequestProperty("auth", auth);
        }
        if (apiKey != null) {
            connection.setRequestProperty("X-ABBI-KEY", apiKey);
        }
        connection.setRequestProperty("OS", "Android");

        output = connection.getOutputStream();
        // The writer flushes automatically for println calls only; the append calls rely on the
        // explicit flush() calls below.
        writer = new PrintWriter(new OutputStreamWriter(output, charset),
                true);
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return a list of Strings as response in case the server returned
     * status OK, otherwise an empty list.
     * @throws IOException when the request cannot be completed or its reply read
     */
    public List<String> readResponse() throws IOException {
        List<String> response = new ArrayList<>();

        BufferedReader reader = null;
        try {
            // Writes the closing "--boundary--" line, after which no more parts can be added.
            writer.append("\r\n").flush();
            writer.append("--").append(boundary).append("--").append("\r\n");
            writer.close();

            // checks server's status code
            int status = connection.getResponseCode();
            // Any non-200 status gives an empty list, so an empty list alone does not tell a
            // refusal from an empty body; a failed request or read throws to the caller.
            if (status == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.defaultCharset()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Adds a upload file section to the request
     *
     * @param paramName name attribute of the form field
     * @param file      a File to be uploaded
     * @param fileName  file name sent with the part
     */
    public void addFilePart(String paramName, File file, String fileName) {

        String fieldName = paramName;
        String fileName2 = fileName;

        FileInputStream inputStream = null;
        try {

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"")
                    .append(fieldName).append("\"; filename=\"")
                    .append(fileName2).append("\"").append("\r\n");
            // guessContentTypeFromName can return null for an unknown extension, and then the
            // header reads "null".
            writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName2)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();

            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            inputStream = new FileInputStream(file);
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            inputStream.close();

            writer.append("\r\n");
            writer.flush();
        } catch (Exception e) {
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }

        }

    }
}
