/*
 * Builds the launcher's login window: a fixed-size frame whose content pane paints a darkened
 * background image, with an optional logo above a centered credentials form, a status label and a
 * progress bar. On construction it restores any saved session, prefills the username and registers
 * that user with the LauncherWrapper. The login button or Enter validates the input, locks the
 * form and authenticates on a SwingWorker thread. The result is handled back on the event thread,
 * where success records the user in both the wrapper and the session manager, opens the
 * ServerSelector and disposes this window.
 */
package launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import launcher.auth.AuthClient;
import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;

public class LoginWindow extends JFrame {

    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton loginButton;
    private JLabel statusLabel;
    /**
     * Created eagerly and never replaced, so the instance handed out by getProgressBar is the one
     * this window updates during login.
     */
    private final JProgressBar progressBar = new JProgressBar();

    /**
     * The auth client and session manager are created per window, while the wrapper comes from the
     * caller and must not be null.
     */
    private final AuthClient authClient;
    private final LauncherWrapper launcherWrapper;
    private final UserSessionManager sessionManager;

    // --- Размеры для форм/лейблов ---
    private static final Dimension FIELD_SIZE = new Dimension(320, 40);
    /**
     * A fixed label width keeps both label columns equal, so the two input fields line up at the
     * same x position.
     */
    private static final Dimension LABEL_SIZE = new Dimension(90, 40);

    // --- центр статуса и прогресса, чтобы не прыгала верстка ---
    private static final int STATUS_WIDTH = 500;
    /**
     * The label and the bar share STATUS_WIDTH, so the status block stays 500 pixels wide whatever
     * the message length; the HTML wrapping below relies on the same constant.
     */
    private static final Dimension STATUS_SIZE = new Dimension(STATUS_WIDTH, 26);
    private static final Dimension PBAR_SIZE   = new Dimension(STATUS_WIDTH, 18);
    private static final Insets ROW_INSETS = new Insets(8, 10, 8, 10);

    /**
     * A missing resource becomes an IOException instead of a null URL, so callers handle missing
     * and unreadable images in one catch.
     */
    private static BufferedImage readImage(String path, Class<?> ctx) throws IOException {
        URL url = ctx.getResource(path);
        if (url == null) throw new IOException("Resource not found: " + path);
        return ImageIO.read(url);
    }

    /**
     * Stretches src onto a new ARGB canvas of exactly w by h with bicubic interpolation; the
     * aspect ratio is not kept, so a 480x240 source drawn at 240x240 is squeezed horizontally.
     */
    private static BufferedImage scaleImage(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /**
     * Content pane that loads the background and the 240-pixel logo once in its constructor, so
     * painting never reads from disk.
     */
    class BackgroundPanel extends JPanel {
        private final BufferedImage backgroundImage;
        private final BufferedImage logoScaled240;

        BackgroundPanel() {
            setLayout(new GridBagLayout());
            BufferedImage bg = null;
            BufferedImage logoScaled = null;
            // If either image is missing or unreadable, its field stays null; paintComponent and
            // the frame's logo check then skip it, and creating the window does not fail.
            try { bg = readImage("/images/background1.png", getClass()); } catch (IOException ignored) {}
            try { logoScaled = scaleImage(readImage("/images/logo.png", getClass()), 240, 240); } catch (IOException ignored) {}
            backgroundImage = bg;
            logoScaled240 = logoScaled;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting through a copy made by create keeps these rendering hints from leaking to
            // the child components painted afterwards.
            super.paintComponent(g);
            if (backgroundImage != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);
                // Black at alpha 150 of 255 darkens the stretched background by about 59 percent,
                // so the white labels stay readable.
                g2.setColor(new Color(0, 0, 0, 150));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        }

        /**
         * Returns null when the logo failed to load; in that case the frame adds no logo row.
         */
        public BufferedImage getLogoScaled240() { return logoScaled240; }
    }

    /**
     * Lays out the window, restores the session and wires the login action; it touches Swing
     * components, so it runs on the event thread, as the entry point arranges through invokeLater.
     */
    public LoginWindow(LauncherWrapper launcherWrapper) {
        this.launcherWrapper = Objects.requireNonNull(launcherWrapper);
        this.authClient = new AuthClient();
        this.sessionManager = new UserSessionManager();

        setTitle("LimeusCraft Launcher - Вход");
        setSize(700, 580);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);

        // 1) Основная панель с фоном.
        BackgroundPanel mainPanel = new BackgroundPanel();
        setContentPane(mainPanel);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);

        // ---- Логотип (слегка выше формы) ----
        if (mainPanel.getLogoScaled240() != null) {
            JLabel logoLabel = new JLabel(new ImageIcon(mainPanel.getLogoScaled240()));
            Dimension d = new Dimension(240, 240);
            logoLabel.setPreferredSize(d);
            logoLabel.setMinimumSize(d);
            logoLabel.setMaximumSize(d);
            gbc.gridx = 0; gbc.gridy = 0;
            // Zero vertical weight keeps the logo row at its preferred 240 pixels plus insets; all
            // extra height goes to the form row.
            gbc.weightx = 1.0; gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.NONE;
            mainPanel.add(logoLabel, gbc);
        }

        // ---- Центровой блок формы ----
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false); // поверх фона

        GridBagConstraints f = new GridBagConstraints();
        f.insets = ROW_INSETS;
        f.gridy = 0;

        Font labelFont = new Font("Arial", Font.BOLD, 16);
        Color labelColor = Color.WHITE;

        // Логин
        JLabel usernameLabel = new JLabel("Логин:");
        usernameLabel.setForeground(labelColor);
        usernameLabel.setFont(labelFont);
        usernameLabel.setPreferredSize(LABEL_SIZE);
        usernameLabel.setHorizontalAlignment(JLabel.RIGHT);
        f.gridx = 0; f.anchor = GridBagConstraints.EAST;
        form.add(usernameLabel, f);

        usernameField = new JTextField(20);
        customizeTextField(usernameField);
        usernameField.setPreferredSize(FIELD_SIZE);
        usernameField.setMinimumSize(FIELD_SIZE);
        f.gridx = 1; f.anchor = GridBagConstraints.WEST;
        form.add(usernameField, f);
        f.gridy++;

        // Пароль
        JLabel passwordLabel = new JLabel("Пароль:");
        passwordLabel.setForeground(labelColor);
        passwordLabel.setFont(labelFont);
        passwordLabel.setPreferredSize(LABEL_SIZE);
        passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
        f.gridx = 0; f.anchor = GridBagConstraints.EAST;
        form.add(passwordLabel, f);

        passwordField = new JPasswordField(20);
        customizeTextField(passwordField);
        passwordField.setPreferredSize(FIELD_SIZE);
        passwordField.setMinimumSize(FIELD_SIZE);
        f.gridx = 1; f.anchor = GridBagConstraints.WEST;
        form.add(passwordField, f);
        f.gridy++;

        // Кнопка (по центру, занимает 2 колонки)
        loginButton = new JButton("Войти");
        customizeButton(loginButton);
        // gridwidth stays 2 for every later row of this grid, so the status block also spans both
        // columns.
        f.gridx = 0; f.gridwidth = 2; f.anchor = GridBagConstraints.CENTER;
        form.add(loginButton, f);
        f.gridy++;

        // --- СТАТУС + ПРОГРЕСС-БАР (фикс-ширина и вертикальная раскладка) ---
        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));

        statusLabel = new JLabel("Введите свои данные", JLabel.CENTER);
        statusLabel.setForeground(labelColor);
        statusLabel.setFont(labelFont);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Equal preferred, minimum and maximum sizes stop BoxLayout from resizing the label when
        // its text changes.
        statusLabel.setPreferredSize(STATUS_SIZE);
        statusLabel.setMaximumSize(STATUS_SIZE);
        statusLabel.setMinimumSize(STATUS_SIZE);

        statusPanel.add(statusLabel);
        statusPanel.add(Box.createVerticalStrut(5));

        progressBar.setStringPainted(true);
        progressBar.setValue(0);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        progressBar.setPreferredSize(PBAR_SIZE);
        progressBar.setMaximumSize(PBAR_SIZE);
        progressBar.setMinimumSize(PBAR_SIZE);

        statusPanel.add(progressBar);

        // Добавляем блок статуса в форму (занимает 2 колонки)
        f.gridx = 0; f.gridwidth = 2; f.anchor = GridBagConstraints.CENTER;
        form.add(statusPanel, f);

        // ---- Центруем форму на фоне (двойная центровка: и по X, и по Y) ----
        gbc.gridx = 0; gbc.gridy = 1;
        // Weight 1 on both axes gives this cell all the remaining space, and CENTER with no fill
        // keeps the form at its preferred size in the middle of it.
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        mainPanel.add(form, gbc);

        // --- Восстановление сессии и автозаполнение ---
        String[] savedSession = sessionManager.loadSession();
        // Only a two-element result with both entries present counts as a session; its entries
        // reach the wrapper in the same argument order that a fresh login uses, and the password
        // field is left empty.
        if (savedSession != null && savedSession.length == 2 && savedSession[0] != null && savedSession[1] != null) {
            usernameField.setText(savedSession[0]);
            launcherWrapper.setLoggedInUser(savedSession[0], savedSession[1]);
            statusLabel.setText("Найдена сессия. Введите пароль или нажмите «Войти».");
        }

        loginButton.addActionListener(this::doLogin);
        // Enter in either field fires the same doLogin action as a click.
        getRootPane().setDefaultButton(loginButton);

        addWindowListener(new WindowAdapter() {
            // Focus can be requested only once the window is showing, so the request waits for the
            // opened event.
            @Override public void windowOpened(WindowEvent e) { usernameField.requestFocusInWindow(); }
        });
    }

    /**
     * Runs on the event thread and hands the network call to a SwingWorker, so the window keeps
     * repainting while authentication runs.
     */
    private void doLogin(ActionEvent e) {
        String username = usernameField.getText().trim();
        String password = new String(passwordField.getPassword());

        // A username of only spaces is empty after trim, so it is rejected here without contacting
        // the server.
        if (username.isEmpty() || password.isEmpty()) {
            showFail("Введите логин и пароль.");
            return;
        }

        setUiBusy(true, "Попытка входа...");
        progressBar.setIndeterminate(true);

        // doInBackground runs on a worker thread and touches no Swing component; done runs back on
        // the event thread, where all component updates happen.
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return authClient.authenticate(username, password);
            }

            @Override
            protected void done() {
                progressBar.setIndeterminate(false);
                try {
                    // get rethrows any exception from authenticate wrapped in an
                    // ExecutionException, which lands in the catch below; a null result instead
                    // means a failure whose text comes from getLastMessage.
                    String json = get();
                    if (json == null) { showFail("Ошибка входа: " + authClient.getLastMessage()); return; }

                    String obtainedUsername = authClient.getLoggedInUsername(json);
                    String obtainedUUID = authClient.getLoggedInUUID(json);

                    // Both the name and the UUID must be read from the response; if either is
                    // missing, neither the wrapper nor the saved session is updated.
                    if (obtainedUsername != null && obtainedUUID != null) {
                        launcherWrapper.setLoggedInUser(obtainedUsername, obtainedUUID);
                        sessionManager.saveSession(obtainedUsername, obtainedUUID);

                        statusLabel.setText("Вход выполнен успешно!");
                        progressBar.setValue(100);

                        // The dialog is modal, so the server selector opens only after the user
                        // closes it.
                        JOptionPane.showMessageDialog(LoginWindow.this,
                                "Добро пожаловать, " + obtainedUsername + "!",
                                "Успех", JOptionPane.INFORMATION_MESSAGE);

                        ServerSelector selector = new ServerSelector(launcherWrapper, LoginWindow.this);
                        selector.setVisible(true);

                        dispose();
                    } else {
                        showFail("Не удалось получить имя пользователя или UUID из ответа сервера.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showFail("Непредвиденная ошибка: " + ex.getMessage());
                } finally {
                    // Runs on every outcome, including success and exceptions, re-enabling the
                    // inputs and setting the bar back to 0.
                    setUiBusy(false, "Введите свои данные");
                }
            }
        }.execute();
    }

    private void showFail(String msg) {
        // Перенос слов по ширине под нашу фикс-ширину 500px
        String html = "<html><div style='width:" + (STATUS_WIDTH - 6) + "px; text-align:center;'>" + msg + "</div></html>";
        // The wrapping width is STATUS_WIDTH minus 6, which is 494 pixels, so a long message
        // breaks into lines inside the 500-pixel label instead of being cut off; the dialog below
        // shows the plain message.
        statusLabel.setText(html);
        JOptionPane.showMessageDialog(this, msg, "Ошибка", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Enables or disables the three inputs together and sets the status with the same 494-pixel
     * wrapping; the bar value is reset only when busy is false, and doLogin switches indeterminate
     * mode on and off itself.
     */
    private void setUiBusy(boolean busy, String status) {
        usernameField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
        loginButton.setEnabled(!busy);
        String html = "<html><div style='width:" + (STATUS_WIDTH - 6) + "px; text-align:center;'>" + status + "</div></html>";
        statusLabel.setText(html);
        if (!busy) progressBar.setValue(0);
    }

    private void customizeTextField(JTextField field) {
        field.setBackground(new Color(45, 48, 50));
        field.setForeground(Color.WHITE);
        field.setCaretColor(Color.WHITE);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(70, 130, 180), 2),
                new EmptyBorder(7, 12, 7, 12)
        ));
        field.setFont(new Font("Arial", Font.PLAIN, 17));
    }

    private void customizeButton(JButton button) {
        button.setBackground(new Color(70, 130, 180));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 18));
        button.setFocusPainted(false);
        button.setBorder(new EmptyBorder(12, 30, 12, 30));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // mouseExited restores the same base color set above, so the button returns to its
        // starting look after each hover.
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent evt) { button.setBackground(new Color(50, 100, 150)); }
            @Override public void mouseExited(MouseEvent evt) { button.setBackground(new Color(70, 130, 180)); }
        });
    }

    /**
     * The entry point passes this instance to the wrapper right after construction.
     */
    public JProgressBar getProgressBar() {
        return progressBar;
    }
}
