// Stand-in for the game client's main class (the game is a host program, not rebuilt here).
// It prints that it is a stand-in, the arguments and the classpath it got, then exits 0.
package net.minecraft.client.main;

public class Main {
    public static void main(String[] args) {
        System.out.println("Stand-in game client started (net.minecraft.client.main.Main) on Java " + System.getProperty("java.version"));
        System.out.println("Arguments: " + String.join(" ", args));
        System.out.println("Classpath: " + System.getProperty("java.class.path"));
    }
}
