package game;

import static game.TestDevice.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus and screens, driven through MainGameCanvas with key presses and frames as the MIDlet's platform does. */
public class ScreensTest {
	private static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', OK = '5', BACK = -7, SOFT_LEFT = -6;
	private MainGameCanvas canvas;

	@BeforeClass
	public static void device() {
		TestDevice.setUp();
	}

	/** A fresh MIDlet without a save, past the logos (which only wait 4 x 2 s) and the loading screen, on the main menu. */
	@Before
	public void toMainMenu() throws Exception {
		// GameScreen is a singleton: clear the map an earlier test entered, as going back to the main menu does.
		GameScreen.getInstance().clearScene(true);
		GameScreen.deleteSave();
		GameScreen.needReload = false;
		canvas = startMidlet();
		assertEquals(5, canvas.getState());
	}

	private void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++)
			key(codes[i]);
	}

	@Test
	public void menuCarouselWrapsBothWays() throws Exception {
		// Items: new game, continue, more games, help, about, exit. Left from the first is exit, then about.
		keys(new int[] { LEFT, LEFT, OK });
		assertEquals(11, canvas.getState());
		keys(new int[] { BACK, RIGHT, RIGHT, OK });
		// Past the last item comes new game again, which without a save starts at once.
		assertEquals(8, canvas.getState());
	}

	@Test
	public void exitAsksThenQuits() throws Exception {
		keys(new int[] { LEFT, OK });
		assertEquals(31, canvas.getState());
		keys(new int[] { BACK });
		assertEquals(5, canvas.getState());
		keys(new int[] { OK, OK });
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(GameMidlet.getInstance()));
	}

	@Test
	public void continueWithoutSaveSaysSoAndReturns() throws Exception {
		keys(new int[] { RIGHT, OK });
		assertEquals(31, canvas.getState());
		// This box only acknowledges: OK goes back to the menu (the wipe box would start a game, the exit box quit).
		keys(new int[] { OK });
		assertEquals(5, canvas.getState());
	}

	@Test
	public void helpPagesTurnAndStopAtBothEnds() throws Exception {
		keys(new int[] { RIGHT, RIGHT, RIGHT, OK });
		assertEquals(10, canvas.getState());
		Vector[] page = GameScreen.wrappedLines;
		keys(new int[] { LEFT });
		assertSame(page, GameScreen.wrappedLines);
		for (int i = 1; i < GameScreen.helpTexts.length; i++) {
			keys(new int[] { RIGHT });
			assertNotSame(page, GameScreen.wrappedLines);
			page = GameScreen.wrappedLines;
		}
		keys(new int[] { RIGHT });
		assertSame(page, GameScreen.wrappedLines);
		keys(new int[] { BACK });
		assertEquals(5, canvas.getState());
	}

	@Test
	public void pauseMenuResumesAndConfirmsRestartAndMainMenu() throws Exception {
		GameScreen screen = GameScreen.getInstance();
		keys(new int[] { OK });
		untilPlaying();
		// Resume.
		keys(new int[] { SOFT_LEFT });
		assertTrue(canvas.menuOpen);
		keys(new int[] { OK });
		assertFalse(canvas.menuOpen);
		assertTrue(screen.isPlaying());
		// Restart asks first; Back drops the question and keeps the menu.
		keys(new int[] { SOFT_LEFT, DOWN, OK });
		assertTrue(canvas.menuOpen && canvas.confirmRestart);
		keys(new int[] { BACK });
		assertTrue(canvas.menuOpen && !canvas.confirmRestart);
		keys(new int[] { OK, OK });
		assertFalse(canvas.menuOpen);
		assertFalse(screen.isPlaying());
		untilPlaying();
		// Main menu (up from the first entry wraps to it) asks first, then loads the menu again.
		keys(new int[] { SOFT_LEFT, UP, OK });
		assertTrue(canvas.confirmMenu);
		assertEquals(8, canvas.getState());
		keys(new int[] { OK });
		assertEquals(4, canvas.getState());
		frames(21);
		assertEquals(5, canvas.getState());
	}
}
