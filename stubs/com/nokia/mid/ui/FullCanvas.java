/*
 * Stand-in for Nokia's UI extension (com.nokia.mid.ui.FullCanvas), which no package registry serves.
 * It holds only what app.GameCanvas uses: a Canvas that turns full-screen mode on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
