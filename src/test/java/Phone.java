import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet under MicroEmulator's Headless launcher, presses keys on its Canvas and
 * reads its state and painted pixels.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r on the display's event thread, between two frames, and waits for it. */
    static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        GameMIDlet.display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            assertTrue("event thread", done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, returning once a frame has taken the press. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        onEventThread(() -> { });
        waitFor("a frame to take key " + keyCode, () -> TextBox.pressedKeys == 0);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    /** Holds a key down until done is true. */
    static void holdUntil(int keyCode, BooleanSupplier done) {
        display().keyPressed(keyCode);
        waitFor("key " + keyCode + " to take effect", done);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    static BaseScreen screen() {
        return TextBox.currentScreen;
    }

    static void waitForScreen(Class<?> type) {
        waitFor(type.getName(), () -> type.isInstance(screen()) && !TextBox.isPending());
    }

    /** The main menu, from the logos or from wherever the last test left the game. */
    static void toMenu() {
        if (screen() instanceof GameScreen) {
            // A confirm that the script has not taken yet would carry over into the next game.
            waitFor("the script to take the last confirm", () -> !ScriptPlayer.waiting);
            onEventThread(() -> GameMIDlet.setState(GameMIDlet.STATE_CONFIG));
        }
        waitFor("the menu", () -> {
            if (screen() instanceof LogoScreen && !TextBox.isPending()) press('5');
            return screen() instanceof Config && !TextBox.isPending();
        });
    }

    /** Chooses main menu item i: 0 新游戏, 1 继续游戏, 2 帮助, 3 关于, 4 退出. */
    static void menu(int item) {
        toMenu();
        while ((Integer) get(screen(), "menuIndex") != item) press(RIGHT);
        press(FIRE);
    }

    /** A private field of the game's, read as the game holds it. */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a private field of the game's. */
    static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static ScriptPlayer story() {
        return (ScriptPlayer) get(screen(), "gameState");
    }

    /** Waits until the dialogue line that starts with text is shown whole, then confirms it. */
    static void line(String text) {
        waitFor("line " + text, () -> {
            if (!(screen() instanceof GameScreen)) return false;
            String shown = story().nameText;
            // textLength is 0 until a frame has painted the line, and confirm is ignored until then.
            return shown != null && shown.startsWith(text) && (Integer) get(screen(), "textLength") == shown.length()
                    && (Integer) get(screen(), "textScroll") + 1 >= shown.length();
        });
        press(FIRE);
    }

    /** Runs a script of the test data in the running game, from its first instruction. */
    static void runScript(int id) {
        // A confirm that the script has not taken yet would pass the new script's first wait.
        waitFor("the script to take the last confirm", () -> !ScriptPlayer.waiting);
        onEventThread(() -> {
            story().loadScript(id);
            ScriptPlayer.phase = 1;
        });
    }

    /** The colour that the current screen paints at (x, y). */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        onEventThread(() -> screen().render(image.getGraphics()));
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
