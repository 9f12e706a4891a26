/*
 * Fetches a URL with one blocking GET, reads the whole body into memory, and keeps it as the last
 * response. getResponse returns that response until the next execute.
 */
package com.alledex.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET. The response body is returned as a string, or "" when the request fails.
 * Runs on the calling thread, so callers use it from a worker thread.
 */
public class HttpRequester {

    private String url = "";
    private String response = "";

    public void setUrl(String url) {
        this.url = url;
    }

    public String execute() {
        // Cleared first, so a failed request never leaves the previous body visible through
        // getResponse.
        response = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // An HTTP error status makes getInputStream throw, so that case also ends with "".
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            response = out.toString("UTF-8");
        } catch (Exception e) {
            response = "";
        } finally {
            if (conn != null) {
                // Runs on both the success and the failure path, so the connection is released
                // even when reading threw.
                conn.disconnect();
            }
        }
        return response;
    }

    public void send(String url) {
        setUrl(url);
        execute();
    }

    public String getResponse() {
        return response;
    }
}
