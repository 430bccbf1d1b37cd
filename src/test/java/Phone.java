import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet once per test JVM in headless MicroEmulator, on the phone of stubs/. */
final class Phone {

    private static CardGameCanvas game;

    /**
     * Tests share one MIDlet: the first call starts it, and synchronized keeps a second from
     * starting another.
     */
    static synchronized CardGameCanvas game() {
        if (game == null) {
            // The system class loader gives the MIDlet the tests' own classes, so the cast below
            // holds.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "Midlet"});
            await(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            game = (CardGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return game;
    }

    interface Condition {
        boolean holds();
    }

    /** Polls until the condition holds, failing after two minutes. */
    static void await(Condition condition) {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
