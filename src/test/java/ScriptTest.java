/*
 * Runs small test scripts through a ScriptPlayer stepped by hand with execute, while the game
 * waits in its main menu, where each test goes first. Each test checks flags, pc, feeling and
 * object slots after single steps. Static fields such as eventFlags, switches, waiting, halted and
 * ended are shared with the running game, so each test sets the ones it reads. The last three
 * tests play inside the game and press keys on the canvas to check the investigate phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interpreter's branches that the story does not take, run from small scripts among the test
 * data while the game waits in its main menu, and the investigate phase's rules in the game.
 */
public class ScriptTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void toMenu() {
        Phone.toMenu();
    }

    /**
     * Each test builds its own ScriptPlayer, while the pc it runs from is static and read through
     * ScriptPlayer.getPc.
     */
    private static ScriptPlayer load(int id) {
        ScriptPlayer script = new ScriptPlayer();
        script.loadScript(id);
        return script;
    }

    private static void step(ScriptPlayer script) {
        // Runs one instruction from the current pc. An instruction that has not finished leaves
        // the pc where it was, as the repeat and fade tests rely on.
        script.execute(ScriptPlayer.getPc());
    }

    private static void runToEnd(ScriptPlayer script) {
        // ended is static and may still be true from an earlier script, so it is cleared before
        // the loop.
        ScriptPlayer.ended = false;
        while (!ScriptPlayer.ended) step(script);
    }

    @Test
    public void conditionsRunOrSkipTheNextInstruction() {
        // With every condition met, each guarded instruction runs and sets one of flags 21 to 24;
        // with none met, all four are skipped and the flags stay false.
        boolean[][] cases = {{true, true}, {false, false}};
        for (boolean[] c : cases) {
            boolean on = c[0];
            ScriptPlayer script = load(100);
            // The flags are cleared first so that a set flag can only come from this run.
            for (int flag = 21; flag <= 24; flag++) ScriptPlayer.eventFlags[flag] = false;
            ScriptPlayer.eventFlags[20] = on;  // 0/5 runs when the flag is set
            // 4 and 3 sit on either side of the above-3 test.
            script.feelingLevel = on ? 4 : 3;  // 0/6 runs when feeling is above 3
            ScriptPlayer.switches[5] = on;     // 0/7 runs when the switch is on
            ScriptPlayer.switches[6] = !on;    // 0/8 runs when the switch is off
            runToEnd(script);
            for (int flag = 21; flag <= 24; flag++) assertEquals("flag " + flag, on, ScriptPlayer.eventFlags[flag]);
        }
    }

    @Test
    public void haltAndSelfRepeat() {
        ScriptPlayer script = load(101);
        // halted is cleared so that the first step alone has to set it.
        ScriptPlayer.halted = false;
        step(script);
        assertTrue(ScriptPlayer.halted);
        // Two more steps leave the pc resting at 2, the instruction that repeats itself.
        step(script);
        step(script);
        assertEquals(2, ScriptPlayer.getPc());
    }

    @Test
    public void repeatRunsForItsCountThenWaitHoldsUntilWaiting() {
        ScriptPlayer script = load(102);
        // The repeat holds the pc at 0 with stepDone false for three calls, and the fourth call
        // finishes it.
        for (int call = 0; call < 3; call++) {
            step(script);
            assertEquals(0, ScriptPlayer.getPc());
            assertFalse(BaseScreen.stepDone);
        }
        step(script);
        assertTrue(BaseScreen.stepDone);
        // With waiting false, two steps leave the pc at 3, where the wait holds. Setting waiting
        // lets the next step pass on to 5, and the wait clears waiting again.
        ScriptPlayer.waiting = false;
        step(script);
        step(script);
        assertEquals(3, ScriptPlayer.getPc());
        ScriptPlayer.waiting = true;
        step(script);
        assertEquals(5, ScriptPlayer.getPc());
        assertFalse(ScriptPlayer.waiting);
    }

    @Test
    public void feelingIsClampedToNine() {
        ScriptPlayer script = load(103);
        int[] levels = {5, 9, 0, 9}; // +5, +7, -12, =10
        for (int level : levels) {
            // Trace from 0: 0+5 gives 5; 5+7 gives 12, clamped to 9; 9-12 goes below 0 and clamps
            // to 0; setting 10 clamps to 9.
            step(script);
            assertEquals(level, script.feelingLevel);
        }
    }

    @Test
    public void objectSlotTakesUnsignedPositionAndClears() {
        ScriptPlayer script = load(104);
        step(script);
        // 200 is above 127, so it would come out negative if the position byte were read signed.
        assertEquals(200, script.objects[2].x);
        assertEquals(100, script.objects[2].y);
        step(script);
        // The second instruction clears the slot back to null.
        assertNull(script.objects[2]);
    }

    @Test
    public void pointerBoxesAreReadUnsigned() {
        CollisionSprite pointer = new CollisionSprite("/pointer/pointer.png", "/pointer/pointerb.png", "/pointer/wide.cld");
        CollisionSprite object = new CollisionSprite("/obj/01.png", "/obj/20.cld");
        object.setPosition(150, 150); // inside the pointer's 200 x 200 box
        // The 200 x 200 box would be negative if its size bytes were read signed, so the hit at
        // 150 shows they are unsigned.
        assertTrue(CollisionSprite.collides(pointer, object));
    }

    @Test
    public void cancelOrConfirmWithADirectionHeldLeavesInvestigation() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.runScript(107);
        Phone.waitFor("free mode in scene 09", () -> ScriptPlayer.phase == 2 && Phone.story().sceneId == 9);
        // Both cancel and FIRE are tried, each from a fresh pointer opened with key 2.
        for (int key : new int[] {Phone.SOFT_LEFT, Phone.FIRE}) {
            Phone.press('2');
            Phone.waitFor("the pointer", () -> ScriptPlayer.phase == 3 && Phone.get(Phone.screen(), "pointerSprite") != null);
            RuntimeException[] thrown = new RuntimeException[1];
            // Keys and the update run together on the event thread, so this one update sees UP and
            // the other key held in the same frame. An exception is caught and asserted
            // afterwards, because one thrown inside the runnable would skip the latch and show
            // only as an event-thread timeout.
            Phone.onEventThread(() -> {
                TextBox.canvas.keyPressed(Phone.UP);
                TextBox.canvas.keyPressed(key);
                try {
                    Phone.screen().update();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
                TextBox.canvas.keyReleased(key);
                TextBox.canvas.keyReleased(Phone.UP);
            });
            assertNull("key " + key, thrown[0]);
            // Either key must bring the game back to free mode, phase 2, with no script loaded.
            Phone.waitFor("free mode", () -> ScriptPlayer.phase == 2 && !ScriptPlayer.scriptLoaded);
        }
    }

    @Test
    public void theMenuKeyInTheFrameAScriptEndsLeavesFreeMode() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.runScript(110);
        // Both updates run in one go on the event thread, so the menu key is held exactly in the
        // frame where script 110 ends, and the phase is checked afterwards.
        Phone.onEventThread(() -> {
            Phone.screen().update(); // 1/3
            TextBox.canvas.keyPressed(Phone.SOFT_LEFT);
            Phone.screen().update(); // 0/0
            TextBox.canvas.keyReleased(Phone.SOFT_LEFT);
        });
        assertEquals(2, ScriptPlayer.phase);
    }

    /** Scene 09: regions that touch the pointer's box on an edge, and one that overlaps it locked. */
    @Test
    public void investigateOpensTheFirstOverlappingUnlockedObject() {
        Phone.menu(0);
        Phone.line("暴风雨之夜");
        Phone.runScript(107);
        Phone.waitFor("free mode in scene 09", () -> ScriptPlayer.phase == 2 && Phone.story().sceneId == 9);
        // required flag 30, blocked flag 31, required switch 7, blocked switch 8; the last is open
        int[][] locks = {{1, 0, 1, 0, 303}, {0, 0, 1, 0, 304}, {1, 1, 1, 0, 304}, {1, 0, 0, 0, 304}, {1, 0, 1, 1, 304}};
        // In the first row every lock is met, so the locked overlapping region runs and sets flag
        // 303. Each later row breaks exactly one lock, so the press falls through to the last,
        // open region and flag 304. Regions that only touch the box on an edge set none of the
        // other flags.
        for (int[] lock : locks) {
            ScriptPlayer.eventFlags[30] = lock[0] == 1;
            ScriptPlayer.eventFlags[31] = lock[1] == 1;
            ScriptPlayer.switches[7] = lock[2] == 1;
            ScriptPlayer.switches[8] = lock[3] == 1;
            // Flags 300 to 304 are cleared so that each pass sees only what its own press sets.
            for (int flag = 300; flag < 305; flag++) ScriptPlayer.eventFlags[flag] = false;
            Phone.press('2');
            Phone.waitFor("the pointer", () -> ScriptPlayer.phase == 3 && Phone.get(Phone.screen(), "pointerSprite") != null);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the object's script", () -> ScriptPlayer.phase == 2 && !ScriptPlayer.scriptLoaded);
            for (int flag = 300; flag < 305; flag++) assertEquals("flag " + flag, flag == lock[4], ScriptPlayer.eventFlags[flag]);
        }
    }
}
