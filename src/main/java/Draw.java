import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Depth-sorted drawing queue. Every call queues an operation with its depth z (the last
 * argument); flush(g) paints them in ascending z, equal z in call order, and empties the queue.
 * Anchors are column * 3 + row (column 0 left, 1 centre, 2 right; row 0 top, 1 centre, 2 bottom).
 * Flip 1 mirrors horizontally (only the low bit is used).
 */
public class Draw {
	private static final int IMAGE = 0, RECT = 1, BLEND = 2, TEXT = 3, CLIP = 4;
	private static final int WHOLE = Integer.MAX_VALUE;
	// Colour codes 'A'..'Z' of the parsed text runs.
	private static final int[] COLORS = {
		0xFFFFFF, 0xFFFF00, 0xFF3030, 0x30FF30, 0x40A0FF, 0xFFF9A9, 0xFF9900, 0x4A2600, 0xFFE4B5,
		0x8B4513, 0xC0C0C0, 0x808080, 0xFF00FF, 0x00FFFF, 0x000000, 0xFFC0CB, 0x800000, 0x008000,
		0x000080, 0x808000, 0x800080, 0x008080, 0xA0522D, 0x103C78, 0xFFD700, 0x00FF7F};
	private static final Hashtable images = new Hashtable(); // Integer(set * 1000 + id) -> Image, or MISSING
	private static final Object MISSING = new Object();
	private static final Random rng = new Random();
	// Entries are Object[]{int[]{z, op, args...}, payload}, kept sorted by z (stable).
	private static final Vector queue = new Vector();

	// ---- queue ----

	private static void add(int[] op, Object payload) {
		// Steps back only past strictly deeper entries, so equal depths keep call order.
		int i = queue.size();
		while (i > 0 && ((int[]) ((Object[]) queue.elementAt(i - 1))[0])[0] > op[0]) --i;
		queue.insertElementAt(new Object[]{op, payload}, i);
	}

	/**
	 * Graphics translation is cumulative, so flush subtracts the current one to land exactly on
	 * offset minus camera.
	 */
	public static void flush(Graphics g) {
		// Ops are in world coordinates: the camera (Config.viewX/Y) and the shake offset move them.
		g.translate(GameState.viewOffsetX - Config.viewX - g.getTranslateX(), GameState.viewOffsetY - Config.viewY - g.getTranslateY());
		resetClip(g);
		for (int i = 0; i < queue.size(); ++i) {
			Object[] e = (Object[]) queue.elementAt(i);
			int[] a = (int[]) e[0];
			switch (a[1]) {
			case IMAGE: g.drawRegion((Image) e[1], a[4], a[5], a[6], a[7], a[8], a[2], a[3], Graphics.TOP | Graphics.LEFT); break;
			case RECT:
				g.setColor(a[7]);
				// drawRect covers w + 1 by h + 1 pixels; the minus one makes an outline cover the
				// same area as a fill.
				if (a[6] != 0) g.fillRect(a[2], a[3], a[4], a[5]);
				else g.drawRect(a[2], a[3], a[4] - 1, a[5] - 1);
				break;
			case BLEND: blend(g, a[2], a[3], a[4], a[5], a[6]); break;
			case TEXT: {
				int col = a[4] / 3, row = a[4] % 3;
				g.setColor(a[5]);
				// Text has no vertical-centre anchor, so the middle row draws from the top, half a
				// font height higher.
				g.drawString((String) e[1], a[2], row == 1 ? a[3] - g.getFont().getHeight() / 2 : a[3],
						(col == 0 ? Graphics.LEFT : col == 1 ? Graphics.HCENTER : Graphics.RIGHT) | (row == 2 ? Graphics.BOTTOM : Graphics.TOP));
				break;
			}
			case CLIP: g.setClip(a[2], a[3], a[4], a[5]); break;
			}
		}
		queue.removeAllElements();
		// Translation and clip go back to the screen's so later painting is not shifted.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		resetClip(g);
	}

	// The full 240x320 screen, whatever translation the Graphics carries.
	private static void resetClip(Graphics g) {
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 240, 320);
	}

	// Blends an ARGB colour over the part of the rectangle inside the clip, through an image with
	// alpha (MicroEmulator's drawRGB writes the pixels unblended and untranslated).
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {
		int x0 = Math.max(x, g.getClipX()), x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int y0 = Math.max(y, g.getClipY()), y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
		// When none of the rectangle is inside the clip, no image is built.
		if (x1 <= x0 || y1 <= y0) return;
		int[] pixels = new int[(x1 - x0) * (y1 - y0)];
		for (int i = 0; i < pixels.length; ++i) pixels[i] = argb;
		g.drawImage(Image.createRGBImage(pixels, x1 - x0, y1 - y0, true), x0, y0, Graphics.TOP | Graphics.LEFT);
	}

	// ---- images ----

	public static Image getImage(int set, int id) {
		// Ids must stay under 1000: set 1, id 1000 and set 2, id 0 share a key.
		Integer key = new Integer(set * 1000 + id);
		Object img = images.get(key);
		if (img == null) {
			try {
				img = Image.createImage(new StringBuffer("/img/").append(set).append('_').append(id).append(".png").toString());
			} catch (Exception e) {
				img = null;
			}
			// A failed load is cached too, so a missing file is tried once and from then on
			// returns null.
			if (img == null) img = MISSING;
			images.put(key, img);
		}
		return img == MISSING ? null : (Image) img;
	}

	public static Image imageOf(int set, int id) {
		return getImage(set, id);
	}

	public static Image getAsset(int set, int id) {
		return getImage(set, id);
	}

	public static void loadAsset(int set, int id) {
		getImage(set, id);
	}

	// The region {sx, sy, sw, sh} cut to the image bounds, or null when nothing is left.
	private static int[] clamp(Image img, int sx, int sy, int sw, int sh) {
		int w = img.getWidth(), h = img.getHeight();
		// Comparing sw with w - sx avoids the overflow of sx + WHOLE; a 64-wide image with sx 48
		// and sw 32 keeps width 16.
		int x0 = Math.max(sx, 0), x1 = sw > w - sx ? w : sx + sw;
		int y0 = Math.max(sy, 0), y1 = sh > h - sy ? h : sy + sh;
		return x1 <= x0 || y1 <= y0 ? null : new int[]{x0, y0, x1 - x0, y1 - y0};
	}

	private static void queueRegion(int set, int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int flip, int z) {
		Image img = getImage(set, id);
		int[] r = img == null ? null : clamp(img, sx, sy, sw, sh);
		if (r == null) return;
		// Column 0, 1, 2 shifts left by none, half or all of the clamped width; anchor 4 puts a 32
		// by 16 region drawn at (100, 50) at (84, 42).
		add(new int[]{z, IMAGE, x - r[2] * (anchor / 3) / 2, y - r[3] * (anchor % 3) / 2, r[0], r[1], r[2], r[3],
				(flip & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE}, img);
	}

	public static void drawImage(int set, int id, int x, int y, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, 0, 0, WHOLE, WHOLE, anchor, flip, z);
	}

	public static void drawImageRegion(int set, int id, int x, int y, int sx, int sy, int sw, int sh, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, sx, sy, sw, sh, anchor, flip, z);
	}

	public static void drawImagePart(int set, int id, int x, int y, int[] r, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, r[0], r[1], r[2], r[3], anchor, flip, z);
	}

	// Byte regions are read unsigned (0..255).
	public static void drawImagePartByte(int set, int id, int x, int y, byte[] r, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, r[0] & 0xFF, r[1] & 0xFF, r[2] & 0xFF, r[3] & 0xFF, anchor, flip, z);
	}

	public static void drawImagePartShort(int set, int id, int x, int y, short[] r, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, r[0], r[1], r[2], r[3], anchor, flip, z);
	}

	public static void drawFrame(int set, int id, int x, int y, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, 0, 0, WHOLE, WHOLE, anchor, flip, z);
	}

	public static void drawFrame(int set, int id, int x, int y, byte[] region, byte anchor, byte flip, int z) {
		drawImagePartByte(set, id, x, y, region, anchor, flip, z);
	}

	public static void drawFrame(int set, int id, int x, int y, int sx, int sy, int sw, int sh, byte anchor, byte flip, int z) {
		queueRegion(set, id, x, y, sx, sy, sw, sh, anchor, flip, z);
	}

	public static void drawFrame(int set, int id, byte[][][] modules, byte[][] frames, int x, int y, int frame, boolean flip, byte anchor, int z) {
		drawModuleFrame(set, id, modules, frames, x, y, frame, flip, anchor, z);
	}

	public static void drawActor(int set, int id, byte[][][] sets, byte[][] frames, int x, int y, int frame, boolean flip, byte anchor, int z) {
		drawModuleFrame(set, id, sets, frames, x, y, frame, flip, anchor, z);
	}

	/**
	 * frames[frame] lists triples (module index m, dx, dy); module m is the region modules[m][0] =
	 * {sx, sy, sw, sh} (unsigned), drawn at offset (dx, dy). The anchor places the bounding box of
	 * the pieces; flip mirrors the whole frame. With either table null the whole image is drawn.
	 */
	public static void drawModuleFrame(int set, int id, byte[][][] modules, byte[][] frames, int x, int y, int frame, boolean flip, byte anchor, int z) {
		if (modules == null || frames == null) {
			drawImage(set, id, x, y, anchor, (byte) (flip ? 1 : 0), z);
			return;
		}
		Image img = getImage(set, id);
		if (img == null || frame < 0 || frame >= frames.length || frames[frame] == null) return;
		byte[] f = frames[frame];
		// Three bytes a piece; leftover bytes are ignored.
		int[][] pieces = new int[f.length / 3][];
		int minX = WHOLE, minY = WHOLE, maxX = -WHOLE, maxY = -WHOLE;
		for (int k = 0; k < pieces.length; ++k) {
			int m = f[3 * k] & 0xFF;
			if (m >= modules.length || modules[m] == null || modules[m].length == 0) continue;
			byte[] r = modules[m][0];
			int[] c = clamp(img, r[0] & 0xFF, r[1] & 0xFF, r[2] & 0xFF, r[3] & 0xFF);
			if (c == null) continue;
			// Offsets are signed, unlike the region bytes.
			int dx = f[3 * k + 1], dy = f[3 * k + 2];
			pieces[k] = new int[]{c[0], c[1], c[2], c[3], dx, dy};
			minX = Math.min(minX, dx); maxX = Math.max(maxX, dx + c[2]);
			minY = Math.min(minY, dy); maxY = Math.max(maxY, dy + c[3]);
		}
		// No piece survived clamping, so the bounds still hold their start values.
		if (maxX < minX) return;
		int left = x - (maxX - minX) * (anchor / 3) / 2, top = y - (maxY - minY) * (anchor % 3) / 2;
		for (int k = 0; k < pieces.length; ++k) {
			int[] p = pieces[k];
			if (p == null) continue;
			// Mirrored, a piece keeps its distance from the box's right edge: in a box from -8 to
			// 24, a piece at -8 with width 8 moves from 0 to 24 past left.
			int px = flip ? left + maxX - p[4] - p[2] : left + p[4] - minX;
			add(new int[]{z, IMAGE, px, top + p[5] - minY, p[0], p[1], p[2], p[3],
					flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE}, img);
		}
	}

	/** Column `column` of a frame record. */
	public static int frameFor(byte[] record, int column) {
		return record[column];
	}

	public static int readFrameValue(byte[] record, int column) {
		return frameFor(record, column);
	}

	// ---- shapes ----

	public static void fillRect(int x, int y, int w, int h, boolean fill, byte anchor, int colour, int z) {
		if (w <= 0 || h <= 0) return;
		add(new int[]{z, RECT, x - w * (anchor / 3) / 2, y - h * (anchor % 3) / 2, w, h, fill ? 1 : 0, colour}, null);
	}

	public static void fillTranslucent(int x, int y, int w, int h, int argb, int z) {
		add(new int[]{z, BLEND, x, y, w, h, argb}, null);
	}

	public static void drawShadedBox(int x, int y, int w, int h, int colour, int argb, int z) {
		fillTranslucent(x, y, w, h, argb, z);
		// Same depth and queued after, so the border paints over the blend.
		fillRect(x, y, w, h, false, (byte) 0, colour, z);
	}

	// A dark panel with a light border and the frame image (if any) on the top corners.
	public static void drawPanelFrame(int set, int id, int x, int y, int w, int h, boolean fill, int z) {
		if (fill) fillRect(x, y, w, h, true, (byte) 0, color('X'), z);
		fillRect(x, y, w, h, false, (byte) 0, color('F'), z);
		drawImage(set, id, x, y, (byte) 0, (byte) 0, z);
		// Anchor 6 is top-right, so the mirrored corner image ends at x + w.
		drawImage(set, id, x + w, y, (byte) 6, (byte) 1, z);
	}

	public static void clipArea(int x, int y, int w, int h, int z) {
		add(new int[]{z, CLIP, x, y, w, h}, null);
	}

	// ---- text ----

	public static int color(char code) {
		return code >= 'A' && code <= 'Z' ? COLORS[code - 'A'] : 0xFFFFFF;
	}

	public static void drawString(String s, int x, int y, byte anchor, int colour, int z) {
		add(new int[]{z, TEXT, x, y, anchor, colour}, s);
	}

	public static void drawOutlinedString(String s, int x, int y, byte anchor, int outline, int colour, int z) {
		// The four shifted copies come first; at equal depth the text itself paints over them.
		drawString(s, x - 1, y, anchor, outline, z);
		drawString(s, x + 1, y, anchor, outline, z);
		drawString(s, x, y - 1, anchor, outline, z);
		drawString(s, x, y + 1, anchor, outline, z);
		drawString(s, x, y, anchor, colour, z);
	}

	public static void drawText(char[][] text, int x, int y, int charW, int lineH, int perLine, byte anchor, int z) {
		queueChars(text, x, y, charW, lineH, 0, WHOLE, perLine, anchor, false, z);
	}

	public static void drawTextRange(char[][] text, int x, int y, int charW, int lineH, int start, int end, int perLine, byte anchor, int z) {
		queueChars(text, x, y, charW, lineH, start, end, perLine, anchor, false, z);
	}

	public static void drawCenteredText(char[][] text, int x, int y, int charW, int lineH, int perLine, byte anchor, int z) {
		queueChars(text, x, y, charW, lineH, 0, WHOLE, perLine, anchor, true, z);
	}

	/**
	 * Characters start..end-1 of text[0] in cells of charW, a new line (lineH lower) every perLine
	 * characters counted from start. Each line is aligned on x by the anchor's column (always
	 * centred when centred is set); the anchor's row applies to each line. text[1] holds the
	 * colour code letters.
	 */
	private static void queueChars(char[][] text, int x, int y, int charW, int lineH, int start, int end, int perLine, int anchor, boolean centred, int z) {
		char[] chars = text[0], codes = text[1];
		if (chars == null || perLine <= 0) return;
		if (end > chars.length) end = chars.length;
		int col = centred ? 1 : anchor / 3;
		for (int i = Math.max(start, 0); i < end; ++i) {
			int n = i - start, line = n / perLine;
			// The last line can be shorter: 10 characters at 4 a line give lines of 4, 4 and 2.
			int lineLen = Math.min(perLine, end - start - line * perLine);
			// Centred lines start half their width left of x: 2 characters of 8 pixels at x 100
			// start at 92.
			int cx = x - lineLen * charW * col / 2 + n % perLine * charW;
			int colour = color(codes != null && i < codes.length ? codes[i] : 'A');
			// Each character is queued alone with column 0, so it draws left-aligned from cx.
			add(new int[]{z, TEXT, cx, y + line * lineH, anchor % 3, colour}, String.valueOf(chars[i]));
		}
	}

	// ---- random ----

	/** Uniform in [min(a, b), max(a, b)]. */
	public static int random(int a, int b) {
		int lo = Math.min(a, b);
		// The bound is at least 1 while the span fits an int; random(5, 2) gives 2 to 5.
		return lo + rng.nextInt(Math.max(a, b) - lo + 1);
	}

	public static int randomUpTo(int n) {
		return random(0, n);
	}
}
