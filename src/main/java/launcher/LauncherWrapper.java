/*
 * Prepares and starts a Minecraft client process for the signed-in user and blocks until it exits.
 * The class keeps the user session, which is loaded through UserSessionManager at construction and
 * saved again on login, and it routes the user either to login or to server selection.
 * launchMinecraft resolves the Forge version and profile paths, then runs UpdateManager and reads
 * the version JSON. It then picks and verifies a Java executable and builds the JVM command line:
 * heap, encodings, natives, classpath, main class and game arguments. Finally it streams the
 * child's output to the console and to a per-launch log file. All files live under
 * getMinecraftDir, and each server profile has its own servers/<id> folder.
 */
package launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;
import launcher.update.UpdateManager;

/**
 * Shared launcher state: the session fields, the parent frame for dialogs and the progress bar.
 * LoginWindow and ServerSelector receive this instance so they can read and update that state.
 */
public class LauncherWrapper {

    /**
     * The user counts as logged in only when both this field and loggedInUUID are non-null;
     * startServerSelection and launchMinecraft check exactly that.
     */
    private String loggedInUsername;
    /**
     * Stored as 32 lowercase hex digits when set through setLoggedInUser. A value restored by the
     * constructor is kept exactly as it was saved, and addRuntimeArgs normalizes it again at
     * launch.
     */
    private String loggedInUUID;
    private final UserSessionManager sessionManager = new UserSessionManager();
    private JFrame mainFrame;
    private JProgressBar progressBar;

    /**
     * Restores a saved session only when loadSession returns exactly two entries, [username,
     * uuid]. For any other result both fields stay null, so the next startServerSelection opens
     * the login window.
     */
    public LauncherWrapper() {
        String[] session = sessionManager.loadSession();
        if (session != null && session.length == 2) {
            this.loggedInUsername = session[0];
            this.loggedInUUID = session[1];
            System.out.println("DEBUG: \u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430 \u0434\u043b\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f: " + loggedInUsername);
        }
    }

    /**
     * The username is assigned before the UUID is validated. A malformed UUID therefore throws
     * IllegalArgumentException from normalizeUuid after the username has changed, and no session
     * is saved.
     */
    public void setLoggedInUser(String username, String uuid) {
        this.loggedInUsername = username;
        this.loggedInUUID = normalizeUuid(uuid, /*wantNoDashes*/ true);
        sessionManager.saveSession(username, this.loggedInUUID);
    }

    public String getLoggedInUsername() { return loggedInUsername; }
    public String getLoggedInUUID() { return loggedInUUID; }
    public void setMainFrame(JFrame frame) { this.mainFrame = frame; }
    public JFrame getMainFrame() { return mainFrame; }

    public void setProgressBar(JProgressBar progressBar) { this.progressBar = progressBar; }
    public JProgressBar getProgressBar() { return progressBar; }

    /**
     * Clamps to the 0..100 range, so 150 becomes 100 and -5 becomes 0. The value is posted with
     * invokeLater so the bar is only touched on the event dispatch thread, whichever thread
     * reports progress. It does nothing before setProgressBar has been called.
     */
    public void setProgress(int progress) {
        if (progressBar == null) return;
        final int p = Math.max(0, Math.min(100, progress));
        SwingUtilities.invokeLater(() -> progressBar.setValue(p));
    }

    /**
     * Modal dialog parented to mainFrame; it blocks the calling thread until the user dismisses
     * it.
     */
    public void showError(String message) {
        JOptionPane.showMessageDialog(mainFrame, message, "\u041e\u0448\u0438\u0431\u043a\u0430", JOptionPane.ERROR_MESSAGE);
    }

    public void showInfo(String message) {
        JOptionPane.showMessageDialog(mainFrame, message, "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Sends a user without a complete session to the login window; otherwise opens the server
     * selector directly.
     */
    public void startServerSelection() {
        if (loggedInUsername == null || loggedInUUID == null) {
            startLogin();
        } else {
            new ServerSelector(this, null).setVisible(true);
        }
    }

    private void startLogin() {
        new LoginWindow(this).setVisible(true);
    }

    /* ========================= LAUNCH ========================= */

    public void launchMinecraft(String mcVersion, String forgeVersion, String javaPath) throws Exception {
        // Precondition: a full session is required, because addRuntimeArgs passes both the
        // username and the UUID to the game.
        if (loggedInUsername == null || loggedInUUID == null)
            throw new IllegalStateException("Not logged in");

        // Автоподбор реально установленной версии Forge
        String effForge = pickEffectiveForgeVersion(mcVersion, forgeVersion);
        // Example: mc "1.16.5" with Forge "36.2.39" gives server id "forge-1.16.5-36.2.39" and
        // folder "1.16.5-forge-36.2.39". Vanilla "1.20.1" gives "vanilla-1.20.1" and "1.20.1".
        String serverId = autoServerId(mcVersion, effForge);
        String folder   = computeVersionFolderName(mcVersion, effForge);

        Path baseDir    = getMinecraftDir();
        Path serverRoot = baseDir.resolve("servers").resolve(serverId);
        Path versionDir = serverRoot.resolve("versions").resolve(folder);

        // The version folder is created before the update runs, so it exists even when the update
        // places nothing in it.
        Files.createDirectories(versionDir);

        // performUpdate runs before the version JSON is looked for, so the checks below see any
        // files the update has placed. Status text goes only to stdout; progress goes to the Swing
        // bar through setProgress.
        UpdateManager um = new UpdateManager(baseDir.toFile());
        um.setProgressUpdater(this::setProgress);
        um.setStatusUpdater(s -> System.out.println("STATUS: " + s));
        um.performUpdate(serverId, mcVersion, effForge);

        // version.json
        Path versionJsonPath = versionDir.resolve(folder + ".json");
        if (!Files.exists(versionJsonPath)) {
            StringBuilder have = new StringBuilder();
            Path versionsDir = serverRoot.resolve("versions");
            if (Files.isDirectory(versionsDir)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(versionsDir)) {
                    for (Path p : ds) {
                        if (Files.isDirectory(p)) {
                            Path j = p.resolve(p.getFileName().toString() + ".json");
                            if (Files.exists(j)) have.append("\n - ").append(j.getFileName());
                        }
                    }
                } catch (IOException ignore) {}
            }
            throw new FileNotFoundException("Version JSON \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d: " + versionJsonPath +
                    (have.length()>0 ? "\n\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u0432 \u043f\u0440\u043e\u0444\u0438\u043b\u0435:" + have : ""));
        }

        // Gson throws if the top-level JSON value is not an object.
        JsonObject metadata;
        try (Reader r = Files.newBufferedReader(versionJsonPath)) {
            metadata = JsonParser.parseReader(r).getAsJsonObject();
        }

        // Java (валидация)
        Path javaBin;
        // The configured path is tried first. Any failure in toJavaBin (a blank path, or no
        // executable found) falls back to ensureJavaForVersion, which may open a warning dialog
        // and a file chooser.
        try {
            javaBin = toJavaBin(javaPath, /*useJavaw=*/false);
        } catch (Exception ex) {
            String chosen = ensureJavaForVersion(javaPath, mcVersion, effForge);
            javaBin = toJavaBin(chosen, false);
        }
        // verifyJavaRuntime throws RuntimeException when the major version does not fit or the
        // runtime is not 64-bit, so launching stops here.
        int requiredMajor = requiredJavaMajor(mcVersion, effForge); // 1.12.2 -> 8
        verifyJavaRuntime(javaBin, requiredMajor);
        System.out.println("JAVA: " + javaBin + " (required " + (requiredMajor==8? "8" : ">= "+requiredMajor) + ")");

        // Команда
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.toString());
        // The maximum heap is fixed at 6 GB, whatever the machine or the version.
        cmd.add("-Xmx6G");

        // кодировки
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dsun.stdout.encoding=UTF-8");
        cmd.add("-Dsun.stderr.encoding=UTF-8");

        // Для 1.12.2 — Scala 2.11.12 в bootclasspath
        if ("1.12.2".equals(mcVersion)) {
            addScalaBootPrefix211(cmd, serverRoot);
            if (Boolean.getBoolean("limeus.debugScala")) {
                cmd.add("-verbose:class");
            }
        }

        // LWJGL2 natives
        Path natives = resolveNativesDir(serverRoot, mcVersion, effForge);
        if (natives != null) {
            cmd.add("-Djava.library.path=" + natives.toAbsolutePath());
            cmd.add("-Dorg.lwjgl.librarypath=" + natives.toAbsolutePath());
        } else {
            System.err.println("WARN: natives/ \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b \u2014 \u0434\u043b\u044f LWJGL2 \u044d\u0442\u043e \u043a\u0440\u0438\u0442\u0438\u0447\u043d\u043e (\u043d\u0443\u0436\u043d\u044b dll/so). \u041e\u0431\u044b\u0447\u043d\u043e \u043b\u0435\u0436\u0430\u0442 \u0432 servers/<id>/versions/1.12.2/natives");
        }

        // Classpath
        String classpath = buildClasspathFromManifest(metadata, serverRoot, versionDir, mcVersion, effForge);
        cmd.add("-cp");
        cmd.add(classpath);

        // mainClass
        boolean isForge = isNonEmpty(effForge);
        // Forge always starts through LaunchWrapper, and the tweak class is added in
        // addRuntimeArgs. Vanilla uses the JSON's mainClass, or the default client main class when
        // the JSON has none.
        String mainClass = isForge ? "net.minecraft.launchwrapper.Launch"
                : metadata.has("mainClass") ? metadata.get("mainClass").getAsString() : "net.minecraft.client.main.Main";
        cmd.add(mainClass);

        // runtime args
        addRuntimeArgs(cmd, mcVersion, effForge, serverRoot, metadata, isForge);

        // The full command is echoed, classpath included, so a failing launch can be reproduced by
        // hand.
        System.out.println("[LAUNCH] CMD:");
        for (String c : cmd) System.out.println("  " + c);

        // старт
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(serverRoot.toFile());
        pb.redirectErrorStream(true);
        Process proc = pb.start();

        // потоковое чтение и лог в файл
        Path logsDir = serverRoot.resolve("logs");
        Files.createDirectories(logsDir);
        // The millisecond timestamp gives each launch its own log file.
        Path gameLog = logsDir.resolve("game-" + System.currentTimeMillis() + ".log");

        // Reading until EOF blocks the calling thread for as long as the game runs. waitFor is
        // only reached after the output ends. A non-zero exit code becomes a RuntimeException that
        // carries the log path.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter log = Files.newBufferedWriter(gameLog, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            String line;
            while ((line = out.readLine()) != null) {
                System.out.println(line);
                log.write(line);
                log.newLine();
            }
            int code = proc.waitFor();
            if (code != 0) {
                throw new RuntimeException("Minecraft exited with code " + code + ". Log: " + gameLog.toAbsolutePath());
            }
        }
    }

    /* ========================= CLASSPATH ========================= */

    private String buildClasspathFromManifest(JsonObject metadata,
                                              Path serverRoot,
                                              Path versionDir,
                                              String mcVersion,
                                              String forgeVersion) throws IOException {
        // Resulting order: the Forge 1.12.2 jars prepended in front, then the manifest libraries
        // in JSON order, and the client jar last.
        List<String> jars = new ArrayList<>();
        Path libsDir = serverRoot.resolve("libraries");

        // A JSON without a libraries array is treated as unusable, and the method throws before
        // building anything.
        if (!(metadata.has("libraries") && metadata.get("libraries").isJsonArray())) {
            throw new FileNotFoundException("\u0412 version.json \u043d\u0435\u0442 \u0441\u0435\u043a\u0446\u0438\u0438 'libraries'.");
        }

        // Every entry must be a JSON object, or getAsJsonObject throws.
        for (JsonElement el : metadata.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();

            // Entries whose OS rules exclude this machine are skipped; entries without rules are
            // kept.
            if (lib.has("rules") && !allowedByRules(lib.getAsJsonArray("rules"))) continue;

            // downloads.artifact.path is preferred. Without downloads.artifact the Maven name is
            // turned into a path. An artifact that has no path leaves jarPath null and the entry
            // is skipped.
            Path jarPath = null;
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                if (artifact.has("path")) jarPath = libsDir.resolve(artifact.get("path").getAsString());
            } else if (lib.has("name")) {
                jarPath = libsDir.resolve(nameToPath(lib.get("name").getAsString()));
            }

            // Libraries missing on disk are skipped silently, not reported.
            if (jarPath != null && Files.exists(jarPath)) {
                // фильтр старой Guava для новых версий MC
                if (isModernMc(mcVersion) && isOldGuava(jarPath)) continue;
                jars.add(jarPath.toAbsolutePath().toString());
            }
        }

        // LZMA и vecmath 1.5.2 для Forge 1.12.2
        boolean isForge = isNonEmpty(forgeVersion);
        if (isForge && "1.12.2".equals(mcVersion)) {
            ensureLzmaOnClasspath(jars, serverRoot);
            ensureVecmathOnClasspath(jars, serverRoot);
        }

        // Для Forge 1.12.2 принудительно собираем стартовый набор
        if (isForge && "1.12.2".equals(mcVersion)) {
            // LaunchWrapper
            Path lw = serverRoot.resolve("libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar");
            if (Files.exists(lw)) {
                // The contains check keeps a jar already listed by the manifest at its manifest
                // position rather than moving it to the front.
                String s = lw.toAbsolutePath().toString();
                if (!jars.contains(s)) jars.add(0, s);
            } else {
                // Falls back to the shared base libraries folder when the profile has no
                // LaunchWrapper jar.
                Path lwBase = getMinecraftDir().resolve("libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar");
                if (Files.exists(lwBase)) {
                    String s = lwBase.toAbsolutePath().toString();
                    if (!jars.contains(s)) jars.add(0, s);
                } else {
                    throw new FileNotFoundException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d launchwrapper-1.12.jar \u0434\u043b\u044f Forge 1.12.2");
                }
            }

            // Forge universal
            Path forgeJar = serverRoot.resolve("libraries/net/minecraftforge/forge/" +
                    mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + ".jar");
            if (!Files.exists(forgeJar)) {
                throw new FileNotFoundException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d Forge universal JAR: " + forgeJar);
            }
            String s = forgeJar.toAbsolutePath().toString();
            if (!jars.contains(s)) jars.add(0, s);

            // Зависимости второго уровня (maven-artifact и пр.) подтягиваем явно
            addForge112RuntimeDeps(jars, serverRoot);

            // Фиксируем Scala 2.11.12 и убираем остальные версии
            enforceScala211OnClasspath(jars, serverRoot);
        }

        // jar клиента — последним
        String folder = computeVersionFolderName(mcVersion, forgeVersion);
        Path versionJar = versionDir.resolve(folder + ".jar");
        addIfExistsJar(jars, versionJar);

        // Reached only when no library and no client jar exist at all.
        if (jars.isEmpty()) {
            throw new FileNotFoundException("Classpath \u043f\u0443\u0441\u0442 (\u043d\u0438 \u043e\u0434\u043d\u043e\u0439 \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0438).");
        }
        // Joined with the platform separator: ';' on Windows and ':' elsewhere.
        return String.join(File.pathSeparator, jars);
    }

    /**
     * The server profile copy wins over the base copy. If neither exists the method throws. A path
     * that is already listed is not moved.
     */
    private void ensureVecmathOnClasspath(List<String> jars, Path serverRoot) throws FileNotFoundException {
        // предпочитаем копию из профиля сервера
        Path srv = serverRoot.resolve("libraries/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar");
        Path base = getMinecraftDir().resolve("libraries/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar");
        Path pick = Files.exists(srv) ? srv : (Files.exists(base) ? base : null);

        if (pick == null) {
            throw new FileNotFoundException("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 vecmath-1.5.2.jar. \u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u043b\u043e \u0435\u0433\u043e \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u0432 libraries/javax/vecmath/vecmath/1.5.2/");
        }
        String cp = pick.toAbsolutePath().toString();
        if (!jars.contains(cp)) {
            // добавляем в начало
            jars.add(0, cp);
            System.out.println("DEBUG: Added vecmath to CP: " + cp);
        }
    }

    /**
     * Starts from "not allowed". Each matching allow rule sets allowed, and the first matching
     * disallow returns false at once, so later rules cannot override it. Example: [{allow},
     * {disallow, os.name "osx"}] is false on macOS and true on Windows. Every rule needs an action
     * field. A null or empty array allows the library.
     */
    private boolean allowedByRules(JsonArray rules) {
        if (rules == null || rules.size() == 0) return true;
        // Lower-cased with Locale.ROOT, so matching does not depend on the user's locale.
        // macOS reports "Mac OS X", which the rules call "osx".
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT).replace("mac os x", "osx");
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        boolean allowed = false;
        for (JsonElement rEl : rules) {
            JsonObject r = rEl.getAsJsonObject();
            String action = r.get("action").getAsString();
            boolean match = true;
            if (r.has("os")) {
                JsonObject ro = r.getAsJsonObject("os");
                if (ro.has("name")) {
                    String n = ro.get("name").getAsString();
                    // Substring match: os.name "windows 10" matches the rule name "windows", and
                    // "linux" matches "linux".
                    match &= osName.contains(n);
                }
                if (ro.has("arch")) {
                    String a = ro.get("arch").getAsString(); // "x86"/"x64"
                    // "x86" matches only when os.arch lacks "64", and "x64" only when it has "64".
                    // Example: "amd64" matches x64 and not x86. Any other value is matched as a
                    // substring.
                    if ("x86".equals(a)) match &= !arch.contains("64");
                    else if ("x64".equals(a)) match &= arch.contains("64");
                    else match &= arch.contains(a);
                }
            }
            if (match) {
                if ("allow".equals(action)) allowed = true;
                else if ("disallow".equals(action)) return false;
            }
        }
        return allowed;
    }

    /* ===================== VERSION RESOLUTION ===================== */

    private static String computeVersionFolderName(String mcVersion, String forgeVersion) {
        return isNonEmpty(forgeVersion) ? (mcVersion + "-forge-" + forgeVersion) : mcVersion;
    }

    /** Выбирает установленную версию Forge: запрошенную, если она уже есть, иначе самую новую из установленных. */
    private String pickEffectiveForgeVersion(String mcVersion, String requested) throws IOException {
        // A null or blank Forge version is returned as it is.
        if (!isNonEmpty(requested)) return requested; // ванильный — не трогаем

        // 1) самая новая версия среди папок servers/forge-<mc>-<ver>
        Path serversDir = getMinecraftDir().resolve("servers");
        String prefix = "forge-" + mcVersion + "-";
        String best = null;
        // Scans servers/ for names starting with forge-<mc>- and keeps the highest suffix by
        // compareDotVer. Example: folders ending in .2851 and .2858 give best = 14.23.5.2858.
        // Plain files with a matching name count too, because only the name is checked.
        if (Files.isDirectory(serversDir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(serversDir)) {
                for (Path p : ds) {
                    String name = p.getFileName().toString(); // forge-1.12.2-14.23.5.2858
                    if (!name.startsWith(prefix)) continue;
                    String ver = name.substring(prefix.length()); // 14.23.5.2858
                    if (best == null || compareDotVer(ver, best) > 0) best = ver;
                }
            }
        }

        // 2) запрошенная версия уже установлена — берём её, иначе самую новую установленную
        // Each JSON is looked up in the folder the launch uses (autoServerId), tmcraft for 1.12.2.
        Path reqJson = serversDir.resolve(autoServerId(mcVersion, requested))
                .resolve("versions")
                .resolve(computeVersionFolderName(mcVersion, requested))
                .resolve(computeVersionFolderName(mcVersion, requested) + ".json");

        // The order of choice is: the requested version if its JSON exists, then the best scanned
        // version if its JSON exists, then the 14.23.5.2858 rule, and finally the requested
        // version unchanged. In that last case launchMinecraft later throws the JSON-not-found
        // error.
        if (Files.exists(reqJson)) return requested;

        if (best != null) {
            Path bestJson = serversDir.resolve(autoServerId(mcVersion, best))
                    .resolve("versions")
                    .resolve(computeVersionFolderName(mcVersion, best))
                    .resolve(computeVersionFolderName(mcVersion, best) + ".json");
            if (Files.exists(bestJson)) {
                System.out.println("INFO: Switching Forge " + requested + " -> " + best + " (installed).");
                return best;
            }
        }

        // 3) ещё один фолбэк: для любой 14.23.5.* при установленной .2858 — берём .2858
        if ("1.12.2".equals(mcVersion) && requested.startsWith("14.23.5.") && !"14.23.5.2858".equals(requested)) {
            Path wantJson = serversDir.resolve(autoServerId(mcVersion, "14.23.5.2858"))
                    .resolve("versions")
                    .resolve(computeVersionFolderName(mcVersion, "14.23.5.2858"))
                    .resolve(computeVersionFolderName(mcVersion, "14.23.5.2858") + ".json");
            if (Files.exists(wantJson)) {
                System.out.println("INFO: Forcing Forge 14.23.5.2858 for 1.12.2 pack.");
                return "14.23.5.2858";
            }
        }

        return requested;
    }

    /**
     * Compares numeric parts from the left. Missing parts and non-numeric parts count as 0.
     * Example: 14.23.5.2858 vs 14.23.5.2851 differ at index 3 and give a positive result; "1.2"
     * and "1.2.0" compare equal.
     */
    private static int compareDotVer(String a, String b) {
        // сравнение вида 14.23.5.2858 vs 14.23.5.2851
        String[] A = a.split("\\."), B = b.split("\\.");
        int n = Math.max(A.length, B.length);
        for (int i=0;i<n;i++){
            int ai = i < A.length ? safeParseInt(A[i]) : 0;
            int bi = i < B.length ? safeParseInt(B[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }
    /**
     * Any part that does not parse becomes 0, so "rc1" ranks the same as "0".
     */
    private static int safeParseInt(String s){ try { return Integer.parseInt(s); } catch (Exception e){ return 0; } }

    /* ===================== JAVA HELPERS ===================== */

    private static Path toJavaBin(String javaPathOrHome, boolean useJavaw) {
        String os = System.getProperty("os.name").toLowerCase();
        boolean isWin = os.contains("win");
        String cleaned = javaPathOrHome == null ? "" : javaPathOrHome.trim();
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        if (cleaned.isBlank()) throw new IllegalArgumentException("\u041f\u0443\u0441\u0442\u043e\u0439 \u043f\u0443\u0442\u044c \u043a Java");

        Path p = Paths.get(cleaned);
        if (Files.isDirectory(p)) {
            String exe = useJavaw && isWin ? "javaw.exe" : (isWin ? "java.exe" : "java");
            p = p.resolve("bin").resolve(exe);
            if (Files.isRegularFile(p)) return p.toAbsolutePath().normalize();
        } else if (Files.isRegularFile(p)) {
            String name = p.getFileName().toString().toLowerCase();
            if (isWin && name.equals("javaw.exe") && !useJavaw) {
                Path alt = p.getParent().resolve("java.exe");
                if (Files.isRegularFile(alt)) return alt.toAbsolutePath().normalize();
            }
            return p.toAbsolutePath().normalize();
        }
        throw new IllegalArgumentException("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0438\u0441\u043f\u043e\u043b\u043d\u044f\u0435\u043c\u044b\u0439 \u0444\u0430\u0439\u043b Java: " + p);
    }

    /**
     * Runs "java -version" with stderr merged and takes the text between the first pair of double
     * quotes. "1.8.0_382" gives 8, "17.0.11" gives 17 and "21" gives 21. It returns -1 when no
     * quote pair is found or on any exception. A quote at offset 0 also counts as not found.
     */
    static int probeJavaMajor(Path javaBin) {
        try {
            Process pr = new ProcessBuilder(javaBin.toString(), "-version")
                    .redirectErrorStream(true)
                    .start();
            // The output is read to the end before waitFor, so the child cannot stall on a full
            // pipe.
            String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            pr.waitFor();
            int q1 = out.indexOf('"');
            int q2 = out.indexOf('"', q1 + 1);
            if (q1 <= 0 || q2 <= q1) return -1;
            String ver = out.substring(q1 + 1, q2);
            if (ver.startsWith("1.8")) return 8;
            return Integer.parseInt(ver.split("\\.")[0]);
        } catch (Exception e) { return -1; }
    }

    /**
     * Java 8 must match exactly, while newer requirements accept any higher major. A second run
     * with -XshowSettings:properties must show a 64-bit data model, or an amd64 or x86_64 arch.
     * Every failure, including the IllegalStateExceptions thrown here, reaches callers wrapped in
     * a RuntimeException that carries the path.
     */
    private static void verifyJavaRuntime(Path javaBin, int requiredMajor) {
        try {
            int actual = probeJavaMajor(javaBin);
            boolean ok = (requiredMajor == 8 ? actual == 8 : actual >= requiredMajor);
            if (!ok) {
                throw new IllegalStateException(
                        "\u041e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f Java " + (requiredMajor == 8 ? "8" : (">= " + requiredMajor)) +
                                ", \u043d\u043e \u0443 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439: " + (actual < 0 ? "\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c" : actual) + ".\n" + javaBin
                );
            }
            Process p = new ProcessBuilder(javaBin.toString(), "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true)
                    .start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            boolean x64 = out.toLowerCase().contains("sun.arch.data.model = 64")
                    || out.toLowerCase().contains("os.arch = amd64")
                    || out.toLowerCase().contains("os.arch = x86_64");
            if (!x64) {
                throw new IllegalStateException("\u041d\u0443\u0436\u043d\u0430 64-\u0431\u0438\u0442\u043d\u0430\u044f Java. \u041f\u043e\u0445\u043e\u0436\u0435, \u0432\u044b\u0431\u0440\u0430\u043d\u0430 32-\u0431\u0438\u0442\u043d\u0430\u044f.\n" + javaBin);
            }
        } catch (Exception e) {
            throw new RuntimeException("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 Java \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430: " + javaBin, e);
        }
    }

    /**
     * Returns a path that passes the version rule: the given one, the running JVM's java, or one
     * the user picks. Canceling the chooser or picking a wrong major version throws IOException.
     * The returned string is passed through toJavaBin again by the caller.
     */
    private String ensureJavaForVersion(String javaPath, String mcVersion, String forgeVersion) throws IOException {
        int required = requiredJavaMajor(mcVersion, forgeVersion); // 1.12.2 -> 8
        // A null, blank or nonexistent path falls back to the java executable of the running JVM.
        if (!isNonEmpty(javaPath) || !Files.exists(Paths.get(javaPath))) {
            // If java.home is unset or has no java binary, javaPath stays as it was, possibly
            // null. detectJavaMajor then reports -1 and the user is asked to choose.
            String home = System.getProperty("java.home");
            if (home != null) {
                Path p = Paths.get(home, "bin", isWindows() ? "java.exe" : "java");
                if (Files.exists(p)) javaPath = p.toString();
            }
        }
        int actual = detectJavaMajor(javaPath);
        boolean ok = (required==8 ? actual==8 : actual>=required);
        if (ok) return javaPath;

        String msg = "\u0414\u043b\u044f Minecraft " + mcVersion + (isNonEmpty(forgeVersion) ? (" (Forge " + forgeVersion + ")") : "")
                + " \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f Java " + (required==8 ? "8" : (">= " + required))
                + ". \u0422\u0435\u043a\u0443\u0449\u0430\u044f: " + (actual==-1 ? "\u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430" : actual)
                + ". \u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0438\u0441\u043f\u043e\u043b\u043d\u044f\u0435\u043c\u044b\u0439 \u0444\u0430\u0439\u043b Java.";
        JOptionPane.showMessageDialog(mainFrame, msg, "\u041d\u0443\u0436\u043d\u0430 \u0434\u0440\u0443\u0433\u0430\u044f Java", JOptionPane.WARNING_MESSAGE);

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 java(.exe) \u2014 \u043d\u0443\u0436\u043d\u0430 Java " + (required==8 ? "8" : (">= " + required)));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            String chosen = fc.getSelectedFile().getAbsolutePath();
            int major = detectJavaMajor(chosen);
            boolean match = (required==8 ? major==8 : major>=required);
            if (!match) throw new IOException("\u0412\u044b\u0431\u0440\u0430\u043d\u0430 Java " + major + ", \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f " + (required==8 ? "8" : (">= " + required)));
            return chosen;
        }
        throw new IOException("\u0417\u0430\u043f\u0443\u0441\u043a \u043e\u0442\u043c\u0435\u043d\u0451\u043d: \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0430\u044f Java");
    }

    /**
     * Uses the second dotted number of the Minecraft version. "1.12.2" gives 8, "1.18.2" and
     * "1.20.1" give 17, and "1.21" gives 21. A version that cannot be parsed gives 8.
     */
    private int requiredJavaMajor(String mcVersion, String forgeVersion) {
        try {
            int minor = Integer.parseInt(mcVersion.split("\\.")[1]);
            if (minor <= 16) return 8;
            if (minor > 20)  return 21;
            return 17;
        } catch (Exception e) { return 8; }
    }

    /**
     * Same quote-based parsing as probeJavaMajor, but it takes a path string and reads lines in
     * the platform default charset. A null path gives -1.
     */
    private int detectJavaMajor(String javaPath) {
        if (javaPath == null) return -1;
        try {
            Process p = new ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start();
            StringBuilder all = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String s;
                while ((s = r.readLine()) != null) all.append(s).append('\n');
            }
            p.waitFor();
            String out = all.toString();
            int q1 = out.indexOf('"');
            int q2 = out.indexOf('"', q1 + 1);
            if (q1 <= 0 || q2 <= q1) return -1;
            String ver = out.substring(q1 + 1, q2); // "21.0.4" / "17.0.11" / "1.8.0_382"
            if (ver.startsWith("1.8")) return 8;
            return Integer.parseInt(ver.split("\\.")[0]);
        } catch (Exception e) { return -1; }
    }

    private boolean isWindows() { return System.getProperty("os.name").toLowerCase().contains("win"); }

    /* ===================== UTILS ===================== */

    private static boolean isNonEmpty(String s){ return s!=null && !s.isBlank(); }

    /**
     * Removes every dash, lowercases, and requires exactly 32 hex digits. Example:
     * "123E4567-E89B-12D3-A456-426614174000" gives "123e4567e89b12d3a456426614174000", and with
     * wantNoDashes false it gives the 8-4-4-4-12 dashed form. Null or anything else throws
     * IllegalArgumentException.
     */
    private static String normalizeUuid(String s, boolean wantNoDashes) {
        String hex = (s == null ? "" : s).replace("-", "").toLowerCase(Locale.ROOT);
        if (!hex.matches("^[0-9a-f]{32}$")) throw new IllegalArgumentException("Bad UUID: " + s);
        if (wantNoDashes) return hex;
        return hex.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})",
                "$1-$2-$3-$4-$5");
    }

    /**
     * The UUID is normalized again so that a dashed UUID restored from the session still reaches
     * the game as 32 hex digits. A malformed saved UUID throws here, just before the process
     * starts. gameDir is the server profile root, and the asset index defaults to "1.12" when the
     * JSON has no assets field.
     */
    private void addRuntimeArgs(List<String> cmd, String mcVersion, String forgeVersion,
                                Path gameDir, JsonObject metadata, boolean isForge) {
        String uuidNoDashes = normalizeUuid(loggedInUUID, true);
        String assetIndex = metadata.has("assets") ? metadata.get("assets").getAsString() : "1.12";
        Path assetsDir = gameDir.resolve("assets");

        cmd.add("--username");   cmd.add(loggedInUsername);
        cmd.add("--uuid");       cmd.add(uuidNoDashes);
        cmd.add("--version");    cmd.add(mcVersion);
        cmd.add("--gameDir");    cmd.add(gameDir.toAbsolutePath().toString());
        cmd.add("--assetsDir");  cmd.add(assetsDir.toAbsolutePath().toString());
        cmd.add("--assetIndex"); cmd.add(assetIndex);
        cmd.add("--userType");   cmd.add("mojang");
        cmd.add("--accessToken");cmd.add("0");
        if (isForge) {
            cmd.add("--tweakClass"); cmd.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
        }
    }

    /**
     * Lists the folder without recursion. The result is true when any entry's name ends in .dll,
     * .so or .dylib, ignoring case.
     */
    private boolean hasDllSo(Path nativesDir) throws IOException {
        if (!Files.isDirectory(nativesDir)) return false;
        try (Stream<Path> s = Files.list(nativesDir)) {
            return s.anyMatch(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return n.endsWith(".dll") || n.endsWith(".so") || n.endsWith(".dylib");
            });
        }
    }

    /** Добавляет Scala 2.11.12 в начало bootclasspath */
    private void addScalaBootPrefix211(List<String> cmd, Path serverRoot) {
        Path sLibSrv = serverRoot.resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");
        Path sRefSrv = serverRoot.resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");
        Path sLibBase= getMinecraftDir().resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");
        Path sRefBase= getMinecraftDir().resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");
        String lib = Files.exists(sLibSrv) ? sLibSrv.toString() : sLibBase.toString();
        String ref = Files.exists(sRefSrv) ? sRefSrv.toString() : sRefBase.toString();
        if (Files.exists(Paths.get(lib)) && Files.exists(Paths.get(ref))) {
            cmd.add("-Xbootclasspath/p:" + lib + File.pathSeparator + ref);
            System.out.println("DEBUG: BootCP pin -> " + lib);
            System.out.println("DEBUG: BootCP pin -> " + ref);
        } else {
            System.err.println("WARN: Scala 2.11.12 jars not found for bootclasspath; relying on regular classpath.");
        }
    }

    /** Убираем любые org.scala-lang из CP и ставим только наши 2.11.12 самыми первыми */
    private void enforceScala211OnClasspath(List<String> jars, Path serverRoot) throws FileNotFoundException {
        // диагностика
        String sep = File.separator;
        // Logs the Scala entries as they were before the purge, for comparison with the pinned
        // ones.
        jars.stream().filter(p -> p.contains(sep + "org" + sep + "scala-lang"))
                .forEach(p -> System.out.println("SCALA on CP -> " + p));

        // убираем всё по org/scala-lang и org/scala-lang.modules
        jars.removeIf(p -> p.matches("(?i).*[\\\\/]org[\\\\/]scala-lang(\\.modules)?[\\\\/].*"));

        // наши копии — в начало
        Path[] prefer = {
                serverRoot.resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar"),
                serverRoot.resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar"),
                serverRoot.resolve("libraries/org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar"),
                serverRoot.resolve("libraries/org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar"),
                serverRoot.resolve("libraries/org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar"),
                serverRoot.resolve("libraries/org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar"),
                serverRoot.resolve("libraries/org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar")
        };
        // фоллбэк на базовые библиотеки
        Path[] fallback = {
                getMinecraftDir().resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar"),
                getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar")
        };

        // Example of the final order: each existing prefer jar is inserted at index 0 in array
        // order, so scala-swing ends up first and scala-library last among them. Nothing is
        // checked for duplicates here because the purge above already removed all Scala paths.
        boolean okLib=false, okRef=false;
        for (Path p : prefer) {
            if (Files.exists(p)) {
                String s = p.toAbsolutePath().toString();
                jars.add(0, s);
                if (s.contains("scala-library-2.11.12")) okLib = true;
                if (s.contains("scala-reflect-2.11.12")) okRef = true;
                System.out.println("SCALA pin -> " + s);
            }
        }
        // The base copies are consulted only when the library or reflect jar is missing from the
        // profile, and they skip any path already listed.
        if (!okLib || !okRef) {
            for (Path p : fallback) {
                if (Files.exists(p)) {
                    String s = p.toAbsolutePath().toString();
                    if (!jars.contains(s)) jars.add(0, s);
                    if (s.contains("scala-library-2.11.12")) okLib = true;
                    if (s.contains("scala-reflect-2.11.12")) okRef = true;
                    System.out.println("SCALA pin (fallback) -> " + s);
                }
            }
        }

        // scala-library and scala-reflect 2.11.12 are mandatory; the other five jars are optional.
        if (!(okLib && okRef)) {
            throw new FileNotFoundException(
                    "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b scala-library/scala-reflect 2.11.12. \u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u043b\u043e \u0438\u0445 \u0441\u043a\u0430\u0447\u0430\u0442\u044c."
            );
        }
    }

    /**
     * Candidates are tried in order: versions/<folder>/natives, then versions/<mc>/natives. The
     * first folder that holds a native library wins. For vanilla both candidates are the same
     * path. Returns null when neither qualifies.
     */
    private Path resolveNativesDir(Path serverRoot, String mcVersion, String forgeVersion) throws IOException {
        List<Path> candidates = new ArrayList<>();
        candidates.add(serverRoot.resolve("versions")
                .resolve(computeVersionFolderName(mcVersion, forgeVersion)).resolve("natives"));
        candidates.add(serverRoot.resolve("versions")
                .resolve(mcVersion).resolve("natives"));

        for (Path p : candidates) {
            if (Files.isDirectory(p) && hasDllSo(p)) {
                System.out.println("INFO: Using natives at " + p.toAbsolutePath());
                return p;
            }
        }
        return null;
    }

    /** Добавляем зависимости Forge 1.12.2, которых может не быть среди библиотек version.json */
    private void addForge112RuntimeDeps(List<String> jars, Path serverRoot) throws FileNotFoundException {
        // For each relative path the server profile copy is preferred, then the base copy. Each
        // found jar is prepended unless already listed, so the last entry in rels ends up first.
        Path baseLibs = getMinecraftDir().resolve("libraries");
        // пути могут уже быть в профиле как артефакты; это страховка
        String[] rels = {
                "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "jline/jline/2.13/jline-2.13.jar"
        };
        boolean haveMavenArtifact = false;
        for (String rel : rels) {
            // The relative paths use '/' and are converted to the platform separator before
            // resolving.
            Path a = serverRoot.resolve("libraries").resolve(rel.replace("/", File.separator));
            Path b = baseLibs.resolve(rel.replace("/", File.separator));
            if (Files.exists(a)) {
                String s = a.toAbsolutePath().toString();
                if (!jars.contains(s)) jars.add(0, s);
                if (rel.contains("maven-artifact")) haveMavenArtifact = true;
            } else if (Files.exists(b)) {
                String s = b.toAbsolutePath().toString();
                if (!jars.contains(s)) jars.add(0, s);
                if (rel.contains("maven-artifact")) haveMavenArtifact = true;
            } else {
                // maven-artifact обязателен, для остальных — только предупреждение
                if (rel.contains("maven-artifact")) {
                    throw new FileNotFoundException("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 maven-artifact-3.5.3.jar (\u043d\u0443\u0436\u0435\u043d \u0434\u043b\u044f Forge 1.12.2)");
                } else {
                    System.err.println("WARN: \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e \u0434\u043b\u044f CP: " + rel);
                }
            }
        }
        if (!haveMavenArtifact) {
            throw new FileNotFoundException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c maven-artifact-3.5.3.jar \u0432 classpath.");
        }
    }

    /**
     * Converts Maven coordinates group:artifact:version[:classifier] into a repository path.
     * Example: "org.ow2.asm:asm-all:5.2" gives "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar", and a
     * fourth part "natives-windows" adds "-natives-windows" before ".jar". Fewer than three parts,
     * null or blank are returned as given.
     */
    private static String nameToPath(String coords) {
        if (coords == null || coords.isBlank()) return coords;
        String[] parts = coords.split(":");
        if (parts.length < 3) return coords;
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        String classifier = (parts.length > 3 && !parts[3].isBlank()) ? "-" + parts[3] : "";
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + ".jar";
    }

    /** Гарантируем наличие LZMA (lzma-0.0.1.jar) для Forge 1.12.2 */
    private void ensureLzmaOnClasspath(List<String> jars, Path serverRoot) throws FileNotFoundException {
        // Detection goes by file name, accepting either separator, so an LZMA jar already supplied
        // by the manifest from any folder is enough.
        boolean has = jars.stream()
                .anyMatch(p -> p.endsWith(File.separator + "lzma-0.0.1.jar") || p.endsWith("/lzma-0.0.1.jar"));
        if (has) return;

        // попробуем поискать в servers/<id> и базовом кэше
        Path cand1 = serverRoot.resolve("libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");
        Path cand2 = getMinecraftDir().resolve("libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");

        // The profile copy is preferred, then the base copy. If neither exists the method throws.
        if (Files.exists(cand1)) {
            String s = cand1.toAbsolutePath().toString();
            if (!jars.contains(s)) jars.add(0, s);
            System.out.println("DEBUG: Added LZMA from server profile: " + cand1);
        } else if (Files.exists(cand2)) {
            String s = cand2.toAbsolutePath().toString();
            if (!jars.contains(s)) jars.add(0, s);
            System.out.println("DEBUG: Added LZMA from base libs: " + cand2);
        } else {
            throw new FileNotFoundException("Missing LZMA library (lzma-0.0.1.jar). Forge 1.12.2 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0435\u0451. \u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u043b\u043e \u0435\u0451 \u0441\u043a\u0430\u0447\u0430\u0442\u044c: libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");
        }
    }

    /**
     * Appends at the end instead of prepending. It ignores null paths, missing files, names not
     * ending in ".jar", and paths already listed.
     */
    private void addIfExistsJar(List<String> jars, Path file) throws IOException {
        if (file == null || !Files.exists(file) || !file.toString().endsWith(".jar")) return;
        String s = file.toAbsolutePath().toString();
        if (!jars.contains(s)) jars.add(s);
    }

    /**
     * Resolution order: a non-blank gameDir system property, then %APPDATA% on Windows, then
     * Library/Application Support on macOS, otherwise a hidden folder in the user's home. Windows
     * without APPDATA also falls back to the home folder. The folder is created on every call.
     */
    public static Path getMinecraftDir() {
        String override = System.getProperty("limeus.gameDir");
        if (override != null && !override.isBlank()) {
            return mkdirs(Paths.get(override));
        }
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return mkdirs(Paths.get(appData, "limeus-craft"));
            }
        } else if (os.contains("mac")) {
            return mkdirs(Paths.get(System.getProperty("user.home"), "Library", "Application Support", "limeus-craft"));
        }
        return mkdirs(Paths.get(System.getProperty("user.home"), ".limeus-craft"));
    }

    private static Path mkdirs(Path p) {
        // A failed creation is ignored, so the returned path may not exist; later file operations
        // will then fail.
        try { Files.createDirectories(p); } catch (IOException ignored) {}
        return p;
    }

    /* ===================== SERVER ID ===================== */

    private static String autoServerId(String mcVersion, String forgeVersion) {
        // Any Forge version on 1.12.2 maps to one fixed id, so every 1.12.2 Forge build shares
        // that profile. Otherwise the result is, for example, "forge-1.16.5-36.2.39" or
        // "vanilla-1.20.1".
        if ("1.12.2".equals(mcVersion) && isNonEmpty(forgeVersion)) {
            return "tmcraft";
        }
        return (forgeVersion != null && !forgeVersion.isBlank())
                ? ("forge-" + mcVersion + "-" + forgeVersion)
                : ("vanilla-" + mcVersion);
    }

    /* ===================== GUAVA FILTER ===================== */

    private static boolean isModernMc(String mcVersion) {
        // "1.20.1" and "1.21" count as modern, while "1.12.2" and "1.8" do not. A single-part
        // version such as "24" does not count. A second part that fails to parse counts as modern,
        // which turns the Guava filter on.
        try {
            String[] p = mcVersion.split("\\.");
            return p.length >= 2 && Integer.parseInt(p[1]) >= 20; // 1.20+
        } catch (Exception e) { return true; }
    }

    /**
     * Only file names of the form guava-*.jar are checked. "guava-21.0.jar" gives major 21, which
     * is old and dropped. "guava-31.1-jre.jar" gives "31.1", then 31, and is kept. Any other name
     * returns false.
     */
    private static boolean isOldGuava(Path jar) {
        String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!(name.startsWith("guava-") && name.endsWith(".jar"))) return false;
        String ver = name.substring("guava-".length(), name.length() - ".jar".length());
        String numeric = ver.split("-")[0];
        String majorStr = numeric.split("\\.")[0];
        try {
            int major = Integer.parseInt(majorStr);
            return major < 30;
        } catch (Exception e) {
            return true; // неразборчивая версия считается старой
        }
    }
}
