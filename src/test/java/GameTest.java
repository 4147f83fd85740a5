/*
 * Drives the game in the emulator through Phone's key presses and checks BoardCanvas's fields: the
 * aim's range, shots that hang and clear in threes, items freed by cleared stones, the step to the
 * next level and the end of the set, time running out, pausing, saving and lost shots. The helpers
 * build on Phone: aim and fire hold a key until the game's state shows its effect, drop writes an
 * item into the first free sprite slot, fireItem waits for the cannon to catch an item and fires
 * it at a board laid out by Phone.board, and count tallies stones by type.
 */
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class GameTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Holds left or right until the aim stands at x, and a few ticks longer. */
	private static void aim(final BoardCanvas game, int key, final int x) throws Exception {
		// The deadline allows one frame per 8-pixel aim step plus 5, so the wait only ends if aimX
		// still equals x after those extra frames; from 64 to 24 that is 40 / 8 + 5 = 10 frames
		// past the current one.
		final int end = game.frameCounter + Math.abs(x - game.aimX) / 8 + 5;
		Phone.press(key, () -> game.aimX == x && game.frameCounter > end);
	}

	private static void fire(final BoardCanvas game) throws Exception {
		// Holds fire until shotState reads 2, having left the state 1 that Phone.ready checks for
		// a loaded cannon.
		Phone.press(Phone.FIRE, () -> game.shotState == 2);
	}

	/** Puts an item just above the cannon, falling. */
	private static int drop(BoardCanvas game, int type) {
		// Uses the cannon's cursorX, y 100 and no vertical speed.
		return drop(game, type, game.cursorX, 100, 0);
	}

	private static int drop(BoardCanvas game, int type, int x, int y, int vy) {
		// Slot 0 is never used; a slot counts as free while its spriteFrame is -1.
		int i = 1;
		while (game.spriteFrame[i] > -1) {
			i++;
		}
		game.spriteX[i] = x;
		game.spriteY[i] = y;
		game.spriteVy[i] = vy;
		game.spriteFlag[i] = 0;
		game.spriteParam[i] = 0;
		game.spriteType[i] = type;
		// Writing spriteFrame last keeps the slot marked free until the item's position, speed and
		// type are in place.
		game.spriteFrame[i] = 0;
		return i;
	}

	/** Catches an item of the type, sets the board up and fires the item at it. */
	private static void fireItem(final BoardCanvas game, int type, int[]... stones) throws Exception {
		Phone.waitFor(() -> Phone.ready(game));
		final int item = drop(game, type);
		// carriedIndex equal to the slot means the cannon has caught the item.
		Phone.waitFor(() -> game.carriedIndex == item);
		Phone.board(game, stones);
		fire(game);
		// The item's slot is freed once it has struck; one more frame lets the result show on the
		// board.
		Phone.waitFor(() -> game.spriteFrame[item] == -1);
		Phone.ticks(game, 1);
	}

	private static int count(BoardCanvas game, int fromType, int toType) {
		int n = 0;
		for (int i = 0; i < game.maxCells; i++) {
			// Both type bounds are inclusive, and the stone in the cannon is left out.
			if (game.cellType[i] >= fromType && game.cellType[i] <= toType && i != game.activeCell) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void aimMovesWithinItsRangeAndShotStonesHangAndMatchByThree() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		// One step moves the aim from its start at 64 to 56, so it moves in steps of 8.
		Phone.press(Phone.LEFT, () -> game.aimX != 64);
		assertEquals(56, game.aimX);
		aim(game, Phone.RIGHT, 104);
		aim(game, Phone.LEFT, 24);

		int c = game.cellType[game.activeCell];
		// (c + 1) % 9 stays within the nine colours and always differs from c; the shot from x 24
		// hangs at (24, 52) below (32, 44), and two of a colour do not clear.
		Phone.board(game, new int[] {40, 36, (c + 1) % 9, -1}, new int[] {32, 44, c, -1});
		fire(game);
		Phone.waitFor(() -> Phone.at(game, 24, 52) > -1 && Phone.ready(game));
		Phone.ticks(game, 3);
		assertEquals("two of a colour stay", c, game.cellType[Phone.at(game, 24, 52)]);
		assertTrue(Phone.at(game, 32, 44) > -1);

		c = game.cellType[game.activeCell];
		// Adding (40, 52) in colour c makes a group of three with the shot through (32, 44), so
		// all three go while (40, 36) in the other colour stays.
		Phone.board(game, new int[] {40, 36, (c + 1) % 9, -1}, new int[] {32, 44, c, -1}, new int[] {40, 52, c, -1});
		fire(game);
		Phone.waitFor(() -> Phone.at(game, 32, 44) == -1);
		Phone.ticks(game, 3);
		assertEquals(-1, Phone.at(game, 40, 52));
		assertEquals(-1, Phone.at(game, 24, 52));
		assertTrue(Phone.at(game, 40, 36) > -1);

		// Every place from the top row to the bottom line in one colour: 51 stones clear at once
		c = game.cellType[game.activeCell];
		// The rows at y 36, 52, 68, 84 and 100 take six stones from x 24 and the four rows between
		// take five from x 32: 30 + 20 = 50, and the shot is the 51st.
		int[][] full = new int[50][];
		for (int n = 0, y = 36; y <= 100; y += 8) {
			for (int x = y % 16 == 4 ? 24 : 32; x <= 104; x += 16) {
				full[n++] = new int[] {x, y, c, -1};
			}
		}
		Phone.board(game, full);
		Phone.press(Phone.RIGHT, () -> game.aimX != 24);
		assertEquals(32, game.aimX);
		fire(game);
		// Clearing every stone completes the level while the game thread keeps running.
		Phone.waitFor(() -> count(game, 0, 8) == 0 && game.levelComplete);
		assertTrue(game.gameThread.isAlive());
	}

	@Test
	public void clearedStonesDropItemsThatTheCannonCatchesAndFires() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		aim(game, Phone.LEFT, 24);

		// The middle stone of a match carries a clock
		int c = game.cellType[game.activeCell];
		// The middle stone (32, 44) carries item 0, the clock, and goes with the three the shot
		// makes.
		Phone.board(game, new int[] {40, 36, (c + 1) % 9, -1}, new int[] {32, 44, c, 0}, new int[] {40, 52, c, -1});
		game.timeLeft = 1000;
		final int tick = game.frameCounter;
		fire(game);
		// timeLeft falls by one per frame, so passing 1050 minus the frames gone shows the clock's
		// time has arrived; the check below expects 100 added: 1000 + 100 minus the frames, within
		// 2.
		Phone.waitFor(() -> game.timeLeft > 1050 - (game.frameCounter - tick));
		Phone.ticks(game, 1);
		assertEquals(1100 - (game.frameCounter - tick), game.timeLeft, 2);

		// Starting 20 below maxTime, a full clock would overshoot by 80, so the check below shows
		// the gain is capped at maxTime.
		game.timeLeft = game.maxTime - 20;
		final int clock = drop(game, 0);
		Phone.waitFor(() -> game.spriteFrame[clock] == -1);
		Phone.ticks(game, 1);
		assertTrue(game.timeLeft > game.maxTime - 5 && game.timeLeft <= game.maxTime);

		// Bomb: clears the stones within 16 pixels of where it hits
		fireItem(game, 1, new int[] {24, 36, 5, -1}, new int[] {40, 36, 5, -1}, new int[] {32, 44, 5, -1},
				new int[] {88, 36, 5, -1});
		// The three stones near (24, 36) lie within 16 pixels of the hit, while (88, 36) lies
		// beyond it.
		assertEquals(-1, Phone.at(game, 24, 36));
		assertEquals(-1, Phone.at(game, 40, 36));
		assertEquals(-1, Phone.at(game, 32, 44));
		assertTrue(Phone.at(game, 88, 36) > -1);

		// Colour (its first colour is type 3) and shaker (random colours) recolour them
		for (int shaker = 0; shaker < 2; shaker++) {
			// Type 2 recolours to colour 3 and type 4 to random colours; as the stones start in
			// colour 8, the shaker's check only rules out all three keeping it, and (88, 36) out
			// of reach keeps colour 8 both times.
			fireItem(game, shaker == 0 ? 2 : 4, new int[] {24, 36, 8, -1}, new int[] {40, 36, 8, -1},
					new int[] {32, 44, 8, -1}, new int[] {88, 36, 8, -1});
			int[] hit = {game.cellType[Phone.at(game, 24, 36)], game.cellType[Phone.at(game, 40, 36)],
					game.cellType[Phone.at(game, 32, 44)]};
			if (shaker == 0) {
				assertArrayEquals(new int[] {3, 3, 3}, hit);
			} else {
				assertFalse(Arrays.equals(new int[] {8, 8, 8}, hit));
			}
			assertEquals(8, game.cellType[Phone.at(game, 88, 36)]);
		}

		// Arrow: clears the column above until a fixed block
		fireItem(game, 3, new int[] {24, 36, 5, -1}, new int[] {24, 52, 9, -1}, new int[] {24, 68, 5, -1});
		// The arrow clears (24, 68) but stops at the type 9 block at (24, 52), so the block and
		// (24, 36) above it remain.
		assertEquals(-1, Phone.at(game, 24, 68));
		assertTrue(Phone.at(game, 24, 52) > -1 && Phone.at(game, 24, 36) > -1);

		// A match drops a bomb while four bombs fall far from the cannon, one always at frame 0
		Phone.waitFor(() -> Phone.ready(game));
		c = game.cellType[game.activeCell];
		// The middle stone now carries item 1, so the match frees a bomb.
		Phone.board(game, new int[] {40, 36, (c + 1) % 9, -1}, new int[] {32, 44, c, 1}, new int[] {40, 52, c, -1});
		int[] bombs = new int[4];
		for (int n = 0; n < 4; n++) {
			// Four bombs at x 104 move upward at speed 8, away from the cannon, so none is caught
			// while the slots are counted.
			bombs[n] = drop(game, 1, 104, 70, -8);
		}
		for (int n = 0; n < 4; n++) {
			// Frames 0 to 3 give one bomb frame 0, which must still count as a taken slot when the
			// freed bomb looks for one.
			game.spriteFrame[bombs[n]] = n;
		}
		fire(game);
		Phone.waitFor(() -> Phone.at(game, 32, 44) == -1);
		int live = 0;
		for (int i = 0; i < game.maxSprites; i++) {
			live += game.spriteFrame[i] > -1 && game.spriteType[i] == 1 ? 1 : 0;
		}
		// Four placed bombs plus the one freed by the match.
		assertEquals("no falling bomb loses its slot", 5, live);
	}

	@Test
	public void clearedLevelLeadsToTheNextAndTheSetEndsAfterLevel21() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		// A bomb clears the last stone, hung from blocks, in the tick before the next stone is picked
		fireItem(game, 1, new int[] {64, 76, 5, -1}, new int[] {72, 68, 9, -1}, new int[] {80, 60, 9, -1},
				new int[] {88, 52, 9, -1}, new int[] {96, 44, 9, -1}, new int[] {104, 36, 9, -1});
		// The stone at (64, 76) hangs from a chain of type 9 blocks up to (104, 36); the bomb
		// clears this last coloured stone, completing the level.
		Phone.waitFor(() -> game.levelComplete);
		Phone.waitFor(() -> game.level == 2 && Phone.ready(game));
		// Level 2 opens with three rows of 6, 7 and 6 stones in the first three colours.
		assertEquals(6 + 7 + 6, count(game, 0, 2));

		game.level = 7;
		// Clearing every stone and block with an empty Phone.board completes level 7, so the game
		// loads level 8.
		Phone.board(game);
		Phone.waitFor(() -> game.level == 8 && Phone.ready(game));
		assertEquals("the second file has four rows", 6 + 7 + 6 + 5, count(game, 0, 2));
		assertEquals(2, count(game, 9, 9));

		// Completing level 21 ends the set in the record entry, screen 12, and set 1's best
		// becomes 21, the levels cleared.
		game.level = 21;
		Phone.board(game);
		Phone.waitFor(() -> game.screen == 12);
		assertEquals(21, game.bestScore1);
	}

	@Test
	public void timeUpLosesTheLevelAndFireLeadsToTheMenuOrTheRecordEntry() throws Exception {
		final BoardCanvas game = Phone.start();
		// Level 1 is lost with no level cleared, level 3 with two cleared.
		for (int level = 1; level <= 3; level += 2) {
			Phone.newGame(game, 1);
			assertEquals("one ceiling, also in a second game", 7, count(game, 11, 11));
			game.level = level;
			// A timeLeft of 1 runs out within a frame; the wait holds until it counts on to -10
			// with the level lost.
			game.timeLeft = 1;
			Phone.waitFor(() -> game.levelOver && game.timeLeft == -10);
			Phone.press(Phone.FIRE, () -> game.screen != 1);
			// With no level cleared fire returns to the main menu, screen 2; with two cleared it
			// opens the record entry, screen 12.
			assertEquals(level == 1 ? 2 : 12, game.screen);
		}
		assertFalse(game.started);
		// The best kept for set 1 is 2, the levels cleared before losing level 3.
		assertEquals(2, game.bestScore1);
	}

	@Test
	public void rightSoftKeyPausesAndContinueReturnsToTheSameLevel() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		// Copies of the board to compare with after continuing.
		int[] types = game.cellType.clone();
		int[] ys = game.cellY.clone();
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
		assertTrue(game.started);
		// Pausing selects Continue, item 1, and pauses the in-game music in PREFETCHED.
		assertEquals(1, game.menuSel);
		assertEquals(Player.PREFETCHED, game.soundPlayer.inGamePlayer.getState());
		Phone.ticks(game, 1); // the tick that was running when the key came may still count down
		int time = game.timeLeft;
		Phone.ticks(game, 5);
		// Five frames later the time has not moved while paused.
		assertEquals(time, game.timeLeft);

		Phone.press(Phone.FIRE, () -> game.screen == 1);
		assertEquals(1, game.level);
		assertArrayEquals(types, game.cellType);
		assertArrayEquals(ys, game.cellY);
		// Within 1, since a resumed frame may count down before the read.
		assertEquals(time, game.timeLeft, 1);
		assertEquals(Player.STARTED, game.soundPlayer.inGamePlayer.getState());
	}

	@Test
	public void saveAndExitStoresSetAndLevelThatTheSetChoiceContinues() throws Exception {
		// Points user.home at the temporary folder, so the file record store starts empty and both
		// starts below share it.
		System.setProperty("user.home", home.getRoot().getPath());
		final BoardCanvas game = Phone.start("--rms", "file");
		Phone.newGame(game, 2);
		game.level = 9;
		Phone.press(Phone.RIGHT_SOFT, () -> game.screen == 2);
		// Item 7 of the paused menu is Save and exit; the wait ends once the current MIDlet is no
		// longer KaromatiX.
		Phone.select(game, 7);
		Phone.press(Phone.FIRE, () -> !(MIDletBridge.getCurrentMIDlet() instanceof KaromatiX));

		final BoardCanvas again = Phone.start("--rms", "file");
		// Fire on New game opens the set choice, screen 8, where item 4 continues the saved set.
		Phone.press(Phone.FIRE, () -> again.screen == 8);
		Phone.select(again, 4);
		Phone.press(Phone.FIRE, () -> again.screen == 1 && Phone.ready(again));
		assertEquals(2, again.setIndex);
		assertEquals(9, again.level);
		assertEquals("set22.l, four rows of four colours", 6 + 7 + 6 + 5, count(again, 0, 3));
	}

	@Test
	public void shotsWithoutHoldBurstOrAreLostAndTheNextStoneTakesABoardColour() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		int left = (game.cellType[game.activeCell] + 2) % 9;

		// Straight under the ceiling stone at x = 64 with no diagonal hold
		Phone.board(game, new int[] {104, 36, left, -1});
		// With only (104, 36) on the board, the shot at x 64 reaches the ceiling with no diagonal
		// stone to hang from and bursts.
		final int shot = game.activeCell;
		int time = game.timeLeft;
		final int tick = game.frameCounter;
		fire(game);
		Phone.waitFor(() -> game.cellType[shot] == -1);
		Phone.ticks(game, 1);
		// A burst costs 30 time on top of the one per frame counted down, within 2.
		assertEquals(time - 30 - (game.frameCounter - tick), game.timeLeft, 2);
		Phone.waitFor(() -> Phone.ready(game));
		// The next cannon stone takes the only colour left on the board.
		assertEquals(left, game.cellType[game.activeCell]);

		// Held by a block in the bottom row, the stone hangs below the bottom line
		Phone.board(game, new int[] {104, 36, left, -1}, new int[] {56, 100, 9, -1});
		// The block at (56, 100) would hold the shot at (64, 108), below the bottom line, so the
		// stone is lost instead.
		final int lost = game.activeCell;
		fire(game);
		Phone.waitFor(() -> game.cellType[lost] == -1);
		assertEquals(-1, Phone.at(game, 64, 108));
	}
}
