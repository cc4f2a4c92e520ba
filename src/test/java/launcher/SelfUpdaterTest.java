/*
 * Runs SelfUpdater against the stub server with a LimeusLauncher.exe written into the project
 * root. setUp reads the SHA-1 the stub's manifest lists for that file, which is the hash a
 * replaced launcher must end up with. tearDown deletes the file and sets up the stub server again,
 * so a changed limeus.mirror does not carry over to the next test.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import launcher.selfupdate.SelfUpdater;
import launcher.update.UpdateManager;

class SelfUpdaterTest {

    // SelfUpdater looks in the working directory, which for the tests is the project root.
    private static final String EXE = "LimeusLauncher.exe";
    private String expectedSha1;

    @BeforeEach
    void setUp() throws Exception {
        String stub = TestSupport.useStubServer();
        try (var in = new URL(stub + "/updates.example/updates/manifest.json").openStream()) {
            expectedSha1 = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject().get(EXE).getAsString();
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        Files.deleteIfExists(Path.of(EXE));
        TestSupport.useStubServer();
    }

    @Test
    void outdatedLauncherIsReplacedAndStarted() throws Exception {
        Files.writeString(Path.of(EXE), "old launcher");
        assertTrue(SelfUpdater.checkAndUpdateIfOutdated(EXE));
        assertEquals(expectedSha1, UpdateManager.sha1(Path.of(EXE)));
        // The test expects the replaced file to be executable; on systems other than Windows,
        // SelfUpdater sets this itself.
        assertTrue(Files.isExecutable(Path.of(EXE)));
    }

    @Test
    void missingOrCurrentLauncherIsLeftAlone() throws Exception {
        // With no launcher file present, nothing is fetched and the answer is false.
        assertFalse(SelfUpdater.checkAndUpdateIfOutdated(EXE));

        Files.writeString(Path.of(EXE), "old launcher");
        // The first call brings the file up to date, so the second finds a matching hash and
        // returns false.
        SelfUpdater.checkAndUpdateIfOutdated(EXE);
        assertFalse(SelfUpdater.checkAndUpdateIfOutdated(EXE));
    }

    @Test
    void unreachableUpdateServerIsAnError() throws Exception {
        Files.writeString(Path.of(EXE), "old launcher");
        System.setProperty("limeus.mirror", "http://127.0.0.1:1");
        // The manifest fetch fails with an IOException, so the old file is never touched.
        assertThrows(IOException.class, () -> SelfUpdater.checkAndUpdateIfOutdated(EXE));
        assertEquals("old launcher", Files.readString(Path.of(EXE)));
    }
}
