import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class OptionsTest {
    @Test
    public void soundStartsAndStopsTheMusicAndAutoshiftingIsSet() throws Exception {
        Phone.toMainMenu();
        // toMainMenu answered the start-up question with DISABLE, so nothing plays until this menu
        // turns sound on.
        assertNull(Phone.get("SoundPlayer", "player"));
        Phone.choose(2);
        Phone.menu(41);

        Phone.choose(1);
        Phone.menu(44);
        Phone.choose(1);
        Phone.menu(41);
        assertNotNull("music started", Phone.get("SoundPlayer", "player"));

        Phone.choose(1);
        Phone.menu(44);
        Phone.choose(2);
        Phone.menu(41);
        assertNull("music stopped", Phone.get("SoundPlayer", "player"));
        assertEquals(false, Phone.get("SoundPlayer", "enabled"));

        Phone.choose(2);
        Phone.menu(58);
        Phone.choose(2);
        Phone.menu(41);
        assertEquals(false, Phone.get("MainCanvas", "autoshift"));
    }
}
