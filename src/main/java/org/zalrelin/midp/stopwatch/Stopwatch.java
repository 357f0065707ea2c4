/*
 * Runs a stopwatch application: a MIDlet that puts a StopwatchCanvas on the display, with a
 * three-item menu and three alerts built from strings passed through decode while the fields
 * initialize. The constructor wires the canvas and the menu to this one command listener. startApp
 * shows the splash alert before the canvas on the first start, and later restores the screen that
 * pauseApp saved. commandAction switches between the canvas and the menu, runs the reset on the
 * canvas, or shows an alert that returns to the canvas when it closes.
 */
package org.zalrelin.midp.stopwatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class Stopwatch extends MIDlet implements CommandListener {
    private static final String localeTag = "";
    private static final String languageTag_Ru = "";
    private static final String languageTag_Fr = "";
    private static final String languageTag_De = "";
    
    private StopwatchCanvas canvas = new StopwatchCanvas();
    private Alert aboutAlert = new Alert(
    		decode(""),
    		decode(""), null, AlertType.INFO);
    private Alert splashAlert = new Alert(
    		decode(""),
    		decode(""), null, AlertType.INFO);
    private Alert infoAlert = new Alert(
    		decode(""),
    		decode(""), null, AlertType.INFO);
    private Command exitCommand = new Command(
    		decode(""), Command.EXIT, 0);
    
    /**
     * These indices must match the order of menuItems, because commandAction compares
     * menuList.getSelectedIndex() against them.
     */
    protected static final int ITEM_INDEX_RESET = 0;
    protected static final int ITEM_INDEX_INFO = 1;
    protected static final int ITEM_INDEX_ABOUT = 2;
    
    protected static final String labelOne = "";
    protected static final String labelTwo = "";
    protected static final String labelThree = "";

    protected Command backCommand = new Command(
    		decode(""), Command.BACK, 0);
    protected Command selectItemCommand = new Command(
    		decode(""), Command.OK, 0);
    protected Command menuCommand = new Command(
    		decode(""), Command.SCREEN, 0);
    protected String[] menuItems =
        new String[]{
    		decode(""),
    		decode(""),
    		decode("")};
    /**
     * An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, so commandAction accepts
     * that command as well as selectItemCommand.
     */
    protected List menuList = new List(decode(""), List.IMPLICIT, menuItems, null);

    /**
     * Set by pauseApp and read by startApp on resume; while it is null, resuming shows the canvas.
     */
    protected Displayable previousDisplayable = null;
    /**
     * Cleared by the first startApp call, so the splash alert is shown only once per instance.
     */
    protected boolean firstStart = true;
    protected boolean paused;
    public static boolean checkFlag;
    
    public Stopwatch() {
        boolean front = checkFlag;
        canvas.addCommand(menuCommand);
        canvas.addCommand(exitCommand);
        canvas.setCommandListener(this);
        
        infoAlert.setTimeout(Alert.FOREVER);
        aboutAlert.setTimeout(Alert.FOREVER);
        // The splash closes by itself after 2800 ms, while the info and about alerts stay until
        // the user dismisses them.
        splashAlert.setTimeout(2800);
        
        menuList.addCommand(selectItemCommand);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        
        if (front) StopwatchCanvas.launchCount++;
    }
    
    
	public void startApp() {
        if (firstStart) {
            firstStart = false;
            // With two arguments, setCurrent shows the alert and then switches to the canvas once
            // the alert times out or is dismissed.
            Display.getDisplay(this).setCurrent(splashAlert,
                canvas);
        } else if (previousDisplayable != null) {
            Display.getDisplay(this).setCurrent(previousDisplayable);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        paused = false;
    }
    
    
    public void pauseApp() {
        paused = true;
        // Saves whichever screen is current (canvas, menu or an alert) so that the next startApp
        // can return to it.
        previousDisplayable = Display.getDisplay(this).getCurrent();
        System.gc();
    }
    
    
    public void destroyApp(
        boolean unconditional) {
        // stop() clears the canvas's running flag, which makes the ticker thread leave its loop on
        // its next pass.
        canvas.stop();
        System.gc();
    }
    
    
    public void commandAction(Command command,
        Displayable displayable) {
        if (command == exitCommand) {
            // MIDP does not call destroyApp after notifyDestroyed, so it is called here to stop
            // the canvas first.
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        if (command == menuCommand) {
            Display.getDisplay(this).setCurrent(menuList);
            return;
        }
        if (command == backCommand) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        
        if ((command == selectItemCommand) || (command == List.SELECT_COMMAND)) {
            // Every menu item is handled by one of the three cases; an index of -1 (no selection)
            // matches no case and does nothing.
            switch (menuList.getSelectedIndex()) {
                case ITEM_INDEX_RESET:
                    // reset() also redraws the whole canvas buffer before the canvas is shown
                    // again.
                    canvas.reset();
                    Display.getDisplay(this).setCurrent(canvas);
                    break;
                case ITEM_INDEX_INFO:
                    Display.getDisplay(this).setCurrent(infoAlert,
                        canvas);
                    break;
                case ITEM_INDEX_ABOUT:
                    Display.getDisplay(this).setCurrent(aboutAlert,
                        canvas);
                    break;
            }
        }
    }
	
	// Reverses the XOR mask of the stored strings.
	private static String decode(String s) {
        char[] classBytes = s.toCharArray();
        final int classLen = classBytes.length;
        int i = 0;
        while (i < classLen) {
            int key;
            // Each character is XORed with a key chosen by its position modulo 5; for example,
            // index 7 gives 7 % 5 = 2, so its key is 97. Because XOR is its own inverse, the same
            // pass restores the input.
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 75;
                    break;
            }
            classBytes[i] = (char) (classBytes[i] ^ key);
            i++;
        }
        return new String(classBytes);
    }
	
}
