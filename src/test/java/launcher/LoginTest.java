/*
 * Drives the real sign-in window against the stub server and checks both the dialogs the user sees
 * and what is left in session.json. Each test starts with a fresh game folder and the stub server
 * set up. Afterwards every window is disposed and the stub is set up again, which undoes any
 * limeus.mirror change a test made. Swing work goes through TestSupport.onEdt. A press that raises
 * a message dialog is posted with clickLater so the test thread stays free to close that dialog.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import launcher.auth.AuthClient;
import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;

class LoginTest {

    private static final String STEVE_UUID = "53909932f79433c09329948045a4c1ce";
    private Path gameDir;

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.useStubServer();
        gameDir = TestSupport.useFreshGameDir();
    }

    @AfterEach
    void tearDown() throws Exception {
        TestSupport.disposeAllWindows();
        TestSupport.useStubServer();
    }

    private LoginWindow openLogin() throws Exception {
        return TestSupport.onEdt(() -> {
            LoginWindow window = new LoginWindow(new LauncherWrapper());
            window.setVisible(true);
            return window;
        });
    }

    /**
     * The password field is also a JTextField, hence the filter for the name field. Returns the
     * text of the message dialog that follows the press.
     */
    private String signIn(LoginWindow window, String username, String password) throws Exception {
        TestSupport.onEdt(() -> {
            TestSupport.find(window, JTextField.class, f -> !(f instanceof JPasswordField)).setText(username);
            TestSupport.find(window, JPasswordField.class, f -> true).setText(password);
            return null;
        });
        TestSupport.clickLater(TestSupport.button(window, "Войти"));
        return TestSupport.closeMessageDialog();
    }

    @Test
    void rightPasswordWelcomesAndOpensTheServerWindow() throws Exception {
        LoginWindow window = openLogin();
        assertEquals("Добро пожаловать, steve!", signIn(window, "steve", "minecraft"));

        // After a successful sign-in a server window appears showing the name, and session.json
        // now holds it.
        ServerSelector selector = TestSupport.waitForWindow(ServerSelector.class, s -> true);
        assertTrue(TestSupport.find(selector, JLabel.class, l -> "steve".equals(l.getText())) != null);
        assertEquals("steve", new UserSessionManager().loadSession()[0]);
    }

    @Test
    void failedSignInShowsTheReason() throws Exception {
        LoginWindow window = openLogin();
        // An empty password gets its own prompt rather than a sign-in error. A wrong password and
        // an unknown user get the same server message.
        assertEquals("Введите логин и пароль.", signIn(window, "steve", ""));
        assertEquals("Ошибка входа: Неверный логин или пароль", signIn(window, "steve", "wrong"));
        assertEquals("Ошибка входа: Неверный логин или пароль", signIn(window, "nobody", "minecraft"));

        // Nothing listens on port 1, so the connect fails and the IOException text reaches the
        // dialog. No session is saved and the button is usable again.
        System.setProperty("limeus.mirror", "http://127.0.0.1:1");
        assertTrue(signIn(window, "steve", "minecraft").startsWith("Ошибка входа: Failed to connect"));
        assertNull(new UserSessionManager().loadSession());
        assertTrue(TestSupport.onEdt(() -> TestSupport.button(window, "Войти").isEnabled()));
    }

    @Test
    void errorAnswersWithoutTextAndUnreadableAnswersAreRefused() throws Exception {
        AuthClient client = new AuthClient();
        // Appending a path to the mirror prefix makes the stub answer 404 with no error field, so
        // the message falls back to the status code.
        System.setProperty("limeus.mirror", System.getProperty("limeus.mirror") + "/nothing-here");
        assertNull(client.authenticate("steve", "minecraft"));
        assertEquals("HTTP 404", client.getLastMessage());

        assertNull(client.getLoggedInUsername("not json"));
        // A body without a uuid field yields null rather than an exception.
        assertNull(client.getLoggedInUUID("{\"username\":\"steve\"}"));
    }

    @Test
    void aSavedSessionIsFoundOnTheNextStart() throws Exception {
        new UserSessionManager().saveSession("steve", STEVE_UUID);

        // A new wrapper reads session.json the way a restart would. The login window then prefills
        // the name and shows a found-session label.
        LauncherWrapper wrapper = new LauncherWrapper();
        assertEquals("steve", wrapper.getLoggedInUsername());
        LoginWindow window = openLogin();
        assertEquals("steve", TestSupport.onEdt(() -> TestSupport.find(window, JTextField.class, f -> true).getText()));
        assertTrue(TestSupport.find(window, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Найдена сессия")) != null);
    }

    @Test
    void anUnreadableOrClearedSessionFindsNoUser() throws Exception {
        UserSessionManager sessions = new UserSessionManager();
        sessions.saveSession("steve", STEVE_UUID);
        assertArrayEquals(new String[]{"steve", STEVE_UUID}, sessions.loadSession());
        sessions.clearSession();
        // After clearSession the file is gone, so a new wrapper finds no user.
        assertNull(new LauncherWrapper().getLoggedInUsername());

        // A file that is not JSON makes loadSession return null instead of throwing.
        Files.writeString(gameDir.resolve("session.json"), "{broken");
        assertNull(sessions.loadSession());
    }
}
