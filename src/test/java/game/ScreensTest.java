package game;

import static org.junit.Assert.*;

import app.GameCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus and screens, driven through MainGameCanvas with key presses and frames as the MIDlet's platform does. */
public class ScreensTest {
	private static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', OK = '5', BACK = -7, SOFT_LEFT = -6;
	private static Method paint, pressed, released;
	private static Graphics g;
	private GameMidlet midlet;
	private MainGameCanvas canvas;

	@BeforeClass
	public static void device() throws Exception {
		TestDevice.setUp();
		// paint and the key handlers are protected members of app.GameCanvas, which the platform calls.
		paint = GameCanvas.class.getDeclaredMethod("paint", new Class[] { Graphics.class });
		pressed = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		released = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
		paint.setAccessible(true);
		pressed.setAccessible(true);
		released.setAccessible(true);
		g = Image.createImage(128, 160).getGraphics();
	}

	/** A fresh MIDlet without a save, past the logos (which only wait 4 x 2 s) and the loading screen, on the main menu. */
	@Before
	public void toMainMenu() throws Exception {
		// GameScreen is a singleton: clear the map an earlier test entered, as going back to the main menu does.
		GameScreen.getInstance().clearScene(true);
		GameScreen.deleteSave();
		GameScreen.needReload = false;
		midlet = new GameMidlet();
		canvas = MainGameCanvas.getInstance();
		canvas.setState((byte) 4);
		frames(21);
		assertEquals(5, canvas.getState());
	}

	private void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			paint.invoke(canvas, new Object[] { g });
	}

	private void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			pressed.invoke(canvas, new Object[] { new Integer(codes[i]) });
			frames(1);
			released.invoke(canvas, new Object[] { new Integer(codes[i]) });
		}
	}

	/** Runs the map loading, pressing a key at "press any key", until play begins. */
	private void untilPlaying(GameScreen screen) throws Exception {
		for (int i = 0; i < 200 && !screen.isPlaying(); i++) {
			if (screen.loadPercent == 100)
				keys(new int[] { '#' });
			else
				frames(1);
		}
		assertTrue(screen.isPlaying());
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
		assertTrue(destroyed.getBoolean(midlet));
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
		untilPlaying(screen);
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
		untilPlaying(screen);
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
