import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs KaromatiX in MicroEmulator's Headless in the test's JVM and presses its keys. */
class Phone {
	/**
	 * Raw key codes handed to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	/** Starts the MIDlet (ending one that still runs) and waits until its intro has reached the main menu. */
	static BoardCanvas start(String... options) throws Exception {
		final Object old = MIDletBridge.getCurrentMIDlet();
		// The running game is stopped and its thread awaited first, so two game threads never run
		// at once.
		if (old instanceof KaromatiX) {
			((KaromatiX) old).game.stopGame();
			waitFor(() -> !((KaromatiX) old).game.gameThread.isAlive());
		}
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		// The system class loader makes the MIDlet's classes the test's own. Otherwise the cast to
		// KaromatiX and the field reads would fail.
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "KaromatiX";
		Headless.main(args);
		// A new MIDlet has started only when it differs from the old one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof KaromatiX && MIDletBridge.getCurrentMIDlet() != old
				&& ((KaromatiX) MIDletBridge.getCurrentMIDlet()).game.screen == 2);
		return ((KaromatiX) MIDletBridge.getCurrentMIDlet()).game;
	}

	/** From the main menu: New game, then the set, until its first cannon stone is ready. */
	static void newGame(final BoardCanvas game, int set) throws Exception {
		press(FIRE, () -> game.screen == 8);
		select(game, set);
		press(FIRE, () -> game.screen == 1);
		waitFor(() -> ready(game));
	}

	/** The cannon holds a new stone. */
	static boolean ready(BoardCanvas game) {
		// The cannon's stone is never in slot 0. cellMoving 1 marks it as held, ready to fire.
		return game.shotState == 1 && game.activeCell > 0 && game.cellType[game.activeCell] > -1
				&& game.cellMoving[game.activeCell] == 1;
	}

	/** Moves the menu selection to the item with the up and down keys. */
	static void select(final BoardCanvas game, int item) throws Exception {
		while (game.menuSel != item) {
			final int sel = game.menuSel;
			press(sel < item ? DOWN : UP, () -> game.menuSel != sel);
		}
	}

	/** Places the stones {x, y, type, item} and removes every other stone and block but the cannon's. */
	static void board(BoardCanvas game, int[]... stones) {
		boolean[] placed = new boolean[game.maxCells];
		for (int[] stone : stones) {
			int i = 1;
			// Slot 0 and the cannon's slot are skipped. The search assumes a free slot exists.
			while (game.cellType[i] > -1 || i == game.activeCell) {
				i++;
			}
			game.cellX[i] = stone[0];
			game.cellY[i] = stone[1];
			game.cellMoving[i] = 0;
			game.cellFlying[i] = 0;
			game.cellItem[i] = stone[3];
			// The type is set last, so the cell turns live only once its place is set.
			game.cellType[i] = stone[2];
			placed[i] = true;
		}
		for (int i = 0; i < game.maxCells; i++) {
			// Only types below 10 are cleared: stones 0 to 8 and blocks 9. The ceiling (type 11)
			// and other higher types stay.
			if (game.cellType[i] > -1 && game.cellType[i] < 10 && i != game.activeCell && !placed[i]) {
				game.cellType[i] = -1;
			}
		}
	}

	/** The live stone at (x, y), or -1. */
	static int at(BoardCanvas game, int x, int y) {
		for (int i = 0; i < game.maxCells; i++) {
			if (game.cellType[i] > -1 && game.cellX[i] == x && game.cellY[i] == y && i != game.activeCell) {
				return i;
			}
		}
		return -1;
	}

	static void ticks(final BoardCanvas game, final int n) throws Exception {
		final int start = game.frameCounter;
		waitFor(() -> game.frameCounter >= start + n);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds the key until the game shows that it has acted on it. */
	static void press(int key, Callable<Boolean> done) throws Exception {
		DisplayAccess display = display();
		// The key is released only after the game has acted, so the hold length follows the game's
		// pace.
		display.keyPressed(key);
		waitFor(done);
		display.keyReleased(key);
	}

	/** Holds the key for two ticks of the game. */
	static void tap(final BoardCanvas game, int key) throws Exception {
		final int start = game.frameCounter;
		press(key, () -> game.frameCounter >= start + 2);
	}

	static void waitFor(Callable<Boolean> state) throws Exception {
		// Polls every 5 ms and fails the test after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !state.call(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				fail("state not reached in time");
			}
		}
	}
}
