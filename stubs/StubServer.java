// Stand-in for every outside server the launcher talks to, which can't be reached here: Mojang's
// metadata, library and asset hosts, Forge's Maven, Maven Central paths, the update server
// (UpdateManager.UPDATES_BASE) and the sign-in server (AuthClient). The launcher reaches it through
// the limeus.mirror setting, which turns https://<host>/<path> into <mirror>/<host>/<path>.
// It makes all content at start, hashes what it serves, and answers 404 to anything else.
// Run from the project root with a JDK: java stubs/StubServer.java [port]   (0 picks a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

public class StubServer {

    static final Map<String, byte[]> files = new HashMap<>(); // "<host>/<path>" -> content
    static final Properties accounts = new Properties();
    static final String[] JAR_HOSTS = {"libraries.minecraft.net/", "repo1.maven.org/", "repo.maven.apache.org/",
            "maven.minecraftforge.net/", "files.minecraftforge.net/"};
    static byte[] smallJar;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path stubs = Path.of("stubs");
        try (Reader r = Files.newBufferedReader(stubs.resolve("accounts.properties"))) { accounts.load(r); }

        smallJar = jar(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes()));
        byte[] client = compileToJar(stubs.resolve("game/net/minecraft/client/main/Main.java"));
        put("https://libraries.minecraft.net/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                compileToJar(stubs.resolve("game/net/minecraft/launchwrapper/Launch.java")));

        StringBuilder versions = new StringBuilder();
        // Only two versions are published here, while the real version manifest lists every
        // release.
        for (String[] v : new String[][]{{"1.21", "17"}, {"1.12.2", "1.12"}}) {
            String json = versionJson(v[0], v[1], client);
            String url = put("https://piston-meta.mojang.com/v1/packages/" + sha1(json.getBytes()) + "/" + v[0] + ".json", json.getBytes());
            versions.append(versions.length() > 0 ? "," : "").append("{\"id\":\"").append(v[0])
                    .append("\",\"type\":\"release\",\"url\":\"").append(url).append("\"}");
        }
        put("https://piston-meta.mojang.com/mc/game/version_manifest.json",
                ("{\"latest\":{\"release\":\"1.21\"},\"versions\":[" + versions + "]}").getBytes());

        Map<String, byte[]> updates = new LinkedHashMap<>();
        updates.put("TMcraft/config/tmcraft.cfg", "# TMcraft settings\nrenderDistance=8\n".getBytes());
        updates.put("TMcraft/mods/tmcraft-core.jar", jar(Map.of("mcmod.info", "[{\"modid\":\"tmcraft\"}]".getBytes())));
        updates.put("Vanilla/config/options.txt", "lang:ru_ru\nrenderDistance:12\n".getBytes());
        updates.put("Vanilla/mods/vanilla-extras.jar", jar(Map.of("extras.txt", "Vanilla extras".getBytes())));
        updates.put("LimeusLauncher.exe", "#!/bin/sh\necho \"Stand-in: the new LimeusLauncher.exe started\"\n".getBytes());
        StringBuilder manifest = new StringBuilder();
        for (Map.Entry<String, byte[]> e : updates.entrySet()) {
            put("https://updates.example/updates/" + e.getKey(), e.getValue());
            manifest.append(manifest.length() > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                    .append(sha1(e.getValue())).append('"');
        }
        put("https://updates.example/updates/manifest.json", ("{" + manifest + "}").getBytes());

        // Plain HTTP on the loopback address, where the real hosts are reached over HTTPS.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static String versionJson(String id, String assetsId, byte[] client) throws Exception {
        StringBuilder assets = new StringBuilder();
        for (String name : new String[]{"minecraft/lang/ru_ru.json", "minecraft/sounds/click.ogg", "icons/icon_16x16.png"}) {
            byte[] data = (id + " asset " + name).getBytes();
            String hash = sha1(data);
            put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            assets.append(assets.length() > 0 ? "," : "").append('"').append(name).append("\":{\"hash\":\"")
                    .append(hash).append("\",\"size\":").append(data.length).append('}');
        }
        byte[] index = ("{\"objects\":{" + assets + "}}").getBytes();
        String indexUrl = put("https://piston-meta.mojang.com/v1/packages/" + sha1(index) + "/" + assetsId + ".json", index);

        String natives = "\"natives-linux\":" + artifact("org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-linux.jar",
                jar(Map.of("liblwjgl.so", "stand-in native library".getBytes())))
                + ",\"natives-windows\":" + artifact("org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-windows.jar",
                jar(Map.of("lwjgl.dll", "stand-in native library".getBytes())))
                + ",\"natives-osx\":" + artifact("org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-osx.jar",
                jar(Map.of("liblwjgl.dylib", "stand-in native library".getBytes())));
        String libraries = "[{\"name\":\"com.mojang:brigadier:1.0.18\",\"downloads\":{\"artifact\":"
                + artifact("com/mojang/brigadier/1.0.18/brigadier-1.0.18.jar", smallJar) + "}},"
                + "{\"name\":\"ca.weblite:java-objc-bridge:1.1\",\"downloads\":{\"artifact\":"
                + artifact("ca/weblite/java-objc-bridge/1.1/java-objc-bridge-1.1.jar", smallJar) + "},"
                + "\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]},"
                + "{\"name\":\"org.lwjgl.lwjgl:lwjgl-platform:2.9.4\",\"downloads\":{\"classifiers\":{" + natives + "}}}]";
        String clientUrl = put("https://piston-data.mojang.com/v1/objects/" + sha1(client) + "/client.jar", client);
        // Only the 1.21 file gets a mainClass field; the real Mojang version files, 1.12.2
        // included, always carry one.
        return "{\"id\":\"" + id + "\",\"type\":\"release\","
                + ("1.21".equals(id) ? "\"mainClass\":\"net.minecraft.client.main.Main\"," : "")
                + "\"downloads\":{\"client\":{\"url\":\"" + clientUrl + "\",\"sha1\":\"" + sha1(client) + "\"}},"
                + "\"libraries\":" + libraries + ","
                + "\"assetIndex\":{\"id\":\"" + assetsId + "\",\"url\":\"" + indexUrl + "\",\"sha1\":\"" + sha1(index) + "\"},"
                + "\"assets\":\"" + assetsId + "\"}";
    }

    static String artifact(String path, byte[] data) throws Exception {
        String url = put("https://libraries.minecraft.net/" + path, data);
        return "{\"path\":\"" + path + "\",\"url\":\"" + url + "\",\"sha1\":\"" + sha1(data) + "\"}";
    }

    static String put(String url, byte[] data) {
        files.put(url.substring("https://".length()), data);
        return url;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        int code = 200;
        byte[] body = files.get(path);
        if (path.equals("auth.example/auth/login") && "POST".equals(ex.getRequestMethod())) {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String username = field(request, "username");
            String password = accounts.getProperty(username == null ? "" : username);
            if (password != null && password.equals(field(request, "password"))) {
                String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
                body = ("{\"username\":\"" + username + "\",\"uuid\":\"" + uuid + "\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                code = 401;
                body = "{\"error\":\"Неверный логин или пароль\"}".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (body == null && path.endsWith(".jar") && Stream.of(JAR_HOSTS).anyMatch(path::startsWith)) {
            body = smallJar;
        } else if (body == null) {
            code = 404;
            body = "not found".getBytes();
        }
        System.out.println(ex.getRequestMethod() + " /" + path + " -> " + code);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A string field of a flat JSON object, with its escapes undone, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e;
            esc.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return esc.appendTail(out).toString();
    }

    /** Compiles one stand-in class for Java 8 and packs it into a jar. */
    static byte[] compileToJar(Path source) throws Exception {
        Path out = Files.createTempDirectory("stub-classes");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", out.toString(), source.toString()) != 0)
            throw new IllegalStateException("cannot compile " + source);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(out)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList()))
                entries.put(out.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        return jar(entries);
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                // A fixed time makes the same entries the same bytes: both version files name one
                // natives jar, and each must carry the SHA-1 of what is served.
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
