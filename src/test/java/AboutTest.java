import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutTest {
    @Test
    public void creditsScrollAndOkReturnsToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor("about", () -> Phone.screen() == 9, 5000);
        Object text = Phone.get("MainCanvas", "texto");
        assertEquals("ABOUT", Phone.get(text, "title"));
        assertTrue(((String) Phone.get(text, "lines")).contains("PROJECT MANAGER"));
        Phone.press(Phone.DOWN, "scroll down", () -> Phone.i(text, "scrollOffset") > 0);
        Phone.press(Phone.FIRE, "OK", () -> Phone.screen() == 4);
        // Waiting for title text 2 with menu_state 3 shows the menu has finished its opening
        // animation, not only that the screen number changed.
        Phone.menu(2);
    }
}
