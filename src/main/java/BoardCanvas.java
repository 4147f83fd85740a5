/*
 * Runs a falling-stone shooting puzzle on a fixed 128x160 layout. A background thread repeats
 * tick, repaint and serviceRepaints, then sleeps frameDelay milliseconds. Each tick clears the
 * one-tick event flags, advances either play (screen 1, updateGame) or the menu state machine
 * (handleScreen), and then turns the raised flags into sound effects. Stones, explosions and item
 * sprites live in parallel arrays where -1 in the type or frame array marks a free slot; level
 * layouts are read from resource files into the place arrays and copied into stones per level. Key
 * callbacks only set flags and selections that the next tick consumes, and initGame allocates the
 * arrays, texts and images that tick and paint use before opening the intro.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

class BoardCanvas extends GameCanvas implements Runnable {

	Thread			gameThread;
	private KaromatiX		midlet;

	/**
	 * Divisor that maps a random long to a small range; randomCellType and randomItemColor show
	 * the resulting bounds.
	 */
	long			randomScale;
	int				bombOffset;
	/**
	 * Set to 1 by soft key -7 on any screen and by fire on the name screen; menu screens read it
	 * as back or confirm, and setScreen clears it.
	 */
	int				selectPressed;
	int				boardWidth;
	int				boardHeight;
	int				phase;
	/**
	 * Fire request: set by onFire on the play screen, read by updateGame and updateSprites in the
	 * next game tick and cleared at its end, on key release and by setScreen.
	 */
	int				fireFlag;
	/**
	 * Set and level stored when the player quits from the menu over an interrupted level; kept in
	 * bytes 6 and 7 of the record and offered as a fourth entry on the set-choice screen while
	 * savedLevel is above zero.
	 */
	int				savedSet;
	int				savedLevel;
	int				textYOffset;
	int				frameDelay;
	int				frameCounter;
	int				idleTicks;
	/**
	 * Ticks left in the level-complete sequence: set to 40 when no coloured stone is left to
	 * clear, counted down each tick, and at 1 the next level starts; paint times its messages by
	 * it. It is -1 while a level runs.
	 */
	int				endCountdown;

	/**
	 * Best level reached in sets 1 to 3, indexed by setIndex; stored as bytes 3 to 5 of the
	 * record.
	 */
	int				bestScore1;
	int				bestScore2;
	int				bestScore3;

	/**
	 * Anchors for right-aligned and horizontally centred text, built in initGame.
	 */
	int				rightAnchor;
	int				labelAnchor;

	/**
	 * Size of the group marked by the current markConnected search; updateGame resets it per stone
	 * so clearMatches only sees that stone's group.
	 */
	int				matchCount;
	/**
	 * Help page shown on screen 4, kept between 1 and 6 by handleScreen.
	 */
	int				menuPage;
	int				setIndex;
	int				timeLeft; // Restzeit in Ticks
	int				maxTime; // Maximale Zeit in Ticks
	/**
	 * Slot of the item sprite held on the cannon, or -1; while it is set, updateGame loads no new
	 * shooter stone.
	 */
	int				carriedIndex;
	/**
	 * Step and stage counters of the intro fade; paint advances them, not tick.
	 */
	int				introStep;
	int				introPhase;

	boolean			quitFlag; // Programm beenden?
	boolean			levelOver; // Level vorbei?
	boolean			levelComplete; // Level geschafft?
	boolean			helpShown;
	boolean			vibraOn;
	boolean			pendingFlag;
	/**
	 * True from the moment soft key -7 leaves a running level until the next startLevel, so only
	 * while menus are shown over an interrupted level; it adds the resume entry to the main menu
	 * and makes quit save the position.
	 */
	boolean			started; // Level wurde gestartet?
	/**
	 * Menu screens are redrawn only while this is set; key presses and setScreen raise it and
	 * paint clears it after drawing.
	 */
	boolean			needRepaint;
	boolean			soundOn;
    /**
     * One-tick event flags: clearFlags resets them at the start of each tick, game and menu code
     * raise them, and dispatchEvents maps most of them to sound effects at the end of the tick.
     */
    boolean cellsChanged;
    boolean typeChanged;
    boolean spritesDirty;
    boolean menuSoundFlag;
    boolean clearFlag;
    boolean cellsMoved;
    boolean landFlag;
    boolean cellDropped;
    boolean levelStartFlag;
    boolean gameOverFlag;

	/**
	 * Background of the playing field; paint draws it only while vibraOn is set.
	 */
	Image			fieldImage; // Spielfeldbild

	// Bilder
	Image			stoneImage;
	Image			cannonImage;
	Image			wheelImage;
	Image			explosionImage;
	Image			bombImage;
	Image			fuseImage;
	Image			colorImage;
	Image			chainImage;
	Image			boardImage;
	Image			railRightImage;
	Image			railLeftImage;
	Image			railBottomImage;
	Image			logoImage;
	Image			menuImage;
	Image			shakerImage;
	Image			arrowImage;
	Image			clockImage;
	Image			railImage;
	Image			introImage;
	Image			copyrightImage;
	Image			menuArrowImage;

	/**
	 * Active screen: 1 play, 2 main menu, 4 help pages, 5 sound and vibration toggles, 8 set
	 * choice, 9 information page, 10 intro fade, 11 best-level table, 12 name entry. tick runs
	 * updateGame for 1 and handleScreen for every other value.
	 */
	int				screen;
	/**
	 * Level within the current set, 1 to 21 in normal play; it selects which level file is loaded
	 * and which rows spawnLevelCells copies.
	 */
	int				level;
	/**
	 * Letter position 0 to 7 being edited on the name screen.
	 */
	int				cursorPos;
	/**
	 * Up and down change it at once in keyPressed; handleScreen clamps it per screen and onFire
	 * copies it into pressed.
	 */
	int				menuSel; // Menuepunkt
	/**
	 * Highlighted help arrow: 1 left, 2 right.
	 */
	int				arrowSel;
	/**
	 * Menu entry chosen this tick, copied from menuSel by fire or set to 1 (resume) by soft key
	 * -7; handleScreen acts on it and resets it to 0 so a choice acts once.
	 */
	int				pressed;
	/**
	 * Which of the three generators nextRandom uses next; it cycles 1, 2, 3.
	 */
	int				randomIndex;
	/**
	 * Colour of the last shooter stone; pickShooter searches onward from it.
	 */
	int				shooterColor;
	/**
	 * Direction key states, 1 while held; keyPressed clears all four first so only the latest
	 * direction counts, and menu screens reset a flag once they have acted on it.
	 */
	short			keyDown = 0;
	short			keyUp = 0;
	short			keyRight = 0;
	short			keyLeft = 0;
	/**
	 * Stone size; stones are drawn as 16x16 tiles centred on cellX and cellY.
	 */
	int				cellSize = 16;
	/**
	 * Half grid step: stones sit 8 pixels apart diagonally, fired objects move 8 pixels per tick,
	 * and every adjacency test compares coordinates for exact equality at these offsets.
	 */
	int				gridStep = 8; // 1/2 cellSize
	/**
	 * Parallel stone arrays indexed by slot, with cellType -1 for a free slot. Types 0 to 8 are
	 * coloured stones and 11 is the top row placed by startLevel; cellMoving marks the stone on
	 * the cannon, cellFlying a stone moving up, cellMatched membership in the group being tested,
	 * and cellItem the item released when the stone clears (-1 for none).
	 */
	int[]			cellX;
	int[]			cellY;
	int[]			cellType;
	int[]			cellDrift;
	int[]			cellMoving;
	int[]			cellFlying;
	int[]			cellMatched;
	int[]			cellItem;
	/**
	 * Capacity of the stone arrays; addCell pre-increments before its search, so slot 0 is never
	 * filled.
	 */
	int				maxCells = 100;
	/**
	 * Search start for addCell; reset to 0 on every game tick and board reset, so free slots are
	 * searched from the bottom again.
	 */
	int				cellIndex = 0;
	/**
	 * Drawn cannon x; each tick it moves half the remaining distance to aimX, e.g. from 64 toward
	 * 80 it goes 72, 76, 78, 79 and stays at 79 because (80 - 79) / 2 is 0.
	 */
	int				cursorX;
	/**
	 * Cannon y, 124 after resetShot (8 * 13 - 8 + 28).
	 */
	int				playerY;
	/**
	 * Cannon frame 0 to 7, one 29-pixel column each; a negative value hides cannon and wheels.
	 */
	int				shotPhase;
	/**
	 * Grid-aligned aim x, moved 8 pixels per tick by left and right and clamped to
	 * aimMinX..aimMaxX (24 to 104 after resetShot); fired stones and items start from here.
	 */
	int				aimX;
	int				aimMinX;
	int				aimMaxX;
	/**
	 * Shot cycle: 0 load a new shooter stone, 1 loaded and ready, 2 recoil after firing.
	 */
	int				shotState;
	/**
	 * Slot of the shooter stone last loaded onto the cannon, or -1 after a board reset.
	 */
	int				activeCell;
	/**
	 * Three generators used in turn by nextRandom; initGame advances rngB and rngC before first
	 * use.
	 */
	Random			rngA;
	Random			rngB;
	Random			rngC;
	/**
	 * Partial-redraw flags for status bar, side rails and bottom rail of the play screen; paint
	 * redraws each part only while its flag is set, then clears it.
	 */
	boolean			statusDirty;
	boolean			sideDirty;
	boolean			railDirty;
	/**
	 * Capacity of the explosion arrays; addEffect drops a new explosion once its scan reaches it.
	 */
	int				maxEffects = 50;
	/**
	 * Explosion slots: effectFrame -1 marks a free slot, otherwise it is the frame 0 to 4 that
	 * updateGame advances each tick.
	 */
	int[]			effectX;
	int[]			effectY;
	int[]			effectFrame;
	int[]			effectState;
	int				effectIndex;
	int				maxSprites = 20;
	/**
	 * Item sprite slots, spriteFrame -1 for a free slot. spriteType 0 adds time when caught, types
	 * 1 to 4 can be caught and fired; spriteParam is a random 0 to 4 used as colour, spriteVy the
	 * vertical speed and spriteFlag the state 0 falling, 1 carried, 2 fired upward.
	 */
	int[]			spriteX;
	int[]			spriteY;
	int[]			spriteFrame;
	int[]			spriteType; // Eigenschaften der Sprites
	int[]			spriteParam;
	int[]			spriteVy;
	int[]			spriteFlag;
	int				spriteIndex;
	/**
	 * Layout of the last loaded level file: position, row (1 to 69) and one-based type and item of
	 * each place; unfilled entries hold -1.
	 */
	int[]			placeX;
	int[]			placeY;
	int[]			placeRow;
	short[]			placeType;
	short[]			placeItem;
	/**
	 * A level file fills indices 1 to 448 (35 rows of 6 and 34 rows of 7).
	 */
	int				maxPlaces = 455;
	/**
	 * Time bar width and the width drawn last; paint redraws the bar only when they differ or the
	 * status bar is dirty, and the starting 0 versus 1 makes them differ on the first frame.
	 */
	int				barWidth = 0;
	int				lastBarWidth = 1;
	String[]		texts; // Liste fuer Texte
	MidiPlayer		soundPlayer;
	/**
	 * One 8-character name per set, edited on screen 12 and stored in bytes 8 to 31 of the record;
	 * a blank shows as '_' while editing.
	 */
	char[][]		nameChars; // Zu tippender Name
	String[]		nameLabels; // Eintraege zum Bestenliste

	//------------------------------------------------------------------------------
	public BoardCanvas(KaromatiX midlet) {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);

		// Fixed logical size; boardWidth centres the cannon in resetShot, and paint draws at
		// absolute coordinates inside this frame.
		boardWidth = 128;
		boardHeight = 160;
		soundPlayer = new MidiPlayer();
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	//------------------------------------------------------------------------------
	public void pauseGame() {
		// Calls hideNotify directly; nothing here stops the loop thread or sets quitFlag.
		hideNotify();
	}

	//------------------------------------------------------------------------------
	// Lade Leveldaten
	//------------------------------------------------------------------------------
    private void loadLevelFile(String fileName) {
        // Reads two header bytes, then a type byte and an item byte per place for rows 1 to 69.
        // Rows alternate between 6 stones from x 24 and 7 stones from x 16, 16 pixels apart, so
        // neighbouring rows interlock at an 8-pixel offset; rows start at y 8 and step 8 down.
        // read() returns -1 at end of stream, which is stored as -1.
        DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
        int rowLength = 0;
        int x = 0;
        int y = this.gridStep;
        int index = 0;
        this.cellIndex = 0;
        int oddRow = 0;

        try {
            // Kopfbytes ueberspringen
            dataStream.read();
            dataStream.read();

            for (int row = 1; row < 70; ++row) {
                // Zeilen abwechselnd mit 6 und 7 Steinen, versetzt
                oddRow = oddRow == 0 ? 1 : 0;
                if (oddRow == 1) {
                    rowLength = 6;
                    // 64 - 56 + 16 = 24, giving stones at x 24, 40, ..., 104.
                    x = 64 - 7 * this.gridStep + this.cellSize;
                }

                if (oddRow == 0) {
                    rowLength = 7;
                    // 64 - 56 + 8 = 16, giving stones at x 16, 32, ..., 112.
                    x = 64 - 7 * this.gridStep + this.gridStep;
                }

                for (int col = 1; col < rowLength + 1; ++col) {
                    // Pre-incremented, so index 0 stays unused and the last place written is 448.
                    index += 1;
                    this.placeX[index] = x;
                    this.placeY[index] = y;
                    // Type and item are one-based: 0 means empty or no item, and spawnLevelCells
                    // subtracts 1 when it creates stones.
                    this.placeType[index] = (short) dataStream.read();
                    this.placeItem[index] = (short) dataStream.read();
                    this.placeRow[index] = row;
                    x += this.cellSize;
                }

                y += this.gridStep;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        System.gc();
    }

	//------------------------------------------------------------------------------
	// Lade Bilder
	//------------------------------------------------------------------------------
    private Image loadImage(String name) {
        Image image = null;
        try {
            // A missing resource makes createImage throw IOException, which is swallowed, so the
            // result stays null.
            image = Image.createImage(name + ".png");
        } catch (IOException e) {
        }
        return image;
    }

    private void loadImages(int mode) {
        System.gc();
        // Mode 0 loads every image the game draws; mode 1 only drops the intro image reference.
        if (mode == 0) {
            this.stoneImage = this.loadImage("/res/steine2");
            this.cannonImage = this.loadImage("/res/kanone");
            this.wheelImage = this.loadImage("/res/rad");
            this.boardImage = this.loadImage("/res/hgbrett");
            this.railRightImage = this.loadImage("/res/hgrr");
            this.railBottomImage = this.loadImage("/res/hgru");
            this.railLeftImage = this.loadImage("/res/hgrl");
            this.logoImage = this.loadImage("/res/logo");
            this.menuImage = this.loadImage("/res/hgmenue");
            this.bombImage = this.loadImage("/res/bombe");
            this.fuseImage = this.loadImage("/res/zuend");
            this.clockImage = this.loadImage("/res/uhr");
            this.shakerImage = this.loadImage("/res/shaker");
            this.colorImage = this.loadImage("/res/farbe");
            this.arrowImage = this.loadImage("/res/pfeil");
            this.chainImage = this.loadImage("/res/kette");
            this.railImage = this.loadImage("/res/schiene");
            this.introImage = this.loadImage("/res/iecom");
            this.copyrightImage = this.loadImage("/res/copyright");
            this.menuArrowImage = this.loadImage("/res/menu_arrow");
            this.explosionImage = this.loadImage("/res/expl1");
            this.fieldImage = this.loadImage("/res/hg");
        }
        if (mode == 1) {
            this.introImage = null;
        }

        System.gc();
    }

	//------------------------------------------------------------------------------
    private void clearCell(int i) {
        if (i > -1) {
            this.cellType[i] = -1;
            this.cellDrift[i] = 0;
            this.cellMoving[i] = 0;
            this.cellX[i] = 0;
            this.cellY[i] = 0;
            this.cellMatched[i] = 0;
            this.cellItem[i] = -1;
        }

    }

    /**
     * Frees an explosion slot; unlike the other clear methods it has no index guard, so callers
     * pass valid slots.
     */
    private void clearEffect(int i) {
        this.effectFrame[i] = -1;
        this.effectState[i] = -1;
        this.effectX[i] = 0;
        this.effectY[i] = 0;
    }

    /**
     * Frees an item sprite slot; negative indices are ignored.
     */
    private void clearSprite(int i) {
        if (i > -1) {
            this.spriteFrame[i] = -1;
            this.spriteType[i] = -1;
            this.spriteParam[i] = -1;
            this.spriteX[i] = 0;
            this.spriteY[i] = 0;
            this.spriteVy[i] = 0;
            this.spriteFlag[i] = 0;
        }

    }

    /**
     * placeRow -1 never falls inside the row range spawnLevelCells copies, so a cleared place
     * yields no stone.
     */
    private void clearPlace(int i) {
        this.placeX[i] = -1;
        this.placeY[i] = -1;
        this.placeType[i] = -1;
        this.placeItem[i] = -1;
        this.placeRow[i] = -1;
    }

    //------------------------------------------------------------------------------
    // Sprachdatei laden
    //------------------------------------------------------------------------------
    private void loadTexts() {
        // Only the English file is read; 67 entries fill texts[0] to texts[66] of the 80 slots.
        String file = "/res/lang_EN.txt";

        try {
            InputStream stream = midlet.getClass().getResourceAsStream(file);
            // Jeder Text endet mit einem Semikolon
            for (int i = 0; i < 67; ++i) {
                String text = "";

                char c;
                do {
                    // Each byte becomes one char, so the file is read as single-byte text.
                    c = (char) stream.read();
                    if (c != ';') {
                        text = text + c;
                    }
                } while (c != ';');
                this.texts[i] = text;
                // Zwei Zeichen nach dem Trenner ueberspringen
                stream.read();
                stream.read();
            }
        } catch (Exception e) {
            // A failure stops reading; entries not yet read stay null.
            System.out.println("Fehler beim Sprachdatei-Lesen.");
        }
    }

	//------------------------------------------------------------------------------
	public void initGame() {
		// Order matters: texts and nameChars exist before persistRecords(1) fills the names, and
		// images are loaded before setScreen(10) starts the intro that paint draws.
		selectPressed = 0;
		texts = new String[80];
		this.loadTexts();
		// Names start blank; a stored record replaces them in persistRecords(1).
		nameChars = new char[3][8];
		for (int i = 0; i < 3; i++) {
			for (int ii = 0; ii < 8; ii++) {
				nameChars[i][ii] = ' ';
			}
		}
		nameLabels = new String[3];
		started = false;
		rngA = new Random();
		randomIndex = 1;

		needRepaint = false;
		randomScale = 9223372036854L;

		cellX = new int[maxCells];
		cellY = new int[maxCells];
		cellType = new int[maxCells];
		cellDrift = new int[maxCells];
		cellMoving = new int[maxCells];
		cellFlying = new int[maxCells];
		cellMatched = new int[maxCells];
		cellItem = new int[maxCells];

		// All stone, effect, sprite and place slots start free.
		for (int i = 0; i < maxCells; i++) {
			clearCell(i);
		}

		effectX = new int[maxEffects];
		effectY = new int[maxEffects];
		effectFrame = new int[maxEffects];
		effectState = new int[maxEffects];

		for (int i = 0; i < maxEffects; i++) {
			clearEffect(i);
		}

		spriteX = new int[maxSprites];
		spriteY = new int[maxSprites];
		spriteVy = new int[maxSprites];
		spriteFrame = new int[maxSprites];
		spriteType = new int[maxSprites];
		spriteParam = new int[maxSprites];
		spriteFlag = new int[maxSprites];

		for (int i = 0; i < maxSprites; i++) {
			clearSprite(i);
		}

		placeX = new int[maxPlaces];
		placeY = new int[maxPlaces];
		placeType = new short[maxPlaces];
		placeItem = new short[maxPlaces];
		placeRow = new int[maxPlaces];

		for (int i = 0; i < maxPlaces; i++) {
			clearPlace(i);
		}

		// 70 ms sleep per loop round; with maxTime 1300 a level's timer lasts at least about 91
		// seconds.
		frameDelay = 70;
		frameCounter = 0;
		idleTicks = 0;
		quitFlag = false;
		fireFlag = 0;
		helpShown = true;
		soundPlayer.enableEffects();
		soundOn = true;
		soundPlayer.enableMusic();
		savedSet = 1;
		savedLevel = 0;
		vibraOn = true;
		shotPhase = -1;
		bestScore3 = 0; // Wipe all previous scores
		bestScore2 = 0;
		bestScore1 = 0;
		// Reading the record at once replaces these zeros and the help, sound, vibration, saved
		// position and name defaults with stored values; the zeros remain only if reading fails.
		persistRecords(1);
		rightAnchor = Graphics.TOP | Graphics.RIGHT;
		labelAnchor = Graphics.TOP | Graphics.HCENTER;
		rngB = new Random();
		// rngB and rngC are advanced 11 and 13 values before use; nextRandom then draws from the
		// three generators in turn.
		for (int i = 0; i < 11; i++) {
			rngB.nextLong();
		}

		this.loadImages(0);
		rngC = new Random();
		for (int i = 0; i < 13; i++) {
			rngC.nextLong();
		}

		phase = 1;
		setScreen(10); // Erste anzuzeigende Bildschirmseite
	}

	//------------------------------------------------------------------------------
	// Sichern / Laden der Einstellungen und der Bestenliste
	//------------------------------------------------------------------------------
	private void persistRecords(int mode) {
		// Keeps settings and progress in record 1 of the store "meins": byte 0 help flag, 1 sound,
		// 2 vibration, 3 to 5 best level per set, 6 saved set, 7 saved level, 8 to 31 three
		// 8-character names. Mode 1 reads the record into the fields; any other mode writes the
		// fields back.
		RecordStore store = null;
		byte[] data;
		try {
			try {
				store = RecordStore.openRecordStore("meins", false);
			} catch (Exception e) {
				System.out.println("Fehler beim RecordStore-Öffnen.");
				System.out.println("neues RecordStore angelegt");
				// When opening fails, the store is created with one default record: help and sound
				// on, vibration off, zero levels and blank names. As the first record of a new
				// store it gets id 1, which the code below reads or overwrites.
				store = RecordStore.openRecordStore("meins", true);
				data = new byte[32];
				data[0] = 1;
				data[1] = 1;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				data[5] = 0;
				data[6] = 0;
				data[7] = 0;
				int k = 8;

				for (int i = 0; i < 3; ++i) {
					for (int ii = 0; ii < 8; ++ii) {
						data[k] = ' ';
						++k;
					}
				}
				store.addRecord(data, 0, data.length);
			}
			if (mode == 1) { // Lesen
				data = store.getRecord(1);
				// Levels come back as signed bytes; the game's levels stay far below 128.
				bestScore1 = data[3];
				bestScore2 = data[4];
				bestScore3 = data[5];
				savedSet = data[6];
				savedLevel = data[7];
				if (data[0] == 0) {
					helpShown = false;
				} else {
					helpShown = true;
				}
				if (data[1] == 0) {
					soundOn = false;
				} else {
					soundOn = true;
				}
				if (data[2] == 0) {
					vibraOn = false;
				} else {
					vibraOn = true;
				}
				int k = 8;
				for (int i = 0; i < 3; ++i) {
					for (int ii = 0; ii < 8; ++ii) {
						// Each stored byte becomes one name character.
						nameChars[i][ii] = (char) data[k];
						++k;
					}
				}
			} else { // Schreiben
				// A fresh 32-byte array is written whole, so every save rewrites all fields.
				data = new byte[32];
				data[3] = (byte) bestScore1;
				data[4] = (byte) bestScore2;
				data[5] = (byte) bestScore3;
				data[6] = (byte) savedSet;
				data[7] = (byte) savedLevel;
				if (helpShown) {
					data[0] = 1;
				} else {
					data[0] = 0;
				}
				if (soundOn) {
					data[1] = 1;
				} else {
					data[1] = 0;
				}
				if (vibraOn) {
					data[2] = 1;
				} else {
					data[2] = 0;
				}
				int k = 8;
				for (int i = 0; i < 3; ++i) {
					for (int ii = 0; ii < 8; ++ii) {
						data[k] = (byte) nameChars[i][ii];
						++k;
					}
				}
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("Fehler beim RecordStore-Bearbeiten.");
		} finally {
			try {
				// Runs after success or failure; if no store was opened, the resulting exception
				// is caught below.
				store.closeRecordStore();
				store = null;
				System.gc();
			} catch (Exception e) {
				System.out.println("Fehler beim RecordStore-Schließen.");
			}
		}
	}

	//------------------------------------------------------------------------------
	public void startThread() {
		// run calls tick and paint at once, and those use the arrays, texts and images that
		// initGame allocates.
		gameThread = new Thread(this);
		gameThread.start();
	}

	//------------------------------------------------------------------------------
	public void run() {
		// One round per frame: tick updates state, repaint plus serviceRepaints draws it and waits
		// for paint to finish, so paint sees a completed tick; then the thread sleeps frameDelay
		// ms. stopGame and the menu quit entry end the loop.
		while (!quitFlag) {
			this.tick();
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception e) {
			}
		}
		if (quitFlag) {
			// Leaving the loop hands control to the midlet's destroyApp.
			midlet.destroyApp(false);
		}
	}

	//------------------------------------------------------------------------------
	public void stopGame() {
		// The loop sees this at its next check, after finishing the current round.
		quitFlag = true;
	}

	//------------------------------------------------------------------------------
	// Level beendet
	//------------------------------------------------------------------------------
	private void endLevel(int mode) {
		// Mode 2 follows a lost level so that level is not counted: losing level 7 of set 2
		// records 6. A value above that set's best is stored in memory and leads to name entry
		// (screen 12), which saves it; otherwise the main menu opens.
		if (mode == 2) {
			level--;
		}
		boolean highscore = false;

		if (setIndex == 1 && level > bestScore1) {
			bestScore1 = level;
			highscore = true;
		}
		if (setIndex == 2 && level > bestScore2) {
			bestScore2 = level;
			highscore = true;
		}
		if (setIndex == 3 && level > bestScore3) {
			bestScore3 = level;
			highscore = true;
		}

		if (highscore == true) {
			setScreen(12);
		} else {
			setScreen(2);
			needRepaint = true;
		}
		// Cleared so that soft key -7 on the menu does not end the level a second time.
		levelOver = false;
	}

	//------------------------------------------------------------------------------
	// Feuer-/Auswahltaste
	//------------------------------------------------------------------------------
	private void onFire() {
		// Every screen above 1 treats fire as choosing the highlighted entry; handleScreen acts on
		// pressed in the next tick.
		if (screen > 1) {
			pressed = menuSel;
		}
		// The name screen uses fire as confirm.
		if (screen == 12) {
			selectPressed = 1;
		}
		if (screen == 1) {
			fireFlag = 1;
			// After a lost level, fire is taken only once timeLeft is below -8; it reaches -9 nine
			// ticks after time ran out and updateGame holds it at -10.
			if (levelOver == true && timeLeft < -8) {
				endLevel(2);
				needRepaint = true;
			}
		}
	}

	//------------------------------------------------------------------------------
	// Negative Werte sind geraetespezifische Tastencodes
	//------------------------------------------------------------------------------
	public void keyPressed(int keyCode) {
		// Each press starts from a clean state: fire and all four directions are cleared, so only
		// the key just pressed is held. Codes are compared with Canvas constants, digit keys and
		// negative device codes.
		needRepaint = true;
		fireFlag = 0;
		keyLeft = 0;
		keyRight = 0;
		keyDown = 0;
		keyUp = 0;

		if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
			keyLeft = 1;
		}
		if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
			keyRight = 1;
		}
		if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
			keyDown = 1;
			// Menus move the highlight at once; handleScreen clamps it to each screen's entries.
			if (screen > 1) {
				menuSel = menuSel + 1;
			}
		}
		if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
			keyUp = 1;
			if (screen > 1) {
				menuSel = menuSel - 1;
			}
		}
		// 5 and device codes -5 and -6 act as fire.
		if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) {
			onFire();
		}
		// Soft key -7: resumes from the main menu over an interrupted level, opens the main menu
		// from a running level, acts as back on other screens via selectPressed, and ends a lost
		// level.
		if (keyCode == -7) {
			if (started && screen == 2) {
				// pressed 1 is the resume entry, handled by handleScreen in the next tick.
				pressed = 1;
			}
			// started is set before setScreen(2) so the menu opens with the resume entry
			// highlighted.
			if (levelOver == false && levelComplete == false && screen == 1) {
				started = true;
				setScreen(2);
				needRepaint = true;
			}
			selectPressed = 1;
			if (levelOver == true && started == false) {
				endLevel(2);
				needRepaint = true;
			}
		}
	}

	//------------------------------------------------------------------------------
	public void keyReleased(int keyCode) {
		// Release clears only the matching direction, so another held direction stays set.
		fireFlag = 0;

		if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
			keyLeft = 0;
		}
		if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
			keyRight = 0;
		}
		if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
			keyDown = 0;
		}
		if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
			keyUp = 0;
		}
		if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
			fireFlag = 0;
		}
	}

	//------------------------------------------------------------------------------
	// Wechselt den Bildschirm
	//------------------------------------------------------------------------------
	private void setScreen(int mode) {
		// Every screen change stops the in-game music, clears pending fire, select and menu
		// choices, restarts frame counting and requests a full menu redraw; menuSel defaults to 1.
		if (!soundOn) {
			soundPlayer.disableMusic();
		}
		soundPlayer.pauseInGame();
		selectPressed = 0;
		fireFlag = 0;
		needRepaint = true;
		menuSel = 1;
		arrowSel = 2;
		frameCounter = 0;
		pressed = 0;
		menuPage = 1;

		if (mode == 2) {
			// The main menu plays the title music and highlights entry 2, the first one shown,
			// unless resume entry 1 exists.
			soundPlayer.playTitle();
			menuSel = 2;
			if (started) {
				menuSel = 1;
			}
			phase = 2;
		}

		if (mode == 10) {
			introStep = 0;
			introPhase = 0;
		}
		// Name entry starts with the current set's name reset to eight 'A's.
		if (mode == 12) {
			cursorPos = 0;
			for (int i = 0; i < 8; i++) {
				nameChars[setIndex - 1][i] = 'A';
			}
		}
		if (mode == 4) {
			menuSel = 3;
		}

		if (mode == 11) { // HiScore
			// Builds the three displayed names; an all-blank name is replaced by texts[62].
			nameLabels[0] = "";
			for (int i = 0; i < 8; i++) {
				nameLabels[0] = nameLabels[0] + String.valueOf(nameChars[0][i]);
			}
			nameLabels[1] = "";
			for (int i = 0; i < 8; i++) {
				nameLabels[1] = nameLabels[1] + String.valueOf(nameChars[1][i]);
			}
			nameLabels[2] = "";
			for (int i = 0; i < 8; i++) {
				nameLabels[2] = nameLabels[2] + String.valueOf(nameChars[2][i]);
			}

			if (nameLabels[0].equals("        ")) {
				nameLabels[0] = texts[62];
			}
			if (nameLabels[1].equals("        ")) {
				nameLabels[1] = texts[62];
			}
			if (nameLabels[2].equals("        ")) {
				nameLabels[2] = texts[62];
			}
		}
		screen = mode;
	}

	//------------------------------------------------------------------------------
    // Einen neuen Stein setzen
    //------------------------------------------------------------------------------
    private void addCell(int x, int y, int type, int moving, int item) {
        // Scans forward from the slot after cellIndex for a free stone slot; since updateGame
        // resets cellIndex to 0 each tick, stones added within one tick take ascending slots.
        do {
            ++this.cellIndex;
        } while (this.cellType[this.cellIndex] > -1 && this.cellIndex < this.maxCells);

        this.cellType[this.cellIndex] = type;
        this.cellX[this.cellIndex] = x;
        this.cellY[this.cellIndex] = y;
        this.cellDrift[this.cellIndex] = 0;
        this.cellFlying[this.cellIndex] = 0;
        this.cellItem[this.cellIndex] = item;
        // A moving stone is the shooter: it follows cursorX until fired and its slot is kept in
        // activeCell.
        if (moving == 1) {
            this.cellMoving[this.cellIndex] = 1;
            this.activeCell = this.cellIndex;
        } else {
            this.cellMoving[this.cellIndex] = 0;
        }
    }

    private void addEffect(int x, int y, int state) {
        // Same forward scan as addCell with the bound checked first; a full table drops the
        // explosion.
        do {
            ++this.effectIndex;
        } while (this.effectIndex < this.maxEffects && this.effectFrame[this.effectIndex] > -1);

        if (this.effectIndex >= this.maxEffects) {
            return;
        }

        this.effectFrame[this.effectIndex] = 0;
        this.effectX[this.effectIndex] = x;
        this.effectY[this.effectIndex] = y;
        this.effectState[this.effectIndex] = 0;
    }

    /**
     * Rotates through rngA, rngB and rngC; randomIndex starts at 1 and is incremented first, so
     * the first draw after initGame comes from rngB.
     */
    private long nextRandom() {
        long value = 0L;
        if (this.randomIndex < 3) {
            ++this.randomIndex;
        } else {
            this.randomIndex = 1;
        }

        if (this.randomIndex == 1) {
            value = this.rngA.nextLong();
        }

        if (this.randomIndex == 2) {
            value = this.rngB.nextLong();
        }

        if (this.randomIndex == 3) {
            value = this.rngC.nextLong();
        }

        return value;
    }

    private int randomItemColor() {
        // Maps a random long to 0..4: the extreme longs give about ±4.61e12 after dividing by
        // 2000000, times 5 about ±2.31e13, divided by randomScale 9223372036854 this truncates to
        // -2..2, plus 2.
        return (int) (this.nextRandom() / 2000000L * 5L / this.randomScale + 2L);
    }

    private void addSprite(int x, int y, int type) {
        do {
            // New sprites start at frame 0, moving up 4 pixels per tick, with a random colour
            // parameter.
            ++this.spriteIndex;
        } while (this.spriteIndex < this.maxSprites && this.spriteFrame[this.spriteIndex] > -1);

        if (this.spriteIndex >= this.maxSprites) {
            return;
        }

        this.spriteFrame[this.spriteIndex] = 0;
        this.spriteX[this.spriteIndex] = x;
        this.spriteY[this.spriteIndex] = y;
        this.spriteVy[this.spriteIndex] = -4;
        this.spriteType[this.spriteIndex] = type;
        this.spriteParam[this.spriteIndex] = this.randomItemColor();
    }

	//------------------------------------------------------------------------------
	private void resetShot() {
		// Centres the cannon: cursorX and aimX 64, playerY 124, aim limits 24 and 104; shotState 0
		// makes the next game tick load a shooter stone.
		shotPhase = 0;
		cursorX = boardWidth / 2;
		playerY = (gridStep * 13) - gridStep + 28;
		aimX = boardWidth / 2;
		aimMinX = aimX - (gridStep * 5);
		aimMaxX = aimX + (gridStep * 5);
		shotState = 0;
	}

	//------------------------------------------------------------------------------
	// Steine des aktuellen Levels aus den Leveldaten erzeugen
	//------------------------------------------------------------------------------
	private void spawnLevelCells() {
		// Each level file holds seven levels, so levels 8 to 14 and 15 to 21 fold back to 1 to 7;
		// level 9 becomes 2.
		int levelInBlock = level;
		if (levelInBlock > 7) {
			levelInBlock = levelInBlock - 7;
		}
		if (levelInBlock > 7) {
			levelInBlock = levelInBlock - 7;
		}
		// Jedes Level belegt 10 Zeilen der Leveldatei
		int firstRow = (levelInBlock - 1) * 10;
		// Level 9 takes rows 10 to 19; level 1 takes rows 0 to 9, where row 0 never exists because
		// files start at row 1.
		int lastRow = firstRow + 9;

		for (int i = 0; i < maxPlaces; i++) {
			if (placeRow[i] >= firstRow && placeRow[i] <= lastRow) {
				if (placeType[i] > 0) {
					// Shifts the block up so its first row sits at y 28: for level 9 a place in
					// row 12 at y 96 lands at 96 - 80 + 28 = 44. Type and item return to
					// zero-based, so item 0 becomes -1.
					addCell(placeX[i], placeY[i] - (firstRow * gridStep) + 28, placeType[i] - 1, 0, placeItem[i] - 1);
				}
			}
		}
	}

	//------------------------------------------------------------------------------
    private void resetBoard() {
        // Clears every stone below type 11, keeping the top row that startLevel reuses on
        // automatic level changes, plus all sprites and explosions.
        this.cellIndex = 0;
        this.activeCell = -1;

        for (int i = 0; i < this.maxCells; ++i) {
            if (this.cellType[i] < 11) {
                this.clearCell(i);
            }
        }

        for (int i = 0; i < this.maxSprites; ++i) {
            this.clearSprite(i);
        }

        // A negative shotPhase hides the cannon until updateGame loads the next shooter and sets
        // it to 7; shotState 0 triggers that load.
        this.shotPhase = -10;
        this.shotState = 0;

        // Starts at 1 because addEffect never fills slot 0.
        for (int i = 1; i < this.maxEffects; ++i) {
            this.clearEffect(i);
        }

    }

	//------------------------------------------------------------------------------
	private void startLevel(int setID, int levelID, int mode) {
		// Switches from title to in-game music and resets the timer. setID and levelID 99 resume
		// the interrupted level untouched; otherwise the board is reset and rebuilt. Mode 1,
		// forced for level 1, also rebuilds the top row, recentres the cannon and loads the file
		// for the level's block; mode 0, used when advancing after a cleared level, keeps top row
		// and cannon and loads a file only at the first level of a block.
		soundPlayer.stopTitle();
		soundPlayer.playInGame();
		// Cleared for new and resumed levels alike, removing the resume entry until the next
		// interruption.
		started = false;
		levelStartFlag = true;
		statusDirty = true;
		sideDirty = true;
		railDirty = true;
		// 1300 ticks, about 91 seconds at 70 ms per tick.
		maxTime = 1300;

		boolean continueNew = true; // 99/99: laufendes Level fortsetzen
		if (setID == 99 && levelID == 99) {
			continueNew = false;
		}

		if (continueNew == true) {
			resetBoard();
			level = levelID;
			setIndex = setID;
			frameCounter = 0;
			shooterColor = 1;
			timeLeft = maxTime;
			carriedIndex = -1;
			pendingFlag = false;
			levelOver = false;
			levelComplete = false;
			endCountdown = -1;
			if (level == 1) {
				mode = 1;
			}
			if (mode == 1) {
				// resetBoard() laesst die Decke stehen: vor dem Neusetzen entfernen
				for (int i = 0; i < maxCells; i++) {
					if (cellType[i] == 11) {
						clearCell(i);
					}
				}
				// Seven top-row stones at x 16, 32, ..., 112 and y 28.
				for (int i = -3; i < 4; i++) {
					addCell(64 + (cellSize * i), 28, 11, 0, -1);
				}
				resetShot();

				// A start above level 1, as from a saved position, needs its block's file: levels
				// 2 to 7, 8 to 14 and 15 to 22 use the set's first, second and third file.
				if (level != 1) {

					if (setIndex == 1) {
						if (level > 1 && level <= 7) {
							this.loadLevelFile("/res/set1.l");
						}
						if (level > 7 && level <= 14) {
							this.loadLevelFile("/res/set12.l");
						}
						if (level > 14 && level <= 22) {
							this.loadLevelFile("/res/set13.l");
						}
					}
					if (setIndex == 2) {
						if (level > 1 && level <= 7) {
							this.loadLevelFile("/res/set2.l");
						}
						if (level > 7 && level <= 14) {
							this.loadLevelFile("/res/set22.l");
						}
						if (level > 14 && level <= 22) {
							this.loadLevelFile("/res/set23.l");
						}
					}
					if (setIndex == 3) {
						if (level > 1 && level <= 7) {
							this.loadLevelFile("/res/set3.l");
						}
						if (level > 7 && level <= 14) {
							this.loadLevelFile("/res/set32.l");
						}
						if (level > 14 && level <= 22) {
							this.loadLevelFile("/res/set33.l");
						}
					}
				}
			}
			// Zu Beginn eines Levelblocks die Leveldatei laden
			if (setIndex == 1 && level == 1) {
				// At levels 1, 8 and 15 the block's file is loaded in either mode.
				this.loadLevelFile("/res/set1.l");
			}
			if (setIndex == 1 && level == 8) {
				this.loadLevelFile("/res/set12.l");
			}
			if (setIndex == 1 && level == 15) {
				this.loadLevelFile("/res/set13.l");
			}
			if (setIndex == 2 && level == 1) {
				this.loadLevelFile("/res/set2.l");
			}
			if (setIndex == 2 && level == 8) {
				this.loadLevelFile("/res/set22.l");
			}
			if (setIndex == 2 && level == 15) {
				this.loadLevelFile("/res/set23.l");
			}
			if (setIndex == 3 && level == 1) {
				this.loadLevelFile("/res/set3.l");
			}
			if (setIndex == 3 && level == 8) {
				this.loadLevelFile("/res/set32.l");
			}
			if (setIndex == 3 && level == 15) {
				this.loadLevelFile("/res/set33.l");
			}
			// Builds this level's stones from the places already loaded.
			spawnLevelCells();
		}

		// Set directly rather than through setScreen, so menu state is left untouched.
		screen = 1;
	}

	//------------------------------------------------------------------------------
	// Menue-Logik
	//------------------------------------------------------------------------------
	private void handleScreen() {
		// Menu logic for every screen but play. Each block reads pressed, selectPressed or
		// direction flags; a setScreen inside a block changes screen and zeroes pressed and
		// selectPressed, so a later block that now matches sees no input in the same call. pressed
		// is reset at the end so a choice acts once.
		if (menuSel < 1) {
			menuSel = 1;
		}
		if (screen == 2) {
			if (menuSel > 7) {
				menuSel = 7;
			}
			// Without an interrupted level there is no resume entry, so the highlight stops at
			// entry 2.
			if (started == false && menuSel < 2) {
				menuSel = 2;
			}
			// Entries 1 to 7: resume, set choice, settings, best levels, help, information, quit.
			if (pressed == 1) {
				menuSoundFlag = true;
				startLevel(99, 99, 0);
			}
			if (pressed == 2) {
				menuSoundFlag = true;
				setScreen(8);
			}
			if (pressed == 3) {
				menuSoundFlag = true;
				setScreen(5);
			}
			if (pressed == 4) {
				menuSoundFlag = true;
				setScreen(11);
			}
			if (pressed == 5) {
				menuSoundFlag = true;
				setScreen(4);
			}
			if (pressed == 6) {
				menuSoundFlag = true;
				setScreen(9);
			}
			// Quit saves set and level only over an interrupted level, so the set-choice screen
			// can offer to continue it.
			if (pressed == 7) {
				if (started) {
					savedSet = setIndex;
					savedLevel = level;
					persistRecords(2);
				}
				quitFlag = true;
			}
		}
		if (screen == 4) {
			// Help uses only left and right; an entry chosen with fire is discarded.
			pressed = 0;
			if (keyLeft == 1) {
				arrowSel = 1;
				pressed = 1;
				keyLeft = 0;
			}
			if (keyRight == 1) {
				arrowSel = 2;
				pressed = 2;
				keyRight = 0;
			}
			if (pressed == 1) {
				// Pages run 1 to 6, matching the pages paint draws.
				if (menuPage > 1) {
					menuPage--;
				}
			}
			if (selectPressed == 1) {
				menuSoundFlag = true;
				setScreen(2);
			}
			if (pressed == 2) {
				if (menuPage < 6) {
					menuPage++;
				}
			}
		}
		if (screen == 5) {
			if (menuSel > 2) {
				menuSel = 2;
			}
			// Entry 1 toggles music; switching it off also stops the in-game and title tracks.
			if (pressed == 1) {
				soundOn = !soundOn;
				pressed = 0;
				if (soundOn == false) {
					soundPlayer.pauseInGame();
					soundPlayer.stopTitle();
					soundPlayer.disableMusic();
				} else {
					soundPlayer.enableMusic();
				}
			}
			if (pressed == 2) {
				vibraOn = !vibraOn;
				pressed = 0;
			}
			// Back stores both toggles in the record.
			if (selectPressed == 1) {
				menuSoundFlag = true;
				persistRecords(2);
				setScreen(2);
			}
		}
		if (screen == 8) {
			// A fourth entry, continue from the saved set and level, exists only when a level was
			// saved.
			if (savedLevel > 0) {
				if (menuSel > 4) {
					menuSel = 4;
				}
			} else {
				if (menuSel > 3) {
					menuSel = 3;
				}
			}
			if (pressed == 1) {
				// Each set starts at level 1 in mode 1.
				startLevel(1, 1, 1);
			}
			if (pressed == 2) {
				startLevel(2, 1, 1);
			}
			if (pressed == 3) {
				startLevel(3, 1, 1);
			}
			if (pressed == 4) {
				// Continue starts at the saved level; startLevel loads the file for its block.
				startLevel(savedSet, savedLevel, 1);
			}
			if (selectPressed == 1) {
				menuSoundFlag = true;
				setScreen(2);
			}
		}
		if (screen == 9) {
			menuSel = 1;
			if (selectPressed == 1) {
				menuSoundFlag = true;
				setScreen(2);
			}
		}
		if (screen == 10) {
			// The intro has no selection; paint opens the main menu when the fade ends.
			menuSel = 0;
		}
		if (screen == 11) {
			if (selectPressed == 1) {
				menuSoundFlag = true;
				setScreen(2);
			}
		}
		if (screen == 12) {

			// Name entry: left and right move the cursor within 0 to 7, and a flag is cleared only
			// when the cursor moved.
			if (keyLeft == 1) {
				if (cursorPos > 0) {
					cursorPos--;
					keyLeft = 0;
				}
			}
			if (keyRight == 1) {
				if (cursorPos < 7) {
					cursorPos++;
					keyRight = 0;
				}
			}
			// Up turns a blank into 'A' and steps forward, stopping at 'Z'; down steps back and
			// turns 'A' into a blank, and a blank stays blank.
			if (keyUp == 1) {
				keyUp = 0;
				if (nameChars[setIndex - 1][cursorPos] == ' ') {
					nameChars[setIndex - 1][cursorPos] = 'A';
				} else if (nameChars[setIndex - 1][cursorPos] < 'Z') {
					nameChars[setIndex - 1][cursorPos]++;
				}
			}
			if (keyDown == 1) {
				keyDown = 0;
				if (nameChars[setIndex - 1][cursorPos] == ' ') {
					nameChars[setIndex - 1][cursorPos] = ' ';
				} else if (nameChars[setIndex - 1][cursorPos] == 'A') {
					nameChars[setIndex - 1][cursorPos] = ' ';
				} else {
					nameChars[setIndex - 1][cursorPos]--;
				}
			}
			// Confirm saves the new best level together with the name, then shows the best-level
			// table.
			if (selectPressed == 1) {
				menuSoundFlag = true;
				persistRecords(2);
				setScreen(11);
				needRepaint = true;
			}
		}
		pressed = 0;
	}

	//------------------------------------------------------------------------------
    // Markiert rekursiv alle diagonal angrenzenden Steine gleicher Farbe
    private boolean markConnected(int i) {
        // Marks every stone of the same type linked to stone i through diagonal neighbours (8
        // pixels off in both x and y), counting each newly marked stone in matchCount. The start
        // stone is marked by its first neighbour's call, so a chain of three gives matchCount 3
        // and a pair gives 2. Recursion depth is at most one level per stone; the result is always
        // true and unused.
        for (int other = 0; other < this.maxCells; ++other) {
            if (this.cellType[other] > -1 && i != other) {
                int adjacent = 0;
                if (this.cellX[i] == this.cellX[other] + this.gridStep && this.cellY[i] == this.cellY[other] + this.gridStep || this.cellX[i] == this.cellX[other] + this.gridStep && this.cellY[i] == this.cellY[other] - this.gridStep || this.cellX[i] == this.cellX[other] - this.gridStep && this.cellY[i] == this.cellY[other] + this.gridStep || this.cellX[i] == this.cellX[other] - this.gridStep && this.cellY[i] == this.cellY[other] - this.gridStep) {
                    adjacent = 1;
                }

                if (this.cellMatched[other] == 0 && adjacent == 1 && this.cellType[other] == this.cellType[i]) {
                    this.cellMatched[other] = 1;
                    ++this.matchCount;
                    this.markConnected(other);
                }
            }
        }

        return true;
    }

    private void clearMatches() {
        // A group needs at least three stones to clear.
        if (this.matchCount <= 2) {
            return;
        }

        this.clearFlag = true;
        this.cellsChanged = false;

        // Each marked stone explodes, releases its item as a falling sprite and frees its slot.
        for (int i = 0; i < this.maxCells; ++i) {
            if (this.cellType[i] > -1 && this.cellType[i] < 10 && this.cellMatched[i] == 1) {
                this.addEffect(this.cellX[i], this.cellY[i], this.cellType[i]);
                if (this.cellItem[i] > -1) {
                    this.addSprite(this.cellX[i], this.cellY[i], this.cellItem[i]);
                }

                this.clearCell(i);
            }
        }

    }

    private int randomCellType() {
        // Maps a random long to a colour 0..8: the extremes give about ±4.61e12 after dividing by
        // 2000000, times 9 about ±4.15e13, divided by randomScale 9223372036854 this truncates to
        // -4..4, plus 4.
        return (int) (this.nextRandom() / 2000000L * 9L / this.randomScale + 4L);
    }

    /**
     * Picks the next shooter colour among colours still settled on the board (types 0 to 8, not
     * flying), cycling onward from the last one. With last colour 1 and colours {0, 4} present, 2
     * and 3 are skipped and 4 is chosen; the next call wraps from 5 past 8 to 0. With no settled
     * stones it returns 0; otherwise some flag is set, so the loop ends.
     */
    private int pickShooter() {
        int shooterCount = 0;
        boolean[] colorFlags = new boolean[9];

        int i;
        for (i = 0; i < 9; ++i) {
            colorFlags[i] = false;
        }

        for (i = 0; i < this.maxCells; ++i) {
            if (this.cellType[i] > -1 && this.cellType[i] < 9 && this.cellFlying[i] == 0) {
                ++shooterCount;

                for (int colorIndex = 0; colorIndex < 9; ++colorIndex) {
                    if (this.cellType[i] == colorIndex) {
                        colorFlags[colorIndex] = true;
                    }
                }
            }
        }

        int chosenShooter = this.shooterColor;
        if (shooterCount > 0) {
            do {
                ++chosenShooter;
                if (chosenShooter > 8) {
                    chosenShooter = 0;
                }
            } while (!colorFlags[chosenShooter]);
        } else {
            chosenShooter = 0;
        }

        this.shooterColor = chosenShooter;
        return chosenShooter;
    }

    /**
     * Handles a fired item of type 1, 2 or 4 moving up. It counts as a hit when spriteY is below
     * 20, when a stone lies 8 pixels directly above, or when a stone sits 8 pixels to the left or
     * right at the same height; exact equality works because fired objects start and move on the
     * 8-pixel grid.
     */
    private void collideCells(int spriteIdx, int x, int y, int type, int param) {
        boolean collided = false;

        if (this.spriteY[spriteIdx] < 20) {
            collided = true;
        }

        for (int i = 0; i < this.maxCells; ++i) {
            if (this.cellType[i] > -1) {
                if (x == this.cellX[i] && y == this.cellY[i] + this.gridStep) {
                    collided = true;
                }

                if (x == this.cellX[i] - this.gridStep && y == this.cellY[i]) {
                    collided = true;
                }

                if (x == this.cellX[i] + this.gridStep && y == this.cellY[i]) {
                    collided = true;
                }
            }
        }

        if (collided) {
            this.addEffect(this.spriteX[spriteIdx], this.spriteY[spriteIdx], 0);

            // On a hit every coloured stone within 16 pixels in x and y is affected: type 2
            // recolours it by spriteParam (0 becomes 3, 1 becomes 0, 2 stays 2, 3 becomes 1, 4
            // becomes 6), type 4 gives it a random colour, type 1 destroys it.
            for (int j = 0; j < this.maxCells; ++j) {
                if (this.cellType[j] > -1 && this.cellType[j] < 9) {
                    if (this.cellX[j] - x >= -this.cellSize && this.cellX[j] - x <= this.cellSize && this.cellY[j] - y >= -this.cellSize && this.cellY[j] - y <= this.cellSize) {
                        if (type == 2) {
                            if (param == 0) {
                                this.cellType[j] = 3;
                            }

                            if (param == 1) {
                                this.cellType[j] = 0;
                            }

                            if (param == 2) {
                                this.cellType[j] = 2;
                            }

                            if (param == 3) {
                                this.cellType[j] = 1;
                            }

                            if (param == 4) {
                                this.cellType[j] = 6;
                            }

                            this.addEffect(this.cellX[j], this.cellY[j], this.cellType[j]);
                            this.cellsMoved = true;
                        }

                        if (type == 4) {
                            this.cellType[j] = this.randomCellType();
                            this.addEffect(this.cellX[j], this.cellY[j], this.cellType[j]);
                            this.typeChanged = true;
                        }

                        if (type == 1) {
                            this.addEffect(this.cellX[j], this.cellY[j], this.cellType[j]);
                            this.clearCell(j);
                            this.clearFlag = true;
                        }
                    }

                    // Clearing the sprite and flagging the status bar sit inside the scan of
                    // coloured stones, so they repeat once per coloured stone; clearing an already
                    // free slot only rewrites the reset values.
                    this.clearSprite(spriteIdx);
                    this.statusDirty = true;
                }
            }
        }

    }

    /**
     * Handles a fired item of type 3, which cuts straight up: each tick a coloured stone directly
     * above it (same x, 8 pixels up) is destroyed, while any other stone type there stops the item
     * with an explosion; spriteY below 20 also ends it.
     */
    private void landSprite(int spriteIdx, int x, int y, int type, int param) {
        boolean collided = false;
        if (this.spriteY[spriteIdx] < 20) {
            this.addEffect(this.spriteX[spriteIdx], this.spriteY[spriteIdx], 0);
            this.clearSprite(spriteIdx);
            this.cellDropped = true;
            this.statusDirty = true;
        }

        for (int i = 0; i < this.maxCells; ++i) {
            if (this.cellType[i] > -1 && x == this.cellX[i] && y == this.cellY[i] + this.gridStep) {
                if (this.cellType[i] < 9) {
                    this.addEffect(this.cellX[i], this.cellY[i], this.cellType[i]);
                    this.clearCell(i);
                    this.cellDropped = true;
                } else {
                    collided = true;
                }
            }
        }

        if (collided) {
            this.addEffect(this.spriteX[spriteIdx], this.spriteY[spriteIdx], 0);
            this.clearSprite(spriteIdx);
            this.cellDropped = true;
            this.statusDirty = true;
        }

    }

    /**
     * Moves every live item sprite once per game tick. Falling sprites (flag 0) start at -4 and
     * gain 1 per tick up to 20, so a new item rises briefly and then falls. A sprite counts as
     * caught when it is within 22 pixels of cursorX horizontally and 24 of playerY vertically.
     */
    private void updateSprites() {
        for (int i = 0; i < this.maxSprites; ++i) {
            if (this.spriteFrame[i] > -1) {
                if (this.spriteFlag[i] == 0 && this.spriteVy[i] < 20) {
                    ++this.spriteVy[i];
                }

                this.spriteY[i] += this.spriteVy[i];
                if (this.spriteType[i] == 0) {
                    if (this.frameCounter % 2 == 0) {
                        this.advanceFrame(i, 0, 5);
                    }

                    // A caught type 0 item adds 100 ticks, capped at maxTime, and disappears.
                    if (this.spriteX[i] + 14 > this.cursorX - 8 && this.spriteX[i] - 14 < this.cursorX + 8 && this.spriteY[i] > this.playerY - 24 && this.spriteY[i] < this.playerY + 24) {
                        this.landFlag = true;
                        this.addEffect(this.spriteX[i], this.spriteY[i], 1);
                        this.clearSprite(i);
                        this.timeLeft += 100;
                        if (this.timeLeft > this.maxTime) {
                            this.timeLeft = this.maxTime;
                        }
                    }
                }

                if (this.spriteType[i] == 2 || this.spriteType[i] == 1 || this.spriteType[i] == 3 || this.spriteType[i] == 4) {
                    if (this.spriteType[i] == 1) {
                        this.advanceFrame(i, 0, 3);
                    }

                    if (this.spriteType[i] == 2) {
                        this.advanceFrame(i, 0, 3);
                    }

                    if (this.spriteType[i] == 3) {
                        this.advanceFrame(i, 0, 5);
                    }

                    if (this.spriteType[i] == 4) {
                        this.advanceFrame(i, 0, 7);
                    }

                    // Sprite wird von der Kanone aufgefangen
                    if (this.spriteFlag[i] == 0 && this.spriteX[i] + 14 > this.cursorX - 8 && this.spriteX[i] - 14 < this.cursorX + 8 && this.spriteY[i] > this.playerY - 24 && this.spriteY[i] < this.playerY + 24) {
                        this.landFlag = true;
                        this.spriteVy[i] = 0;
                        this.spriteFlag[i] = 1;
                        // Catching replaces the loaded shooter stone and any item already carried;
                        // shotState 1 marks the cannon as loaded.
                        this.clearCell(this.activeCell);
                        if (this.carriedIndex > -1) {
                            this.clearSprite(this.carriedIndex);
                        }

                        this.carriedIndex = i;
                        this.shotState = 1;
                    }

                    // A carried item rides 8 pixels above the cannon; fire launches it from aimX
                    // up at 8 pixels per tick, and only flag 0 accelerates, so it keeps that
                    // speed.
                    if (this.spriteFlag[i] == 1) {
                        this.spriteX[i] = this.cursorX;
                        this.spriteY[i] = this.playerY - this.gridStep;
                        if (this.fireFlag == 1) {
                            this.spriteFlag[i] = 2;
                            this.spriteX[i] = this.aimX;
                            this.spriteVy[i] = -this.gridStep;
                            this.carriedIndex = -1;
                        }
                    }

                    if (this.spriteFlag[i] == 2) {
                        if (this.spriteType[i] == 3) {
                            this.landSprite(i, this.spriteX[i], this.spriteY[i], this.spriteType[i], this.spriteParam[i]);
                        } else {
                            this.collideCells(i, this.spriteX[i], this.spriteY[i], this.spriteType[i], this.spriteParam[i]);
                        }
                    }
                }

                // Items below y 150 or above y 23 are removed; the bottom case also redraws the
                // side rails.
                if (this.spriteY[i] > 150) {
                    this.clearSprite(i);
                    this.sideDirty = true;
                }

                if (this.spriteY[i] < 23) {
                    this.clearSprite(i);
                }
            }
        }

    }

    /**
     * One game tick in this order: aim and cannon, shooting, support and matching of stones,
     * explosions, timer, items, and the level-complete countdown. The three slot search starts are
     * reset first so additions search from slot 1.
     */
    private void updateGame() {
        this.cellIndex = 0;
        this.effectIndex = 0;
        this.spriteIndex = 0;
        this.matchCount = 0;
        this.railDirty = true;
        this.statusDirty = true;
        int freeCells = 0;
        if (!this.levelOver && !this.levelComplete) {
            // Input only steers while the level runs; stones, items and the timer keep updating
            // after it ends.
            if (this.keyLeft == 1) {
                this.aimX -= this.gridStep;
            }

            if (this.keyRight == 1) {
                this.aimX += this.gridStep;
            }

            if (this.aimX > this.aimMaxX) {
                this.aimX = this.aimMaxX;
            }

            if (this.aimX < this.aimMinX) {
                this.aimX = this.aimMinX;
            }

            // Eases the drawn cannon halfway toward the aim each tick, with integer rounding that
            // can leave it one pixel short.
            this.cursorX += (this.aimX - this.cursorX) / 2;
            // Loading puts a stone in the next colour 8 pixels above the cannon, unless an item is
            // carried.
            if (this.shotState == 0) {
                this.shotState = 1;
                this.shotPhase = 7;
                if (this.carriedIndex == -1) {
                    this.addCell(this.cursorX, this.playerY - this.gridStep, this.pickShooter(), 1, -1);
                }
            }

            // Firing snaps the stone to aimX, detaches it from the cannon and lets the support
            // pass move it up 8 pixels per tick.
            if (this.fireFlag == 1 && this.shotState == 1 && this.activeCell > -1) {
                this.shotState = 2;
                this.shotPhase = 0;
                this.cellX[this.activeCell] = this.aimX;
                this.cellMoving[this.activeCell] = 0;
                this.cellFlying[this.activeCell] = 1;
                this.carriedIndex = -1;
                this.spritesDirty = true;
            }

            // Recoil: shotPhase runs 2, 4, 6, 7 (0 at the fire, advanced in the same tick), then
            // shotState returns to 0 and the following tick loads the next stone.
            if (this.shotState == 2) {
                if (this.shotPhase < 7) {
                    this.shotPhase += 2;
                } else {
                    this.shotState = 0;
                }

                if (this.shotPhase > 7) {
                    this.shotPhase = 7;
                }
            }
        }

        int cell;
        // Match marks are cleared before any group is searched this tick.
        for (cell = 0; cell < this.maxCells; ++cell) {
            if (this.cellType[cell] > -1 && this.cellType[cell] < 10) {
                this.cellMatched[cell] = 0;
            }
        }

        // Support pass over coloured stones not on the cannon. A stone is held by any stone up to
        // type 11 that sits 8 pixels up and 8 left or right, or 16 pixels directly above when it
        // is not flying. A flying stone that gains support has just landed and triggers the match
        // test; an unsupported stone flies and moves up 8 pixels.
        for (cell = 0; cell < this.maxCells; ++cell) {
            if (this.cellType[cell] > -1 && this.cellType[cell] < 9) {
                int descendCount = 0;
                // Reset per stone so clearMatches below counts only the group marked for this
                // stone.
                this.matchCount = 0;
                if (this.cellMoving[cell] == 1) {
                    this.cellX[cell] = this.cursorX;
                }

                this.cellDrift[cell] = 0;
                if (this.cellMoving[cell] == 0) {
                    boolean hasSupport = false;

                    int neighbor;
                    for (neighbor = 0; neighbor < this.maxCells; ++neighbor) {
                        if (this.cellType[neighbor] > -1 && this.cellType[neighbor] < 12) {
                            if (this.cellX[cell] == this.cellX[neighbor] - this.gridStep && this.cellY[cell] == this.cellY[neighbor] + this.gridStep) {
                                hasSupport = true;
                            }

                            if (this.cellX[cell] == this.cellX[neighbor] + this.gridStep && this.cellY[cell] == this.cellY[neighbor] + this.gridStep) {
                                hasSupport = true;
                                // A stone whose upper-left neighbour is type 9 or 11 gets drift 1,
                                // which makes paint take its image from the next sheet column.
                                if ((this.cellType[neighbor] == 9 || this.cellType[neighbor] == 11) && this.cellType[cell] < 9) {
                                    this.cellDrift[cell] = 1;
                                }
                            }

                            // The direct-above rule holds only for settled stones, so a stone
                            // fired straight up into its own column is not held there.
                            if (this.cellX[cell] == this.cellX[neighbor] && this.cellY[cell] == this.cellY[neighbor] + this.cellSize && this.cellFlying[cell] == 0) {
                                hasSupport = true;
                            }
                        }
                    }

                    if (hasSupport && this.cellFlying[cell] == 1) {
                        this.cellsChanged = true;
                        this.markConnected(cell);
                    }

                    // Called for every stone; it does nothing unless this stone's group reached
                    // three.
                    this.clearMatches();
                    if (hasSupport) {
                        this.cellFlying[cell] = 0;
                    }

                    if (!hasSupport) {
                        this.cellFlying[cell] = 1;
                    }

                    // A flying stone meeting a stone 16 pixels directly above it is destroyed
                    // instead of attaching, costing 30 ticks while more than 30 remain.
                    if (this.cellFlying[cell] == 1) {
                        for (neighbor = 0; neighbor < this.maxCells; ++neighbor) {
                            if (this.cellType[neighbor] > -1 && this.cellType[neighbor] < 12 && this.cellX[cell] == this.cellX[neighbor] && this.cellY[cell] == this.cellY[neighbor] + this.cellSize) {
                                this.addEffect(this.cellX[cell], this.cellY[cell], this.cellType[cell]);
                                this.clearCell(cell);
                                this.cellDropped = true;
                                if (this.timeLeft > 30) {
                                    this.timeLeft -= 30;
                                }
                            }
                        }
                    }

                    if (this.cellFlying[cell] == 1) {
                        this.cellY[cell] -= this.gridStep;
                    }

                    // Counts coloured stones left to clear; activeCell keeps the last loaded
                    // shooter out of the count after it is fired, until the next one loads.
                    if (!this.levelComplete && !this.levelOver && this.cellType[cell] < 10 && cell != this.activeCell) {
                        ++freeCells;
                    }

                    // A settled stone lower than y 100 (28 + 9 * 8) is removed with an explosion.
                    if (this.cellY[cell] > 28 + 9 * this.gridStep && this.cellFlying[cell] == 0) {
                        this.addEffect(this.cellX[cell], this.cellY[cell], this.cellType[cell]);
                        this.cellDropped = true;
                        this.clearCell(cell);
                    }
                }
            }
        }

        // With no coloured stones left to clear the level is complete; endCountdown starts at 40
        // and is decremented further down in this same tick.
        if (!this.levelOver && freeCells == 0 && !this.levelComplete) {
            this.levelComplete = true;
            this.endCountdown = 40;
        }

        // Explosions show frames 0 to 4, one per tick, then free their slot.
        for (int i = 0; i < this.maxEffects; ++i) {
            if (this.effectFrame[i] > -1) {
                if (this.effectFrame[i] < 4) {
                    ++this.effectFrame[i];
                } else {
                    this.effectFrame[i] = -1;
                }
            }
        }

        // The timer runs on to -10 after 0, which onFire uses to delay ending a lost level.
        if (this.timeLeft > -10) {
            --this.timeLeft;
        }
        if (this.timeLeft <= 0 && !this.levelComplete) {
            this.levelOver = true;
            // The game-over sound is requested only on the tick where timeLeft is exactly 0.
            if (this.timeLeft == 0) {
                this.gameOverFlag = true;
            }
        }

        this.updateSprites();
        // Raised on every game tick, so dispatchEvents requests effect 6 on each tick of play.
        this.spritesDirty = true;
        // Fire is consumed only after both the shooter stone and a carried item have reacted to
        // it.
        this.fireFlag = 0;

        if (this.levelComplete) {
            --this.endCountdown;
            // Reached 38 ticks after the countdown was set to 40 (it is already 39 in that tick).
            // Levels 1 to 20 advance within the set in mode 0; after level 21 the run ends and the
            // level goes to the best-level check.
            if (this.endCountdown == 1) {
                if (this.level < 21) {
                    this.startLevel(this.setIndex, this.level + 1, 0);
                } else {
                    this.endLevel(1);
                }
            }

            if (this.endCountdown < 0) {
                this.endCountdown = 0;
            }
        }

    }

	//------------------------------------------------------------------------------
	private void advanceFrame(int spriteIdx, int minFrame, int maxFrame) {
		// Cycles spriteFrame through minFrame..maxFrame inclusive; 0..3 gives 0, 1, 2, 3, 0.
		if (spriteFrame[spriteIdx] < maxFrame) {
			spriteFrame[spriteIdx]++;
		} else {
			spriteFrame[spriteIdx] = minFrame;
		}
	}

	//------------------------------------------------------------------------------
	// Sounds abspielen
	//------------------------------------------------------------------------------
	private void clearFlags() {
		// Resets the one-tick event flags at the start of every tick.
		landFlag = false;
		clearFlag = false;
		cellDropped = false;
		typeChanged = false;
		spritesDirty = false;
		cellsMoved = false;
		cellsChanged = false;
		menuSoundFlag = false;
		levelStartFlag = false;
		gameOverFlag = false;
	}

    /**
     * Turns this tick's event flags into sound effect requests; several can be requested in one
     * tick.
     */
    private void dispatchEvents() {
        if (this.menuSoundFlag) {
            this.soundPlayer.playEffect(2);
        }

        if (this.landFlag) {
            this.soundPlayer.playEffect(3);
        }

        if (this.clearFlag) {
            this.soundPlayer.playEffect(1);
        }

        if (this.cellDropped) {
            this.soundPlayer.playEffect(8);
        }

        if (this.cellsMoved) {
            this.soundPlayer.playEffect(4);
        }

        if (this.typeChanged) {
            this.soundPlayer.playEffect(4);
        }

        if (this.spritesDirty) {
            this.soundPlayer.playEffect(6);
        }

        if (this.levelStartFlag) {
            this.soundPlayer.playEffect(9);
        }

        if (this.gameOverFlag) {
            this.soundPlayer.playEffect(7);
        }

    }

    /**
     * Per frame: clear flags, count the frame, run play or menu logic, then request sounds for
     * what happened.
     */
    private void tick() {
        this.clearFlags();
        ++this.frameCounter;
        if (this.screen == 1) {
            this.updateGame();
        } else {
            this.handleScreen();
        }

        this.dispatchEvents();
    }

	//------------------------------------------------------------------------------
	// Text mit schwarzem Rand
	//------------------------------------------------------------------------------
	private void drawHighlightText(String text, int cx, int cy, int anchor, Graphics g) {
		// Draws the text four times in black at diagonal 1-pixel offsets to outline it, then pale
		// yellow on top; used for highlighted entries and titles.
		g.setColor(0, 0, 0);
		g.drawString(text, cx + 1, cy + 1, anchor);
		g.drawString(text, cx - 1, cy - 1, anchor);
		g.drawString(text, cx - 1, cy + 1, anchor);
		g.drawString(text, cx + 1, cy - 1, anchor);
		g.setColor(255, 255, 215);
		g.drawString(text, cx, cy, anchor);
	}

	//------------------------------------------------------------------------------
	private void drawOrangeText(String text, int cx, int cy, int anchor, Graphics g) {
		// Same outline in orange; used for menu entries that are not highlighted.
		g.setColor(0, 0, 0);
		g.drawString(text, cx + 1, cy + 1, anchor);
		g.drawString(text, cx - 1, cy - 1, anchor);
		g.drawString(text, cx - 1, cy + 1, anchor);
		g.drawString(text, cx + 1, cy - 1, anchor);
		g.setColor(255, 128, 0);
		g.drawString(text, cx, cy, anchor);
	}

	//------------------------------------------------------------------------------
	private void drawGreenText(String text, int cx, int cy, int anchor, Graphics g) {
		// Same outline in green; used for help lines, names and information lines.
		g.setColor(0, 0, 0);
		g.drawString(text, cx + 1, cy + 1, anchor);
		g.drawString(text, cx - 1, cy - 1, anchor);
		g.drawString(text, cx - 1, cy + 1, anchor);
		g.drawString(text, cx + 1, cy - 1, anchor);
		g.setColor(155, 222, 0);
		g.drawString(text, cx, cy, anchor);
	}

	//------------------------------------------------------------------------------
	private void drawRedText(String text, int cx, int cy, int anchor, Graphics g) {
		// Outline plus an extra black copy 3 pixels down-right as a deeper shadow, then red.
		g.setColor(0, 0, 0);
		g.drawString(text, cx + 3, cy + 3, anchor);
		g.drawString(text, cx + 1, cy + 1, anchor);
		g.drawString(text, cx - 1, cy - 1, anchor);
		g.drawString(text, cx - 1, cy + 1, anchor);
		g.drawString(text, cx + 1, cy - 1, anchor);
		g.setColor(255, 50, 0);
		g.drawString(text, cx, cy, anchor);
	}

	//------------------------------------------------------------------------------
	private void drawShadowedText(String text, int cx, int cy, int anchor, Graphics g) {
		// One black copy 2 pixels down-right as a drop shadow, then orange; used for the status
		// bar labels.
		g.setColor(0, 0, 0);
		g.drawString(text, cx + 2, cy + 2, anchor);
		g.setColor(255, 128, 0);
		g.drawString(text, cx, cy, anchor);
	}

	//------------------------------------------------------------------------------
	// Hauptzeichencode
	//------------------------------------------------------------------------------
	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		if (screen == 10) { // Bildpunkte ab (0|0) -> rechte untere Ecke (128|160)
			g.setClip(0, 0, 128, 160);
			// The intro advances one step per paint: phase 0 darkens the whole screen from 240 to
			// 0 in steps of 20, phase 1 brightens a box behind the intro image from 0 to 240,
			// phase 2 holds it white for 21 steps, phase 3 fades it from 255 to 15, and phase 4
			// blacks it out and after five steps opens the main menu.
			if (introPhase == 0) {
				int c2 = (240 - (introStep * 20));
				g.setColor(c2, c2, c2);
				g.fillRect(0, 0, 128, 160);
				if (introStep < 12) {
					introStep++;
				} else {
					introPhase = 1;
					introStep = 0;
				}
			}
			if (introPhase == 1) {
				int c2 = (introStep * 20);
				g.setColor(c2, c2, c2);
				g.fillRect(24, 73, 80, 13);
				g.drawImage(introImage, 24, 73, 0);
				if (introStep < 12) {
					introStep++;
				} else {
					introPhase = 2;
					introStep = 0;
				}
			}
			if (introPhase == 2) {
				g.setColor(255, 255, 255);
				g.fillRect(24, 73, 80, 13);
				g.drawImage(introImage, 24, 73, 0);
				if (introStep < 20) {
					introStep++;
				} else {
					introPhase = 3;
					introStep = 0;
				}
			}
			if (introPhase == 3) {
				int c2 = (255 - (introStep * 20));
				g.setColor(c2, c2, c2);
				g.fillRect(24, 73, 80, 13);
				g.drawImage(introImage, 24, 73, 0);
				if (introStep < 12) {
					introStep++;
				} else {
					introPhase = 4;
					introStep = 0;
				}
			}
			if (introPhase == 4) {
				g.setColor(0, 0, 0);
				g.fillRect(24, 73, 80, 13);
				if (introStep < 4) {
					introStep++;
				} else {
					setScreen(2);
				}
			}
		}
		if (screen == 1) {
			// The field is cleared to black each frame and stones, items, cannon and explosions
			// are drawn over it; rails and status bar are redrawn only when flagged.
			g.setClip(3, 27, 122, 133);
			g.fillRect(3, 27, 122, 133);

			// Draw arrow icons of menu
			g.drawImage(menuArrowImage, 115, 152, 0);

			// The field background is drawn only while vibraOn is set.
			if (vibraOn) {
				g.setClip(3, 27, 122, 117);
				g.drawImage(fieldImage, 3, 27, 0);
			}
			if (sideDirty) {
				// left rail
				g.setClip(0, 27, 4, 114);
				g.drawImage(railLeftImage, -1, 27, 0);
				// right rail
				g.setClip(124, 27, 4, 114);
				g.drawImage(railRightImage, 124, 27, 0);
				sideDirty = false;
			}
			if (railDirty) {
				// Draw bottom rail
				g.setClip(0, 141, 128, 4);
				g.drawImage(railBottomImage, 0, 141, 0);
				railDirty = false;
			}

			// Draw chain, rail, and cells
			g.setClip(0, 109, 128, 4);
			g.drawImage(chainImage, 0, 109, 0);
			g.setClip(0, 125, 128, 4);
			g.drawImage(railImage, 0, 125, 0);

			// Each stone clips a 16x16 window at its position and offsets the sheet so the right
			// tile falls into it, row by type and column by drift: type 3 at (40, 60) clips from
			// (32, 52) and draws the sheet at (32, 4), so sheet rows 48 to 63 show. Types 10 and
			// above take row 9, column 0, through a 16x17 clip starting one pixel above the
			// centre.
			for (int i = 0; i < maxCells; i++) {
				if (cellType[i] > -1) {
					if (cellType[i] < 10) {
						g.setClip(cellX[i] - gridStep, cellY[i] - gridStep, cellSize, cellSize);
						g.drawImage(stoneImage, cellX[i] - cellDrift[i] * cellSize - gridStep, cellY[i] - cellType[i] * cellSize - gridStep, 0);
					} else {
						g.setClip(cellX[i] - gridStep, cellY[i] - 1, cellSize, cellSize + 1);
						g.drawImage(stoneImage, cellX[i] - 0 * cellSize - gridStep, cellY[i] - 9 * cellSize - gridStep, 0);
					}
				}
			}

			// Draw sprites (bombs/clocks/...)
			for (int i = 0; i < maxSprites; i++) {
				// Item sheets hold animation frames side by side (15, 14 or 13 pixels wide); the
				// colour item also picks a sheet row by spriteParam, and the bomb fuse frame comes
				// from frameCounter % 4 in a vertical strip.
				if (spriteFrame[i] > -1) {
					if (spriteType[i] == 0) {
						g.setClip(spriteX[i] - 7, spriteY[i] - 7, 15, 15);
						g.drawImage(clockImage, spriteX[i] - 7 - spriteFrame[i] * 15, spriteY[i] - 7, 0);
					}
					if (spriteType[i] == 1) {
						bombOffset = 2;
						g.setClip(spriteX[i] - 7, spriteY[i] - 7 + bombOffset, 15, 14);
						g.drawImage(bombImage, spriteX[i] - 7 - spriteFrame[i] * 15, spriteY[i] - 7 + bombOffset, 0);
						g.setClip(spriteX[i] - 7 + 4, spriteY[i] - 7 + bombOffset - 4, 15, 15);
						g.drawImage(fuseImage, spriteX[i] - 7 + 4, spriteY[i] - 7 - (frameCounter % 4) * 15 + bombOffset - 4, 0);
					}
					if (spriteType[i] == 2) {
						bombOffset = 2;
						g.setClip(spriteX[i] - 7, spriteY[i] - 7 + bombOffset, 14, 14);
						g.drawImage(colorImage, spriteX[i] - 7 - spriteFrame[i] * 14, spriteY[i] - 7 - spriteParam[i] * 14 + bombOffset, 0);
					}
					if (spriteType[i] == 3) {
						g.setClip(spriteX[i] - 7, spriteY[i] - 11, 13, 22);
						g.drawImage(arrowImage, spriteX[i] - 7 - spriteFrame[i] * 13, spriteY[i] - 11, 0);
					}
					if (spriteType[i] == 4) {
						bombOffset = 2;
						g.setClip(spriteX[i] - 7, spriteY[i] - 7 + bombOffset, 14, 14);
						g.drawImage(shakerImage, spriteX[i] - 7 - spriteFrame[i] * 14, spriteY[i] - 7 + bombOffset, 0);
					}
				}
			}

			// Draw player cannon
			if (shotPhase > -1) {
				// The wheel frame follows the cannon's x so the wheels turn as it moves:
				// wheelOffset = 7 - cursorX % 8, so 79 gives 0 and 76 gives 3; each frame is 11
				// pixels wide.
				int wheelOffset = (7 - (cursorX % 8));
				g.setClip(cursorX - 18, playerY - 9, 11, 11);
				g.drawImage(wheelImage, cursorX - 18 - wheelOffset * 11, playerY - 9, 0);
				g.setClip(cursorX + 17 - 11, playerY - 9, 11, 11);
				g.drawImage(wheelImage, cursorX + 17 - wheelOffset * 11 - 11, playerY - 9, 0);
			}
			if (shotPhase > -1) {
				g.setClip(cursorX - 14, playerY - 14, 29, 28);
				// shotPhase picks one of eight 29-pixel cannon frames.
				g.drawImage(cannonImage, cursorX - shotPhase * 29 - 14, playerY - 14, 0);
			}

			// Draw explosions
			for (int i = 0; i < maxEffects; i++) {
				if (effectFrame[i] > -1) {
					int srcX;
					int frameWidth;
					int halfWidth;
					// Explosion frames have different widths in one strip; each is centred on the
					// effect by its half width.
					if (effectFrame[i] == 0) {
						srcX = 0;
						frameWidth = 11;
						halfWidth = 5;
					} else if (effectFrame[i] == 1) {
						srcX = 12;
						frameWidth = 11;
						halfWidth = 5;
					} else if (effectFrame[i] == 2) {
						srcX = 24;
						frameWidth = 13;
						halfWidth = 6;
					} else if (effectFrame[i] == 3) {
						srcX = 38;
						frameWidth = 14;
						halfWidth = 7;
					} else {
						srcX = 52;
						frameWidth = 12;
						halfWidth = 6;
					}
					g.setClip(effectX[i] - halfWidth, effectY[i] - 7, frameWidth, 14);
					g.drawImage(explosionImage, effectX[i] - halfWidth - srcX, effectY[i] - 7, 0);
				}
			}
		}

		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (screen == 1) {
			// Zeitleiste
			if (levelComplete == false && levelOver == false) {
				// Scales timeLeft to 58 pixels and freezes once the level ends: 650 gives 58 * 650
				// / 1300 = 29. It turns red at 224 ticks or fewer and yellow up to 448.
				barWidth = (60 - 2) * timeLeft / maxTime;
			}
			if (barWidth < 0) {
				barWidth = 0;
			}
			// Board and labels are redrawn only while statusDirty is set; updateGame sets it on
			// every tick of play.
			if (statusDirty) {
				g.setClip(0, 0, 128, 28);
				g.drawImage(boardImage, 0, 0, 0);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawShadowedText(texts[13] + level, 10, 6, 0, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawShadowedText(texts[14], 90, 3, labelAnchor, g);
			}
			// The bar is repainted only when its width changed or the board was redrawn over it.
			if (barWidth != lastBarWidth || statusDirty) {
				int x;
				int y;
				int w;
				int h;
				x = 60;
				y = 17;
				w = 60;
				h = 6;
				g.setClip(x, y, w, h);
				g.setColor(0, 0, 0);
				g.fillRect(x, y, w, h);
				g.setColor(155, 155, 155);
				g.drawRect(x, y, w - 1, h - 1);
				g.setColor(255, 255, 255);
				g.drawLine(x, y, x + w - 1, y);
				g.drawLine(x, y, x, y + h - 1);
				if (barWidth < 10) {
					g.setColor(255, 0, 0);
				} else if (barWidth < 20) {
					g.setColor(255, 255, 0);
				} else {
					g.setColor(0, 255, 0);
				}
				g.fillRect(x + 1, y + 1, barWidth, h - 2);
				statusDirty = false;
			}
			lastBarWidth = barWidth;
			g.setClip(0, 0, 128, 150);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// endCountdown times the messages: the first appears below 37 and the second below 18,
			// until it reaches 0; after level 21 the second line is texts[12].
			if (levelComplete) {
				if (endCountdown < 37 && endCountdown > 0) {
					this.drawHighlightText(texts[10], 64, 60, labelAnchor, g);
				}
				if (level < 21 && endCountdown < 18 && endCountdown > 0) {
					this.drawHighlightText(texts[11] + (level + 1), 64, 73, labelAnchor, g);
				}
				if (level == 21 && endCountdown < 18 && endCountdown > 0) {
					this.drawHighlightText(texts[12], 64, 73, labelAnchor, g);
				}
			}
			// Shown until the player ends the lost level.
			if (levelOver) {
				this.drawHighlightText(texts[9], 64, 60, labelAnchor, g);
			}
		}

		// Menu screens are drawn only when needRepaint is set, then left as they are until the
		// next key press or screen change. Each redraw starts from the full background, the logo
		// (except on the information page) and the bottom rail.
		if (needRepaint) {
			if (screen != 1 && screen != 10) {
				g.setClip(0, 0, 128, 160);
				g.drawImage(menuImage, 0, 0, 0);
				g.setColor(0, 0, 0);
				g.fillRect(0, 145, 128, 15);
				// The corner arrow is hidden on the main menu unless a level is interrupted.
				if (screen != 2 || started) {
					g.drawImage(menuArrowImage, 115, 152, 0);
				}
				if (screen != 9) {
					g.drawImage(logoImage, 6, -16, 0);
					g.drawImage(copyrightImage, 42, 33, 0);
					if (started) {
						g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						drawGreenText(texts[8], 64, 2, labelAnchor, g);
					}
				}
				g.setClip(0, 141, 128, 4);
				// The bottom rail is drawn twice, 20 pixels apart, with the second copy clipped to
				// x 64 and beyond.
				g.drawImage(railBottomImage, -10, 141, 0);
				g.setClip(64, 141, 64, 4);
				g.drawImage(railBottomImage, 10, 141, 0);
				g.setClip(0, 0, 128, 160);
			}
			// Entries are 13 pixels apart. Over an interrupted level there are seven, starting
			// with resume at y 44; otherwise six, numbered from 2 so the same pressed values
			// apply, starting at y 49.
			if (screen == 2) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(255, 255, 255);
				if (started) {
					textYOffset = -6;
					if (menuSel == 1) {
						drawHighlightText(texts[1], 64, 50 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[1], 64, 50 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 2) {
						drawHighlightText(texts[2], 64, 63 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[2], 64, 63 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 3) {
						drawHighlightText(texts[3], 64, 76 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[3], 64, 76 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 4) {
						drawHighlightText(texts[6], 64, 89 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[6], 64, 89 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 5) {
						drawHighlightText(texts[4], 64, 102 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[4], 64, 102 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 6) {
						drawHighlightText(texts[5], 64, 115 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[5], 64, 115 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 7) {
						drawHighlightText(texts[7], 64, 128 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[7], 64, 128 + textYOffset, labelAnchor, g);
					}
				} else {
					textYOffset = -1;
					if (menuSel == 2) {
						drawHighlightText(texts[0], 64, 50 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[0], 64, 50 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 3) {
						drawHighlightText(texts[3], 64, 63 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[3], 64, 63 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 4) {
						drawHighlightText(texts[6], 64, 76 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[6], 64, 76 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 5) {
						drawHighlightText(texts[4], 64, 89 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[4], 64, 89 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 6) {
						drawHighlightText(texts[5], 64, 102 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[5], 64, 102 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 7) {
						drawHighlightText(texts[61], 64, 115 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[61], 64, 115 + textYOffset, labelAnchor, g);
					}
				}

			} else if (screen == 3 || screen == 6) {
			}
			else if (screen == 4) {
				// Help
				g.setClip(0, 0, 128, 160);
				// Help page n shows texts 16 + 5 * (n - 1) to 20 + 5 * (n - 1), 12 pixels apart;
				// page 3 shows texts 26 to 30. The last line of page 6 is right-aligned and
				// highlighted.
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawHighlightText(texts[4], 64, 45, labelAnchor, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(140, 100, 0);
				textYOffset = 1;
				// Page 1
				if (menuPage == 1) {
					this.drawGreenText(texts[16], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[17], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[18], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[19], 5, 96 + textYOffset, 0, g);
					this.drawGreenText(texts[20], 5, 108 + textYOffset, 0, g);
				}
				// Page 2
				if (menuPage == 2) {
					this.drawGreenText(texts[21], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[22], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[23], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[24], 5, 96 + textYOffset, 0, g);
					this.drawGreenText(texts[25], 5, 108 + textYOffset, 0, g);
				}
				// Page 3
				if (menuPage == 3) {
					this.drawGreenText(texts[26], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[27], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[28], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[29], 5, 96 + textYOffset, 0, g);
					this.drawGreenText(texts[30], 5, 108 + textYOffset, 0, g);
				}
				// Page 4
				if (menuPage == 4) {
					this.drawGreenText(texts[31], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[32], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[33], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[34], 5, 96 + textYOffset, 0, g);
					this.drawGreenText(texts[35], 5, 108 + textYOffset, 0, g);
				}
				// Page 5
				if (menuPage == 5) {
					this.drawGreenText(texts[36], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[37], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[38], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[39], 5, 96 + textYOffset, 0, g);
					this.drawGreenText(texts[40], 5, 108 + textYOffset, 0, g);
				}
				// Page 6
				if (menuPage == 6) {
					this.drawGreenText(texts[41], 5, 60 + textYOffset, 0, g);
					this.drawGreenText(texts[42], 5, 72 + textYOffset, 0, g);
					this.drawGreenText(texts[43], 5, 84 + textYOffset, 0, g);
					this.drawGreenText(texts[44], 5, 96 + textYOffset, 0, g);
					this.drawHighlightText(texts[45], 123, 110 + textYOffset, rightAnchor, g);
				}
				// Arrow keys
				if (arrowSel == 1) {
					this.drawHighlightText("<<", 15, 128, 0, g);
				} else {
					this.drawOrangeText("<<", 15, 128, 0, g);
				}
				this.drawHighlightText(texts[15] + " " + menuPage, 64, 128, labelAnchor, g);
				if (arrowSel == 2) {
					this.drawHighlightText(">>", 113, 128, rightAnchor, g);
				} else {
					this.drawOrangeText(">>", 113, 128, rightAnchor, g);
				}
			}

			// Settings
			else if (screen == 5) {
				// Each of the two settings shows texts[50] when on and texts[51] when off.
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawHighlightText(texts[3], 64, 45, labelAnchor, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (menuSel == 1) {
					this.drawHighlightText(texts[47], 10, 62, 0, g);
				} else {
					this.drawOrangeText(texts[47], 10, 62, 0, g);
				}
				if (menuSel == 2) {
					drawHighlightText(texts[48], 10, 75, 0, g);
				} else {
					drawOrangeText(texts[48], 10, 75, 0, g);
				}
				if (soundOn) {
					drawHighlightText(texts[50], 118, 62, rightAnchor, g);
				}
				else {
					drawHighlightText(texts[51], 118, 62, rightAnchor, g);
				}
				if (vibraOn) {
					drawHighlightText(texts[50], 118, 75, rightAnchor, g);
				} else {
					drawHighlightText(texts[51], 118, 75, rightAnchor, g);
				}
			} else if (screen == 8) {
				// Level choose
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Three set entries, plus texts[58] for continuing when a level was saved; without
				// it the list sits 5 pixels lower.
				this.drawHighlightText(texts[54], 64, 45, labelAnchor, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (savedLevel > 0) {
					textYOffset = 15;
					if (menuSel == 1) {
						drawHighlightText(texts[55], 64, 50 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[55], 64, 50 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 2) {
						drawHighlightText(texts[56], 64, 63 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[56], 64, 63 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 3) {
						drawHighlightText(texts[57], 64, 76 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[57], 64, 76 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 4) {
						drawHighlightText(texts[58], 64, 89 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[58], 64, 89 + textYOffset, labelAnchor, g);
					}
				} else {
					textYOffset = 15;
					if (menuSel == 1) {
						drawHighlightText(texts[55], 64, 55 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[55], 64, 55 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 2) {
						drawHighlightText(texts[56], 64, 68 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[56], 64, 68 + textYOffset, labelAnchor, g);
					}
					if (menuSel == 3) {
						drawHighlightText(texts[57], 64, 81 + textYOffset, labelAnchor, g);
					} else {
						drawOrangeText(texts[57], 64, 81 + textYOffset, labelAnchor, g);
					}
				}
			} else if (screen == 9) {
				// Title, fixed text lines and texts 60, 63 and 64; no logo is drawn on this page.
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawHighlightText(texts[5], 64, 15, labelAnchor, g);
				// About
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				textYOffset = -25;
				this.drawGreenText("KaromatiX(v1.0)", 64, 60 + textYOffset, labelAnchor, g);
				this.drawGreenText("(C) 2005 GAMEWORKS", 64, 72 + textYOffset, labelAnchor, g);
				this.drawHighlightText(texts[60], 64, 89 + textYOffset, labelAnchor, g);
				this.drawGreenText("support@gameworks.example", 64, 105 + textYOffset, labelAnchor, g);
				this.drawGreenText("www.gameworks.example", 64, 117 + textYOffset, labelAnchor, g);
				this.drawHighlightText(texts[63], 64, 134 + textYOffset, labelAnchor, g);
				this.drawGreenText(texts[64], 64, 146 + textYOffset, labelAnchor, g);
			} else if (screen == 11) {
				// Highscore
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// One row per set, 15 pixels apart from y 70: the set label, the stored name
				// (texts[62] when blank) and texts[65] with the best level.
				this.drawHighlightText(texts[6], 64, 47, labelAnchor, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				textYOffset = 10;

				this.drawHighlightText(texts[55] + ":", 7, 60 + textYOffset, 0, g);
				this.drawGreenText(nameLabels[0], 35, 60 + textYOffset, 0, g);
				this.drawGreenText(texts[65] + " " + String.valueOf(bestScore1), 84, 60 + textYOffset, 0, g);

				this.drawHighlightText(texts[56] + ":", 7, 75 + textYOffset, 0, g);
				this.drawGreenText(nameLabels[1], 35, 75 + textYOffset, 0, g);
				this.drawGreenText(texts[65] + " " + String.valueOf(bestScore2), 84, 75 + textYOffset, 0, g);

				this.drawHighlightText(texts[57] + ":", 7, 90 + textYOffset, 0, g);
				this.drawGreenText(nameLabels[2], 35, 90 + textYOffset, 0, g);
				this.drawGreenText(texts[65] + " " + String.valueOf(bestScore3), 84, 90 + textYOffset, 0, g);
			} else if (screen == 12) {
				// Name fuer die Bestenliste eingeben
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				this.drawHighlightText(texts[6], 64, 50, labelAnchor, g);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				textYOffset = 4;
				int x = 0;
				// texts[54 + setIndex] is the current set's label, one of texts 55 to 57.
				this.drawGreenText(texts[66] + " " + texts[54 + setIndex] + " !", 64, 70 + textYOffset, labelAnchor, g);

				for (int i = 0; i < 8; i++) {
					// Letters sit 12 pixels apart, centred from x 22 to 106; a blank shows as '_'
					// and the letter under the cursor is highlighted.
					x = 28 + i * 12 - 6;
					char letter;
					if (nameChars[setIndex - 1][i] == ' ') {
						letter = '_';
					} else {
						letter = nameChars[setIndex - 1][i];
					}
					if (cursorPos == i) {
						this.drawHighlightText("" + letter, x, 95, labelAnchor, g);
					} else {
						this.drawOrangeText("" + letter, x, 95, labelAnchor, g);
					}
				}
			}
			// Cleared so the menu is not drawn again until something changes.
			needRepaint = false;
		}
	}

	//------------------------------------------------------------------------------
}
