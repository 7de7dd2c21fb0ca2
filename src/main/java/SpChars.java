import java.awt.Graphics;

// SpChars draws the "GraphicsBox block" of the console's OEM code page 437
// (0xB0 to 0xDF: shades, single and double lines and their joints, blocks)
// with lines and rectangles that fill the character cell
public class SpChars {
	private static final char FIRST_CHAR = 0xB0;
	private static final char LAST_CHAR = 0xDF;
	private static final char FIRST_LINE_CHAR = 0xB3;

	// The arms of each line character 0xB3 to 0xDA, four digits for up, down,
	// left and right: 0 none, 1 single line, 2 double line
	private static final String strArms =
		"1100111011202210021001202220220002202020" +		// B3 to BC
		"2010102001101001101101111101001111111102" +		// BD to C6
		"2201200202022022022222020022222210222011" +		// C7 to D0
		"0122021120011002010202012211112210100101";		// D1 to DA

	// inSoftFont - is the character drawn here rather than through the font?
	public boolean inSoftFont(char c) {
		return c >= FIRST_CHAR && c <= LAST_CHAR;
	}

	// drawChar - draw character c into the cell at x, y of w by h pixels
	public void drawChar(Graphics g, char c, int x, int y, int w, int h) {
		if (c < FIRST_LINE_CHAR) {
			// light, medium and dark shade: a quarter, half and three quarters of the pixels
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					if ((i + 2 * j) % 4 <= c - FIRST_CHAR)
						g.fillRect(x + i, y + j, 1, 1);
			return;
		}

		switch (c) {
			case 0xDB: g.fillRect(x, y, w, h); return;						// full block
			case 0xDC: g.fillRect(x, y + h / 2, w, h - h / 2); return;		// lower half
			case 0xDD: g.fillRect(x, y, w / 2, h); return;					// left half
			case 0xDE: g.fillRect(x + w / 2, y, w - w / 2, h); return;		// right half
			case 0xDF: g.fillRect(x, y, w, h / 2); return;					// upper half
		}

		int nPos = 4 * (c - FIRST_LINE_CHAR);
		int nUp = strArms.charAt(nPos) - '0';
		int nDown = strArms.charAt(nPos + 1) - '0';
		int nLeft = strArms.charAt(nPos + 2) - '0';
		int nRight = strArms.charAt(nPos + 3) - '0';
		int cx = x + w / 2;
		int cy = y + h / 2;
		// distance of the two strokes of a double line from the centre
		int d = Math.max(1, w / 5);

		drawArm(g, nUp, cx, y, cx, cy, d);
		drawArm(g, nDown, cx, y + h - 1, cx, cy, d);
		drawArm(g, nLeft, x, cy, cx, cy, d);
		drawArm(g, nRight, x + w - 1, cy, cx, cy, d);
	}

	// drawArm - one arm from the edge (x1, y1) to the centre (x2, y2); a double one
	// as two strokes that reach d pixels past the centre, so that the arms meet
	private void drawArm(Graphics g, int nKind, int x1, int y1, int x2, int y2, int d) {
		if (nKind == 1)
			g.drawLine(x1, y1, x2, y2);
		else if (nKind == 2 && x1 == x2) {
			y2 += (y2 > y1) ? d : -d;
			g.drawLine(x1 - d, y1, x2 - d, y2);
			g.drawLine(x1 + d, y1, x2 + d, y2);
		} else if (nKind == 2) {
			x2 += (x2 > x1) ? d : -d;
			g.drawLine(x1, y1 - d, x2, y2 - d);
			g.drawLine(x1, y1 + d, x2, y2 + d);
		}
	}
}
