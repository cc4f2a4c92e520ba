// Stand-in for launchwrapper's Launch, the entry point of the Forge game (not rebuilt here).
// It prints that it is a stand-in and the arguments it got, then exits 0.
package net.minecraft.launchwrapper;

public class Launch {
    public static void main(String[] args) {
        System.out.println("Stand-in Launch started (net.minecraft.launchwrapper.Launch) on Java " + System.getProperty("java.version"));
        System.out.println("Arguments: " + String.join(" ", args));
    }
}
