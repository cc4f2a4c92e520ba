/*
 * Runs LauncherWrapper.launchMinecraft end to end against the stub server in a fresh game folder,
 * signed in as steve. It checks the files placed under servers/<name> and the newest game log.
 * Vanilla 1.21 lands in servers/vanilla-1.21 and Forge 1.12.2 in servers/tmcraft. JAVA21 and JAVA8
 * are java paths inside the project folder. The failure cases cover an empty Java path, a damaged
 * download, a Java that does not fit Forge and an unreachable server. Two of them check that no
 * logs folder was made, meaning the game never started.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import launcher.update.UpdateManager;

/** Play runs LauncherWrapper.launchMinecraft: update from the stand-in server, then the game. */
class PlayTest {

    private static final String JAVA21 = new File("runtime/java21/bin/java").getAbsolutePath();
    private static final String JAVA8 = new File("stubs/java8/bin/java").getAbsolutePath();
    private Path gameDir;
    private LauncherWrapper wrapper;

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.useStubServer();
        gameDir = TestSupport.useFreshGameDir();
        wrapper = new LauncherWrapper();
        // The uuid is given with dashes, and the game command line checked below carries it
        // without them.
        wrapper.setLoggedInUser("steve", "53909932-f794-33c0-9329-948045a4c1ce");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestSupport.useStubServer();
    }

    /** The newest game log. */
    private static String gameLog(Path server) throws IOException {
        try (Stream<Path> logs = Files.list(server.resolve("logs"))) {
            // Paths are compared by name, so the newest log is the one whose game- name sorts
            // last.
            return Files.readString(logs.filter(p -> p.getFileName().toString().startsWith("game-")).max(Comparator.naturalOrder()).orElseThrow());
        }
    }

    @Test
    void vanillaIsUpdatedAndLaunched() throws Exception {
        wrapper.launchMinecraft("1.21", null, JAVA21);

        Path server = gameDir.resolve("servers/vanilla-1.21");
        assertTrue(Files.isRegularFile(server.resolve("versions/1.21/1.21.json")));
        // Expecting the .so natives ties this assertion to a Linux host; the .dylib appears after
        // the os.name switch below.
        assertTrue(Files.isRegularFile(server.resolve("versions/1.21/natives/liblwjgl.so")));
        assertTrue(Files.isRegularFile(server.resolve("libraries/com/mojang/brigadier/1.0.18/brigadier-1.0.18.jar")));
        assertFalse(Files.exists(server.resolve("libraries/ca/weblite")), "a library for another OS is skipped");
        try (Stream<Path> objects = Files.walk(server.resolve("assets/objects"))) {
            assertEquals(3, objects.filter(Files::isRegularFile).count());
        }
        assertTrue(Files.isRegularFile(server.resolve("config/options.txt")));
        assertTrue(Files.isRegularFile(server.resolve("mods/vanilla-extras.jar")));
        assertFalse(Files.exists(server.resolve("config/tmcraft.cfg")), "only this server's files are synced");
        String log = gameLog(server);
        assertTrue(log.contains("net.minecraft.client.main.Main"), log);
        // The same uuid set up with dashes appears here with them removed.
        assertTrue(log.contains("--username steve --uuid 53909932f79433c09329948045a4c1ce --version 1.21"), log);

        String os = System.getProperty("os.name");
        // os.name is JVM-wide, so it is put back in finally before other tests read it. This
        // second launch reuses the same server folder.
        System.setProperty("os.name", "Mac OS X");
        try {
            wrapper.launchMinecraft("1.21", null, JAVA21);
        } finally {
            System.setProperty("os.name", os);
        }
        assertTrue(Files.isRegularFile(server.resolve("versions/1.21/natives/liblwjgl.dylib")));
        log = gameLog(server);
        // With os.name set to macOS, the osx-only library goes on the game's classpath.
        assertTrue(log.contains("java-objc-bridge-1.1.jar"), "on macOS the osx-only library is on the classpath: " + log);
    }

    @Test
    void anEmptyJavaPathFallsBackToTheRunningJava() throws Exception {
        // The launch runs on another thread because it blocks first on a message dialog and then
        // on a file chooser, both answered from this thread.
        assumeFalse(Runtime.version().feature() == 21, "the test JVM must not fit 1.21");
        ExecutorService launch = Executors.newSingleThreadExecutor();
        Future<?> play = launch.submit(() -> { wrapper.launchMinecraft("1.21", null, ""); return null; });
        String message = TestSupport.closeMessageDialog();
        JDialog open = TestSupport.waitForWindow(JDialog.class, d -> TestSupport.find(d, JFileChooser.class, c -> true) != null);
        TestSupport.onEdt(() -> { TestSupport.find(open, JFileChooser.class, c -> true).cancelSelection(); return null; });
        launch.shutdown();

        // The message names the running JVM's feature version; a test JVM on 17 gives "Текущая:
        // 17.".
        assertTrue(message.contains("Текущая: " + Runtime.version().feature() + "."), message);
        ExecutionException e = assertThrows(ExecutionException.class, play::get);
        // Cancelling the chooser makes launchMinecraft throw, and the Future rethrows that wrapped
        // in an ExecutionException.
        assertTrue(e.getCause().getMessage().startsWith("Запуск отменён"), e.getCause().getMessage());
    }

    @Test
    void aDamagedDownloadIsFetchedAgain() throws Exception {
        wrapper.launchMinecraft("1.21", null, JAVA21);
        Path client = gameDir.resolve("servers/vanilla-1.21/versions/1.21/1.21.jar");
        String sha1 = UpdateManager.sha1(client);
        // Overwriting the client jar changes its SHA-1, so the next launch must notice the
        // mismatch and fetch it back to the first hash.
        Files.writeString(client, "damaged");

        wrapper.launchMinecraft("1.21", null, JAVA21);
        assertEquals(sha1, UpdateManager.sha1(client));
    }

    @Test
    void forgeIsUpdatedAndLaunchedOnJava8() throws Exception {
        wrapper.launchMinecraft("1.12.2", "14.23.5.2858", JAVA8);

        Path server = gameDir.resolve("servers/tmcraft");
        Path libs = server.resolve("libraries");
        assertTrue(Files.isRegularFile(server.resolve("versions/1.12.2-forge-14.23.5.2858/1.12.2-forge-14.23.5.2858.json")));
        assertTrue(Files.isRegularFile(libs.resolve("net/minecraftforge/forge/1.12.2-14.23.5.2858/forge-1.12.2-14.23.5.2858.jar")));
        assertTrue(Files.isRegularFile(libs.resolve("net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar")));
        assertTrue(Files.isRegularFile(libs.resolve("org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar")));
        assertTrue(Files.isRegularFile(server.resolve("config/tmcraft.cfg")));
        assertTrue(Files.isRegularFile(server.resolve("mods/tmcraft-core.jar")));
        String log = gameLog(server);
        assertTrue(log.contains("net.minecraft.launchwrapper.Launch"), log);
        assertTrue(log.contains("--username steve") && log.contains("--version 1.12.2"), log);
        assertTrue(log.contains("--tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker"), log);
    }

    @Test
    void forgeRefusesAJavaOtherThan8() throws Exception {
        // The Java running the tests is passed; the test expects it not to be Java 8.
        String java17 = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        RuntimeException e = assertThrows(RuntimeException.class, () -> wrapper.launchMinecraft("1.12.2", "14.23.5.2858", java17));
        assertTrue(e.getMessage().startsWith("Проверка выбранной Java провалена"), e.getMessage());
        // The Java check fails before the game starts, so no logs folder exists.
        assertFalse(Files.exists(gameDir.resolve("servers/tmcraft/logs")), "the game was not started");
    }

    @Test
    void anUnreachableServerStopsPlayWithAnError() {
        // Nothing listens on port 1, so the first download fails and the IOException names that
        // address.
        System.setProperty("limeus.mirror", "http://127.0.0.1:1");
        IOException e = assertThrows(IOException.class, () -> wrapper.launchMinecraft("1.21", null, JAVA21));
        assertTrue(e.getMessage().contains("127.0.0.1:1"), e.getMessage());
        assertFalse(Files.exists(gameDir.resolve("servers/vanilla-1.21/logs")));
    }
}
