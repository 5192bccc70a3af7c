/*
 * Runs one status query per execution. doInBackground derives the status URL, fetch downloads a
 * bounded body, and parse turns it into numbers and a title. requestedUri and errorCode are
 * written in doInBackground and read in onPostExecute. They carry what a failure report needs
 * besides the null result.
 */
package com.velnevio.musikindieindonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (/7.html on the stream's host and port) of a live stream
 * and parses it into a ShoutcastInfo. The page body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
class StreamInfoTask extends InfoTask<String> {

    /** The status page could not be fetched. */
    static final int ERROR_CONNECTION = -1;
    /** The status page was fetched but is not a Shoutcast status line. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;

    /**
     * Told the result on the UI thread. After a failure, onBadHtml comes first with the requested
     * uri, then onShoutcastInfo with ShoutcastInfo.empty(), so a waiting dialog still closes.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onBadHtml(String uri, int code);
    }

    private final Listener listener;
    private String requestedUri;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // With no parameter the uri is null, building the URL throws, and the run ends with
        // ERROR_CONNECTION.
        requestedUri = params.length > 0 ? params[0] : null;
        String page;
        try {
            page = fetch(requestedUri);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        // A page that arrived but that parse rejects is told apart from a network failure by its
        // code: -3 instead of -1.
        if (info == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Not called after cancel, so a cancelled task tells the listener nothing.
        if (listener == null) {
            return;
        }
        if (result == null) {
            listener.onBadHtml(requestedUri, errorCode);
            listener.onShoutcastInfo(ShoutcastInfo.empty());
        }
        else {
            listener.onShoutcastInfo((ShoutcastInfo)result);
        }
    }

    private static String fetch(String streamUri) throws IOException {
        URL streamUrl = new URL(streamUri);
        // Keeps only the protocol, host and port, so a stream path such as /;stream on port 8000
        // becomes /7.html on port 8000. A URL without a port has getPort() of -1, and this
        // constructor then uses the protocol's default port.
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 servers answer a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer becomes an IOException, which doInBackground reports as
                // ERROR_CONNECTION.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The page is a single short line; more than 64 KB is not a status page.
                while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8, whatever charset the server names.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the page is not a status line of seven fields with six numbers.
     */
    private static ShoutcastInfo parse(String page) {
        String body = page;
        String lower = page.toLowerCase();
        // The tag search runs on a lower-cased copy so that <BODY> matches too; start + 6 skips
        // the six characters of the tag.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            body = end >= 0 ? page.substring(start + 6, end) : page.substring(start + 6);
        }
        // The song title is last and may itself contain commas.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Any of the first six fields that is not an integer, surrounding spaces aside,
            // rejects the whole page.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
