// Stand-in for the application that the updater installs and starts (the real one can't be had here).
// RunApp loads it from a jar in ~/.elnoro through MainAppClassLoader and calls main with null args.
public class MainApp {

    public static void main(String[] args) {
        System.out.println("MainApp started from " + MainApp.class.getProtectionDomain().getCodeSource().getLocation());
    }
}
