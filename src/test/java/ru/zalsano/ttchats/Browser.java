/*
 * Acts as an HTTP client for tests. get and submit go through request, which retries refused
 * connections for five seconds, and through send. send returns the status, the Location header and
 * the body without following redirects. followFragmentRedirect uses get to replay a redirect whose
 * answer sits in the fragment.
 */
package ru.zalsano.ttchats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser where Robolectric's WebView loads no page: fetches pages, submits a form with
 * its hidden fields, and does what the Twitch redirect page's script does with the URL fragment.
 */
final class Browser {
    final int code;
    final String location;
    final String body;

    private Browser(int code, String location, String body) {
        this.code = code;
        this.location = location;
        this.body = body;
    }

    static Browser get(String url) throws IOException {
        return request(url, null);
    }

    /** Submits the page's form: its hidden fields plus the given ones. */
    Browser submit(String baseUrl, Map<String, String> fields) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        // Matches only inputs whose type, name and value attributes appear in this order with
        // double quotes; hidden inputs written otherwise are not picked up.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(body);
        while (hidden.find()) {
            form.put(hidden.group(1), hidden.group(2));
        }
        // Given fields replace hidden fields of the same name; the LinkedHashMap keeps the hidden
        // fields in page order.
        form.putAll(fields);
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Only values are URL-encoded, not names; login "a b" and decision "allow" become a
            // body like "login=a+b&decision=allow".
            encoded.append(encoded.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(body);
        // The first action attribute in the page is used and appended to baseUrl, so it is
        // expected to be a path.
        action.find();
        return request(baseUrl + action.group(1), encoded.toString());
    }

    /**
     * Follows a redirect whose target keeps its answer in the fragment: loads the page, then sends
     * the fragment back as the query, as the page's script does.
     */
    static Browser followFragmentRedirect(String location) throws IOException {
        String page = location.substring(0, location.indexOf('#'));
        // The first load also checks that the redirect target serves a script that reads the
        // fragment.
        if (!get(page).body.contains("location.hash")) {
            throw new AssertionError("no fragment script at " + page);
        }
        return get(page + "?" + location.substring(location.indexOf('#') + 1));
    }

    private static Browser request(String url, String form) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return send(url, form);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    private static Browser send(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so callers can read the Location header themselves.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For statuses of 400 and above the body is in the error stream, which can be null, hence
        // the check below.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        return new Browser(code, connection.getHeaderField("Location"),
                new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
