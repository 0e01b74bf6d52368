import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Lightweight bitmap + system fallback text renderer supporting multiple sprite-sheet glyph pages
public final class Strings {
	// Tracked maximum single glyph width among all loaded pages
	private int maxGlyphWidth;
	private Image[] pages;
	/** Cumulative pixel offsets of each glyph (prefix sum of widths) */
	private int[][] offsets;
	/** Individual glyph widths per page */
	private byte[][] widths;
	/** Inter-glyph gap, read from the first page */
	private int charGap;
	/** Characters available on each page, searched in page order */
	private String[] charSets;
	private boolean useSystemFont;
	/** Extra horizontal spacing added to each glyph */
	private int extraSpacing;

	private Strings() {
		this.maxGlyphWidth = 0;
		this.charGap = 0;
		this.useSystemFont = false;
		this.extraSpacing = 0;
	}

	public Strings(final boolean useSystemFont) {
		this.maxGlyphWidth = 0;
		this.charGap = 0;
		this.extraSpacing = 0;
		this.useSystemFont = true;
	}

	/**
	 * Loads a set of split bitmap font pages:
	 * <baseName>_<index>.png with accompanying resource <baseName>_<index> giving
	 * character list and widths.
	 */
	public static Strings load(String baseName, final int unused, final int pageCount) {
		final Strings font = new Strings();
		font.extraSpacing = 0;
		int glyphCount = 0;
		try {
			font.charSets = new String[pageCount];
			font.pages = new Image[pageCount];
			font.offsets = new int[pageCount][];
			font.widths = new byte[pageCount][];
			for (int i = 0; i < pageCount; ++i) {
				font.pages[i] = Image.createImage(baseName + "_" + i + ".png");
				// Read metrics resource (BIG ENDIAN format assumed by DataInputStream)
				final StringBuffer chars = new StringBuffer();
				final DataInputStream fontData = new DataInputStream(MM.getResource(baseName + "_" + i));
				try {
					glyphCount = fontData.readByte(); // number of glyphs on this page
					if (i == 0) {
						font.charGap = fontData.readByte(); // only read inter-glyph gap on first page
					} else {
						fontData.readByte(); // skip gap entry on later pages
					}
					font.offsets[i] = new int[glyphCount + 1];
					font.widths[i] = new byte[glyphCount + 1];
					for (int j = 0; j < glyphCount; ++j) {
						chars.append(fontData.readUTF()); // characters of this glyph
						font.widths[i][j] = fontData.readByte();
						if (font.maxGlyphWidth < font.widths[i][j]) {
							font.maxGlyphWidth = font.widths[i][j];
						}
						font.offsets[i][j + 1] = font.offsets[i][j] + font.widths[i][j];
					}
					fontData.close();
					font.charSets[i] = chars.toString();
				} catch (Exception ex3) {}
			}
		} catch (Exception e) {
			if (font.pages == null || font.pages[0] == null) {
				return null;
			}
		}
		return font;
	}

	/**
	 * Draws text with support for alignment bits similar to LCD flags
	 */
	public final void drawText(final Graphics g, final String txt, int x, int y, final int anchor) {
		if (this.useSystemFont) {
			g.setColor(7355146);
			try {
				g.drawString(txt, x, y, anchor);
			} catch (Exception localEx) {}
			return;
		}
		// Save original clip, set anchored drawing
		final int origX = g.getClipX();
		final int origY = g.getClipY();
		final int origW = g.getClipWidth();
		final int origH = g.getClipHeight();
		// Horizontal adjustments
		if ((anchor & 0x1) == 0x1) {
			x -= this.getTextWidth(txt) >> 1;
		}
		if ((anchor & 0x8) == 0x8) {
			x -= this.getTextWidth(txt);
		}
		// Vertical adjustments
		if ((anchor & 0x40) == 0x40) {
			y -= this.getLineHeight() >> 1;
		}
		if ((anchor & 0x20) == 0x20) {
			y -= this.getLineHeight();
		}
		int j = -1;
		int pos = x;
		final String upper = txt.toUpperCase();
		for (int i = 0; i < upper.length(); ++i) {
			if (upper.charAt(i) != ' ') {
				for (int page = 0; page < this.charSets.length; ++page) {
					if (this.charSets[page] != null && (j = this.charSets[page].indexOf(upper.charAt(i))) != -1) {
						g.setClip(pos, y, this.widths[page][j], this.pages[page].getHeight());
						g.drawImage(this.pages[page], pos - this.offsets[page][j], y, 20);
						pos += this.widths[page][j] + this.extraSpacing + this.charGap;
						break;
					}
				}
				g.setClip(origX, origY, origW, origH);
				if (j == -1) {
					System.out.println("Not_found: " + upper.charAt(i));
				}
			} else {
				pos += this.widths[0][0] + this.charGap;
			}
		}
	}

	/**
	 * Returns line height (height of first sheet)
	 */
	public final int getLineHeight() {
		if (this.useSystemFont) {
			return Font.getDefaultFont().getHeight();
		}
		return this.pages[0].getHeight();
	}

	/**
	 * Calculates total width of given text (ignoring drawing)
	 */
	public final int getTextWidth(final String txt) {
		if (this.useSystemFont) {
			return Font.getDefaultFont().stringWidth(txt);
		}
		int width = 0;
		int j = -1;
		final String upper = txt.toUpperCase();
		for (int i = 0; i < upper.length(); ++i) {
			if (upper.charAt(i) != ' ') {
				for (int k = 0; k < this.charSets.length; ++k) {
					if (this.charSets[k] != null) {
						j = this.charSets[k].indexOf(upper.charAt(i));
						if (j != -1) {
							width += this.widths[k][j] + this.extraSpacing + this.charGap;
							break;
						}
					}
				}
			} else {
				width += this.widths[0][0] + this.charGap;
			}
		}
		return width;
	}

	/**
	 * Formats a string replacing {idx} tokens with provided arguments
	 */
	public static String format(final String str, final Object[] args) {
		int j = 0;
		final StringBuffer tmp = new StringBuffer();
		final int strLen = str.length();
		for (int i = 0; i < strLen; ++i) {
			if (j != 0) {
				j = 0;
				// Parse index token
				final int end = str.indexOf('}', i);
				if (end > -1) {
					try {
						final int index = Integer.parseInt(str.substring(i, end));
						if (index < args.length) {
							tmp.append(args[index]);
						}
						i = end;
					} catch (Exception ex) {
						tmp.append('{').append(str.charAt(i));
					}
				} else {
					tmp.append('{').append(str.charAt(i));
				}
			} else if (str.charAt(i) != '{') {
				tmp.append(str.charAt(i));
			} else {
				// A '{' followed by another '{' before the next '}' is kept literally
				final int next = str.indexOf('{', i + 1);
				final int end2 = str.indexOf('}', i);
				if (next > -1 && next < end2) {
					tmp.append(str.charAt(i));
				} else {
					j = 1; // enables token parse mode
				}
			}
		}
		return tmp.toString();
	}

	/**
	 * Wraps a text in segments limited to a max pixel width.Returns a vector of individual line strings.
	 */
	public final Vector wrapText(final String str, final int maxW) {
		int i = -1;
		final Vector<String> lines = new Vector<String>();
		do {
			final int index = i + 1;
			// Seek next word boundary or $ delineation
			int tmp = -1;
			do {
				final int end2 = (tmp = str.indexOf(" ", i + 1)) != -1 ? tmp : str.length();
				final int end3 = (tmp = str.indexOf("$", i + 1)) != -1 ? tmp : str.length();
				int end = (end3 < end2) ? end3 : end2;
				// Measure candidate substring
				int w = this.getTextWidth(str.substring(index, end));
				if (w > maxW) {
					// Truncate more precisely if using system font fallback
					if (this.useSystemFont) {
						while (w > maxW) {
							--end;
							w = this.getTextWidth(str.substring(index, end));
						}
					}
					if (i < index) {
						i = end;
					}
					break;
				}
				i = end;
				if (end == end3 || i == str.length()) {
					break;
				}
			} while (i < str.length());
			lines.addElement(str.substring(index, i));
		} while (i < str.length());
		return lines;
	}
}
