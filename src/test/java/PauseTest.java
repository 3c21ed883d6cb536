import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    static long clock() {
        return (Long) Phone.get(Phone.get("MainCanvas", "player"), "elapsedMillis");
    }

    static void pause() throws Exception {
        Phone.press(Phone.SOFT_LEFT, "pause", () -> Phone.screen() == 7);
        Phone.menu(27);
    }

    @Test
    public void resumeLeavesThePauseOutHelpReturnsAndExitGoesToTheTitle() throws Exception {
        Phone.toMainMenu();
        Phone.toRace(2, 1);
        Phone.waitFor("the clock runs", () -> clock() > 500, 30000);
        pause();
        long before = clock();
        Thread.sleep(1500);
        Phone.choose(1);
        Phone.waitFor("race", () -> Phone.screen() == 5, 5000);
        Phone.frames(3);
        long after = clock();
        assertTrue("clock " + before + " -> " + after, after - before < 700);

        pause();
        Phone.choose(2);
        Phone.waitFor("help", () -> Phone.screen() == 10, 5000);
        Phone.press(Phone.SOFT_RIGHT, "back to the race", () -> Phone.screen() == 5);

        pause();
        Phone.choose(3);
        Phone.waitFor("title screen", () -> Phone.screen() == 0, 5000);
        assertNull("race unloaded", Phone.get("MainCanvas", "coches"));
    }
}
