import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents a logical frame (rectangular region) within an atlas image
public final class Frame {
	/** Public horizontal clipping boundary used during drawing */
	public static int clipRight;
	/** Source top-left X within backing atlas */
	private int srcX;
	/** Source top-left Y within backing atlas */
	private int srcY;
	/** Rendered frame dimensions */
	public int width, height;
	/** Atlas image */
	public Image image;

	public Frame() {
		this.height = 0;
		this.width = 0;
		this.image = null;
	}

	public Frame(final int srcX, final int srcY, final int width, final int height, final Frame atlasFrame) {
		this.srcX = srcX;
		this.srcY = srcY;
		this.width = width;
		this.height = height;
		this.image = atlasFrame.image;
	}

	// Draws using supplied mode (0 normal, 1 horizontally mirrored, other unused)
	public final void draw(final Graphics g, final int x, final int y, final int orientation) {
		try {
			if (g == null || this.image == null) {
				return;
			}
			// Early out if entirely out of bounds relative to global clip
			if (x >= Frame.clipRight || x + this.width <= 0) {
				return;
			}
			final int sx = this.srcX;
			final int sy = this.srcY;
			// Constrain drawing region to nonnegative coordinate space and global clip
			int dstX = x;
			int dstWidth = this.width;
			if (x < 0) {
				dstWidth += x;
				dstX = 0;
			}
			if (dstX + dstWidth > Frame.clipRight && dstX < Frame.clipRight) {
				dstWidth = Frame.clipRight - dstX;
			}
			// Save original clip
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipW = g.getClipWidth();
			final int clipH = g.getClipHeight();
			// Set clip to computed region
			g.clipRect(dstX, y, dstWidth, this.height);
			switch (orientation) {
			case 0: {
				g.drawImage(this.image, x - sx, y - sy, 0);
				break;
			}
			case 1: {
				g.drawRegion(this.image, sx, sy, this.width, this.height, 2, x, y, 20);
				break;
			}
			}
			// Restore clip
			g.setClip(clipX, clipY, clipW, clipH);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
