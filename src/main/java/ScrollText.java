/*
 * Wraps a text block to 160 pixels, measures it, and shows it in a 172-pixel-high window under a
 * title bar. When the text is taller than the window, it scrolls half a line at a time. handleKey
 * sets a scroll direction, update applies it with clamping and marks the view dirty, and paint
 * redraws the text only when dirty or forced, then draws the scroll bar on every call.
 * Construction needs a TextRenderer font already selected, because wrapping and measuring read its
 * glyph widths and line height.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

    private String title;
    private String subtitle;
    private String lines;

    /**
     * textHeight is the wrapped text's full pixel height (lines times line height plus spacing);
     * viewHeight is the visible window height.
     */
    private int textHeight;
    private int viewHeight;
    private int textAnchor;

    /**
     * Pixels scrolled from the top; update keeps it within 0 to textHeight - viewHeight.
     */
    private int scrollOffset;
    private boolean scrollable;
    private int thumbSize;
    private int thumbPos;
    /**
     * Signed pixels added per update; it stays set after a key, so scrolling continues in that
     * direction until the offset hits a limit or the other key reverses it.
     */
    private int scrollStep;

    /**
     * Set by update when the offset moves and cleared by paint, so the text is redrawn only after
     * a change.
     */
    private boolean dirty;

    /**
     * Green and blue components of the red thumb colour, bounced between 0 and 170 by
     * barColorStep.
     */
    private int barColor;
    private int barColorStep;
    private static int instanceCount = 0;

    /**
     * Creates a new instance of ScrollText
     */
    public ScrollText(String text, String title, String subtitle) throws Exception {
        instanceCount++;
        this.lines = TextRenderer.wrapText(text, 160);  // 160 = AnchoDeTexto;
        this.title = title;
        this.subtitle = subtitle;
        // The window spans 172 rows, from y = 30 down to y = 202.
        this.viewHeight = 152 + 20;

        this.textHeight = TextRenderer.measureWrappedHeight(lines);
        this.scrollOffset = 0;
        this.textAnchor = Graphics.HCENTER | Graphics.TOP;

        if (textHeight > viewHeight) {
            System.out.println("SCROLL EN USO");
            this.scrollable = true;
            // The thumb is proportional to the visible share: with 344 pixels of text, 172 * 172 /
            // 344 = 86 pixels.
            this.thumbSize = viewHeight * viewHeight / textHeight;
            this.thumbPos = 0;
            this.barColor = 0x000000;
            this.barColorStep = 20;
        } else {
            System.out.println("no habilita scroll");
            this.scrollable = false;
        }
    }

    public final void update() {
        // SOLO SI ES scrollable:
        if (scrollable) {
            int prevScrollOffset = scrollOffset;
            // A step that passes either end is clamped, so the offset never leaves the text.
            scrollOffset += scrollStep;

            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > textHeight - viewHeight) {
                scrollOffset = textHeight - viewHeight;
            }

            if (prevScrollOffset != scrollOffset) {
                // The thumb moves in proportion to the offset: with thumbSize 86 and textHeight
                // 344, an offset of 86 gives (172 - 86) * 86 / 172 = 43.
                thumbPos = (viewHeight - thumbSize) * scrollOffset / (textHeight - viewHeight);
                dirty = true;
            }
            try {
                // The 150 ms pause per scrollable update sets the scrolling speed; it blocks the
                // calling thread.
                Thread.sleep(150);
            } catch (Exception e) {
            }
        }
    }

    private void drawScrollBar(Graphics g) {
        g.setColor(0xffffff);
        // A white 2-pixel track at x = 172, the same height as the text window.
        g.fillRect(172, 30, 2, viewHeight);
        // Pulsing red thumb colour:
        g.setColor(255, barColor, barColor);
        // setColor has already used the old value, so the thumb fades 0, 20 … 160, then 180 is
        // clamped to 170; it steps down to 10, then -10 snaps to 0 and the direction flips.
        barColor += barColorStep;
        if (barColorStep > 0 && barColor > 170) {
            barColor = 170;
            barColorStep = -20;
        } else if (barColorStep < 0 && barColor < 5) {
            barColor = 0;
            barColorStep = 20;
        }
        // 20 + 10 = 30 puts the thumb's top on the window's top edge.
        g.fillRect(172, 20 + 10 + thumbPos, 2, thumbSize);
    }

    public final void paint(Graphics g, boolean forceRepaint) {
        if (dirty || forceRepaint) {
            // Fill background:
            g.setColor(0x000000);
            // Clears the whole 176x220 screen before redrawing.
            g.fillRect(0, 0, 176, 220);
            // Línea apilada:
            g.setColor(0xffffff);
            g.fillRect(0, 20, 176, 2);
            TextRenderer.drawText(g, 88, 2, Graphics.HCENTER | Graphics.TOP, this.title);
            // Clipping the text to the window keeps scrolled lines off the title bar.
            TextRenderer.setClip(0, 30, 176, viewHeight);
            // With a subtitle the text is left-aligned at x = 10; otherwise it is centred on x =
            // 88. It is shifted up by the scroll offset.
            TextRenderer.drawText(g, (subtitle != null) ? 10 : 88, 30 - scrollOffset, (subtitle != null) ? Graphics.LEFT | Graphics.TOP : textAnchor, lines);
            TextRenderer.resetClip();
            dirty = false;
        }
        // The bar is drawn even when the text is not redrawn, so the thumb keeps pulsing.
        if (scrollable) {
            drawScrollBar(g);
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 8:
                // CALCULA EXISTENTE SCROLL_UP:
                if (scrollable) {
                    System.out.println("scroll up");
                    // Half the current font's line height: a 12-pixel font gives a step of -6.
                    scrollStep = -(TextRenderer.lineHeightOfFont() / 2);
                    System.out.println("DESP:" + scrollOffset);
                    break;
                }
                return;
            case 16:
                // CALCULA EXISTENTE SCROLL_DOWN:
                if (scrollable) {
                    System.out.println("scroll down");
                    scrollStep = TextRenderer.lineHeightOfFont() / 2;
                    System.out.println("DESP:" + scrollOffset);
                    break;
                }
                return;
            default:
                return;
        }
    }
}
