/*
 * Starts the MIDlet and checks that its intro ends in the main menu, screen 2, with 67 texts
 * loaded, text 61 reading Exit, and the title music playing.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	@Test
	public void introEndsInMainMenuWithTextsAndTitleMusic() throws Exception {
		BoardCanvas game = Phone.start();
		assertEquals(2, game.screen);
		for (int i = 0; i < 67; i++) {
			assertNotNull("text " + i, game.texts[i]);
		}
		assertEquals("Exit", game.texts[61]);
		assertEquals(Player.STARTED, game.soundPlayer.titlePlayer.getState());
	}
}
