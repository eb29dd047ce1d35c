import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packages: src/main/resources/rN/ holds the entries of package "/rN"
 * as plain files. Run from the repository root: java tools/MakeData.java
 *
 * Every stream is big-endian (DataOutputStream); the layouts follow the readers in the game
 * (app.Frames, app.TileMap, GameScreen, BattleState, Unit, Effect, Behavior, Trigger). The art is
 * blank single-colour rectangles.
 */
public class MakeData {

	static final File ROOT = new File("src/main/resources");

	// Feet y of every actor on the ground row (row 19 of a 20-row map)
	static final int GROUND = 304;

	public static void main(String[] args) throws IOException {
		logos();
		menus();
		background();
		maps();
		player();
		enemy();
		tileSprites();
		effectsAndItems();
		tables();
	}

	// ---------------- /r0 logos (GameScreen.loadNextLogo, MainGameCanvas.loadLogo, PromoScreen) ----------------

	static void logos() throws IOException {
		final int[] colors = { 0xC0C0C0, 0x4080FF, 0xFF8040, 0xFFD040 };
		for (int i = 0; i < 4; i++)
			png("r0", "logo" + (i + 1), 64, 32, colors[i]);
		png("r0", "last", 64, 32, 0x808080);
	}

	// ---------------- /r1 menu sprites (MainGameCanvas step 55 and loadImages) ----------------

	static void menus() throws IOException {
		// menu: one label frame per menu code 0..8, drawn centred; the labels differ in width
		Spr s = new Spr();
		for (int i = 0; i < 9; i++) {
			final int w = 16 + 4 * i;
			s.frame(box(-w / 2, -6, w, 12), part(s.region(0, 0, w, 12), -w / 2, -6, 0));
		}
		s.seq(0);
		s.save("r1", "menu", 48, 12, 0xE0C060);

		centred("r1", "ui12", 96, 24, 0xB03020); // title
		centred("r1", "ui24", 6, 8, 0xFFFF00); // right arrow; drawn mirrored for left
		png("r1", "uif10", 12, 16, 0x30A0FF); // loaded and dropped
		png("r1", "ui48", 12, 16, 0x30A0FF); // top bar charge icon
		png("r1", "ui49", 24, 10, 0x808080); // menu soft key icon
		png("r1", "ui50", 8, 8, 0x808080);

		// main menu background: origin at the bottom centre, drawn at (halfWidth, screenHeight)
		s = new Spr();
		s.frame(box(-64, -160, 128, 160), part(s.region(0, 0, 128, 160), -64, -160, 0));
		s.seq(0);
		s.save("r1", "mainMenuBg", 128, 160, 0x203050);
	}

	// ---------------- /r2 scrolling background (GameScreen.loadBackground) ----------------

	static void background() throws IOException {
		// Drawn at y = screenHeight - 32; the bounds width is the tiling step
		final Spr s = new Spr();
		s.frame(box(0, -128, 64, 160), part(s.region(0, 0, 64, 160), 0, -128, 0));
		s.seq(0);
		s.save("r2", "bg", 64, 160, 0x102040);
	}

	// ---------------- /r5 maps, scenes, stages, scripts, messages ----------------

	static void maps() throws IOException {
		png("r5", "tiles", 16, 16, 0x806040);

		// m1.map: 40 x 20 tiles, ground on row 19, a door frame around tiles (38, 17..18)
		final short[][] m1 = ground(40);
		for (int y = 15; y < 19; y++)
			m1[y][37] = m1[y][39] = 0x0100;
		m1[15][38] = 0x0100;
		tileMap("m1", m1);
		tileMap("m2", ground(24));

		// Map 1_1 (GameScreen.readSceneData)
		new Out().u("tiles.png", "m1.map") // tile set, map
				.s(1).u("msg1_1").s(1).u("s1_1").s(1).u("ev1_1") // message script, stage, events
				.z(true).b(1).s(0).z(false) // default spawn node 1; two unused fields
				.s(1).s(1, 0, 320, GROUND).b(3) // units: type 1, range 0, x, y, facing left
				.s(1).s(1).i(103466).s(480, GROUND, 4, 0, 0) // pick-ups: id, record, x, y, dir, unused, no trigger
				.save("r5", "m1_1.gdf");

		// Stage 1_1: trigger 1 runs script 0; spawn node 1; tile sprite 1; the door (kind 14, id 2)
		// at tiles (38, 17..18) to map (1, 2), node 1; a rune (kind 50, id 3, sprite t1) on tile
		// (5, 18) whose area, tiles 5..6, calls trigger 1
		Out st = new Out().s(1).s(1, 0, 0) // triggers: id, script index, no target commands
				.s(0) // areas
				.s(1).s(1, 0, 32, GROUND).b(4) // nodes: id, target, x, y, dir
				.s(1).s(1) // tile sprite ids
				.s(0); // items
		common(st.s(1).s(14), 2, 38, 17, 38, 18).z(true).b(1).b(2).s(1, 0); // conditions
		st.s(0, 0); // rules, triggers
		// events: no factory, tile (5, 18), entity 0, enabled, sprite 1, target trigger 1
		common(st.s(1).s(50), 3, 5, 17, 6, 18).s(0, 5, 18, 0).z(true).s(1, 1).save("r5", "s1_1");

		// Script 0 = event 1: message 1
		new Out().s(1).s(0, 1).s(1).z(false).s(1).i(1).s(5).s(1).i(1).save("r5", "ev1_1");
		new Out().s(1).s(1, 2).u("圣殿遭妖女侵袭，/殿中守卫尽失。/少侠须速速前往/殿外通道。",
				"按5键攻击，连按/可出连招；0键施放/必杀技；8键防御。/右方石门通往殿外。")
				.save("r5", "msg1_1");

		// Map 1_2, the last: messages, stage and events; default spawn node 1; no units, no pick-ups
		new Out().u("tiles.png", "m2.map").s(1).u("msg1_2").s(1).u("s1_2").s(1).u("ev1_2")
				.z(true).b(1).s(0).z(false).s(0, 0).save("r5", "m1_2.gdf");

		// Stage 1_2: trigger 1 runs script 0; spawn node 1; tile sprite 1; a rune (kind 50, id 3)
		// on tile (20, 18) near the right end whose area, tiles 20..21, calls trigger 1
		st = new Out().s(1).s(1, 0, 0).s(0).s(1).s(1, 0, 32, GROUND).b(4).s(1).s(1).s(0, 0, 0, 0);
		common(st.s(1).s(50), 3, 20, 17, 21, 18).s(0, 20, 18, 0).z(true).s(1, 1).save("r5", "s1_2");

		// Script 0: event 1, message 1; then event 2, command 36 with flag 1, the ending
		new Out().s(1).s(0, 2).s(1).z(false).s(2).z(false)
				.s(2).i(1).s(5).s(1).i(1).i(2).s(36).s(1).i(1).save("r5", "ev1_2");
		new Out().s(1).s(1, 1).u("妖女已遁，圣殿/重归安宁。少侠/功德圆满。").save("r5", "msg1_2");
	}

	// Behavior common block: id, layer 0, offset 1 (state n shows sequence n - 1), tile
	// coordinates, index 0, ready, the two corner tiles, anchor 0
	static Out common(Out o, int id, int x0, int y0, int x1, int y1) throws IOException {
		return o.s(id, 0, 1).z(false).s(0).z(true).s(2).s(2, x0, y0).s(2, x1, y1).s(0);
	}

	// A map of w x 20 tiles with tile 1 on the bottom row, indexed [row][column]
	static short[][] ground(int w) {
		final short[][] m = new short[20][w];
		for (int x = 0; x < w; x++)
			m[19][x] = 0x0100;
		return m;
	}

	// TileMap.loadMap: name, rows down, tiles across, 1 level, cells row by row
	static void tileMap(String name, short[][] m) throws IOException {
		final Out o = new Out().u(name).i(m.length).i(m[0].length).i(1);
		for (short[] row : m)
			for (short cell : row)
				o.s(cell);
		o.save("r5", name + ".map");
	}

	// ---------------- /r6 player (sequences by BattleState.handleAction) ----------------

	static void player() throws IOException {
		final Spr s = new Spr();
		final int body = s.region(0, 0, 16, 32), blade = s.region(0, 0, 14, 4);
		final int[] bounds = box(-8, -32, 16, 32);
		final int stand = s.frame(bounds, part(body, -8, -32, 0));
		final int strike = s.frame(bounds, parts(part(body, -8, -32, 0), part(blade, 8, -22, 0)), box(0, -28, 28, 16), null);
		final int lying = s.frame(box(-16, -16, 32, 16), part(body, -16, -16, 5));
		final int skill = s.frame(bounds, parts(part(body, -8, -32, 0), part(blade, 8, -22, 0), part(blade, -22, -22, 0)),
				box(-40, -32, 80, 32), null);
		final int guard = s.frame(bounds, parts(part(body, -8, -32, 0), part(blade, 8, -30, 5)), null, null);
		s.seq(stand); // 0 idle
		s.seq(stand); // 1 walk
		s.seq(stand); // 2 hurt
		s.seq(stand, lying); // 3 dying
		s.seq(lying); // 4 dead
		for (int i = 0; i < 3; i++)
			s.seq(stand, strike); // 5, 6, 7 combo
		s.seq(skill, skill, skill, skill); // 8 skill
		s.seq(stand); // 9
		s.seq(guard); // 10 guard
		s.save("r6", "player1", 16, 32, 0x30C030);
	}

	// ---------------- /r7 enemy graphics (slot 8; sequences by Unit.handleAction) ----------------

	static void enemy() throws IOException {
		final Spr s = new Spr();
		final int body = s.region(0, 0, 16, 24), claw = s.region(0, 0, 12, 4);
		final int[] bounds = box(-8, -24, 16, 24);
		final int stand = s.frame(bounds, part(body, -8, -24, 0));
		final int strike = s.frame(bounds, parts(part(body, -8, -24, 0), part(claw, 8, -16, 0)), box(0, -20, 24, 12), null);
		final int lying = s.frame(box(-12, -16, 24, 16), part(body, -12, -16, 5));
		s.seq(stand); // 0 idle
		s.seq(stand); // 1 walk
		s.seq(stand); // 2 hurt
		s.seq(stand, lying); // 3 dying
		s.seq(lying); // 4 dead
		s.seq(stand, strike); // 5 attack
		s.save("r7", "emy8", 16, 24, 0xD03030);
	}

	// ---------------- /r9 behaviour sprites (kind 50: sequence offset-1 in state 1, point 0) ----------------

	static void tileSprites() throws IOException {
		final Spr s = new Spr();
		s.frame(box(0, -16, 16, 16), parts(part(s.region(0, 0, 16, 16), 0, -16, 0)), null, new int[] { 8, -8 });
		s.seq(0);
		s.seq(0);
		s.save("r9", "t1", 16, 16, 0x8040C0);
	}

	// ---------------- /r10 effects e1..e3 (kinds 34, 35, 47) and item graphics p1..p3 ----------------

	static void effectsAndItems() throws IOException {
		final int[] colors = { 0xFFFFFF, 0xFFA000, 0xFF4000 };
		for (int i = 0; i < 3; i++) {
			final Spr s = new Spr();
			s.frame(box(-4, -4, 8, 8), part(s.region(0, 0, 8, 8), -4, -4, 0));
			s.frame(box(-2, -2, 4, 4), part(s.region(0, 0, 4, 4), -2, -2, 0));
			s.seq(0, 1);
			s.save("r10", "e" + (i + 1), 8, 8, colors[i]);
		}
		final int[] items = { 0xFF60C0, 0x40E0FF, 0xFFFF40 };
		for (int i = 0; i < 3; i++) {
			final Spr s = new Spr();
			s.frame(box(-6, -12, 12, 12), part(s.region(0, 0, 12, 12), -6, -12, 0));
			s.seq(0);
			s.save("r10", "p" + (i + 1), 12, 12, items[i]);
		}
	}

	// ---------------- /r15 tables (MainGameCanvas steps 35, 45, 50) ----------------

	static void tables() throws IOException {
		// enemyType: rule 1 uses image slot 8 and sprite slot 8 (emy8)
		new Out().s(1).i(1).s(8, 8).save("r15", "enemyType.std");
		// enemyData: type 1, rule 1, attack 2, hp 6, label 0, drop group 1, patrol 2 tiles, no
		// dash, no trigger on death
		new Out().s(1).s(1).i(1).s(2, 6, 0).i(1).s(2, 0, 0).save("r15", "enemyData.std");
		new Out().s(0).save("r15", "enemyGroup.std");
		new Out().s(0).save("r15", "enemyFactory.std");
		// propType: 103465 heals 5 (p1; every drop), 103466 adds 5 charge (p2)
		new Out().s(2).i(103465).u("回春丹").s(3, 1, 1, 1).u("").s(1).i(5)
				.i(103466).u("灵石").s(5, 2, 1, 1).u("").s(1).i(5).save("r15", "propType.std");
		// package: drop group 1 always gives 103465
		new Out().s(1).i(1).s(1).i(103465).s(100).save("r15", "package.std");
	}

	// ---------------- Helpers ----------------

	static int[] box(int x, int y, int w, int h) {
		return new int[] { x, y, w, h };
	}

	// One frame part: region, dx, dy, transform
	static int[] part(int region, int dx, int dy, int trans) {
		return new int[] { region, dx, dy, trans };
	}

	static int[][] parts(int[]... p) {
		return p;
	}

	// A sprite with one centred frame filling the image
	static void centred(String pkg, String name, int w, int h, int color) throws IOException {
		final Spr s = new Spr();
		s.frame(box(-w / 2, -h / 2, w, h), part(s.region(0, 0, w, h), -w / 2, -h / 2, 0));
		s.seq(0);
		s.save(pkg, name, w, h, color);
	}

	static void png(String pkg, String name, int w, int h, int color) throws IOException {
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, color);
		ImageIO.write(img, "png", file(pkg, name + ".png"));
	}

	static File file(String pkg, String name) {
		final File dir = new File(ROOT, pkg);
		dir.mkdirs();
		return new File(dir, name);
	}

	/** A big-endian record writer; each method writes its values in order. */
	static final class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Out s(int... v) throws IOException {
			for (int x : v)
				out.writeShort(x);
			return this;
		}

		Out i(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		Out b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Out z(boolean v) throws IOException {
			out.writeBoolean(v);
			return this;
		}

		Out u(String... v) throws IOException {
			for (String x : v)
				out.writeUTF(x);
			return this;
		}

		void save(String pkg, String name) throws IOException {
			try (FileOutputStream f = new FileOutputStream(file(pkg, name))) {
				bytes.writeTo(f);
			}
		}
	}

	/**
	 * A .sprite entry (app.Frames): short R, R x {x, y, w, h}; short F, F x {short n; n shorts}
	 * with frame rows [id, regions, boxes, points, bounds x, y, w, h, regions x {region, dx, dy,
	 * transform}, boxes x {x, y, w, h}, points x {x, y}]; short S, S x {short n; n shorts} with
	 * sequence rows [id, frame count, 0, initial transform 0, frame indices].
	 */
	static final class Spr {
		final List<int[]> regions = new ArrayList<>(), frames = new ArrayList<>(), seqs = new ArrayList<>();

		int region(int x, int y, int w, int h) {
			regions.add(new int[] { x, y, w, h });
			return regions.size() - 1;
		}

		int frame(int[] bounds, int[] part) {
			return frame(bounds, parts(part), null, null);
		}

		// At most one box and one point per frame is all the game uses
		int frame(int[] bounds, int[][] parts, int[] box, int[] point) {
			final List<Integer> row = new ArrayList<>();
			add(row, frames.size(), parts.length, box == null ? 0 : 1, point == null ? 0 : 1);
			add(row, bounds);
			for (int[] p : parts)
				add(row, p);
			if (box != null)
				add(row, box);
			if (point != null)
				add(row, point);
			frames.add(row.stream().mapToInt(Integer::intValue).toArray());
			return frames.size() - 1;
		}

		void seq(int... f) {
			final int[] row = new int[4 + f.length];
			row[0] = seqs.size();
			row[1] = f.length;
			System.arraycopy(f, 0, row, 4, f.length);
			seqs.add(row);
		}

		static void add(List<Integer> row, int... v) {
			for (int x : v)
				row.add(x);
		}

		void save(String pkg, String name, int w, int h, int color) throws IOException {
			final Out o = new Out().s(regions.size());
			for (int[] r : regions)
				o.s(r);
			for (List<int[]> table : List.of(frames, seqs)) {
				o.s(table.size());
				for (int[] row : table)
					o.s(row.length).s(row);
			}
			o.save(pkg, name + ".sprite");
			png(pkg, name, w, h, color);
		}
	}
}
