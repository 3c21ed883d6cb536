import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.toMainMenu();
        // Kept before exiting so that the wait below can tell by identity when the game MIDlet has
        // been replaced.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.UP, "EXIT", () -> Phone.i("MainCanvas", "cur_choice") == 5);
        Phone.press(Phone.FIRE, "loop ends", () -> (Boolean) Phone.get("MainCanvas", "fin"));
        Phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
    }
}
