/*
 * Runs the whole game as one full-screen canvas whose run loop advances a screen state machine
 * (escenario) about every 35 ms: each frame first plays any pending menu reveal, then runs the
 * update handler for the current screen, then repaints and waits for the paint. Key events set
 * bits in the shared static keyState, which the per-screen handlers read and clear. The screens go
 * splash logo, main menu tree, loading, race, results, pause and scrolling text, and setScreen
 * performs each screen's setup before storing its id. During a race, cars steer toward waypoints
 * on two racing lines, and the occupants arrays let only one car reserve a waypoint at a time. The
 * player's position comes from the nearest waypoint, and a single bubble pass per frame keeps the
 * ranking converging.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Set when the main menu's exit entry is chosen; the run loop then stops and destroys the app.
	 */
	static boolean fin = false;
	/**
	 * Start time of the current frame; run waits until 35 ms have passed since it before starting
	 * the next one.
	 */
	static long lastFrameMillis;
	/**
	 * Counts loop iterations; it times the intro logo and drives every blink effect.
	 */
	static long nframes_;
	/**
	 * Counts frames since the player finished; updatePlay moves to the results screen when it
	 * reaches 50.
	 */
	static int finishFrames;
	/**
	 * Bitmask of held keys. The event thread writes it under the MainCanvas class lock, and the
	 * game loop reads it and clears bits once they are handled.
	 */
	static int keyState = 0;
	/**
	 * Player's race time saved when the pause menu opens, restored on resume.
	 */
	static long pausedElapsedMillis = 0L;

	// maps a key code to its bit in keyState
	private static int keyMask(int keyCode)
	{
		// Each mapped key gets its own power-of-two bit so several held keys combine. Unmapped
		// codes give 0, which makes press and release no-ops.
		switch (keyCode)
		{
			case -7:
				return 2;
			case -6:
				return 4;
			case -5:
				return 1;
			case -4:
				return 32;
			case -3:
				return 64;
			case -2:
				return 16;
			case -1:
				return 8;
			case KEY_POUND:
				return 131072;
			case KEY_STAR:
				return 262144;
			case Canvas.KEY_NUM0:
				return 128;
			case Canvas.KEY_NUM1:
				return 256;
			case Canvas.KEY_NUM2:
				return 512;
			case Canvas.KEY_NUM3:
				return 1024;
			case Canvas.KEY_NUM4:
				return 2048;
			case Canvas.KEY_NUM5:
				return 4096;
			case Canvas.KEY_NUM6:
				return 8192;
			case Canvas.KEY_NUM7:
				return 16384;
			case Canvas.KEY_NUM8:
				return 32768;
			case Canvas.KEY_NUM9:
				return 65536;
		}
		return 0;
	}

	private static synchronized void clearKeyBits(int mask)
	{
		// Being static synchronized, this locks MainCanvas.class, the same lock keyPressed takes,
		// so set and clear never interleave between the event thread and the game loop.
		keyState &= ~mask;
	}

	protected final void keyPressed(int keyCode)
	{
		synchronized (MainCanvas.class)
		{
			// OR keeps the bits of other keys still held.
			keyState |= keyMask(keyCode);
		}
	}

	protected final void keyReleased(int keyCode)
	{
		// Clears only this key's bit; other held keys stay set.
		clearKeyBits(keyMask(keyCode));
	}

	public MainCanvas()
	{
		// Layout everywhere assumes a fixed 176x220 screen.
		setFullScreenMode(true);
		lastFrameMillis = System.currentTimeMillis();
		nframes_ = 0L;
		// Starts on screen 1, which shows a logo for about 50 frames before the first menu.
		setScreen(1);
	}

	public final void hideNotify()
	{
		// Losing the screen during a race (5) switches to the pause menu, which also saves the
		// player's time.
		if (escenario == 5)
		{
			setScreen(7);
		}
	}

	public final void showNotify()
	{
	}


	private static Image img_arrow;
	private static Image img_cancel;
	private static Image img_ok;
	private static Image img_menu;
	static Image img_marco;
	/**
	 * 1 = just opened, 2 = reveal animation running, 3 = fully shown and taking input.
	 */
	private static int menu_state;
	private static int menu_x;
	private static int menu_y;
	private static int menu_w;
	private static int menu_h;
	/**
	 * Menu texts; index 0 is the title row, indices 1 and up are the choices.
	 */
	public static String mtx[];
	private static int num_choices;
	private static int cur_choice;
	/**
	 * First selectable index; always 1 so the title can never be selected.
	 */
	private static int startChoice;
	/**
	 * Width of the black band drawn during the reveal; iOscura is its growing height.
	 */
	private static int oscura;
	private static int iOscura;
	private static boolean menu_anim;
	private static boolean doblecol;
	private static boolean showCancel;
	private static boolean showOk;
	/**
	 * Blink phase of the selection arrow, cycling 1..6; set to 0 on every move so the arrow shows
	 * at once.
	 */
	private static int cur;
	/**
	 * Pending selection move (-1 or +1) that wrapSelection applies.
	 */
	private static int delta_cur;
	/**
	 * Choice whose arrow and sprite were last drawn; 0 means none yet, since index 0 is the title.
	 */
	private static int old;
	private static SpriteSheet menuSprite;
	private static int espaciado;
	/**
	 * 0 = nothing drawn yet, 1 = full redraw due, 2 = only incremental arrow and sprite updates.
	 */
	private static int drawStep;
	/**
	 * Counts openMenu calls so the arrow, ok and cancel images load only on the first call.
	 */
	private static int n_img = 0;
	/**
	 * True from openMenu until animateMenuIn ends; the run loop uses it to start the reveal, and
	 * paint draws the logo behind the menu while it is set.
	 */
	private static boolean menu = false;
	/**
	 * Which menu of the tree is open on screen 4: 0 main, 1 options, 2 driver, 3 circuit, 4 sound,
	 * 5 shifting.
	 */
	static int submenu = 0;
	static ScrollText texto;
	static SpriteSheet sprLogos;
	static SpriteSheet sprCircuitos;
	/**
	 * Current screen id, stored by setScreen after that screen's setup.
	 */
	static int escenario = 0;

	/**
	 * Loads text ids primer_mensaje through primer_mensaje+elementos-1 and sizes the box around
	 * them. Example: line height 12, 3 entries, esp 5 gives menu_h = 36+2+10 = 48 and menu_y =
	 * 110-24 = 86, centered on the middle of the 220-pixel screen.
	 */
	private static void openMenu(int elementos, int primer_mensaje, boolean anim, String nombreSprite, int esp, boolean showcancel, boolean showOK, boolean doublecol)
	{
		startChoice = 1;
		old = 0;
		espaciado = esp;
		showCancel = showcancel;
		showOk = showOK;
		doblecol = doublecol;
		menu = true;
		// Post-increment, so only the very first call sees 0.
		if (n_img++ == 0)
		{
			try
			{
				img_arrow = Image.createImage("/arrow.png");
				img_cancel = Image.createImage("/cancel.png");
				img_ok = Image.createImage("/ok.png");
			} catch (Exception e)
			{
			}
		}
		try
		{
			TextRenderer.setFont("system");
		} catch (Exception e)
		{
		}
		num_choices = elementos;
		mtx = new String[elementos];
		for (int i = 0; i < num_choices; i++)
		{
			mtx[i] = TextRenderer.getText(primer_mensaje + i);
		}
		menu_w = 176;
		menu_h = TextRenderer.lineHeightOfFont() * num_choices + 2 + 2 * espaciado;
		menu_x = 0;
		menu_y = 110 - menu_h / 2;
		try
		{
			// A null name means the menu has no side sprite.
			menuSprite = nombreSprite != null ? new SpriteSheet(nombreSprite) : null;
		} catch (Exception e)
		{
		}
		menu_anim = anim;
		// State 1 together with menu=true makes the next loop iteration run animateMenuIn before
		// any input is handled.
		menu_state = 1;
		drawStep = 0;
		cur = 0;
		cur_choice = startChoice;
		delta_cur = 0;
	}

	/**
	 * Blocks the game loop while the band grows: each step adds half the remaining gap to iOscura,
	 * repaints, and sleeps out the rest of 75 ms. Example: menu_h 48 gives heights 26, 37, 42, 45,
	 * 46, then it stops because the gap is 2. Without animation it goes straight to state 3.
	 */
	private void animateMenuIn()
	{
		drawStep = 0;
		if (menu_anim)
		{
			menu_state = 2;
			oscura = 220;
			iOscura = 4;
			do
			{
				long timeStart = System.currentTimeMillis();
				iOscura += (menu_h - iOscura) / 2;
				repaint();
				long delta = 75L - (System.currentTimeMillis() - timeStart);
				if (delta > 0)
				{
					try
					{
						Thread.sleep(delta);
					} catch (Exception e)
					{
					}
				}
			} while (menu_h - iOscura > 2);
		}
		// Clearing the flag stops the logo backdrop in paint and keeps the run loop from
		// re-entering this method.
		menu = false;
		menu_state = 3;
	}

	/**
	 * Applies the pending move, then wraps in both directions. Example with 3 entries (choices 1
	 * and 2): moving up from 1 gives 0, which wraps to 2; moving down from 2 gives 3, which wraps
	 * to 1.
	 */
	private static void wrapSelection()
	{
		if (delta_cur != 0)
		{
			cur_choice += delta_cur;
			delta_cur = 0;
		}
		if (cur_choice < startChoice)
		{
			cur_choice = num_choices - 1;
		}
		if (cur_choice == num_choices)
		{
			cur_choice = startChoice;
		}
	}

	private static void handleMenuInput()
	{
		// Any confirm key (bits 1, 4096 or 2) turns sound on only if choice 1 is selected, then
		// goes to the splash screen.
		if ((keyState & 1) != 0 || (keyState & 4096) != 0 || (keyState & 2) != 0)
		{
			SoundPlayer.setEnabled((cur_choice == 1));
			setScreen(0);
		}
		else if ((keyState & 8) != 0 || (keyState & 512) != 0)
		{
			delta_cur = -1;
			cur = 0;
		}
		else if ((keyState & 16) != 0 || (keyState & 32768) != 0)
		{
			delta_cur = 1;
			cur = 0;
		}
		// Clears every bit currently set, so a held key acts only once and must be pressed again.
		clearKeyBits(keyState);
		wrapSelection();
	}

	/**
	 * Relies on the screen not being cleared between frames: it draws the whole menu once, then
	 * only erases and redraws the arrow and side sprite. In state 2 it draws only the growing band
	 * centered on y = 110.
	 */
	private static void drawMenu(Graphics gg)
	{
		// Moving to 1 makes the first paint in state 3 redraw everything.
		if (drawStep == 0)
		{
			drawStep = 1;
		}
		if (menu_state == 2)
		{
			gg.setColor(0, 0, 0);
			gg.fillRect(0, 110 - iOscura / 2, oscura, iOscura);
			gg.setColor(0xff, 0xff, 0xff);
			gg.drawLine(0, 110 - iOscura / 2, 176, 110 - iOscura / 2);
			gg.drawLine(0, 110 + iOscura / 2, 176, 110 + iOscura / 2);
		}
		else if (menu_state == 3)
		{
			if (drawStep == 1)
			{
				gg.setColor(0, 0, 0);
				gg.fillRect(menu_x, menu_y, menu_w, menu_h);
				gg.setColor(0xff, 0xff, 0xff);
				gg.drawLine(menu_x, menu_y, 176, menu_y);
				gg.drawLine(menu_x, menu_y + (TextRenderer.lineHeightOfFont() + 2), 176, menu_y + (TextRenderer.lineHeightOfFont() + 2));
				gg.drawLine(menu_x, menu_y + menu_h, 176, menu_y + menu_h);
				TextRenderer.resetClip();
				TextRenderer.drawText(gg, 88, menu_y + 1, Graphics.HCENTER | Graphics.TOP, mtx[0]);
				for (int i = 1; i < num_choices; i++)
				{
					// Top of row i: menu_y + lineHeight*i + 2 + espaciado, the same formula used
					// to place the arrow.
					int yy = menu_y + TextRenderer.lineHeightOfFont() * i + 2 + espaciado;
					if (!doblecol)
					{
						TextRenderer.drawText(gg, 8, yy, Graphics.LEFT | Graphics.TOP, mtx[i]);
					}
					else
					{
						TextRenderer.drawText(gg, 88, yy, Graphics.HCENTER | Graphics.TOP, mtx[i]);
					}
				}
				if (showCancel)
				{
					gg.drawImage(img_cancel, 0, 220 - img_cancel.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				if (showOk)
				{
					gg.drawImage(img_ok, 176 - img_ok.getWidth(), 220 - img_ok.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				drawStep = 2;
			}
			else if (drawStep == 2)
			{
				// When the selection changed, covers the arrow area beside the previous choice and
				// the previous sprite frame before drawing the new ones.
				if (old != cur_choice)
				{
					if (old != 0)
					{
						int yy = menu_y + TextRenderer.lineHeightOfFont() * old + 2 + espaciado + 2;
						int xx;
						if (!doblecol)
						{
							xx = 8;
							int dimension = TextRenderer.measureWidth(mtx[old]);
							// Arrow sits 3 pixels right of the text end; in two-column mode the
							// text is centered at 88, so half its width is used.
							gg.fillRect(xx + dimension + 3, yy, img_arrow.getWidth(), img_arrow.getHeight());
						}
						else
						{
							xx = 88;
							int dimension = TextRenderer.measureWidth(mtx[old]) / 2;
							gg.fillRect(xx + dimension + 3, yy, img_arrow.getWidth(), img_arrow.getHeight());
						}
						if (menuSprite != null)
						{
							// Vertical center of the area below the title line, where the sprite
							// frame for the choice is drawn.
							int by = menu_y + TextRenderer.lineHeightOfFont() + 2 + (menu_h - TextRenderer.lineHeightOfFont() - 2) / 2;
							gg.fillRect(166 - menuSprite.getFrameWidth(old - 1), by - menuSprite.getFrameHeight(old - 1) / 2, menuSprite.getFrameWidth(old - 1), menuSprite.getFrameHeight(old - 1));
						}
					}
					if (menuSprite != null)
					{
						int by = menu_y + TextRenderer.lineHeightOfFont() + 2 + (menu_h - TextRenderer.lineHeightOfFont() - 2) / 2;
						menuSprite.drawFrame(gg, cur_choice - 1, 166, by, Graphics.RIGHT | Graphics.VCENTER, 0);
					}
				}
				// After a move cur is 0, so this frame makes it 1 and the arrow draws; at 4 it is
				// erased; after 6 it resets to 1. The arrow shows for three frames and hides for
				// three.
				if (cur++ > 5)
				{
					cur = 1;
				}
				if (cur == 1 || cur == 4)
				{
					int yy = menu_y + TextRenderer.lineHeightOfFont() * cur_choice + 2 + espaciado + 2;
					int xx;
					int dimension;
					if (!doblecol)
					{
						xx = 8;
						dimension = TextRenderer.measureWidth(mtx[cur_choice]);
					}
					else
					{
						xx = 88;
						dimension = TextRenderer.measureWidth(mtx[cur_choice]) / 2;
					}
					xx = xx + dimension + 3;
					if (cur == 1)
					{
						gg.drawImage(img_arrow, xx, yy, Graphics.LEFT | Graphics.TOP);
					}
					else if (cur == 4)
					{
						gg.fillRect(xx, yy, img_arrow.getWidth(), img_arrow.getHeight());
					}
				}
				// Recorded so the next frame can tell if the selection moved.
				old = cur_choice;
			}
		}
	}
	/**
	 * Map resource per level index, chosen in the circuit menu.
	 */
	static final String levels[] =
	{
		"/mex.bin", "/lb.bin", "/h.bin", "/d.bin"
	};
	static int level = 0;
	static int occupants[];
	static int occupants2[];
	static int posicionesX[];
	static int posicionesY[];
	// index on the other racing line to switch to, or -1
	static int switchTo[];
	static int posicionesX2[];
	static int posicionesY2[];
	static int switchTo2[];
	/**
	 * Car indices in race order, leader first.
	 */
	static int ranking[];
	static boolean autoshift = true;
	/**
	 * Frames in which the player's waypoint index went backward; reset only when it advances.
	 */
	static int wrongWayCount = 0;
	/**
	 * Maps a driver index to a row of colores and to a logo frame in the driver menu.
	 */
	static int imgsColores[] =
	{
		4, 1, 2, 0, 3, 5
	};
	/**
	 * One color table per row, passed to SpriteSheet.setColorTable when a car sheet is built.
	 */
	static int colores[][] =
	{
		{
			0, -14399403, -16730454, -1,
			-16767915, -14408704, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},
		{
			0, -28416, -1, -56320,
			-12058624, -14408704, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},
		{
			0, -28416, -256, -12040107,
			-14408704, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},
		{
			0, -16740096, -4784214, -1,
			-4849664, -14408704, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},
		{
			0, -56320, -256, -1,
			-7274496, -14408704, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},
		{
			0, -16730539, -18944, -256,
			-14399488, -14408704, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216,
			-16777216, -16777216, -16777216, -16777216
		},};
	/**
	 * Always six cars; index 0 is the player.
	 */
	static RaceCar coches[];
	static RaceCar player;
	/**
	 * Driver picked in the driver menu, 0-based.
	 */
	static int coche;
	static boolean wrongWay = false;
	static SpriteSheet infoGraph;
	static Image img_finish;
	static Image img_color;
	/**
	 * Rows shown so far on the results screen.
	 */
	static int num_drawn_classification = 0;

	/**
	 * loadMap must run before cargarCoches because starting spots come from the waypoint arrays,
	 * and setWorldSize needs the tile counts it reads. An exception skips the remaining loads
	 * silently.
	 */
	private static void loadLevel()
	{
		try
		{
			loadMap(levels[level]);
			tileSheet = new SpriteSheet("/circuitos.mbi");
			img_finish = Image.createImage("/finish.png");
			infoGraph = new SpriteSheet("/infoGraph.mbi");
			img_marco = Image.createImage("/marco.png");
			img_color = Image.createImage("/color.png");
			img_menu = Image.createImage("/menu.png");
			cargarCoches();
		} catch (Exception e)
		{
		}
		orden();
		setWorldSize();
		// Centers the view on the player so the first race frame is drawn there.
		repositionCamera(player.posX, player.posY);
		System.gc();
	}

	/**
	 * Releases sprite sheets and drops references so the collector can reclaim the level before
	 * the menus load again; called only when leaving results or pause for the splash screen.
	 */
	private static void unloadLevel()
	{
		tiles = null;
		tileSheet.release();
		tileSheet = null;
		posicionesX = null;
		posicionesY = null;
		switchTo = null;
		posicionesX2 = null;
		posicionesY2 = null;
		switchTo2 = null;
		img_finish = null;
		infoGraph.release();
		infoGraph = null;
		img_marco = null;
		img_color = null;
		img_menu = null;
		ranking = null;
		for (int i = 0; i < coches.length; i++)
		{
			coches[i].sprite.release();
			coches[i] = null;
		}
		player = null;
		coches = null;
		System.gc();
	}

	/**
	 * Loading screen shown while the next frame's update loads the level; text id 16+level gives
	 * the circuit name.
	 */
	private static void drawLevel(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 220);
		TextRenderer.drawTextById(g, 88, 73, Graphics.HCENTER | Graphics.TOP, 54);
		TextRenderer.drawTextById(g, 88, 110, Graphics.HCENTER | Graphics.TOP, 16 + level);
	}

	static Image img_katanga;
	static Image logo;

	/**
	 * Does the setup for the target screen, then stores its id; the next update and paint dispatch
	 * on it. Screen 3 only frees menu resources: the level loads on the following update, after
	 * the loading screen has been painted.
	 */
	private static void setScreen(int id)
	{
		switch (id)
		{
			case 0:
				// Only leaving a race (results 6 or pause 7) holds level data to free.
				if (escenario == 7 || escenario == 6)
				{
					unloadLevel();
				}
				try
				{
					if (logo == null)
					{
						logo = Image.createImage("/splash.png");
					}
				} catch (IOException ex)
				{
				}
				SoundPlayer.play("gpm.mid", true);
				break;
			case 1:
				try
				{
					img_katanga = Image.createImage("/katologo.png");
				} catch (Exception e)
				{
				}
				break;
			case 2:
				img_katanga = null;
				System.gc();
				try
				{
					TextRenderer.loadFont("system");
					openMenu(3, 44, true, null, 5, false, true, true);
					if (logo == null)
					{
						logo = Image.createImage("/splash.png");
					}
				} catch (Exception e)
				{
				}
				break;
			case 3:
				SoundPlayer.stop();
				sprLogos.release();
				sprLogos = null;
				sprCircuitos.release();
				sprCircuitos = null;
				System.gc();
				logo = null;
				System.gc();
				break;
			case 4:
				try
				{
					if (logo == null)
					{
						logo = Image.createImage("/splash.png");
					}
					sprLogos = new SpriteSheet("/logos.mbi");
					sprCircuitos = new SpriteSheet("/cc.mbi");
					submenu = 0;
					openMenu(6, 2, true, null, 5, false, true, false);
				} catch (Exception e)
				{
				}
				break;
			case 5:
				// Runs on race start and on every resume from pause: clears each car's finished
				// flag and restamps its start time.
				for (int i = 0; i < coches.length; i++)
				{
					coches[i].finished = false;
					coches[i].startMillis = System.currentTimeMillis();
				}
				break;
			case 6:
				num_drawn_classification = 0;
				break;
			case 7:
				try
				{
					// Saves the player's time before the pause menu so resume can restore it.
					pausedElapsedMillis = player.elapsedMillis;
					openMenu(4, 27, true, null, 5, false, true, false);
				} catch (Exception e)
				{
				}
				break;
			case 8:
			// 8 and 10 show the same text; 10 is reached from the pause menu, so leaving it
			// returns to the race.
			case 10:
				try
				{
					texto = new ScrollText(TextRenderer.getText(56), TextRenderer.getText(55), null);
				} catch (Exception e)
				{
				}
				break;

			case 9:
				try
				{
					texto = new ScrollText(TextRenderer.getText(1), TextRenderer.getText(26), null);
				} catch (Exception e)
				{
				}
				break;
		}
		escenario = id;
	}

	/**
	 * Largest camera offsets that keep the 176x220 view inside the map. Example: 40 columns give
	 * 1200-176 = 1024.
	 */
	private static void setWorldSize()
	{
		maxMX = tCols * TILE_SIZE - 176;
		maxMY = tRows * TILE_SIZE - 220;
	}

	/**
	 * Centers the view on a world point, then clamps each axis to 0..max. Example: mx 50 gives x =
	 * -38, clamped to 0.
	 */
	private static void repositionCamera(int mx, int my)
	{
		int x = mx - 88;
		int y = my - 110;

		mmX = x > 0 && x < maxMX ? x : x <= 0 ? 0 : maxMX;
		mmY = y > 0 && y < maxMY ? y : y <= 0 ? 0 : maxMY;
	}
	public final static int TILE_SIZE = 30;

	/**
	 * Reads columns and rows as bytes, the tiles as row-major shorts, then for each racing line a
	 * count byte, X shorts, Y shorts and switch bytes. Counts are signed bytes, so each line holds
	 * at most 127 waypoints.
	 */
	private static void loadMap(String map) throws IOException
	{
		DataInputStream dis;
		dis = new DataInputStream(map.getClass().getResourceAsStream(map));
		tCols = dis.readByte();
		tRows = dis.readByte();
		tiles = new short[tRows][tCols];
		for (int i = 0; i < tRows; i++)
		{
			for (int j = 0; j < tCols; j++)
			{
				tiles[i][j] = dis.readShort();
			}
		}
		int sizeU = dis.readByte();
		posicionesX = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			posicionesX[i] = dis.readShort();
		}
		posicionesY = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			posicionesY[i] = dis.readShort();
		}
		switchTo = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			switchTo[i] = dis.readByte();
		}
		// Every waypoint starts unreserved.
		occupants = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			occupants[i] = -1;
		}
		sizeU = dis.readByte();
		posicionesX2 = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			posicionesX2[i] = dis.readShort();
		}
		posicionesY2 = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			posicionesY2[i] = dis.readShort();
		}
		switchTo2 = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			switchTo2[i] = dis.readByte();
		}
		occupants2 = new int[sizeU];
		for (int i = 0; i < sizeU; i++)
		{
			occupants2[i] = -1;
		}
		dis.close();
		System.gc();
	}
	static int mmX;
	static int mmY;
	static int maxMX;
	static int maxMY;
	static int tCols;
	static int tRows;
	static short[][] tiles;
	static int iFirstTile;
	static int jFirstTile;
	static int drawX;
	static int drawY;
	static int iLastTile;
	static int jLastTile;
	static SpriteSheet tileSheet;

	/**
	 * Walks tile columns ti and rows tj covering the view, starting at a negative offset for
	 * partly visible tiles. Example: mmX 45 gives first column 1 at drawX -15 and last column
	 * (45+175)/30 = 7. tiles is indexed [row][column].
	 */
	private static void drawMap(Graphics g)
	{
		iFirstTile = mmX / TILE_SIZE;
		jFirstTile = mmY / TILE_SIZE;

		iLastTile = (mmX + 176 - 1) / TILE_SIZE;
		jLastTile = (mmY + 220 - 1) / TILE_SIZE;
		drawX = -(mmX % TILE_SIZE);
		drawY = -(mmY % TILE_SIZE);
		for (int ti = iFirstTile; ti <= iLastTile; ti++)
		{
			int yy = drawY;
			for (int tj = jFirstTile; tj <= jLastTile; tj++)
			{
				tileSheet.drawFrame(g, tiles[tj][ti], drawX, yy, 0, 0);
				yy += TILE_SIZE;
			}
			drawX += TILE_SIZE;
		}
	}

	// surface class of the tile under world point (i, j)
	static int surfaceAt(int i, int j)
	{
		// Integer division maps a world point to its tile; e.g. (65, 95) reads tiles[3][2]. The
		// stored value plus one selects the class, and unlisted values give 8.
		int iSx = i / TILE_SIZE;
		int iSy = j / TILE_SIZE;
		int ts = tiles[iSy][iSx];
		ts += 1;
		switch (ts)
		{
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
			case 20:
			case 21:
			case 23:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				return 2;
			case 6:
			case 8:
			case 9:
			case 15:
			case 16:
			case 17:
			case 18:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
				return 1;
			case 100:
			case 129:
			case 130:
			case 137:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
			case 151:
				return 4;
		}
		return 8;
	}

	// reaching waypoint 1 counts a lap; the first time it starts every car's timer
	private static void addNewPos(RaceCar e, int pos)
	{
		// Reaching the same waypoint again changes nothing. The timer start runs once per race,
		// since cargarCoches clears the flag.
		if (e.pathIndex != pos)
		{
			if (pos == 1)
			{
				e.lap += 1;
				if (!RaceCar.timersStarted)
				{
					for (int l = 0; l < 6; l++)
					{
						coches[l].resetTimer();
					}
					RaceCar.timersStarted = true;
				}
			}
			e.lastPathIndex = e.pathIndex;
			e.pathIndex = pos;
		}
	}

	/**
	 * Reserves the next waypoint on the given line if it is free, releases the current one if this
	 * car held it, and advances. Wraps at the end, e.g. index 19 of 20 goes to 0. Returns false
	 * when that waypoint is taken.
	 */
	private static boolean getNewPos(int ref_t[], int indice)
	{
		RaceCar car = coches[indice];
		int next = (car.pathIndex + 1) % ref_t.length;
		if (ref_t[next] == -1)
		{
			ref_t[next] = indice;
			if (ref_t[car.pathIndex] == indice)
			{
				ref_t[car.pathIndex] = -1;
			}
			addNewPos(car, next);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * pos is the switchTo entry of the car's current waypoint. If it exists and is free on the
	 * other line, the car reserves it and changes line. Otherwise it still advances on its own
	 * line without reserving, so a blocked car never stalls.
	 */
	private static void prepararCamino(int ref_t[], int ref_t2[], int pos, int indice, int carril)
	{
		RaceCar car = coches[indice];
		if (pos != -1 && ref_t2[pos] == -1)
		{
			ref_t2[pos] = indice;
			if (ref_t[car.pathIndex] == indice)
			{
				ref_t[car.pathIndex] = -1;
			}
			addNewPos(car, pos);
			car.line = carril;
		}
		else
		{
			if (ref_t[car.pathIndex] == indice)
			{
				ref_t[car.pathIndex] = -1;
			}
			addNewPos(car, (car.pathIndex + 1) % ref_t.length);
		}
	}

	/**
	 * For each car from indice on, once its box overlaps its target waypoint's 30x30 tile it
	 * claims the next one, switching lines if blocked. indice 1 leaves the player's car alone
	 * while the player drives.
	 */
	private static void colocar(int indice)
	{
		for (int l = indice; l < coches.length; l++)
		{
			RaceCar car = coches[l];
			switch (car.line)
			{
				case 0:
					if (car.overlaps(posicionesX[car.pathIndex], posicionesY[car.pathIndex], 30, 30) && !getNewPos(occupants, l))
					{
						prepararCamino(occupants, occupants2, switchTo[car.pathIndex], l, 1);
					}
					break;
				case 1:
					if (car.overlaps(posicionesX2[car.pathIndex], posicionesY2[car.pathIndex], 30, 30) && !getNewPos(occupants2, l))
					{
						prepararCamino(occupants2, occupants, switchTo2[car.pathIndex], l, 0);
					}
					break;
			}
		}
	}

	// player's waypoint is the next one after the nearest point on either racing line
	private static void actualizarPosicion()
	{
		// The player does not claim waypoints in order, so its target is recomputed from its
		// position every frame.
		int next = (player.nearestIndex(posicionesX, posicionesY) + 1) % posicionesX.length;
		int next2 = (player.nearestIndex(posicionesX2, posicionesY2) + 1) % posicionesX.length;
		player.lastLine = player.line;
		player.lastPathIndex = player.pathIndex;
		// Releases the previous slot only if it still holds the player's marker 0.
		switch (player.lastLine)
		{
			case 0:
				if (occupants[player.lastPathIndex] == 0)
				{
					occupants[player.lastPathIndex] = -1;
				}
				break;
			case 1:
				if (occupants2[player.lastPathIndex] == 0)
				{
					occupants2[player.lastPathIndex] = -1;
				}
				break;
		}
		if (player.manhattanDistance(posicionesX[next], posicionesY[next]) > player.manhattanDistance(posicionesX2[next2], posicionesY2[next2]))
		{
			player.pathIndex = next2;
			player.line = 1;
			// Claims the new slot only if free, so AI cars treat it as taken and a car already
			// there keeps it.
			if (occupants2[player.pathIndex] == -1)
			{
				occupants2[player.pathIndex] = 0;
			}
		}
		else
		{
			player.pathIndex = next;
			player.line = 0;
			if (occupants[player.pathIndex] == -1)
			{
				occupants[player.pathIndex] = 0;
			}
		}
		// Going backward adds to the count, except onto waypoint 0; the warning shows on the fifth
		// such frame and clears as soon as the index advances.
		if (player.pathIndex < player.lastPathIndex && player.pathIndex != 0)
		{
			wrongWayCount++;
			if (wrongWayCount > 4)
			{
				wrongWay = true;
			}
		}
		else if (player.pathIndex > player.lastPathIndex)
		{
			wrongWayCount = 0;
			wrongWay = false;
		}
		// Backing from waypoint 1 onto 0 undoes a lap crossing.
		if (player.pathIndex == 0 && player.lastPathIndex == 1)
		{
			player.lapsDone -= 1;
			return;
		}
		// lap rises only when lapsDone passes it, so backing over the line and recrossing never
		// counts a lap twice.
		if (player.pathIndex >= 1 && player.lastPathIndex <= 0)
		{
			player.lapsDone += 1;
			if (player.lapsDone > player.lap)
			{
				player.lap += 1;
			}
		}
	}

	/**
	 * While timers run, each car still within three laps has its timer updated. Once past three
	 * laps, a car is marked finished once, and the player's finish restarts finishFrames.
	 */
	private static void comprobar_fin()
	{
		for (int i = 0; i < coches.length; i++)
		{
			if (RaceCar.timersStarted && coches[i].lap <= LAPS_TO_COMPLETE)
			{
				coches[i].updateTimer();
			}
			else if (coches[i].lap > LAPS_TO_COMPLETE && !coches[i].finished)
			{
				coches[i].finished = true;
				if (i == 0)
				{
					finishFrames = 0;
				}
			}
		}
	}

	private static void orden()
	{
		// The race starts with the player (car 0) ranked last.
		ranking = new int[6];
		for (int i = 0; i < 6; i++)
		{
			ranking[i] = 5 - i;
		}
	}

	/**
	 * One bubble pass per frame: adjacent cars swap when the one behind has more progress (lap
	 * times the number of waypoints plus index). Example with 20 waypoints: lap 2 index 3 scores
	 * 43 and beats lap 1 index 18 at 38. The front car of a pair is skipped while it sits on
	 * waypoint 0.
	 */
	private static void colocarId()
	{
		RaceCar coche2;
		RaceCar coche1;
		for (int i = 0; i < coches.length - 1; i++)
		{
			coche2 = coches[ranking[i + 1]];
			coche1 = coches[ranking[i]];
			if (coche1.pathIndex != 0)
			{
				if (coche2.pathIndex + coche2.lap * posicionesX.length > coche1.pathIndex + coche1.lap * posicionesX.length)
				{
					int coche_anterior = ranking[i];
					ranking[i] = ranking[i + 1];
					ranking[i + 1] = coche_anterior;
				}
			}
		}
	}

	/**
	 * 1-based place of car num; 6 if it is not in the ranking.
	 */
	private static int getPos(int num)
	{
		for (int i = 0; i < 6; i++)
		{
			if (ranking[i] == num)
			{
				return i + 1;
			}
		}
		return 6;
	}

	private static void autoUpshift(RaceCar e)
	{
		// Sends the same code, 2, that the manual shift key sends in input.
		if (e.atRevLimit)
		{
			e.handleKey(2);
		}
	}

	private static void con_acelerar(RaceCar e, boolean frena)
	{
		autoUpshift(e);
		// Sends 0 when frena is set, otherwise 1.
		e.handleKey(frena ? 0 : 1);
	}
	static final int SPEEDUP_DELAY = 10;
	static final int DEG_DIVIDER = 240;
	static final int MINOR_ANGLE = 5;

	/**
	 * Speed above which a car brakes while turning by the given angle. Integer math: 30 degrees
	 * gives 10*8+90 = 170, 90 degrees gives 10*2+90 = 110, and 15 degrees or less gives 240.
	 */
	private static int cornerSpeed(int ang_grados)
	{
		if (ang_grados > 15)
		{
			return SPEEDUP_DELAY * (DEG_DIVIDER / ang_grados) + (SPEEDUP_DELAY * 9);
		}
		else
		{
			return DEG_DIVIDER;
		}
	}

	private static void colisionCoche(int indice)
	{
		// Each pair is checked once. For cars on the same line, outside pit stops and within 90x90
		// of each other, the one with the lower waypoint index brakes if it is faster than the one
		// ahead; equal indices do nothing.
		for (int i = indice; i < coches.length - 1; i++)
		{
			for (int j = i + 1; j < coches.length; j++)
			{
				RaceCar mainRaceCar = coches[i];
				RaceCar otherRaceCar = coches[j];
				if (mainRaceCar.state != RaceCar.PITSTOP && otherRaceCar.state != RaceCar.PITSTOP
						&& mainRaceCar.overlaps(otherRaceCar.hitX, otherRaceCar.hitY, 90, 90)
						&& mainRaceCar.line == otherRaceCar.line)
				{
					if (mainRaceCar.pathIndex > otherRaceCar.pathIndex)
					{
						if (mainRaceCar.speed < otherRaceCar.speed)
						{
							otherRaceCar.handleKey(0);
						}
					}
					else if (mainRaceCar.pathIndex < otherRaceCar.pathIndex)
					{
						if (otherRaceCar.speed < mainRaceCar.speed)
						{
							mainRaceCar.handleKey(0);
						}
					}
				}
			}
		}
	}

	private static void moverCoches(int indice)
	{
		colocar(indice);
		int i = 0;
		int j = 0;
		for (int l = indice; l < coches.length; l++)
		{
			RaceCar car = coches[l];
			int n_cas = car.pathIndex;
			switch (car.line)
			{
				case 0:
					i = posicionesX[n_cas] - car.hitX;
					// The y difference is taken the other way round because screen y grows
					// downward.
					j = car.hitY - posicionesY[n_cas];
					break;
				case 1:
					i = posicionesX2[n_cas] - car.hitX;
					j = car.hitY - posicionesY2[n_cas];
					break;
			}
			int angle = RaceCar.atan2Degrees(i, j);
			int di, ii;
			// di and ii are the two ways round the circle to the target and always sum to 360.
			// Example: heading 350, target 10 gives di 20 and ii 340, so the car turns with 1 and
			// brakes above cornerSpeed(20) = 210.
			if (angle > car.heading)
			{
				di = angle - car.heading;
				ii = 360 - angle + car.heading;
			}
			else
			{
				di = 360 - car.heading + angle;
				ii = car.heading - angle;
			}
			if (di > MINOR_ANGLE && di < ii)
			{
				car.turn(1);
				con_acelerar(car, car.speed > cornerSpeed(di));
			}
			else if (ii > MINOR_ANGLE && ii < di)
			{
				car.turn(0);
				con_acelerar(car, car.speed > cornerSpeed(ii));
			}
			else
			{
				// Within 5 degrees the car goes straight at full throttle.
				con_acelerar(car, false);
			}
		}
		colisionCoche(indice);
	}

	/**
	 * With autoshift the gear changes at the rev limit; otherwise bit 8 or 512 shifts once per
	 * press. Bits 1 or 4096 send 0 instead of 1, and the steering bits pick turn(0) or turn(1).
	 */
	private static void input()
	{
		if (autoshift)
		{
			autoUpshift(player);
		}
		else if ((keyState & 8) != 0 || (keyState & 512) != 0)
		{
			player.handleKey(2);
			// Clearing the bits makes one press give one shift.
			clearKeyBits(8 | 512);
		}
		player.handleKey((keyState & 1) != 0 || (keyState & 4096) != 0 ? 0 : 1);
		if ((keyState & 64) != 0 || (keyState & 2048) != 0)
		{
			player.turn(0);
		}
		else if ((keyState & 32) != 0 || (keyState & 8192) != 0)
		{
			player.turn(1);
		}
	}

	/**
	 * Creates six cars, starting with the chosen driver and cycling drivers mod 6. Grid spots are
	 * waypoint length-9+i, alternating lines; with 40 waypoints car 0 starts at 31 and car 5 at
	 * 36. One sheet is decoded per color table and reused by cars sharing it.
	 */
	private static void cargarCoches() throws Exception
	{
		coches = new RaceCar[6];
		boolean repetirCoche[] = new boolean[6];
		for (int i = 0; i < 6; i++)
		{
			repetirCoche[i] = false;
		}
		int driver = coche;
		SpriteSheet carSprite;
		carSprite = new SpriteSheet("/c.mbi");
		carSprite.setColorTable(colores[imgsColores[driver]]);
		carSprite.decodeAll();
		// Marked up front, so car 0 takes the else branch, finds no earlier car, and keeps the
		// sheet just built.
		repetirCoche[imgsColores[driver]] = true;
		for (int i = 0; i < 6; i++)
		{
			int nw_pos = posicionesX.length - 3 - (6 - i);
			int x;
			int y;
			int carril;
			if (i % 2 == 0)
			{
				x = posicionesX[nw_pos];
				y = posicionesY[nw_pos];
				carril = 0;
			}
			else
			{
				x = posicionesX2[nw_pos];
				y = posicionesY2[nw_pos];
				carril = 1;
			}
			if (repetirCoche[imgsColores[driver]] == false)
			{
				carSprite = new SpriteSheet("/c.mbi");
				carSprite.setColorTable(colores[imgsColores[driver]]);
				carSprite.decodeAll();
				repetirCoche[imgsColores[driver]] = true;
			}
			else
			{
				for (int j = 0; j < i; j++)
				{
					if (imgsColores[coches[j].index] == imgsColores[driver])
					{
						carSprite = coches[j].sprite;
					}
				}
			}
			coches[i] = new RaceCar(x, y, nw_pos, carril, carSprite, driver);
			coches[i].lapsDone = 1;
			driver = (driver + 1) % 6;
		}
		// Timers start when the first car reaches waypoint 1 (see addNewPos).
		RaceCar.timersStarted = false;
		player = coches[0];
		System.gc();
	}

	private static void causarDanos()
	{
		// Calls collideWith once for every unordered pair of cars.
		for (int i = 0; i < coches.length - 1; i++)
		{
			for (int j = i + 1; j < coches.length; j++)
			{
				coches[i].collideWith(coches[j]);
			}
		}
	}

	private static void advanceCars()
	{
		for (int i = 0; i < coches.length; i++)
		{
			coches[i].advance();
		}
	}

	private static void drawCars(Graphics g)
	{
		int x, y;
		for (int i = 0; i < coches.length; i++)
		{
			x = coches[i].posX - mmX;
			y = coches[i].posY - mmY;
			// Skips cars whose 30x30 box lies fully outside the view.
			if (x + 30 > 0 && x < 176 && y + 30 > 0 && y <= 220)
			{
				coches[i].render(g, x, y);
			}
		}
	}
	static final int LAPS_TO_COMPLETE = 3;

	private static void drawBanners(Graphics g)
	{
		if (player.finished)
		{
			g.drawImage(img_finish, 88, 55, Graphics.HCENTER | Graphics.VCENTER);
			TextRenderer.drawTextById(g, 88, 110, Graphics.HCENTER | Graphics.TOP, 34);
		}
		if (wrongWay)
		{
			TextRenderer.drawTextById(g, 88, 110, Graphics.HCENTER | Graphics.TOP, 50);
		}
	}

	/**
	 * Lap shows capped at 3/3 after finishing; gear is stored 0-based. The rev bar clips img_color
	 * to revPercent of its width, e.g. 50% of 40 px shows 20 px; paint resets the clip at the
	 * start of each race frame.
	 */
	private static void drawHud(Graphics g)
	{
		infoGraph.drawFrame(g, 3, 88, 10, Graphics.HCENTER | Graphics.BOTTOM, 0);
		TextRenderer.drawText(g, 88, 10, Graphics.HCENTER | Graphics.TOP, player.lap > LAPS_TO_COMPLETE ? LAPS_TO_COMPLETE + "/" + LAPS_TO_COMPLETE : player.lap + "/" + LAPS_TO_COMPLETE);
		infoGraph.drawFrame(g, 1, 171, 10, Graphics.RIGHT | Graphics.BOTTOM, 0);
		TextRenderer.drawText(g, 171, 10, Graphics.RIGHT | Graphics.TOP, getPos(0) + "/" + 6);
		infoGraph.drawFrame(g, 2, 5, 10, Graphics.LEFT | Graphics.BOTTOM, 0);
		TextRenderer.drawText(g, 5, 10, Graphics.LEFT | Graphics.TOP, player.formatTime(false));
		infoGraph.drawFrame(g, 0, 148, 204, Graphics.LEFT | Graphics.TOP, 0);
		TextRenderer.drawText(g, 146, 204, Graphics.RIGHT | Graphics.TOP, player.speed + "");
		TextRenderer.drawText(g, 156, 190, Graphics.HCENTER | Graphics.TOP, player.gear + 1 + "");
		g.drawImage(img_menu, 0, 220 - img_menu.getHeight(), 0);
		g.drawImage(img_marco, 138, 170, 0);
		g.setClip(138, 170, player.revPercent() * img_color.getWidth() / 100, img_color.getHeight());
		g.drawImage(img_color, 138, 170, 0);
	}

	private static void drawMiniMapa(Graphics g)
	{
		// World coordinates are divided by 50 and offset to (2, 172). Only pairs 0-1, 2-3 and so
		// on are joined. The player is drawn last so it stays on top.
		g.translate(2, 172);
		g.setColor(0x50138);
		for (int i = 0; i < posicionesX.length - 1; i += 2)
		{
			g.drawLine(posicionesX[i] / 50, posicionesY[i] / 50, posicionesX[i + 1] / 50, posicionesY[i + 1] / 50);
		}
		g.setColor(0xFF00);
		for (int i = 1; i < 6; i++)
		{
			g.drawRect(coches[i].posX / 50, coches[i].posY / 50, 2, 2);
		}
		g.setColor(0xff0000);
		g.drawRect(player.posX / 50, player.posY / 50, 2, 2);
		g.translate(-2, -172);
	}

	private static void updateLogos()
	{
		// Any key moves from the splash screen to the main menu.
		if (keyState != 0)
		{
			setScreen(4);
			keyState = 0;
		}
	}

	private static void updateKatologo()
	{
		// With at least 35 ms per frame, this holds the logo for at least about 1.8 s.
		if (nframes_ > 50)
		{
			setScreen(2);
		}
	}

	private static void updateMenuInicio()
	{
		handleMenuInput();
	}

	/**
	 * Walks the menu tree. Main: 1 driver, 2 options, 3 and 4 text screens, 5 exit. Options: 1
	 * sound, 2 shifting. Driver leads to circuit, and circuit starts loading. Bit 4 goes back one
	 * level.
	 */
	private static void handleScreenInput()
	{
		if (((keyState & 2) != 0 || (keyState & 4096) != 0 || (keyState & 1) != 0))
		{
			switch (submenu)
			{
				case 0:
					switch (cur_choice)
					{
						case 1:
							openMenu(7, 8, true, null, 5, true, true, false);
							submenu = 2;
							break;
						case 2:
							openMenu(3, 41, true, null, 5, true, true, false);
							submenu = 1;
							break;
						case 3:
							setScreen(8);
							break;
						case 4:
							setScreen(9);
							break;
						case 5:
							fin = true;
							SoundPlayer.stop();
							break;
					}
					break;
				case 1:
					switch (cur_choice)
					{
						case 1:
							openMenu(3, 44, true, null, 5, true, true, false);
							submenu = 4;
							break;
						case 2:
							openMenu(3, 58, true, null, 5, true, true, false);
							submenu = 5;
							break;
					}
					break;
				case 2:
					// cur_choice is 1-based, coche 0-based.
					coche = cur_choice - 1;
					openMenu(5, 15, true, null, 5, true, true, false);
					submenu = 3;
					break;
				case 3:
					// Circuit choice indexes levels; then screen 3 frees menu assets and shows the
					// loading screen.
					level = cur_choice - 1;
					setScreen(3);
					break;
				case 4:
					if (cur_choice == 1)
					{
						SoundPlayer.setEnabled(true);
						SoundPlayer.play("gpm.mid", true);
					}
					else
					{
						SoundPlayer.setEnabled(false);
						SoundPlayer.stop();
					}
					submenu = 1;
					openMenu(3, 41, true, null, 5, true, true, false);
					break;
				case 5:
					if (cur_choice == 1)
					{
						autoshift = true;
					}
					else
					{
						autoshift = false;
					}
					submenu = 1;
					openMenu(3, 41, true, null, 5, true, true, false);
					break;
			}
			clearKeyBits(2);
			clearKeyBits(4096);
			clearKeyBits(1);
		}
		else if ((keyState & 8) != 0 || (keyState & 512) != 0)
		{
			delta_cur = -1;
			cur = 0;
			clearKeyBits(8);
			clearKeyBits(512);
		}
		else if ((keyState & 16) != 0 || (keyState & 32768) != 0)
		{
			delta_cur = 1;
			cur = 0;
			clearKeyBits(16);
			clearKeyBits(32768);
		}
		else if ((keyState & 4) != 0)
		{
			switch (submenu)
			{
				case 1:
				case 2:
					openMenu(6, 2, true, null, 5, false, true, false);
					submenu = 0;
					break;
				case 3:
					openMenu(7, 8, true, null, 5, true, true, false);
					submenu = 2;
					break;
				case 4:
				case 5:
					openMenu(3, 41, true, null, 5, true, true, false);
					submenu = 1;
					break;
			}
			clearKeyBits(4);
		}
		wrapSelection();
	}

	/**
	 * Pause menu: 1 resumes, 2 opens the text screen that returns to the race, 3 quits to the
	 * splash screen and unloads the level.
	 */
	private static void handlePauseInput()
	{
		if (((keyState & 2) != 0 || (keyState & 4096) != 0 || (keyState & 1) != 0))
		{
			switch (cur_choice)
			{
				case 1:
					// Restores the saved time and restamps the start, so time spent in the menu is
					// not measured from the old start.
					player.elapsedMillis = pausedElapsedMillis;
					player.startMillis = System.currentTimeMillis();
					setScreen(5);
					break;
				case 2:
					setScreen(10);
					break;
				case 3:
					setScreen(0);
					break;
			}
			clearKeyBits(2);
			clearKeyBits(4096);
			clearKeyBits(1);
		}
		else if ((keyState & 8) != 0 || (keyState & 512) != 0)
		{
			delta_cur = -1;
			cur = 0;
			clearKeyBits(8);
			clearKeyBits(512);
		}
		else if ((keyState & 16) != 0 || (keyState & 32768) != 0)
		{
			delta_cur = 1;
			cur = 0;
			clearKeyBits(16);
			clearKeyBits(32768);
		}
		wrapSelection();
	}

	private static void updateFin()
	{
		if ((keyState & 1) != 0 || (keyState & 4096) != 0 || (keyState & 2) != 0)
		{
			setScreen(0);
			clearKeyBits(1 | 4096 | 2);
		}
	}

	/**
	 * The player drives only while unfinished and on lap 1 or later; otherwise moverCoches(0)
	 * steers the player's car too. After finishing, results appear 50 frames later. Cars are
	 * steered, moved, damaged, ranked and then checked for finish, in that order.
	 */
	private static void updatePlay()
	{
		// No return here, so the rest of this frame's race update still runs.
		if ((keyState & 4) != 0)
		{
			setScreen(7);
			clearKeyBits(4);
		}
		if (!player.finished && player.lap >= 1)
		{
			input();
			actualizarPosicion();
			moverCoches(1);
		}
		else
		{
			moverCoches(0);
			if (player.finished)
			{
				finishFrames += 1;
				if (finishFrames >= 50)
				{
					setScreen(6);
				}
			}
		}
		advanceCars();
		causarDanos();
		colocarId();
		comprobar_fin();
	}

	private static void updateScrollText()
	{
		if (((keyState & 2) != 0 || (keyState & 1) != 0 || (keyState & 4096) != 0))
		{
			// Screen 10 came from the pause menu, so confirming resumes the race with the saved
			// time; other text screens go back to the main menu.
			int esc = escenario == 10 ? 5 : 4;
			if (esc == 5)
			{
				player.elapsedMillis = pausedElapsedMillis;
				player.startMillis = System.currentTimeMillis();
			}
			setScreen(esc);
			clearKeyBits(2);
		}
		else if ((keyState & 8) != 0 || (keyState & 512) != 0)
		{
			// Scrolls while the key is held, since these bits are not cleared here.
			texto.handleKey(8);
			texto.update();
		}
		else if ((keyState & 16) != 0 || (keyState & 32768) != 0)
		{
			texto.handleKey(16);
			texto.update();
		}
	}

	private static void updateScreen()
	{
		switch (escenario)
		{
			case 0:
				updateLogos();
				break;
			case 1:
				updateKatologo();
				break;
			case 2:
				updateMenuInicio();
				break;
			case 3:
				// The level loads here, a frame after the loading screen was painted, then the
				// race starts.
				loadLevel();
				setScreen(5);
				break;
			case 4:
				handleScreenInput();
				break;
			case 5:
				updatePlay();
				break;
			case 6:
				updateFin();
				break;
			case 7:
				handlePauseInput();
				break;
			case 8:
			case 9:
			case 10:
				updateScrollText();
				break;
		}
	}

	private static void drawKatologo(Graphics g)
	{
		if (img_katanga != null)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(img_katanga, 88 - img_katanga.getWidth() / 2,
					88 - img_katanga.getHeight() / 2, 0);
		}
	}

	private static void drawLogo(Graphics g)
	{
		g.drawImage(logo, 88 - logo.getWidth() / 2, 110 - logo.getHeight() / 2, 0);
		// The prompt shows on frames whose count mod 10 is 1 to 4.
		if (nframes_ % 10 > 0 && nframes_ % 10 < 5)
		{
			TextRenderer.drawTextById(g, 88, 165, Graphics.HCENTER | Graphics.TOP, 61);
		}
	}

	/**
	 * Reveals one more row every 8 frames, up to six. The player's row blinks yellow when the
	 * frame count mod 4 is 1. Times come from each ranked car's formatTime.
	 */
	private static void drawRaceClassification(Graphics g)
	{
		g.setColor(0x292626);
		g.fillRect(0, 42, 175, TextRenderer.lineHeightOfFont() + 2);
		TextRenderer.drawTextById(g, 88, 44, Graphics.HCENTER | Graphics.TOP, 47);
		g.setColor(0xececec);
		g.drawRect(0, 42, 176, TextRenderer.lineHeightOfFont() + 2);
		int y = 55;
		for (int i = 0; i < num_drawn_classification; i++)
		{
			y += TextRenderer.lineHeightOfFont() + 5;
			g.setColor(0xde1e1e);
			g.fillRect(0, y - 2, TextRenderer.charWidth('9') + 2, TextRenderer.lineHeightOfFont() + 2);
			TextRenderer.drawText(g, 2, y, Graphics.LEFT | Graphics.TOP, (i + 1) + " ");
			int xx = 2 + (TextRenderer.charWidth('9') + 2);
			g.setColor(coches[ranking[i]].index == coche && nframes_ % 4 > 0 && nframes_ % 4 < 2 ? 0xf1d32c : 0x5771b1);
			g.fillRect(xx - 2, y - 2, 176 - (xx - 2), TextRenderer.lineHeightOfFont() + 2);
			TextRenderer.drawTextById(g, xx, y, Graphics.LEFT | Graphics.TOP, 9 + coches[ranking[i]].index);
			xx = 176 - TextRenderer.measureWidth("00:00:00");
			g.setColor(0x292626);
			g.fillRect(xx - 2, y - 2, TextRenderer.measureWidth("00:00:00") + 2, TextRenderer.lineHeightOfFont() + 2);
			TextRenderer.drawText(g, xx, y, Graphics.LEFT | Graphics.TOP, coches[ranking[i]].formatTime(true));
			g.setColor(0xececec);
			g.drawRect(0, y - 2, 175, TextRenderer.lineHeightOfFont() + 2);
		}
		if (nframes_ % 8 == 0)
		{
			if (num_drawn_classification < 6)
			{
				num_drawn_classification++;
			}
		}
		g.drawImage(img_ok, 176 - img_ok.getWidth(), 220 - img_ok.getHeight(), 0);
	}

	public final void paint(Graphics g)
	{
		switch (escenario)
		{
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawKatologo(g);
				break;
			case 2:
			case 4:
				// The logo sits behind the menu only while it animates in; afterwards drawMenu
				// draws just its changes.
				if (menu)
				{
					g.drawImage(logo, 88 - logo.getWidth() / 2, 110 - logo.getHeight() / 2, 0);
				}
				drawMenu(g);
				if (submenu == 2)
				{
					if (menu_state == 3)
					{
						// Driver menu shows a logo preview for the selected driver; the circuit
						// menu clears a box and shows the circuit preview.
						sprLogos.drawFrame(g, imgsColores[cur_choice - 1], 148, menu_y + 43, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
				}
				else if (submenu == 3 && menu_state == 3)
				{
					g.setColor(0, 0, 0);
					g.fillRect(131, menu_y + 30, 45, 35);
					sprCircuitos.drawFrame(g, cur_choice - 1, 148, menu_y + 43, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
				break;
			case 3:
				drawLevel(g);
				break;
			case 5:
				g.setClip(0, 0, 176, 220);
				// The camera follows the player before the map, cars, minimap, banners and HUD are
				// drawn.
				repositionCamera(player.posX, player.posY);
				drawMap(g);
				drawCars(g);
				drawMiniMapa(g);
				drawBanners(g);
				drawHud(g);
				break;
			case 6:
				g.setClip(0, 0, 176, 220);
				drawMap(g);
				drawCars(g);
				drawBanners(g);
				drawRaceClassification(g);
				break;
			case 7:
				drawMenu(g);
				break;
			case 8:
			case 9:
			case 10:
				texto.paint(g, true);
				g.drawImage(img_ok, 176 - img_ok.getWidth(), 220 - img_ok.getHeight(), 0);
				break;
		}
	}

	public final void run()
	{
		while (!fin)
		{
			// A menu opened during the last update animates in before its input is read.
			if (menu)
			{
				animateMenuIn();
			}
			updateScreen();
			repaint();
			// Waits for the paint to finish so drawing never overlaps the next update.
			serviceRepaints();
			// Busy-yields until 35 ms have passed since the previous frame started.
			while (System.currentTimeMillis() - lastFrameMillis < 35)
			{
				Thread.yield();
			}
			lastFrameMillis = System.currentTimeMillis();
			nframes_++;
		}
		cMIDlet.app.destroyApp(true);
	}
}
