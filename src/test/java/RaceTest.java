/*
 * Turns autoshifting off through menus 41 and 58, then races as driver 1 on circuit 2. On the
 * player's car it checks that FIRE lowers speed within five frames, RIGHT turns the heading
 * clockwise by 1 to 5 degrees, and a car at the rev limit keeps its gear until UP shifts it; it
 * also checks that cars 1 to 5 all reach lap 1 while car 1 is still unfinished.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RaceTest {
    static int car(String name) {
        return Phone.i(Phone.get("MainCanvas", "player"), name);
    }

    @Test
    public void playerAcceleratesBrakesSteersAndShiftsWhileTheOthersLap() throws Exception {
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.menu(41);
        Phone.choose(2);
        Phone.menu(58);
        Phone.choose(2);
        Phone.menu(41);
        // Going back to the main menu is detected by submenu returning to 0, and then Phone.menu
        // waits for title 2.
        Phone.press(Phone.SOFT_LEFT, "main menu", () -> Phone.i("MainCanvas", "submenu") == 0);
        Phone.menu(2);
        Phone.toRace(1, 2);

        // lap reaches 1 at waypoint 1, and only then are the speed and heading readings taken.
        Phone.waitFor("the player's control, past waypoint 1", () -> car("lap") >= 1, 30000);
        int speed = car("speed");
        long frame = (Long) Phone.get("MainCanvas", "nframes_");
        Phone.press(Phone.FIRE, "brake", () -> car("speed") < speed);
        // The frame count read before the press bounds the delay: at most five frames from key
        // down to a lower speed.
        assertTrue("braked at once", (Long) Phone.get("MainCanvas", "nframes_") - frame <= 5);
        int heading = car("heading");
        Phone.press(Phone.RIGHT, "steer right", () -> car("heading") != heading);
        // The difference is taken modulo 360, so a turn from 358 to 2 reads (2 - 358 + 360) % 360
        // = 4.
        int turned = (car("heading") - heading + 360) % 360;
        assertTrue("turned clockwise by " + turned, turned > 0 && turned <= 5);

        Object player = Phone.get("MainCanvas", "player");
        Phone.drive("full revs", () -> (Boolean) Phone.get(player, "atRevLimit"), 20000);
        int gear = car("gear");
        // Three frames at the limit with no change of gear show that the autoshift setting took
        // effect.
        Phone.frames(3);
        assertTrue("no autoshifting", (Boolean) Phone.get(player, "atRevLimit"));
        assertEquals(gear, car("gear"));
        Phone.press(Phone.UP, "shift up", () -> car("gear") == gear + 1);

        Object[] cars = (Object[]) Phone.get("MainCanvas", "coches");
        Phone.waitFor("computer cars on their way", () -> {
            for (int i = 1; i < 6; i++) {
                if (Phone.i(cars[i], "lap") < 1) {
                    return false;
                }
            }
            return true;
        }, 30000);
        assertFalse("the race goes on", (Boolean) Phone.get(cars[1], "finished"));
    }
}
