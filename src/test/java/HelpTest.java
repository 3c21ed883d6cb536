import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {
    static int offset() {
        return Phone.i(Phone.get("MainCanvas", "texto"), "scrollOffset");
    }

    @Test
    public void helpTextScrollsAndOkReturnsToTheMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitFor("help", () -> Phone.screen() == 8, 5000);
        Object text = Phone.get("MainCanvas", "texto");
        assertEquals(Phone.call("TextRenderer", "getText", 55), Phone.get(text, "title"));
        // Largest scroll offset: for example, a 300-pixel text in a 120-pixel view stops at 180.
        int end = Phone.i(text, "textHeight") - Phone.i(text, "viewHeight");
        assertTrue("taller than the view", end > 0);
        Phone.press(Phone.DOWN, "scroll to the end", () -> offset() == end);
        Phone.press(Phone.UP, "scroll back", () -> offset() == 0);
        Phone.press(Phone.SOFT_RIGHT, "OK", () -> Phone.screen() == 4);
        Phone.menu(2);
    }
}
