/*
 * Drives the player's car with Phone.drive through a three-lap race on circuit 1, then checks that
 * the results screen (6) shows six rows holding six distinct places, and that holding the right
 * soft key returns to the title screen (0).
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FinishTest {
    static Object player() {
        return Phone.get("MainCanvas", "player");
    }

    @Test
    public void threeLapsThenFinishResultsAndBackToTheTitle() throws Exception {
        Phone.toMainMenu();
        Phone.toRace(1, 3);
        Phone.drive("FINISH", () -> (Boolean) Phone.get(player(), "finished"), 180000);
        // A car that has run three laps reads lap 4, one past the laps completed.
        assertEquals("finished after lap 3", 4, Phone.i(player(), "lap"));
        Phone.waitFor("RESULTS", () -> Phone.screen() == 6, 10000);
        Phone.waitFor("six rows", () -> Phone.i("MainCanvas", "num_drawn_classification") == 6, 10000);
        // Cloned before sorting, so the running game's own ranking array keeps its order.
        int[] places = ((int[]) Phone.get("MainCanvas", "ranking")).clone();
        Arrays.sort(places);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, places);
        long shown = (Long) Phone.get("MainCanvas", "nframes_");
        // The condition only lets more than five frames pass while the key stays down; the screen
        // check follows once the key is released.
        Phone.press(Phone.SOFT_RIGHT, "OK held for 5 frames", () -> (Long) Phone.get("MainCanvas", "nframes_") > shown + 5);
        assertEquals("the title screen", 0, Phone.screen());
    }
}
