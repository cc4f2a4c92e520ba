package launcher.selfupdate;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Locale;

import launcher.update.UpdateManager;

/**
 * Replaces the launcher's own file in the working directory with the one the update server lists,
 * and starts the new one.
 */
public class SelfUpdater {

    /** Returns true when the launcher was replaced and the new one started. */
    public static boolean checkAndUpdateIfOutdated(String exeName) throws Exception {
        File exe = new File(exeName).getAbsoluteFile();
        // Run from a jar or an IDE there is no launcher file to update.
        if (!exe.isFile()) return false;

        UpdateManager um = new UpdateManager(exe.getParentFile());
        JsonObject manifest = um.fetchUrlContentAsJson(UpdateManager.GLOBAL_MANIFEST_URL);
        if (!manifest.has(exeName)) return false;
        String expectedSha1 = manifest.get(exeName).getAsString();
        if (expectedSha1.equalsIgnoreCase(UpdateManager.sha1(exe.toPath()))) return false;

        System.out.println("DEBUG: Обновление лаунчера: " + exeName);
        um.downloadFile(UpdateManager.UPDATES_BASE + exeName, exe.toPath(), expectedSha1, "Лаунчер " + exeName);
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) exe.setExecutable(true);
        new ProcessBuilder(exe.getPath()).inheritIO().start();
        return true;
    }
}
