/*
 * Static helpers for leaving and returning to the game, and their effect depends on
 * MainGameCanvas.gameMode. enter switches the canvas to state 8 and stops audio in modes 3 and 4.
 * leave resumes audio in those modes only, and requestScreen switches to state 8 in any mode.
 */
package game.menu;

import game.GameScreen;
import game.MainGameCanvas;

public class SessionHelper {
    public static int sessionState = 0;

    /** 进切换界面 */
    public static void enter() {
        switch (MainGameCanvas.gameMode) {
            case 3:
            case 4:
                MainGameCanvas.getInstance().setState((byte) 8);
                GameScreen.getInstance().stopAudio();
                break;
            default:
                break;
        }
    }

    /** 退切换界面 */
    public static void leave() {
        switch (MainGameCanvas.gameMode) {
            case 3:
            case 4:
                GameScreen.getInstance().resumeAudio();
                break;
            default:
                break;
        }
    }

    /** 切换到新的屏幕 */
    public static void requestScreen() {
        MainGameCanvas.getInstance().setState((byte) 8);
    }
}
