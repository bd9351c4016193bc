/*
 * Runs the real MIDlet headless in MicroEmulator and drives it through DisplayAccess with key
 * presses, command actions and paints into an off-screen 400x240 image. Helpers read the board
 * straight from game.map and compare it with screen pixels, so the falling piece is found as cells
 * drawn in colour but empty on the board. Reads and board edits lock the current displayable or
 * the game, so they fall between ticks rather than inside one. Each test begins at the splash
 * through start and enters play through play.
 */
package altalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the real MIDlet in MicroEmulator without a window and plays it through the display. */
public class AltaLorTest {
	@Rule
	public Timeout timeout = Timeout.seconds(20);
	private MIDlet midlet;
	private DisplayAccess access;
	private AltaLorDisplayable game;

	@Before
	public void start() throws InterruptedException {
		// The system class loader option loads the MIDlet's classes from the test's own class
		// path, so the casts to Splash and AltaLorDisplayable and the reads of their fields work.
		Headless.main(new String[] {"--appclassloader", "system", "--device", "landscape/device.xml",
				"altalor.AltaLorMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor(() -> access.getCurrent() instanceof Splash, 1000);
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// Polls every 10 ms and fails the test once the deadline passes; a condition already true
		// returns at once.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Leaves the splash by a key and waits for the first piece. */
	private void play() throws InterruptedException {
		access.keyPressed(((Canvas) access.getCurrent()).getKeyCode(Canvas.FIRE));
		waitFor(() -> access.getCurrent() instanceof AltaLorDisplayable, 1000);
		game = (AltaLorDisplayable) access.getCurrent();
		// Waiting for GAME_RUN as well as for the displayable keeps tests from acting before the
		// first piece is in play.
		waitFor(() -> game.nState == game.GAME_RUN, 1000);
	}

	private void key(int action) {
		int code = game.getKeyCode(action);
		access.keyPressed(code);
		access.keyReleased(code);
	}

	private void command(String label) {
		// The game changes its commands inside a tick.
		synchronized (access.getCurrent()) {
			for (Object ui : access.getCurrentUI().getCommandsUI()) {
				Command c = ((CommandUI) ui).getCommand();
				if (c.getLabel().equals(label)) {
					access.commandAction(c, access.getCurrent());
					return;
				}
			}
		}
		// Reached only when no command on the current screen carries the label.
		throw new AssertionError("no command " + label);
	}

	/** The screen as the phone shows it, taken between two ticks of the game. */
	private int[] screen() {
		Image img = Image.createImage(400, 240);
		synchronized (access.getCurrent()) {
			access.paint(img.getGraphics());
		}
		int[] rgb = new int[400 * 240];
		img.getRGB(rgb, 0, 400, 0, 0, 400, 240);
		return rgb;
	}

	private static int cell(int[] rgb, int col, int row) {
		int w = AltaLorDisplayable.BRICK_WIDTH;
		// Samples the centre pixel of a brick cell and drops the alpha byte; column 2, row 3 is
		// read at x = GAMEAREA_X + 2w + w/2, y = GAMEAREA_Y + 3w + w/2.
		return rgb[(AltaLorDisplayable.GAMEAREA_Y + row * w + w / 2) * 400
				+ AltaLorDisplayable.GAMEAREA_X + col * w + w / 2] & 0xFFFFFF;
	}

	/** Cells of the field drawn in colour but empty on the board: the falling piece. */
	private List<int[]> piece() throws InterruptedException {
		// A key's move shows on the next tick.
		Thread.sleep(120);
		List<int[]> cells = new ArrayList<>();
		// Locking the game keeps a tick from changing the piece between painting and reading the
		// map, so pixels and board describe the same moment.
		synchronized (game) {
			int[] rgb = screen();
			// The loops skip the two wall columns and the bottom row, scanning only playable
			// cells.
			for (int row = 0; row < GameMap.MAP_ROW - 1; row++) {
				for (int col = 1; col < GameMap.MAP_COL - 1; col++) {
					if (cell(rgb, col, row) != AltaLorDisplayable.BACKGROUND && game.map.getData(col, row) == 0) {
						cells.add(new int[] {col, row});
					}
				}
			}
		}
		return cells;
	}

	private static int bound(List<int[]> cells, int axis, boolean max) {
		// The starting values -1 and 99 lie beyond any board index, so an empty list returns one
		// of them.
		int b = max ? -1 : 99;
		for (int[] c : cells) {
			b = max ? Math.max(b, c[axis]) : Math.min(b, c[axis]);
		}
		return b;
	}

	/** The piece's bricks relative to its top-left, as a 4x4 bit mask. */
	private static int shape(List<int[]> cells) {
		int mask = 0;
		for (int[] c : cells) {
			// Bit (row * 4 + column) is counted from the piece's own top and left edges, lowest
			// bit at top-left; a square at (3,0), (4,0), (3,1), (4,1) sets bits 0, 1, 4 and 5,
			// giving 0x33.
			mask |= 1 << ((c[1] - bound(cells, 1, false)) * 4 + c[0] - bound(cells, 0, false));
		}
		return mask;
	}

	private int bricks() {
		int n = 0;
		for (int row = 0; row < GameMap.MAP_ROW - 1; row++) {
			for (int col = 1; col < GameMap.MAP_COL - 1; col++) {
				// Counts only cells inside the walls and above the bottom row, so wall cells never
				// add.
				n += game.map.getData(col, row) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	private static void fillRow(GameMap map, int row) {
		for (int col = 1; col < GameMap.MAP_COL - 1; col++) {
			map.setData(col, row, 1);
		}
	}

	/** Fills and clears rows 11 to 14 the given number of times, 100 points each. */
	private void clearFourRows(Graphics g, int times) {
		for (int i = 0; i < times; i++) {
			for (int row = 11; row < 15; row++) {
				fillRow(game.map, row);
			}
			game.map.check(g, 11);
		}
	}

	private static boolean redIn(int[] rgb, int top, int bottom) {
		// Scans whole pixel rows from top up to, but not including, bottom, looking for exact pure
		// red.
		for (int i = top * 400; i < bottom * 400; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xFF0000) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void splashShowsTitleAndLogoThenGivesWayOnKey() throws Exception {
		assertNotNull(Image.createImage("/logo.png"));
		Thread.sleep(200);
		assertTrue(redIn(screen(), 40, 62));
		Field field = Splash.class.getDeclaredField("thread");
		field.setAccessible(true);
		// The splash's private thread is read before leaving, since once the game replaces the
		// splash the display no longer returns it.
		Thread thread = (Thread) field.get(access.getCurrent());
		play();
		// A splash that has given way stops drawing.
		waitFor(() -> !thread.isAlive(), 1000);
	}

	@Test
	public void splashGivesWayAfterThreeSeconds() throws Exception {
		// At 2.5 s the splash must still show; allowing up to 1.5 s more places the switch around
		// the three-second mark.
		Thread.sleep(2500);
		assertTrue(access.getCurrent() instanceof Splash);
		waitFor(() -> access.getCurrent() instanceof AltaLorDisplayable, 1500);
	}

	@Test
	public void newGameShowsWallsScoreLevelPieceAndNextPiece() throws Exception {
		play();
		assertEquals(0, game.map.getScore());
		assertEquals(1, game.map.getLevel());
		for (int row = 0; row < GameMap.MAP_ROW; row++) {
			assertEquals(8, game.map.getData(0, row));
			assertEquals(8, game.map.getData(GameMap.MAP_COL - 1, row));
		}
		// Column 5 of the bottom row holding 8 shows the floor is wall too, not only the two side
		// columns.
		assertEquals(8, game.map.getData(5, GameMap.MAP_ROW - 1));
		assertEquals(0, bricks());
		List<int[]> piece = piece();
		assertEquals(4, piece.size());
		assertTrue(bound(piece, 1, false) <= 2);
		int[] rgb = screen();
		int next = 0;
		// Columns 20 to 23 and rows 1 to 4 of the field's grid cover the preview box beside the
		// field; exactly four coloured cells means one whole next piece.
		for (int col = 20; col < 24; col++) {
			for (int row = 1; row < 5; row++) {
				next += cell(rgb, col, row) != AltaLorDisplayable.BACKGROUND ? 1 : 0;
			}
		}
		assertEquals(4, next);
		assertEquals(0x808080, cell(rgb, 0, 3));
	}

	@Test
	public void arrowsMoveAndTurnThePieceUpToTheWalls() throws Exception {
		play();
		List<int[]> before = piece();
		key(Canvas.UP);
		List<int[]> turned = piece();
		assertEquals(4, turned.size());
		// Only the square looks the same turned.
		assertTrue(shape(turned) != shape(before) || shape(before) == 0x33);
		// Presses after the piece meets a wall must be refused, so its outer edge ends at column 1
		// on the left and MAP_COL - 2 on the right.
		for (int i = 0; i < 10; i++) {
			key(Canvas.LEFT);
		}
		List<int[]> left = piece();
		assertEquals(4, left.size());
		assertEquals(1, bound(left, 0, false));
		for (int i = 0; i < 20; i++) {
			key(Canvas.RIGHT);
		}
		List<int[]> right = piece();
		assertEquals(4, right.size());
		assertEquals(GameMap.MAP_COL - 2, bound(right, 0, true));
	}

	@Test
	public void bricksAroundThePieceRefuseMovesAndTurns() {
		// A bare map and block, with no display, let fits be tested directly; the new piece starts
		// at row 0, so its bricks lie in rows 0 to 3.
		GameMap map = new GameMap();
		map.init();
		GameBlock block = new GameBlock(map);
		block.init();
		assertTrue(block.checkMove((short) 1) && block.checkMove((short) 2) && block.checkDown() && block.checkRot());
		// Bricks in every cell around the piece's own.
		block.fixBlock();
		List<int[]> cells = new ArrayList<>();
		for (int row = 0; row < 6; row++) {
			for (int col = 1; col < GameMap.MAP_COL - 1; col++) {
				if (map.getData(col, row) != 0) {
					cells.add(new int[] {col, row});
				}
				// Each cell of rows 0 to 5 is inverted, recorded first if it held a piece brick,
				// so the piece's own cells become the only empty ones there; rows 4 and 5, below
				// the box, end up filled and block checkDown.
				map.setData(col, row, map.getData(col, row) != 0 ? 0 : 1);
			}
		}
		assertFalse(block.checkMove((short) 1));
		assertFalse(block.checkMove((short) 2));
		assertFalse(block.checkDown());
		// Only the square turned fits in its own cells.
		assertEquals(shape(cells) == 0x33, block.checkRot());
	}

	@Test
	public void pieceFallsLandsAndTheNextComesIn() throws Exception {
		play();
		int y = game.block.getYBrick();
		Thread.sleep(1000);
		assertTrue(game.block.getYBrick() > y);
		// Holding DOWN is expected to speed the fall until the first piece lands and adds its four
		// bricks to the map.
		access.keyPressed(game.getKeyCode(Canvas.DOWN));
		waitFor(() -> bricks() == 4, 2000);
		access.keyReleased(game.getKeyCode(Canvas.DOWN));
		int bottom = 0;
		for (int col = 1; col < GameMap.MAP_COL - 1; col++) {
			bottom += game.map.getData(col, GameMap.MAP_ROW - 2) != 0 ? 1 : 0;
		}
		assertTrue(bottom > 0);
		// A row under 5 shows a new piece has come in at the top after the landing.
		assertTrue(game.block.getYBrick() < 5);
	}

	@Test
	public void fullRowVanishesRowsAboveDropAndScoreRises() throws Exception {
		play();
		List<int[]> piece = piece();
		int low = bound(piece, 1, true);
		int lowBricks = 0;
		synchronized (game) {
			// Row 14 is full once the piece's lowest bricks land in it.
			fillRow(game.map, 14);
			for (int[] c : piece) {
				if (c[1] == low) {
					game.map.setData(c[0], 14, 0);
					lowBricks++;
				}
			}
			// A single brick of value 3 above the full row must fall one row when that row clears.
			game.map.setData(1, 13, 3);
		}
		access.keyPressed(game.getKeyCode(Canvas.DOWN));
		// One cleared row is expected to score 10.
		waitFor(() -> game.map.getScore() == 10, 3000);
		access.keyReleased(game.getKeyCode(Canvas.DOWN));
		assertEquals(3, game.map.getData(1, 14));
		assertEquals(0, game.map.getData(1, 13));
		// The brick moved down and what is left of the piece.
		assertEquals(1 + 4 - lowBricks, bricks());
	}

	@Test
	public void levelsComeAtTheirScoresAndTheGameEndsAfterLevelFour() throws Exception {
		play();
		Graphics g = Image.createImage(400, 240).getGraphics();
		synchronized (game) {
			clearFourRows(g, 5);
			assertEquals(500, game.map.getScore());
			game.map.setData(1, 14, 1);
		}
		waitFor(() -> access.getCurrent() instanceof Splash, 1000);
		// The board waits behind the splash.
		Thread.sleep(200);
		assertEquals(500, game.map.getScore());
		waitFor(() -> access.getCurrent() == game && game.nState == game.GAME_RUN, 4000);
		assertEquals(2, game.map.getLevel());
		assertEquals(0, game.map.getScore());
		assertEquals(6, game.nSpeed);
		// The brick placed at (1, 14) before the level change is gone, so the new level starts on
		// an empty board.
		assertEquals(0, game.map.getData(1, 14));
		synchronized (game) {
			// From level 4, fifty four-row clears are expected to end the game, shown by a splash
			// and then the GAME_OVER state.
			game.map.setLevel(4);
			clearFourRows(g, 50);
		}
		waitFor(() -> access.getCurrent() instanceof Splash, 1000);
		waitFor(() -> game.nState == game.GAME_OVER, 4000);
	}

	@Test
	public void blockedNewPieceEndsTheGameAndStartPlaysAgain() throws Exception {
		play();
		synchronized (game) {
			// Column 1 is left empty so no row is complete and none is cleared, while the filled
			// rows leave a new piece no room at the top.
			for (int row = 0; row < GameMap.MAP_ROW - 1; row++) {
				fillRow(game.map, row);
				game.map.setData(1, row, 0);
			}
		}
		waitFor(() -> game.nState == game.GAME_OVER, 2000);
		Thread.sleep(100);
		int[] rgb = screen();
		// The title, the label and the address under it.
		assertTrue(redIn(rgb, 45, 62));
		assertTrue(redIn(rgb, 66, 82));
		assertTrue(redIn(rgb, 88, 102));
		// After game over the start command begins a fresh game at level 1 on an empty board.
		command("开始");
		waitFor(() -> game.nState == game.GAME_RUN, 1000);
		assertEquals(1, game.map.getLevel());
		assertEquals(0, bricks());
	}

	@Test
	public void pauseFreezesAndStartResumesTheSameBoard() throws Exception {
		play();
		// A brick set before pausing must still be there after resuming, showing the board is kept
		// rather than reset.
		game.map.setData(1, 14, 2);
		command("暂停");
		Thread.sleep(100);
		int y = game.block.getYBrick();
		Thread.sleep(1000);
		assertEquals(y, game.block.getYBrick());
		command("开始");
		Thread.sleep(1000);
		assertTrue(game.block.getYBrick() > y);
		assertEquals(2, game.map.getData(1, 14));
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		play();
		command("退出");
		// The current MIDlet changing away from this one shows the exit command ended it.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
	}
}
