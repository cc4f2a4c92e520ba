/*
 * Installs or refreshes one Minecraft game profile under baseGameDirectory/servers/<id> by
 * downloading the official version manifest, client jar, libraries, natives and assets, then
 * optionally Forge with its extra libraries, and finally the profile's own files listed in a
 * shared update manifest. performUpdate runs these steps in a fixed order. Every download goes
 * through downloadFileInternal, which skips a file already present with a matching SHA-1, streams
 * into a ".part" sibling and moves it into place. Each step reports into its own slice of the
 * 0–100 progress range through setProgress and setStatus, which post to Swing callbacks.
 * currentRootDir is instance state set at the start of performUpdate and cleared at its end.
 */
package launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * Instances hold the base folder, the two UI callbacks and the per-run profile root; the Gson
 * instance and HTTP client below are static and shared by every instance.
 */
public class UpdateManager {

    private static final Gson gson = new Gson();
    /**
     * OkHttp applies the read timeout to each wait for data rather than to a whole transfer, so a
     * long download keeps going as long as bytes keep arriving within 30 seconds of each other.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final String MOJANG_VERSIONS_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest.json";
    private static final String MOJANG_LIBRARY_BASE_URL = "https://libraries.minecraft.net/";
    /**
     * Asset objects are fetched from this base plus "<first two hash chars>/<hash>" (see
     * downloadMinecraftAssets).
     */
    private static final String MOJANG_ASSETS_BASE_URL = "https://resources.download.minecraft.net/";

    /**
     * downloadFromGlobalManifest appends each remote key of the global manifest to this base to
     * build its download URL, and GLOBAL_MANIFEST_URL is the manifest itself.
     */
    public static final String UPDATES_BASE = "https://updates.example/updates/";
    public static final String GLOBAL_MANIFEST_URL = UPDATES_BASE + "manifest.json";

    /**
     * A key of the global manifest belongs to a profile only if it starts with that profile's
     * prefix; the part after the prefix becomes the file's path inside the profile root.
     */
    private static final String PREFIX_TMCRAFT = "TMcraft/";
    private static final String PREFIX_VANILLA = "Vanilla/";

    /**
     * Fixed profiles: safe id, Minecraft version, Forge version (null for vanilla) and manifest
     * prefix. The tmcraft Forge version is the same value pinForgeIfNeeded enforces for 1.12.2, so
     * pinning leaves it unchanged.
     */
    private static final ServerProfile PROFILE_TMCRAFT = new ServerProfile("tmcraft", "1.12.2", "14.23.5.2858", PREFIX_TMCRAFT);
    private static final ServerProfile PROFILE_VANILLA = new ServerProfile("vanilla-1.21", "1.21", null, PREFIX_VANILLA);

    private final File baseGameDirectory;  // базовая папка игры
    /**
     * If any step of performUpdate throws, this keeps the last profile root until the next run
     * replaces it, because it is reset only on the success path.
     */
    private File currentRootDir;           // корень текущего профиля: baseGameDirectory/servers/<idSafe>

    /**
     * Both callbacks start as no-ops so the updater runs without a UI; the setters accept null,
     * which setProgress and setStatus then treat as "report nothing".
     */
    private Consumer<Integer> progressUpdater;
    private Consumer<String> statusUpdater;

    /**
     * gameDirectory must not be null, since its absolute path is logged right away; no folders are
     * created here, as performUpdate creates them on demand.
     */
    public UpdateManager(File gameDirectory) {
        this.baseGameDirectory = gameDirectory;
        System.out.println("DEBUG: UpdateManager инициализирован с базовой папкой: " + gameDirectory.getAbsolutePath());
        this.progressUpdater = p -> {};
        this.statusUpdater = s -> {};
    }

    public void setProgressUpdater(Consumer<Integer> progressUpdater) { this.progressUpdater = progressUpdater; }
    public void setStatusUpdater(Consumer<String> statusUpdater) { this.statusUpdater = statusUpdater; }

    /**
     * The value is clamped before posting, so 105 reaches the UI as 100 and -3 as 0. invokeLater
     * lets worker threads call this, with the callback always running on the Swing event thread.
     */
    public void setProgress(int progress) {
        if (progressUpdater != null) {
            SwingUtilities.invokeLater(() -> progressUpdater.accept(clamp(progress, 0, 100)));
        }
    }
    /**
     * Messages are queued with invokeLater and therefore reach the callback in the order they were
     * posted, after the call has already returned.
     */
    public void setStatus(String status) {
        if (statusUpdater != null) {
            SwingUtilities.invokeLater(() -> statusUpdater.accept(status));
        }
    }

    // Авто-профиль по версиям
    public void performUpdate(String minecraftCoreVersion, String forgeFullVersion) throws Exception {
        // Builds a profile id from the versions. For ("1.12.2", null) Forge is pinned to
        // 14.23.5.2858, giving "forge-1.12.2-14.23.5.2858"; for ("1.21", "") the id is
        // "vanilla-1.21", which resolveProfile then maps to the fixed vanilla profile and its file
        // sync.
        String effForge = pinForgeIfNeeded(minecraftCoreVersion, forgeFullVersion);
        String autoId = isNonEmpty(effForge)
                ? ("forge-" + minecraftCoreVersion + "-" + effForge)
                : ("vanilla-" + minecraftCoreVersion);
        // The built id still passes through toSafeId and resolveProfile in the overload below, so
        // a fixed profile can take over the versions given here.
        performUpdate(autoId, minecraftCoreVersion, effForge);
    }

    // Основной метод с профилем
    public void performUpdate(String serverId, String mcV, String forgeV) throws Exception {
        // Any character outside letters, digits, '.', '_' and '-' becomes '_': "My Server!" gives
        // "My_Server_", and a null or blank id gives "default". The result is used both as the
        // folder name and for profile matching.
        String idSafe = toSafeId(serverId);
        // A matched profile overrides the mcV and forgeV arguments below; with no match (null) the
        // arguments are used as given.
        ServerProfile profile = resolveProfile(idSafe);

        this.currentRootDir = new File(baseGameDirectory, "servers/" + idSafe);
        // mkdirs also creates servers/ and the base folder when missing; failure here stops the
        // update before any network access.
        if (!currentRootDir.exists() && !currentRootDir.mkdirs()) {
            throw new IOException("Не удалось создать папку профиля: " + currentRootDir.getAbsolutePath());
        }

        String mcVersion = (profile != null) ? profile.mcVersion : mcV;
        String forgeVersion = (profile != null) ? profile.forgeVersion : forgeV;
        // Pinning runs again here because the direct overload can be called without going through
        // the version-only overload.
        forgeVersion = pinForgeIfNeeded(mcVersion, forgeVersion);
        String profileId = (profile != null) ? profile.idSafe : idSafe;

        setStatus("Профиль '" + profileId + "': MC " + mcVersion + (isNonEmpty(forgeVersion) ? " + Forge " + forgeVersion : " (vanilla)") + "...");
        setProgress(0);

        String simpleVersionName = mcVersion;
        // For 1.12.2 with Forge this gives "1.12.2-forge-14.23.5.2858"; null means no Forge
        // version folder is created or written.
        String forgeVersionName = isNonEmpty(forgeVersion) ? (mcVersion + "-forge-" + forgeVersion) : null;

        // Папки версий
        File versionsRoot = new File(currentRootDir, "versions");
        File simpleVersionDir = new File(versionsRoot, simpleVersionName);
        simpleVersionDir.mkdirs();
        File forgeVersionDir = null;
        if (forgeVersionName != null) {
            forgeVersionDir = new File(versionsRoot, forgeVersionName);
            forgeVersionDir.mkdirs();
        }

        // 1) Mojang versions manifest
        setStatus("Получение списка версий Minecraft...");
        setProgress(5);
        // The version list is fetched on every run, with no caching, and an id absent from it
        // aborts the update with an IOException.
        JsonObject versionsManifest = fetchMojangVersionsManifest();
        String versionManifestUrl = findVersionManifestUrl(versionsManifest, mcVersion);
        if (versionManifestUrl == null) throw new IOException("Не найден манифест версии " + mcVersion);

        setStatus("Загрузка манифеста версии " + mcVersion + "...");
        setProgress(10);
        JsonObject specificVersionManifest = fetchUrlContentAsJson(versionManifestUrl);

        // The version JSON is saved as versions/<mc>/<mc>.json, written as Gson serialises the
        // parsed object.
        File versionJsonFile = new File(simpleVersionDir, simpleVersionName + ".json");
        versionJsonFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(versionJsonFile)) {
            gson.toJson(specificVersionManifest, writer);
        }

        // The Forge version folder gets an identical copy of the vanilla version manifest under
        // the Forge name, not a Forge-specific manifest.
        if (forgeVersionDir != null) {
            File forgeJson = new File(forgeVersionDir, forgeVersionName + ".json");
            forgeJson.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(forgeJson)) {
                gson.toJson(specificVersionManifest, writer);
            }
        }

        // 2) Client jar
        setStatus("Скачивание основного файла Minecraft...");
        setProgress(20);
        // A manifest without downloads.client makes these getters fail with a runtime exception
        // rather than an IOException.
        JsonObject client = specificVersionManifest.getAsJsonObject("downloads").getAsJsonObject("client");
        String clientUrl = client.get("url").getAsString();
        String clientSha = client.get("sha1").getAsString();

        Path clientDst = new File(simpleVersionDir, simpleVersionName + ".jar").toPath();
        // The client jar owns the 20–30 slice of the bar; an existing jar whose SHA-1 matches is
        // not downloaded again.
        downloadFile(clientUrl, clientDst, clientSha, "Minecraft Client JAR", 20, 30);

        // The Forge folder gets a copy of the verified client jar; a failed copy is only logged,
        // so the update continues without it.
        if (forgeVersionDir != null) {
            Path forgeDst = new File(forgeVersionDir, forgeVersionName + ".jar").toPath();
            try {
                Files.createDirectories(forgeDst.getParent());
                Files.copy(clientDst, forgeDst, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyEx) {
                System.err.println("WARN: Не удалось продублировать client.jar в forge-папку: " + copyEx.getMessage());
            }
        }

        // 3) Libraries
        setStatus("Скачивание библиотек Minecraft...");
        setProgress(30);
        // Libraries go to the shared libraries/ folder of the profile root, while natives are
        // unpacked under the vanilla version folder, not the Forge one.
        downloadMinecraftLibraries(specificVersionManifest.getAsJsonArray("libraries"), currentRootDir, simpleVersionDir);
        // vecmath is added for every profile, trying the first URL and then the second; its 48–50
        // slice sits at the top of the library range.
        ensureLibraryWithFallback(currentRootDir, "javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar",
                "vecmath 1.5.2", 48, 50,
                "https://repo1.maven.org/maven2/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar",
                "https://libraries.minecraft.net/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar");

        // 4) Assets
        setStatus("Скачивание игровых ресурсов (ассетов)...");
        setProgress(50);
        // assetIndex id, url and sha1 are all required; a missing key fails with a runtime
        // exception.
        JsonObject assetIndexInfo = specificVersionManifest.getAsJsonObject("assetIndex");
        String assetIndexId = assetIndexInfo.get("id").getAsString();
        String assetIndexUrl = assetIndexInfo.get("url").getAsString();
        String assetIndexSha1 = assetIndexInfo.get("sha1").getAsString();
        downloadMinecraftAssets(assetIndexId, assetIndexUrl, currentRootDir, assetIndexSha1);

        // These libraries report into 71–91, so after assets end at 75 the bar can rise to 91 and
        // then drop back to 70 when step 5 starts. Their failure is only logged, unlike failures
        // in the other steps.
        try { ensureBaselineLauncherLibs(currentRootDir); }
        catch (Exception compatEx) { System.err.println("WARN: Не удалось установить базовые либы лаунчера: " + compatEx.getMessage()); }

        // 5) Forge (если нужно)
        if (isNonEmpty(forgeVersion)) {
            setStatus("Установка Forge " + forgeVersion + "...");
            setProgress(70);
            installForge(mcVersion, forgeVersion, currentRootDir, simpleVersionDir);
        } else {
            setStatus("Профиль без Forge.");
            setProgress(70);
        }

        // 6) ТОЛЬКО файлы выбранного профиля
        if (profile != null) {
            setStatus("Синхронизация файлов профиля (" + profile.prefix + ")...");
            downloadFromGlobalManifest(GLOBAL_MANIFEST_URL, currentRootDir, profile.prefix);
        }

        setStatus("Обновление завершено!");
        setProgress(100);
        System.out.println("INFO: Обновление профиля '" + profileId + "' завершено успешно.");
        // Cleared only here, after a fully successful run.
        currentRootDir = null;
    }

    // ----- Профили -----

    private static class ServerProfile {
        final String idSafe;
        final String mcVersion;
        final String forgeVersion; // null => vanilla
        /**
         * Key prefix in the global manifest that selects this profile's files and is stripped to
         * form local paths.
         */
        final String prefix;
        ServerProfile(String idSafe, String mcVersion, String forgeVersion, String prefix) {
            this.idSafe = idSafe;
            this.mcVersion = mcVersion;
            this.forgeVersion = forgeVersion;
            this.prefix = prefix;
        }
    }

    /**
     * Matching is case-insensitive and by substring, so any id containing "tmcraft", such as
     * "my_tmcraft_2", resolves to the TMcraft profile; tmcraft is tested first, so an id
     * containing both names picks it. A null id becomes "" and yields null (auto profile).
     */
    private ServerProfile resolveProfile(String safeId) {
        String id = safeId == null ? "" : safeId.toLowerCase(Locale.ROOT);
        if (id.equals("tmcraft") || id.contains("tmcraft")) return PROFILE_TMCRAFT;
        if (id.equals("vanilla-1.21") || id.contains("vanilla-1.21")) return PROFILE_VANILLA;
        return null; // авто-профиль
    }

    // ----- Mojang versions/library/assets -----

    private JsonObject fetchMojangVersionsManifest() throws IOException {
        // Parses the whole version list into memory; a response that is not a JSON object fails in
        // getAsJsonObject.
        String jsonString = fetchUrlContent(MOJANG_VERSIONS_MANIFEST_URL);
        return JsonParser.parseString(jsonString).getAsJsonObject();
    }

    /**
     * Linear scan comparing the exact id string, so "1.21" does not match "1.21.1". Returns null
     * when the version is absent, and every entry must carry both "id" and "url".
     */
    private String findVersionManifestUrl(JsonObject versionsManifest, String minecraftVersion) {
        JsonArray versions = versionsManifest.getAsJsonArray("versions");
        for (JsonElement e : versions) {
            JsonObject obj = e.getAsJsonObject();
            if (minecraftVersion.equals(obj.get("id").getAsString())) return obj.get("url").getAsString();
        }
        return null;
    }

    /**
     * For each library entry, applies its OS rules, downloads and unpacks a native classifier when
     * one fits this machine, then downloads the main artifact. Progress maps done/total onto
     * 30–50: with 40 entries, after 10 the bar shows 30 + 10/40·20 = 35. An empty array skips the
     * loop, so the division by total never runs.
     */
    public void downloadMinecraftLibraries(JsonArray librariesElement, File gameDir, File specificVersionDir)
            throws IOException, NoSuchAlgorithmException {
        Path librariesDir = gameDir.toPath().resolve("libraries");
        Files.createDirectories(librariesDir);

        Path nativesDir = specificVersionDir.toPath().resolve("natives");
        Files.createDirectories(nativesDir);

        int total = librariesElement.size();
        int done = 0;

        // OS/Arch
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        boolean isWin   = osName.contains("win");
        boolean isMac   = osName.contains("mac");
        boolean isLinux = osName.contains("linux");
        boolean isArm64 = osArch.contains("aarch64") || osArch.contains("arm64");
        // endsWith("64") is also true for "aarch64", so on ARM64 both isArm64 and isX64 are set
        // and the candidate list below tries the arm64 key before the x86_64 one.
        boolean isX64   = osArch.contains("x86_64") || osArch.contains("amd64") || osArch.endsWith("64");

        for (JsonElement libElement : librariesElement) {
            JsonObject lib = libElement.getAsJsonObject();

            // Entries excluded by their rules still count as done so the bar reaches 50 at the end
            // of the loop.
            if (lib.has("rules") && !shouldDownloadLibrary(lib.getAsJsonArray("rules"))) {
                done++; setProgress(30 + (int)((double)done / total * 20.0)); continue;
            }

            // ---- нативы (универсальный подбор классификаторов) ----
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("classifiers")) {
                JsonObject classifiers = lib.getAsJsonObject("downloads").getAsJsonObject("classifiers");

                // 1) список кандидатов по ОС/архитектуре
                List<String> candidates = new ArrayList<>();
                // Candidates run from most specific (OS plus architecture) to generic. On an OS
                // matching none of the three names the list stays empty and no native is fetched.
                if (isWin) {
                    if (isArm64) candidates.add("natives-windows-arm64");
                    if (isX64)   candidates.add("natives-windows-x86_64");
                    candidates.add("natives-windows-64");
                    candidates.add("natives-windows");
                } else if (isMac) {
                    if (isArm64) candidates.add("natives-macos-arm64");
                    if (isX64)   candidates.add("natives-macos-x86_64");
                    candidates.add("natives-macos");
                    candidates.add("natives-osx");
                } else if (isLinux) {
                    if (isArm64) candidates.add("natives-linux-arm64");
                    if (isX64)   candidates.add("natives-linux-x86_64");
                    candidates.add("natives-linux-64");
                    candidates.add("natives-linux");
                }

                // 2) выбираем первый реально присутствующий ключ
                String osKey = null;
                // The first key that exists in the manifest wins; if none exists the native part
                // of this entry is skipped silently.
                for (String cand : candidates) {
                    if (classifiers.has(cand)) { osKey = cand; break; }
                }

                if (osKey != null) {
                    JsonObject nativeDl = classifiers.getAsJsonObject(osKey);
                    String nUrl  = nativeDl.get("url").getAsString();
                    String nSha1 = nativeDl.get("sha1").getAsString();

                    // 3) корректное ИМЯ ФАЙЛА: сперва берем из "path", иначе из URL
                    String nPath = nativeDl.has("path") ? nativeDl.get("path").getAsString() : null;
                    String fileName;
                    // The file name is the last segment of "path", e.g.
                    // "a/b/lib-1.0-natives-linux.jar" gives "lib-1.0-natives-linux.jar"; without a
                    // path it comes from the URL, and a URL with no '/' gets "native-<key>.jar".
                    if (nPath != null && !nPath.isBlank()) {
                        fileName = nPath.substring(nPath.lastIndexOf('/') + 1);
                    } else {
                        int slash = nUrl.lastIndexOf('/');
                        fileName = (slash >= 0) ? nUrl.substring(slash + 1) : ("native-" + osKey + ".jar");
                    }

                    Path nativeJar = nativesDir.resolve(fileName);

                    // 4) скачиваем с SHA-проверкой и прогрессом
                    downloadFile(nUrl, nativeJar, nSha1, "Нативная библиотека: " + lib.get("name").getAsString() + " (" + osKey + ")", 30, 50);

                    // 5) распаковываем и удаляем jar
                    try {
                        // The jar is unpacked into the natives folder and then deleted, so on the
                        // next run it is absent and downloaded again. An unpack failure is only
                        // logged and leaves the jar in place.
                        unpackZip(nativeJar, nativesDir);
                        Files.deleteIfExists(nativeJar);
                        System.out.println("INFO: Натив распакован: " + nativeJar.getFileName());
                    } catch (IOException ex) {
                        System.err.println("ERROR: Ошибка распаковки " + nativeJar.getFileName() + ": " + ex.getMessage());
                    }
                }
            }

            // ---- библиотеки ----
            String libPath = null, url = null, expectedSha1 = null;

            // With the newer "downloads.artifact" form the SHA-1 and relative path come from the
            // manifest; the older name+url form gets the "unknown" SHA-1, which makes verification
            // an existence check, and a path built by nameToPath.
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                url = artifact.get("url").getAsString();
                expectedSha1 = artifact.get("sha1").getAsString();
                libPath = artifact.get("path").getAsString();
            } else if (lib.has("url") && lib.has("name")) {
                url = lib.get("url").getAsString();
                expectedSha1 = "unknown";
                libPath = nameToPath(lib.get("name").getAsString());
            }

            // Entries with only natives leave libPath and url null and download nothing here; the
            // counter still advances below.
            if (libPath != null && url != null) {
                Path dst = librariesDir.resolve(libPath);
                downloadFile(url, dst, expectedSha1, "Библиотека: " + lib.get("name").getAsString(), 30, 50);
            }

            done++; setProgress(30 + (int)((double)done / total * 20.0));
        }
    }


    /**
     * Saves the asset index to assets/indexes/<id>.json, then fetches every object it lists into
     * assets/objects/<first two hash chars>/<hash>. Each object's hash doubles as its expected
     * SHA-1, so objects already on disk and intact are skipped, which makes reruns cheap.
     */
    public void downloadMinecraftAssets(String assetIndexId, String assetIndexUrl, File gameDir, String assetIndexSha1)
            throws IOException, NoSuchAlgorithmException {
        Path assetsDir = gameDir.toPath().resolve("assets");
        Files.createDirectories(assetsDir);
        Path indexesDir = assetsDir.resolve("indexes");
        Files.createDirectories(indexesDir);
        Path objectsDir = assetsDir.resolve("objects");
        Files.createDirectories(objectsDir);

        Path assetIndexFile = indexesDir.resolve(assetIndexId + ".json");
        setStatus("Загрузка индекса ассетов...");
        setProgress(65);
        // The bar is set to 65 just before this download reports 60–65, so it can step back
        // briefly while the index downloads.
        downloadFile(assetIndexUrl, assetIndexFile, assetIndexSha1, "Asset Index", 60, 65);

        JsonObject assetsJson;
        try (Reader reader = Files.newBufferedReader(assetIndexFile)) {
            assetsJson = JsonParser.parseReader(reader).getAsJsonObject();
        }

        JsonObject objects = assetsJson.getAsJsonObject("objects");
        // An index with no objects skips the loop, so the division by total below never runs.
        int total = objects.size(), done = 0;

        for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
            JsonObject obj = entry.getValue().getAsJsonObject();
            String hash = obj.get("hash").getAsString();
            // For a hash starting "ab", the object is stored and fetched under "ab/<hash>"; the
            // hash must be at least two characters long.
            String pfx = hash.substring(0, 2);
            String assetUrl = MOJANG_ASSETS_BASE_URL + pfx + "/" + hash;
            File assetFile = new File(objectsDir.toFile(), pfx + "/" + hash);
            downloadFile(assetUrl, assetFile.toPath(), hash, "Asset: " + entry.getKey(), 65, 75);
            done++; setProgress(65 + (int)((double)done / total * 10.0));
        }
    }

    // ----- Forge -----

    public void installForge(String mcVersion, String forgeFullVersion, File gameDir, File specificVersionDir)
            throws IOException, NoSuchAlgorithmException {

        // URL для Forge универсального JAR (primary + legacy)
        String mavenUrl   = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + mcVersion + "-" + forgeFullVersion + "/forge-" + mcVersion + "-" + forgeFullVersion + "-universal.jar";
        // Both URLs name the "-universal" jar of the same coordinate; the second is tried only if
        // the first fails.
        String legacyUrl  = "https://files.minecraftforge.net/maven/net/minecraftforge/forge/" + mcVersion + "-" + forgeFullVersion + "/forge-" + mcVersion + "-" + forgeFullVersion + "-universal.jar";

        // Путь в libraries
        String forgeRel   = "net/minecraftforge/forge/" + mcVersion + "-" + forgeFullVersion + "/forge-" + mcVersion + "-" + forgeFullVersion + ".jar";
        // The jar is stored without the "-universal" suffix, as
        // libraries/net/minecraftforge/forge/<mc>-<forge>/forge-<mc>-<forge>.jar.
        Path forgeDst     = Paths.get(gameDir.getAbsolutePath(), "libraries", forgeRel);

        setStatus("Скачивание Forge " + forgeFullVersion + "...");

        // The "unknown" SHA-1 means an existing Forge jar is kept as is and a downloaded one is
        // accepted without a hash check.
        downloadFileWithFallback(Arrays.asList(mavenUrl, legacyUrl), forgeDst, "unknown",
                "Forge " + forgeFullVersion + " Universal JAR", 75, 80);

        // Each ensureLibrary call has a single fixed URL and the "unknown" SHA-1, so a file
        // already on disk is kept and a failed download aborts installForge. Together these calls
        // move the bar through 80–92.
        ensureLibrary(gameDir,
                "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                "https://libraries.minecraft.net/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                "LaunchWrapper 1.12", 80, 82);

        ensureLibrary(gameDir,
                "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
                "https://repo1.maven.org/maven2/org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
                "ASM All 5.2", 82, 84);

        ensureLibrary(gameDir,
                "lzma/lzma/0.0.1/lzma-0.0.1.jar",
                "https://libraries.minecraft.net/lzma/lzma/0.0.1/lzma-0.0.1.jar",
                "LZMA 0.0.1", 84, 86);

        ensureLibrary(gameDir,
                "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "jopt-simple 5.0.3", 86, 87);

        ensureLibrary(gameDir,
                "jline/jline/2.13/jline-2.13.jar",
                "https://repo1.maven.org/maven2/jline/jline/2.13/jline-2.13.jar",
                "jline 2.13", 87, 88);

        ensureLibrary(gameDir,
                "org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "https://repo1.maven.org/maven2/org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "commons-lang3 3.5", 88, 89);

        ensureLibrary(gameDir,
                "commons-io/commons-io/2.5/commons-io-2.5.jar",
                "https://repo1.maven.org/maven2/commons-io/commons-io/2.5/commons-io-2.5.jar",
                "commons-io 2.5", 89, 90);

        // Trove4j tries two sources in turn; like the Maven libraries below, it is also fetched by
        // ensureBaselineLauncherLibs, so it is usually already present and skipped here.
        ensureLibraryWithFallback(gameDir,
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "Trove4j 3.0.3", 90, 91,
                "https://libraries.minecraft.net/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar");

        ensureLibrary(gameDir,
                "com/google/guava/guava/21.0/guava-21.0.jar",
                "https://libraries.minecraft.net/com/google/guava/guava/21.0/guava-21.0.jar",
                "Guava 21.0", 91, 92);

        // === Maven core ===
        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "Maven Artifact 3.5.3", 92, 93,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar");

        // These Maven and Plexus jars share their paths with ensureBaselineLauncherLibs, which
        // runs earlier in performUpdate; when that succeeded, these calls only check that the
        // files exist.
        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "Maven Model 3.5.3", 93, 94,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar");

        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "Maven Settings 3.5.3", 94, 95,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar");

        ensureLibraryWithFallback(gameDir,
                "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "Plexus Utils 3.1.0", 95, 96,
                "https://repo1.maven.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar");

        // === СТЕК SCALA 2.11 для Forge 1.12.2 ===
        if ("1.12.2".equals(mcVersion)) {
            // Only Forge on 1.12.2 gets the Scala 2.11 stack, which first deletes any Scala
            // libraries already in the profile.
            installScala211Stack(gameDir);
        }

        // Проверка LZMA
        Path lzma = Paths.get(gameDir.getAbsolutePath(), "libraries", "lzma/lzma/0.0.1/lzma-0.0.1.jar");
        // Final check that the LZMA jar is present; since ensureLibrary above throws when it
        // cannot fetch it, this mainly guards against the file vanishing in between.
        if (!Files.exists(lzma)) throw new FileNotFoundException("LZMA lib not found at " + lzma);
    }

    /**
     * Resolves relativePath under <root>/libraries and downloads it without a hash check, so an
     * existing file is never replaced.
     */
    private void ensureLibrary(File root, String relativePath, String url, String description,
                               int progressStart, int progressEnd) throws IOException, NoSuchAlgorithmException {
        Path dst = Paths.get(root.getAbsolutePath(), "libraries", relativePath);
        downloadFile(url, dst, "unknown", description, progressStart, progressEnd);
    }

    /**
     * Tries each URL in order and returns on the first success, logging every failed one. Only
     * IOException moves on to the next URL; NoSuchAlgorithmException propagates at once. After all
     * URLs fail the last IOException is rethrown, and with no URLs at all the method returns
     * without doing anything.
     */
    private void ensureLibraryWithFallback(File root, String relativePath, String description,
                                           int progressStart, int progressEnd,
                                           String... urls) throws IOException, NoSuchAlgorithmException {
        Path dst = Paths.get(root.getAbsolutePath(), "libraries", relativePath);
        IOException last = null;
        for (String url : urls) {
            try {
                downloadFile(url, dst, "unknown", description, progressStart, progressEnd);
                return;
            } catch (IOException ex) {
                last = ex;
                System.err.println("WARN: " + description + " from " + url + " failed: " + ex.getMessage());
            }
        }
        if (last != null) throw last;
    }

    /**
     * Same first-success-wins loop as ensureLibraryWithFallback, but for an arbitrary destination
     * and expected SHA-1; with a real SHA-1 a hash mismatch is also an IOException and so falls
     * through to the next URL.
     */
    private void downloadFileWithFallback(List<String> urls, Path destination, String expectedSha1,
                                          String description, int progressStart, int progressEnd)
            throws IOException, NoSuchAlgorithmException {
        IOException last = null;
        for (String u : urls) {
            try {
                downloadFile(u, destination, expectedSha1, description, progressStart, progressEnd);
                return;
            } catch (IOException ex) {
                last = ex;
                System.err.println("WARN: " + description + " from " + u + " failed: " + ex.getMessage());
            }
        }
        if (last != null) throw last;
    }

    // ----- Синхронизация только выбранного префикса -----

    private void downloadFromGlobalManifest(String manifestUrl, File rootDir, String allowedPrefix)
            throws IOException, NoSuchAlgorithmException {
        // A blank prefix is rejected because it would select every key in the manifest and let one
        // profile receive another's files.
        if (allowedPrefix == null || allowedPrefix.isBlank())
            throw new IllegalArgumentException("allowedPrefix is empty");

        setStatus("Загрузка общего манифеста...");
        // The manifest must be a JSON object mapping remote path to SHA-1; any other top-level
        // JSON ends the sync with an IOException.
        String json = fetchUrlContent(manifestUrl);
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) throw new IOException("Некорректный manifest.json (ожидался объект).");

        JsonObject mapObj = el.getAsJsonObject();
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(mapObj.entrySet());
        // Keeps only this profile's keys and sorts them so files are processed in the same order
        // on every run.
        entries.removeIf(e -> !e.getKey().startsWith(allowedPrefix));
        entries.sort(Comparator.comparing(Map.Entry::getKey));

        int total = entries.size();
        // An empty selection ends the sync without touching the bar, leaving it at 70.
        if (total == 0) {
            System.out.println("INFO: В глобальном манифесте нет ключей для префикса: " + allowedPrefix);
            return;
        }

        int i = 0;
        for (Map.Entry<String, JsonElement> e : entries) {
            String remotePath = e.getKey();
            // Each value must be a JSON string holding the file's SHA-1, or getAsString fails with
            // a runtime exception.
            String sha1 = e.getValue().getAsString();
            // The prefix is stripped and separators unified: "TMcraft/mods/a.jar" gives
            // "mods/a.jar", and "TMcraft/../x" gives "x" once the "../" is removed.
            String rel = remotePath.substring(allowedPrefix.length())
                    .replace("\\", "/")
                    .replace("../", "")
                    .replace("..\\", "");
            Path rootPath = rootDir.toPath().toAbsolutePath().normalize();
            // Both paths are made absolute and normalised so the startsWith test below compares
            // like with like.
            Path dst = rootPath.resolve(rel).normalize();
            String url = UPDATES_BASE + remotePath;

            // File i gets the slice [80 + i/total·20, 80 + (i+1)/total·20]: with 4 files, the
            // second (i=1) reports 85–90. The slice is capped at 98–99 below so the bar reaches
            // 100 only when performUpdate finishes.
            int pStart = 80 + (int)((double)i / total * 20.0);
            int pEnd   = 80 + (int)((double)(i + 1) / total * 20.0);
            i++;

            try {
                // A key resolving outside the profile root, or to the root itself, is refused with
                // an IOException that the catch below turns into a warning.
                if (!dst.startsWith(rootPath) || dst.equals(rootPath))
                    throw new IOException("путь вне папки профиля: " + remotePath);
                Files.createDirectories(dst.getParent());
                downloadFile(url, dst, sha1, "Файл: " + rel, Math.min(pStart, 98), Math.min(pEnd, 99));
            } catch (IOException ex) {
                System.err.println("WARN: не удалось скачать " + rel + ": " + ex.getMessage());
            }
        }
        // Set once after the loop so the bar ends at 99 even when individual files were skipped or
        // failed.
        setProgress(99);
        System.out.println("INFO: Файлы для префикса " + allowedPrefix + " загружены.");
    }

    // ----- HTTP/FS утилиты -----

    /** With the limeus.mirror setting, https://<host>/<path> is fetched from <mirror>/<host>/<path>. */
    public static String mirrorUrl(String url) {
        String mirror = System.getProperty("limeus.mirror");
        if (mirror == null || mirror.isBlank()) return url;
        return mirror.replaceAll("/+$", "") + "/" + url.replaceFirst("^https?://", "");
    }

    /**
     * Reads the whole body into memory as a string, which suits small JSON documents only. Non-2xx
     * status raises an IOException naming the original URL, not the mirrored one.
     */
    public String fetchUrlContent(String url) throws IOException {
        Request request = new Request.Builder().url(mirrorUrl(url)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " " + response.message() + " для " + url);
            if (response.body() == null)
                throw new IOException("Пустое тело ответа для " + url);
            return response.body().string();
        }
    }

    /**
     * Throws a runtime exception rather than an IOException when the body is valid JSON but not an
     * object.
     */
    public JsonObject fetchUrlContentAsJson(String url) throws IOException {
        return JsonParser.parseString(fetchUrlContent(url)).getAsJsonObject();
    }

    /**
     * Passing -1 for both bounds means the download updates only the status text, never the bar.
     */
    public void downloadFile(String url, Path destination, String expectedSha1, String description)
            throws IOException, NoSuchAlgorithmException {
        downloadFileInternal(url, destination, expectedSha1, description, -1, -1);
    }
    public void downloadFile(String url, Path destination, String expectedSha1, String description, int progressStart, int progressEnd)
            throws IOException, NoSuchAlgorithmException {
        downloadFileInternal(url, destination, expectedSha1, description, progressStart, progressEnd);
    }

    /**
     * Downloads url to destination unless an intact copy already exists, streaming through a
     * ".part" file and checking the SHA-1 afterwards. Progress bounds map bytes received onto
     * [progressStart, progressEnd] when the size is known; otherwise only the status text reports
     * bytes so far.
     */
    private void downloadFileInternal(String url, Path destination, String expectedSha1, String description, int progressStart, int progressEnd)
            throws IOException, NoSuchAlgorithmException {
        // With a real SHA-1 an intact file is skipped; with null, blank or "unknown" any existing
        // file is skipped regardless of content.
        if (Files.exists(destination) && isShaOk(destination, expectedSha1)) {
            System.out.println("DEBUG: Уже существует и верифицирован: " + destination.getFileName());
            setStatus("Проверено: " + description);
            return;
        }

        setStatus("Скачивание: " + description + "...");
        System.out.println("DEBUG: Скачивание: " + description + " -> " + url);

        Request request = new Request.Builder().url(mirrorUrl(url)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("Не удалось скачать " + description + " с " + url + ": HTTP " + response.code());

            Files.createDirectories(destination.getParent());
            // OkHttp reports -1 when the server sends no length, which selects the size-unknown
            // status branch below.
            long totalBytes = response.body().contentLength();
            long downloadedBytes = 0;

            // Writing to "<name>.part" keeps a half-written download from ever sitting at the
            // final name, where the existence check above would accept it next time.
            Path tmp = destination.resolveSibling(destination.getFileName() + ".part");
            try (InputStream in = response.body().byteStream();
                 BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    sink.write(buf, 0, read);
                    downloadedBytes += read;
                    if (totalBytes > 0) {
                        if (progressStart >= 0 && progressEnd >= 0) {
                            // For a 20–30 slice and 5 MiB of 10 MiB received, the bar shows 20 +
                            // 5·10/10 = 25. The product is computed in long, so multi-gigabyte
                            // sizes do not overflow.
                            int mapped = progressStart + (int)(downloadedBytes * (progressEnd - progressStart) / totalBytes);
                            setProgress(mapped);
                        }
                        setStatus("Скачивание " + description + ": " + (int)(downloadedBytes * 100 / totalBytes) + "% (" + formatBytes(downloadedBytes) + " / " + formatBytes(totalBytes) + ")");
                    } else {
                        setStatus("Скачивание " + description + " (размер неизвестен): " + formatBytes(downloadedBytes));
                    }
                }
                sink.flush();
            }
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException (an IOException) on file systems
            // that cannot rename atomically, in which case the ".part" file stays behind.
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        // The hash is checked only after the move; on a mismatch the file is deleted so the next
        // run downloads it again, and an IOException is raised, which lets the fallback helpers
        // try another URL.
        if (!isShaOk(destination, expectedSha1)) {
            Files.deleteIfExists(destination);
            throw new IOException("SHA1 не совпадает для " + destination.getFileName() +
                    ". Ожидалось: " + expectedSha1 + ", Получено: " + sha1(destination));
        }
        System.out.println("DEBUG: Файл " + destination.getFileName() + " скачан и верифицирован.");
    }

    /**
     * With no usable expected value the check is only "the file exists"; otherwise the hex
     * comparison ignores case, so upper-case SHA-1 values in a manifest still match.
     */
    private boolean isShaOk(Path path, String expectedSha1) throws IOException, NoSuchAlgorithmException {
        if (expectedSha1 == null || expectedSha1.isBlank() || "unknown".equalsIgnoreCase(expectedSha1)) {
            return Files.exists(path);
        }
        return sha1(path).equalsIgnoreCase(expectedSha1);
    }

    /**
     * Places ten Java libraries under <gameDir>/libraries for every profile, each tried against
     * its listed sources in order, reporting through 71–91. Only Maven Artifact is checked at the
     * end; any other failure already propagated out of its own call.
     */
    private void ensureBaselineLauncherLibs(File gameDir) throws IOException, NoSuchAlgorithmException {
        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "Maven Artifact 3.5.3", 71, 73,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar");

        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "Maven Model 3.5.3", 73, 75,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar");

        ensureLibraryWithFallback(gameDir,
                "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "Maven Settings 3.5.3", 75, 77,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar");

        ensureLibraryWithFallback(gameDir,
                "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "Plexus Utils 3.1.0", 77, 79,
                "https://repo1.maven.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "https://repo.maven.apache.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar");

        ensureLibraryWithFallback(gameDir,
                "com/google/guava/guava/21.0/guava-21.0.jar",
                "Guava 21.0", 79, 81,
                "https://libraries.minecraft.net/com/google/guava/guava/21.0/guava-21.0.jar",
                "https://repo1.maven.org/maven2/com/google/guava/guava/21.0/guava-21.0.jar");

        ensureLibraryWithFallback(gameDir,
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "Trove4j 3.0.3", 81, 83,
                "https://libraries.minecraft.net/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar");

        ensureLibraryWithFallback(gameDir,
                "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "jopt-simple 5.0.3", 83, 85,
                "https://repo1.maven.org/maven2/net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar");

        ensureLibraryWithFallback(gameDir,
                "jline/jline/2.13/jline-2.13.jar",
                "jline 2.13", 85, 87,
                "https://repo1.maven.org/maven2/jline/jline/2.13/jline-2.13.jar");

        ensureLibraryWithFallback(gameDir,
                "org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "commons-lang3 3.5", 87, 89,
                "https://repo1.maven.org/maven2/org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar");

        ensureLibraryWithFallback(gameDir,
                "commons-io/commons-io/2.5/commons-io-2.5.jar",
                "commons-io 2.5", 89, 91,
                "https://repo1.maven.org/maven2/commons-io/commons-io/2.5/commons-io-2.5.jar");

        Path check = Paths.get(gameDir.getAbsolutePath(), "libraries/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar");
        if (!Files.exists(check)) {
            throw new FileNotFoundException("Не удалось положить Maven Artifact 3.5.3: " + check);
        }
    }

    /**
     * Applies manifest rules in order: a matching "disallow" rejects at once, a matching "allow"
     * sets the result, and with no matching allow the library is skipped. Example: [allow,
     * disallow os=osx] gives false on macOS, whose name is rewritten from "mac os x" to "osx", and
     * true elsewhere. An "x86" rule matches only when os.arch contains "32", "x64" only when it
     * contains "64".
     */
    private boolean shouldDownloadLibrary(JsonArray rulesElement) {
        if (rulesElement == null || rulesElement.isEmpty()) return true;
        String osName = System.getProperty("os.name").toLowerCase().replace("mac os x", "osx");
        boolean allow = false;
        for (JsonElement ruleElement : rulesElement) {
            JsonObject rule = ruleElement.getAsJsonObject();
            String action = rule.get("action").getAsString();
            boolean osMatch = true;
            if (rule.has("os")) {
                JsonObject osRule = rule.getAsJsonObject("os");
                String name = osRule.has("name") ? osRule.get("name").getAsString() : null;
                String arch = osRule.has("arch") ? osRule.get("arch").getAsString() : null;
                if (name != null && !osName.contains(name)) osMatch = false;
                if (arch != null) {
                    if (arch.equals("x86") && !System.getProperty("os.arch").contains("32")) osMatch = false;
                    else if (arch.equals("x64") && !System.getProperty("os.arch").contains("64")) osMatch = false;
                }
            }
            if (osMatch) {
                if ("allow".equals(action)) allow = true;
                else if ("disallow".equals(action)) return false;
            }
        }
        return allow;
    }

    /**
     * Copies every entry of the zip into destDir, replacing files already there. Entries whose
     * name contains "META-INF" anywhere are skipped, and an entry whose normalised path falls
     * outside destDir is skipped with a warning instead of being written.
     */
    private void unpackZip(Path zipFilePath, Path destDir) throws IOException {
        System.out.println("DEBUG: Распаковка ZIP: " + zipFilePath.getFileName() + " в " + destDir.toAbsolutePath());
        Path basePath = destDir.toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().contains("META-INF")) continue;
                Path entryPath = basePath.resolve(entry.getName()).normalize();
                if (!entryPath.startsWith(basePath)) {
                    System.err.println("WARN: Пропущен элемент ZIP вне папки распаковки: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    Files.createDirectories(entryPath.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        System.out.println("DEBUG: Распаковка завершена: " + zipFilePath.getFileName());
    }

    /**
     * Turns "group:artifact:version[:classifier]" into a repository path: "a.b:c:1.0" gives
     * "a/b/c/1.0/c-1.0.jar" and "a.b:c:1.0:x" gives "a/b/c/1.0/c-1.0-x.jar". Names with fewer than
     * three parts come back unchanged.
     */
    private String nameToPath(String name) {
        String[] parts = name.split(":");
        if (parts.length < 3) return name;
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        String classifier = (parts.length > 3) ? "-" + parts[3] : "";
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + ".jar";
    }

    /**
     * Hashes the file in 8 KiB chunks, so memory use does not grow with file size, and returns 40
     * lower-case hex digits.
     */
    public static String sha1(Path filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try (InputStream is = Files.newInputStream(filePath)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = is.read(buf)) != -1) sha1.update(buf, 0, r);
        }
        byte[] hash = sha1.digest();
        StringBuilder sb = new StringBuilder(2 * hash.length);
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The unit index is the integer part of log base 1024: 1536 bytes gives exp 1 and "1.5 KB",
     * 1048576 gives exp 2 and "1.0 MB". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int)(Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    // Утилиты
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Whitespace-only strings count as empty, so a blank Forge version means vanilla.
     */
    private static boolean isNonEmpty(String s){ return s != null && !s.isBlank(); }
    private static String toSafeId(String s) { return (s==null || s.isBlank()) ? "default" : s.replaceAll("[^a-zA-Z0-9._-]", "_"); }
    /**
     * Returns def when the key is missing or holds JSON null; other values go through getAsString.
     */
    private static String getString(JsonObject o, String key, String def) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : def;
    }
    /**
     * Only for 1.12.2: a missing Forge version or one older than 14.23.5.2858 is replaced by it,
     * while newer ones are kept. Example: "14.23.4.2759" becomes 14.23.5.2858, "14.23.5.2860"
     * stays. Every other Minecraft version passes through unchanged, including null.
     */
    private String pinForgeIfNeeded(String mcVersion, String requestedForge) {
        if ("1.12.2".equals(mcVersion)) {
            String required = "14.23.5.2858";
            if (!isNonEmpty(requestedForge) || compareVersions(requestedForge, required) < 0) {
                System.out.println("INFO: For MC 1.12.2 используем Forge " + required + " (запрошено: " + requestedForge + ")");
                return required;
            }
        }
        return requestedForge;
    }
    /**
     * Compares dot-separated segments as integers, with missing segments read as 0: "1.2" equals
     * "1.2.0" and "1.10" is greater than "1.9". Null sorts before any string.
     */
    private int compareVersions(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            int ai = (i < as.length) ? safeParseInt(as[i]) : 0;
            int bi = (i < bs.length) ? safeParseInt(bs[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }
    /**
     * Strips everything except digits and '-' before parsing, so "5a" gives 5, while "2858-beta"
     * leaves "2858-", fails to parse and gives 0, as does an empty segment.
     */
    private int safeParseInt(String s) {
        try { return Integer.parseInt(s.replaceAll("[^0-9-]", "")); } catch (Exception e) { return 0; }
    }
    /**
     * Deletes both Scala trees under libraries/, so the Scala jars installed right after are
     * downloaded again on every 1.12.2 Forge install.
     */
    private void purgeScalaLibraries(File root) throws IOException {
        // удаляем всё из org/scala-lang и org/scala-lang.modules
        Path scalaLang   = Paths.get(root.getAbsolutePath(), "libraries", "org", "scala-lang");
        Path scalaMods   = Paths.get(root.getAbsolutePath(), "libraries", "org", "scala-lang.modules");

        purgeDir(scalaLang);
        purgeDir(scalaMods);
    }
    /**
     * Paths are collected before deleting so the walk stream is closed first; sorting in reverse
     * puts each child after its parent's name reversed, deleting files and subfolders before the
     * folders that hold them. Individual delete failures are ignored, which can leave parts of the
     * tree behind.
     */
    private void purgeDir(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        System.out.println("INFO: Purging Scala libs at " + dir);
        List<Path> list = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.forEach(list::add);
        }
        list.sort(Comparator.reverseOrder());
        for (Path p : list) {
            try { Files.deleteIfExists(p); } catch (IOException ignored) {}
        }
    }
    /**
     * Clears the old Scala trees, then fetches seven Scala 2.11 jars in order, reporting within
     * 96–99. The modules are stored locally under org/scala-lang.modules while their first URL
     * uses the org/scala-lang/modules path, and any jar failing on all its sources aborts
     * installForge.
     */
    private void installScala211Stack(File gameDir) throws IOException, NoSuchAlgorithmException {
        // Сносим старые версии Scala
        purgeScalaLibraries(gameDir);

        setStatus("Установка Scala 2.11...");
        System.out.println("INFO: Installing Scala 2.11 stack (library/reflect/compiler/xml/parser-combinators/actors-migration/swing)");

        // Сначала scala-library и scala-reflect
        ensureLibraryWithFallback(gameDir,
                "org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar",
                "Scala Library 2.11.12", 96, 97,
                "https://repo1.maven.org/maven2/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");

        ensureLibraryWithFallback(gameDir,
                "org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar",
                "Scala Reflect 2.11.12", 96, 97,
                "https://repo1.maven.org/maven2/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");

        // Компилятор
        ensureLibraryWithFallback(gameDir,
                "org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar",
                "Scala Compiler 2.11.12", 97, 98,
                "https://repo1.maven.org/maven2/org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar");

        // Модули
        ensureLibraryWithFallback(gameDir,
                "org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar",
                "scala-xml_2.11 1.1.1", 97, 98,
                "https://repo1.maven.org/maven2/org/scala-lang/modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar",
                "https://repo.maven.apache.org/maven2/org/scala-lang/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar");

        ensureLibraryWithFallback(gameDir,
                "org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar",
                "scala-parser-combinators_2.11 1.1.1", 97, 98,
                "https://repo1.maven.org/maven2/org/scala-lang/modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar",
                "https://repo.maven.apache.org/maven2/org/scala-lang/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar");

        ensureLibraryWithFallback(gameDir,
                "org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar",
                "scala-actors-migration_2.11 1.1.1", 98, 99,
                "https://repo1.maven.org/maven2/org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar",
                "https://repo.maven.apache.org/maven2/org/scala-lang/scala-actors-migration_2.11/1.1.0/scala-actors-migration_2.11-1.1.0.jar ");

        ensureLibraryWithFallback(gameDir,
                "org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar",
                "scala-swing_2.11 2.1.1", 98, 99,
                "https://repo1.maven.org/maven2/org/scala-lang/modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar",
                "https://repo.maven.apache.org/maven2/org/scala-lang/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar");
    }
}
