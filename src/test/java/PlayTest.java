import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PlayTest {
    @Test
    public void chosenDriverRacesOnTheChosenCircuit() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.menu(8);
        Phone.press(Phone.DOWN, "arrow down", () -> Phone.i("MainCanvas", "cur_choice") == 2);
        assertNotNull("team logos", Phone.get("MainCanvas", "sprLogos"));
        Phone.choose(3);
        Phone.menu(15);
        assertNotNull("circuit pictures", Phone.get("MainCanvas", "sprCircuitos"));
        Phone.choose(4);
        // Screen 5 is accepted too, so the wait still passes if loading finishes before a poll
        // sees screen 3.
        Phone.waitFor("LOADING...", () -> Phone.screen() == 3 || Phone.screen() == 5, 5000);
        Phone.waitFor("race", () -> Phone.screen() == 5, 10000);

        assertEquals(2, Phone.i("MainCanvas", "coche"));
        assertEquals(3, Phone.i("MainCanvas", "level"));
        Object[] cars = (Object[]) Phone.get("MainCanvas", "coches");
        assertEquals(6, cars.length);
        assertEquals("the player drives Nelson Philippe", 2, Phone.i(Phone.get("MainCanvas", "player"), "index"));
        // Denver's map (d.bin) is 62 tiles wide
        assertEquals(62, Phone.i("MainCanvas", "tCols"));
    }
}
