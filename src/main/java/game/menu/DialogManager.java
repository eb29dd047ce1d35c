/*
 * Keeps one lazily created dialog manager holding a single PurchaseDialog, sized to the full
 * screen at construction. restart, update and paint forward to that dialog. While started is true,
 * key 0 forces the dialog to finish successfully.
 */
package game.menu;

import app.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class DialogManager {
    private static DialogManager instance = null;
    private boolean started = false;
    private AbstractDialog dialog;

    private DialogManager() {
        init();
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public AbstractDialog getDialog() {
        return dialog;
    }

    private void init() {
        try {
            int x = 0;
            int y = 0;
            dialog = new PurchaseDialog();
            // If construction or setBounds throws, the exception is only printed, and dialog may
            // be left null or unsized.
            dialog.setBounds(GameCanvas.screenWidth, GameCanvas.screenHeight, GameCanvas.swapOffsets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restart() {
        dialog.start2();
    }

    public void update() {
        dialog.update();
        // The dialog updates first; key 0 then completes it through finish(true), which writes the
        // success record and shows the Done text.
        if (started && GameCanvas.isPressed(GameCanvas.keyNum0)) {
            dialog.finish(true);
        }
    }

    public void paint(Graphics g) {
        dialog.paint(g);
    }
}
