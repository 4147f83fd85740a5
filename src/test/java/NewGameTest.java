/*
 * Starts set 1 from the main menu and, ten frames later, checks level 1's stones other than the
 * cannon's: 19 of them, in colours 0 to 2, in the rows y 36 to 52, with the in-game music started.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest {
	@Test
	public void setOneStartsLevelOneWithTheStonesOfItsFirstBlock() throws Exception {
		final BoardCanvas game = Phone.start();
		Phone.newGame(game, 1);
		Phone.ticks(game, 10);
		assertEquals(1, game.setIndex);
		assertEquals(1, game.level);
		int stones = 0;
		for (int i = 0; i < game.maxCells; i++) {
			if (game.cellType[i] > -1 && game.cellType[i] < 9 && i != game.activeCell) {
				stones++;
				assertTrue("set 1 has three colours", game.cellType[i] < 3);
				assertTrue("hangs in the top three rows", game.cellY[i] >= 36 && game.cellY[i] <= 52);
				// A lattice place has x / 8 + (y - 28) / 8 even, as in (24, 36): 3 + 1 = 4 or (32,
				// 44): 4 + 2 = 6.
				assertEquals("on the lattice", 0, (game.cellX[i] / 8 + (game.cellY[i] - 28) / 8) % 2);
			}
		}
		assertEquals(6 + 7 + 6, stones);
		assertEquals(Player.STARTED, game.soundPlayer.inGamePlayer.getState());
	}
}
