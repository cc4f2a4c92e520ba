package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void onAnotherJvmMainRestartsItselfOnTheJava21InRuntime(@TempDir Path workDir) throws Exception {
        assumeFalse(Runtime.version().feature() == 21, "the test JVM must not be Java 21");
        // A stand-in runtime/java21/bin/java that records how Main restarted itself.
        Path java21 = workDir.resolve("runtime/java21/bin/java");
        Files.createDirectories(java21.getParent());
        Files.writeString(java21, "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.txt\"\n");
        Files.setPosixFilePermissions(java21, PosixFilePermissions.fromString("rwxr-xr-x"));

        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(), "launcher.Main")
                .directory(workDir.toFile()).redirectErrorStream(true);
        pb.environment().remove("JAVA_HOME");
        Process main = pb.start();
        main.getInputStream().readAllBytes();
        assertEquals(0, main.waitFor());

        Path args = java21.resolveSibling("args.txt");
        for (int i = 0; i < 50 && !Files.exists(args); i++) Thread.sleep(100);
        String restart = Files.readString(args).trim();
        assertTrue(restart.startsWith("-cp ") && restart.endsWith(" launcher.Main"), restart);
    }
}
