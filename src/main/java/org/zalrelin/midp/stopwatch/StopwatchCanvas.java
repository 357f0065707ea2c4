/*
 * Draws the stopwatch screen into an offscreen image, and paint only copies that image to the
 * screen. Drawing and copying both hold the canvas monitor, because drawFrame is called both from
 * the ticker thread and from the UI thread. Key presses start, stop, or record a lap. start
 * launches a thread running run(), which recomputes the elapsed time from the start timestamp plus
 * the earlier runs and redraws the time row until the running flag is cleared. drawFrame selects
 * fonts and layout on its first call; the mode bits then decide whether it redraws the whole
 * screen, the lap row, the time row, or both rows.
 */
package org.zalrelin.midp.stopwatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StopwatchCanvas extends Canvas implements Runnable {
    /**
     * keyPressed treats this raw key code the same as KEY_NUM1 and FIRE, which toggle start and
     * stop.
     */
    private static final int KEY_BACK_CODE = -50;
    /**
     * drawFrame tests these as bits: bit 1 redraws the time row and bit 2 redraws the lap row.
     * MODE_RESET (7) sets both bits and is also compared exactly to trigger the full-screen
     * redraw.
     */
    private static final int MODE_UPDATE = 1;
    private static final int MODE_LAP = 2;
    private static final int MODE_RESET = 7;
    private static final int MODE_STOPPED = 2;
    private static final int MODE_STARTED = 1;
    private static final int MODE_SPLASH = 3;
    private static final int MODE_IDLE = 1;
    private static final String EMPTY_LABEL = "";
    
    private boolean useRoundedRects = true;
    private Thread ticker;
    /**
     * elapsedMillis is the displayed time, startMillis is when the current run began, and
     * accumulatedMillis is the total of earlier runs. lapMillis holds the elapsed time at the last
     * lap, with 0 meaning that no lap has been recorded.
     */
    private long elapsedMillis, startMillis, accumulatedMillis, lapMillis;
    private boolean running;
    /**
     * The buffer is sized from the canvas at construction and never resized; all drawing targets
     * it.
     */
    private Image buffer = Image.createImage(getWidth(), getHeight());
    private Font digitFont, lapFont, centisecondFont, hintFont;
    private int timeWidth, digitHeight, centisecondWidth, centisecondHeight, panelWidth, panelHeight, boxWidth, boxHeight,
            textX, labelSpacing, timeY, hintY;
    public static int launchCount;
    
    
    public StopwatchCanvas() {
        // Field initializers have already set useRoundedRects to true, so this first full frame
        // always uses rounded boxes; the call also selects the fonts and the layout.
        drawFrame(buffer.getGraphics(), MODE_RESET);
        try {
            useRoundedRects = true;
            // If the property is undefined, getProperty returns null and compareTo throws; the
            // catch then leaves rounded boxes on.
            if (System.getProperty(decode("")).compareTo(decode("")) == 0) {
                useRoundedRects = false;
            }
        } catch (Exception ex) {}
    }
    
    
    public void paint(Graphics g) {
        // This shares the monitor with refresh, so the screen never receives a half-drawn buffer.
        synchronized (this) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void drawFrame(Graphics gr, int mode) {
        // The font and layout fields are computed only once, on the first call, because the fonts
        // stay non-null afterwards.
        if ((digitFont == null) || (lapFont == null) || (centisecondFont == null) || (hintFont == null)) {
            /* Candidate font sizes per row: time, lap, centisecond and hint font.
             * The first row whose layout fits the screen is kept. */
            
            final int[][] fonts = new int[][] {
                    {Font.SIZE_LARGE, Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM},
                    {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL},
                    {Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL},
                    {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL}};
            for (int i = 0; i < fonts.length; i++) {
                digitFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fonts[i][0]);
                lapFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fonts[i][1]);
                centisecondFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fonts[i][2]);
                hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fonts[i][3]);
                timeWidth = digitFont.stringWidth(decode("")) + 2;
                digitHeight = digitFont.getHeight();
                centisecondWidth = centisecondFont.stringWidth(decode(""));
                centisecondHeight = centisecondFont.getHeight();
                panelHeight = 1 + digitFont.getHeight() + lapFont.getHeight();
                panelWidth = Math.max(timeWidth + centisecondWidth, hintFont
                        .stringWidth(decode(""))) + 2;
                boxHeight = panelHeight + 6 + 3 * hintFont.getHeight();
                boxWidth = panelWidth + 1;
                // The loop stops at the first row that fits the screen; if no row fits, the values
                // from the last (all-small) row are kept.
                if ((boxHeight <= getHeight()) && (boxWidth <= getWidth())) {
                    break;
                }
            }
            // This pads the box beyond the panel, clamped to the screen. Example: width 240,
            // boxWidth 100, panelWidth 99 gives min(50, 60) = 50, so 99 + 50 = 149; max(100, 149)
            // = 149; min(240, 149) = 149.
            boxWidth = Math.min(getWidth(), Math.max(boxWidth, panelWidth
                    + Math.min(boxWidth / 2, getWidth() / 4)));
            // The same padding is applied to the height. Example: height 320, boxHeight 90,
            // panelHeight 40 gives min(60, 80) = 60, so 40 + 60 = 100, and the result is 100.
            boxHeight = Math.min(getHeight(), Math.max(boxHeight, panelHeight
                    + Math.min(2 * boxHeight / 3, getHeight() / 4)));
            labelSpacing = digitFont.stringWidth(decode(""));
            // This centers the panel on the screen, then centers the time and centisecond text
            // within the panel. Example: width 240, panel 120, text 100 gives 60 + 10 = 70.
            textX = ((getWidth() - panelWidth) >> 1)
                    + ((panelWidth - (timeWidth + centisecondWidth)) >> 1);
            // The time row starts below a 3-pixel margin and one hint line. Because panelHeight is
            // the two font heights plus 1, the centering term is 1 >> 1 = 0.
            timeY = 3 + hintFont.getHeight()
                    + ((panelHeight - (digitFont.getHeight() + lapFont.getHeight())) >> 1);
            hintY = timeY + digitHeight;
        }
        // panel backgrounds are cleared separately unless the whole screen is redrawn
        boolean clearPanels = true;
        // The corner arc is one eighth of the smaller screen side, and the panels use half of
        // that; for example, 240x320 gives 30 and 15.
        int cornerArcSize = Math.min(getWidth(), getHeight()) / 8;

        /******** draw titles ********/
        if (mode == MODE_RESET) {
            clearPanels = false;
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, getWidth(), getHeight());
            
            /******** draw the title box ********/
            gr.setColor(0);
            fillBox(gr, (getWidth() - boxWidth) >> 1, 0, boxWidth, boxHeight, cornerArcSize, cornerArcSize);
            gr.setColor(0xFFFFFF);
            gr.setFont(hintFont);
            // The three labels are placed labelSpacing pixels apart along the top margin.
            gr.drawString(decode(""), textX, 3, Graphics.LEFT | Graphics.TOP);
            gr.drawString(decode(""), textX + labelSpacing, 3, Graphics.LEFT | Graphics.TOP);
            gr.drawString(decode(""), textX + 2 * labelSpacing, 3, Graphics.LEFT | Graphics.TOP);
            // The last hint line is bottom-anchored 3 pixels above the box edge, and the line
            // above it is baseline-anchored one hint-font height higher.
            gr.drawString(decode(""), getWidth() / 2, boxHeight - 3,
                    Graphics.HCENTER | Graphics.BOTTOM);
            gr.drawString(decode(""), getWidth() / 2, boxHeight - 3 - hintFont.getHeight(),
                    Graphics.HCENTER | Graphics.BASELINE);

            /******** clear the time panel ********/
            gr.setColor(0xFFFFFF);
            // This clears the panel region inside the black title box so the time and lap rows
            // draw on white.
            fillBox(gr, (getWidth() - panelWidth) >> 1, timeY, panelWidth, panelHeight, cornerArcSize >> 1,
                    cornerArcSize >> 1);
        }

        /******** draw the lap time ********/
        if ((mode & MODE_LAP) != 0) {

            if (clearPanels) {
                gr.setColor(0xFFFFFF);
                fillBox(gr, (getWidth() - panelWidth) >> 1, hintY, panelWidth, lapFont.getHeight(),
                        cornerArcSize >> 1, cornerArcSize >> 1);
            }
            gr.setColor(0);
            // A lapMillis of 0 means no lap yet, so a centered hint string is drawn instead of a
            // time.
            if (lapMillis == 0) {
                gr.setFont(hintFont);
                gr.drawString(decode(""), getWidth() / 2, hintY + lapFont.getBaselinePosition(),
                        Graphics.HCENTER | Graphics.BASELINE);
            } else {
                gr.setFont(lapFont);
                // Whole seconds come from formatTime, and the centiseconds go to the right in the
                // smaller font. Example: 83456 ms gives "00:01:23" and (83456 / 10) % 100 = 45.
                gr.drawString(formatTime(lapMillis), textX, hintY + lapFont.getBaselinePosition(), Graphics.LEFT
                        | Graphics.BASELINE);
                gr.setFont(centisecondFont);
                gr.drawString(EMPTY_LABEL + twoDigits((lapMillis / 10) % 100), textX
                        + timeWidth, hintY + lapFont.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
            }
        }
        
        /******** draw the running time ********/
        if ((mode & MODE_UPDATE) == 0) {
            // A MODE_LAP-only call stops here, so a lap press leaves the running time row
            // untouched.
            return;
        }
        if (clearPanels) {
            gr.setColor(0xFFFFFF);
            fillBox(gr, (getWidth() - panelWidth) >> 1, timeY, panelWidth, digitFont.getHeight(), cornerArcSize >> 1,
                    cornerArcSize >> 1);
        }
        gr.setColor(0);
        gr.setFont(digitFont);
        gr.drawString(formatTime(elapsedMillis), textX, timeY + digitFont.getBaselinePosition(), Graphics.LEFT
                | Graphics.BASELINE);
        gr.setFont(centisecondFont);
        gr.drawString(EMPTY_LABEL + twoDigits((elapsedMillis / 10) % 100), textX + timeWidth,
                timeY + digitFont.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
    }

    public void keyPressed(int keyCode) {
        // getGameAction maps device keys to game actions, so a fire or direction key works on any
        // keypad layout.
        int keyAction = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM1 || keyCode == KEY_BACK_CODE
                || (keyAction == Canvas.FIRE)) {
            if (running) {
                stop();
            } else {
                start();
            }
        } else if (keyCode == Canvas.KEY_NUM0 || keyAction == Canvas.LEFT
                || keyAction == Canvas.RIGHT || keyAction == Canvas.UP || keyAction == Canvas.DOWN) {
            if (running) {

                // The lap copies the last value the ticker computed rather than reading the clock
                // again.
                lapMillis = elapsedMillis;

                refresh(MODE_LAP);
                repaint();

                // Forces the pending paint to finish before the key handler returns.
                serviceRepaints();
            }
        }
    }

    private void refresh(int mode) {
        synchronized (this) {
            // The monitor keeps the ticker thread and the UI thread from drawing into the buffer
            // at the same time, and blocks paint during a draw.
            drawFrame(buffer.getGraphics(), mode);
        }
    }

    public void run() {
        try {
            for (;;) {
                if (running) {
                    // The elapsed time is the current run plus earlier runs. Example: 5000 ms
                    // accumulated plus a run started 1200 ms ago gives 6200.
                    elapsedMillis = System.currentTimeMillis() - startMillis + accumulatedMillis;

                    /******** refresh stopwatch time string ********/
                    refresh(MODE_UPDATE);
                    repaint(textX, timeY, textX + timeWidth + centisecondWidth, centisecondHeight + digitHeight);
                } else {
                    // stop() only clears the flag; the thread notices it here, drops its reference
                    // and ends.
                    ticker = null;
                    return;
                }
                // Waits 3 ms between updates; an interrupt ends the loop through the catch.
                Thread.sleep(3);
            }
        } catch (InterruptedException ex) {}
    }
    
    public void start() {
        boolean flag = Stopwatch.checkFlag;
        // startMillis is reset on each start, so time spent stopped is never counted; earlier runs
        // live in accumulatedMillis.
        startMillis = System.currentTimeMillis();
        running = true;
        // start timer thread
        ticker = new Thread(this);
        ticker.start();
        refresh(MODE_UPDATE);
        repaint();
        serviceRepaints();
        if (launchCount != 0)
        	Stopwatch.checkFlag = !flag;
    }
    
    public void stop() {
        running = false;
        // Adds the length of the run that just ended, so a later start resumes from the total.
        accumulatedMillis += System.currentTimeMillis() - startMillis;
        refresh(MODE_UPDATE);
        repaint();
        serviceRepaints();
    }
    
    public void reset() {
        accumulatedMillis = 0;
        elapsedMillis = 0;
        // running is left unchanged here; if the watch is running, the ticker keeps counting from
        // this new start with nothing accumulated.
        startMillis = System.currentTimeMillis();
        lapMillis = 0;
        // The full redraw shows the lap hint, because lapMillis is now 0.
        refresh(MODE_RESET);
        repaint();
        serviceRepaints();
    }
    
    protected void showNotify() {
        // Redraws the whole frame each time the canvas is shown again after the menu or an alert.
        refresh(MODE_RESET);
        repaint();
        serviceRepaints();
    }
    
    /*
     * Format milliseconds as a string formatted HH:MM:SS.
     */
    private String formatTime(long time) {
        // Integer division drops the milliseconds, and hours are kept modulo 100, so the display
        // wraps after 99 hours. Example: 3,725,000 ms gives 3725 s, then 5 s, 62 min, 2 min and 1
        // h, so "01:02:05".
        time /= 1000;
        long seconds = time % 60;
        time /= 60;
        long minutes = time % 60;
        time /= 60;
        long hours = time % 100;

        return (new StringBuffer()).append(twoDigits(hours)).append(':').append(twoDigits(minutes)).append(':')
                .append(twoDigits(seconds)).toString();
    }
    
    /*
     * Prepends the padding prefix to single-digit values. Used to print
     * parts of the time display.
     */
    private String twoDigits(long arg) {
        String result = String.valueOf(arg);
        // Only one-digit values are padded; the callers pass values modulo 60 or 100, so two
        // digits are enough.
        if (result.length() == 1) {
            result = (new StringBuffer()).append('0').append(result).toString();
        }
        return result;
    }
    
    /*
     * Uses rounded rectangles unless they were disabled in the constructor.
     */
    private void fillBox(Graphics gr, int fillShiftX, int fillShiftY, int fillWidth, int fillHeight,
            int arcWidth, int arcHeight) {
        // When useRoundedRects is false, the arc arguments are ignored and a square-cornered box
        // is drawn.
        if (useRoundedRects) {
            gr.fillRoundRect(fillShiftX, fillShiftY, fillWidth, fillHeight, arcWidth, arcHeight);
        } else {
            gr.fillRect(fillShiftX, fillShiftY, fillWidth, fillHeight);
        }
    }
    
    // Reverses the XOR mask of the stored strings.
	private static String decode(String s) {
        char[] classBytes = s.toCharArray();
        final int classLen = classBytes.length;
        int i = 0;
        while (i < classLen) {
            int key;
            // The keys cycle by position modulo 5, as in the MIDlet's decode but with different
            // values; for example, index 3 is XORed with 64.
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 90;
                    break;
            }
            classBytes[i] = (char) (classBytes[i] ^ key);
            i++;
        }
        return new String(classBytes);
    }
	
}
