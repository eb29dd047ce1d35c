package game;

import static game.TestDevice.*;
import static org.junit.Assert.*;

import app.Frames;
import app.GraphicsUtil;
import app.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource packages (tools/MakeData.java), read by the game's loaders and played through MainGameCanvas. */
public class GameDataTest {
	private static final int LEFT = '4', RIGHT = '6', OK = '5', SKILL = '0';
	private final GameScreen screen = GameScreen.getInstance();

	@BeforeClass
	public static void device() {
		TestDevice.setUp();
	}

	/** A fresh MIDlet without a save on the main menu: its loading has read /r15 and /r1. */
	@Before
	public void toMainMenu() throws Exception {
		GameScreen.deleteSave();
		GameScreen.needReload = false;
		// No scene of an earlier MIDlet in this VM.
		screen.clearScene(true);
		assertEquals(5, startMidlet().getState());
	}

	/** Walks with the key towards x until it is reached, the walk is blocked, a message opens or play stops. */
	private void walk(int code, int x) throws Exception {
		for (int i = 0; i < 200 && screen.isPlaying() && !screen.isPopupOpen(); i++) {
			int from = screen.battle.x;
			if (code == RIGHT ? from >= x : from <= x)
				return;
			key(code);
			if (screen.battle.x == from)
				return;
		}
	}

	/** Presses OK until the open message closes; returns the presses taken. */
	private int read() throws Exception {
		assertTrue(screen.isPopupOpen());
		int n = 0;
		for (; n < 20 && screen.isPopupOpen(); n++)
			key(OK);
		assertFalse(screen.isPopupOpen());
		return n;
	}

	@Test
	public void everyEntryLoadsThroughTheGamesReaders() throws Exception {
		// The loaders print what they fail to read (a short entry, a missing one) and go on, so nothing may be printed.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed));
		try {
			startMidlet();
			// Each map with its scene, stage, events and messages, through GameScreen's load steps.
			int[][] counts = { { 640, 1, 1, 1, 1, 1, 0 }, { 384, 0, 0, 1, 0, 1, 0 } };
			// An area left from an earlier map is not kept.
			screen.areas.addElement(new Character());
			for (int y = 1; y <= 2; y++) {
				screen.enterArea(1, y);
				for (int i = 0; i < 20; i++)
					screen.update();
				assertEquals(100, screen.loadPercent);
				assertArrayEquals(counts[y - 1], new int[] { screen.tileMap.pixelWidth, screen.characters.size(),
						screen.activeEffects.size(), screen.stageEvents.size() * screen.triggers.size(), screen.stageConditions.size(),
						screen.objects.size(), screen.areas.size() });
			}
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
		// The tables, read at the loading screen: one enemy (slot 8, attack 2, hp 6, drop group 1), two items.
		assertArrayEquals(new int[] { 1 }, screen.unitTypeIds);
		assertArrayEquals(new short[] { 8 }, screen.ruleSpriteSlots);
		assertEquals(6, screen.unitMaxHps[0]);
		assertEquals(1, screen.unitDropGroups[0]);
		assertArrayEquals(new int[] { 103465, 103466 }, screen.recordIds);
		assertArrayEquals(new int[] { 103465 }, screen.groupItems[0]);
		assertEquals(0, screen.comboIds.length + screen.factoryIds.length);
		assertNotNull(MainGameCanvas.menuSprites);
		assertNotNull(screen.topIcon);
		assertTrue(screen.loadMessage(1));
		// Logos and every sprite: each sequence names frames that exist, and every frame draws inside its image.
		for (int i = 1; i <= 4; i++)
			assertNotNull(image("/r0", "logo" + i));
		String[] sprites = { "/r1 menu 1", "/r1 ui12 1", "/r1 ui24 1", "/r1 mainMenuBg 1", "/r2 bg 1", "/r6 player1 11",
				"/r7 emy8 6", "/r9 t1 2", "/r10 e1 1", "/r10 e2 1", "/r10 e3 1", "/r10 p1 1", "/r10 p2 1", "/r10 p3 1" };
		for (int i = 0; i < sprites.length; i++) {
			String[] s = sprites[i].split(" ");
			Frames frames = new Frames(GraphicsUtil.openArchive(s[0], false).readEntry(s[1] + ".sprite"));
			assertTrue(s[1], frames.sequenceCount >= Integer.parseInt(s[2]));
			for (int q = 0; q < frames.sequenceCount; q++)
				for (int f = 0; f < frames.sequences[q][1]; f++)
					assertTrue(s[1], frames.sequences[q][4 + f] < frames.frames.length);
			Sprite sprite = new Sprite(image(s[0], s[1]), frames);
			for (int f = 0; f < frames.frames.length; f++)
				for (int state = 0; state < 8; state++)
					sprite.paintFrame(g, f, state, 64, 80);
		}
	}

	private static Image image(String pkg, String name) {
		return GraphicsUtil.createImage(GraphicsUtil.openArchive(pkg, false).readEntry(name + ".png"));
	}

	@Test
	public void newGamePlaysThroughTheDoorToTheEnding() throws Exception {
		key(OK);
		assertEquals(1, screen.mapX * screen.mapY);
		untilPlaying();
		BattleState player = screen.battle;
		assertEquals(32, player.x);
		// The rune (r9/t1, 0x8040C0) is drawn on tile 5.
		frames(1);
		int[] column = new int[160];
		frame.getRGB(column, 0, 1, 88, 0, 1, 160);
		int rune = 0;
		for (int y = 0; y < 160; y++)
			rune += column[y] == 0xFF8040C0 ? 1 : 0;
		assertEquals(16, rune);
		// The map's edge stops the walk.
		walk(LEFT, -100);
		assertEquals(0, player.x);
		// The rune's area at tiles 5 and 6 opens a message of two pages; play waits while it is open.
		walk(RIGHT, 200);
		assertTrue(player.x < 200 && read() >= 2);
		// The enemy patrols, then chases the player standing near it and hits until the player dies.
		Unit enemy = (Unit) screen.characters.elementAt(0);
		int patrolX = enemy.x;
		frames(10);
		assertTrue(enemy.x != patrolX);
		walk(RIGHT, enemy.x - 60);
		for (int i = 0; i < 600 && !player.finished; i++)
			frames(1);
		assertTrue(player.finished);
		assertFalse(screen.isPlaying());
		// "是否继续游戏？": OK loads the map again from the save.
		key(OK);
		untilPlaying();
		player = screen.battle;
		assertEquals(20, player.hp);
		walk(RIGHT, 200);
		read();
		enemy = (Unit) screen.characters.elementAt(0);
		walk(RIGHT, enemy.x - 60);
		for (int i = 0; i < 300 && player.hp == 20; i++)
			frames(1);
		// Hit back until it dies; it drops the healing item, which the player picks up.
		for (int i = 0; i < 300 && enemy.hp > 0; i++)
			key(OK);
		int hp = player.hp;
		frames(5);
		assertEquals(2, screen.activeEffects.size());
		walk(RIGHT, enemy.x + 20);
		assertEquals(Math.min(20, hp + 5), player.hp);
		// The skill, then its cooldown message.
		key(SKILL);
		assertEquals(7, player.state);
		for (int i = 0; i < 20 && (player.state != 1 || GameScreen.effects.size() > 0); i++)
			frames(1);
		key(SKILL);
		assertEquals(1, player.state);
		assertEquals(1, GameScreen.effects.size());
		// The door at tile 38 leads to map 1_2, which is saved.
		walk(RIGHT, 640);
		assertEquals(0, screen.activeEffects.size());
		for (int i = 0; i < 100 && screen.mapY != 2; i++)
			frames(1);
		untilPlaying();
		assertEquals(32, screen.battle.x);
		GameScreen.loadSave();
		assertEquals(2, GameScreen.lastMapY);
		// After a restart of the game, the main menu continues in the saved map.
		startMidlet();
		key(OK);
		untilPlaying();
		assertEquals(2, screen.mapY);
		// The rune near the right end of the last map opens the last message, then the ending scroll wipes the save.
		walk(RIGHT, 384);
		read();
		MainGameCanvas canvas = MainGameCanvas.getInstance();
		frames(60);
		assertEquals(20, canvas.getState());
		key(OK);
		assertEquals(4, canvas.getState());
		frames(21);
		assertEquals(5, canvas.getState());
		GameScreen.loadSave();
		assertFalse(GameScreen.needReload);
		// "Continue" now says there is no game to continue.
		key(RIGHT);
		key(OK);
		assertEquals(31, canvas.getState());
	}
}
