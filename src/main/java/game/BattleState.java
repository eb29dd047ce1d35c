/*
 * Runs the player fighter as a per-tick state machine driven by the key masks that loadKeys copies
 * from GameCanvas. Each update call ticks the skill cooldown and the countdown timer, then
 * dispatches on state: 1 idle, 2 move, 3 guard, 7 skill, 14 to 16 the combo stages, 24 hurt, 25
 * dying and 27 dead. handleAction turns each state code into an animation sequence and facing. HP
 * and charge outlive a scene through GameScreen.savedHp and savedCharge: prepare reads them,
 * restoreSettings writes them back and storeDefaults resets them. Scripted walks use type-100
 * actions: buildAction packs the coordinates, applySpawn sets targetX and starts moving, and
 * tryAction steps toward it until reached.
 */
package game;

import java.io.DataInputStream;

import app.Action;
import app.GameCanvas;
import app.Rect;

public final class BattleState extends Actor {
    // 键位
    public static long keyLeft, keyRight;
    public static long keyJump, keyGuard;
    public static long keyFire, keySkill;
    public static int defaultSkillLevel = 5;
    private int targetX;
    /**
     * Frame index that handleAction applies after every opcode, so each new sequence starts here.
     */
    public static short defaultAction = 0 ;
    /**
     * moveSpeed is only the first step out of idle; every later frame spent in the move state
     * steps by dashSpeed.
     */
    public static short moveSpeed = 5, dashSpeed = 10;
    public static short defaultMaxHp = 20;
    public static short defaultMaxCharge = 15;
    /**
     * comboPower1, 2 and 3 feed hitWithAttack for combo stages 14, 15 and 16.
     */
    public static short comboPower1 = 3, lightPower = 5;
    public static short comboPower2 = 3, heavyPower = 6;
    public static short comboPower3 = 5, ultimatePower = 9;
    /**
     * Passed to setDuration whenever handleAction receives opcode 24 (hurt).
     */
    public static short hurtDuration = 0;
    /**
     * Fallback node for placeAtNode when it is given -1; readState may overwrite it.
     */
    private int defaultNode;
    /**
     * Kept at or below maxCharge by addCharge.
     */
    public int charge;
    public int maxCharge;
    public int maxCombo = 5;

    /**
     * Counts down by one per update; tryStartSkill refuses the skill while it is above zero, and
     * the skill sets it to cooldownDuration when it finishes.
     */
    public int skillCooldown;
    public int cooldownDuration = 120;
    /**
     * Per-stage latches for the combo; both must be true on a stage's last frame to chain into the
     * next stage.
     */
    private boolean firePressed;
    private boolean hitConfirmed;

    // 时间
    public boolean timeUp;
    /**
     * Ticks remaining before tickTimer sets timeUp.
     */
    private int countdown;

    /**
     * Must run before the first update, because every input check reads these masks. keyFire ORs
     * two masks, so either key starts an attack.
     */
    public static void loadKeys() {
        keyLeft = GameCanvas.leftKeys;
        keyRight = GameCanvas.rightKeys;
        keyJump = GameCanvas.upKeys;
        keyGuard = GameCanvas.downKeys;
        keyFire = GameCanvas.keyNum5 | GameCanvas.actionFire;
        keySkill = GameCanvas.keyNum0;
    }

    public void readState(DataInputStream in) throws Exception {
        // The projectile byte is only present when the leading boolean is true. Otherwise
        // defaultNode keeps its previous value.
        boolean b = in.readBoolean();
        if (b) {
            defaultNode = in.readByte();
        }
    }

    public BattleState() {
        // Category 1 marks the player; Unit uses 2.
        super.category = 1;
    }

    /**
     * Restores saved HP and charge for a new scene. A saved HP of zero or less falls back to full,
     * e.g. savedHp 0 gives hp 20.
     */
    public void prepare() {
        charge = GameScreen.savedCharge;
        maxCharge = defaultMaxCharge;
        maxHp = defaultMaxHp;
        hp = GameScreen.savedHp;
        if (hp <= 0) {
            hp = defaultMaxHp;
        }

        // lastEventId of -1 makes placeAtNode use defaultNode.
        placeAtNode(GameScreen.lastEventId);
        scene.setFrame(0);
        initDefaults();
        // Clearing finished lets update run again after a previous death.
        finished = false;
    }

    // 处理动作码
    public void handleAction(byte opCode, byte flags) {
        switch (opCode) {
            case 1:
                scene.setSequence(0);
                break;
            case 2:
                scene.setSequence(1);
                break;
            case 3:
                scene.setSequence(10);
                break;
            case 7:
                scene.setSequence(8);
                break;
            case 14:
                resetFlags();
                scene.setSequence(5);
                break;
            case 15:
                resetFlags();
                scene.setSequence(6);
                break;
            case 16:
                resetFlags();
                scene.setSequence(7);
                break;
            case 24:
                scene.setSequence(2);
                setDuration(BattleState.hurtDuration);
                break;
            case 25:
                scene.setSequence(3);
                initDefaults();
                break;
            case 27:
                scene.setSequence(4);
                break;
        }
        // Runs for every opcode, including ones the switch does not match.
        scene.setFrame(defaultAction);
        setDirIndex(flags);
    }

    // 主循环
    public void update() {
        if (finished) return;
        if (skillCooldown > 0) {
            skillCooldown--;
        }

        advanceFrame();
        tickTimer();
        refresh();

        switch (state) {
            case 1: {
                updateIdle();
            }
            break;

            case 2: {
               updateMove();
            }
            break;

            case 3: {
                // Guard lasts only while the guard key is held; releasing it returns to idle, and
                // motion updates run either way.
                if (!checkGuardInput()) {
                    changeState((byte) 1);
                }
                updateMotion();
            }
            break;

            // Skill state hits on every frame and drifts one unit per tick toward facing (4 right,
            // otherwise left). On the last frame it fires the skill, starts the cooldown and
            // returns to idle.
            case 7: {	
               hitWithAttack();
               
                moveBy(facing == 4 ? 1 : -1);
                
                if (scene.isLastFrame()) {
                	GameScreen.getInstance().fireSkill();
                    skillCooldown = cooldownDuration;
                    changeState((byte) 1);
                }
            }
            break;

            case 14:
            case 15:
            case 16: {
                updateCombo();
            }
            break;

            case 24: {
                // setTimedState gets idle (1) and dying (25) as the two follow-up states.
                setTimedState((byte) 1, (byte) 25);
            }
            break;

            case 25: {
                if (scene.isLastFrame()) {
                    // Dying hands over to the dead state at the end of its animation.
                    startState((byte) 27, facing);
                }
            }
            break;

            case 27: {
                if (scene.isLastFrame()) {
                    // Once finished is set, update returns at its top from then on.
                    finished = true;
                }
            }
            break;
        }

        if (isAlive()) setActive(true);
        if (!stateChanged) scene.nextFrame();

    }

    // 检测下键输入
    public boolean checkGuardInput() {
        if (GameCanvas.isActive(keyGuard)) {
            changeState((byte) 3);
            return true;
        }
        return false;
    }

    /**
     * Input priority: skill, fire, left, right, then guard. Left starts moving with facing 3 and
     * right with facing 4.
     */
    private void updateIdle() {
        if (tryStartSkill()) {
            return;
        }

        if (GameCanvas.isActive(keyFire)) {
            startState((byte) 14, facing);
        } else if (GameCanvas.isActive(keyLeft)) {
            startState((byte) 2, (byte) 3);
            moveBy(-moveSpeed);
        } else if (GameCanvas.isActive(keyRight)) {
            startState((byte) 2, (byte) 4);
            moveBy(moveSpeed);
        } else if (checkGuardInput()) {
        }
    }

    /**
     * The move state restarts only when the direction flips, so holding one direction keeps the
     * walk animation running. With no key held, the actor guards if the guard key is down and
     * otherwise goes idle.
     */
    private void updateMove() {
        if (tryStartSkill()) {
            return;
        }
        if (GameCanvas.isActive(keyFire)) {
            startState((byte) 14, facing);
        } else if (GameCanvas.isActive(keyLeft)) {
            if (facing != 3) {
                startState((byte) 2, (byte) 3);
            }
            moveBy(-dashSpeed);
        } else if (GameCanvas.isActive(keyRight)) {
            if (facing != 4) {
                startState((byte) 2, (byte) 4);
            }
            moveBy(dashSpeed);
        } else {
            if (checkGuardInput()) {
            } else {
                startState((byte) 1, facing);
            }
        }
    }

    private void resetFlags() {
        firePressed = false;
        hitConfirmed = false;
    }

    /**
     * The hit and fire latches may be set on any frame of a stage. Example: stage 14 hits on frame
     * 2 and fire is pressed on frame 4, so on its last frame it chains to 15. Stage 16, or a stage
     * missing either latch, ends in idle.
     */
    private void updateCombo() {
        if (hitWithAttack()) {
            hitConfirmed = true;
        }

        if (GameCanvas.isActive(keyFire)) {
            firePressed = true;
        }

        if (scene.isLastFrame()) {
            if (hitConfirmed && firePressed) {
                if (state == 14) {
                    startState((byte) 15, facing);
                    return;
                }
                if (state == 15) {
                    startState((byte) 16, facing);
                    return;
                }
            }
            startState((byte) 1, facing);
        }
    }

    /**
     * Reads keyNum0 through isPressed rather than keySkill. While cooling down it shows a text
     * effect half the bounds height above y and returns false, so the caller goes on to check
     * other inputs.
     */
    private boolean tryStartSkill() {
        if (GameCanvas.isPressed(GameCanvas.keyNum0)) {
            if (skillCooldown > 0) {
                GameScreen.getInstance().addTextEffect("\u6280\u80fd\u51b7\u5374\u4e2d", x, y - getBounds().height / 2, 0xFFD700);
                return false;
            } else {
                changeState((byte) 7);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks power and strength by state; only combo stage 3 is heavy, and the skill uses a fixed 4
     * and 4. States other than 14, 15, 16 and 7 never hit. The hitbox is frame box 0, and a null
     * box also means no hit.
     */
    private boolean hitWithAttack() {
        short power;
        int strength;
        boolean heavy = false;

        switch (state) {
            case 14:
                power = comboPower1;
                strength = 3;
                break;
            case 15:
                power = comboPower2;
                strength = 4;
                break;
            case 16:
                power = comboPower3;
                strength = 5;
                heavy = true;
                break;
            case 7:	//技能
                power = 4;
                strength = 4;
                break;
            default:
                return false;
        }

        boolean result = false;
        Rect rect = scene.getFrameBox(0);
        if (rect != null) {
            result = Actor.hitsRect(this, rect,
                    Actor.hitStrength(power, strength), heavy);
        }
        return result;
    }
    
    // 可否行动
    public boolean canAct() {
        // False while dead, locked or using the skill.
        return isAlive() && !locked && state != 7;
    }

    public void applyAction(Action action) {
        switch (action.type) {
            case 100: {
                applySpawn(action);
            }
            break;
        }
    }

    // 执行动作
    public boolean executeAction(Action action) {
        boolean result = true;
        switch (action.type) {
            case 100: {
                result = tryAction(action);
            }
            break;
        }

        setActionResult(result);
        refresh();
        return result;
    }

    /**
     * coords needs at least four entries, or the copy throws ArrayIndexOutOfBoundsException.
     */
    public Action buildAction(int[] coords) {
        Action action = new Action(100);
        action.args = new int[4];
        action.args[0] = coords[0];
        action.args[1] = coords[1];
        action.args[2] = coords[2];
        action.args[3] = coords[3];
        return action;
    }

    protected void applySpawn(Action action) {
        // A non-zero args[3] means args[0] is a raw x. Otherwise args[0] is a tile column scaled
        // by the tile map. The player faces right (4) when the target is at or right of x.
        boolean arg = action.args[3] != 0;
        targetX = arg ? action.args[0] : Actor.tileMap.scaleX(action.args[0]);
        startState((byte) 2, x <= targetX ? (byte) 4 : (byte) 3);
    }

    // 移动到目标位置
    protected boolean tryAction(Action action) {
        boolean reached = false;

        int baseline = this.targetX;

        // args[2] overwrites the duration on every call.
        duration = action.args[2];

        reached = reachTarget(baseline, true, true);

        if (reached) {
            changeState((byte) 1);
            setPosition(baseline, y);
        }

        if (isAlive()) {
            setActive(true);
        }
        return reached;
    }

    /**
     * Unlike a Unit hit, a player hit also sets a duration, plays a sound and starts the screen
     * border effect.
     */
    public void onHit(int i) {
        applyDamage(i);
        setDuration(GameCanvas.frameTicks);
        GameScreen.playSound(500);
        GameScreen.getInstance().startBorder();
    }

    /**
     * -1 selects defaultNode. The entry found must be non-null; its position, facing and trigger
     * target are all used.
     */
    public void placeAtNode(int id) {
        if (id == -1) {
            id = defaultNode;
        }
        Behavior entry = GameScreen.getInstance().findEntry(55, id);
        setPosition(entry.x, entry.y);
        startState((byte) 1, entry.facing);
        GameScreen.getInstance().runTrigger(entry.targetId);
    }

    /**
     * Clamps only the top: charge 13 plus 5 gives 18, cut to 15. A negative amount is not clamped
     * at zero.
     */
    public void addCharge(int i) {
        charge += i;
        if (charge > maxCharge) {
            charge = maxCharge;
        }
    }

    // 将保存的数据重置为默认值
    public static void storeDefaults() {
        GameScreen.savedHp = defaultMaxHp;
        GameScreen.savedCharge = defaultMaxCharge;
    }

    // 保存当前数据
    public void restoreSettings() {
        // These are the values prepare reads back at the start of the next scene.
        GameScreen.savedHp = hp;
        GameScreen.savedCharge = charge;
    }

    // 时间刷新
    public void restartTimer() {
        timeUp = false;
        // tickTimer decrements once per call, so 100 calls from a restart set timeUp unless finished
        // ends it sooner.
        countdown = 100;
        notifyChange();
        animTick += 2;
    }

    // 时间记录
    public void tickTimer() {
        // Once timeUp is set, nothing changes until restartTimer clears it; finished sets timeUp
        // on the very next tick.
        if (timeUp) return;
        countdown--;
        if (finished || countdown <= 0) {
            timeUp = true;
            notifyChange();
        }
    }
}
