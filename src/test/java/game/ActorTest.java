package game;

import static org.junit.Assert.*;

import app.Frames;
import app.GameCanvas;
import app.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The actors as GameScreen joins them: the player, an enemy, a pick-up and a type-14 area on a 640 px wide map. */
public class ActorTest {
	private static Keys keys;
	private static Image image;
	private static Frames frames;
	private static GameScreen screen;
	private BattleState player;

	/** A canvas only to hold keys down for a frame, as the platform's key events do. */
	static final class Keys extends GameCanvas {
		private final Graphics g = Image.createImage(1, 1).getGraphics();

		void frame(long held) {
			keyState = held;
			pressedEvents = held;
			paint(g);
		}

		protected void start() {
		}

		protected void stop() {
		}

		protected void render(Graphics g) {
		}
	}

	/** Big-endian data: Integer = short, Byte = byte, Boolean = boolean, Long = int. */
	private static DataInputStream in(Object[] values) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; i++) {
			final Object v = values[i];
			if (v instanceof Integer)
				out.writeShort(((Integer) v).intValue());
			else if (v instanceof Byte)
				out.writeByte(((Byte) v).intValue());
			else if (v instanceof Boolean)
				out.writeBoolean(((Boolean) v).booleanValue());
			else
				out.writeInt(((Long) v).intValue());
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@BeforeClass
	public static void device() throws Exception {
		TestDevice.setUp();
		keys = new Keys();
		BattleState.loadKeys();
		image = Image.createImage(16, 32);
		// One 16 x 32 region; frame 0 has bounds only, frame 1 also has box 0 (the attack box) in
		// front; 11 sequences of frames 0 and 1.
		final int[] data = { 1, 0, 0, 16, 32, 2, 14, 0, 1, 0, 1, -8, -32, 16, 32, 0, -8, -32, 0, 0, -16, 18, 1, 1, 1, 1, -8,
				-32, 16, 32, 0, -8, -32, 0, 0, -28, 28, 16, 0, -16, 11 };
		final Object[] sprite = new Object[data.length + 11 * 7];
		for (int i = 0; i < data.length; i++)
			sprite[i] = new Integer(data[i]);
		for (int s = 0; s < 11; s++) {
			final int[] seq = { 6, s, 2, 0, 0, 0, 1 };
			for (int j = 0; j < 7; j++)
				sprite[data.length + s * 7 + j] = new Integer(seq[j]);
		}
		final DataInputStream sprites = in(sprite);
		final byte[] b = new byte[sprites.available()];
		sprites.readFully(b);
		frames = new Frames(b);
		screen = GameScreen.getInstance();
		for (int i = 0; i < 3; i++) {
			GameScreen.effectImages[i] = image;
			GameScreen.effectSprites[i] = frames;
		}
		screen.itemImages[0] = image;
		screen.itemSprites[0] = frames;
		// Enemy type 1: attack 2, hp 30, no label, drop group 7, patrol half-range 2 tiles.
		screen.unitTypeIds = new int[] { 1 };
		screen.unitRuleIndexes = new int[] { 0 };
		screen.unitAttacks = new short[] { 2 };
		screen.unitMaxHps = new short[] { 30 };
		screen.unitLabels = new short[] { -1 };
		screen.unitDropGroups = new int[] { 7 };
		screen.unitPatrolRanges = new short[] { 32 };
		screen.unitDashRanges = new short[] { 0 };
		screen.unitDeathTriggers = new short[] { 0 };
		screen.groupIds = new int[] { 7 };
		screen.groupCounts = new short[] { 1 };
		screen.groupItems = new int[][] { { 103466 } };
		screen.groupWeights = new short[][] { { 100 } };
		// Item 103465: type 3 (hp +5), 103466: type 5 (charge +5), both image slot 1.
		screen.recordIds = new int[] { 103465, 103466 };
		screen.recordTypes = new short[] { 3, 5 };
		screen.recordSlots = new short[] { 1, 1 };
		screen.recordSequences = new short[] { 0, 0 };
		screen.recordStates = new short[] { 0, 0 };
		screen.recordData = new int[][] { { 5 }, { 5 } };
	}

	/** The player read from the scene data and placed at its default spawn node (id 1, x 100, facing right). */
	@Before
	public void scene() throws Exception {
		Actor.tileMap = new TileMap(16, 16);
		Actor.tileMap.setBounds(0, 0, 640, 320);
		screen.mapX = screen.mapY = 0;
		screen.characters.removeAllElements();
		screen.activeEffects.removeAllElements();
		screen.stageConditions.removeAllElements();
		screen.objects.removeAllElements();
		GameScreen.effects.removeAllElements();
		final Behavior node = Behavior.newEvent();
		node.readState(in(new Object[] { new Integer(1), new Integer(0), new Integer(100), new Integer(304), new Byte((byte) 4) }));
		screen.objects.addElement(node);
		player = screen.battle = new BattleState();
		player.readState(in(new Object[] { Boolean.TRUE, new Byte((byte) 1) }));
		player.load(image, frames);
		GameScreen.savedHp = 20;
		GameScreen.lastEventId = -1;
		player.prepare();
		player.refresh();
		keys.frame(0);
	}

	private void tick(long held, int n) {
		for (int i = 0; i < n; i++) {
			keys.frame(held);
			player.update();
		}
	}

	/** An enemy of type 1 read from the scene data and set up as refreshBattleUnits does. */
	private Unit unit(int x, int dir) throws Exception {
		final Unit u = new Unit();
		u.readState(in(new Object[] { new Integer(1), new Integer(0), new Integer(x), new Integer(304), new Byte((byte) dir) }));
		u.unitIndex = GameScreen.indexOf(u.typeId, screen.unitTypeIds);
		u.load(image, frames);
		u.reset();
		u.refresh();
		screen.characters.addElement(u);
		return u;
	}

	@Test
	public void playerWalksAndStopsAtTheMapEdge() {
		tick(BattleState.keyLeft, 15);
		assertEquals(0, player.x);
		assertEquals(2, player.state);
		assertEquals(3, player.facing);
		assertTrue(player.moveBy(-1));
		tick(BattleState.keyRight, 2);
		assertEquals(20, player.x);
		assertEquals(4, player.facing);
		tick(0, 1);
		assertEquals(1, player.state);
	}

	/** The highest state reached in 7 frames with fire pressed at first, and held throughout when hold. */
	private int topStage(boolean hold) {
		int top = 0;
		for (int i = 0; i < 7; i++) {
			tick(i == 0 || hold ? BattleState.keyFire : 0, 1);
			top = Math.max(top, player.state);
		}
		return top;
	}

	@Test
	public void comboChainsOnlyWithHitsAndPresses() throws Exception {
		final Unit enemy = unit(112, 3);
		assertEquals(16, topStage(true));
		assertEquals(1, player.state);
		final int hp = enemy.hp;
		assertTrue(hp <= 30 - 11 && hp >= 30 - 20);
		assertEquals(24, enemy.state);
		// A hit without a second press ends the combo after the first stage.
		assertEquals(14, topStage(false));
		assertTrue(enemy.hp < hp);
		// Presses without a hit do too.
		enemy.setPosition(300, 304);
		assertEquals(14, topStage(true));
	}

	@Test
	public void enemyPatrolsChasesAttacksDiesAndDrops() throws Exception {
		final Unit enemy = unit(400, 3);
		int min = 400, max = 400, facings = 0;
		for (int i = 0; i < 60; i++) {
			Actor.updateAll(screen.characters);
			min = Math.min(min, enemy.x);
			max = Math.max(max, enemy.x);
			facings |= 1 << enemy.facing;
		}
		assertTrue(min >= 364 && max <= 436 && max - min >= 32);
		assertEquals(0x18, facings);
		// Within 70 px it turns to the player, closes in and hits.
		final int from = enemy.x;
		player.setPosition(from - 60, 304);
		player.refresh();
		for (int i = 0; i < 60 && player.hp == 20; i++)
			Actor.updateAll(screen.characters);
		assertTrue(player.hp < 20);
		assertEquals(3, enemy.facing);
		assertTrue(enemy.x < from);
		// Dying runs 24, 25 (the drop of group 7's item) and 27, which waits 15 frames before the enemy leaves the list.
		assertTrue(Actor.hitsRect(player, enemy.getBounds(), 100, true));
		int lying = 0;
		for (int i = 0; i < 40; i++) {
			Actor.updateAll(screen.characters);
			Actor.flushRemoved();
			lying += enemy.state == 27 && !enemy.finished ? 1 : 0;
		}
		assertTrue(enemy.finished);
		assertTrue(lying >= 10);
		assertEquals(0, screen.characters.size());
		assertEquals(1, screen.activeEffects.size());
		assertEquals(1, ((Effect) screen.activeEffects.elementAt(0)).resourceIndex);
	}

	@Test
	public void pickUpAppliesItsEffectOnContact() throws Exception {
		final Effect item = Effect.create();
		item.readState(in(new Object[] { new Integer(1), new Long(103465), new Integer(300), new Integer(304), new Integer(0),
				new Integer(0), new Integer(0) }));
		screen.activeEffects.addElement(item);
		item.load(screen.itemImages[0], screen.itemSprites[0]);
		item.begin();
		player.hp = 10;
		Actor.updateAll(screen.activeEffects);
		assertEquals(10, player.hp);
		player.setPosition(296, 304);
		player.refresh();
		Actor.updateAll(screen.activeEffects);
		Actor.flushRemoved();
		assertEquals(15, player.hp);
		assertEquals(0, screen.activeEffects.size());
	}

	@Test
	public void areaFiresOncePerEntry() throws Exception {
		// Kind 14, id 2, tiles (20, 17) to (21, 18), enabled, leads to node 1 on this map (1, 2).
		final Behavior area = Behavior.newTrigger();
		area.readState(in(new Object[] { new Integer(2), new Integer(0), new Integer(0), Boolean.FALSE, new Integer(1), Boolean.TRUE,
				new Integer(2), new Integer(2), new Integer(20), new Integer(17), new Integer(2), new Integer(21), new Integer(18),
				new Integer(0), Boolean.TRUE, new Byte((byte) 1), new Byte((byte) 2), new Integer(1), new Integer(0) }));
		screen.stageConditions.addElement(area);
		area.enter();
		screen.mapX = 1;
		screen.mapY = 2;
		// Firing moves the player to node 1 (x 100); it is put back inside once without firing again.
		final int[] at = { 200, 336, 336, 200, 336 };
		final boolean[] fired = { false, true, false, false, true };
		for (int i = 0; i < at.length; i++) {
			player.setPosition(at[i], 304);
			player.refresh();
			Actor.updateAll(screen.stageConditions);
			assertEquals("step " + i, fired[i], player.x == 100);
		}
	}
	@Test
	public void triggerCommandsItsTargetsThenRunsItsScript() throws Exception {
		// Kind 22, id 4, tiles (2, 0) to (9, 19); trigger 5 sends it command 1 (lock the map there) and runs script 0 (empty).
		final Behavior rule = Behavior.newIdle();
		rule.readState(in(new Object[] { new Integer(4), new Integer(0), new Integer(0), Boolean.FALSE, new Integer(1), Boolean.TRUE,
				new Integer(2), new Integer(2), new Integer(2), new Integer(0), new Integer(2), new Integer(9), new Integer(19),
				new Integer(0) }));
		rule.enter();
		screen.stageRules.removeAllElements();
		screen.stageRules.addElement(rule);
		screen.readScripts(in(new Object[] { new Integer(1), new Integer(0), new Integer(0), new Integer(0) }));
		final Trigger trigger = new Trigger();
		trigger.readState(in(new Object[] { new Integer(5), new Integer(0), new Integer(1), new Integer(22), new Integer(4), new Integer(1) }));
		screen.triggers.removeAllElements();
		screen.triggers.addElement(trigger);
		assertTrue(screen.runTrigger(5));
		assertTrue(player.moveBy(-200));
		assertEquals(32, player.x);
		assertTrue(player.moveBy(200));
		assertEquals(160, player.x);
	}
}
