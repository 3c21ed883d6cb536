import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone.toMainMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.choose(5);
        Phone.waitFor("loop ends", () -> (Boolean) Phone.get("MainCanvas", "fin"), 5000);
        Phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
    }
}
