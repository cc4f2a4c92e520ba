/*
 * Checks that launcher.Main, run on a JVM whose feature version is not 21, restarts itself on a
 * Java 21 found under runtime/ in its working folder. Each test writes shell scripts named java
 * that print a chosen version for -version and write any other arguments to args.txt beside
 * themselves. It then runs Main from target/classes in a child JVM and reads which script got the
 * restart. The scripts rely on POSIX permissions and /bin/sh.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /** A stand-in runtime/<folder>/bin/java: answers -version as the given version, records any other call. */
    private static Path standInJava(Path workDir, String folder, String version) throws Exception {
        Path java = workDir.resolve("runtime/" + folder + "/bin/java");
        Files.createDirectories(java.getParent());
        // The version line goes to stderr in the quoted form java itself prints for -version.
        Files.writeString(java, "#!/bin/sh\n[ \"$1\" = -version ] && { echo 'openjdk version \"" + version + "\"' >&2; exit 0; }\n"
                + "echo \"$@\" > \"$(dirname \"$0\")/args.txt\"\n");
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
        return java;
    }

    /** Runs Main in workDir on the test JVM and returns the arguments it restarted the given Java with. */
    private static String restartArgs(Path workDir, Path java) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(), "launcher.Main")
                .directory(workDir.toFile()).redirectErrorStream(true);
        // Removed so the test environment's JAVA_HOME does not reach Main.
        pb.environment().remove("JAVA_HOME");
        Process main = pb.start();
        // The output is drained so the child cannot stall on a full pipe before exiting.
        main.getInputStream().readAllBytes();
        assertEquals(0, main.waitFor());

        Path args = java.resolveSibling("args.txt");
        // The restarted script may run after Main has exited, so this waits up to 50 × 100 ms = 5
        // s for args.txt.
        for (int i = 0; i < 50 && !Files.exists(args); i++) Thread.sleep(100);
        return Files.readString(args).trim();
    }

    @Test
    void onAnotherJvmMainRestartsItselfOnTheJava21InRuntime(@TempDir Path workDir) throws Exception {
        // Skipped when the running JVM is already 21.
        assumeFalse(Runtime.version().feature() == 21, "the test JVM must not be Java 21");
        String restart = restartArgs(workDir, standInJava(workDir, "java21", "21.0.5"));
        assertTrue(restart.startsWith("-cp ") && restart.endsWith(" launcher.Main"), restart);
    }

    @Test
    void anOlderJavaInRuntimeIsPassedOver(@TempDir Path workDir) throws Exception {
        assumeFalse(Runtime.version().feature() == 21, "the test JVM must not be Java 21");
        Path jre17 = standInJava(workDir, "jre", "17.0.15");
        // runtime/jre reports 17 and runtime/jdk reports 21, so only the jdk script may receive
        // the restart.
        String restart = restartArgs(workDir, standInJava(workDir, "jdk", "21"));
        assertTrue(restart.endsWith(" launcher.Main"), restart);
        assertFalse(Files.exists(jre17.resolveSibling("args.txt")), "restarted on the Java 17 in runtime/jre");
    }
}
