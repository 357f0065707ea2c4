package org.zalrelin.midp.stopwatch;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the MIDlet in headless MicroEmulator, as the emulator starts it by
 * its class name, and drives it the way the phone does.
 */
public class StopwatchTest {
    private Stopwatch midlet;

    @Before
    public void startEmulator() {
        Headless.main(new String[] {"--usesystemclassloader", Stopwatch.class.getName()});
        midlet = (Stopwatch) MIDletBridge.getCurrentMIDlet();
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void showsSplashThenTimer() throws Exception {
        assertTrue(current() instanceof Alert);
        Thread.sleep(3500);
        assertSame(field(midlet, "canvas"), current());
    }
}
