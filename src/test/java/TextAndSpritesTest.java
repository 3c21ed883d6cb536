import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** TextRenderer, SpriteSheet and ScrollText in the game's own class loader, once the font is loaded. */
public class TextAndSpritesTest {
    @BeforeClass
    public static void fontLoaded() throws Exception {
        // The font has loaded by the time the sound question is up, so the measurements below use
        // it.
        Phone.start();
        Phone.menu(44);
    }

    static Object text(String method, Object... args) throws Exception {
        return Phone.call("TextRenderer", method, args);
    }

    @Test
    public void measuresAndWrapsAtTheLastSpaceThatFits() throws Exception {
        int spacing = ((int[]) Phone.get("TextRenderer", "charSpacing"))[0];
        int width = (Integer) text("charWidth", 'i');
        // Spacing goes between characters, not after the last one.
        assertEquals(2 * width + spacing, text("measureWidth", "ii"));

        // Room for "aaaa bbbb" plus one gap. The next word does not fit, so the last space becomes
        // ^.
        int fits = (Integer) text("measureWidth", "aaaa bbbb") + spacing;
        assertEquals("aaaa bbbb^aaaa", text("wrapText", "aaaa bbbb aaaa", fits));
        // ~ is a hard break and starts the measured line over.
        assertEquals("a new line starts over", "aaaa bbbb~aaaa bbb", text("wrapText", "aaaa bbbb~aaaa bbb", fits));
        // A word with no space to break at stays whole even when it is too wide.
        assertEquals("no space, no break", "aaaaaaaaaaaaaaaa", text("wrapText", "aaaaaaaaaaaaaaaa", 20));

        // Line pitch is font height plus line spacing. ~ and ^ both break, which gives three
        // lines.
        int line = (Integer) text("lineHeightOfFont") + ((int[]) Phone.get("TextRenderer", "lineSpacing"))[0];
        assertEquals(3 * line, text("measureWrappedHeight", "a~b^c"));
    }

    static Object sheet(int... bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bytes) {
            out.write(b);
        }
        // Built in the game's loader; the constructor reads the sheet from a DataInputStream.
        return Phone.type("SpriteSheet").getConstructor(DataInputStream.class)
                .newInstance(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    }

    static int[] pixels(Object sheet, int w, int h) {
        int[] rgb = new int[w * h];
        ((Image[]) Phone.get(sheet, "images"))[0].getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void decodesPaletteFourBitTwoBitAndPngFramesAndRecolours() throws Exception {
        Object palette = sheet(1, 0, 1, 0, 2, 0, 1, 255, 192);
        // Opaque white, then fully transparent.
        assertArrayEquals("white, then transparent", new int[]{0xffffffff, 0}, pixels(palette, 2, 1));

        int[] fourBit = new int[24];
        fourBit[0] = 2;
        fourBit[2] = 1;
        System.arraycopy(new int[]{0, 2, 0, 1, 0x12}, 0, fourBit, 19, 5);
        Object car = sheet(fourBit);
        int[] colours = new int[16];
        colours[1] = 0xff112233;
        colours[2] = 0xff445566;
        // The colour table is set before decodeAll, and entries 1 and 2 give the two pixels.
        car.getClass().getMethod("setColorTable", int[].class).invoke(car, (Object) colours);
        car.getClass().getMethod("decodeAll").invoke(car);
        assertArrayEquals(new int[]{0xff112233, 0xff445566}, pixels(car, 2, 1));

        Object twoBit = sheet(3, 0, 1, 192, 255, 3, 224, 0, 5, 0, 1, 0x1b, 0x40);
        twoBit.getClass().getMethod("decodeAll").invoke(twoBit);
        // -1 is opaque white.
        assertArrayEquals("five pixels", new int[]{0, -1, 0xff0000ff, 0xffff0000, -1}, pixels(twoBit, 5, 1));

        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeByte(4);
        out.writeShort(1);
        // The PNG is preceded by its length as a big-endian short.
        out.writeShort(png.size());
        png.writeTo(out);
        byte[] bytes = data.toByteArray();
        // sheet() takes ints, so the bytes are widened without their sign.
        int[] unsigned = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            unsigned[i] = bytes[i] & 0xff;
        }
        Object picture = sheet(unsigned);
        assertEquals(3, picture.getClass().getMethod("getFrameWidth", int.class).invoke(picture, 0));
        // The PNG's first pixel, green, comes back opaque.
        assertEquals(0xff00ff00, pixels(picture, 3, 2)[0]);
    }

    static int scroll(Object view, int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            view.getClass().getMethod("handleKey", int.class).invoke(view, key);
            view.getClass().getMethod("update").invoke(view);
        }
        return Phone.i(view, "scrollOffset");
    }

    @Test
    public void scrollsOnlyTallTextAndStopsAtBothEnds() throws Exception {
        Class<?> type = Phone.type("ScrollText");
        Object shortText = type.getConstructor(String.class, String.class, String.class).newInstance("a~b", "T", null);
        // Key 16 scrolls toward the end and 8 toward the start. Text no taller than its view does
        // not scroll.
        assertEquals(0, scroll(shortText, 16, 1));

        Object tall = type.getConstructor(String.class, String.class, String.class).newInstance("a~a~a~a~a~a~a~a~a~a~a~a~a~a", "T", null);
        int end = Phone.i(tall, "textHeight") - Phone.i(tall, "viewHeight");
        // Twelve steps are enough to reach either end, and scrolling stops there.
        assertEquals(end, scroll(tall, 16, 12));
        assertEquals(0, scroll(tall, 8, 12));
    }
}
