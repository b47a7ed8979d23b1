/*
 * A blocking JSON client over HttpURLConnection: get and post both go through request, which runs
 * on the calling thread. Each request reads the service's base address from the default
 * preferences, sends the signed-in client's token if there is one, and writes any body as JSON. It
 * then parses the answer with the shared GSON instance. A status of 400 or above becomes an
 * ApiException that carries the status and the error body's "error" text. The connection is closed
 * on every path.
 */
package ru.zenrenix.taxophone.provider;

import android.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import client.ClientManager;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's HTTP client of the taxi service, which the providers use: JSON requests and answers
 * (snake_case keys), with the signed-in client's token in a header. The service's address comes
 * from the setting {@link #SERVER_ADDRESS_SETTING} of the app's default preferences.
 */
public final class ServerApi {

    public static final String SERVER_ADDRESS_SETTING = "server_address";
    public static final String TOKEN_HEADER = "X-Auth-Token";

    /**
     * Shared so that other classes read and write JSON with the same key mapping, e.g. the field
     * nextRequestSeconds maps to next_request_seconds in both directions.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** The service answered with an error status; the message is its reason. */
    public static class ApiException extends IOException {
        public static final int FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;

        public final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ServerApi() {
    }

    public static <T> T get(String path, Class<T> answerType) throws IOException {
        return request("GET", path, null, answerType);
    }

    public static <T> T post(String path, Object body, Class<T> answerType) throws IOException {
        return request("POST", path, body, answerType);
    }

    private static <T> T request(String method, String path, Object body, Class<T> answerType) throws IOException {
        // Read on every call, so a changed setting applies from the next request on; with no
        // address the IOException comes before any connection is opened.
        String address = PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getApplication())
                .getString(SERVER_ADDRESS_SETTING, null);
        if (address == null) {
            throw new IOException("The setting " + SERVER_ADDRESS_SETTING + " gives no service address");
        }
        // The path is appended as is, so "/client" on a base address with no trailing slash gives
        // one slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        try {
            connection.setRequestMethod(method);
            String token = ClientManager.getInstance().getToken();
            // Without a token the header is left out, as for the sign-in requests made before a
            // token exists.
            if (token != null) {
                connection.setRequestProperty(TOKEN_HEADER, token);
            }
            // GET passes a null body, so it never turns on output or sends a Content-Type header.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the writer ends the body before getResponseCode, which sends the request
                // and waits for the answer.
                try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    GSON.toJson(body, writer);
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for error statuses, so codes of 400 and above read the error
            // stream instead.
            InputStream stream = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    JsonObject error = GSON.fromJson(reader, JsonObject.class);
                    // A body such as {"error":"wrong code"} gives that message; an empty body or
                    // one with no "error" key gives e.g. "HTTP 403".
                    throw new ApiException(status, error != null && error.has("error") ? error.get("error").getAsString() : "HTTP " + status);
                }
                // An empty answer body makes Gson return null rather than throw.
                return GSON.fromJson(reader, answerType);
            }
        } finally {
            // Runs even when ApiException is thrown from inside the try.
            connection.disconnect();
        }
    }
}
