import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void sixPagesGoRoundAndRightSoftKeyClosesToMap() {
		GameCanvas game = Phone.start();
		for (int i = 0; i < 6; i++) {
			Phone.press(game, Phone.RIGHT);
		}
		Phone.press(game, Phone.LEFT, Phone.SOFT_RIGHT);
		assertEquals(11, GameCanvas.nextState);
		Phone.press(game, Phone.SOFT_LEFT);
		assertEquals(10, GameCanvas.nextState);
	}
}
