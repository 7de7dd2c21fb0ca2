/*
 * Checks the console's drawing and grid without a server. SpChars is drawn into an 8 by 16 image
 * and read back pixel by pixel. Console is driven through its grid, resize and paint calls. One
 * GSJC is set as GSJC.thisInstance before any test runs. The cursor test changes its
 * bTopLeftLocation flag and restores it in a finally block, because the same instance is shared by
 * all the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleTest {
	@BeforeClass
	public static void applet() {
		GSJC.thisInstance = new GSJC();
	}

	// the lit pixels of one 8 by 16 cell drawn by SpChars, as rows of '#' and '.'
	private static String[] cell(char c) {
		// A new TYPE_INT_RGB image starts all black and the drawing colour is white, so a pixel
		// equal to white is exactly a pixel that SpChars lit.
		BufferedImage image = new BufferedImage(8, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		new SpChars().drawChar(g, c, 0, 0, 8, 16);
		String[] strRows = new String[16];
		for (int y = 0; y < 16; y++) {
			StringBuffer strRow = new StringBuffer();
			for (int x = 0; x < 8; x++)
				strRow.append(image.getRGB(x, y) == Color.white.getRGB() ? '#' : '.');
			strRows[y] = strRow.toString();
		}
		return strRows;
	}

	@Test
	public void softFontHoldsTheCodePage437GraphicsBlockAndFillsTheCell() {
		SpChars sf = new SpChars();
		assertFalse(sf.inSoftFont((char) 0xAF));
		assertTrue(sf.inSoftFont((char) 0xB0));
		assertTrue(sf.inSoftFont((char) 0xDF));
		assertFalse(sf.inSoftFont((char) 0xE0));
		assertFalse(sf.inSoftFont('A'));

		String[] strFull = cell((char) 0xDB);
		String[] strLowerHalf = cell((char) 0xDC);
		assertEquals("########", strFull[0]);
		assertEquals("########", strFull[15]);
		// The lower half starts at y + h / 2 = 8, so row 7 is empty and row 8 is full; the left
		// half below is w / 2 = 4 pixels wide.
		assertEquals("........", strLowerHalf[7]);
		assertEquals("########", strLowerHalf[8]);
		assertEquals("####....", cell((char) 0xDD)[3]);

		// single horizontal line across the middle; single vertical from the top to the bottom
		assertEquals("........", cell((char) 0xC4)[7]);
		// 0xC4 has only a left and a right single arm, each drawn along cy = 8 from its edge to cx
		// = 4, and together they fill row 8.
		assertEquals("########", cell((char) 0xC4)[8]);
		assertEquals("....#...", cell((char) 0xB3)[0]);
		assertEquals("....#...", cell((char) 0xB3)[15]);
		// double vertical and right: two strokes all the way down, two to the right edge
		String[] strDouble = cell((char) 0xCC);
		// With w = 8, d = max(1, 8 / 5) = 1, so the two vertical strokes of 0xCC sit at columns 4
		// - 1 and 4 + 1.
		assertEquals("...#.#..", strDouble[0]);
		assertEquals("...#.#..", strDouble[15]);
		// The right arm runs from x = 7 to the centre 4, extended by d to 3, with strokes at rows
		// 7 and 9, which leaves row 8 dark at the right edge.
		assertEquals('#', strDouble[7].charAt(7));
		assertEquals('#', strDouble[9].charAt(7));
		assertEquals('.', strDouble[8].charAt(7));
		// corner: down and right only
		assertEquals("........", cell((char) 0xDA)[0]);
		assertEquals("....####", cell((char) 0xDA)[8]);
		// light, medium and dark shades light a quarter, half and three quarters of the cell
		for (int i = 0; i < 3; i++) {
			int nLit = 0;
			for (String strRow : cell((char) (0xB0 + i)))
				nLit += strRow.replace(".", "").length();
			assertEquals(32 * (i + 1), nLit);
		}
	}

	@Test
	public void gridClampsWritesAndKeepsItsContentWhenResized() {
		Console console = new Console();
		assertEquals(80, console.getColumns());
		assertEquals(25, console.getRows());

		// Coordinates outside the grid are clamped to it: column 100 becomes 79 and row -3 becomes
		// 0.
		console.putChar(100, -3, 'x', 0x1E);
		assertEquals('x', console.getChar(79, 0));
		assertEquals(0x1E, console.getAttributes(79, 0));

		// Only "abcd" fits into columns 76 to 79; the rest is dropped rather than wrapped, so
		// column 0 of that row still reads 0.
		console.putString(76, 24, "abcdef", 0x07);
		assertEquals('d', console.getChar(79, 24));
		assertEquals(0, console.getChar(0, 24));

		// Growing the grid keeps each written cell in place and leaves the new cells at 0.
		console.setWindowSize(100, 40);
		assertEquals(100, console.getColumns());
		assertEquals('x', console.getChar(79, 0));
		assertEquals('d', console.getChar(79, 24));
		assertEquals(0, console.getChar(99, 39));

		// shrinking drops columns but only hides rows
		console.putString(0, 20, "kept", 0x07);
		console.setWindowSize(40, 10);
		assertEquals(0, console.getChar(39, 0));
		console.setWindowSize(40, 25);
		// Row 20 lay outside the 10-row grid, yet it still holds 'k' once 25 rows return.
		assertEquals('k', console.getChar(0, 20));
		// Clearing fills each cell with a space in attribute 0x07, whereas cells never written
		// read 0.
		console.clearScreen();
		assertEquals(' ', console.getChar(39, 9));
		assertEquals(0x07, console.getAttributes(39, 9));
	}

	@Test
	public void cellSizeIsKnownAtOnceAndScreenResizeFitsTheGridToBoundsGivenBeforeDisplay() throws Exception {
		Console console = new Console();
		// The cell size is taken from the font metrics before the console is ever shown, and the
		// display size is 80 by 25 of these cells.
		Dimension cell = console.getCharSize();
		assertEquals(console.getFontMetrics(console.getFont()).getHeight(), cell.height);
		assertEquals(new Dimension(80 * cell.width, 25 * cell.height), console.getDisplaySize());

		// on the event thread, as the resize listener also runs there
		EventQueue.invokeAndWait(() -> {
			console.setResizeStrategy(Console.RESIZE_SCREEN);
			// The bounds hold 40 by 10 cells plus 5 spare pixels, which is less than one cell each
			// way, so RESIZE_SCREEN fits the requested 80 by 25 down to 40 by 10.
			console.setBounds(0, 0, 40 * cell.width + 5, 10 * cell.height + 5);
			console.setWindowSize(80, 25);
		});
		assertEquals(40, console.getColumns());
		assertEquals(10, console.getRows());
	}

	@Test
	public void topLeftPaintingWithoutABorderKeepsTheCursorWhenAnotherRowIsDrawn() {
		GSJC.thisInstance.bTopLeftLocation = true;
		try {
			Console console = new Console();
			Dimension cell = console.getCharSize();
			BufferedImage image = new BufferedImage(80 * cell.width, 25 * cell.height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			console.setCursorPos(2, 1);
			console.paintAll(g);
			// the bottom pixel row of cell (2, 1) holds the cursor bar
			int nCursor = image.getRGB(2 * cell.width, 2 * cell.height - 1);
			assertTrue(nCursor != image.getRGB(2 * cell.width, 2 * cell.height - 2));

			// Repainting after a change to row 5 must leave the cursor pixel of row 1 as it was.
			console.putChar(0, 5, 'x', 0x07);
			console.paintAll(g);
			assertEquals(nCursor, image.getRGB(2 * cell.width, 2 * cell.height - 1));
		} finally {
			GSJC.thisInstance.bTopLeftLocation = false;
		}
	}
}
