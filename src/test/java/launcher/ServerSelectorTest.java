/*
 * Opens the server window for a signed-in steve in a fresh game folder and drives it through
 * Swing. It covers card selection, the Java picker, Play without a fitting Java, switching account
 * and which window the wrapper opens first. Components are found by type and text through
 * TestSupport, and card clicks are mouse events dispatched on the event thread. Buttons that open
 * modal dialogs are pressed with clickLater so the test thread can wait for the dialog and answer
 * it. Every window is disposed after each test.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import launcher.auth.UserSessionManager;
import launcher.update.ServerCard;
import launcher.update.ServerSelector;

class ServerSelectorTest {

    private LauncherWrapper wrapper;

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.useFreshGameDir();
        wrapper = new LauncherWrapper();
        wrapper.setLoggedInUser("steve", "53909932-f794-33c0-9329-948045a4c1ce");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestSupport.disposeAllWindows();
    }

    /**
     * loginWindow may be null for tests that never return to the login window.
     */
    private ServerSelector openSelector(LoginWindow loginWindow) throws Exception {
        return TestSupport.onEdt(() -> {
            ServerSelector selector = new ServerSelector(wrapper, loginWindow);
            selector.setVisible(true);
            return selector;
        });
    }

    private static ServerCard card(ServerSelector selector, String name) {
        return TestSupport.find(selector, ServerCard.class, c -> name.equals(c.getServerName()));
    }

    private static void click(Component c) throws Exception {
        TestSupport.onEdt(() -> {
            // A synthetic single MOUSE_CLICKED at (5,5) is dispatched straight to the component
            // and reaches its mouse listener as a real click would.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /**
     * Both the server-chosen and the Java-chosen status texts start with Выбран, so this finds the
     * status label either way.
     */
    private static String status(ServerSelector selector) {
        return TestSupport.find(selector, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Выбран")).getText();
    }

    @Test
    void clickingACardSelectsItAndEnablesPlay() throws Exception {
        ServerSelector selector = openSelector(null);
        ServerCard vanilla = card(selector, "Vanilla");
        ServerCard tmcraft = card(selector, "TMcraft");
        Color plain = vanilla.getBackground();
        // Play stays disabled until a card is chosen.
        assertFalse(TestSupport.button(selector, "Play").isEnabled());

        click(tmcraft);
        assertTrue(TestSupport.button(selector, "Play").isEnabled());
        assertEquals("Выбран сервер: TMcraft (1.12.2 Forge). Нажмите 'Играть'.", status(selector));
        // The chosen card's background moves away from the plain one; choosing another card puts
        // the first back to plain.
        assertNotEquals(plain, tmcraft.getBackground());

        click(vanilla);
        assertEquals("Выбран сервер: Vanilla (1.21 Vanilla). Нажмите 'Играть'.", status(selector));
        assertNotEquals(plain, vanilla.getBackground());
        assertEquals(plain, tmcraft.getBackground());

        // A disabled card ignores the click, so the status still names Vanilla.
        TestSupport.onEdt(() -> { tmcraft.setEnabled(false); return null; });
        click(tmcraft);
        assertTrue(status(selector).contains("Vanilla"));
    }

    @Test
    void javaPickerListsJavasAddsOneByBrowseAndRefusesOtherFiles() throws Exception {
        ServerSelector selector = openSelector(null);
        TestSupport.clickLater(TestSupport.button(selector, "Выбрать Java"));
        JDialog picker = TestSupport.waitForWindow(JDialog.class, d -> "Выберите установленную Java".equals(d.getTitle()));
        JList<?> list = TestSupport.find(picker, JList.class, l -> true);
        // The list begins with whatever Javas the picker finds on this machine, and at least one
        // is required.
        int found = TestSupport.onEdt(() -> list.getModel().getSize());
        assertTrue(found > 0);

        String java8 = new File("stubs/java8/bin/java").getAbsolutePath();
        // Browsing to a java executable adds one entry and selects it.
        browse(picker, java8);
        assertEquals(found + 1, (int) TestSupport.onEdt(() -> list.getModel().getSize()));
        assertTrue(TestSupport.onEdt(() -> list.getSelectedValue().toString()).endsWith(java8));

        // pom.xml has no Java version to read, so an error dialog appears and the list keeps found
        // + 1 entries.
        browse(picker, new File("pom.xml").getAbsolutePath());
        assertTrue(TestSupport.closeMessageDialog().startsWith("Не удалось определить версию Java по: "));
        assertEquals(found + 1, (int) TestSupport.onEdt(() -> list.getModel().getSize()));

        TestSupport.clickLater(TestSupport.button(picker, "OK"));
        // Waits up to 100 × 50 ms = 5 s for the picker to close before reading the status.
        for (int i = 0; i < 100 && picker.isShowing(); i++) Thread.sleep(50);
        // The java8 executable reports version 1.8.0_402, and the status shows that as Java 8.
        assertEquals("Выбрана Java 8 (1.8.0_402)", status(selector));
    }

    @Test
    void playWithNoFittingJavaAsksForOneOnTheEventThread() throws Exception {
        List<String> offEventThread = new CopyOnWriteArrayList<>();
        // Records the class of every component marked for repaint from a thread other than the
        // event thread. It is installed before the window opens and removed in finally so later
        // tests use the default manager again.
        RepaintManager checking = new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (!SwingUtilities.isEventDispatchThread()) offEventThread.add(c.getClass().getName());
                super.addDirtyRegion(c, x, y, w, h);
            }
        };
        TestSupport.onEdt(() -> { RepaintManager.setCurrentManager(checking); return null; });
        try {
            ServerSelector selector = openSelector(null);
            click(card(selector, "TMcraft"));
            // TMcraft is the Forge server. With no fitting Java, Play opens the picker, and
            // cancelling it ends in the prompt to give a Java path.
            TestSupport.clickLater(TestSupport.button(selector, "Play"));
            JDialog picker = TestSupport.waitForWindow(JDialog.class, d -> "Выберите установленную Java".equals(d.getTitle()));
            TestSupport.clickLater(TestSupport.button(picker, "Отмена"));
            assertEquals("Укажите путь к Java и повторите.", TestSupport.closeMessageDialog());
        } finally {
            TestSupport.onEdt(() -> { RepaintManager.setCurrentManager(null); return null; });
        }
        // Any entry means some Swing component was changed off the event thread during this flow.
        assertTrue(offEventThread.isEmpty(), "Swing used off the event thread by " + offEventThread);
    }

    private static void browse(JDialog picker, String file) throws Exception {
        TestSupport.clickLater(TestSupport.button(picker, "Обзор..."));
        // The chooser dialog is recognised by containing a JFileChooser rather than by its title.
        JDialog dialog = TestSupport.waitForWindow(JDialog.class, d -> TestSupport.find(d, JFileChooser.class, c -> true) != null);
        TestSupport.onEdt(() -> {
            JFileChooser chooser = TestSupport.find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(new File(file));
            // approveSelection acts like pressing the chooser's approve button and closes the
            // dialog.
            chooser.approveSelection();
            return null;
        });
    }

    @Test
    void switchingAccountClearsTheSessionAndReturnsToLogin() throws Exception {
        LoginWindow login = TestSupport.onEdt(() -> new LoginWindow(wrapper));
        ServerSelector selector = openSelector(login);
        // doClick runs the handler on the event thread inside this call, so it has finished before
        // the assertions.
        TestSupport.onEdt(() -> { TestSupport.button(selector, "Сменить аккаунт").doClick(); return null; });

        assertNull(new UserSessionManager().loadSession());
        // The server window is disposed, and the login window it was given is shown again.
        assertFalse(selector.isDisplayable());
        assertTrue(login.isShowing());
    }

    @Test
    void startServerSelectionOpensTheServerWindowWhenSignedInAndLoginOtherwise() throws Exception {
        // A signed-in wrapper opens the server window. After the session is cleared, a new wrapper
        // has no user and opens the login window instead.
        TestSupport.onEdt(() -> { wrapper.startServerSelection(); return null; });
        TestSupport.waitForWindow(ServerSelector.class, s -> true);
        TestSupport.disposeAllWindows();

        new UserSessionManager().clearSession();
        LauncherWrapper signedOut = new LauncherWrapper();
        TestSupport.onEdt(() -> { signedOut.startServerSelection(); return null; });
        TestSupport.waitForWindow(LoginWindow.class, w -> true);
    }
}
