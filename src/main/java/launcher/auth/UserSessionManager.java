package launcher.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.LauncherWrapper;

/**
 * Keeps the signed-in user in session.json in the launcher's base folder, so every instance sees
 * the same session and it survives a restart.
 */
public class UserSessionManager {

    private static final Gson gson = new Gson();

    private static Path sessionFile() {
        return LauncherWrapper.getMinecraftDir().resolve("session.json");
    }

    public void saveSession(String username, String uuid) {
        JsonObject session = new JsonObject();
        session.addProperty("username", username);
        session.addProperty("uuid", uuid);
        try {
            Files.writeString(sessionFile(), gson.toJson(session));
        } catch (IOException e) {
            System.err.println("WARN: Не удалось сохранить сессию: " + e.getMessage());
        }
    }

    /** Returns {username, uuid}, or null when nothing is saved or the file can't be read. */
    public String[] loadSession() {
        try (Reader r = Files.newBufferedReader(sessionFile())) {
            JsonObject session = JsonParser.parseReader(r).getAsJsonObject();
            return new String[]{session.get("username").getAsString(), session.get("uuid").getAsString()};
        } catch (Exception e) {
            return null;
        }
    }

    public void clearSession() {
        try {
            Files.deleteIfExists(sessionFile());
        } catch (IOException e) {
            System.err.println("WARN: Не удалось удалить сессию: " + e.getMessage());
        }
    }
}
