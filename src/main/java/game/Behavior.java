/*
 * Acts as a map object whose role is picked by the kind code that each factory method sets. Kinds
 * 12, 14 and 50 watch a hit area for the player, 22 limits the tile map view, and 23 and 14 raise
 * events on command. Kind 50 also runs a unit spawner. readState must run first to fill points and
 * ids. enter then converts the points to map coordinates and builds the hit area through
 * engine.createArea. Each update advances the frame and runs handleTrigger, and onCommand
 * dispatches start, stop and toggle codes. The kind 50 spawner walks the slots in the engine's
 * factory tables, maps each slot to a combo, and spawns that combo's units through
 * engine.spawnUnit, paced by tick and process.
 */
package game;

import java.io.DataInputStream;

import app.Rect;
import javax.microedition.lcdui.Graphics;

public class Behavior extends Actor {
    /**
     * Shared by every instance. The first constructor call fills it.
     */
    private static GameScreen engine;
    protected short kind;
    protected byte variant;
    public short offset;
    public boolean usesAbsolute;
    public short index;
    /**
     * Each row is one point read by readCommon. The enter paths for kinds 12, 14 and 50, and
     * runIdleCommand, read rows 0 and 1 as the two corners of a box, so those kinds need at least
     * two rows of two values.
     */
    public short[][] points;
    /**
     * Row of points that snapToAnchor moves the position to.
     */
    protected short anchorIndex;
    protected boolean active = true;
    /**
     * Id passed to engine.runTrigger when the player enters the area, or when a kind 50 spawner
     * ends.
     */
    public short targetId;
    private short entityId;
    private Character entity;
    public short factoryId;
    private short homeX;
    private short homeY;
    private boolean enabled;
    private int spawnX;
    private int spawnY;
    /**
     * Spawner phase as handled by setPhase and process: 0 ended, 1 pausing between slots, 2
     * spawning.
     */
    private byte phase;
    private short timer;
    public int typeIndex;
    /**
     * Makes only the first reset start the slot walk from scratch. Later resets resume it.
     */
    public boolean firstRun = true;
    private boolean running;
    /**
     * Position in the factory's slot list. It is -1 before the first slot, and also after mode 3
     * runs off the end.
     */
    private short cursor;
    /**
     * Combo index that all comboCounts, comboIntervals and comboUnitTypes reads use. It is -1 when
     * the cursor maps to no combo.
     */
    public int currentIndex;
    /**
     * Units still to spawn in the current round.
     */
    public short pending;
    private short processed;
    /**
     * Counts tick calls, not spawns. isDone compares it with the combo's count.
     */
    private short elapsed;
    private boolean stepping;
    private short stepTimer;
    /**
     * Round-robin position in the factory's spawn points. It starts at -1 so the first spawn uses
     * point 0.
     */
    private short sequenceIndex;
    /**
     * Round-robin position in the combo's unit types. It starts at -1 for the same reason as
     * sequenceIndex.
     */
    private short spawnCount;
    public byte targetMapX;
    public byte targetMapY;
    public short targetNode;
    private short value;

    public Behavior() {
        if (engine == null) engine = GameScreen.getInstance();
        category = 6;
    }

    /**
     * Fields must be read in exactly the order they were written. Kind 55 skips readCommon, so it
     * gets no points, layer or ready flag from the stream.
     */
    public void readState(DataInputStream data) throws Exception {
        switch (kind) {
            case 50:
                readCommon(data);
                factoryId = data.readShort();
                homeX = data.readShort();
                homeY = data.readShort();
                entityId = data.readShort();
                enabled = data.readBoolean();
                tileIndex = data.readShort();
                targetId = data.readShort();
                break;
            case 23:
                readCommon(data);
                value = data.readShort();
                break;
            case 12:
                readCommon(data);
                targetId = data.readShort();
                entityId = data.readShort();
                break;
            case 14:
                readCommon(data);
                enabled = data.readBoolean();
                targetMapX = data.readByte();
                targetMapY = data.readByte();
                targetNode = data.readShort();
                entityId = data.readShort();
                break;
            case 55:
                param = data.readShort();
                targetId = data.readShort();
                // Java evaluates the arguments left to right, so x is read from the stream before
                // y.
                setPosition(data.readShort(), data.readShort());
                setDirIndex(data.readByte());
                break;
            default:
                readCommon(data);
                break;
        }
    }

    private void readCommon(DataInputStream data) throws Exception {
        param = data.readShort();
        layer = data.readShort();
        offset = data.readShort();
        usesAbsolute = data.readBoolean();
        // A value of 1 in the stream becomes 0 here, and 0 becomes -1.
        index = (short)(data.readShort() - 1);
        ready = data.readBoolean();
        // A negative size makes the array allocation throw NegativeArraySizeException.
        short size = data.readShort();
        points = new short[size][];
        for (int i = 0; i < size; i++) {
            short ptsSize = data.readShort();
            points[i] = new short[ptsSize];
            for (int j = 0; j < ptsSize; j++) {
                points[i][j] = data.readShort();
            }
        }
        anchorIndex = data.readShort();
    }

    /**
     * Relies on readState having filled points. Kinds not listed here keep their points
     * unconverted.
     */
    public void enter() {
        switch (kind) {
            case 22:
                alignTo(20);
                break;
            case 50:
                tileId = tileIndex;
                // Must come before computeCenter, which reads the x and y that placeAt sets.
                placeAt(homeX, homeY);
                changeState((byte)1);
                prepareView();
                computeCenter();
                // Every later factory table read in this class goes through this index.
                typeIndex = GameScreen.indexOf(factoryId, engine.factoryIds);
                cursor = -1;
                clearState();
                // Uses the corners after placeAt has converted them. For example, corners (32,48)
                // and (80,96) give a Rect at (32,48) of size 48x48.
                Rect rect = new Rect(points[0][0], points[0][1], points[1][0] - points[0][0], points[1][1] - points[0][1]);
                // The area's body bounds act as the hit zone that handleTrigger tests against the
                // player.
                entity = engine.createArea(entityId);
                entity.body.setBounds(rect);
                break;
            case 12:
                alignTo(20);
                centerOn(0, 0);
                entity = engine.createArea(entityId);
                // centerOn has just set position and area from the two corners, so getBounds
                // covers the whole box.
                entity.body.setBounds(getBounds());
                break;
            case 14:
                alignTo(20);
                snapToAnchor();
                centerOn(0, 0);
                entity = engine.createArea(entityId);
                entity.body.setBounds(getBounds());
                break;
        }
    }

    /**
     * Only kind 50 reacts. The direction picks one of four scene sequences through moveCamera.
     */
    public void handleAction(byte dir, byte extra) {
        switch (kind) {
            case 50:
                moveCamera(dir);
                break;
        }
    }

    public void update() {
        // A finished, unready or inactive behavior neither animates nor reacts to the player.
        if (finished || !ready || !active) return;
        advanceFrame();
        handleTrigger();
    }

    /**
     * Kinds 22, 12 and 14 are invisible. Every other kind is drawn the way Actor draws it.
     */
    public void paint(Graphics g) {
        switch (kind) {
            case 22:
            case 12:
            case 14:
                break;
            default:
                super.paint(g);
        }
    }

    private void handleTrigger() {
        Actor player = engine.battle;
        switch (kind) {
            case 50:
                // Snapshot of the state, so that the check after the inner switch uses the state
                // this frame began with.
                byte current = state;
                switch (current) {
                    case 1:
                        if (!player.canAct()) return;
                        if (!enabled) return;
                        // While the player touches the area the trigger fires. Once checkLeave
                        // reports the player gone, playerInside is cleared.
                        if (entity.checkHit(player)) {
                            entity.playerInside = true;
                            engine.runTrigger(targetId);
                        } else {
                            if (entity.checkLeave(player)) {
                                entity.playerInside = false;
                            }
                        }
                        break;
                    case 3:
                        waitFrames(duration);
                        break;
                    case 4:
                        // In state 4 the trigger fires once the animation reaches its last frame,
                        // and the behavior is then done for good.
                        if (scene.isLastFrame()) {
                            engine.runTrigger(targetId);
                            finished = true;
                        }
                        break;
                }
                // States 2 and 3 drive the spawner through process. State 1 only watches the area,
                // and state 4 only waits for the animation.
                if (current != 1) {
                    if (current != 4) process();
                }
                break;
            case 14:
                if (!player.canAct()) return;
                if (!enabled) return;
                // Same entry and leave handling as kind 50, but it raises engine.triggerEvent with
                // param instead of running targetId.
                if (entity.checkHit(player)) {
                    entity.playerInside = true;
                    engine.triggerEvent(param);
                } else {
                    if (entity.checkLeave(player)) {
                        entity.playerInside = false;
                    }
                }
                break;
            case 12:
                // Unlike kinds 14 and 50, this kind has no enabled flag to check.
                if (!player.canAct()) return;
                if (entity.checkHit(player)) {
                    entity.playerInside = true;
                    engine.runTrigger(targetId);
                } else {
                    if (entity.checkLeave(player)) {
                        entity.playerInside = false;
                    }
                }
                break;
        }
    }

    public short getType() {
        return kind;
    }

    /**
     * Maps a 0-based choice onto the stored 1-based offset. With offset 5, n = 2 gives 6.
     */
    protected int adjustIndex(int n) {
        return n + offset - 1;
    }

    /**
     * For kind 50 this starts or resumes the spawner. For other kinds it only reactivates.
     */
    public void reset() {
        switch (kind) {
            case 50:
                // Prevents a second start while the spawner is running.
                if (running) return;
                running = true;
                if (firstRun) {
                    // The first start picks the first slot and enters phase 2, which resets the
                    // counters and spawns at once. A later start continues the current round
                    // through runStep, as long as a slot is selected.
                    cursor = -1;
                    firstRun = false;
                    advanceCursor();
                    setPhase((byte)2);
                } else {
                    if (currentIndex != -1) {
                        runStep();
                    }
                }
                break;
            default:
                active = true;
                break;
        }
    }

    /**
     * The bits are tested like the MIDP Graphics anchors: 4/1/8 give left, half or full tileWidth,
     * and 16/2 or 64/32 give top, half or full tileHeight. Passing 20 gives dx = dy = 0, so shift
     * only passes the points through scaleX and scaleY.
     */
    protected void alignTo(int anchor) {
        int dx = 0;
        int dy = 0;
        if ((anchor & 4) != 0) {
            dx = 0;
        } else if ((anchor & 1) != 0) {
            dx = Actor.tileMap.tileWidth / 2;
        } else if ((anchor & 8) != 0) {
            dx = Actor.tileMap.tileWidth;
        }
        if ((anchor & 16) != 0) {
            dy = 0;
        } else if ((anchor & 2) != 0 || (anchor & 64) != 0) {
            dy = Actor.tileMap.tileHeight / 2;
        } else if ((anchor & 32) != 0) {
            dy = Actor.tileMap.tileHeight;
        }
        shift(dx, dy);
    }

    protected void placeAt(int x, int y) {
        int dx = 0;
        int dy = 0;
        // The relative branch overwrites points in place, so calling it twice converts the points
        // twice. The second corner is pushed out by tileWidth and tileHeight.
        if (usesAbsolute) {
            setPosition(x, y);
        } else {
            dx = (short)Actor.tileMap.tileWidth;
            dy = (short)Actor.tileMap.tileHeight;
            // In relative mode the position is also pushed down by one tileHeight.
            setPosition(Actor.tileMap.scaleX(x), dy + Actor.tileMap.scaleY(y));
            points[0][0] = (short)Actor.tileMap.scaleX(points[0][0]);
            points[0][1] = (short)Actor.tileMap.scaleY(points[0][1]);
            points[1][0] = (short)(dx + Actor.tileMap.scaleX(points[1][0]));
            points[1][1] = (short)(dy + Actor.tileMap.scaleY(points[1][1]));
        }
    }

    /**
     * Example: points (10,20) and (40,60) with tileWidth = tileHeight = 16 and offsets 0 give position
     * (10,20) and area 46x56. Offsets of 2 give (8,18) and 50x60.
     */
    protected void centerOn(int offsetX, int offsetY) {
        int width = Actor.tileMap.tileWidth;
        int height = Actor.tileMap.tileHeight;
        short startX = points[0][0];
        short startY = points[0][1];
        int actualWidth = width + (points[1][0] - startX);
        int actualHeight = height + (points[1][1] - startY);
        int x = startX - offsetX;
        int y = startY - offsetY;
        width = actualWidth + offsetX * 2;
        height = actualHeight + offsetY * 2;
        setPosition(x, y);
        setArea(0, 0, width, height);
    }

    /**
     * Code 1 starts, code 2 stops and code 3 toggles. The result is false when the code changed
     * nothing, such as code 1 while already active. Code 3 always reports true.
     */
    protected boolean handleCommand(int code) {
        boolean used = false;
        switch (code) {
            case 1:
                if (!active) {
                    reset();
                    used = true;
                }
                break;
            case 2:
                if (active) {
                    active = false;
                    used = true;
                }
                break;
            case 3:
                if (active) {
                    active = false;
                } else {
                    reset();
                }
                used = true;
                break;
        }
        return used;
    }

    /**
     * Dispatches on kind. Kind 55 and unknown kinds ignore every code and return false.
     */
    public boolean onCommand(int code) {
        boolean used = false;
        switch (kind) {
            case 50:
                used = runSequenceCommand(code);
                break;
            case 23:
                if (code == 1) {
                    // Uses the value read for kind 23 in readState.
                    GameScreen.getInstance().triggerEvent(value);
                    used = true;
                }
                break;
            case 22:
                used = runIdleCommand(code);
                break;
            case 12:
                used = handleCommand(code);
                break;
            case 14:
                if (code == 1) {
                    engine.triggerEvent(param);
                    used = true;
                }
                break;
        }
        return used;
    }

    /**
     * Does nothing with absolute points. Otherwise it converts every row in place, so each call
     * scales the points again.
     */
    protected void shift(int dx, int dy) {
        if (usesAbsolute) return;
        int index = 0;
        while (index < points.length) {
            short x = (short)Actor.tileMap.scaleX(points[index][0]);
            points[index][0] = (short)(x + dx);
            short y = (short)Actor.tileMap.scaleY(points[index][1]);
            points[index][1] = (short)(y + dy);
            index++;
        }
    }

    protected void snapToAnchor() {
        // anchorIndex must name an existing row.
        setPosition(points[anchorIndex][0], points[anchorIndex][1]);
    }

    /**
     * Each factory only sets kind and variant. readState and enter must still run before use.
     */
    public static Behavior newMover() {
        Behavior b = new Behavior();
        b.kind = 12;
        b.variant = 0;
        return b;
    }

    public static Behavior newIdle() {
        Behavior b = new Behavior();
        b.kind = 22;
        b.variant = 0;
        return b;
    }

    private boolean runIdleCommand(int code) {
        boolean used = false;
        switch (code) {
            case 1:
                // The viewport runs from the first point to the second point, widened by tileWidth
                // and tileHeight.
                int startX = points[0][0];
                int startY = points[0][1];
                int endX = points[1][0] + Actor.tileMap.tileWidth;
                int endY = points[1][1] + Actor.tileMap.tileHeight;
                Actor.tileMap.setBounds(startX, startY, endX, endY);
                used = true;
                break;
            case 2:
                Actor.tileMap.resetBounds();
                used = true;
                break;
        }
        return used;
    }

    public static Behavior newSequence() {
        Behavior b = new Behavior();
        b.kind = 50;
        b.variant = 0;
        return b;
    }

    /**
     * In count mode 1, pending grows by one per tick, up to the combo's count. With a count of 3,
     * pending goes 1, 2, 3 and then stays at 3. elapsed also grows on every tick, so the round
     * length is measured in ticks.
     */
    public void tick() {
        elapsed++;
        if (!isDone()) {
            if (engine.factoryCountModes[typeIndex] == 1) {
                pending = (short)(pending + 1);
                if (pending > engine.comboCounts[currentIndex]) {
                    pending = engine.comboCounts[currentIndex];
                }
            }
        }
        // Counting continues while stopped, but spawning only happens while running.
        if (!running) return;
        runStep();
    }

    /**
     * With no scene, spawns appear at the horizontal middle of the object and at its y. Otherwise
     * they appear at the scene's point 0.
     */
    private void computeCenter() {
        int x = 0;
        int y = 0;
        if (scene == null) {
            int width = Actor.tileMap.tileWidth;
            int height = Actor.tileMap.tileHeight;
            x = this.x + width / 2;
            y = this.y;
            spawnX = x;
            spawnY = y;
        } else {
            int[] center = scene.getPoint(0);
            x = center[0];
            y = center[1];
            spawnX = x;
            spawnY = y;
        }
    }

    private void prepareView() {
        int x = 0;
        int y = 0;
        int width = Actor.tileMap.tileWidth;
        int height = Actor.tileMap.tileHeight;
        // Without a scene, the area extends tileHeight upward from the position.
        int yPos = -height;
        if (scene == null) {
            setArea(x, yPos, width, height);
        } else {
            refresh();
        }
    }

    private void moveCamera(byte dir) {
        // Without a scene there is no sequence to switch.
        if (scene == null) return;
        switch (dir) {
            case 1:
                // Directions 1 to 4 pick sequences offset-1 to offset+2. With offset 3, direction
                // 1 picks sequence 2.
                scene.setSequence(adjustIndex(0));
                break;
            case 2:
                scene.setSequence(adjustIndex(1));
                break;
            case 3:
                scene.setSequence(adjustIndex(2));
                break;
            case 4:
                scene.setSequence(adjustIndex(3));
                break;
        }
    }

    /**
     * changeState 2 goes with starting and 1 with stopping. Code 3 toggles between them.
     */
    private boolean runSequenceCommand(int code) {
        boolean used = false;
        switch (code) {
            case 1:
                if (!running) {
                    reset();
                    changeState((byte)2);
                    used = true;
                }
                break;
            case 2:
                if (running) {
                    stopRunning();
                    changeState((byte)1);
                    used = true;
                }
                break;
            case 3:
                if (running) {
                    stopRunning();
                    changeState((byte)1);
                } else {
                    reset();
                    changeState((byte)2);
                }
                used = true;
                break;
        }
        return used;
    }

    /**
     * Only clears the flag. Phase, cursor and counters are kept, so a later reset resumes where
     * the spawner stopped.
     */
    public void stopRunning() {
        if (!running) return;
        running = false;
    }

    /**
     * Called from handleTrigger in states 2 and 3. It does nothing while stopped.
     */
    public void process() {
        if (running) {
            switch (phase) {
                case 1:
                    // pause between rounds before spawning again
                    timer++;
                    // With a pause of 30, the 30th call after entering phase 1 starts the next
                    // round.
                    if (timer >= engine.factoryPauses[typeIndex]) {
                        timer = 0;
                        setPhase((byte)2);
                    }
                    break;
                case 2:
                    // stepping is only true while beginWait has a spaced spawn in progress.
                    if (stepping) {
                        countDown();
                    }
                    break;
            }
        }
    }

    /**
     * Phase 0 stops the spawner and fires targetId. Phase 2 begins a new round through restart.
     * The new phase is stored even when it equals the old one.
     */
    private void setPhase(byte phase) {
        switch (phase) {
            case 0:
                stopRunning();
                engine.runTrigger(targetId);
                break;
            case 1:
                timer = 0;
                break;
            case 2:
                restart();
                break;
        }
        this.phase = phase;
    }

    /**
     * Returns -1 for any slot outside the factory's range, including the -1 cursor. Otherwise it
     * maps the slot's combo id to its index in comboIds.
     */
    private int lookupSlot(int index) {
        if (index < 0 || index >= engine.factorySlotCounts[typeIndex]) return -1;
        short id = engine.factoryComboIds[typeIndex][index];
        return GameScreen.indexOf(id, engine.comboIds);
    }

    /**
     * Mode 1 always picks the factory's 1-based start slot. Mode 2 wraps around: with 3 slots the
     * cursor goes -1, 0, 1, 2, 0. Mode 3 goes 0, 1, 2 and then -1, which returns false and ends
     * the spawner. Any other mode leaves the cursor unchanged.
     */
    private boolean advanceCursor() {
        if (engine.factoryCursorModes[typeIndex] == 1) {
            cursor = (short)(engine.factoryStartSlots[typeIndex] - 1);
        } else if (engine.factoryCursorModes[typeIndex] == 2) {
            cursor = (short)(cursor + 1);
            cursor = (short)(cursor % engine.factorySlotCounts[typeIndex]);
        } else if (engine.factoryCursorModes[typeIndex] == 3) {
            cursor = (short)(cursor + 1);
            if (cursor >= engine.factorySlotCounts[typeIndex]) {
                cursor = -1;
            }
        }
        currentIndex = lookupSlot(cursor);
        if (currentIndex == -1) return false;
        return true;
    }

    /**
     * Count mode 1 starts with one unit and lets tick add the rest. Mode 2 queues the whole combo
     * at once. Any other mode leaves pending at the 0 set by clearState, so nothing spawns.
     */
    private void initCounters() {
        if (engine.factoryCountModes[typeIndex] == 1) {
            pending = 1;
        } else if (engine.factoryCountModes[typeIndex] == 2) {
            pending = engine.comboCounts[currentIndex];
        }
        processed = 0;
    }

    /**
     * produce(true) makes the first spawn of a round immediate, even when spacing is set.
     */
    private void restart() {
        clearState();
        initCounters();
        produce(true);
    }

    /**
     * The two round-robin indices are reset to -1 so that their first increment gives 0.
     */
    private void clearState() {
        pending = 0;
        processed = 0;
        elapsed = 0;
        stepping = false;
        stepTimer = 0;
        sequenceIndex = -1;
        spawnCount = -1;
    }

    /**
     * When a round ends, a next slot means pausing in phase 1 and no slot means ending in phase 0.
     * Otherwise any pending units are spawned.
     */
    private void runStep() {
        if (isDone()) {
            if (advanceCursor()) {
                setPhase((byte)1);
            } else {
                setPhase((byte)0);
            }
        } else {
            produce(false);
        }
    }

    private void produce(boolean immediate) {
        if (pending <= 0) return;
        // A spacing of 0 or less spawns every pending item now. Otherwise one item is spawned
        // every comboIntervals frames through countDown.
        if (engine.comboIntervals[currentIndex] <= 0) {
            spawnAll();
        } else {
            beginWait(immediate);
        }
    }

    private void spawnAll() {
        // produce only calls this when pending is positive, so the loop runs at least once.
        while (pending > 0) {
            spawnOne();
            pending--;
            processed++;
        }
        stepping = false;
    }

    private void beginWait(boolean immediate) {
        // An active countdown keeps its timer, so repeated produce calls from tick do not restart
        // the spacing.
        if (!stepping) {
            stepTimer = 0;
            stepping = true;
        }
        if (immediate) {
            // Presetting the timer makes the next countDown spawn at once. With comboIntervals 5 the
            // spawns fall on the first call and then every 5th.
            stepTimer = engine.comboIntervals[currentIndex];
        }
    }

    private void countDown() {
        // In count mode 1, tick can raise pending again after it reaches 0, and produce then
        // restarts the countdown.
        if (pending > 0) {
            stepTimer++;
            if (stepTimer >= engine.comboIntervals[currentIndex]) {
                stepTimer = 0;
                spawnOne();
                pending--;
                processed++;
            }
        }
        if (pending <= 0) {
            stepping = false;
        }
    }

    private void spawnOne() {
        int x = 0;
        int y = 0;
        byte dir = 3;
        // With no spawn points, every unit appears at the spot computeCenter chose, facing the
        // factory's direction. Otherwise the points are used in turn: with 3 points the order is
        // 0, 1, 2, 0.
        if (engine.factoryPointCounts[typeIndex] <= 0) {
            x = spawnX;
            y = spawnY;
            dir = engine.factoryDirs[typeIndex];
        } else {
            sequenceIndex = (short)(sequenceIndex + 1);
            sequenceIndex = (short)(sequenceIndex % engine.factoryPointCounts[typeIndex]);
            x = engine.factoryPointX[typeIndex][sequenceIndex];
            y = engine.factoryPointY[typeIndex][sequenceIndex];
            dir = engine.factoryPointDirs[typeIndex][sequenceIndex];
        }
        spawnCount = (short)(spawnCount + 1);
        // Unit types cycle through the combo's list. Each spawned unit reports back to this
        // behavior as its listener.
        spawnCount = (short)(spawnCount % engine.comboCounts[currentIndex]);
        short unitType = engine.comboUnitTypes[currentIndex][spawnCount];
        engine.spawnUnit(unitType, x, y, dir).setListener(this);
    }

    private boolean isDone() {
        // A round ends when the ticks since clearState reach the current combo's unit count.
        return elapsed >= engine.comboCounts[currentIndex];
    }

    public static Behavior newTrigger() {
        Behavior b = new Behavior();
        b.kind = 14;
        b.variant = 0;
        return b;
    }

    public static Behavior newEvent() {
        Behavior b = new Behavior();
        b.kind = 55;
        b.variant = 0;
        return b;
    }

    public static Behavior newValueSetter() {
        Behavior b = new Behavior();
        b.kind = 23;
        b.variant = 0;
        return b;
    }
}
