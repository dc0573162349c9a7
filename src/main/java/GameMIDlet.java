/*
 * Runs the application: the MIDlet constructor puts a TextBox canvas on the display, requests the
 * logo screen and starts a thread on run. Each frame, run first lets switchScreen install any
 * requested screen, then repaints and waits for painting to finish, then sleeps out the rest of
 * the frame time. A screen change takes two steps: setState only records the state and disables
 * input and drawing, and switchScreen builds the new screen once TextBox.isPending() reports true.
 * The sound helpers act on the shared player only while soundEnabled is true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {

    public final static int STATE_LOGO = 1;
    public final static int STATE_CONFIG = 2;

    public final static int STATE_GAME = 6;
    public final static int STATE_TITLE = 7;

    public static Display display;
    // GAME CONTROL VARIABLES
    public static boolean exitRequested = false;

    public static boolean soundEnabled = true;
    public static MidiPlayer sound;

    /**
     * 0 means no change is requested; the next switchScreen handles any other value.
     */
    public static int pendingState = 0;

    public TextBox canvas;

    // MEMBER CONSTRUCTORS
    public GameMIDlet() {
        System.out.println("Total Memory = "
                + Runtime.getRuntime().totalMemory() / 1024 + "(K byte)");
        canvas = new TextBox();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        setState(STATE_LOGO);
        (new Thread(this)).start();
    }

    // SYSTEM MIDLET - CONTROLLER METHODS
    public final void startApp() {
        System.out.println("App Start Free Memory = "
                + Runtime.getRuntime().freeMemory() / 1024 + "(K byte)");
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        System.out.println("App End Free Memory = "
                + Runtime.getRuntime().freeMemory() / 1024 + "(K byte)");
        // This also ends the run loop when the platform destroys the MIDlet.
        exitRequested = true;
        notifyDestroyed();
    }

    // SYSTEM MIDLET - IMPLEMENTED METHODS

    public final void run() {
        // MAIN GAME-LOOP
        try {
            while (!exitRequested) {

                //*******{ FRAME-RATE COMPENSATION }*********

                long start = System.currentTimeMillis();

                // UPDATE MODULES
                switchScreen();
                // DRAW SCREEN
                canvas.repaint();
                // serviceRepaints blocks until the paint finishes, so the frame time measured
                // below includes drawing.
                canvas.serviceRepaints();

                // IDLE (FRAME-RATE COMPENSATION)

                long handicap = System.currentTimeMillis() - start;

                // A frame that took 12 ms sleeps 18 ms more. One that took 30 ms or longer still
                // sleeps 1 ms, so other threads get time.
                if (handicap < BaseScreen.frameDelayMs) {
                    Thread.sleep(BaseScreen.frameDelayMs - handicap);
                }
                else {
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception E) {
            // Any exception ends the loop, and destroyApp(true) then runs.
            E.printStackTrace();
        }
        destroyApp(true);
    }

    // GAMEMODE CHANGE - HANDLER
    public final static void setState(int state) {
        BaseScreen.inputEnabled = false;
        BaseScreen.drawEnabled = false;
        pendingState = state;
        TextBox.reset();
    }

    private final static void switchScreen() {
        if (pendingState != 0 && TextBox.isPending()) {
            // The old screen is dropped before the garbage collector is asked to run, so its
            // images can be freed before the next screen loads its own.
            TextBox.currentScreen = null;
            try {
                System.gc();
                Thread.sleep(1);
            }
            catch (InterruptedException E) {
                E.printStackTrace();
            }
            switch (pendingState) {
                case STATE_LOGO:
                    TextBox.currentScreen = new LogoScreen();
                    break;
                case STATE_CONFIG:
                    TextBox.currentScreen = new Config();
                    break;
                case STATE_GAME:
                    TextBox.currentScreen = new GameScreen();
                    break;
                case STATE_TITLE:
                    TextBox.currentScreen = new TitleScene();
                    break;
                // An unknown state leaves no current screen.
                default:
                    TextBox.currentScreen = null;
                    break;
            }
            // The request is cleared before input comes back, so a key's new request is kept.
            pendingState = 0;
            TextBox.activate();
            BaseScreen.inputEnabled = true;
            BaseScreen.drawEnabled = true;
            System.gc();
            try {
                Thread.sleep(1);
            }
            catch (Exception E) {
            }
        }
    }

    public final static void startSound() {
        if (!soundEnabled) return;
        sound.start();
    }

    public final static void stopSound() {
        if (!soundEnabled) return;
        sound.stop();
    }

    public final static void playSound(int effect) {
        if (!soundEnabled) return;
        sound.play(effect);
    }

}
