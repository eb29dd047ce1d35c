/*
 * A stub overlay layer whose update and paint do nothing.
 */
package game.system;

import javax.microedition.lcdui.Graphics;

/**
 * 覆盖层管理：激活时每帧代替状态逻辑运行，并画在所有状态之上。本游戏没有覆盖层，active 始终为 false。
 */
public class OverlayManager {
    /**
     * Nothing in this class changes it.
     */
    public static boolean active = false;
    private static OverlayManager instance = new OverlayManager();

    public static OverlayManager getInstance() {
        return instance;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }
}
