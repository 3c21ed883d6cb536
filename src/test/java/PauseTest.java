import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    static long clock(int car) {
        return (Long) Phone.get(((Object[]) Phone.get("MainCanvas", "coches"))[car], "elapsedMillis");
    }

    static void pause() throws Exception {
        Phone.press(Phone.SOFT_LEFT, "pause", () -> Phone.screen() == 7);
        Phone.menu(27);
    }

    /** The phone hides the game, for a call say. */
    static void hide() throws Exception {
        Object canvas = Phone.get("cMIDlet", "screen");
        // hideNotify is invoked directly on the MIDlet's screen, as the platform would do when the
        // game is hidden.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
    }

    @Test
    public void resumeLeavesThePauseOutHelpReturnsAndExitGoesToTheTitle() throws Exception {
        Phone.toMainMenu();
        hide();
        Phone.frames(3);
        assertEquals("no race to pause", 4, Phone.screen());
        Phone.toRace(2, 1);
        Phone.waitFor("the clocks run", () -> clock(0) > 500 && clock(1) > 500, 30000);
        pause();
        long before = clock(0), computer = clock(1);
        // The pause lasts 1.5 s against a 700 ms bound, so a clock that kept running would gain
        // about 1500 ms and fail the check.
        Thread.sleep(1500);
        Phone.choose(1);
        Phone.waitFor("race", () -> Phone.screen() == 5, 5000);
        Phone.frames(3);
        long after = clock(0);
        assertTrue("clock " + before + " -> " + after, after - before < 700);
        assertTrue("computer's clock " + computer + " -> " + clock(1), clock(1) - computer < 700);

        pause();
        Phone.choose(2);
        Phone.waitFor("help", () -> Phone.screen() == 10, 5000);
        Phone.press(Phone.SOFT_RIGHT, "back to the race", () -> Phone.screen() == 5);

        hide();
        Phone.menu(27);
        Phone.choose(3);
        Phone.waitFor("title screen", () -> Phone.screen() == 0, 5000);
        assertNull("race unloaded", Phone.get("MainCanvas", "coches"));
    }
}
