/*
 * A text-mode console panel: it keeps a grid of characters plus an integer colour attribute per
 * cell, and draws them into an off-screen image that is then copied to the screen. Writers such as
 * putChar, putString, clearScreen and setCursorPos change the grid and set per-row flags in
 * update. update(Graphics) runs paintAll on the off-screen graphics, which redraws only flagged
 * rows, the cursor and the border or caption frame, and then paint copies the image. newBounds
 * runs whenever the component is resized; it rebuilds the off-screen image and, depending on
 * resizeStrategy, changes the row/column count or searches for a font size that fits.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;

/**
 * Layout options come from GSJC.thisInstance (bTopLeftLocation, bMSDOSFrame, nFontStyle), so an
 * instance of it must exist before any Console is constructed.
 */
public class Console extends Panel {
	private Dimension size; // size of console
	private Insets insets; // border insets
	private boolean raised; // is 3D border raised?
	private Image imgMSDOS;
	private Image imgButtons;
	/**
	 * Indexed [row][column]; rows at or beyond size.height are spare buffer that is never drawn.
	 */
	private char[][] charArray; // array of characters displayed in console
	/**
	 * Bit mask built from the FOREGROUND_ and BACKGROUND_ constants below, parallel to charArray.
	 */
	private int[][] charAttributes; // array of character's attributes
	/**
	 * Number of rows allocated in charArray; setWindowSize only ever raises it, so shrinking the
	 * screen keeps the extra rows.
	 */
	private int bufSize; // current size of character buffer
	private int maxBufSize; // max size of character buffer
	private Font fontNormal; // normal font
	private Font fontCaption; // font to be used for caption
	private String strCaption = "Command Prompt"; // strCaption of the
												  // MS-DOS-like frame
	private FontMetrics fm; // font metrics of normal font
	private int charWidth; // character width
	private int charHeight; // character height
	private int charDescent; // character descent (below baseline)
	private int resizeStrategy; // resize strategy
	private int cursorX; // X position of cursor/caret
	private int cursorY; // Y position of cursor/caret
	private int nCursorSize = 10; // size of cursor/caret in percentage
								  // of char height
	private boolean bCursorVisible = true; // is cursor visible?
	private SpChars sf = new SpChars();
	private boolean screenLocked = false; // is screen "locked" for drawing?
	/**
	 * Sized rows + 1: index 0 forces every row to be redrawn, and index l + 1 flags row l alone.
	 */
	private boolean[] update; // each bit marks content that are to be updated
							  // for each line (0 for all lines)
	// Double buffering variables.
	private Image m_imgOffScreenImage = null;
	private Graphics m_gOffScreenGraphics;
	/**
	 * Low nibble is the text colour and high nibble the background. For example, 0x1E gives bright
	 * red + green text on dark blue.
	 */
	private static final int FOREGROUND_BLUE = 0x01; // text color contains
													 // blue.
	private static final int FOREGROUND_GREEN = 0x02; // text color contains
													  // green.
	private static final int FOREGROUND_RED = 0x04; // text color contains red.
	private static final int FOREGROUND_INTENSITY = 0x08; // text color is
														  // intensified.
	private static final int BACKGROUND_BLUE = 0x10; // background color
													 // contains blue.
	private static final int BACKGROUND_GREEN = 0x20; // background color
													  // contains green.
	private static final int BACKGROUND_RED = 0x40; // background color contains
													// red.
	private static final int BACKGROUND_INTENSITY = 0x80; // background color is
														  // intensified.

	public static final int RESIZE_NONE = 0;
	public static final int RESIZE_SCREEN = 1;
	public static final int RESIZE_FONT = 2;
	/**
	 * Having no colour bits set, this attribute maps to black text on a black background in
	 * paintAll.
	 */
	public static final int NORMAL = 0;
	
	// putChar - put character to a given position
	public void putChar(int c, int l, char ch) {
		// put char with default attribute (NORMAL)
		putChar(c, l, ch, NORMAL);
	}

	// putChar - put character to a given position
	public void putChar(int c, int l, char ch, int attributes) {
		// make sure coords are valid
		c = checkBounds(c, 0, size.width - 1);
		// Out-of-range coordinates are clamped rather than rejected; for example c = 100 on an
		// 80-column screen writes column 79.
		l = checkBounds(l, 0, size.height - 1);

		// store character and its attributes
		charArray[l][c] = ch;
		charAttributes[l][c] = attributes;

		// mark line as needing to be updated
		markLine(l, 1);
	}
	
	// getChar - get character from a given position
	public char getChar(int c, int l) {
		char ch;

		// make sure coords are valid
		c = checkBounds(c, 0, size.width - 1);
		l = checkBounds(l, 0, size.height - 1);

		ch = charArray[l][c];
		return ch;
	}

	// setWindowSize - resize screen rows and columns
	public void setWindowSize(int width, int height) {
		Rectangle rect;
		char[][] cbuf;
		int[][] abuf;
		int i;
		int bsize = bufSize;

		// is this a valid size?
		if (width >= 1 && height >= 1) {
			// make sure our screen is not being drawn
			screenLocked = true;
			// While screenLocked is set, paintAll returns at once, so no drawing reads the arrays
			// while they are being replaced.
			super.update(getGraphics());

			// width increase does not require updating buffer size
			if (height > maxBufSize) maxBufSize = height;
			// Row buffers are never shrunk; only the visible size changes.
			if (height > bufSize) bufSize = height;

			// make buffers larger
			cbuf = new char[bufSize][width];
			abuf = new int[bufSize][width];
			// Copies the old contents into the new arrays, taking at most the smaller of the old
			// and new widths per row; columns gained on widening start as char 0 with attribute 0.
			for (i = 0; i < bsize && i < bufSize; i++) {
				// copy number of columns
				System.arraycopy(charArray[i], 0, cbuf[i], 0, width < size.width ? width : size.width);
				System.arraycopy(charAttributes[i], 0, abuf[i], 0, width < 
					size.width ? width : size.width);
			}
			charArray = cbuf;
			charAttributes = abuf;

			// new size
			size = new Dimension(width, height);

			// reallocate screen line update flags
			update = new boolean[height + 1];

			// mark all lines as needing to be re-drawn
			for (i = 0; i <= height; i++) update[i] = true;

			// allow screen to be drawn once more
			screenLocked = false;

			// recompute the layout for the current bounds
			rect = getBounds();
			// Re-runs the layout with the new grid so that the off-screen image and font fit the
			// new row and column counts.
			newBounds(rect.x, rect.y, rect.width, rect.height);
		}
	}

	// getInsets - get insets
	public Insets getInsets() {
		// Until setBorder is called, the insets of the base Panel are used.
		if (insets == null) return super.getInsets();
		else return insets;
	}

	// setCaption - sets or changes the caption of the window
	public void setCaption(String strCaptionVal) {
		strCaption = strCaptionVal;
	}

	// paintAll - re-paints console screen in its entirety
	public synchronized void paintAll(Graphics g) {
		int yoffset, xoffset;		// Offsets
		Color fg, bg; 	   			// foreground & background colors
		int nFG, nBG; 	   			// for converting to Color type
		int nC;                    	// intermediate color values
		int currAttr;          	   	// current character's attribute
		char curChar;           	// current character
		int left, right, top, bottom;
		
		// return if screen is locked
		if (screenLocked) return;

		// determine xoffset and yoffset
		if (GSJC.thisInstance.bTopLeftLocation) {
			// Top-left placement puts the text grid right inside the insets; otherwise the grid is
			// centred in the component, e.g. a 660-pixel-wide panel with 80 columns of 8 pixels
			// gives xoffset 10.
			xoffset = getInsets().left;
			yoffset = getInsets().top;
		} else {
			xoffset = (super.getSize().width - size.width * charWidth) / 2;
			yoffset = (super.getSize().height - size.height * charHeight) / 2;
		}

		// if MS-DOS background then shift down
		if (GSJC.thisInstance.bMSDOSFrame) { yoffset += 9; }

		// The font must be set before drawChars, because charWidth and charHeight were measured
		// from fontNormal.
		g.setFont(this.fontNormal);

		// the cursor row is always redrawn, so that the XOR cursor below is drawn on fresh pixels
		markLine(cursorY, 1);

		// draw whole screen
		for (int l = 0; l < size.height; l++) {
			// is line [l] marked as needing update?
			if (update[0] || update[l + 1]) {
				int addr;					// Displacement between chars to print at 1 go
				// The flag is cleared as the row is drawn, so rows left unflagged keep their old
				// pixels in the persistent off-screen image.
				update[l + 1] = false;	// mark line as updated

				// update each character of this line
				for (int c = 0; c < size.width; c++) {
					addr = 0;  // Default displacement between chars
					
					// current attribute
					currAttr = charAttributes[l][c];
					curChar = charArray[l][c];

					// get foreground color
					nFG = 0;
					// Each set colour bit contributes 0x80, or 0xff with intensity. For example,
					// attribute 0x0C (red + intensity) gives 0xff0000, and 0x07 gives grey
					// 0x808080.
					nC = ((currAttr & FOREGROUND_INTENSITY) != 0)? 0xff : 0x80;
					if ((currAttr & FOREGROUND_RED) != 0) nFG |= nC << 16;
					if ((currAttr & FOREGROUND_GREEN) != 0) nFG |= nC << 8;
					if ((currAttr & FOREGROUND_BLUE) != 0) nFG |= nC;
					fg = new Color(nFG);

					// get background color
					nBG = 0;
					nC = ((currAttr & BACKGROUND_INTENSITY) != 0)? 0xff : 0x80;
					if ((currAttr & BACKGROUND_RED) != 0) nBG |= nC << 16;
					if ((currAttr & BACKGROUND_GREEN) != 0) nBG |= nC << 8;
					if ((currAttr & BACKGROUND_BLUE) != 0) nBG |= nC;
					bg = new Color(nBG);

					// If inside GraphicsBox block then draw char block with pixels
					if (sf.inSoftFont(curChar)) {
						// Characters accepted by sf.inSoftFont are drawn one cell at a time
						// through sf.drawChar over a filled background, not through the font.
						g.setColor(bg);
						g.fillRect(xoffset + c * charWidth, yoffset + l * 
								charHeight, charWidth, charHeight);
						g.setColor(fg);
						sf.drawChar(g, curChar, xoffset + c * charWidth, yoffset +
								l * charHeight, charWidth, charHeight);
					} else {
						// check how many characters following current [c] have same
						// attributes as [c] - we want to display those with one call
						// for efficiency
						while (c + addr < size.width && 
							charAttributes[l][c + addr] == currAttr &&
							!sf.inSoftFont(charArray[l][c + addr])) {
							// replace any special characters < 32 with spaces
							if (charArray[l][c + addr] < 32) charArray[l][c + addr] = 32;
							// Control characters below 32 are overwritten with spaces in the
							// buffer itself, so getChar later returns a space for them.
							addr++;		// Increase displacement
						}
						// The preceding loop counted addr consecutive cells with the same
						// attribute and no soft-font characters, so one fill and one drawChars
						// call cover the whole run.
						g.setColor(bg);
						g.fillRect(xoffset + c * charWidth, yoffset + l * charHeight, 
										addr * charWidth, charHeight);
						g.setColor(fg);
						// The baseline sits charDescent pixels above the bottom of the cell, so
						// descenders stay inside the row.
						g.drawChars(charArray[l], c, addr, xoffset + c * charWidth, yoffset +
							(l + 1) * charHeight - charDescent);
						// Skips past the run; with the loop's c++ the next pass starts at the
						// first cell not yet drawn. For example, a run of 5 from column 0 resumes
						// at column 5.
						c += addr - 1;
					}
				}
			}
		}

		// paint cursor (simple XOR for now)
		if (bCursorVisible) {
			// determine cursor size
			int nCSize = (charHeight * nCursorSize) / 100;
			// Thickness is a percentage of the cell height: 10% of a 15-pixel cell gives 1 pixel,
			// and 10% of an 8-pixel cell gives 0, which is raised to 1.
			if (nCSize == 0 && nCursorSize > 0) nCSize = 1;

			g.setColor(Color.black.brighter());

			// draw cursor
			g.setXORMode(Color.red.brighter());
			// In XOR mode the cursor bar inverts whatever is underneath rather than covering it.
			g.fillRect(cursorX * charWidth + xoffset, yoffset + (cursorY + 1) * 
				charHeight - nCSize, charWidth, nCSize);
			g.setPaintMode();
		}

		// draw 3D border, if needed
		if (insets != null && ! GSJC.thisInstance.bMSDOSFrame) {
			// paint outside border [insets] pixels thick
			g.setColor(getBackground());
			// Moves one pixel outward, so the innermost 3D rectangle surrounds the text grid
			// instead of overlapping its first row and column.
			xoffset--;
			yoffset--;
			// Draws insets.top nested rectangles, each one pixel further out on every side;
			// setBorder(2, …) gives insets of 3 and therefore three rectangles.
			for (int i = insets.top - 1; i >= 0; i--) {
				g.draw3DRect(xoffset - i, yoffset - i, charWidth * size.width + 1 + i * 
					2, charHeight * size.height + 1 + i * 2, raised);
			}
		}

		// If MSDOS frame requested then draw it
		if (GSJC.thisInstance.bMSDOSFrame) {
			// Frame geometry is measured from the text grid edges; the title bar occupies roughly
			// the 23 pixels above top, which is why paintAll shifts yoffset and newBounds reserves
			// extra height.
			left   = xoffset;
			right  = left   + (charWidth * size.width);
			top    = yoffset;
			bottom = top    + (charHeight * size.height);
			
			// Set color to dark gray
			g.setColor(Color.darkGray);
			g.drawLine(left,   top,    right,  top);		// Screen: top line
			g.drawLine(left,   top,    left,   bottom);		// Screen: left line
			g.setColor(Color.lightGray);
			g.drawLine(left+1, bottom, right,  bottom);		// Screen: bottom line
			g.drawLine(right,  top+1,  right,  bottom-1);		// Screen: right line

			g.setColor(Color.white);
			g.drawLine(left,   bottom+1, right+1,  bottom+1);	// Screen: white bot line
			g.drawLine(right+1, top,     right+1,  bottom);		// Screen: white rt line

			g.setColor(Color.lightGray);		// Intermediate border lines
			g.drawRect(left-1, top-20, right-left+3, bottom-top+22);
			g.drawRect(left-2, top-21, right-left+5, bottom-top+24);
			
			// Draw outer border white on TOP and LEFT; dark gray on BOTTOM and RIGHT
			g.drawLine(left, top-1, right+1, top-1);
			g.setColor(Color.white);
			g.drawLine(  left-3, top-22, right+3,  top-22);		// Outer frame border
			g.drawLine(  left-3, top-22, left-3,     bottom+3);
			g.setColor(Color.lightGray);
			g.drawLine(  left-3, top-23, right+4, top-23);		// Outer frame border
			g.drawLine(  left-4, top-23, left-4,    bottom+4);
			g.setColor(Color.darkGray);
			g.drawLine(left-3,  bottom+4,    right+4,    bottom+4);	// Lower frame border
			g.drawLine(right+4, top-22,  right+4, bottom+3);	// Right frame border
			g.setColor(Color.black);
			g.drawLine(left-4,  bottom+5,    right+5,  bottom+5);	// Lower frame border
			g.drawLine(right+5, top-23, right+5, bottom+4);	// Right frame border
				
			// top border to contain M$ logo and control buttons, as well as
			// actual caption text
			g.setColor(new Color(0, 0, 128));
			// Title bar 18 pixels tall, with the logo image at its left and the buttons image 52
			// pixels in from the right edge.
			g.fillRect(left, top - 19, right - left + 2, 18);
			g.drawImage(imgMSDOS, left, top - 19, this);
			g.drawImage(imgButtons, right - 52, top - 19, this);

			g.setColor(Color.white);
			g.setFont(fontCaption);
			fm = getFontMetrics(fontCaption);

			char[] arCaption = strCaption.toCharArray();
			// The caption is cut one character at a time until it fits the width of the grid less
			// 76 pixels, which keeps it clear of the logo and buttons.
			int nLen = arCaption.length;
			// shorten the caption until it fits the title bar
			while (nLen > 0 && fm.charsWidth(arCaption, 0, nLen) > (right - left) - 76) {
				nLen--;
			}
			// A shortened caption ends in three dots over its last kept characters; "Command
			// Prompt" cut to 10 characters becomes "Command...".
			if (nLen < arCaption.length && nLen >= 3) {
				arCaption[nLen - 1] = '.';
				arCaption[nLen - 2] = '.';
				arCaption[nLen - 3] = '.';
			}
			// left adjust the caption to leave room for the logo
			g.drawChars(arCaption, 0, nLen, left + 21, top - 5);
		}

		// clear the "redraw all lines" flag
		update[0] = false;
	}

	// Marks all lines for redraw and requests a repaint
	public void redraw() {
		// Mark all lines as needing an update:
		update[0] = true;
		
		// Let paintAll() actually draw the stuff:
		repaint();
	}

	// Console constructor
	public Console() {
		// Default screen is 80 columns by 25 rows in 12-point Courier.
		InitializeConsole(80, 25, "Courier", 12);
	}

	// Console constructor
	public Console(int width, int height) {
		InitializeConsole(width, height, "Courier", 12);
	}

	public Console(String fname, int fsize) {
		InitializeConsole(80, 25, fname, fsize);
	}

	public Console(int width, int height, String fname, int fsize) {
		InitializeConsole(width, height, fname, fsize);
	}

	// putString - put string to a given position and color
	public void putString(int c, int l, String s) {
		// put string with default attribute (NORMAL)
		putString(c, l, s, NORMAL);
	}

	// putString - put string to a given position and color
	public void putString(int c, int l, String s, int attributes) {
		int i;

		// copy all characters to data area
		for (i = 0; i < s.length(); i++) {
			// stay within one line only
			if (c + i >= size.width) break;

			// store character
			putChar(c + i, l, s.charAt(i), attributes);
		}
	}

	/**
	 * Only copies the off-screen image; the drawing itself happens in paintAll via update.
	 */
	public synchronized void paint(Graphics g) {
		// Always use the OffScreen Graphics Image if there is one
		if (m_imgOffScreenImage != null) g.drawImage(m_imgOffScreenImage, 0, 0, this);
	}

	// setResizeStrategy - set console's resize strategy (no
	// parameter checking)
	public void setResizeStrategy(int strategy) {
		resizeStrategy = strategy;
	}

	// setBorder - set console border thickness
	public void setBorder(int thickness, boolean raised) {
		// One pixel is added to each side beyond the requested thickness; a thickness of 0 gives
		// no insets at all.
		if (thickness == 0) insets = new Insets(0, 0, 0, 0);
		else insets = new Insets(thickness + 1, thickness + 1, thickness + 1, thickness + 1);
		this.raised = raised;
	}

	// getAttributes - get attributes from a given position
	public int getAttributes(int c, int l) {
		int attributes;

		// make sure coords are valid
		c = checkBounds(c, 0, size.width - 1);
		l = checkBounds(l, 0, size.height - 1);

		attributes = charAttributes[l][c];
		return attributes;
	}

	// setCursorSize - set cursor (thin line at the bottom of the
	// character block) thickness - value represents thickness in
	// percents of character height; 0 means not visible. Note
	// that non-0 values imply cursor thickness of at least 1 pixel.
	public void setCursorSize(int nSize) {
		nCursorSize = nSize;
	}

	// checkBounds - check whether an integer is within defined bounds
	private int checkBounds(int value, int lower, int upper) {
		// check lower bounds
		if (value < lower) return lower;
		// check upper bounds
		if (value > upper) return upper;
		// it's ok
		return value;
	}

	// newBounds - handle new console dimensions (this method should
	// be called on every bounds change or in constructor, not during
	// paint procedure)
	public  void newBounds(int x, int y, int w, int h) {
		// Ignores zero or negative sizes, which is what getBounds reports before the panel is laid
		// out.
		Font   tmpFont;
		String fontName;
		System.err.println("Console: newBounds(" + x + "," + y 
			+ "," + w + "," + h + ")");

		// must have a valid size!
		if (w > 0 && h > 0) {
			// Set up offscreen image with the size of the whole Console
			Dimension d = getSize();
			// The off-screen image covers the whole component, borders and frame included, not
			// just the text grid.
			m_imgOffScreenImage = createImage(d.width, d.height);
			// createImage gives null until the panel is displayed; update then draws nothing
			if (m_imgOffScreenImage != null) m_gOffScreenGraphics = m_imgOffScreenImage.getGraphics();
			int xborder = 0;
			int yborder = 0;

			// decrease area available for screen by the border insets
			if (insets != null) {
				// decrease for paddings
				w -= xborder = insets.left + insets.right;
				h -= yborder = insets.top + insets.bottom;
			}

			// If bMSDOSFrame then allow extra room for the frame border
			if (GSJC.thisInstance.bMSDOSFrame) {
				// Reserves 11 pixels of width and 30 of height for the drawn frame and title bar.
				w -= 11;
				h -= 30;
			}

			tmpFont = fontNormal;
			fontName = fontNormal.getName();
			fm = getFontMetrics(fontNormal);
			if (fm != null) {
				// The width of '@' is taken as the cell width, which assumes a fixed-pitch font.
				charWidth = fm.charWidth('@');
				charHeight = fm.getHeight();
			}

			switch (resizeStrategy) {
				case RESIZE_NONE:
					break;
				case RESIZE_SCREEN:		// resize screen rows and columns accordingly
					// The grid becomes as many cells as fit at the current font size, e.g. 640 by
					// 400 pixels with 8 by 16 cells gives 80 by 25.
					// setWindowSize runs newBounds again, which finds the grid unchanged
					if (w / charWidth != size.width || h / charHeight != size.height)
						setWindowSize(w / charWidth, h / charHeight);
					break;
				case RESIZE_FONT:		// just resize the font and recalculate
										// char width and height accordingly
					int height = h / size.height;
					// Target cell size in pixels: the available area divided by the current
					// columns and rows.
					int width = w / size.width;

					// The search starts from a point size equal to the current cell height in
					// pixels.
					fm = getFontMetrics(fontNormal = new Font(fontName,
							GSJC.thisInstance.nFontStyle, charHeight));

					// if initially too small, increment size until too big
					if (fm.getHeight() < height ||
						fm.charWidth('@') < width) {
						// Grows the point size until both the height and the '@' width reach the
						// target cell size.
						do {
							fm = getFontMetrics(fontNormal = new Font(fontName,
								GSJC.thisInstance.nFontStyle,
								++charHeight));
						} while (fm.getHeight() < height ||
							fm.charWidth('@') < width);
					}

					// if initially too large, decrement size until too small
					// Note: must keep point size (charHeight) >= 1:
					if (fm.getHeight() > height ||
						fm.charWidth('@') > width) {
						// Then shrinks the point size until both fit, stopping at 1, so the result
						// is the largest size that fits unless it reaches 1.
						do {
							fm = getFontMetrics(fontNormal = new Font(fontName,
								GSJC.thisInstance.nFontStyle,
								--charHeight));
						} while (charHeight > 1 && (fm.getHeight() > height ||
							fm.charWidth('@') > width));
					}

					// if font height <= 1 then restore old font
					// and inform user
					if (charHeight <= 1) {
						// At point size 1 or below, the font from before the search is put back.
						fontNormal = tmpFont;
						// give a soft warning
						System.err.println("Console: unable to resize font");
					}

					// adjust font's properties
					setFont(fontNormal);
					fm = getFontMetrics(fontNormal);

					// adjust char width and height variables
					charWidth = fm.charWidth('@');
					charHeight = fm.getHeight();
					charDescent = fm.getDescent();
					break;
				default:
					break;
			}

			// mark all lines as needing to be re-drawn
			update[0] = true;

			// Let paintAll() actually draw the stuff:
			repaint();		// Calls update() which calls paintAll()
		}
	}

	// Double buffering -- implementation.
	public  void update(Graphics g) {
		// Does nothing until newBounds has created the off-screen image.
		if (m_imgOffScreenImage == null) return;
		// Draws the changed rows off-screen first, then copies the whole image in one step to
		// avoid flicker.
		paintAll(m_gOffScreenGraphics);
		paint(g);
	}

	// clearScreen - clear screen
	public void clearScreen() {
		// clear each line
		for (int l = 0; l < size.height; l++){
			// clear each character
			for (int c = 0; c < size.width; c++) {
				// set space (32) with default (7) color "attribute"
				// (gray on black background)
				putChar(c, l, (char)32, 7);
			}
		}
	}

	// setCursorPos - set cursor position
	public void setCursorPos(int c, int l) {
		// check that coords are valid
		c = checkBounds(c, 0, size.width - 1);
		// Both the old and new cursor rows are flagged, so the old bar is erased and the new one
		// drawn on the next paint.
		l = checkBounds(l, 0, size.height - 1);

		// mark previous cursor position as requiring character block
		// re-drawing
		markLine(cursorY, 1);

		// set new coords
		cursorX = (c < size.width)? c : size.width;
		cursorY = (l < size.height)? l : size.height;

		// mark line with new cursor position as requiring character block
		// re-drawing
		markLine(l, 1);
	}

	// getCursorPos - get cursor position
	public Dimension getCursorPos() {
		return new Dimension(cursorX, cursorY);
	}

	// getDisplaySize - get console size in pixels (without
	// any border paddings, if someone needs them)
	public Dimension getDisplaySize() {
		// Text grid size only; the insets and the frame are not included.
		return new Dimension(size.width * charWidth, size.height *
								charHeight);
	}

	// getCharSize - get font character size
	public Dimension getCharSize() {
		// return character size
		return new Dimension(charWidth, charHeight);
	}

	public int getColumns() {
		// return number of text columns
		return size.width;
	}

	// markLine - mark line (starting with position [l] as requiring
	// re-display in [n] lines
	public void markLine(int l, int n) {
		// Flags n rows starting at the clamped row l, stopping at the last row, so an n that runs
		// past the bottom is harmless.
		int i;

		// check that range is valid
		l = checkBounds(l, 0, size.height - 1);

		// mark line
		for (i = 0; i < n && l + i < size.height; i++) update[l + i + 1] = true;
	}

	// getRows - return number of text rows on the screen
	public int getRows() {
		return size.height;
	}

	// setCursorVisible - sets cursor visibility
	public void setCursorVisible(boolean bVisible) {
		bCursorVisible = bVisible;
	}

	// InitializeConsole - routine called by all constructors
	// as a helper routine
	private void InitializeConsole(int width, int height, String fontname, int fsize) {
		// Seed for the caption font search; the first size tried is 3.
		int     nCaptionSize = 2;
		System.err.println("Console: screen size: [" + width + "," + height + "]");

		// set font properties
		this.fontNormal = new Font(fontname, GSJC.thisInstance.nFontStyle, fsize);

		// Determine font size required to show our caption
		do {
			// Raises the caption font size by one point at a time until its ascent is at least 13
			// pixels, enough to fill the title bar.
			fm = getFontMetrics(fontCaption=new Font("DialogInput", GSJC.thisInstance.nFontStyle, ++nCaptionSize));
		}  while (fm.getAscent() < 13);

		setFont(this.fontNormal);
		fm = getFontMetrics(fontNormal);
		if (fm != null) {
			charWidth = fm.charWidth('@');
			this.charHeight = fm.getHeight();
			charDescent = fm.getDescent();
		}

		// Fitting the font to the panel is the default behaviour.
		resizeStrategy = RESIZE_FONT;  // Resize the Font (default)

		// set console size
		this.size = new Dimension(width, height);

		// allocate buffers
		charArray = new char[size.height][size.width];
		charAttributes = new int[size.height][size.width];
		bufSize = size.height;
		// Spare capacity of twice the initial rows; setWindowSize raises it when a taller screen
		// is requested.
		maxBufSize = 2 * size.height;

		// allocate and initialize screen line update flags
		update = new boolean[size.height + 1];
		// Index 0 stays false, so the first paint draws only the rows flagged here, which is every
		// row.
		for (int i = 1; i <= size.height; i++) {
			update[i] = true;
		}

		// make console "self-sufficient" and take full
		// control over the response
		setLayout(null);

		// create component listener
		addComponentListener(new ComponentAdapter() {
			// respond to changes in bounds on next update
			public void componentResized(ComponentEvent ce) {
				// get current bounds
				Rectangle rectBounds = getBounds();

				// resize console
				newBounds(rectBounds.x, rectBounds.y, rectBounds.width,
						rectBounds.height);
			}
		});

		// If MS-DOS frame then load the frame images
		if (GSJC.thisInstance.bMSDOSFrame) {
			// The frame images are loaded relative to the code base of GSJC.thisInstance and are
			// drawn only when the MS-DOS frame is on.
			URL	  url = GSJC.thisInstance.getCodeBase();
			imgMSDOS = GSJC.thisInstance.getImage(url, "msdos.gif");
			imgButtons = GSJC.thisInstance.getImage(url, "buttons.gif");
		}

		// resize console according to initial or current layout manager size
		Rectangle rect = getBounds();
		// Applies the current bounds right away; if the panel has no size yet, this has no effect
		// and the resize listener does the work later.
		newBounds(rect.x, rect.y, rect.width, rect.height);
	}
}
