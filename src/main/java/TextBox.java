import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen Canvas: hosts the current screen, keeps the key masks and places the
 * text box.
 */
public final class TextBox extends Canvas {

    public static TextBox canvas;
    public static BaseScreen currentScreen = null;

    // Key masks: bit n is digit key n, 0x1000 up, 0x2000 down, 0x4000 left, 0x8000 right,
    // 0x10000 left soft key, 0x20000 right soft key, 0x40000 fire.
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    public static int releasedKeys = 0;

    private static boolean pending = false;

    // Text box placement chosen by a scene: 0 top, 1 middle, 2 bottom, 3 left, -1 none.
    public static String currentText = "";
    private static int layout = -1;

    public TextBox() {
        setFullScreenMode(true);
        canvas = this;
    }

    // Each pass updates the current screen, then paints it; a press counts for one frame.
    protected void paint(Graphics g) {
        BaseScreen screen = currentScreen;
        if (screen != null) {
            if (BaseScreen.updateEnabled) screen.update();
            if (BaseScreen.drawEnabled) screen.render(g);
        }
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected void keyPressed(int keyCode) {
        pressedKeys |= keyMask(keyCode);
        heldKeys |= keyMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyMask(keyCode);
        releasedKeys |= keyMask(keyCode);
    }

    private static int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
        switch (keyCode) {
            case -1: return 0x1000;
            case -2: return 0x2000;
            case -3: return 0x4000;
            case -4: return 0x8000;
            case -6: return 0x10000;
            case -7: return 0x20000;
            case -5: return 0x40000;
            default: return 0;
        }
    }

    protected void hideNotify() {
        if (currentScreen instanceof GameScreen) ((GameScreen) currentScreen).saveVolume();
    }

    protected void showNotify() {
        if (currentScreen instanceof GameScreen) ((GameScreen) currentScreen).restoreVolume();
    }

    // SCREEN SWITCH

    public static void reset() {
        if (currentScreen != null) currentScreen.onLeave();
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        pending = true;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void activate() {
        pending = false;
        if (currentScreen != null) currentScreen.onEnter();
    }

    // TEXT BOX PLACEMENT

    public static void layoutTop() {
        layout = 0;
    }

    public static void layoutMiddle() {
        layout = 1;
    }

    public static void layoutBottom() {
        layout = 2;
    }

    public static void layoutLeft() {
        layout = 3;
    }

    public static boolean isTopReady() {
        return layout == 0;
    }

    public static boolean isMiddleReady() {
        return layout == 1;
    }

    public static boolean isBottomReady() {
        return layout == 2;
    }

    public static boolean isLeftReady() {
        return layout == 3;
    }

    public static void clear() {
        layout = -1;
        currentText = "";
    }
}
