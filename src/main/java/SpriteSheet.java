/*
 * Loads sprite frames from a plain PNG or from a packed ".mbi" stream whose first byte selects the
 * format. Format 1 holds 8-bit indices into a fixed 256-colour palette; formats 2 and 3 hold 4-bit
 * and 2-bit indices into a small colour table; format 4 holds embedded PNGs. Formats 1 and 4
 * become Images at load. Formats 2 and 3 keep packed bytes and expand them into a shared static
 * int buffer, either on each draw or once in decodeAll. That buffer is sized to the largest claim
 * among live packed sheets, so release or decodeAll must run to drop a sheet's claim.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Also sizes the requestedSizes registry, allowing 256 simultaneous buffer claims.
	 */
	private final static int PAL_SIZE = 256;
	private final static int FORMAT_PNG = 0;
	/**
	 * Fixed 8x8x4 level RGB palette; the entry for r=6, g=0, b=0 is transparent.
	 */
	private final static int[] palette = new int[PAL_SIZE];

	static {
		int i = 0;
		for (int r = 0; r < 8; r++) {
			for (int g = 0; g < 8; g++) {
				for (int b = 0; b < 4; b++) {
					// Index i = r * 32 + g * 4 + b; each level is scaled to 0..255 (r = 7 gives
					// 255, b = 3 gives 255) with full alpha. Index 192 (r = 6, g = 0, b = 0) gets
					// alpha 0.
					palette[i++] = (r != 6 || g != 0 || b != 0) ? 0xff000000 | r * 255 / 7 << 16 | g * 255 / 7 << 8 | b * 255 / 3 : 0;
				}
			}
		}
	}
	private int format;
	private int frameCount;
	/**
	 * Pixel count of the largest frame plus padding; the amount this sheet claims in the shared
	 * buffer.
	 */
	private int maxSize;
	private Image[] images = null;
	private byte[][] pixelData = null;
	private short[] widths = null;
	private short[] heights = null;
	private int[] colorTable = null;
	// Shared decode buffer and the sizes requested by each sheet:
	private static int[] rgbBuffer;
	private static int[] requestedSizes = new int[PAL_SIZE];
	/**
	 * When true, drawFrame stores decoded frames in images and clearCache drops them.
	 */
	private boolean hasCachedImages = false;

	/**
	 * A positive size takes the first free registry slot and grows the buffer if needed. A
	 * negative size frees the matching slot and shrinks the buffer to the largest remaining claim,
	 * or to null if none remain. For example, claims of 100 and 400 give a 400-int buffer;
	 * releasing 400 reallocates it at 100.
	 */
	private static void retainBuffer(int size) {
		if (size > 0) {
			int i = 0;
			while (true) {
				if (requestedSizes[i] == 0) {
					requestedSizes[i] = size;
					if (rgbBuffer == null || rgbBuffer.length < size) {
						rgbBuffer = new int[size];
					}
					break;
				}
				i++;
			}
		} else {
			int i = 0;
			size = -size;
			while (true) {
				if (requestedSizes[i] == size) {
					requestedSizes[i] = 0;
					int newSize = 0;
					for (int j = 0; j < requestedSizes.length; j++) {
						if (requestedSizes[j] > newSize) {
							newSize = requestedSizes[j];
						}
					}
					if (newSize == 0) {
						rgbBuffer = null;
					} else if (newSize < rgbBuffer.length) {
						rgbBuffer = null;
						rgbBuffer = new int[newSize];
					}
					break;
				}
				i++;
			}
		}
	}

	public SpriteSheet(String filename) throws Exception {
		if (!filename.endsWith(".mbi")) {
			format = FORMAT_PNG;
			images = new Image[1];
			// Names without ".mbi" get ".png" appended and load as a single frame.
			images[0] = Image.createImage("/" + filename + ".png");
			widths = new short[1];
			widths[0] = (short) images[0].getWidth();
			heights = new short[1];
			heights[0] = (short) images[0].getHeight();
		} else {
			DataInputStream stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			readData(stream);
			stream.close();
		}
	}

	public SpriteSheet(DataInputStream stream) throws Exception {
		readData(stream);
	}

	public final void release() {
		images = null;
		pixelData = null;
		widths = null;
		heights = null;
		colorTable = null;
		// Only packed formats claimed shared buffer space, so only they release it.
		if ((format == 3) || (format == 2)) {
			retainBuffer(-maxSize);
		}
	}

	private void readData(DataInputStream stream) throws Exception {
		// The header is a format byte followed by a short frame count.
		format = stream.readByte();
		frameCount = stream.readShort();
		widths = new short[frameCount];
		heights = new short[frameCount];

		switch (format) {
			// 8-bit indexed with the fixed palette
			case 1:
				images = new Image[frameCount];
				for (int i = 0; i < frameCount; i++) {
					widths[i] = stream.readShort();
					heights[i] = stream.readShort();
				}
				for (int i = 0; i < frameCount; i++) {
					// Read pixel data and create image:
					int pixelCount = widths[i] * heights[i];
					int[] pixels = new int[pixelCount];
					byte[] imgData = new byte[pixelCount];
					stream.read(imgData);
					for (int j = pixelCount; --j >= 0;) {
						// Masking with 0xff turns the signed byte into a palette index from 0 to
						// 255.
						pixels[j] = palette[imgData[j] & 0xff];
					}
					images[i] = Image.createRGBImage(pixels, widths[i], heights[i], true);
				}
				break;

			// 4-bit and 2-bit indexed colour
			case 2:
			case 3:
				// Read color table:
				byte[] colorBytes = new byte[(format == 3) ? 4 : 16];
				// The table has 4 entries for 2-bit or 16 for 4-bit data; each byte is an index
				// into the fixed palette.
				stream.read(colorBytes);
				setColorTableFromBytes(colorBytes);
				pixelData = new byte[frameCount][];
				// Read widths and heights:
				for (int i = 0; i < frameCount; i++) {
					widths[i] = stream.readShort();
					heights[i] = stream.readShort();
				}
				// Crea los arrays de datos de imagen:
				int bufferSize;
				int numPixels;
				int pixelsPerByte = (format == 3) ? 4 : 2;
				for (int i = 0; i < frameCount; i++) {
					numPixels = widths[i] * heights[i];
					if (numPixels > maxSize) {
						maxSize = numPixels;
					}
					// Bytes per frame are rounded up: a 5x3 frame has 15 pixels, which at 4 per
					// byte needs 3 + 1 = 4 bytes.
					bufferSize = numPixels / pixelsPerByte + ((numPixels % pixelsPerByte != 0) ? 1 : 0);
					pixelData[i] = new byte[bufferSize];
					stream.read(pixelData[i]);
				}
				// Reserve the shared decode buffer:
				maxSize += pixelsPerByte - 1;
				// Decoding writes whole bytes, so a 15-pixel frame expands to 16 ints; adding
				// pixelsPerByte - 1 (15 + 3 = 18) leaves room for the last partial byte.
				retainBuffer(maxSize);
				break;

			// PNG
			case 4:
				// Every frame length is read first, then each PNG's bytes in the same order.
				images = new Image[frameCount];
				int[] imgLengths = new int[frameCount];
				for (int i = 0; i < frameCount; i++) {
					imgLengths[i] = stream.readShort();
				}
				for (int i = 0; i < frameCount; i++) {
					byte[] imgData = new byte[imgLengths[i]];
					stream.read(imgData);
					images[i] = Image.createImage(imgData, 0, imgData.length);
					widths[i] = (short) images[i].getWidth();
					heights[i] = (short) images[i].getHeight();
				}
				break;
		}

	}

	private void setColorTableFromBytes(byte[] bytes) {
		if ((format == 3) || (format == 2)) {
			clearCache();

			colorTable = new int[bytes.length];
			for (int j = bytes.length; --j >= 0;) {
				colorTable[j] = palette[bytes[j] & 0xff];
			}
		}
	}

	/**
	 * Entries are used as ARGB directly, without the fixed palette; cached frames are cleared so
	 * they are decoded again with the new colours.
	 */
	public final void setColorTable(int[] table) {
		if ((format == 3) || (format == 2)) {
			clearCache();

			colorTable = new int[table.length];
			for (int j = table.length; --j >= 0;) {
				colorTable[j] = table[j];
			}
		}
	}

	/**
	 * Converts every packed frame to an Image once, then frees its buffer claim and marks the
	 * sheet as format 4, so drawFrame and release treat it as plain images from then on.
	 */
	public final void decodeAll() throws Exception {
		if ((format != 3) && (format != 2)) {
			return;
		}
		if (!hasCachedImages) {
			// Without caching, a fresh array makes every frame null, so each one is decoded here.
			images = new Image[frameCount];
		}
		for (int i = 0; i < frameCount; i++) {
			if (images[i] == null) {
				byte[] data = pixelData[i];
				int[] rgbData = rgbBuffer;
				if (format == 2) {
					// Decoding runs backwards from the last byte; the high nibble is the left
					// pixel, so byte 0x3A gives colorTable[3] then colorTable[10].
					for (int j = data.length, k = j * 2; --j >= 0;) {
						byte b = data[j];
						rgbData[--k] = colorTable[b & 0xf];
						rgbData[--k] = colorTable[b >> 4 & 0xf];
					}
				} else {
					// Bits 7-6 hold the leftmost of the four pixels and bits 1-0 the rightmost.
					for (int j = data.length, k = j * 4; --j >= 0;) {
						byte b = data[j];
						rgbData[--k] = colorTable[b & 0x3];
						rgbData[--k] = colorTable[b >> 2 & 0x3];
						rgbData[--k] = colorTable[b >> 4 & 0x3];
						rgbData[--k] = colorTable[b >> 6 & 0x3];
					}
				}

				pixelData[i] = null;
				// Only width * height ints are read, so padding ints from the rounded-up byte
				// count are ignored.
				images[i] = Image.createRGBImage(rgbData, widths[i], heights[i], true);
			} else {
				pixelData[i] = null;
			}
		}
		retainBuffer(-maxSize);
		format = 4;

		hasCachedImages = false;
		pixelData = null;
		colorTable = null;
	}

	/**
	 * Dropping cached frames makes the next draw decode them with the current colour table.
	 */
	private void clearCache() {
		if (hasCachedImages) {
			for (int i = 0; i < frameCount; i++) {
				images[i] = null;
			}
		}
	}

	public final int getFrameWidth(int frame) {
		return widths[frame];
	}

	public final int getFrameHeight(int frame) {
		return heights[frame];
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		// Use the cached image, or decode the frame:
		Image img = null;
		if ((format == 2) || (format == 3)) {
			// Packed frames are decoded on every draw unless a cached Image exists.
			if (!hasCachedImages || images[frame] == null) {
				byte[] data = pixelData[frame];
				int[] rgbData = rgbBuffer;
				if (format == 2) {
					for (int j = data.length, k = j * 2; --j >= 0;) {
						byte b = data[j];
						rgbData[--k] = colorTable[b & 0xf];
						rgbData[--k] = colorTable[b >> 4 & 0xf];
					}
				} else {
					for (int j = data.length, k = j * 4; --j >= 0;) {
						byte b = data[j];
						rgbData[--k] = colorTable[b & 0x3];
						rgbData[--k] = colorTable[b >> 2 & 0x3];
						rgbData[--k] = colorTable[b >> 4 & 0x3];
						rgbData[--k] = colorTable[b >> 6 & 0x3];
					}
				}
				img = Image.createRGBImage(rgbData, widths[frame], heights[frame], true);
				if (hasCachedImages) {
					images[frame] = img;
				}
			} else {
				img = images[frame];
			}
		} else {
			img = images[frame];
		}

		// Transform 0 draws the image as is; any other value goes through drawRegion over the
		// whole frame.
		if (transform == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, widths[frame], heights[frame], transform, x, y, anchor);
		}

	}
}
