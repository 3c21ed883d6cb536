/*
 * Starts the game and checks that screen 1 comes first with its logo image loaded, and that the
 * sound question menu 44 follows.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void showsTheLogoThenTheSoundQuestion() throws Exception {
        Phone.start();
        Phone.waitFor("company logo", () -> Phone.screen() == 1, 5000);
        assertNotNull(Phone.get("MainCanvas", "img_katanga"));
        Phone.menu(44);
    }
}
