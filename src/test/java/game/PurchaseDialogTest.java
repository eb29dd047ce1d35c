/*
 * Drives the purchase dialog directly through DialogManager rather than through platform key
 * events. advanceStage queues a kind-14 exit to map 2_1 and asks GameScreen to advance, which in
 * mode 3 puts the canvas in state 100 until a purchase is saved. press sets GameCanvas's static
 * pressedBits for exactly one DialogManager.update, and state reads the dialog's private state
 * byte by reflection. Each test starts with the "purchase" record store deleted, and tearDown
 * reinstalls the dialog captured at class setup before resetting the mode.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.GameCanvas;
import game.menu.AbstractDialog;
import game.menu.DialogManager;
import game.menu.PurchaseDialog;

/** The purchase dialog of game modes 3 and 4 (MainGameCanvas state 100), reached from GameScreen.advanceStage. */
public class PurchaseDialogTest {
	private static MainGameCanvas canvas;
	private static AbstractDialog own;

	@BeforeClass
	public static void setUpClass() {
		TestDevice.setUp();
		canvas = new MainGameCanvas();
		// The dialog DialogManager holds once the canvas exists; tearDown puts it back after
		// paidGoesOn swaps in its own.
		own = DialogManager.getInstance().getDialog();
	}

	@Before
	public void setUp() {
		try {
			// Deleting throws when no store exists yet; ignoring that lets every test start
			// without a saved purchase.
			RecordStore.deleteRecordStore("purchase");
		} catch (Exception e) {
		}
		// Mode 3 is one of the modes in which advancing a stage opens the purchase dialog.
		MainGameCanvas.gameMode = 3;
	}

	@After
	public void tearDown() throws Exception {
		use(own);
		MainGameCanvas.resetMode();
	}

	/** Offer, second confirmation (back returns to the offer), wait; the billing stand-in's unpaid answer gives retry, never Done. */
	@Test
	public void unpaidEndsInRetry() throws Exception {
		advanceStage();
		assertEquals(100, canvas.getState());
		assertEquals(1, state(own));
		press(GameCanvas.fireKeys);
		assertEquals(2, state(own));
		press(GameCanvas.secondaryKeys);
		assertEquals(1, state(own));
		press(GameCanvas.fireKeys);
		press(GameCanvas.fireKeys);
		assertEquals(5, settled(own));
		press(GameCanvas.fireKeys);
		assertEquals(5, settled(own));
		press(GameCanvas.secondaryKeys);
		assertFalse(canvas.getState() == 8);
		assertFalse(own.isSaved());
		assertFalse(new PurchaseDialog().isSaved());
	}

	/** A payment set up here alone: Done, OK goes on playing, the purchase is read back, and the next stage needs no dialog. */
	@Test
	public void paidGoesOn() throws Exception {
		// Overriding run with finish(true) makes the worker report a payment, so the wait state
		// ends in Done (4).
		AbstractDialog paid = use(new PurchaseDialog() {
			public void run() {
				finish(true);
			}
		});
		advanceStage();
		assertEquals(100, canvas.getState());
		press(GameCanvas.fireKeys);
		press(GameCanvas.fireKeys);
		assertEquals(4, settled(paid));
		press(GameCanvas.fireKeys);
		assertEquals(8, canvas.getState());
		assertTrue(new PurchaseDialog().isSaved());
		advanceStage();
		// The purchase saved by the first advance keeps the second one in state 8.
		assertEquals(8, canvas.getState());
	}

	private static void advanceStage() {
		Behavior exit = new Behavior();
		exit.kind = 14;
		exit.targetMapX = 2;
		exit.targetMapY = 1;
		GameScreen.getInstance().stageConditions.addElement(exit);
		GameScreen.getInstance().advanceStage();
	}

	private static AbstractDialog use(AbstractDialog dialog) throws Exception {
		dialog.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight, false);
		Field field = DialogManager.class.getDeclaredField("dialog");
		field.setAccessible(true);
		field.set(DialogManager.getInstance(), dialog);
		return dialog;
	}

	private static void press(long keys) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("pressedBits");
		field.setAccessible(true);
		// pressedBits is static, hence the null target; clearing it after the update keeps the
		// press from repeating on the next update.
		field.setLong(null, keys);
		DialogManager.getInstance().update();
		field.setLong(null, 0);
	}

	private static int state(AbstractDialog dialog) throws Exception {
		Field field = AbstractDialog.class.getDeclaredField("state");
		field.setAccessible(true);
		return field.getByte(dialog);
	}

	/** The state once the worker thread has left the wait state. */
	private static int settled(AbstractDialog dialog) throws Exception {
		// At most 200 polls of 10 ms, about 2 s; if the worker is still waiting, state 3 is
		// returned and the assertion fails.
		for (int i = 0; i < 200 && state(dialog) == 3; i++)
			Thread.sleep(10);
		return state(dialog);
	}
}
