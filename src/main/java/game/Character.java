/*
 * A behaviour that reports when the player's bounds start or stop overlapping its world rectangle.
 */
package game;

import app.Rect;

/**
 * 类型57：区域的检测体。模板由 GameScreen.createArea 复制，每个区域有自己的 body 和 playerInside。
 */
public final class Character extends Behavior {
    // 检测区域（世界坐标）
    public Rect body = new Rect();
    // 主角是否在区域内
    public boolean playerInside;

    public Character() {
        kind = 57;
    }

    public Character(Character source) {
        this();
        // Only the rectangle is copied; playerInside starts false.
        body.setBounds(source.body);
    }

    // 主角进入区域
    public boolean checkHit(Actor player) {
        // Neither check sets playerInside, so the caller must update it, or the same entry keeps
        // being reported.
        return !playerInside && body.intersects(player.getBounds());
    }

    // 主角离开区域
    public boolean checkLeave(Actor player) {
        return playerInside && !body.intersects(player.getBounds());
    }
}
