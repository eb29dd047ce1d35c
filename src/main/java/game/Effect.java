/*
 * Acts as one of two things. Category 7 objects come from engine resource records, either through
 * create, readState and begin, or through ofResource and start. Each frame, updatePhase counts
 * down any lifetime and checks the player's bounds. On contact, finish applies the record to the
 * player, fires doneTarget and spawns a kind 34 visual. Category 11 objects come from spawn,
 * createValue or createText. They play a frame set until its last frame, or, for kind 99, draw a
 * label that rises for 10 frames.
 */
package game;

import java.io.DataInputStream;

import app.Frames;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends Actor {
    private short startX;
    private short startY;
    private byte dirIndex;
    /**
     * Id passed to engine.runTrigger when the player collects the object.
     */
    private short doneTarget;
    /**
     * 1 means live and 2 means blinking before removal.
     */
    private byte phase;
    /**
     * In phase 1, a timer of 0 means the object never expires.
     */
    private int timer;
    public int resourceIndex;
    public boolean visible;
    private static GameScreen engine;
    private byte kind;
    /**
     * Sequence that handleAction selects for category 11 objects. createEffect always sets it to
     * 0.
     */
    private byte frame;
    private int value;
    /**
     * A non-empty text is drawn in place of value.
     */
    private String text;
    private int color;

    private Effect() {
        if (engine == null) engine = GameScreen.getInstance();
    }

    public static Effect create() {
        Effect e = new Effect();
        e.category = 7;
        return e;
    }

    public void readState(DataInputStream data) throws Exception {
        param = data.readShort();
        int code = data.readInt();
        // Converts the stored record code into the index used for every engine record table.
        resourceIndex = engine.findRecordIndex(code);
        startX = data.readShort();
        startY = data.readShort();
        // The direction is stored as a short and cut down to a byte.
        dirIndex = (byte)data.readShort();
        // Read and dropped so that doneTarget is taken from the correct position.
        data.readShort();
        doneTarget = data.readShort();
    }

    /**
     * The timer stays at 0, so an object started this way waits until the player touches it.
     */
    public void begin() {
        setDirIndex(dirIndex);
        changeStateAndRefresh(engine.recordStates[resourceIndex]);
        setPosition(startX, startY);
        timer = 0;
        setPhase((byte)1);
        visible = true;
    }

    public static Effect ofResource(int id) {
        Effect e = new Effect();
        e.category = 7;
        e.resourceIndex = GameScreen.getInstance().findRecordIndex(id);
        return e;
    }

    public void start(int x, int y, byte facing, boolean timed) {
        setDirIndex(facing);
        changeStateAndRefresh(engine.recordStates[resourceIndex]);
        setPosition(x, y);
        // setPhase(1) resets the timer to 0, so the timer must be set after it. When timed,
        // the object expires after 90 frames and then blinks for 30.
        setPhase((byte)1);
        visible = false;
        if (timed) {
            timer = 90;
        }
    }

    /**
     * Record type 3 passes the negated first data value to applyDamage, type 9 restarts the
     * player's timer, and type 5 adds the data as charge. Any other type only fires doneTarget.
     */
    public void finish() {
        BattleState player = engine.battle;
        int data = engine.getRecordFirstData(resourceIndex);
        switch (engine.recordTypes[resourceIndex]) {
            case 3:
                player.applyDamage(-data);
                break;
            case 9:
                player.restartTimer();
                break;
            case 5:
                player.addCharge(data);
                break;
        }
        engine.runTrigger(doneTarget);
        finished = true;
    }

    private void setPhase(byte state) {
        // Setting the same phase again is ignored, so the timer is not reset twice. Phase 2 gives
        // 30 frames of blinking.
        if (phase != state) {
            switch (state) {
                case 1:
                    timer = 0;
                    break;
                case 2:
                    timer = 30;
                    break;
            }
            phase = state;
        }
    }

    public void handleAction(byte flag, byte value) {
        if (category == 11) {
            // Category 11 uses its own frame. Pickups use the sequence of their record.
            scene.setSequence(frame);
        } else {
            scene.setSequence(engine.recordSequences[resourceIndex]);
        }
        setDirIndex(value);
    }

    public void update() {
        if (finished) return;
        if (category == 11) {
            advanceFrame();
            if (kind == 99) {
                // Moves 3 pixels up per frame, so a 10-frame label rises 30 pixels.
                setPosition(x, y - 3);
                timer--;
                if (timer <= 0) finished = true;
            } else {
                if (scene.isLastFrame()) finished = true;
                // The frame is only stepped when the state did not change this frame.
                if (!stateChanged) scene.nextFrame();
            }
            return;
        }
        updatePhase();
    }

    /**
     * A timed pickup from start lasts 90 frames in phase 1, then blinks for 30 frames in phase 2,
     * and is finished after 120 frames.
     */
    private void updatePhase() {
        switch (phase) {
            case 1:
                if (timer <= 0) break;
                timer--;
                if (timer <= 0) setPhase((byte)2);
                break;
            case 2:
                if (timer <= 0) break;
                timer--;
                if (timer <= 0) finished = true;
                break;
        }
        if (!finished) {
            Actor player = engine.battle;
            // Tested every frame until the object is finished. The visual is centred on the player
            // and uses the player's facing.
            if (getBounds().intersects(player.getBounds())) {
                finish();
                int cx = player.getBounds().centerX();
                int cy = player.getBounds().centerY();
                GameScreen.spawnEffect((byte)34, player.facing, cx, cy);
            }
        }
    }

    public void paint(Graphics g) {
        if (finished) return;
        if (category == 11) {
            switch (kind) {
                case 99:
                    paintText(g);
                    return;
            }
            super.paint(g);
        } else {
            paintSprite(g);
        }
    }

    private void paintSprite(Graphics g) {
        boolean draw = true;
        // blink while fading out
        if (phase == 2) {
            // Drawn only on even timer values, so it shows every other frame.
            draw = timer % 2 == 0;
        }
        if (draw) {
            super.paint(g);
        }
    }

    /**
     * Kinds 34, 35 and 47 use image and sprite slots 0, 1 and 2. Any other kind returns null.
     */
    private static Effect createEffect(byte kind) {
        Effect e = new Effect();
        e.category = 11;
        e.kind = kind;
        Image img = null;
        Frames frm = null;
        byte frame = 0;
        switch (e.kind) {
            case 34:
                img = GameScreen.effectImages[0];
                frm = GameScreen.effectSprites[0];
                break;
            case 35:
                img = GameScreen.effectImages[1];
                frm = GameScreen.effectSprites[1];
                break;
            case 47:
                img = GameScreen.effectImages[2];
                frm = GameScreen.effectSprites[2];
                break;
            default:
                return null;
        }
        e.frame = frame;
        e.load(img, frm);
        e.changeState((byte)1);
        e.refresh();
        return e;
    }

    public static Effect spawn(byte kind, byte variant, int x, int y) {
        Effect e = createEffect(kind);
        e.category = 11;
        e.setDirIndex(variant);
        e.setPosition(x, y);
        return e;
    }

    /**
     * Loads no image. Kind 99 is drawn by paintText and lasts 10 frames.
     */
    public static Effect createValue(int amount, int x, int y, int color) {
        Effect e = new Effect();
        e.color = color;
        e.category = 11;
        e.kind = 99;
        e.value = amount;
        e.setPosition(x, y);
        e.finished = false;
        e.timer = 10;
        return e;
    }

    public static Effect createText(String text, int x, int y, int color) {
        Effect e = new Effect();
        e.color = color;
        e.category = 11;
        e.kind = 99;
        e.text = text;
        e.setPosition(x, y);
        e.finished = false;
        e.timer = 10;
        return e;
    }

    private void paintText(Graphics g) {
        g.setColor(color);
        String label = "";
        // With no text, a value of 5 shows "+5", 0 shows "0" and -3 shows "-3".
        if (text != null && !text.equals("")) {
            label = text;
        } else {
            if (value > 0) {
                label = "+" + value;
            } else {
                label = "" + value;
            }
        }
        int x = getDrawX();
        int y = getDrawY();
        // 33 combines Graphics.HCENTER (1) and Graphics.BOTTOM (32), so the label is centred above
        // its point.
        int anchor = 33;
        g.drawString(label, x, y, anchor);
    }
}
