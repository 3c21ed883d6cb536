import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest {
    static int choice() {
        return Phone.i("MainCanvas", "cur_choice");
    }

    static void back(int titleId) throws Exception {
        // menu_state leaves 3 once the back press starts a change of menu, and Phone.menu then
        // waits for the parent's title to settle.
        Phone.press(Phone.SOFT_LEFT, "back", () -> Phone.i("MainCanvas", "menu_state") != 3);
        Phone.menu(titleId);
    }

    @Test
    public void arrowWrapsAndLeftSoftKeyGoesBackOneLevel() throws Exception {
        Phone.toMainMenu();
        assertEquals(1, choice());
        Phone.press(Phone.UP, "wrap to EXIT", () -> choice() == 5);
        Phone.press(Phone.DOWN, "wrap to PLAY", () -> choice() == 1);

        Phone.choose(1);
        Phone.menu(8);
        Phone.choose(1);
        Phone.menu(15);
        back(8);
        back(2);

        Phone.choose(2);
        Phone.menu(41);
        Phone.choose(1);
        Phone.menu(44);
        back(41);
        Phone.choose(2);
        Phone.menu(58);
        back(41);
        back(2);
        assertEquals(4, Phone.screen());
    }
}
