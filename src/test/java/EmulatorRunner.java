import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: GameMIDlet starts headless on a 240x320 device, and
 * the test class is loaded through the MIDlet's class loader, so that it reaches the game's
 * classes and resources as the emulator joins them. JUnit's own classes stay the runner's.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.runner.RunWith"};

    public EmulatorRunner(Class<?> testClass) throws Exception {
        super(start().loadClass(testClass.getName()));
    }

    private static ClassLoader start() throws Exception {
        String tests = EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", tests, "GameMIDlet"});
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(10);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < SHARED.length; i++) {
            loader.disableClassPreporcessing(SHARED[i]);
        }
        return loader;
    }
}
