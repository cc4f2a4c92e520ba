package launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import launcher.selfupdate.SelfUpdater;

/**
 * Точка входа. Гарантируем запуск на Java 21:
 * 1) если текущая JVM != Java 21 — пытаемся найти локальную Java 21 и перезапустить наш jar через неё;
 * 2) если Java 21 не найдена — показываем сообщение и выходим.
 */
public class Main {

    /**
     * Three stages in order: JVM check, self-update, UI. An exception in either of the first two
     * stages shows a warning and does not stop the next stage.
     */
    public static void main(String[] args) {
        // 1) Проверка Java версии (гарантируем запуск на 21)
        try {
            // If the check itself throws, the catch below lets the launcher carry on under the
            // current JVM.
            if (!isRunningOnJava21()) {
                String java21 = findJava21Executable();
                if (java21 == null) {
                    JOptionPane.showMessageDialog(
                            null,
                            "Требуется Java 21.\n" +
                                    "Лаунчер не нашёл установленную Java 21 на этом ПК.\n\n" +
                                    "Варианты:\n" +
                                    " • Установите JDK/JRE 21 (Adoptium, Oracle и т.п.)\n" +
                                    " • Или положите портативную Java 21 в папку runtime/ рядом с лаунчером\n" +
                                    "   (например: runtime/java21/bin/java)",
                            "Java 21 не найдена",
                            JOptionPane.ERROR_MESSAGE
                    );
                    return; // без Java 21 ничего не запускаем
                }
                // перезапускаем сам себя через найденную Java 21
                restartWithJava(java21, args);
                // restartWithJava ends with System.exit(0) once the child starts, so this return
                // is reached only if it throws.
                return; // текущий процесс завершится, запустится новый
            }
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(
                    null,
                    "Ошибка при проверке/поиске Java 21: " + t.getMessage() +
                            "\nПопробуйте запустить заново или установить Java 21 вручную.",
                    "Ошибка Java проверки",
                    JOptionPane.WARNING_MESSAGE
            );
        }

        // 2) Самообновление лаунчера (если уже на Java 21)
        try {
            // Если лаунчер обновился — текущий процесс можно завершить.
            if (SelfUpdater.checkAndUpdateIfOutdated("LimeusLauncher.exe")) {
                // The update has run, so this process stops without showing the UI.
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(
                    null,
                    "Ошибка автообновления лаунчера: " + t.getMessage(),
                    "Автообновление",
                    JOptionPane.WARNING_MESSAGE
            );
        }

        // 3) Обычный запуск UI
        SwingUtilities.invokeLater(() -> {
            // Swing components are created on the event thread.
            LauncherWrapper wrapper = new LauncherWrapper();

            LoginWindow loginWindow = new LoginWindow(wrapper);

            // теперь прокидываем ссылки в LauncherWrapper
            wrapper.setMainFrame(loginWindow);
            // Both references are set before the window is shown.
            wrapper.setProgressBar(loginWindow.getProgressBar());

            loginWindow.setVisible(true);
        });
    }

    /** Грубая, но рабочая проверка версии ТЕКУЩЕЙ JVM. */
    private static boolean isRunningOnJava21() {
        try {
            // На Java 9+ Runtime.version() доступен
            int feature = Runtime.version().feature();
            // Runtime.version() exists only on Java 9+. On older JVMs it throws, and the catch
            // falls back to the java.version string.
            return feature == 21;
        } catch (Throwable ignored) {
            // fallback на system property
            String v = System.getProperty("java.version", "");
            return v.startsWith("21");
        }
    }

    /**
     * Ищем исполняемый файл Java 21:
     *  - runtime/.../bin/java(.exe) рядом с лаунчером
     *  - JAVA_HOME/bin/java(.exe), если путь похож на Java 21
     *  - типовые каталоги на Windows/Linux/macOS (ищем папки с "21" в имени)
     */
    private static String findJava21Executable() {
        // Search order: the runtime folder first, then JAVA_HOME, then the standard install roots.
        // The first existing file wins, in the runtime folder the first that reports Java 21.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String exe = isWindows ? "java.exe" : "java";

        // 1) Локальный вариант рядом с лаунчером
        List<String> localCandidates = Arrays.asList(
                "runtime/java21/bin/" + exe,
                "runtime/jre-21/bin/" + exe,
                "runtime/jdk-21/bin/" + exe,
                "runtime/jre/bin/" + exe,         // иногда кладут просто jre
                "runtime/jdk/bin/" + exe
        );
        // These relative paths resolve against the working directory, not the jar's location. Each
        // must report Java 21, so an older Java in runtime/jre or runtime/jdk is passed over.
        for (String rel : localCandidates) {
            File f = new File(rel);
            if (f.exists() && f.isFile() && LauncherWrapper.probeJavaMajor(f.toPath()) == 21) return f.getAbsolutePath();
        }

        // 2) JAVA_HOME, если указывает на Java 21
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            File f = new File(javaHome, "bin/" + exe);
            // JAVA_HOME is used only if its path text contains "21".
            if (f.exists() && f.isFile() && pathLooksLike21(javaHome)) {
                return f.getAbsolutePath();
            }
        }

        // 3) Типичные места установок
        List<File> roots = new ArrayList<>();
        if (isWindows) {
            roots.add(new File("C:/Program Files/Eclipse Adoptium"));
            roots.add(new File("C:/Program Files/Java"));
            roots.add(new File("C:/Program Files (x86)/Java"));
        } else {
            roots.add(new File("/usr/lib/jvm"));
            roots.add(new File("/Library/Java/JavaVirtualMachines")); // mac
            roots.add(new File("/usr/java"));
            roots.add(new File("/opt/java"));
            roots.add(new File("/opt/jdk"));
        }
        for (File root : roots) {
            String p = findJavaUnderRoot(root, exe);
            if (p != null) return p;
        }

        return null;
    }

    private static boolean pathLooksLike21(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.contains("21");
    }

    /** Ищем bin/java в подкаталогах root, имя которых содержит "21". */
    private static String findJavaUnderRoot(File root, String exeName) {
        if (!root.exists() || !root.isDirectory()) return null;
        // listFiles returns null when the directory cannot be read.
        File[] children = root.listFiles();
        if (children == null || children.length == 0) return null;

        // кандидаты с "21" в имени
        List<File> candidates = Arrays.stream(children)
                .filter(File::isDirectory)
                .filter(f -> f.getName().contains("21"))
                .collect(Collectors.toList());

        // отсортируем по имени по убыванию, чтобы поймать более новую версию 21.x
        candidates.sort(Comparator.comparing(File::getName).reversed());

        for (File cand : candidates) {
            // macOS JDK bundles keep the runtime under Contents/Home.
            List<File> bins = Arrays.asList(
                    new File(cand, "bin/" + exeName),
                    new File(cand, "Contents/Home/bin/" + exeName) // mac
            );
            for (File bin : bins) {
                if (bin.exists() && bin.isFile()) return bin.getAbsolutePath();
            }
        }
        return null;
    }

    /** Перезапускаем лаунчер через найденную Java 21. */
    private static void restartWithJava(String javaPath, String[] args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaPath);

        // Если запущено из jar — используем -jar, иначе классический запуск по classpath
        String codeSource = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        File launchTarget = new File(codeSource);
        // A jar is started with -jar, anything else with the current classpath and main class.
        // Arguments after the jar or class name go to the launcher.
        if (launchTarget.isFile() && codeSource.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            cmd.add("-verbose:class");
            cmd.add("-jar");
            cmd.add(launchTarget.getAbsolutePath());
            cmd.addAll(Arrays.asList(args));
        } else {
            // запуск из IDE/дев-режима
            String cp = System.getProperty("java.class.path", ".");
            cmd.add("-cp");
            cmd.add(cp);
            cmd.add("launcher.Main");
            cmd.addAll(Arrays.asList(args));
        }

        // The child inherits this process's console. This process exits right after start() and
        // does not wait for the child.
        new ProcessBuilder(cmd)
                .inheritIO() // перенаправляем stdout/stderr наружу
                .start();

        System.exit(0);
    }
}
