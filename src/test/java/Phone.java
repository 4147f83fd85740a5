import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs KaromatiX in MicroEmulator's Headless in the test's JVM and presses its keys. */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	/** Starts the MIDlet (ending one that still runs) and waits until its intro has reached the main menu. */
	static BoardCanvas start(String... options) throws Exception {
		final Object old = MIDletBridge.getCurrentMIDlet();
		if (old instanceof KaromatiX) {
			((KaromatiX) old).game.stopGame();
			waitFor(() -> !((KaromatiX) old).game.gameThread.isAlive());
		}
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "KaromatiX";
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof KaromatiX && MIDletBridge.getCurrentMIDlet() != old
				&& ((KaromatiX) MIDletBridge.getCurrentMIDlet()).game.screen == 2);
		return ((KaromatiX) MIDletBridge.getCurrentMIDlet()).game;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds the key until the game shows that it has acted on it. */
	static void press(int key, Callable<Boolean> done) throws Exception {
		display().keyPressed(key);
		waitFor(done);
		display().keyReleased(key);
	}

	static void waitFor(Callable<Boolean> state) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !state.call(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				fail("state not reached in time");
			}
		}
	}
}
