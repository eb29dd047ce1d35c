/*
 * Base for scene objects. It keeps a foot-centred position, a hit area relative to that position,
 * a state with a frame timer and a countdown, and a sprite whose origin follows the position.
 * changeState resets the timer and then calls the subclass's handleAction, which picks the
 * animation. updateAll runs update on each actor in a list and records that list, so flushRemoved
 * can later drop its finished actors. Attacks go through hitsRect and applyDamage, and horizontal
 * moves through moveBy, which clamps x to the map's minX..maxX.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Frames;
import app.GraphicsUtil;
import app.Rect;
import app.Sprite;
import app.TileMap;

/**
 * 场景中的对象：位置与区域、状态机（朝向 3 左 4 右）、精灵、战斗，以及列表的更新与绘制。
 * 位置 (x, y) 在脚底中心，精灵原点随位置移动，所以精灵的边框、攻击框和点都是世界坐标。
 */
public abstract class Actor {
    // 当前地图，移动受其边界限制
    public static TileMap tileMap;
    // 本帧更新过的列表，flushRemoved 从中移除已结束的对象
    private static final Vector lists = new Vector();

    // 类别：1 主角 2 敌人 6 行为 7 道具 11 特效
    public byte category;
    // 实体ID
    public short param;
    // 敌人配置ID
    public short typeId;
    public short layer;
    public boolean ready;
    // 精灵槽，从1开始，0 为无精灵
    public short tileIndex;
    public short tileId;

    /**
     * Stored as shorts, so setPosition truncates any int outside -32768..32767.
     */
    public short x, y;
    // 相对 (x, y) 的区域
    private Rect area = new Rect();

    public byte state;
    public byte facing;
    // 当前状态已过的帧数
    public int timer;
    // 倒计时（帧）
    public int duration;
    // 状态刚切换，本帧不推进精灵
    public boolean stateChanged;
    /**
     * Once set, paint draws nothing, and flushRemoved takes the actor out of every list updated
     * this frame.
     */
    public boolean finished;
    // 脚本锁定操作
    public boolean locked;
    public int animTick;
    // 最近一次脚本动作是否完成
    public boolean actionResult;

    public Sprite scene;
    /**
     * applyDamage keeps hp within 0..maxHp; isAlive and canAct depend only on hp > 0.
     */
    public int hp, maxHp;

    public abstract void readState(DataInputStream in) throws Exception;

    public abstract void update();

    // 状态切换时调用：按状态选择动画序列，再按朝向翻转
    protected abstract void handleAction(byte state, byte facing);

    public void load(Image image, Frames frames) {
        // refresh, queueState and setActive use scene without a null check, so load must run
        // before them; setPosition and setDirIndex skip the sprite when there is none.
        scene = new Sprite(image, frames);
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
        // Keeping the sprite origin on the position keeps its boxes and points in world
        // coordinates.
        if (scene != null) {
            scene.originX = x;
            scene.originY = y;
        }
    }

    public void setArea(int x, int y, int w, int h) {
        area.set(x, y, w, h);
    }

    // 区域取精灵当前帧的边框
    public void refresh() {
        area = scene.getCurrentBox();
        // Storing the box relative to the position keeps getBounds right after later moves.
        area.translate(-x, -y);
    }

    // 世界坐标的区域
    public Rect getBounds() {
        // The stored area is copied before translating, so it stays relative. Example: area
        // (-4,-10,8,10) at (50,100) gives (46,90,8,10).
        final Rect r = new Rect(area);
        r.translate(x, y);
        return r;
    }

    public int getDrawX() {
        // tileMap must be set before any actor is painted.
        return tileMap.worldToScreenX(x);
    }

    public int getDrawY() {
        return tileMap.worldToScreenY(y);
    }

    public void paint(Graphics g) {
        if (scene != null && !finished) {
            scene.paint(g, getDrawX(), getDrawY());
        }
    }

    // ---------------- 状态 ----------------

    public void changeState(byte s) {
        state = s;
        timer = 0;
        stateChanged = true;
        // handleAction runs after state and timer are set, so it sees the new state.
        handleAction(s, facing);
    }

    public void startState(byte s, byte f) {
        facing = f;
        changeState(s);
    }

    public void startStateAt(byte s, int x, int y) {
        setPosition(x, y);
        changeState(s);
    }

    // 当前动画播到最后一帧时切换到 s
    public void queueState(byte s) {
        // Does nothing until the animation reaches its last frame, so callers repeat it each
        // frame.
        if (state != s && scene.isLastFrame()) {
            changeState(s);
        }
    }

    // 切换状态并取新动画的区域
    public void changeStateAndRefresh(int s) {
        changeState((byte) s);
        refresh();
    }

    // 朝左（3）时水平翻转精灵
    public void setDirIndex(byte f) {
        facing = f;
        if (scene != null) {
            // Frame state 2 is the mirror transform; any facing other than 3 uses the
            // untransformed state 0.
            scene.setFrameState(f == 3 ? 2 : 0);
        }
    }

    public void faceTarget(Actor target) {
        // A target at the same x makes the actor face right (4).
        setDirIndex(target.x < x ? (byte) 3 : (byte) 4);
    }

    // 每帧开始时的计时
    public void advanceFrame() {
        timer++;
        if (duration > 0) {
            duration--;
        }
        stateChanged = false;
    }

    public void setDuration(int frames) {
        duration = frames;
    }

    public boolean isDurationOver() {
        return duration <= 0;
    }

    // 倒计时结束后，活着进入 alive，否则进入 dead
    public void setTimedState(byte alive, byte dead) {
        // Has no effect while the countdown runs, so it must be called each frame until it fires.
        if (isDurationOver()) {
            changeState(isAlive() ? alive : dead);
        }
    }

    // 等待 n 帧后进入下一步
    public void waitFrames(int n) {
        // Relies on consecutive state numbers. Example: in state 5 with n = 10, the actor moves to
        // state 6 once timer reaches 10, and the new state's timer starts again at 0.
        if (timer >= n) {
            changeState((byte) (state + 1));
        }
    }

    public void initDefaults() {
        locked = false;
        animTick = 0;
    }

    // 无监听者
    public void notifyChange() {
    }

    public void setActive(boolean active) {
        scene.visible = active;
    }

    public void setActionResult(boolean result) {
        actionResult = result;
    }

    // 向 tx 走一步（至多 duration 像素），相距不到一步时返回 true；两个标志未用
    public boolean reachTarget(int tx, boolean flag1, boolean flag2) {
        // Here duration is the step size in pixels. Example: x = 100, duration 4: tx = 103 returns
        // true without moving, while tx = 120 moves 4 pixels. The step follows facing, not the
        // sign of tx - x, so facing must point at tx.
        if (Math.abs(tx - x) <= duration) {
            return true;
        }
        moveBy(moveStep(duration, facing));
        return false;
    }

    // 被击退到地图边界外时拉回
    public void updateMotion() {
        // A zero move still clamps the current x into minX..maxX.
        moveBy(0);
    }

    // ---------------- 战斗 ----------------

    public boolean isAlive() {
        return hp > 0;
    }

    public boolean canAct() {
        return isAlive();
    }

    // 受击回调
    public void onHit(int damage) {
    }

    // 扣血并显示飘字；负数为加血
    public void applyDamage(int damage) {
        // Example with maxHp 50 and hp 10: damage 15 leaves 0, and damage -60 heals to 50. The
        // effect is red only for damage > 0, so zero damage shows green.
        hp = Math.max(0, Math.min(maxHp, hp - damage));
        GameScreen.getInstance().addEffect(-damage, x, getBounds().y, damage > 0 ? 0xFF0000 : 0x00FF00);
    }

    /**
     * 主角（类别1）打活着的敌人，敌人打主角。区域相交的目标被击退进入受伤状态24并受到伤害。
     */
    public static boolean hitsRect(Actor attacker, Rect box, int damage, boolean heavy) {
        final GameScreen screen = GameScreen.getInstance();
        final Vector targets = screen.characters;
        // A player attacker tests every entry of characters; any other attacker tests only
        // screen.battle, so the loop runs once.
        final int count = attacker.category == 1 ? targets.size() : 1;
        boolean hit = false;
        for (int i = 0; i < count; i++) {
            final Actor target = attacker.category == 1 ? (Actor) targets.elementAt(i) : screen.battle;
            if (target.isAlive() && box.intersects(target.getBounds())) {
                // Knockback is 8 pixels when heavy, otherwise 4, in the attacker's facing.
                // setPosition does not clamp, so a target pushed past the map edge stays there
                // until updateMotion.
                target.startStateAt((byte) 24, target.x + moveStep(heavy ? 8 : 4, attacker.facing), target.y);
                // The base onHit is empty and hitsRect never calls applyDamage, so a subclass's
                // onHit must take the hp.
                target.onHit(damage);
                // Bounds are read after the knockback, so the effect appears at the target's new
                // place.
                final Rect r = target.getBounds();
                GameScreen.spawnEffect(heavy ? (byte) 47 : (byte) 35, attacker.facing, r.centerX(), r.centerY());
                hit = true;
            }
        }
        return hit;
    }

    // 伤害为 power 加上 0 至 strength-1 的随机值
    public static int hitStrength(int power, int strength) {
        // The random part lies in [0, strength), so strength must be positive. Example: power 10,
        // strength 5 gives 10..14.
        return power + GraphicsUtil.random(0, strength);
    }

    // ---------------- 移动 ----------------

    // 水平移动，限制在地图边界内；受阻时返回 true
    public boolean moveBy(int dx) {
        final int nx = x + dx;
        // Example: minX 0, maxX 200, x 195, dx 10 puts x at 200 and returns true.
        final int cx = Math.max(tileMap.minX, Math.min(tileMap.maxX, nx));
        setPosition(cx, y);
        return cx != nx;
    }

    public static int moveStep(int speed, byte facing) {
        return facing == 4 ? speed : -speed;
    }

    public static byte mirrorFacing(byte facing) {
        // Swaps 3 and 4: 7 - 3 = 4 and 7 - 4 = 3.
        return (byte) (7 - facing);
    }

    // ---------------- 列表 ----------------

    public static void updateAll(Vector actors) {
        // size() is read on every pass, so actors added during an update are updated in the same
        // call.
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).update();
        }
        if (!lists.contains(actors)) {
            lists.addElement(actors);
        }
    }

    public static void renderAll(Graphics g, Vector actors) {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paint(g);
        }
    }

    // 帧末移除已结束的对象
    public static void flushRemoved() {
        for (int i = 0; i < lists.size(); i++) {
            final Vector actors = (Vector) lists.elementAt(i);
            // Walking backwards keeps removals from shifting elements that have not been checked
            // yet.
            for (int j = actors.size() - 1; j >= 0; j--) {
                if (((Actor) actors.elementAt(j)).finished) {
                    actors.removeElementAt(j);
                }
            }
        }
        // Clearing the record means the next flush touches only lists updated after it.
        lists.removeAllElements();
    }
}
