/*
 * Draws text with bitmap fonts and holds the game's string table, indexed by number. Up to five
 * fonts load from ".fnt" resources into slots; each slot keeps a glyph sheet, 256-entry width and
 * frame-index tables, character and line spacing, and a colour. setFont selects the slot that all
 * later calls use. drawText splits text at '~' and at '^' (the break wrapText inserts), aligns
 * each line by the anchor, and draws glyph frames clipped to the rectangle from setClip. textChars
 * and the line height are static and shared between drawText and drawGlyphs, so drawing calls must
 * not overlap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	/**
	 * Looked up by position through getText; a '~' inside an entry starts a new line.
	 */
	private static String[] text_resources = new String[]{
		// INTRO:
		"~CHAMP CAR~2006~~"
		+ "Copyright ç 2006~Northwind Games~~"
		+ "www.northwind.example",
		// DEV_TEAM:
		"~CHAMP CAR~2006~~"
		+ "PROJECT MANAGER~"
		+ "Daniel Ruiz~~"
		+ "PROGRAMMING:~"
		+ "Daniel Ruiz~"
		+ "Tomas Vidal~"
		+ "Luis B. Serrano~~"
		+ "GRAPHICS:~"
		+ "Peter Holm~"
		+ "Marco Ibarra~~"
		+ "PORTING:~"
		+ "Tomas Vidal~~"
		+ "TECH. DIR.:~"
		+ "Elena Soto~~"
		+ "ENGINEERING:~"
		+ "Hugo Navarro~~"
		+ "MARKETING DIR.:~ "
		+ "Raul Ortega Vance~~"
		+ "Copyright ç 2006~Northwind Games~~"
		+ "www.northwind.example.~~"
		+ "Information and support:~~"
		+ "info@northwind.example",
		"CHAMP CAR",
		"PLAY",
		"OPTIONS",
		"HELP",
		"ABOUT",
		"EXIT",
		"DRIVER",
		"S. Bourdais",
		"Justin Wilson",
		"Nelson Philippe",
		"Paul Tracy",
		"Mario Dominguez",
		"Will Power",
		"CIRCUIT",
		"MEXICO",
		"LONG BEACH",
		"HOUSTON",
		"DENVER",
		"",
		"",
		"",
		"",
		"",
		"",
		"ABOUT",
		"PAUSE",
		"RESUME",
		"HELP",
		"EXIT TO MENU",
		"¿Volver a Jugar?",
		"Sí",
		"No",
		"FINISH",
		"Repeat",
		"Reanudar",
		"Salir",
		"Información",
		"RECORDS",
		"~There are not any Records",
		"OPTIONS",
		"SOUND",
		"AUTOSHIFTING",
		"SOUND",
		"ENABLE",
		"DISABLE",
		// Menu >> FINISH...
		"RESULTS",
		"~Tiempos en Carrera:~~",
		"Tiempos en Carrera:",
		"¡¡Wrong Way!!",
		"POLE TIMES",
		"Repeat",
		"Salir",
		"LOADING...",
		// HELP:
		"HELP",
		"~Compete in a three-lap race on any of the circuits included in the pack.~~CONTROLS:~~4 - Left~6 - Right~5 - Break~2 - Up shift",
		"~~Posición Final: ",
		"AUTOSHIFTING",
		"ENABLE",
		"DISABLE",
		"PRESS ANY KEY...",};
	/**
	 * Screen size used by resetClip and by the full-screen clip restored after each drawText.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	private static int fontIndex = 0;
	private static String[] fontNames = new String[5];
	private static SpriteSheet[] fonts = new SpriteSheet[5];
	private static char[][] glyphs = new char[5][];
	private static byte[][] glyphWidths = new byte[5][];
	private static short[][] glyphIndex = new short[5][];
	/**
	 * Extra pixels after each glyph, and between lines, for each slot.
	 */
	private static int[] charSpacing = new int[5];
	private static int[] lineSpacing = new int[5];
	/**
	 * 0xffffffff is -1 as an int, so the default font sets no colour and fills no background; a
	 * non-negative colour is set and filled behind each glyph.
	 */
	private static int[] colors = new int[5];
	private static boolean clipSet = false;
	private static int clipX1,  clipY1,  clipX2,  clipY2;
	private static int textLength;
	private static char[] textChars;
	private static int lineHeight;

	public static final String getText(int id) {
		return text_resources[id];
	}

	private static DataInputStream openFontStream(String filename) {
		return new DataInputStream(filename.getClass().getResourceAsStream("/" + filename));
	}

	public static void loadFont(String filename) throws Exception {
		// Takes the first slot with no name.
		int slot = -1;
		for (int i = 0; i < 5; i++) {
			if (fontNames[i] == null) {
				slot = i;
				break;
			}
		}
		// Open the file as an input stream
		DataInputStream stream = openFontStream(filename + ".fnt");
		// The .fnt layout is a short glyph count, a byte of character spacing, a byte of line
		// spacing, one char per glyph, then a sprite sheet stream.
		glyphs[slot] = new char[stream.readShort()];
		charSpacing[slot] = stream.readByte();
		lineSpacing[slot] = stream.readByte();
		for (int i = 0; i < glyphs[slot].length; i++) {
			glyphs[slot][i] = stream.readChar();
		}
		// Inicializa las fuentes:
		fonts[slot] = new SpriteSheet(stream);
		stream.close();

		// Creates tables and puts the glyphs into them:
		glyphWidths[slot] = new byte[256];
		glyphIndex[slot] = new short[256];
		for (int i = 0; i < 256; i++) {
			// -1 marks characters with no glyph; drawGlyphs skips them but still advances by their
			// width, which stays 0 unless set.
			glyphIndex[slot][i] = -1;
		}
		for (int i = glyphs[slot].length; --i >= 0;) {
			// Frame i of the sheet is the glyph for the i-th char read, and its frame width
			// becomes that char's advance.
			glyphWidths[slot][glyphs[slot][i]] = (byte) fonts[slot].getFrameWidth(i);
			glyphIndex[slot][glyphs[slot][i]] = (short) i;
		}

		// Color por defecto:
		colors[slot] = 0xffffffff;
		fontNames[slot] = filename;
	}

	/**
	 * An unknown name leaves the current font selected.
	 */
	public static void setFont(String filename) throws Exception {
		for (int i = 0; i < 5; i++) {
			if (fontNames[i] != null) {
				if (fontNames[i].equals(filename)) {
					fontIndex = i;
					break;
				}
			}
		}
	}

	public static void setClip(int x, int y, int w, int h) {
		clipX1 = x;
		clipY1 = y;
		clipX2 = x + w;
		clipY2 = y + h;
		clipSet = true;
	}

	public static void resetClip() {
		setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void drawTextById(Graphics g, int x, int y, int anchor, int id) {
		drawText(g, x, y, anchor, getText(id));
	}

	public static final void drawText(Graphics g, int x, int y, int anchor, String text) {
		// Null or empty text, or no font in the current slot, draws nothing.
		if (text == null || text.length() == 0 || fontNames[fontIndex] == null) {
			return;
		}

		// En el caso de no estar definida, se define una region por defecto:
		if (!clipSet) {
			resetClip();
		}
		// Region de corte:
		g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);

		// Cambia String a Vector de caracteres:
		textChars = text.toCharArray();
		textLength = textChars.length;
		lineHeight = lineHeightOfFont();

		int idx0 = 0;
		int idx1;
		int x1 = 0;
		boolean endText = false;
		int lineSpaceY = y;
		int lineSep = lineSpacing[fontIndex];

		// Si la alineación es vertical:
		if (((anchor & Graphics.VCENTER) == Graphics.VCENTER) || ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)) {
			// Each separator counts as one line, plus one if the text does not end with a
			// separator. "AB~CD" is 2 lines; with line height 10 and spacing 2, VCENTER moves the
			// start up 2 * 12 / 2 = 12.
			int lineCount = 0;
			for (int i = 0; i < textLength; i++) {
				if (textChars[i] == '~' || textChars[i] == '^') {
					lineCount++;
				} else if (i == textLength - 1) {
					lineCount++;
				}
			}
			lineSpaceY -= ((anchor & Graphics.VCENTER) == Graphics.VCENTER) ? (lineCount * (lineHeight + lineSep) / 2) : lineCount * (lineHeight + lineSep);
		}

		if (colors[fontIndex] >= 0) {
			g.setColor(colors[fontIndex]);
		}
		// Alineación horizontal:
		boolean calcWidth = (((anchor & Graphics.HCENTER) == Graphics.HCENTER) || ((anchor & Graphics.RIGHT) == Graphics.RIGHT));
		// Line widths are summed only when centring or right-aligning needs them.
		int charSpace = charSpacing[fontIndex];

		do {
			// while there are text lines:
			do {
				// Get first line:
				idx1 = 0;
				x1 = 0;
				do {
					// Scans to the next separator, which is excluded from idx1, or to the last
					// character, which sets endText.
					char c = textChars[idx0 + idx1];
					// Ya no hay mas caracteres, al siguiente for...
					if ((idx0 + idx1) == textLength - 1) {
						endText = true;
					}
					if (c == '~' || c == '^') {
						break;
					}
					if (calcWidth) {
						x1 += (glyphWidths[fontIndex][c] + charSpace);
					}
					idx1++;
				} while (!endText);

				// En caso de tener al menos un carácter, dibuja la línea...
				if (idx1 > 0) {
					// Fija la posición horizontal:
					int offsetX = x;
					if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
						// x1 includes spacing after the last glyph, which is removed before
						// halving for centre alignment or using in full for right alignment.
						offsetX -= ((x1 - charSpace) / 2);
					} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
						offsetX -= (x1 - charSpace);
					}
					drawGlyphs(g, offsetX, lineSpaceY, idx0, idx1);
				}
				// ...actualiza el índice al siguiente:
				idx0 += idx1 + 1;
				// Skips the separator and moves down even for empty lines, so "~~" leaves a blank
				// line.
				lineSpaceY += lineHeight + lineSep;
			} while (!endText);
		} while (!endText);
		// Le devuelve al clip todo su tamaño real la pantalla:
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Render all the letters...
	private static final void drawGlyphs(Graphics g, int x, int y, int from, int chars) {
		// Glyphs left of the clip are skipped but still advance x; the first glyph that crosses
		// the right edge ends the whole line.
		SpriteSheet font = fonts[fontIndex];
		int charSpace = charSpacing[fontIndex];
		int bgColor = colors[fontIndex];
		int charHeight = lineHeightOfFont();
		for (int i = from; i < from + chars; i++) {
			char c = textChars[i];
			int charWidth = glyphWidths[fontIndex][c];
			if (x >= clipX1) {
				// Aborta el render de fuente si el texto desborda por la derecha:
				if (x + charWidth > clipX2) {
					return;
				}
				short charIndex = glyphIndex[fontIndex][c];
				if (charIndex >= 0) {
					if (bgColor >= 0) {
						g.fillRect(x, y, charWidth, charHeight);
					}
					font.drawFrame(g, charIndex, x, y, 0, 0);
				}
			}
			x += charWidth + charSpace;
		}
	}

	public static final int measureWidth(String text) {
		int x1 = 0;
		int len = text.length();

		while (--len >= 0) {
			// Sums each glyph width plus spacing, then drops the trailing spacing: two 5-pixel
			// glyphs with spacing 1 give 6 + 6 - 1 = 11.
			x1 += charWidth(text.charAt(len)) + charSpacing[fontIndex];
		}
		return x1 - charSpacing[fontIndex];
	}

	public static final int measureWrappedHeight(String text) {
		int lines = 0;
		char c;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			c = text.charAt(i);
			// Counts lines the same way drawText does, so the height matches what is drawn.
			if (c == '~' || c == '^') {
				lines++;
			} else if (i == len - 1) {
				lines++;
			}
		}
		return lines * (lineHeightOfFont() + lineSpacing[fontIndex]);
	}

	public static final int charWidth(char c) {
		return glyphWidths[fontIndex][c];
	}

	public static final int lineHeightOfFont() {
		// Line height is the height of the font sheet's first frame.
		return fonts[fontIndex].getFrameHeight(0);
	}

	// Replaces the last space before the width limit with a soft line break '^':
	public static final String wrapText(String str, int maxWidth) {
		// Width builds up from each line start; on overflow, the last space seen becomes '^' and
		// scanning resumes right after it. A run with no space is never broken.
		char[] chars = str.toCharArray();
		int lastSpace = -1,  maxW = 0;
		char c;
		int charSpace = charSpacing[fontIndex];
		for (int i = 0; i < chars.length; i++) {
			if ((c = chars[i]) == '~' || c == '^') {
				lastSpace = -1;
				maxW = 0;
			} else if (c == ' ') {
				lastSpace = i;
			}

			maxW += glyphWidths[fontIndex][c] + charSpace;
			if (maxW > maxWidth && lastSpace != -1) {
				chars[lastSpace] = '^';
				i = lastSpace;
				lastSpace = -1;
				maxW = 0;
			}
		}
		return new String(chars);
	}
}
