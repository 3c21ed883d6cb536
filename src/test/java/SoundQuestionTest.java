import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SoundQuestionTest {
    @Test
    public void enableStartsTheMusicOnTheTitleScreen() throws Exception {
        Phone.start();
        Phone.menu(44);
        Phone.choose(1);
        Phone.waitFor("title screen", () -> Phone.screen() == 0, 5000);
        assertEquals(true, Phone.get("SoundPlayer", "enabled"));
        assertNotNull("gpm.mid playing", Phone.get("SoundPlayer", "player"));
        assertNotNull(Phone.get("MainCanvas", "logo"));
    }
}
