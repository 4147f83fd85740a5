/*
 * Walks through the menus with Phone's key presses: the main menu's bounds before and during a
 * game, settings, the name entry and highscore table, help, about, exiting with no game running
 * and a new store's defaults. startWithFileStore points user.home at the test's temporary folder
 * and starts with the file record store, so a later Phone.start with the same options reads back
 * what the earlier run stored.
 */
import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MenuTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private BoardCanvas startWithFileStore() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		return Phone.start("--rms", "file");
	}

	@Test
	public void mainMenuSelectionStaysWithinItsItems() throws Exception {
		final BoardCanvas game = Phone.start();
		// UP at the first item keeps it selected, as DOWN does at the last.
		Phone.tap(game, Phone.UP);
		assertEquals("New game comes first", 2, game.menuSel);
		Phone.select(game, 7);
		Phone.tap(game, Phone.DOWN);
		assertEquals("Exit comes last", 7, game.menuSel);
		Phone.select(game, 2);
		// New game opens the set choice, screen 8, and the right soft key returns to the main
		// menu, screen 2.
		Phone.press(Phone.FIRE, () -> game.screen == 8);
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);

		Phone.newGame(game, 1);
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
		// During a game the menu gains Continue as item 1.
		Phone.tap(game, Phone.UP);
		assertEquals("Continue comes first", 1, game.menuSel);
		Phone.select(game, 7);
		Phone.tap(game, Phone.DOWN);
		assertEquals("Save and exit comes last", 7, game.menuSel);
	}

	@Test
	public void settingsSwitchMusicAndVibrationAndAreKept() throws Exception {
		final BoardCanvas game = startWithFileStore();
		Phone.select(game, 3);
		// Item 3 opens the settings, screen 5, where each fire on the first item switches music:
		// off pauses the title music in PREFETCHED.
		Phone.press(Phone.FIRE, () -> game.screen == 5);
		Phone.press(Phone.FIRE, () -> !game.soundOn && game.soundPlayer.titlePlayer.getState() == Player.PREFETCHED);
		Phone.press(Phone.FIRE, () -> game.soundOn && game.soundPlayer.musicEnabled);
		Phone.press(Phone.FIRE, () -> !game.soundOn);
		// Item 2 of the settings switches vibration on.
		Phone.select(game, 2);
		Phone.press(Phone.FIRE, () -> game.vibraOn);
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
		Phone.newGame(game, 1);
		// With music off, a new game starts neither the title nor the in-game music.
		assertEquals(Player.PREFETCHED, game.soundPlayer.titlePlayer.getState());
		assertNotEquals(Player.STARTED, game.soundPlayer.inGamePlayer.getState());

		BoardCanvas again = Phone.start("--rms", "file");
		// The restart reads sound and vibration back from the store.
		assertFalse(again.soundOn);
		assertTrue(again.vibraOn);
		assertNotEquals(Player.STARTED, again.soundPlayer.titlePlayer.getState());
	}

	@Test
	public void newBestLevelAsksForANameThatTheHighscoreTableKeeps() throws Exception {
		final BoardCanvas game = startWithFileStore();
		Phone.newGame(game, 1);
		// Losing level 3 after clearing two makes 2 a new best for set 1, so fire opens the name
		// entry, screen 12.
		game.level = 3;
		game.timeLeft = 1;
		Phone.waitFor(() -> game.timeLeft == -10);
		Phone.press(Phone.FIRE, () -> game.screen == 12);
		// The entry starts as eight A's with the cursor on place 0.
		assertEquals("AAAAAAAA", new String(game.nameChars[0]));
		// LEFT at place 0 keeps the cursor there and UP turns A into B; at place 1 two DOWNs stop
		// at the space below A, and one UP gives A back.
		Phone.tap(game, Phone.LEFT);
		Phone.tap(game, Phone.UP);
		Phone.press(Phone.RIGHT, () -> game.cursorPos == 1);
		Phone.tap(game, Phone.DOWN);
		Phone.tap(game, Phone.DOWN);
		assertEquals("B AAAAAA", new String(game.nameChars[0]));
		Phone.tap(game, Phone.UP);
		assertEquals("BAAAAAAA", new String(game.nameChars[0]));
		Phone.tap(game, Phone.DOWN);
		for (int place = 2; place <= 7; place++) {
			final int p = place;
			Phone.press(Phone.RIGHT, () -> game.cursorPos == p);
		}
		// RIGHT at the last place keeps the cursor on place 7, where UP gives B.
		Phone.tap(game, Phone.RIGHT);
		Phone.tap(game, Phone.UP);
		assertEquals("B AAAAAB", new String(game.nameChars[0]));
		// Fire keeps the name and shows the highscore table, screen 11.
		Phone.press(Phone.FIRE, () -> game.screen == 11);
		assertEquals("B AAAAAB", game.nameLabels[0]);

		final BoardCanvas again = Phone.start("--rms", "file");
		// Item 4 of the main menu opens the table.
		Phone.select(again, 4);
		Phone.press(Phone.FIRE, () -> again.screen == 11);
		assertEquals("B AAAAAB", again.nameLabels[0]);
		assertEquals(2, again.bestScore1);
		// A place with no record shows text 62.
		assertEquals(again.texts[62], again.nameLabels[1]);
		Phone.press(Phone.RIGHT_SOFT, () -> again.screen == 2);
	}

	@Test
	public void helpTurnsItsSixPages() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.select(game, 5);
		// Item 5 opens help, screen 4; LEFT on page 1 stays there.
		Phone.press(Phone.FIRE, () -> game.screen == 4);
		Phone.tap(game, Phone.LEFT);
		assertEquals(1, game.menuPage);
		for (int page = 2; page <= 6; page++) {
			final int p = page;
			Phone.press(Phone.RIGHT, () -> game.menuPage == p);
		}
		// RIGHT on the last page, 6, stays there.
		Phone.tap(game, Phone.RIGHT);
		assertEquals(6, game.menuPage);
		Phone.press(Phone.LEFT, () -> game.menuPage == 5);
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
	}

	@Test
	public void aboutOpensAndGoesBack() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.select(game, 6);
		// Item 6 opens about, screen 9.
		Phone.press(Phone.FIRE, () -> game.screen == 9);
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
	}

	@Test
	public void exitWithNoGameRunningEndsWithoutStoringSetAndLevel() throws Exception {
		final BoardCanvas game = startWithFileStore();
		// Set 3 lost at level 1 returns to the main menu, where item 7 exits with no game running,
		// so the restart reads 0 for set and level.
		Phone.newGame(game, 3);
		game.timeLeft = 1;
		Phone.waitFor(() -> game.timeLeft == -10);
		Phone.press(Phone.FIRE, () -> game.screen == 2);
		Phone.select(game, 7);
		Phone.press(Phone.FIRE, () -> !(MIDletBridge.getCurrentMIDlet() instanceof KaromatiX));
		Phone.waitFor(() -> !game.gameThread.isAlive());

		BoardCanvas again = Phone.start("--rms", "file");
		assertEquals(0, again.savedSet);
		assertEquals(0, again.savedLevel);
	}

	@Test
	public void firstStartCreatesTheRecordStoreWithItsDefaults() throws Exception {
		BoardCanvas game = Phone.start();
		// A first start writes the defaults and reads them back: sound on, vibration off, no saved
		// set, no bests and names of eight spaces.
		assertTrue(game.soundOn);
		assertFalse("read back: vibration is off in the store", game.vibraOn);
		assertEquals("read back: no saved set", 0, game.savedSet);
		assertEquals(0, game.bestScore1 + game.bestScore2 + game.bestScore3);
		for (char[] name : game.nameChars) {
			assertEquals("        ", new String(name));
		}
	}
}
