package app;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas implements Runnable {
	// ---------------- Frame settings ----------------

	// Target time per frame in milliseconds
	public static int frameDelay = 80;

	/**
	 * Computed once at class load from the initial 80 ms, giving 13. Later changes to frameDelay
	 * do not update it.
	 */
	public static final byte frameTicks = (byte) (1000 / GameCanvas.frameDelay + 1);

	protected volatile Thread thread;

	protected long frameTime;

	// Key codes for the left and right soft keys
	public static int leftSoftKey;
	public static int rightSoftKey;

	// Game mode settings
	public static boolean paused = false;
	public static boolean resumeOnShow = true;
	public static boolean pauseOnHide = true;
	public static boolean fullScreen = false;
	public static boolean landscape = false;
	public static boolean swapOffsets = false;
	public static boolean debugMode = false;

	// Screen settings
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;

	// Common screen sizes
	private static final short screenSizes[][] = { { 128, 128 }, { 128, 149 }, { 128, 160 }, { 176, 204 }, { 176, 205 }, { 176, 206 },
			{ 176, 208 }, { 208, 208 }, { 176, 220 }, { 240, 304 }, { 240, 320 }, { 320, 240 }, { 360, 360 } };

	/**
	 * 0 when the size is not in the table, otherwise the 1-based table position: 176 x 208 gives
	 * 7.
	 */
	public static byte screenSizeIndex;

	// Key events and keyboard mode
	public static int keyMode;

	private static long pressedBits;
	private static long releasedBits;
	private static long lastPressed;

	protected static long pressedEvents;
	protected static long releasedEvents;
	protected static long keyState;

	private static int repeatDelay = 500;

	// Key press timestamps: the previous and the latest press time per key
	private static long[][] recordedTimes;

	// Keyboard key mode
	private byte mode;

	// ---------------- Keycodes ----------------

	public static long keyNum0;
	public static long keyNum1;
	public static long keyNum2;
	public static long keyNum3;
	public static long keyNum4;
	public static long keyNum5;
	public static long keyNum6;
	public static long keyNum7;
	public static long keyNum8;
	public static long keyNum9;
	public static long keyStar; // Asterisk or Star key
	public static long keyHash; // Hash key or pound key

	// Action keycodes
	public static long actionUp;
	public static long actionDown;
	public static long actionLeft;
	public static long actionRight;
	public static long actionFire;

	// ---------------- Custom gamekeys ----------------

	// Primary game keys, acting as secondary actions
	public static long keyLeft;
	public static long keyRight;
	public static long keyFire;

	// Key groups

	public static long upKeys;
	public static long downKeys;
	public static long leftKeys;
	public static long rightKeys;
	public static long fireKeys;
	public static long secondaryKeys;

	// Key and keycode map lengths
	private int[] keyCodes = new int[64];
	private long[] keyMasks = new long[64];
	private boolean[] keyIsAction = new boolean[64];

	private int keyCount = 0;

	// ---------------- Constructor ----------------

	public GameCanvas() {
		// The size starts at 128 x 160 until setScreenSize is called again.
		setScreenSize(128, 160);

		setKeyMode();
		initLayout();

		// Initialise the graphics utility
		GraphicsUtil.init();
	}

	// ---------------- Options ----------------

	private void initLayout() {
		leftSoftKey = -6;
		rightSoftKey = -7;

		// The swap happens before registration, so the left and right key bits follow the swapped
		// codes.
		if (swapOffsets) {
			final int swapped = leftSoftKey;
			leftSoftKey = rightSoftKey;
			rightSoftKey = swapped;
		}

		// Set key codes and actions
		initKeys(leftSoftKey, rightSoftKey, 0);

		// This must follow initKeys, because the timestamp arrays are sized by the number of
		// registered keys.
		initKeyStates((byte) 0);
	}

	// ---------------- Event handlers ----------------

	protected void showNotify() {
		if (pauseOnHide)
			start();
	}

	protected void hideNotify() {
		if (pauseOnHide)
			stop();
	}

	public void startThread() {
		thread = null;
		thread = new Thread(this);
		thread.start();

		if (!pauseOnHide)
			start();
	}

	public void stopThread() {
		thread = null;
	}

	public void shutdown() {
		if (!pauseOnHide)
			stop();
		thread = null;
	}

	public void run() {
		final Thread thisThread = Thread.currentThread();
		// The loop ends once thread is replaced or set to null; startThread and stopThread rely on
		// this.
		while (thisThread == thread) {
			try {
				final long start = System.currentTimeMillis();
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
				// Frame time includes the repaint, so the wait only fills what is left of
				// frameDelay.
				frameTime = System.currentTimeMillis() - start;

				if (frameTime < frameDelay) {
					synchronized (this) {
						wait(frameDelay - frameTime);
					}
				} else
					Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Wrapper methods for implemented Canvas
	protected void paint(Graphics g) {
		// Key snapshots are taken before render, so render sees one stable set of pressed bits for
		// the whole frame.
		updateKeys();
		render(g);
	}

	protected void keyPressed(int keyCode) {
		pressKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		releaseKey(keyCode);
	}

	// ---------------- Event Methods (Override) ----------------

	protected abstract void start();

	protected abstract void stop();

	// Rendering and frame updates should be handled here
	protected abstract void render(Graphics g);

	// ---------------- Screen settings ----------------

	// Manually set the width and height of the screen
	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;

		screenSizeIndex = 0;
		for (int i = 0; i < screenSizes.length; i++) {
			if (width == screenSizes[i][0] && height == screenSizes[i][1]) {
				screenSizeIndex = (byte) (i + 1);
				break;
			}
		}
	}

	// ---------------- Key events ----------------

	static void setKeyMode() {
		keyMode = 2;
	}

	private void initKeyStates(byte keyMode) {
		// Key down time states
		recordedTimes = new long[2][keyCount()];

		// Set different keyboard behavior
		mode = keyMode;
	}

	// Update the current state of the users keys
	// This should be called at the start of the render loop
	private void updateKeys() {
		// Push back previously pressed keys
		lastPressed = keyState;

		// Update pressed and released events
		pressedBits = pressedEvents;
		releasedBits = releasedEvents;
		pressedEvents = 0;
		releasedEvents = 0;

		// In mode 1 the left and right keys are released automatically
		if (mode == 1) {
			keyState &= ~GameCanvas.keyLeft;
			keyState &= ~GameCanvas.keyRight;
		}
	}

	// ---------------- Keys events ----------------

	// The callback key pressed event handler
	private void pressKey(int keyCode) {
		final long lastState = keyState;
		final int count = keyCount();
		for (int index = 0; index < count; index++) {
			// Game action entries compare against the mapped action and the others against the raw
			// code. The first match wins and numeric keys are registered first, so a number key
			// that also maps to an action sets only its numeric bit.
			final int action = isActionAt(index) ? getGameAction(keyCode) : keyCode;
			if (keyCodeAt(index) == action) {
				keyState |= keyMaskAt(index);
				break;
			}
		}

		// Determine which keys were newly pressed since the last state
		final long changed = (keyState ^ lastState) & (~lastState);
		pressedEvents |= changed;

		// Key timer is only concerned with pressed keys
		if (changed != 0)
			recordTime(changed);
	}

	// The callback key released event handler
	private void releaseKey(int keyCode) {
		final long lastState = keyState;
		final int count = keyCount();
		for (int index = 0; index < count; index++) {
			final int action = isActionAt(index) ? getGameAction(keyCode) : keyCode;
			if (keyCodeAt(index) == action) {
				keyState &= ~keyMaskAt(index);
				break;
			}
		}

		// Determine which keys were released since the last state
		releasedEvents |= (keyState ^ lastState) & (lastState);

		// Mode 1: release any key that was released in this update
		if (mode == 1) {
			keyState &= ~releasedEvents;
		}
	}

	// ---------------- Helper methods ----------------

	public static boolean isPressed(long key) {
		return ((pressedBits & key) != 0);
	}

	public static boolean wasPressed(long key) {
		return ((lastPressed & key) != 0);
	}

	// Doesn't reset recorded times
	public static void resetKeys() {
		// Current pressed events and keys
		pressedEvents = 0;
		keyState = 0;

		releasedEvents = 0;

		pressedBits = 0;
		lastPressed = 0;

		releasedBits = 0;
	}

	public static boolean anyPressed() {
		return (pressedBits != 0);
	}

	public static boolean isActive(long key) {
		return (isPressed(key) || wasPressed(key));
	}

	// Start key acceleration timer
	private static void recordTime(long keys) {
		// Each press sets at most one bit, so a single index is recorded. The previous time is
		// kept alongside the latest one.
		final int index = GraphicsUtil.bitIndex(keys);
		recordedTimes[0][index] = recordedTimes[1][index];// Store last time
		recordedTimes[1][index] = System.currentTimeMillis();// Set new time
	}

	// Tally queue for generating key codes and symbols
	private long addKey(int keyCode) {
	    return addKeyEntry(keyCode, false);
	}

	private long addAction(int keyAction) {
        return addKeyEntry(keyAction, true);
    }

	private long addKeyEntry(int keyCode, boolean action) {
	    // Each entry takes the next bit of a long, so at most 64 keys fit, matching the array
	    // sizes; 20 are registered here.
	    final long key = 1L << keyCount;
		keyCodes[keyCount] = keyCode;
		keyMasks[keyCount] = key;
		keyIsAction[keyCount] = action;
		keyCount++;
		return key;
	}

	// Accessors

	private int keyCount() {
		return keyCount;
	}

	private int keyCodeAt(int index) {
        return keyCodes[index];
    }

	private long keyMaskAt(int index) {
        return keyMasks[index];
    }

	private boolean isActionAt(int index) {
        return keyIsAction[index];
    }

	// ---------------- Key mapping ----------------

	private void initKeys(int leftSoftKey, int rightSoftKey, int fireKeyCode) {
		// Numeric keycodes
		keyNum0 = addKey(Canvas.KEY_NUM0);
		keyNum1 = addKey(Canvas.KEY_NUM1);
		keyNum2 = addKey(Canvas.KEY_NUM2);
		keyNum3 = addKey(Canvas.KEY_NUM3);
		keyNum4 = addKey(Canvas.KEY_NUM4);
		keyNum5 = addKey(Canvas.KEY_NUM5);
		keyNum6 = addKey(Canvas.KEY_NUM6);
		keyNum7 = addKey(Canvas.KEY_NUM7);
		keyNum8 = addKey(Canvas.KEY_NUM8);
		keyNum9 = addKey(Canvas.KEY_NUM9);
		keyStar = addKey(Canvas.KEY_STAR);
		keyHash = addKey(Canvas.KEY_POUND);

		// Custom gamekey definitions
		keyLeft = addKey(leftSoftKey);
		keyRight = addKey(rightSoftKey);
		keyFire = addKey(fireKeyCode);

		// Gameaction keycodes
		actionUp = addAction(Canvas.UP);
		actionDown = addAction(Canvas.DOWN);
		actionLeft = addAction(Canvas.LEFT);
		actionRight = addAction(Canvas.RIGHT);
		actionFire = addAction(Canvas.FIRE);

		// Allow either action or keynum to be used
		upKeys = keyNum2 | actionUp;
		downKeys = keyNum8 | actionDown;
		leftKeys = keyNum4 | actionLeft;
		rightKeys = keyNum6 | actionRight;
		fireKeys = keyNum5;

		// The fire action and the left key also fire
		fireKeys |= actionFire | keyLeft;

		// The 'other' fire key
		secondaryKeys = keyRight | keyFire;
	}
}
