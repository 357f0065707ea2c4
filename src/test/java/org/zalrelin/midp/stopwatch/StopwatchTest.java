/*
 * Tests the Stopwatch MIDlet by starting it inside headless MicroEmulator, pressing keys on its
 * timer canvas and firing its menu commands through commandAction. Private timer state (elapsed,
 * lap, accumulated milliseconds, running flag) is read back with reflection. startEmulator runs
 * before each test: it captures the MIDlet and canvas, records whether an Alert came first, and
 * waits until the canvas is current. Screen changes arrive asynchronously, so every step that
 * switches screens is followed by awaitCurrent before the test goes on.
 */
package org.zalrelin.midp.stopwatch;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the MIDlet in headless MicroEmulator, as the emulator starts it by
 * its class name, and drives it the way the phone does.
 */
public class StopwatchTest {
    /**
     * Taken from MIDletBridge after Headless.main, so the tests drive the instance the emulator
     * itself created.
     */
    private Stopwatch midlet;
    private StopwatchCanvas canvas;
    private boolean splashFirst;

    @Before
    public void startEmulator() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", Stopwatch.class.getName()});
        midlet = (Stopwatch) MIDletBridge.getCurrentMIDlet();
        canvas = (StopwatchCanvas) field(midlet, "canvas");
        // Sampled before the wait, while a splash Alert would still be current; once awaitCurrent
        // returns, the canvas has replaced it.
        splashFirst = current() instanceof Alert;
        awaitCurrent(canvas);
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // setCurrent takes effect on the emulator's event thread, a little later
    private void awaitCurrent(Displayable expected) throws InterruptedException {
        // The 300 ms sleep plus up to 100 polls of 50 ms bound the wait to about 5.3 s before
        // assertSame reports the wrong screen.
        Thread.sleep(300);
        for (int i = 0; i < 100 && current() != expected; i++) {
            Thread.sleep(50);
        }
        assertSame(expected, current());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so inherited fields are not
        // found this way.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private long millis(String name) throws Exception {
        // Field.get boxes the canvas's long fields as Long, hence the cast and unboxing.
        return ((Long) field(canvas, name)).longValue();
    }

    private boolean running() throws Exception {
        return ((Boolean) field(canvas, "running")).booleanValue();
    }

    private void select(int index, Command command) throws InterruptedException {
        // The list must be current before its selection is set, so the next line waits for it.
        midlet.commandAction(midlet.menuCommand, canvas);
        awaitCurrent(midlet.menuList);
        midlet.menuList.setSelectedIndex(index, true);
        midlet.commandAction(command, midlet.menuList);
    }

    @Test
    public void showsSplashThenTimer() throws Exception {
        // startEmulator waited for the timer canvas
        assertTrue(splashFirst);
        assertSame(canvas, current());
    }

    @Test
    public void startAndStopKeysToggleAndResume() throws Exception {
        // Start/stop by digit key, by the key code mapped to the FIRE game action, and by the raw
        // code -50 as given.
        int[] keys = {Canvas.KEY_NUM1, canvas.getKeyCode(Canvas.FIRE), -50};
        long kept = 0;
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            Thread.sleep(150);
            assertTrue(running());
            // Time accumulates across stop and start; for example, if the first pass kept 150 ms,
            // the second pass needs at least 250 ms.
            assertTrue(millis("elapsedMillis") >= kept + 100);
            canvas.keyPressed(keys[i]);
            assertFalse(running());
            // After stopping, the value read now must stay the same 100 ms later, proving a
            // stopped timer does not advance.
            Thread.sleep(50);
            kept = millis("elapsedMillis");
            Thread.sleep(100);
            assertEquals(kept, millis("elapsedMillis"));
        }
    }

    @Test
    public void lapKeysStoreRunningTimeOnlyWhileRunning() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM1);
        Thread.sleep(50);
        canvas.keyPressed(Canvas.KEY_NUM1);
        // A lap key while stopped must leave the lap at zero.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(0, millis("lapMillis"));
        canvas.keyPressed(Canvas.KEY_NUM1);
        // Five lap keys: digit 0 and the key codes of the four direction game actions.
        int[] keys = {Canvas.KEY_NUM0, canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT),
                canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.DOWN)};
        long lap = 0;
        for (int i = 0; i < keys.length; i++) {
            Thread.sleep(50);
            canvas.keyPressed(keys[i]);
            // With 50 ms between presses, each lap is strictly larger than the last and never
            // above the elapsed time.
            assertTrue(millis("lapMillis") > lap);
            lap = millis("lapMillis");
            assertTrue(lap <= millis("elapsedMillis"));
        }
        Thread.sleep(50);
        canvas.keyPressed(Canvas.KEY_NUM1);
        // The timer was just stopped, so this lap press must not change the stored lap.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(lap, millis("lapMillis"));
    }

    @Test
    public void menuShowsThreeItemsAndBackReturns() throws Exception {
        midlet.commandAction(midlet.menuCommand, canvas);
        awaitCurrent(midlet.menuList);
        assertEquals(3, midlet.menuList.size());
        midlet.commandAction(midlet.backCommand, midlet.menuList);
        awaitCurrent(canvas);
    }

    @Test
    public void firstItemResetsTimeAndLap() throws Exception {
        // Reset is checked through the MIDlet's own select command and through the list's implicit
        // SELECT_COMMAND.
        Command[] commands = {midlet.selectItemCommand, List.SELECT_COMMAND};
        for (int i = 0; i < commands.length; i++) {
            // Start, lap, then stop, so a non-zero lap exists before each reset.
            canvas.keyPressed(Canvas.KEY_NUM1);
            Thread.sleep(50);
            canvas.keyPressed(Canvas.KEY_NUM0);
            canvas.keyPressed(Canvas.KEY_NUM1);
            assertTrue(millis("lapMillis") > 0);
            select(Stopwatch.ITEM_INDEX_RESET, commands[i]);
            awaitCurrent(canvas);
            assertEquals(0, millis("elapsedMillis"));
            assertEquals(0, millis("lapMillis"));
            assertEquals(0, millis("accumulatedMillis"));
        }
    }

    private void assertAlertOverCanvas(int index, String alert) throws Exception {
        select(index, midlet.selectItemCommand);
        Alert shown = (Alert) field(midlet, alert);
        awaitCurrent(shown);
        // getCommandListener is not public, so it is reached by reflection and given
        // DISMISS_COMMAND, as pressing dismiss on the alert would do.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(shown)).commandAction(Alert.DISMISS_COMMAND, shown);
        awaitCurrent(canvas);
    }

    @Test
    public void secondItemShowsInfoAlert() throws Exception {
        assertAlertOverCanvas(Stopwatch.ITEM_INDEX_INFO, "infoAlert");
    }

    @Test
    public void thirdItemShowsAboutAlert() throws Exception {
        assertAlertOverCanvas(Stopwatch.ITEM_INDEX_ABOUT, "aboutAlert");
    }

    @Test
    public void exitCommandStopsTimerAndEnds() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM1);
        // exitCommand is private, so it is read by reflection; the timer must stop and the context
        // must be back at the launcher.
        midlet.commandAction((Command) field(midlet, "exitCommand"), canvas);
        assertFalse(running());
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void resumeShowsWhatWasShownAtPause() throws Exception {
        midlet.commandAction(midlet.menuCommand, canvas);
        awaitCurrent(midlet.menuList);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Pausing and restarting must bring back the menu list that was current at pause.
        access.pauseApp();
        access.startApp();
        awaitCurrent(midlet.menuList);
    }

    @Test
    public void formatTimeGivesTwoDigitFieldsAndWrapsHours() throws Exception {
        Method format = StopwatchCanvas.class.getDeclaredMethod("formatTime", long.class);
        format.setAccessible(true);
        assertEquals("00:00:00", format.invoke(canvas, 0L));
        assertEquals("00:00:05", format.invoke(canvas, 5070L));
        // 3723999 ms gives 3723 s, which is 1 h 2 min 3 s; the 999 ms remainder is dropped rather
        // than rounded.
        assertEquals("01:02:03", format.invoke(canvas, 3723999L));
        assertEquals("99:59:59", format.invoke(canvas, 359999000L));
        // 360001000 ms is 100 h 0 min 1 s; hours are shown modulo 100, so the result reads
        // 00:00:01.
        assertEquals("00:00:01", format.invoke(canvas, 360001000L));
    }
}
