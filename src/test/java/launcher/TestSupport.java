package launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Shared set-up for the tests: the stand-in server, a fresh game folder, and Swing lookups. */
final class TestSupport {

    /**
     * Null until the first useStubServer call; the method is synchronized, so only one server
     * process is started per JVM.
     */
    private static String stubUrl;

    /** Starts stubs/StubServer.java once for the whole run and points limeus.mirror at it. */
    static synchronized String useStubServer() throws Exception {
        if (stubUrl == null) {
            Path java = Path.of(System.getProperty("java.home"), "bin", "java");
            // Runs the single-file source with the test's own JDK, with port 0 so the server picks
            // a free one, and merges stderr into stdout so one reader sees all output.
            Process server = new ProcessBuilder(java.toString(), "stubs/StubServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.contains("http://")) throw new IllegalStateException("stand-in server: " + line);
            stubUrl = line.substring(line.indexOf("http://"));
            // Keeps reading the server's per-request log so a full pipe never blocks it; as a
            // daemon thread it doesn't keep the JVM alive.
            Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) {} });
            drain.setDaemon(true);
            drain.start();
        }
        // Set on every call, not only the first, so each caller gets the property back even if it
        // was cleared since.
        System.setProperty("limeus.mirror", stubUrl);
        return stubUrl;
    }

    /** A fresh, empty launcher base folder (limeus.gameDir). */
    static Path useFreshGameDir() throws Exception {
        // Each call makes a new folder, which is not deleted here.
        Path dir = Files.createTempDirectory("limeus-game");
        System.setProperty("limeus.gameDir", dir.toString());
        return dir;
    }

    /**
     * Waits for the task on the event thread; any Exception is rethrown on the caller. It must not
     * be called from the event thread itself, where invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(task.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Clicks later on the event thread, so a modal dialog it opens doesn't block the test. */
    static void clickLater(AbstractButton button) {
        // Queued rather than run with invokeAndWait, which would wait until the modal dialog
        // closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Searches depth first and returns the first match in component order; root itself is never
     * tested.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T inner = find((Container) c, type, match);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        // Matches exact text only; a button with null text never matches.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Waits up to 60 s for a visible window of the given type that matches. */
    static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> match) throws Exception {
        // 600 polls 100 ms apart give the 60 seconds, plus the time each lookup takes.
        for (int i = 0; i < 600; i++) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) return type.cast(w);
                return null;
            });
            if (found != null) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + type.getSimpleName() + " appeared");
    }

    /** Waits for a message dialog, closes it, and returns its text. */
    static String closeMessageDialog() throws Exception {
        // Any showing dialog holding a JOptionPane counts, so the first one found is the one
        // closed.
        JDialog dialog = waitForWindow(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
        return onEdt(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
            // Setting the value makes a dialog built by JOptionPane close, as pressing OK would.
            pane.setValue(JOptionPane.OK_OPTION);
            return String.valueOf(pane.getMessage());
        });
    }

    static void disposeAllWindows() throws Exception {
        onEdt(() -> {
            // Disposes every window in the JVM, including ones left by earlier tests.
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }
}
