/*
 * Sends the username and password as a JSON body in one blocking POST and returns the raw response
 * text when the status is 2xx. Any other outcome returns null and records the reason in
 * lastMessage. That reason is the server's "error" field if the body has one, otherwise "HTTP
 * <code>", or the I/O exception's message. The username and uuid readers take authenticate's
 * returned text and pull single fields out of it.
 */
package launcher.auth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import launcher.update.UpdateManager;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs in against the sign-in server. authenticate returns the server's JSON answer, or null with
 * the reason in getLastMessage.
 */
public class AuthClient {

    private static final String AUTH_URL = "https://auth.example/auth/login";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson gson = new Gson();
    /**
     * One client is shared by every instance. Taking longer than 15 s to connect, or 30 s between
     * reads, throws an IOException, which the catch below turns into the message.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Holds only the outcome of the latest call. It is volatile so a thread calling getLastMessage
     * sees what the thread that ran authenticate wrote.
     */
    private volatile String lastMessage;

    public String authenticate(String username, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        // UpdateManager.mirrorUrl picks the final address; the tests change it through the
        // limeus.mirror property.
        Request request = new Request.Builder()
                .url(UpdateManager.mirrorUrl(AUTH_URL))
                .post(RequestBody.create(gson.toJson(body), JSON))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (response.isSuccessful()) {
                // Cleared on success so an error from an earlier attempt is not reported
                // afterwards.
                lastMessage = null;
                return text;
            }
            String error = readField(text, "error");
            // Example: a 404 whose body is not JSON or has no error field gives "HTTP 404".
            lastMessage = error != null ? error : "HTTP " + response.code();
            return null;
        } catch (IOException e) {
            lastMessage = e.getMessage();
            return null;
        }
    }

    public String getLastMessage() { return lastMessage; }

    public String getLoggedInUsername(String json) { return readField(json, "username"); }

    public String getLoggedInUUID(String json) { return readField(json, "uuid"); }

    /** The field's text, or null when it is absent or the text isn't a JSON object. */
    private static String readField(String json, String key) {
        try {
            // Text that is not JSON, or not an object, throws here and the catch returns null. A
            // value that is itself an object also throws in getAsString and yields null.
            JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
