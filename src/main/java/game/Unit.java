/*
 * Runs an enemy actor that patrols a horizontal range, chases and attacks the player, then dies
 * and fires its scripted effects. readState loads spawn data, and reset copies this unit's stats
 * from GameScreen tables indexed by unitIndex and places it at the spawn point. Each update
 * dispatches on state, and idle and move defer to patrol or chase depending on aiMode. Patrol
 * switches to chase once the player comes within 70 units. Death drops an effect, raises two
 * counters, ticks the listener once and runs the unit's death trigger. While a target is engaged,
 * paint adds a health bar and a label.
 */
package game;

import game.menu.SessionHelper;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.Rect;

/**
 * 敌人类，游戏中敌方单位
 */
public final class Unit extends Actor {
    // 游戏上下文实例
    private static GameScreen engine;

    /**
     * Spawn data from readState, reapplied by every reset.
     */
    private short spawnX;            // 初始X
    private short spawnY;            // 初始Y
    private byte  spawnDir;          // 初始方向
    /**
     * Patrol bounds on x, built by computeRange around the current x or by computeDashRange on one
     * side only.
     */
    private short rangeMin;          // 巡逻范围 最小(左)
    private short rangeMax;          // 巡逻范围 最大(右)
    private short    anchorY;                // 巡逻Y 用于追击后返回原位
    /**
     * 1 patrol, 2 chase; any other value makes idle and move do nothing.
     */
    private byte aiMode;
    private Behavior listener;
    public int unitIndex;
    public short baseRange;
    /**
     * Guards the listener tick so it happens once per unit. It is set even when no listener is
     * attached, so a listener added later is not ticked.
     */
    private boolean initialized;
    public int ruleIndex;
    /**
     * Zero or less stops walking in both patrol and chase.
     */
    private short     walkSpeed = 4;
    private int attackPower;          // 攻击 值
    private int attackRange;         // 攻击 攻击范围

    /**
     * Counts down once per update; it is set to 20 on each attack and on entering chase, so the
     * first attack comes 20 ticks after spotting the player at the earliest.
     */
    private short       cooldown;           // 攻击冷却时间
    /**
     * True while the bounds come from computeDashRange; reaching either bound ends the dash and
     * rebuilds a normal range around the current x.
     */
    private boolean dashing;
    private byte     dashDir;
    /**
     * Controls whether drawLabel shows the bar. It is set when the player comes near and cleared
     * on losing the player or entering the dying state.
     */
    private boolean    hasTarget;

    /**
     * LABELS and LABEL_COLORS are both indexed by the same unitLabels entry, so they must stay the
     * same length.
     */
    private static final String[] LABELS = {"\u5996\u5973", "\u9b54\u5973"};
    /**
     * Indexed in step with LABELS by the unitLabels value, so only 0 and 1 are valid.
     */
    private static final int[] LABEL_COLORS = {0x03FB37, 0xFE0511};

    public void setListener(Behavior listener) {this.listener = listener;
    }
    // 只通知监听者一次
    private void notifyListenerOnce() {if (!initialized) {
        if (listener != null) listener.tick(); initialized = true;}}

    public Unit() {
        // 获取配置
        if (engine == null) {
            // Cached once for all units, so GameScreen must exist before the first Unit is built.
            engine = GameScreen.getInstance();
        }
        super.category = 2;
    }

    // 读取配置信息
    public void readState(DataInputStream in) throws Exception {
        // The stream must hold typeId, baseRange, spawnX and spawnY as shorts, then spawnDir as a
        // byte, in that order.
        super.typeId = in.readShort();      // id = 敌人cfg的INDEX
        baseRange = in.readShort();
        spawnX = in.readShort();
        spawnY = in.readShort();
        spawnDir = in.readByte();
    }

    // 重置数据
    public void reset() {
        // unitIndex selects the row in every per-unit GameScreen table, so it must be a valid
        // index before reset is called.
        int i = unitIndex;

        ruleIndex = engine.unitRuleIndexes[i];
        attackRange = 5;
        attackPower = engine.unitAttacks[i];
        maxHp = engine.unitMaxHps[i];
        hp = maxHp;
        scene.setFrame(0);
        // 初始方向
        startState((byte) 1, spawnDir);
        setPosition(spawnX, spawnY);
        // 巡逻范围
        computeRange();
        // 默认巡逻模式
        aiMode = 1;
        scene.setFrame(0);
    }

    /**
     * Unlike the player, this does not reset the frame. Dying clears hasTarget so the health bar
     * disappears.
     */
    public void handleAction(byte opCode, byte flags) {
        switch (opCode) {
            case 1:
                scene.setSequence(0);
                break;
            case 2:
                scene.setSequence(1);
                break;
            case 14:
                scene.setSequence(5);
                break;
            case 24:
                scene.setSequence(2);
                break;
            case 25:
                scene.setSequence(3);
                hasTarget = false;
                break;
            case 27:
                scene.setSequence(4);
                break;
            case 78:
                scene.setSequence(0);
                break;
        }
        setDirIndex(flags);
    }

    // 主循环
    public void update() {
        if (finished) return;
        
        //更新动作帧
        advanceFrame();
        updateMotion();
        refresh();
        
        switch (state) {
            case 1: // 空闲
                // No break: an idle unit falls through into the move case and runs the same AI
                // dispatch.
                queueState((byte) 1);

            case 2: { // 移动
                switch (aiMode) {
                    case 2: // 追击
                        updateChase();
                        break;

                    case 1: // 巡逻
                        updatePatrol();
                        break;
                }
            }
            break;

            case 14: {
                // The hitbox is checked on every frame of the attack before idle is queued.
                Rect rect = scene.getFrameBox(0);
                if (rect != null) {
                    Actor.hitsRect(this, rect,
                            Actor.hitStrength(attackPower, attackRange), false);
                }

                // 切换到 待机状态
                queueState((byte) 1);
            }
            break;

            case 24: {
                setTimedState((byte) 1, (byte) 25);
            }
            break;

            case 25: {
                if (scene.isLastFrame()) {
                    // At the end of the dying animation it drops an effect from this unit's drop
                    // group at its position, switches to dead with a 15-tick duration and adds 10
                    // to the session state.
                    setDuration(15);
                    GameScreen.getInstance().spawnRandomEffect(
                            engine.unitDropGroups[unitIndex],
                            x, y, facing, true);
                    changeState((byte) 27);
                    SessionHelper.sessionState += 10;
                }
            }
            break;

            case 27: {
                setActive(true);

                // Setting finished makes update return early from then on, so the counter, listener
                // and trigger check run once per death.
                if (isDurationOver()) {
                    finished = true;
                    GameScreen.eventCounter += 10;
                    notifyListenerOnce();
                    engine
                            .runTrigger(engine.unitDeathTriggers[unitIndex]);
                }
            }
            break;

            case 78: {
                // State 78 only queues a switch to move.
                queueState((byte) 2);
            }
            break;
        }
        // The attack cooldown only decays while the unit is alive and not finished.
        if (!finished && isAlive()) {
            decayCooldown();
        }
        // Same rule as the player: a state change this tick suppresses the frame advance.
        if (!stateChanged) {
            scene.nextFrame();
        }
    }

    // 追击状态更新
    private void updateChase() {
        Actor actor = engine.battle;
        switch (state) {
            case 1:
            case 2: {
                // 判断主角是否在追击范围内
                if (isTargetNear()) {
                    // 有主角
                    hasTarget = true;
                    // 面朝主角
                    faceTarget(actor);

                    boolean atkResult = false;
                    if (Math.abs(x - actor.x) <= 25) { // 判断主角是否在攻击距离内
                        atkResult = true;
                        if (cooldown == 0) { // 冷却时间结束
                            cooldown = 20;
                            changeState((byte) 14); // 切换 攻击状态
                            break;
                        }
                    }

                    // 判断能否移动
                    if (!atkResult && walkSpeed > 0) {
                        tryMove((byte) 2);
                    } else {
                        changeState((byte) 1);
                    }
                } else { // 主角不在追击范围内
                    // When y is unchanged the old bounds stay, so patrol walks the unit back
                    // between them.
                    if (y != anchorY) { // Y值有变化则恢复
                        computeRange();
                    }
                    aiMode = 1; // 切换为 巡逻模式
                    hasTarget = false;
                }
            }
            break;
        }
    }

    /**
     * Idle waits until timer reaches three times the sequence's frame count (a 4-frame sequence
     * waits 12 ticks), then flips facing and steps. Move stops at the bound it faces, or ends a
     * dash there. The switch to chase is checked only after idle or move were handled.
     */
    private void updatePatrol() {
        boolean b = true;
        byte state = this.state;
        switch (state) {
            case 1: {
                // 步长不为0且计时足够时转身移动
                if (walkSpeed > 0
                        && timer >= scene.getFrameCount() * 3) {
                    startState(
                            (byte) 2,
                            Actor.mirrorFacing(facing));
                    this.moveBy(Actor.moveStep(walkSpeed, facing));
                }
            }
            break;

            case 2: {
                if (walkSpeed > 0) {
                    int step = Actor.moveStep(walkSpeed, facing);

                    // 面朝右
                    if (facing == 4) {
                        if (x >= rangeMax) {
                            if (dashing) {
                                dashing = false;
                                computeRange();
                            } else {
                                changeState((byte) 1);
                            }
                            break;
                        }
                    } else if (facing == 3) { // 面朝左
                        if (x <= rangeMin) {
                            if (dashing) {
                                dashing = false;
                                computeRange();
                            } else {
                                changeState((byte) 1);

                            }
                            break;
                        }
                    }

                    // A true result from moveBy sends the unit to idle, the same as in tryMove.
                    if (moveBy(step)) {
                        changeState((byte) 1);
                    }
                } else {
                    changeState((byte) 1);
                }
            }
            break;

            default: {
                // Other states skip the proximity check.
                b = false;
            }
        }

        if (b) {
            if (isTargetNear()) { // 主角靠近
                aiMode = 2; // 切换为追击模式
                cooldown = 20;
                hasTarget = true;
            }
        }
    }

    public void startStateAt(byte newState, int posX, int posY) {
        // After the base placement it always forces the hurt state with the current facing.
        super.startStateAt(newState, posX, posY);
        super.startState((byte) 24, facing);
    }

    // 更新巡逻范围
    private void computeRange() {
        // abs gives a symmetric range even for negative table values.
        int i = Math.abs(engine.unitPatrolRanges[unitIndex]);
        rangeMin = (short) (x - i);
        rangeMax = (short) (x + i);
        anchorY = y;
    }

    private void computeDashRange() {
        int width = Math.abs(engine.unitDashRanges[unitIndex]);
        // A zero width falls back to the normal patrol range. Otherwise the range extends only
        // ahead: facing 3 gives x minus width to x, and any other facing gives x to x plus width,
        // e.g. x 200, width 50, right gives 200 to 250.
        if (width == 0) {
            computeRange();
            dashing = false;
        } else {
            byte dir = facing;
            if (dir == 3) {
                rangeMin = (short) (x - width);
                rangeMax = x;
            } else {
                rangeMin = x;
                rangeMax = (short) (x + width);
            }
            anchorY =y;
            dashing = true;
            dashDir = dir;
        }
    }

    // 判断主角是否靠近（在追击范围内）
    private boolean isTargetNear() {
        Actor actor = engine.battle;
        if (actor.isAlive()) {
            // A dead player never counts as near, and the distance must be strictly below 70.
            return Math.abs(actor.x - x) < 70;
        }
        return false;
    }

    // 冷却时间更新
    private void decayCooldown() {
        if (cooldown > 0) {
            cooldown--;
        }
    }

    // 尝试移动 受阻会切换为待机 否则切换为 state
    public void tryMove(byte state) {
        int step = Actor.moveStep(walkSpeed, facing);
        if (moveBy(step)) {
            changeState((byte) 1);
        } else {
            changeState(state);
        }
    }

    public boolean canMove() {
        return true;
    }

    // 是否可出生
    public boolean canSpawn() {
        // Both paths return true.
        if (GameScreen.getInstance()
                .unitLabels[unitIndex] == 1) {
            return true;
        }

        return true;
    }

    // 判断实体是否可行动
    public boolean canAct() {
        return isAlive();
    }

    // 切换为待机并设置冲刺范围
    public void startDash() {
        // Idles first so the next patrol tick turns and walks into the new one-sided range.
        changeState((byte) 1);
        computeDashRange();
    }

    // 绘制单位及其标签
    public void paint(Graphics g) {
        super.paint(g);
        drawLabel(g);
    }

    // 绘制标签
    private void drawLabel(Graphics g) {
        // Draws nothing after death or finish, or before a target is engaged.
        if (finished || !isAlive()) {
            return;
        }

        if (hasTarget) {
            // 血条
            int bx = this.getDrawX() - 10;
            int by = this.getDrawY() - getBounds().height - 8;
            GameScreen.drawHorizontalBar(g, bx, by, 20, hp, maxHp,
                    GameScreen.barColors,
                    0x808080, 0xFFFFFF, false);

            // 标签
            short i = GameScreen.getInstance().unitLabels[unitIndex];
            if (i != -1) {
                g.setColor(LABEL_COLORS[i]);
                g.drawString(LABELS[i], this.getDrawX(), by,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public void onHit(int i) {
        // Only damage is applied; there is no sound or hurt duration as with the player.
        applyDamage(i);
    }
}
