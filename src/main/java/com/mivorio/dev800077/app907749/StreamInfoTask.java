package com.mivorio.dev800077.app907749;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status from the Shoutcast-style page 7.html of the stream's
 * server: "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * in the page's body.
 */
class StreamInfoTask extends MetadataTask<String> {

    interface ResultListener {
        void onItemResult(ItemResult result);

        void onDialogDismissed(String html, int buttonID);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    StreamInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    /**
     * The page is scheme://host:port/7.html of the stream URI. An unreachable server or a page
     * that is not a status page gives ItemResult.empty().
     */
    @Override
    protected ItemResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // A Shoutcast server sends the stream itself instead of 7.html to a client that
                // does not name itself a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ItemResult.empty();
        }
    }

    /**
     * The song title is everything after the sixth comma, so it may hold commas itself. An empty
     * number field counts 0.
     */
    private static ItemResult parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return ItemResult.empty();
        }
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return ItemResult.empty();
        }
        try {
            ItemResult result = new ItemResult(fields[6]);
            result.currentListeners = number(fields[0]);
            result.online = number(fields[1]);
            result.peakListeners = number(fields[2]);
            result.maxListeners = number(fields[3]);
            result.totalListeners = number(fields[4]);
            result.bitrate = number(fields[5]);
            return result;
        } catch (NumberFormatException e) {
            return ItemResult.empty();
        }
    }

    private static int number(String field) {
        return field.length() == 0 ? 0 : Integer.parseInt(field);
    }
}
