/*
 * Base class for game screens, holding static state that all screens share: screen size and
 * origin, frame timing, enable flags and the font. Subclasses supply onEnter, onLeave, update and
 * render. The key queries read the pressed, held and released bit masks kept by TextBox, and they
 * answer false while inputEnabled is off, which GameMIDlet arranges during a screen change. The
 * helpers clear the screen, measure text, split text into pages of lines and zero-pad numbers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Log {
    // CLASS CONSTRUCTOR
    public BaseScreen() {
    }

    // PUBLIC CLASS ATTRIBUTES

    public static int originX = 0;
    public static int originY;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Evaluated once at class load while originY is still 0, giving 0 + 480 / 3 = 160.
     */
    public static int centerX = originY + 480 / 3;
    /**
     * The GameMIDlet loop sleeps out the rest of this many milliseconds each frame, so 30 ms gives
     * about 33 frames per second.
     */
    public static int frameDelayMs = 30; // target frame time in ms
    /**
     * GameMIDlet.setState clears this and switchScreen sets it again once the new screen exists,
     * so the key queries report nothing while a change is pending.
     */
    public static boolean inputEnabled = true;
    public static boolean drawEnabled = true;
    public static boolean pauseEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean stepDone = false;

    // Frame Control Variables
    public static int frameCount = 1;
    /**
     * Taken from TextRenderer.font when this class is initialised, so both name the same Font
     * object. stringWidth here gives the full width, while TextRenderer.getTextWidth subtracts
     * one.
     */
    public static Font font = TextRenderer.font;

    // INHERITABLE ABSTRACTS

    public abstract void onEnter();

    public abstract void onLeave();

    public abstract void update();

    public abstract void render(Graphics g);

    // PUBLIC INTERFACE METHODS

    public static void advanceFrame() {
        frameCount++;
    }

    /**
     * A mask with several bits set is true if any one of them is pressed, since only a non-zero
     * AND is tested.
     */
    public static boolean isPressed(int keyCode) {
        if (!inputEnabled) return false;
        if ((TextBox.pressedKeys & keyCode) != 0)
            return true;
        return false;
    }

    public static boolean wasHeld(int keyCode) {
        if (!inputEnabled) return false;
        if ((TextBox.heldKeys & keyCode) != 0)
            return true;
        return false;
    }

    public static boolean isKeyReleased(int keyCode) {
        if (!inputEnabled) return false;
        if ((TextBox.releasedKeys & keyCode) != 0)
            return true;
        return false;
    }

    public static void clipScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void clearScreen(Graphics g, int color) {
        // The clip is reset first, so the fill covers the whole screen even if an earlier draw
        // left a smaller clip.
        clipScreen(g);
        fillScreen(g, color);
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    // left to right !!
    // splits text into pages ('|' starts a new page) of lines fitting width and height
    public static String[][] wrapText(String text, int width, int height,
                                      int interline) {
        Vector lines = new Vector();
        Vector pages = new Vector();
        int i = 0, j = 0, lineWidth = 0, pageHeight = 0;
        StringBuffer currentString = new StringBuffer();
        // Each pass of this loop builds one page. A line is started only while one more font
        // height still fits, and pageHeight then grows by the font height plus interline. For
        // height 30, font height 12 and interline 2: 0 + 12 fits (pageHeight 14), 14 + 12 = 26
        // fits (28), and 28 + 12 = 40 does not, so a page holds two lines.
        while (i < text.length()) {
            pageHeight = 0;
            while (i < text.length() &&
                    pageHeight + font.getHeight() <= height) {
                lineWidth = 0;
                pageHeight += font.getHeight() + interline;
                // Characters are added one at a time while their summed widths stay within width,
                // so a line can break at any character, not only at word ends.
                while (i < text.length() &&
                        lineWidth
                                + font.stringWidth(text.substring(i, i + 1)) <=
                                width) {
                    // A '|' closes the current line and the current page, and the next character
                    // goes onto a fresh page.
                    if (text.substring(i, i + 1).equals("|")) {
                        lines.addElement(currentString.toString());
                        currentString = new StringBuffer();
                        pages.addElement(lines);
                        lines = new Vector();
                        i++;
                        continue;
                    }
                    else if (text.substring(i, i + 1).equals("\n")) {
                        // A newline ends the line early and is not copied into it.
                        i++;
                        break;
                    }
                    lineWidth += font.stringWidth(text.substring(i, i + 1));
                    currentString.append(text.substring(i, i + 1));
                    i++;
                }
                lines.addElement(currentString.toString());
                currentString = new StringBuffer();
            }
            pages.addElement(lines);
            lines = new Vector();
        }
        String[][] result = new String[pages.size()][];
        for (i = 0; i < pages.size(); i++) {
            result[i] = new String[((Vector) pages.elementAt(i)).size()];
            for (j = 0; j < result[i].length; j++) {
                result[i][j] = (String) ((Vector) pages.elementAt(i)).elementAt(j);
            }
        }
        return result;
    }

    /**
     * Prefixes zeros up to length characters, so padNumber(7, 3) gives "007". A number that is
     * already length characters or longer comes back unchanged.
     */
    public static String padNumber(int num, int length) {
        String zeroNum = "";
        int numLength = String.valueOf(num).length();

        for (int a = 0; a < length - numLength; a++) {
            zeroNum = new StringBuffer(zeroNum).append("0").toString();
        }
        return new StringBuffer(zeroNum).append(num).toString();
    }

}
