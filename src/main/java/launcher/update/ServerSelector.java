/*
 * Builds the server-selection window: server cards over a dimmed background, buttons for Play,
 * choosing Java and switching account, a status line with a progress bar, and the player's name.
 * Picking a card through selectCard enables Play. Play passes the card's core and forge versions
 * to launchGame, which on one background thread finds a suitable Java executable with
 * resolveJavaPathFor and asks the wrapper to start the game, sending every UI change back to the
 * event thread. Java candidates are judged by running each with -version and reading its major
 * version. The manual choice lives in selectedJavaPath, which both the event thread and the launch
 * thread read. The wrapper gets this frame and the progress bar at construction, and the launch
 * thread is stopped when the window closes.
 */
package launcher.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import launcher.LauncherWrapper;
import launcher.LoginWindow;
import launcher.auth.UserSessionManager;

public class ServerSelector extends JFrame {
    private final LauncherWrapper launcherWrapper;
    private final LoginWindow loginWindow;
    private final UserSessionManager sessionManager;

    private JButton playButton;
    private JButton logoutButton;
    private JButton chooseJavaButton;
    private JPanel cardsPanel;
    private JScrollPane scrollPane;
    /**
     * Null until the first selectCard call; Play, setUIEnabled and the launch cleanup read it to
     * decide whether Play may be enabled.
     */
    private ServerCard selectedServerCard;

    /**
     * Range 0–100 with its text painted. It stays hidden until launchGame shows it, and this same
     * instance is handed to the wrapper in the constructor.
     */
    private final JProgressBar downloadProgressBar = new JProgressBar(0, 100);
    private final JLabel statusLabel = new JLabel("Выберите сервер и нажмите 'Играть'.");
    /**
     * Only one worker thread, so a second launch request waits in the queue until the first one
     * finishes instead of running beside it.
     */
    private final ExecutorService gameLaunchExecutor = Executors.newSingleThreadExecutor();

    // Выбранный вручную путь к Java; если null — используем автопоиск
    private volatile String selectedJavaPath = null;

    private JLabel profileIconLabel;
    private JLabel profileNameLabel;

    /**
     * Content pane that stretches one bundled image over its whole area and darkens it; without
     * the image it paints only the normal panel background.
     */
    class BackgroundPanel extends JPanel {
        private Image backgroundImage;

        BackgroundPanel() {
            setLayout(new BorderLayout());
            // A missing resource and a read failure are both only logged, leaving backgroundImage
            // null so paintComponent skips the image.
            try {
                URL bg = getClass().getResource("/images/background.png");
                if (bg == null) {
                    System.err.println("WARN: /images/background.png не найден");
                } else {
                    backgroundImage = ImageIO.read(bg);
                }
            } catch (IOException e) {
                System.err.println("ERROR: фон не загрузился: " + e.getMessage());
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (backgroundImage != null) {
                // The image is scaled to the panel's current size, ignoring its aspect ratio.
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
                // Drawing the overlay on a copy keeps the colour change out of the Graphics passed
                // in; alpha 150 of 255 lays black over the image at about 59 percent opacity.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setColor(new Color(0, 0, 0, 150));
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        }
    }

    public ServerSelector(LauncherWrapper launcherWrapper, LoginWindow loginWindow) {
        this.launcherWrapper = Objects.requireNonNull(launcherWrapper);
        this.loginWindow = loginWindow;
        this.sessionManager = new UserSessionManager();

        setTitle("LimeusCraft Launcher - Выбор сервера");
        setSize(1000, 700);
        // Dispose rather than exit, so closing fires windowClosed below; logout's dispose call
        // triggers the same listener.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // shutdownNow interrupts a launch still running and drops any launch still queued.
                gameLaunchExecutor.shutdownNow();
            }
        });

        BackgroundPanel mainPanel = new BackgroundPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        JLabel titleLabel = new JLabel("Выберите сервер", SwingConstants.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 30));
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setBorder(new EmptyBorder(20, 0, 20, 0));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        cardsPanel = new JPanel();
        cardsPanel.setOpaque(false);
        cardsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));

        // Vanilla 1.21 — forge-вариант null
        ServerCard server121Card = new ServerCard(
                "Vanilla", "1.21 Vanilla", "1.21", null, "/images/server_121.png", this
        );
        // Each card carries a name, a version label, the core game version and a forge version
        // that Play later reads back; the null forge version of the first card reaches launchGame
        // unchanged.
        cardsPanel.add(server121Card);

        // TMcraft 1.12.2 — forge 14.23.5.2858
        ServerCard tmcraftServerCard = new ServerCard(
                "TMcraft", "1.12.2 Forge", "1.12.2", "14.23.5.2858", "/images/server_121.png", this
        );
        cardsPanel.add(tmcraftServerCard);

        // With horizontal scrolling off, the flow layout wraps cards onto new rows. The viewport
        // is transparent so the background shows through.
        scrollPane = new JScrollPane(cardsPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel bottomContainerPanel = new JPanel();
        bottomContainerPanel.setOpaque(false);
        bottomContainerPanel.setLayout(new BoxLayout(bottomContainerPanel, BoxLayout.Y_AXIS));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        // Кнопка выбора Java
        chooseJavaButton = new JButton("Выбрать Java");
        customizeSmallButton(chooseJavaButton);
        chooseJavaButton.addActionListener(e -> openJavaPicker());
        buttonPanel.add(chooseJavaButton);

        playButton = new JButton("Play");
        customizePlayButton(playButton);
        // Play stays disabled until selectCard runs; the null check in the listener guards the
        // same rule.
        playButton.setEnabled(false);
        playButton.addActionListener(e -> {
            if (selectedServerCard == null) {
                JOptionPane.showMessageDialog(this, "Сначала выберите сервер.", "Внимание", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The core version decides which Java major is required (see requiredJavaFor); the
            // forge version goes only to the wrapper.
            launchGame(
                    selectedServerCard.getServerName(),
                    selectedServerCard.getMinecraftCoreVersion(),
                    selectedServerCard.getForgeFullVersion()
            );
        });
        buttonPanel.add(playButton);

        logoutButton = new JButton("Сменить аккаунт");
        customizeSmallButton(logoutButton);
        logoutButton.addActionListener(e -> {
            // The saved session is cleared first, so resolveUsername cannot find it next time;
            // dispose then also stops the launch thread through the windowClosed listener.
            sessionManager.clearSession();
            dispose();
            // The login window passed in is reused when there is one; otherwise a new one is built
            // from the same wrapper.
            if (loginWindow != null) {
                loginWindow.setVisible(true);
            } else {
                new LoginWindow(launcherWrapper).setVisible(true);
            }
        });
        buttonPanel.add(logoutButton);

        bottomContainerPanel.add(buttonPanel);

        JPanel statusProgressBarPanel = new JPanel();
        statusProgressBarPanel.setOpaque(false);
        statusProgressBarPanel.setLayout(new BoxLayout(statusProgressBarPanel, BoxLayout.Y_AXIS));
        statusProgressBarPanel.setBorder(new EmptyBorder(0, 20, 8, 20));

        statusLabel.setForeground(Color.WHITE);
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        downloadProgressBar.setStringPainted(true);
        downloadProgressBar.setForeground(new Color(70, 130, 180));
        downloadProgressBar.setBackground(new Color(45, 48, 50));
        downloadProgressBar.setBorder(BorderFactory.createLineBorder(new Color(70, 130, 180), 1));
        downloadProgressBar.setFont(new Font("Arial", Font.PLAIN, 14));
        downloadProgressBar.setVisible(false);
        downloadProgressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        downloadProgressBar.setPreferredSize(new Dimension(800, 25));
        downloadProgressBar.setMaximumSize(new Dimension(800, 25));

        statusProgressBarPanel.add(statusLabel);
        statusProgressBarPanel.add(Box.createVerticalStrut(10));
        statusProgressBarPanel.add(downloadProgressBar);

        bottomContainerPanel.add(statusProgressBarPanel);

        JPanel profilePanel = buildProfilePanel();
        JPanel profileRow = new JPanel(new BorderLayout());
        profileRow.setOpaque(false);
        profileRow.add(profilePanel, BorderLayout.EAST);
        bottomContainerPanel.add(profileRow);

        mainPanel.add(bottomContainerPanel, BorderLayout.SOUTH);

        // Any throwable from either wrapper call is swallowed so the window still opens; if
        // setMainFrame throws, setProgressBar is never reached.
        try {
            launcherWrapper.setMainFrame(this);
            launcherWrapper.setProgressBar(downloadProgressBar);
        } catch (Throwable ignored) {}
    }

    /**
     * Right-aligned avatar and player name for the bottom-right corner of the window.
     */
    private JPanel buildProfilePanel() {
        JPanel profilePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        profilePanel.setOpaque(false);
        profilePanel.setBorder(new EmptyBorder(0, 20, 12, 20));

        Icon userIcon = loadScaledIcon("/images/mprofile.png", 50, 50);
        // Without the image, a blank transparent 24×24 icon still gives the label something to
        // show.
        if (userIcon == null) {
            userIcon = new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
        }
        profileIconLabel = new JLabel(userIcon);
        profilePanel.add(profileIconLabel);

        String username = resolveUsername();
        // resolveUsername returns null when neither source has a name, and that case is shown as
        // "Unknown".
        profileNameLabel = new JLabel(username != null ? username : "Unknown");
        profileNameLabel.setForeground(new Color(255, 183, 0));
        profileNameLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
        profilePanel.add(profileNameLabel);

        return profilePanel;
    }

    /**
     * Loads a bundled image and redraws it at exactly w×h with bicubic interpolation, so the
     * aspect ratio is not kept. A missing resource or any exception gives null, which callers must
     * handle.
     */
    Icon loadScaledIcon(String path, int w, int h) {
        try {
            URL u = getClass().getResource(path);
            if (u == null) return null;
            BufferedImage src = ImageIO.read(u);
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return new ImageIcon(dst);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Checks two sources and returns the first usable name, or null; a throwable from either
     * source is caught.
     */
    private String resolveUsername() {
        try {
            try {
                String username = launcherWrapper.getLoggedInUsername();
                // If the wrapper has no username or an empty one, the first field of the saved
                // session is used.
                if (username != null && !username.isEmpty()) return username;
            } catch (Throwable ignored) {}

            // Only the first element of the saved session is used; a null or empty array falls
            // through to null.
            String[] sess = sessionManager.loadSession();
            if (sess != null && sess.length >= 1) return sess[0];
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Keeps at most one card marked as selected. The previous card is unmarked unless it is the
     * same card, so selecting a card twice just marks it again. Then Play is enabled and the
     * choice is shown in the status line.
     */
    public void selectCard(ServerCard card) {
        if (selectedServerCard != null && selectedServerCard != card) {
            selectedServerCard.setSelected(false);
        }
        selectedServerCard = card;
        selectedServerCard.setSelected(true);
        playButton.setEnabled(true);
        statusLabel.setText("Выбран сервер: " + card.getServerName() + " (" + card.getDisplayVersion() + "). Нажмите 'Играть'.");
    }

    /**
     * Green Play style. Hovering lightens it only while the button is enabled, so a disabled Play
     * does not react to the mouse.
     */
    private void customizePlayButton(JButton button) {
        button.setBackground(new Color(0, 152, 2));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 24));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0, 152, 2), 3),
                new EmptyBorder(15, 60, 15, 60)));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                if (button.isEnabled()) button.setBackground(new Color(0, 180, 50));
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                if (button.isEnabled()) button.setBackground(new Color(0, 152, 2));
            }
        });
    }

    /**
     * Red style shared by the choose-Java and switch-account buttons. Unlike Play, the hover
     * colour changes even while the button is disabled.
     */
    private void customizeSmallButton(JButton button) {
        button.setBackground(new Color(214, 8, 24));
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.PLAIN, 14));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(214, 8, 24), 1),
                new EmptyBorder(8, 15, 8, 15)));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) { button.setBackground(new Color(255, 50, 50)); }
            @Override
            public void mouseExited(MouseEvent evt) { button.setBackground(new Color(214, 8, 24)); }
        });
    }

    /**
     * Runs on the event thread: shows the progress bar and locks the controls, then queues the
     * real work on gameLaunchExecutor so that probing Java processes and starting the game do not
     * freeze the window.
     */
    private void launchGame(String serverDisplayName, String minecraftCoreVersion, String forgeFullVersion) {
        statusLabel.setText("Подготовка к запуску " + serverDisplayName + "...");
        downloadProgressBar.setVisible(true);
        setUIEnabled(false);

        // Java probing and the launch run off the event thread. Every UI change goes back to it
        // through invokeLater, or invokeAndWait for the Java picker and its error.
        gameLaunchExecutor.submit(() -> {
            try {
                // Can block this worker while a modal Java picker is open on the event thread.
                String javaPath = resolveJavaPathFor(minecraftCoreVersion, forgeFullVersion);
                // Null means the manual choice, the launcher's own runtime and a pick from the
                // dialog all failed the version rule. Returning here still runs the finally block
                // below.
                if (javaPath == null) {
                    SwingUtilities.invokeLater(() -> {
                        statusLabel.setText("Не выбран Java Runtime.");
                        JOptionPane.showMessageDialog(this,
                                "Укажите путь к Java и повторите.",
                                "Java не найдена", JOptionPane.WARNING_MESSAGE);
                    });
                    return;
                }

                // Reached only with a path that passed the version check in resolveJavaPathFor.
                launcherWrapper.launchMinecraft(minecraftCoreVersion, forgeFullVersion, javaPath);

                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Игра запущена. Можете свернуть лаунчер.");
                    JOptionPane.showMessageDialog(this, "Игра успешно запущена!", "Запуск", JOptionPane.INFORMATION_MESSAGE);
                });

            } catch (Exception ex) {
                // Any exception from Java resolution or from the wrapper ends here. Its message
                // goes both to the status line and to an error dialog.
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Ошибка запуска: " + ex.getMessage());
                    JOptionPane.showMessageDialog(this,
                            "Ошибка при запуске игры:\n" + ex.getMessage(),
                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            } finally {
                // Queued in every outcome (success, no Java, exception) after that outcome's own
                // message. The status line therefore ends on the neutral prompt, the controls come
                // back, and Play returns only if a card is selected.
                SwingUtilities.invokeLater(() -> {
                    downloadProgressBar.setVisible(false);
                    statusLabel.setText("Выберите сервер для игры.");
                    setUIEnabled(true);
                    if (selectedServerCard != null) playButton.setEnabled(true);
                });
            }
        });
    }

    // === Диалог выбора/автопоиска Java ===

    private void openJavaPicker() {
        // The dialog is modal, so setVisible at the end blocks its caller until OK or Cancel
        // closes it. resolveJavaPathFor relies on this when it opens the picker through
        // invokeAndWait.
        JDialog dlg = new JDialog(this, "Выберите установленную Java", true);
        dlg.setLayout(new BorderLayout(10, 10));

        DefaultListModel<JavaInfo> model = new DefaultListModel<>();
        JList<JavaInfo> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows each entry with the same text as JavaInfo.toString.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
                if (value instanceof JavaInfo ji) {
                    setText("Java " + ji.major + " (" + ji.version + ") — " + ji.path);
                }
                return this;
            }
        });

        // Rescans synchronously on the event thread. Each candidate is started twice, once for its
        // major and once for its version text, so the dialog appears only after every probe ends.
        // Exact duplicate paths are kept once, and the first entry is preselected; that is the
        // current manual choice when it still probes as valid.
        Runnable doScan = () -> {
            model.clear();
            Set<String> seen = new HashSet<>();
            for (JavaInfo j : findCandidateJavas()) {
                if (seen.add(j.path)) model.addElement(j);
            }
            if (!model.isEmpty()) list.setSelectedIndex(0);
        };
        doScan.run();

        JButton refresh = new JButton("Обновить");
        refresh.addActionListener(e -> doScan.run());

        JButton browse = new JButton("Обзор...");
        // Adds a file the scan missed. It is probed first and rejected with an error when no major
        // version can be read. The list match ignores case, so the same path in different case is
        // not added twice.
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Укажите java(.exe)");
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (fc.showOpenDialog(dlg) == JFileChooser.APPROVE_OPTION) {
                String p = fc.getSelectedFile().getAbsolutePath();
                JavaInfo ji = probeJava(p);
                if (ji != null) {
                    boolean exists = false;
                    for (int i = 0; i < model.size(); i++) if (model.get(i).path.equalsIgnoreCase(ji.path)) { exists = true; break; }
                    if (!exists) model.addElement(ji);
                    list.setSelectedValue(ji, true);
                } else {
                    JOptionPane.showMessageDialog(dlg, "Не удалось определить версию Java по: " + p, "Ошибка", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JButton ok = new JButton("OK");
        // OK does nothing until an entry is selected. The path is stored in the volatile field, so
        // the launch thread waiting in resolveJavaPathFor sees it after the dialog closes.
        ok.addActionListener(e -> {
            JavaInfo sel = list.getSelectedValue();
            if (sel != null) {
                selectedJavaPath = sel.path;
                statusLabel.setText("Выбрана Java " + sel.major + " (" + sel.version + ")");
                dlg.dispose();
            }
        });

        JButton cancel = new JButton("Отмена");
        // Cancel leaves selectedJavaPath unchanged, so it may still hold an earlier pick.
        cancel.addActionListener(e -> dlg.dispose());

        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(new EmptyBorder(10, 10, 0, 10));
        top.add(new JLabel("Найденные установки Java:"), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout());
        center.setBorder(new EmptyBorder(0, 10, 0, 10));
        center.add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.setBorder(new EmptyBorder(0, 10, 10, 10));
        bottom.add(refresh);
        bottom.add(browse);
        bottom.add(ok);
        bottom.add(cancel);

        dlg.add(top, BorderLayout.NORTH);
        dlg.add(center, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);

        dlg.setSize(900, 400);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    /**
     * One probed executable: the path as given, a major version above zero (probeJava drops the
     * rest), and the quoted version text or "unknown".
     */
    private static class JavaInfo {
        final String path;
        final int major;
        final String version;
        JavaInfo(String path, int major, String version) {
            this.path = path; this.major = major; this.version = version;
        }
        @Override public String toString() { return "Java " + major + " (" + version + ") — " + path; }
    }

    /**
     * Collects probed executables in priority order: the manual choice, JAVA_HOME, the launcher's
     * own runtime, every java that the system lookup lists on PATH, then well-known install
     * folders. Only candidates with a readable major version are kept. Duplicate paths collapse to
     * their first occurrence, so this order decides what the picker preselects.
     */
    private List<JavaInfo> findCandidateJavas() {
        List<JavaInfo> res = new ArrayList<>();

        // 0) если пользователь уже задал путь
        if (selectedJavaPath != null && Files.exists(Paths.get(selectedJavaPath))) {
            JavaInfo ji = probeJava(selectedJavaPath);
            if (ji != null) res.add(ji);
        }

        // 1) JAVA_HOME
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            // JAVA_HOME is used only when bin/java (java.exe on Windows) exists under it.
            Path exe = Paths.get(javaHome, "bin", isWindows() ? "java.exe" : "java");
            if (Files.exists(exe)) {
                JavaInfo ji = probeJava(exe.toString());
                if (ji != null) res.add(ji);
            }
        }

        // 2) java.home системы
        String home = System.getProperty("java.home");
        if (home != null) {
            Path exe = Paths.get(home, "bin", isWindows() ? "java.exe" : "java");
            if (Files.exists(exe)) {
                JavaInfo ji = probeJava(exe.toString());
                if (ji != null) res.add(ji);
            }
        }

        // 3) PATH через where/which -a
        try {
            // where and which -a print every match on PATH, one per line. Error output is merged
            // in, so lines that are not paths get dropped by the Windows suffix filter or by
            // probeJava failing on them. If the lookup cannot run, this source is skipped.
            Process p = isWindows()
                    ? new ProcessBuilder("where", "java").redirectErrorStream(true).start()
                    : new ProcessBuilder("which", "-a", "java").redirectErrorStream(true).start();
            try (Scanner sc = new Scanner(p.getInputStream())) {
                while (sc.hasNextLine()) {
                    String line = sc.nextLine().trim();
                    if (line.isEmpty()) continue;
                    // на Windows берём только строки, оканчивающиеся на java.exe
                    if (isWindows() && !line.toLowerCase().endsWith("java.exe")) continue;
                    JavaInfo ji = probeJava(line);
                    if (ji != null) res.add(ji);
                }
            }
        } catch (Exception ignored) {}

        // 4) Типовые директории
        if (isWindows()) {
            // Each subfolder of these roots is checked for bin\java.exe directly and, if that is
            // absent, one folder level deeper.
            String[] roots = new String[]{
                    "C:\\Program Files\\Java",
                    "C:\\Program Files (x86)\\Java",
                    "C:\\Program Files\\Eclipse Adoptium",
                    "C:\\Program Files\\AdoptOpenJDK",
                    "C:\\Program Files\\Zulu",
                    "C:\\Program Files\\BellSoft",
                    "C:\\Program Files\\Microsoft",
                    "C:\\Program Files\\Amazon Corretto",
                    "C:\\Program Files\\OpenJDK"
            };
            for (String r : roots) {
                Path root = Paths.get(r);
                if (!Files.isDirectory(root)) continue;
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
                    for (Path dir : ds) {
                        // Вариант A: jdk-*\bin\java.exe
                        Path exe = dir.resolve("bin").resolve("java.exe");
                        if (Files.exists(exe)) {
                            JavaInfo ji = probeJava(exe.toString());
                            if (ji != null) res.add(ji);
                            // Once a direct executable is found, the deeper search in this folder
                            // is skipped.
                            continue;
                        }
                        // Вариант B: jdk-*\jdk-*\bin\java.exe
                        try (DirectoryStream<Path> ds2 = Files.newDirectoryStream(dir)) {
                            for (Path dir2 : ds2) {
                                Path exe2 = dir2.resolve("bin").resolve("java.exe");
                                if (Files.exists(exe2)) {
                                    JavaInfo ji = probeJava(exe2.toString());
                                    if (ji != null) res.add(ji);
                                }
                            }
                        } catch (IOException ignored2) {}
                    }
                } catch (IOException ignored) {}
            }
        } else {
            // On other systems, subfolders of /usr/lib/jvm are checked for bin/java, and macOS
            // bundles under /Library/Java/JavaVirtualMachines are checked for
            // Contents/Home/bin/java.
            Path jvm = Paths.get("/usr/lib/jvm");
            if (Files.isDirectory(jvm)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(jvm)) {
                    for (Path dir : ds) {
                        Path exe = dir.resolve("bin").resolve("java");
                        if (Files.exists(exe)) {
                            JavaInfo ji = probeJava(exe.toString());
                            if (ji != null) res.add(ji);
                        }
                    }
                } catch (IOException ignored) {}
            }
            Path mac = Paths.get("/Library/Java/JavaVirtualMachines");
            if (Files.isDirectory(mac)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(mac)) {
                    for (Path dir : ds) {
                        Path exe = dir.resolve("Contents/Home/bin/java");
                        if (Files.exists(exe)) {
                            JavaInfo ji = probeJava(exe.toString());
                            if (ji != null) res.add(ji);
                        }
                    }
                } catch (IOException ignored) {}
            }
        }

        // убрать дубли по path
        Map<String, JavaInfo> byPath = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order and putIfAbsent keeps the first entry. Paths are
        // compared exactly, so one file reached through two different spellings stays twice.
        for (JavaInfo j : res) byPath.putIfAbsent(j.path, j);
        return new ArrayList<>(byPath.values());
    }

    /**
     * Returns null when no positive major version can be read; every scan source relies on this to
     * drop files that are not Java.
     */
    private JavaInfo probeJava(String javaPath) {
        int major = detectJavaMajor(javaPath);
        if (major <= 0) return null;
        // строка версии для отображения
        String version = detectJavaVersionStr(javaPath);
        return new JavaInfo(javaPath, major, version == null ? "unknown" : version);
    }

    /**
     * Runs the executable with -version and returns the text between the first two double quotes
     * of its combined output, so version "17.0.9" gives 17.0.9. Null when there are no quotes,
     * when the first quote is at index 0, or when the process fails.
     */
    private String detectJavaVersionStr(String javaPath) {
        if (javaPath == null) return null;
        try {
            Process p = new ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start();
            StringBuilder all = new StringBuilder();
            // The output is read to the end before waitFor, so the child process cannot stall on a
            // full pipe.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String s; while ((s = r.readLine()) != null) all.append(s).append('\n');
            }
            p.waitFor();
            // Пример: java version "21.0.1" 2023-10-17
            String out = all.toString();
            int q1 = out.indexOf('"'), q2 = out.indexOf('"', q1 + 1);
            if (q1 > 0 && q2 > q1) return out.substring(q1 + 1, q2);
            return null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Same quote parse as detectJavaVersionStr. Text starting with 1.8 maps to 8, so "1.8.0_381"
     * gives 8. Otherwise the part before the first dot is used, so "21.0.1" gives 21 and "17"
     * gives 17. Unparsable text or a failure to start gives -1.
     */
    private int detectJavaMajor(String javaPath) {
        if (javaPath == null) return -1;
        try {
            Process p = new ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start();
            StringBuilder all = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String s; while ((s = r.readLine()) != null) all.append(s).append('\n');
            }
            p.waitFor();

            String out = all.toString();
            int q1 = out.indexOf('"'), q2 = out.indexOf('"', q1 + 1);
            if (q1 > 0 && q2 > q1) {
                String ver = out.substring(q1 + 1, q2); // типично 1.8.0_xxx или 21.0.x
                if (ver.startsWith("1.8")) return 8;
                String majorStr = ver.split("\\.")[0];
                return Integer.parseInt(majorStr);
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Runs on the launch thread and returns the first source that passes the rule (required 8
     * needs exactly 8, otherwise at least the required major): the manual choice, the launcher's
     * own runtime, then a pick from the dialog. Example: "1.21" requires 21, so Java 17 fails and
     * 22 passes; "1.12.2" requires 8, so Java 17 fails.
     */
    private String resolveJavaPathFor(String mcVersion, String forgeVersion) throws Exception {
        // если пользователь уже указан — проверим требование и вернём
        if (selectedJavaPath != null && Files.exists(Paths.get(selectedJavaPath))) {
            int required = requiredJavaFor(mcVersion);
            int actual = detectJavaMajor(selectedJavaPath);
            // A manual choice that fails the rule is not cleared; the search just moves on to the
            // next source.
            boolean ok = (required == 8) ? (actual == 8) : (actual >= required);
            if (ok) return selectedJavaPath;
            // иначе игнорируем как несовместимую, но всё равно попробуем автопоиск как запасной вариант
        }

        int required = requiredJavaFor(mcVersion);

        // встроенная (если лаунчер запущен на JRE 8 — она 8; на Java 17 — 17)
        String home = System.getProperty("java.home");
        if (home != null) {
            String exe = isWindows() ? "java.exe" : "java";
            Path p = Paths.get(home, "bin", exe);
            if (Files.exists(p)) {
                int actual = detectJavaMajor(p.toString());
                boolean ok = (required == 8) ? (actual == 8) : (actual >= required);
                if (ok) return p.toString();
            }
        }

        // Ручной выбор через диалог
        SwingUtilities.invokeAndWait(this::openJavaPicker);
        // After Cancel the field can still hold the earlier manual choice, which is checked again
        // here.
        if (selectedJavaPath != null) {
            int actual = detectJavaMajor(selectedJavaPath);
            boolean ok = (required == 8) ? (actual == 8) : (actual >= required);
            if (ok) return selectedJavaPath;
            // Shown on the event thread. Null is still returned afterwards, so launchGame then
            // shows its own missing-Java warning as well.
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(this,
                    "Выбрана Java " + actual + ", требуется " + (required == 8 ? "8" : ">= " + required),
                    "Неподходящая версия Java", JOptionPane.ERROR_MESSAGE));
        }
        return null;
    }

    /**
     * Maps the second dotted part of the game version to a Java major: up to 16 needs 8, 17 to 20
     * needs 17, higher needs 21. For example, "1.12.2" gives 12 and so 8, "1.18.2" gives 18 and so
     * 17, and "1.21" gives 21. A null, single-part or non-numeric version falls back to 8.
     */
    private int requiredJavaFor(String mcVersion) {
        try {
            int minor = Integer.parseInt(mcVersion.split("\\.")[1]);
            if (minor <= 16) return 8;
            if (minor <= 20) return 17;
            return 21;
        } catch (Exception e) {
            return 8;
        }
    }

    /**
     * Case-insensitive match on os.name; it picks the executable name, the PATH lookup command and
     * which folders are scanned.
     */
    private boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Locks or unlocks the controls around a launch. Play is never enabled without a selected
     * card. Locked cards get the default cursor. The selected card loses its highlight while
     * locked and gets it back on unlock, and selectedServerCard keeps the choice throughout.
     */
    private void setUIEnabled(boolean enabled) {
        if (selectedServerCard != null) {
            playButton.setEnabled(enabled);
        } else {
            playButton.setEnabled(false);
        }
        logoutButton.setEnabled(enabled);
        chooseJavaButton.setEnabled(enabled);
        for (Component comp : cardsPanel.getComponents()) {
            if (comp instanceof ServerCard) {
                comp.setEnabled(enabled);
                comp.setCursor(enabled ? new Cursor(Cursor.HAND_CURSOR) : new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
        if (!enabled && selectedServerCard != null) {
            selectedServerCard.setSelected(false);
        } else if (enabled && selectedServerCard != null) {
            selectedServerCard.setSelected(true);
        }
    }
}
