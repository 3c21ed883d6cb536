/*
 * MIDlet entry point. It stores itself in app so resources can be loaded through its class. On the
 * first startApp it creates MainCanvas, shows it, and runs it on a new thread; later startApp
 * calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    static cMIDlet app;
    static MainCanvas screen;

    /**
     * Creates a new instance of cMIDlet
     */
    public cMIDlet() {
        app = this;
    }

    public void startApp() {
        if (screen == null) {
            screen = new MainCanvas();
            Display.getDisplay(this).setCurrent(screen);
            (new Thread(screen)).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
