/*
 * Turns the state of a TMS9918A-family video chip, including SMS2VDP and GGVDP, into DisplayWindow
 * pixels one scanline at a time, and serves palette, tileset, tilemap, sprite and per-dot views of
 * that state. setVDP must come first: it binds vram and sizes the window, and setMode then picks
 * an inner Renderer from the mode bits. For each line, prepareSprites clears that line's buffer
 * and adds sprite pixels, then renderLine draws the background against them and records scroll,
 * base address and mode for the viewers. Palette writes go through updateColor, which can split a
 * line into per-dot-pair color tables. Decoded tile rows are cached and rebuilt only after
 * makePatternDirty.
 */
package output;

import components.input.InputDevice;
import components.input.SMSLightPhaser;
import components.video.GGVDP;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

public class SMSDisplayWindow implements PaletteRenderer, TilesetRenderer,
		TilemapRenderer, SpriteRenderer, PixelProvider {
	
	/**
	 * Per-mode drawing strategy. renderLine reads the sprite flags that prepareSprites left in
	 * lineBuffer, so for any given line prepareSprites has to run first.
	 */
	private interface Renderer {
		void renderLine();
		void prepareSprites();
	}
	
	/**
	 * Index order matters: the viewers subtract 2, so Auto becomes -2 (a guessed palette per
	 * tile), TMS becomes -1 (forced TMS colors), and 0 and 1 select the palette bit.
	 */
	private static final String [] PALETTE_NAMES = {"Auto", "TMS", "0", "1"};
	/**
	 * Index 0 means the current base; any other index i picks (8 - i) << 11 after the viewers
	 * subtract one, so "3800" at index 1 gives 7 << 11 = 0x3800 and "0" at index 8 gives 0.
	 */
	private static final String [] BASE_ADDRESS_NAMES =
		{"Auto", "3800", "3000", "2800", "2000", "1800", "1000", "800", "0"};
	
	/**
	 * Bit flags combined into ggShowOffscreenArea; GG_SHOW_WHOLE_OFFSCREEN_AREA is the horizontal
	 * and vertical bits together (2 | 4 = 6).
	 */
	public static final int GG_HIDE_LEFT_MOST_COLUMN = 1;
	public static final int GG_SHOW_HORIZONTAL_OFFSCREEN_AREA = 2;
	public static final int GG_SHOW_VERTICAL_OFFSCREEN_AREA = 4;
	public static final int GG_SHOW_WHOLE_OFFSCREEN_AREA = 6;
	
	/**
	 * Bits of a lineBuffer entry: FLAG_SPRITE means some sprite covers the dot, even with a
	 * transparent pixel, and FLAG_VISIBLE_PIXEL means that sprite pixel is opaque; the low six
	 * bits hold the sprite index (read back with & 63), and the color index sits from bit 8 up.
	 */
	static final int FLAG_SPRITE = 0x80;
	static final int FLAG_VISIBLE_PIXEL = 0x40;
	
	/**
	 * Active display width in dots; with borders a row is 13 + 256 + 15 = 284 dots.
	 */
	private static final int WIDTH = 256;
	/**
	 * Radius in pixels of the light phaser crosshair, used both for drawing it and for deciding
	 * which lines and dots see its light.
	 */
	private static final int CROSSHAIR_RADIUS = 3;
	
	protected final DisplayWindow displayWindow;
	
	protected Renderer renderer;
	
	/**
	 * Indexed by port & 1; a null slot means no light phaser on that port.
	 */
	private final SMSLightPhaser [] lightPhasers = new SMSLightPhaser[2];
	private boolean hasLightPhaser;
	
	/**
	 * Each table holds 32 platform colors, two palettes of 16. Buffers 0..141 serve one pair of
	 * dots each across the 284-dot bordered line; buffer 170 is the table used while no mid-line
	 * change is pending.
	 */
	protected final int [][] colorsBuffers = new int[171][32];
	/**
	 * Every entry aliases the last buffer, so all dot pairs see the same colors.
	 */
	protected final int [][] colorsPointersUnmodified = new int[142][];
	/**
	 * Entry i is buffer i, so a color applied from some dot pair onward leaves the pairs to its
	 * left untouched.
	 */
	protected final int [][] colorsPointersModified = new int[142][];
	/**
	 * Switched to the modified set by updateColor and back to the unmodified set after each border
	 * line and each mode 4 line.
	 */
	protected int [][] colorsPointers = colorsPointersUnmodified;
	/**
	 * The table the next getColor call reads from; renderers repoint it per dot pair while
	 * drawing.
	 */
	protected int [] colors;
	protected int [] vram;
	protected TMS9918A vdp;
	protected final int ggShowOffscreenArea;
	protected final boolean smsHideBorders;
	protected final boolean emulateVDPconstraints;
	
	/**
	 * Indices of the sprites found on the current line; its length is the per-line sprite limit
	 * set by setMode: 4 in the TMS bitmap modes, 8 in mode 4, and 0 where sprites are not drawn.
	 */
	protected int [] spriteBuffer = new int[4];
	protected int spriteCount;
	/**
	 * -1 means no sprite is highlighted.
	 */
	protected int spriteToHighlight = -1;

	protected final int [][] lineBuffers = new int[241][256];
	protected int /* palette << 12 | color << 8 | sprite flags | sprite index */
		[] lineBuffer = lineBuffers[0];
	
	/**
	 * Decoded 4-bit color per dot, indexed by pattern index: bits 0-2 the row, bits 3-11 the tile
	 * number, bit 12 set for the horizontally flipped copy and bit 13 for the vertically flipped
	 * one, so each row is cached four times.
	 */
	protected final int [][] patternData = new int[0x4000][8];
	/**
	 * True while a cached row no longer matches VRAM; set by makePatternDirty and cleared only by
	 * updatePattern.
	 */
	protected final boolean [] patternDirty = new boolean[0x4000];
	
	/*
	 *  pairs of dot position and color, terminated by -1
	 */
	protected final int [] colorWrites = new int[33];
	
	/**
	 * Per-line snapshots (index = line, 0..255) taken by renderLine for the viewers, which need
	 * the values in effect when each line was drawn.
	 */
	protected final int [] hScrollValues = new int[256];
	protected final int [] baseAddressValues = new int[256];
	protected final int [] modeBits = new int[256];
	protected final boolean [] displayOnValues = new boolean[256];
	
	/**
	 * Size each sprite had when it was last drawn; largeSpritesSet marks the sprites drawn this
	 * frame, and at frame end the others take the current global setting.
	 */
	protected final boolean [] largeSprites = new boolean[64];
	protected final boolean [] largeSpritesSet = new boolean[64];
	
	/**
	 * Each byte with its bit order reversed.
	 */
	private static final int [] MIRRORED_BITS = new int[256];
	/**
	 * Spreads bit n of a byte to bit 4n, so ORing four planes shifted by 0..3 packs one 4-bit
	 * color index per nibble.
	 */
	private static final int [] STRETCHED_BITPLANE = new int[256];
	
	/**
	 * Platform colors for the 16 TMS color codes; entry 0 stays 0.
	 */
	private static final int [] TMS_COLORS = new int[16];
	/**
	 * 6-bit color per TMS code with two bits per channel, decoded below as red from bits 0-1,
	 * green from 2-3 and blue from 4-5.
	 */
	private static final int [] TMS_CROM = {
	     0, 0,  8, 12, 
	    16, 48, 1, 60, 
	     2,  3, 5, 15, 
	     4, 51, 21, 63
	};
	
	static {
		// Reverses the bits: for 3 the loop builds 0b11 with pos ending at 6, and the final shift
		// by 6 gives 0xC0; 0 stays 0.
		for (int i=0; i<MIRRORED_BITS.length; i++) {
			int value = i, pos = 8;
			while (value > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= value & 1;
				value >>= 1;
				pos--;
			}
			MIRRORED_BITS[i] <<= pos;
		}
		
		// For 0x05, bits 0 and 2 land on bits 0 and 8, giving 0x101.
		for (int i=0; i<STRETCHED_BITPLANE.length; i++) {
			for (int pos=0; pos<8; pos++) {
				if ((i & 1<<pos) != 0)
					STRETCHED_BITPLANE[i] |= 1<<(pos<<2);
			}
		}
		
		// Each 2-bit channel is scaled by 255/3, so 0..3 becomes 0, 85, 170 and 255.
		for (int i=1; i<TMS_CROM.length; i++) {
			TMS_COLORS[i] = DisplayWindow.toPlatformColor(
					(TMS_CROM[i]&0x03) * 255/3,
					((TMS_CROM[i]&0x0c)>>2) * 255/3,
					((TMS_CROM[i]&0x30)>>4) * 255/3
			);
		}
	}
	
	/**
	 * The public entry keeps VDP timing constraints emulated; the protected constructor lets them
	 * be switched off.
	 */
	public SMSDisplayWindow(DisplayWindow displayWindow, int ggShowOffscreenArea,
			boolean smsHideBorders) {
		this(displayWindow, ggShowOffscreenArea, smsHideBorders, true);
	}
	
	protected SMSDisplayWindow(DisplayWindow displayWindow,
			int ggShowOffscreenArea, boolean smsHideBorders,
			boolean emulateVDPconstraints) {
		this.displayWindow = displayWindow;
		this.ggShowOffscreenArea = ggShowOffscreenArea;
		this.smsHideBorders = smsHideBorders;
		this.emulateVDPconstraints = emulateVDPconstraints;
		// The unmodified set points at the last buffer, which no entry of the modified set
		// aliases.
		colorsPointersUnmodified[0] =
			colorsBuffers[colorsBuffers.length - 1];
		for (int i=1; i<colorsPointersUnmodified.length; i++)
			colorsPointersUnmodified[i] = colorsPointersUnmodified[0];
		for (int i=0; i<colorsPointersModified.length; i++)
			colorsPointersModified[i] = colorsBuffers[i + 0];
		colors = colorsPointers[0];
		// An empty write list is a -1 in the first slot.
		Arrays.fill(colorWrites, -1);
	}
	
	/**
	 * patternIndex is tile * 8 + row, i.e. the VRAM address of the row divided by 4, and must stay
	 * below 0x1000. All four cached variants are marked, and the vertically flipped ones hold this
	 * row at row ^ 7. Example: 9 (tile 1, row 1) marks 9, 0x1009, 0x200E and 0x300E.
	 */
	public void makePatternDirty(int patternIndex) {
		patternDirty[patternIndex] = true;
		patternDirty[0x1000 | patternIndex] = true;
		patternDirty[0x2000 | patternIndex^7] = true;
		patternDirty[0x3000 | patternIndex^7] = true;		
	}
	
	/**
	 * Rebuilds one cached row from its four bitplane bytes only when the row is flagged dirty; the
	 * mode 4 renderer calls it before reading patternData.
	 */
	void updatePattern(int patternIndex) {
		if (patternDirty[patternIndex]) {
			// Bits 0-11 of the index times 4 give the VRAM address of the row's four plane bytes,
			// and the vertical flip bit swaps row for row ^ 7: 0x200E gives 0x38, flipped to 0x24,
			// where row 9 starts.
			int address = (patternIndex & 0xfff) << 2;
			if ((patternIndex & 0x2000) != 0)
				address ^= 7<<2;
			int plane0 = vram[address];
			int plane1 = vram[address | 1];
			int plane2 = vram[address | 2];
			int plane3 = vram[address | 3];
			
			// An all-zero row decodes to zeros, so the table lookups are skipped.
			if (plane0 != 0 || plane1 != 0 || plane2 != 0 || plane3 != 0) {
				// Without the horizontal flip bit the bytes are mirrored so that the leftmost dot
				// (bit 7) lands in the lowest nibble; with it the bytes are used as stored, which
				// reverses the row.
				if ((patternIndex & 0x1000) == 0) {
					plane0 = MIRRORED_BITS[plane0];
					plane1 = MIRRORED_BITS[plane1];
					plane2 = MIRRORED_BITS[plane2];
					plane3 = MIRRORED_BITS[plane3];
				}
				
				// Plane n supplies bit n of each dot's color index.
				int buffer =
					  (STRETCHED_BITPLANE[plane3]<<3)
					| (STRETCHED_BITPLANE[plane2]<<2)
					| (STRETCHED_BITPLANE[plane1]<<1)
					| (STRETCHED_BITPLANE[plane0]);
				
				// Dot i is nibble i, taken from the low end.
				for (int i=0; i<8; i++) {
					int value = buffer & 0xf;
					buffer >>= 4;
					patternData[patternIndex][i] = value;
				}
			} else {
				Arrays.fill(patternData[patternIndex], 0);
			}
			patternDirty[patternIndex] = false;
		}
	}
	
	/**
	 * Same decode as updatePattern, but a dirty row is decoded into a copy and its flag stays set,
	 * so viewer calls neither alter the shared cache nor stop the renderer's later rebuild. A
	 * clean row returns the cached array itself, which callers must not modify.
	 */
	private int [] getPatternData(int patternIndex) {
		int [] result = patternData[patternIndex];
		if (patternDirty[patternIndex]) {
			result = result.clone();
			
			int address = (patternIndex & 0xfff) << 2;
			if ((patternIndex & 0x2000) != 0)
				address ^= 7<<2;
			int plane0 = vram[address];
			int plane1 = vram[address | 1];
			int plane2 = vram[address | 2];
			int plane3 = vram[address | 3];
			
			if (plane0 != 0 || plane1 != 0 || plane2 != 0 || plane3 != 0) {
				if ((patternIndex & 0x1000) == 0) {
					plane0 = MIRRORED_BITS[plane0];
					plane1 = MIRRORED_BITS[plane1];
					plane2 = MIRRORED_BITS[plane2];
					plane3 = MIRRORED_BITS[plane3];
				}

				int buffer =
					  (STRETCHED_BITPLANE[plane3]<<3)
					| (STRETCHED_BITPLANE[plane2]<<2)
					| (STRETCHED_BITPLANE[plane1]<<1)
					| (STRETCHED_BITPLANE[plane0]);

				for (int i=0; i<8; i++) {
					int value = buffer & 0xf;
					buffer >>= 4;
					result[i] = value;
				}
			} else {
				Arrays.fill(result, 0);
			}
		}
		return result;
	}
	
	/**
	 * Applies a palette change to the whole line: recomputes entry index, copies the resulting
	 * table into all 171 buffers (dropping any earlier mid-line split), then switches to the
	 * per-pair tables. Channels are scaled to 0..255, e.g. red 2 with maxIntensity 3 gives 170.
	 */
	public void updateColor(int index) {
		// Before any split this starts from the shared table; once split, it continues from
		// whichever table the renderer selected last.
		if (colorsPointers != colorsPointersModified)
			colors = colorsPointers[0];
		int blue = vdp.getColorBlue(index);
		int green = vdp.getColorGreen(index);
		int red = vdp.getColorRed(index);
		int maxIntensity = vdp.getColorMaxIntensity();
		colors[index] = DisplayWindow.toPlatformColor(
				red * 255/maxIntensity,
				green * 255/maxIntensity,
				blue * 255/maxIntensity
		);
		for (int i=0; i<colorsBuffers.length; i++) {
			System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
		}
		colorsPointers = colorsPointersModified;
	}
	
	/**
	 * Handles a palette write made at a horizontal position. The position becomes x, a dot on the
	 * 284-dot bordered line, and with immediate the new color applies to dot pairs from x onward.
	 * With constraint emulation the write is also queued in colorWrites so the renderer repaints
	 * that dot in the written color after the line.
	 */
	public void updateColor(int index, int horizontalPosition, boolean immediate) {
		// Shifts the position by 18 and rounds up to an odd dot: 30 gives 12, then 13; values
		// below 254 also get bit 1 set, so 13 becomes 15.
		int x = horizontalPosition - 18 + ((~(horizontalPosition - 18)) & 1);
		if (x < 254)
			x |= 2;
		// On a non-GG chip with the display on, writes on active lines or the last line snap to
		// 32-dot steps plus 3: 15 + 28 = 43, rounded down to 32, gives 35. From 229 to 258 the
		// result is 2 less, from 265 up it is 284, and 259..264 are kept.
		if (!(vdp instanceof GGVDP) && vdp.isDisplayOn()
				&& (vdp.getLine() < 192 || vdp.getLine() == vdp.getScanlines()-1)) {
			if (x < 229)
				x = ((x + 28) & ~0x1f)+3;
			else if (x < 259)
				x = ((x + 28) & ~0x1f) + 3 - 2;
			else if (x >= 265)
				x = 284;
		}
		if (immediate) {
			// First dot pair that gets the new color: x 35 gives 34 / 2 + 1 = 18, so pairs 0..17
			// keep the old table.
			int left = Math.max(0, (x-1)/2 + 1);
			// When coming from the shared table, the old colors are first copied into the pairs
			// left of x.
			if (colorsPointers != colorsPointersModified) {
				colors = colorsPointers[0];
				for (int i=0; i<left && i<colorsBuffers.length; i++) {
					System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
				}
			}
			int blue = vdp.getColorBlue(index);
			int green = vdp.getColorGreen(index);
			int red = vdp.getColorRed(index);
			int maxIntensity = vdp.getColorMaxIntensity();
			colors[index] = DisplayWindow.toPlatformColor(
					red * 255/maxIntensity,
					green * 255/maxIntensity,
					blue * 255/maxIntensity
			);
			for (int i=left; i<colorsBuffers.length; i++) {
				System.arraycopy(colors, 0, colorsBuffers[i], 0, colors.length);
			}
			colorsPointers = colorsPointersModified;
		}
		// Without constraint emulation nothing is queued.
		if (!emulateVDPconstraints) {
			return;
		}
		// Borders are drawn only on non-GG chips with smsHideBorders off.
		final boolean bordersShown = smsHideBorders || (vdp instanceof GGVDP) ? false : true;
		if (!bordersShown) {
			x -= 13; // without borders, positions are relative to the active display
		}
		// Dots outside the drawn area are not queued: negative ones, or ones past 256 without
		// borders or past 284 with them.
		if (x < 0 || (!bordersShown && x >= WIDTH) || (bordersShown && x >= 284)) {
			return;
		}
		// Finds the terminator; a pair is added only if it and a new terminator still fit, so at
		// most 16 writes are kept per line and later ones are dropped.
		int k = 0;
		while (colorWrites[k] >= 0)
			k += 2;
		if (k + 2 < colorWrites.length) {
			colorWrites[k++] = x;
			// Stores the color currently in the table, which is the new one when immediate was
			// set.
			colorWrites[k++] = colors[index];
		}
		colorWrites[k] = -1;
	}
	
	/**
	 * Picks the renderer and per-line sprite limit for a mode-bit value; each call builds a fresh
	 * renderer, whose constructor also sets the window borders and viewport. 0x0b and 0x0e fall
	 * through with 32 rows instead of 28. An unknown value only prints a message and keeps the
	 * previous renderer and buffer, though spriteCount is still reset.
	 */
	public void setMode(int mode) {
		int rows = 28;
		spriteCount = 0;
		switch (mode) {
		case 0:
			renderer = new Mode0Renderer();
			spriteBuffer = new int[4];
			break;
		case 1:
			renderer = new Mode1Renderer();
			spriteBuffer = new int[0];
			break;
		case 0x02:
			renderer = new Mode2Renderer();
			spriteBuffer = new int[4];
			break;
		case 0x03:
			renderer = new Mode1extRenderer();
			spriteBuffer = new int[0];
			break;
		case 0x04:
			renderer = new Mode3Renderer();
			spriteBuffer = new int[4];
			break;
		case 0x05: case 0x07:
			renderer = new ModeInvalidRenderer();
			spriteBuffer = new int[0];
			break;
		case 0x06:
			renderer = new Mode3extRenderer();
			spriteBuffer = new int[4];
            break;
		case 0x0b: case 0x0e:
			rows = 32;
		case 0x08: case 0x0a: case 0x0c: case 0x0f:
			renderer = new Mode4Renderer(rows);
			spriteBuffer = new int[8];
			break;
		case 0x09: case 0x0d:
			renderer = new ModeInvalidTextRenderer();
			spriteBuffer = new int[0];
			break;
		default:
			System.err.println("Invalid Mode: " + mode);
			break;
		}
	}
	
	/**
	 * On GG the TMS codes map to the second half of the chip palette (entries 16..31); otherwise
	 * to the fixed TMS_COLORS table.
	 */
	protected int getTmsColor(int index) {
		if (vdp instanceof GGVDP)
			return getColor(index, 8);
		else
			return TMS_COLORS[index];
	}
	
	/**
	 * Called once per scanline. With sync enabled the window is filled with 0 instead of
	 * rendering; skipped frames draw and record nothing.
	 */
	public void renderLine() {
		if (vdp.isSyncEnabled())
			displayWindow.fill(0);
		else {
			if (!displayWindow.shouldSkipFrame()) {
				renderer.renderLine();
				
				if (vdp.getLine() < hScrollValues.length) {
					hScrollValues[vdp.getLine()] = vdp.getHorizontalScroll();
					baseAddressValues[vdp.getLine()] = vdp.getScreenMapBaseAddress(0);
					displayOnValues[vdp.getLine()] = vdp.isDisplayOn();
					modeBits[vdp.getLine()] = vdp.getModeBits();
				}
			}
		}
		
		// Queued palette writes apply to one line only.
		if (emulateVDPconstraints) {
			colorWrites[0] = -1;
		}
		
		if (hasLightPhaser)
			handleLightPhasers();
		
		if (vdp.getLine() == 256) {
			displayWindow.renderFrame(vdp instanceof GGVDP);
			
			// autodetect large sprites
			for (int i=0; i<largeSprites.length; i++) {
				if (!largeSpritesSet[i])
					largeSprites[i] = vdp.isLargeSpritesEnabled();
			}
			Arrays.fill(largeSpritesSet, false);
		}
	}
	
	private void handleLightPhasers() {
		handleLightPhaser(lightPhasers[0]);
		handleLightPhaser(lightPhasers[1]);
	}
	
	/**
	 * Decides whether a phaser sees light on this line: the pointer must be on screen, within
	 * CROSSHAIR_RADIUS lines of the current line, and over bright enough dots; then the sensing
	 * window is set on that port's TH line.
	 */
	private void handleLightPhaser(SMSLightPhaser lightPhaser) {
		if (lightPhaser == null)		
			return;
		if (!lightPhaser.getPointerInputProvider().isOnScreen())
			return;
		int y = lightPhaser.getPointerInputProvider().getY();
		int line = vdp.getLine();
		// With borders drawn, both the pointer row and the current line are shifted by the top
		// border, and the line wraps modulo the scanline count.
		if (!smsHideBorders) {
			y += vdp.getLinesTopBorder();
			line = (line + vdp.getLinesTopBorder()) % vdp.getScanlines();
		}
		int dy = Math.abs(y - line);
		if (dy > CROSSHAIR_RADIUS)
			return;
		// Averages the dots under the crosshair's horizontal chord, sampled on the pointer's own
		// row.
		int rgb = getAverageRGB(lightPhaser.getPointerInputProvider().getX(),
				lightPhaser.getPointerInputProvider().getY(),
				dy);
		// The weighted brightness green * 3 + red * 2 + blue must exceed 510: 128 on every channel
		// gives 768 and triggers, 80 gives 480 and does not.
		int value = ((rgb>>8)&0xff) * 3 + (rgb>>16) * 2 + (rgb & 0xff);
		if (value <= 170*3)
			return;
		// The window sent to the chip spans x - dx to x + dx + 166, where x is the pointer column
		// plus 24 and dx the chord half-width: 3 at dy 0, round(sqrt 5) = 2 at dy 2, 0 at dy 3.
		int x = lightPhaser.getPointerInputProvider().getX() + 24;
		int dx = (int) Math.round(Math.sqrt(CROSSHAIR_RADIUS*CROSSHAIR_RADIUS - dy*dy));
		// The cast requires the bound chip to be an SMS2VDP whenever a phaser is attached.
		SMS2VDP vdp = (SMS2VDP) this.vdp;
		if (lightPhaser == lightPhasers[0])
			vdp.setTH0cycles(x - dx, x + dx + 166);
		else
			vdp.setTH1cycles(x - dx, x + dx + 166);
	}
	
	/**
	 * Rows above 1 return 0, so no light is seen there; count is 2 * dx + 1 and never 0.
	 */
	private int getAverageRGB(int centerX, int centerY, int dy) {
		if (centerY < 1)
			return 0;
		int r = 0, g = 0, b = 0, count = 0;
		int dx = (int) Math.round(Math.sqrt(CROSSHAIR_RADIUS*CROSSHAIR_RADIUS - dy*dy));
		for (int x=-dx; x<=dx; x++) {
			int rgb = displayWindow.getColorDirect(centerX + x, centerY);
			r += rgb >> 16;
			g += (rgb >> 8) & 0xff;
			b += rgb & 0xff;
			count++;
		}
		r /= count;
		g /= count;
		b /= count;
		return (r<<16)|(g<<8)|b;
	}
	
	/**
	 * Selects and clears this line's buffer before the renderer adds sprite pixels; renderLine for
	 * the same line depends on this having run.
	 */
	public void prepareSprites() {
		lineBuffer = lineBuffers[vdp.getLine()];
		Arrays.fill(lineBuffer, 0);
		renderer.prepareSprites();
	}
	
	public boolean isWideSprites() {
		return renderer instanceof TMSRenderer;
	}
	
	/**
	 * Sprite table for the viewer. TMS modes give 32 entries of y, x, tile and attribute from
	 * 4-byte records; mode 4 gives 64 entries of y, x and tile, with Y bytes at the table base and
	 * x/tile pairs from base | 0x80. Y values 240..255 become negative (250 gives -6), and x drops
	 * by 8 with sprite shift on.
	 */
	public int[][] getSpriteData() {
		if (renderer instanceof TMSRenderer) {
			// TMS modes without sprites report none.
			if (spriteBuffer.length == 0)
				return new int[0][];
			int [][] sprites = new int[32][4];
			for (int i=0; i<sprites.length; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2)];
				int x = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2) | 1];
				int tile = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2) | 2];
				if (y >= 240)
					y -= 256;
				sprites[i][0] = y;
				sprites[i][1] = x;
				sprites[i][2] = tile;
				sprites[i][3] = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2) | 3];
			}
			return sprites;
		} else if (renderer instanceof Mode4Renderer) {
			SMS2VDP vdp = (SMS2VDP) this.vdp;
			int [][] sprites = new int[64][3];
			for (int i=0; i<sprites.length; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | i];
				int x = vram[vdp.getSpriteAttributeTableAddress(i) | 0x80 | (i<<1)]
						- (vdp.isSpriteShiftEnabled() ? 8 : 0);
				int tile = vram[vdp.getSpriteAttributeTableAddress(i) | 0x80 | (i<<1) | 1];
				if (y >= 240)
					y -= 256;
				sprites[i][0] = y;
				sprites[i][1] = x;
				sprites[i][2] = tile;
			}
			return sprites;
		}
		return new int[0][];
	}
	
	/**
	 * Remembers the sprite so renderers can outline it line by line, and draws a whole-sprite
	 * cursor now; a negative index erases the cursor.
	 */
	public void setSpriteToHighlight(int index) {
		spriteToHighlight = index;
		highlightSprite(index);
	}
	
	private void highlightSprite(int sprite) {
		if (sprite < 0) {
			displayWindow.eraseSelectionCursor();
			return;
		}
		if (renderer instanceof TMSRenderer) {
			// The sprite appears one line below its Y byte; Y of 192 or more wraps to negative,
			// and the early clock bit moves it 32 dots left.
			int y = 1 + vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2)];
			int x = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 1];
			boolean early = (vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 3] & 0x80) != 0;
			if (y >= 192)
				y -= 256;
			if (early)
				x -= 32;
			if (((TMSRenderer) renderer).isSpriteXdoubled())
				x <<= 1;
			boolean large = vdp.isLargeSpritesEnabled();
			boolean doubled = vdp.isDoubledSpritesEnabled();
			// In TMS modes magnification and large size each double both sides: 8, 16 or 32.
			int w = 8, h = 8;
			if (doubled) {
				h *= 2;
				w *= 2;
			}
			if (large) {
				h *= 2;
				w *= 2;
			}
			displayWindow.setSelectionCursor(x, y, w, h);
		} else {
			SMS2VDP vdp = (SMS2VDP) this.vdp;
			boolean large = vdp.isLargeSpritesEnabled();
			boolean doubled = vdp.isDoubledSpritesEnabled();
			int y = 1 + vram[vdp.getSpriteAttributeTableAddress(sprite) | sprite];
			int x = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | (sprite<<1)]
					- (vdp.isSpriteShiftEnabled() ? 8 : 0);
			if (y >= vdp.getScreenHeight())
				y -= 256;
			// In mode 4 large sprites are 8x16, so only the height doubles; magnification doubles
			// both.
			int w = 8, h = 8;
			if (doubled) {
				w *= 2;
				h *= 2;
			}
			if (large) {
				h *= 2;
			}
			displayWindow.setSelectionCursor(x, y, w, h);
		}
	}
	
	/**
	 * Maps a sprite's tile to the tileset viewer numbering: Mode 2 puts sprite patterns on page 3
	 * (768 + tile); otherwise the sprite pattern base divided by 32 is ORed in, e.g. base 0x2000
	 * gives 256 + tile.
	 */
	public int getSpriteTile(int index, int[][] spriteData) {
		if (isMode2Renderer())
			return 0x300 | spriteData[index][2];
		else
			return (vdp.getSpritePatternAddress() >> 5) | spriteData[index][2];
	}
	
	public String getSpriteAttributes(int index) {
		return "";
	}
	
	/**
	 * Mode 4 layout: Y bytes at the table base plus the index, then x and tile byte pairs from
	 * base | 0x80.
	 */
	public int getAddressOfSpriteVpos(int index) {
		return vdp.getSpriteAttributeTableAddress(index) | index;
	}
	
	public int getAddressOfSpriteHpos(int index) {
		return vdp.getSpriteAttributeTableAddress(index) | 0x80 | (index<<1);
	}
	
	public int getAddressOfSpriteTile(int index) {
		return vdp.getSpriteAttributeTableAddress(index) | 0x80 | (index<<1) | 1;
	}
	
	public int getAddressOfSpriteAttributes(int sprite) {
		return -1;
	}

	public String getCPUAddressOfSprite(int index) {
		return null;
	}
	
	public boolean hasSpriteAttributes() {
		return false;
	}
	
	public String getNameOfSpriteLocation() {
		return "VRAM";
	}

	/**
	 * Reads a 32x32 map for the viewer. TMS modes copy one byte per entry, cut short near the end
	 * of VRAM; mode 4 builds 16-bit entries, low byte first, taking each row's base from the line
	 * where that row was shown.
	 */
	public int [] getTilemapData(int baseAddressIndex) {
		baseAddressIndex--;
		
		int [] result = new int[32*32];
		if (renderer instanceof TMSRenderer) {
			// After the decrement, -1 (Auto) uses the current base and i selects (7 - i) << 11.
			int baseAddress =
				baseAddressIndex < 0 ?
						vdp.getScreenMapBaseAddress(0)
						: ((getBaseAddressNames().length - 2 - baseAddressIndex) << 11);
			System.arraycopy(
					vram, baseAddress,
					result, 0, Math.min(vram.length - baseAddress, result.length)
			);
		} else if (renderer instanceof Mode4Renderer) {
			SMS2VDP vdp = (SMS2VDP) this.vdp;
			// (i ^ 7) << 11 equals (7 - i) << 11 for i in 0..7, so both branches agree with the
			// names list.
			int baseAddress =
				baseAddressIndex < 0 ?
						vdp.getScreenMapBaseAddress(0)
						: ((baseAddressIndex ^ 7) << 11);
			int rows = vdp.getScreenHeight() > 192 ? 32 : 28;
			for (int row = 0; row<rows; row++) {
				int y = row * 8 - vdp.getVerticalScroll();
				final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
				while (y < 0)
					y += lines;
				// With Auto, the base recorded for that line is used, so mid-frame base changes
				// show up row by row.
				int rowAddressOffset = (baseAddressIndex < 0 ?
						baseAddressValues[y] : baseAddress) + row * 64;
				
				for (int col=0; col<32; col++) {
					// & 0x3ffe keeps the entry address even and inside 16 KiB.
					int entryAddress = (rowAddressOffset | ((col&31)<<1)) & 0x3ffe;
					result[row * 32 + col] = vram[entryAddress | 1]<<8 | vram[entryAddress];
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * VRAM address of one map entry for the viewer: one byte per entry unless the chip is an
	 * SMS2VDP and the line showing that row was in mode 4 (mode bits 8 or more), which uses two
	 * bytes per entry from that line's base. Returns 0 before a chip is bound.
	 */
	public int getVRAMAddressOfTilemapEntry(int entryIndex, int baseAddressIndex) {
		if (vdp == null)
			return 0;
		baseAddressIndex--;
		int baseAddress =
			baseAddressIndex < 0 ?
					vdp.getScreenMapBaseAddress(0)
					: ((getBaseAddressNames().length - 2 - baseAddressIndex) << 11);
		if (!(vdp instanceof SMS2VDP))
			return baseAddress + entryIndex;
		SMS2VDP vdp = (SMS2VDP) this.vdp;
		int y = (entryIndex/32) * 8 - vdp.getVerticalScroll();
		final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
		while (y < 0)
			y += lines;
		if (modeBits[y] < 8)
			return baseAddress + entryIndex;
		int rowAddressOffset = baseAddressIndex < 0 ? baseAddressValues[y] : baseAddress;
		// entryIndex * 2 already includes row * 64, since a row is 32 two-byte entries.
		return rowAddressOffset + (entryIndex << 1);
	}
	
	public int getVRAMAddressOfTilemapEntryAttributes(int entryIndex,
			int baseAddressIndex) {
		// The attribute byte is the high byte, stored right after the tile byte.
		return getVRAMAddressOfTilemapEntry(entryIndex, baseAddressIndex) + 1;
	}
	
	public String getCPUAddressOfTilemapEntry(int entryIndex,
			int baseAddressIndex) {
		return null;
	}
	
	/**
	 * Decodes only entries on SMS2VDP lines in mode 4; in the 16-bit entry 0x200 is hflip, 0x400
	 * vflip, 0x800 palette and 0x1000 priority.
	 */
	public String getTilemapEntryAttributes(int entryIndex, int [] tilemapData) {
		if (!(vdp instanceof SMS2VDP))
			return "None";
		int y = (entryIndex/32) * 8 - vdp.getVerticalScroll();
		final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
		while (y < 0)
			y += lines;
		if (modeBits[y] < 8)
			return "None";
		return
			  String.format("$%02X", tilemapData[entryIndex]>>8)
			+ " | hflip: " + isTilemapEntryHflip(tilemapData[entryIndex])
			+ " | vflip: " + isTilemapEntryVflip(tilemapData[entryIndex])
			+ " | palette: " + getTilemapEntryPalette(tilemapData[entryIndex])
			+ " | priority: " + isTilemapEntryPriority(tilemapData[entryIndex]);
	}
	
	private static boolean isTilemapEntryHflip(int baseValue) {
		if ((baseValue & 0x200) != 0)
			return true;
		else
			return false;
	}
	
	private static boolean isTilemapEntryVflip(int baseValue) {
		if ((baseValue & 0x400) != 0)
			return true;
		else
			return false;
	}
	
	private static int getTilemapEntryPalette(int baseValue) {
		return (baseValue & 0x800) >> 11;
	}
	
	private static boolean isTilemapEntryPriority(int baseValue) {
		if ((baseValue & 0x1000) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * 256 dots wide unless every recorded line was mode 1 (40 six-dot text columns, 240 dots).
	 * Borders add one separator dot between tiles: 256 + 31 = 287, 240 + 39 = 279, and 192 lines
	 * gain 191 / 8 = 23.
	 */
	public Dimension getTilemapDimension(boolean withBorders) {
		int lines = getTilemapLines();
		if (lines == 256)
			return new Dimension(
					withBorders ? 287 : 256,
					withBorders ? lines + (lines-1)/8 : lines
			);
		for (int i=0; i<modeBits.length; i++) {
			if (modeBits[i] != 1)
				return new Dimension(
						withBorders ? 287 : 256,
						withBorders ? lines + (lines-1)/8 : lines
				);
		}
		return new Dimension(
				withBorders ? 279 : 240,
				withBorders ? lines + (lines-1)/8 : lines
		);
	}
	
	/**
	 * 256 if any line used the 32-row modes 0x0b or 0x0e; otherwise 224 if any line had mode bits
	 * 8 or more; else 192.
	 */
	protected int getTilemapLines() {
		int lines = 192;
		for (int i=0; i<modeBits.length; i++) {
			final int mode = modeBits[i];
			if (mode == 0x0b || mode == 0x0e)
				return 256;
			else if (mode >= 0x08)
				lines = Math.max(lines, 224);
		}
		return lines;
	}
	
	public String [] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}
	
	public void renderTilemap(ViewerWindow viewerWindow, int baseAddressIndex,
			boolean withBorders, boolean selectedColors) {
		if (vdp == null)
			return;
		baseAddressIndex--;
		int lines = getTilemapLines();
		for (int line=0; line<lines; line++) {
			renderTilemapLine(viewerWindow, line, modeBits[line],
					baseAddressIndex, withBorders, selectedColors);
		}

		if (vdp instanceof SMS2VDP && (modeBits[0] & 8) != 0) {
			// outline the visible screen area
			SMS2VDP vdp = (SMS2VDP) this.vdp;
			boolean ggMode = (vdp instanceof GGVDP)
					&& !((GGVDP) vdp).isSMSmode();
			// In GG mode the window is 160 x 144, centered vertically in the screen: 24 lines down
			// on a 192-line screen.
			int linesVisible = ggMode ?
					144 : vdp.getScreenHeight();
			for (int i=0; i<linesVisible; i++) {
				int y;
				int x1, x2;
				int width;
				if (ggMode) {
					width = 160;
					y = (i + getVerticalScroll() +
							(vdp.getScreenHeight() - linesVisible)/2)
							% (vdp.getScreenHeight() > 192 ? 256 : 224);
					// Subtraction binds before & 0xff, so the edge wraps: scroll 60 gives (48 -
					// 60) & 0xff = 244 and a right edge at (244 + 160) & 0xff = 148.
					x1 = 48 - hScrollValues[i + (vdp.getScreenHeight()
							- linesVisible)/2] & 0xff;
				} else {
					boolean smsMode =
						(vdp instanceof GGVDP) && ((GGVDP) vdp).isSMSmode();
					y = (i + getVerticalScroll()) %
							(vdp.getScreenHeight() > 192 ? 256 : 224);
					// SMS mode on a GG shows 240 dots from dot 8, a blanked left column 248 dots
					// from dot 8, otherwise 256 from 0.
					width = smsMode ? 240 : vdp.isLeftColumnBlank() ? 248 : 256;
					x1 = (vdp.isLeftColumnBlank() || smsMode ? 8 : 0)
							- hScrollValues[i] & 0xff;
				}
				x2 = (x1 + width) & 0xff;
				// Left and right edges are plotted one dot outside the visible span on every line.
				if (x1 > 0)
					viewerWindow.xorColor(
							toTilemapCoord(x1-1, withBorders),
							toTilemapCoord(y, withBorders),
							DisplayWindow.COLOR_WHITE
					);
				if (x2 > 0)
					viewerWindow.xorColor(
							toTilemapCoord(x2, withBorders),
							toTilemapCoord(y, withBorders),
							DisplayWindow.COLOR_WHITE
					);
				// The first line adds a top edge one map line above; when the span wraps (x2 < x1)
				// it is drawn in two pieces.
				if (i == 0 && y > 0) {
					if (x2 < x1) {
						viewerWindow.xorColor(
								toTilemapCoord(x1-1, withBorders),
								toTilemapCoord(y-1, withBorders),
								toTilemapCoord(256-(x1-1), withBorders),
								DisplayWindow.COLOR_WHITE
						);
						if (x2 > 0)
							viewerWindow.xorColor(
									toTilemapCoord(0, withBorders),
									toTilemapCoord(y-1, withBorders),
									toTilemapCoord(x2+1, withBorders),
									DisplayWindow.COLOR_WHITE
							);
					} else
						viewerWindow.xorColor(
								toTilemapCoord(Math.max(0, x1-1), withBorders),
								toTilemapCoord(y-1, withBorders),
								toTilemapCoord(Math.min(256-x1,
										x1 > 0 ? width +2 : width+1), withBorders),
								DisplayWindow.COLOR_WHITE
						);
				} else if (i == linesVisible-1 && y < (vdp.getScreenHeight() > 192 ? 256 : 224) - 1) {
					// The last line adds the bottom edge one map line below, unless that would
					// pass the map's final line; wrapping spans again take two pieces.
					if (x2 < x1) {
						viewerWindow.xorColor(
								toTilemapCoord(x1-1, withBorders),
								toTilemapCoord(y+1, withBorders),
								toTilemapCoord(255-(x1-1), withBorders),
								DisplayWindow.COLOR_WHITE
						);
						if (x2 > 0)
							viewerWindow.xorColor(
									toTilemapCoord(0, withBorders),
									toTilemapCoord(y+1, withBorders),
									toTilemapCoord(x2+1, withBorders),
									DisplayWindow.COLOR_WHITE
							);
					} else
						viewerWindow.xorColor(
								toTilemapCoord(Math.max(0, x1-1), withBorders),
								toTilemapCoord(y+1, withBorders),
								toTilemapCoord(Math.min(256-x1,
										x1 > 0 ? width +2 : width+1), withBorders),
								DisplayWindow.COLOR_WHITE
						);
				}
			}
		}
	}
	
	/**
	 * Draws one map line in the viewer for the given mode; cells are 8 dots, 9 with separators.
	 */
	protected void renderTilemapLine(ViewerWindow viewerWindow,
			int line, int mode, int baseAddressIndex, boolean withBorders,
			boolean selectedColors) {
		
		int baseAddress =
				baseAddressIndex < 0 ?
						vdp.getScreenMapBaseAddress(0)
						: ((getBaseAddressNames().length - 2 - baseAddressIndex) << 11);
		

		final int w = withBorders ? 9 : 8;
		final int h = withBorders ? 9 : 8;
		
		switch (mode) {
		// One color byte per 8 tiles: a set bit takes the high nibble and a clear bit the low
		// nibble, and color 0 shows the backdrop.
		case 0x00: {
			int row = line/8;
			int mapRowAddress = baseAddress + row * 32;
			int colorTableAddressBase = vdp.getColorTableAddress();
			int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (line&7);
			for (int col=0; col<32; col++) {
				int tile = vram[mapRowAddress | col];
				int color = vram[colorTableAddressBase + (tile>>3)];
				int pattern = vram[patternAddressBase + (tile<<3)];
				viewerWindow.setCursor(col * w, row * h + (line&7));
				for (int i=0; i<8; i++) {
					int palette =
							(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
					if (palette > 0)
						viewerWindow.setNextColor(getTmsColor(palette));
					else
						viewerWindow.setNextColor(
								getTmsColor(vdp.getBackDropColor()));
				}
			}
		}
		break;
		
		case 0x01: {
			// With the mode renderTilemap passes, which is modeBits[line], this is 40 columns of 6
			// dots.
			int cols = (mode == modeBits[line] ? 40 : 80);
			int row = line/8;
			int mapRowAddress = baseAddress + row * cols;
			int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (line&7);
			int colorTableAddressBase = vdp.getColorTableAddress();
			for (int col=0; col<cols; col++) {
				int offset = vram[mapRowAddress + col] << 3;
				int pattern = vram[patternAddressBase + offset];
				viewerWindow.setCursor(col * (withBorders ? 7 : 6), row * h + (line&7));
				for (int i=0; i<6; i++) {
					int color = (((pattern>>(i^7))&1)!=0 ?
							vdp.getTextColor(
									col, colorTableAddressBase)
									: vdp.getBackDropColor(col * 6 + i,
											colorTableAddressBase));
					if (color > 0)
						viewerWindow.setNextColor(getTmsColor(color));
					else
						viewerWindow.setNextColor(
								getTmsColor(vdp.getBackDropColor()));
				}
			}
		}
		break;
			
		// The screen is split into thirds of 8 rows, each with its own 256-tile block of patterns
		// and colors: row 10 is in third 1, 0x800 bytes further in, and the chip masks then wrap
		// the address.
		case 0x02: {
			int row = line/8;
			int mapRowAddress = baseAddress + row * 32;
			int patternAddressOffset = (row/8)*256;
			int colorTableAddressBase = vdp.getColorTableAddress() + patternAddressOffset*8 + (line&7);
			int patternAddressBase = vdp.getPatternGeneratorTableAddress() + patternAddressOffset*8 + (line&7);
			for (int col=0; col<32; col++) {
				int offset = vram[mapRowAddress | col] << 3;
				int color = vram[(colorTableAddressBase + offset) & vdp.getColorTableMask()];
				int pattern = vram[(patternAddressBase + offset) & vdp.getPatternGeneratorTableMask()];
				viewerWindow.setCursor(col * w, row * h + (line&7));
				for (int i=0; i<8; i++) {
					int palette =
							(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
					if (palette > 0)
						viewerWindow.setNextColor(getTmsColor(palette));
					else
						viewerWindow.setNextColor(
								getTmsColor(vdp.getBackDropColor()));
				}
			}
		}
		break;
		
		case 0x04: {
			int row = line/8;
			int rowAddress = baseAddress + row * 32;
			int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (row&3)*2 + ((line/4)&1) ;
			for (int col=0; col<32; col++) {
				int offset = vram[rowAddress | col] << 3;
				int pattern = vram[patternAddressBase + offset];
				int palette = pattern>>4;
				if (palette > 0)
					viewerWindow.setColor(col * w, line + (withBorders ? line/8 : 0), 4, getTmsColor(palette));
				else
					viewerWindow.setColor(col * w, line + (withBorders ? line/8 : 0), 4, getTmsColor(vdp.getBackDropColor()));
				palette = pattern&0xf;
				if (palette > 0)
					viewerWindow.setColor(col * w + 4, line + (withBorders ? line/8 : 0), 4, getTmsColor(palette));
				else
					viewerWindow.setColor(col * w + 4, line + (withBorders ? line/8 : 0), 4, getTmsColor(vdp.getBackDropColor()));				}
		}
		break;
		
		case 0x08:	case 0x0a:	case 0x0b:
		case 0x0c:	case 0x0e:	case 0x0f:
			if (vdp instanceof SMS2VDP) {
				SMS2VDP vdp = (SMS2VDP) this.vdp;
				int row = line/8;
				for (int col=0; col<32; col++) {
					// The map line appears on screen at line minus the scroll, wrapped; with Auto
					// the base recorded for that screen line is used.
					int y = line - vdp.getVerticalScroll();
					final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
					while (y < 0)
						y += lines;
					
					int rowAddressOffset =
							(baseAddressIndex < 0 ?
									baseAddressValues[y] : baseAddress)
							+ row * 64;
					int entryAddress = rowAddressOffset | ((col&31)<<1);

					// Entries past the end of VRAM are left undrawn.
					if ((entryAddress | 1) >= vram.length)
						continue;
					int entryValue = vram[entryAddress | 1]<<8 | vram[entryAddress];
					int tile = (entryValue & 0x7ff) << 3;
					// 0x800 becomes 8 after >> 8, the offset getColor uses for the second palette;
					// without selectedColors the raw indices are shown through the TMS colors.
					int palette = (entryValue & 0x800);
					
					int [] pattern = getPatternData(tile | (line&7));
					viewerWindow.setCursor(col * w, row * h + (line&7));
					for (int i=0; i<pattern.length; i++) {
						viewerWindow.setNextColor(selectedColors ? getColor(pattern[i], palette>>8) : getTmsColor(pattern[i]));
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Adds one separator dot per 8, capped at 287: 100 becomes 112.
	 */
	protected static int toTilemapCoord(int value, boolean withBorders) {
		return withBorders ? Math.min(287, value + value/8) : value;
	}
	
	/**
	 * Mode 2 has three pattern thirds plus sprites; other TMS modes one page plus one for sprites
	 * when the mode has them; mode 4 has 512 tiles in two pages.
	 */
	protected int getNumTilesetPages() {
		if (renderer instanceof TMSRenderer)
			return isMode2Renderer() ? 4
					: spriteBuffer.length > 0 ? 2 : 1;
		else
			return 2;
	}
	
	/**
	 * Width is tilesPerRow cells less the trailing separator; height is the pages' rows plus a
	 * one-dot gap between pages. For 16 per row, 8-dot cells, no borders and 2 pages: 128 x (8 *
	 * 256 * 2 / 16 + 1) = 128 x 257. TMS modes have no 8x16 view.
	 */
	public Dimension getTilesetDimension(int tilesPerRow, boolean doubleHeight,
			boolean withBorders) {
		int pages = getNumTilesetPages();
		if (renderer instanceof TMSRenderer)
			doubleHeight = false;
		return new Dimension(
				(withBorders ? getTileWidth() + 1 : getTileWidth()) * tilesPerRow - (withBorders ? 1 : 0),
				((doubleHeight ? (withBorders ? 17 : 16) : (withBorders ? 9 : 8)) *
						(doubleHeight ? 128 : 256)
						* pages) / tilesPerRow + pages - 1 - (withBorders ? 1 : 0)
		);
	}
	
	public int getTileWidth() {
		return renderer instanceof Mode1Renderer ? 6 : 8;
	}
	
	/**
	 * The layout must divide 2048 (4096 in mode 4) evenly: 16 per row works, 24 does not.
	 */
	public boolean isLayoutSupported(int tilesPerRow) {
		int pages = renderer instanceof TMSRenderer ? 1 : 2;
		if ((2048 * pages) % tilesPerRow == 0)
			return true;
		else
			return false;
	}
	
	public boolean is8x16supported() {
		return true;
	}
	
	/**
	 * Cell row times tilesPerRow plus cell column; in the 8x16 view each cell holds two tiles, so
	 * the result is doubled to the top one.
	 */
	public int getTileAt(int x, int y, int tilesPerRow, boolean doubleHeight,
			boolean withBorders) {
		int tile = ((y / (doubleHeight ? (withBorders ? 17 : 16) : (withBorders ? 9 : 8)))) * tilesPerRow
			+ (x / (withBorders ? this.getTileWidth() + 1 : this.getTileWidth())) % tilesPerRow;
		return doubleHeight ? tile * 2 : tile;
	}
	
	/**
	 * Mode 2 has 1024 tiles over four pages, the rest 512.
	 */
	public boolean isTileValid(int tile) {
		if (isMode2Renderer()) {
			if (tile >= 0 && tile < 512*2)
				return true;
			return false;
		} else {
			if (tile >= 0 && tile < 512)
				return true;
			return false;
		}
	}
	
	public int getTileX(int tile, int tilesPerRow, boolean doubleHeight,
			boolean withBorders) {
		tile = doubleHeight ? tile >> 1 : tile;
		return (tile % tilesPerRow) * (withBorders ?
				(getTileWidth() + 1) : getTileWidth());
	}
	
	/**
	 * tile / 256 adds the one-dot gaps between pages.
	 */
	public int getTileY(int tile, int tilesPerRow, boolean doubleHeight,
			boolean withBorders) {
		if (doubleHeight) {
			return (((tile >> 1) / tilesPerRow) * (withBorders ? 17 : 16)) + tile / 256;
		}
		return ((tile / tilesPerRow) * (withBorders ? 9 : 8)) + tile / 256;
	}
	
	/**
	 * Sprite-page tiles come from the sprite pattern table at 8 bytes each; others from the
	 * pattern generator, 8 bytes each in TMS modes and 32 in mode 4. Returns 0 before a chip is
	 * bound.
	 */
	public int getTileVRAMaddress(int tile) {
		if (vdp == null)
			return 0;
		if (renderer instanceof TMSRenderer) {
			if (tile/256 == getTilesetSpritesPage())
				return vdp.getSpritePatternAddress() + 8 * (tile%256);
			else
				return vdp.getPatternGeneratorTableAddress() + 8 * tile;
		} else {
			return vdp.getPatternGeneratorTableAddress() + 32 * tile;
		}
	}
	
	/**
	 * In mode 4, returns the 0..31 color index of one dot: x / 8 selects the row and x % 8 the
	 * dot, so x 19 is row 2, dot 3, and palette 1 adds 16. The palette is the viewer index minus
	 * 2, and negative values use the tile's guessed palette. TMS modes and negative inputs give
	 * -1.
	 */
	public int getTilePixelColor(int tile, int x, int palette) {
		if (tile < 0 || x < 0)
			return -1;
		if (renderer instanceof TMSRenderer)
			return -1;
		// Mode 4
		palette -= 2;
		int [] guessed = palette < 0 ? guessPalettes() : null;
		int guessedPalette = guessed != null ? guessed[tile] : palette;
		int xTile = x / this.getTileWidth();
		int dx = x % this.getTileWidth();
		return 16 * guessedPalette
				+ this.getPatternData(
						((((guessedPalette&1)<<11) | tile) & 0x7ff) << 3
						| xTile
				)[dx];
	}
	
	public int getTilePixelOffset(int tile) {
		if (renderer instanceof Mode4Renderer) {
			return (tile/8)*4;
		}
		return 0;
	}

	public String getTileCPUaddress(int tile) {
		return null;
	}

	protected boolean isMode2Renderer() {
		return renderer instanceof Mode2Renderer;
	}

	/**
	 * Page holding sprite patterns in the tileset view: 3 in Mode 2, 1 when sprites exist and
	 * there is a second page, else 0.
	 */
	protected int getTilesetSpritesPage() {
		return isMode2Renderer() ? 3 :
			spriteBuffer.length > 0 && getNumTilesetPages() > 1 ? 1 : 0;
	}

	/**
	 * Draws the whole tileset. TMS modes draw 256 tiles in their own colors plus the sprite
	 * patterns on the sprite page when the mode has sprites; mode 4 draws 512 tiles, and the 8x16
	 * view stacks tile 2n over 2n + 1.
	 */
	public void renderTileset(ViewerWindow viewerWindow, int paletteIndex,
			int tilesPerRow, boolean doubleHeight, boolean withBorders) {
		final int w = withBorders ? 9 : 8;
		final int h = withBorders ? 9 : 8;
		if (renderer instanceof TMSRenderer) {
			final int backDropColor;
			// The palette choice only sets the color behind sprite patterns: 3 pink, 2 TMS color
			// 1, 1 the current backdrop, 0 the viewer background.
			if (paletteIndex==3)
				backDropColor = Color.PINK.getRGB();
			else if (paletteIndex==2)
				backDropColor = getTmsColor(1);
			else if (paletteIndex==1)
				backDropColor = getTmsColor(vdp.getBackDropColor());
			else
				backDropColor = viewerWindow.getBackgroundRGB();
			
			final int spritePage = getTilesetSpritesPage();
			
			for (int tile=0; tile<256; tile++) {
				if (renderer instanceof Mode0Renderer) {
					int colorTableAddressBase = vdp.getColorTableAddress();
					for (int y=0; y<8; y++) {
						int patternAddressBase = vdp.getPatternGeneratorTableAddress() + y;
						int pos = tile;
						int color = vram[colorTableAddressBase + (pos>>3)];
						int pattern = vram[patternAddressBase + (pos<<3)];
						viewerWindow.setCursor((tile % tilesPerRow) * w, (tile / tilesPerRow) * h + y);
						for (int i=0; i<8; i++) {
							int palette =
									(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
							if (palette > 0)
								viewerWindow.setNextColor(getTmsColor(palette));
							else
								viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (renderer instanceof Mode1Renderer) {
					int patternAddressBase = vdp.getPatternGeneratorTableAddress();
					int colorTableAddressBase = vdp.getColorTableAddress();
					int offset = tile << 3;
					for (int y=0; y<8; y++) {
						int pattern = vram[patternAddressBase + y + offset];
						viewerWindow.setCursor((tile % tilesPerRow) * (withBorders ? 7 : 6), (tile / tilesPerRow) * h + y);
						for (int x=0; x<6; x++) {
							int color = (((pattern>>(x^7))&1)!=0 ? vdp.getTextColor(y, colorTableAddressBase) : vdp.getBackDropColor());
							if (color > 0)
								viewerWindow.setNextColor(getTmsColor(color));
							else
								viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
						}
					}
				} else if (isMode2Renderer()) {
					// The three thirds are stacked as pages, each shifted by the rows of the pages
					// above plus a one-dot gap.
					for (int z=0; z<3; z++) {
						int offset = z*256;
						for (int y=0; y<8; y++) {
							int colorTableAddressBase =
								vdp.getColorTableAddress() + offset*8 + y;
							int patternAddressBase =
								vdp.getPatternGeneratorTableAddress() + offset*8 + y;
							int tileOffset = (tile << 3);
							int color = vram[(colorTableAddressBase + tileOffset)
								& vdp.getColorTableMask()];
							int pattern = vram[(patternAddressBase + tileOffset)
								& vdp.getPatternGeneratorTableMask()];
							viewerWindow.setCursor((tile % tilesPerRow) * w, (z * (256/tilesPerRow) + tile / tilesPerRow) * h + y + z);
							
							for (int x=0; x<8; x++) {
								int palette =
										(((pattern>>(x^7))&1)!=0 ? color>>4 : color&0xf);
								if (palette > 0)
									viewerWindow.setNextColor(getTmsColor(palette));
								else
									viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
							}
						}
					}
				} else if (renderer instanceof Mode3Renderer) {
					
				}
				if (spriteBuffer.length > 0) {
					int spriteColor = 0;
					for (int sprite=0; sprite<32; sprite++) {
						int spriteTile = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 2];
						int color = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 3] & 0x0f;
						if (color != 0) {
							if (spriteTile == tile) {
								spriteColor = getTmsColor(color);
								break;
							} else if (spriteColor == 0) {
								spriteColor = getTmsColor(color);
							}
						}
					}
					
					renderSpriteCharacter(viewerWindow,
							vdp.getSpritePatternAddress() | tile<<3,
							tile,
							(tile % tilesPerRow) * w,
							(spritePage * (256/tilesPerRow) + tile/tilesPerRow) * h + spritePage,
							backDropColor);
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			// Viewer index minus 2: -2 is Auto, using a guessed palette per tile; -1 draws in TMS
			// colors; 0 and 1 set the palette bit.
			paletteIndex -= 2;
			if (paletteIndex == -2) {
				int [] guessed = guessPalettes();
				for (int tile=0; tile<512; tile++) {
					renderCharacter(
							viewerWindow, (((guessed[tile]&1)<<11) | tile),
							((doubleHeight ? tile>>1 : tile) % tilesPerRow) * w,
							(doubleHeight ?
									((tile>>1)/tilesPerRow)*(withBorders ? 17 : 16) + (tile&1)*8
									: (tile)/tilesPerRow * h) + tile/256, false);
				}
			} else {
				for (int tile=0; tile<512; tile++) {
					renderCharacter(
							viewerWindow, ((paletteIndex&1)<<11) | tile,
							((doubleHeight ? tile>>1 : tile) % tilesPerRow) * w,
							(doubleHeight ?
									((tile>>1)/tilesPerRow)*(withBorders ? 17 : 16) + (tile&1)*8
									: (tile)/tilesPerRow * h) + tile/256, paletteIndex < 0);
				}
			}
		}
	}
	
	/**
	 * Draws a single tile at the viewer origin, using the same numbering as renderTileset.
	 */
	public void renderTile(ViewerWindow viewerWindow, int tile, int paletteIndex,
			boolean doubleHeight, boolean withBorders) {
		if (renderer instanceof Mode0Renderer) {
			int colorTableAddressBase = vdp.getColorTableAddress();
			for (int y=0; y<8; y++) {
				int patternAddressBase = vdp.getPatternGeneratorTableAddress() + y;
				int pos = tile;
				int color = vram[colorTableAddressBase + (pos>>3)];
				int pattern = vram[patternAddressBase + (pos<<3)];
				viewerWindow.setCursor(0, y);
				for (int i=0; i<8; i++) {
					int palette =
							(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
					if (palette > 0)
						viewerWindow.setNextColor(getTmsColor(palette));
					else
						viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
				}
			}
		} else if (renderer instanceof Mode1Renderer) {
			int patternAddressBase = vdp.getPatternGeneratorTableAddress();
			int colorTableAddressBase = vdp.getColorTableAddress();
			int offset = tile << 3;
			for (int y=0; y<8; y++) {
				int pattern = vram[patternAddressBase + y + offset];
				viewerWindow.setCursor(0, y);
				for (int x=0; x<6; x++) {
					int color = (((pattern>>(x^7))&1)!=0 ? vdp.getTextColor(y, colorTableAddressBase) : vdp.getBackDropColor());
					if (color > 0)
						viewerWindow.setNextColor(getTmsColor(color));
					else
						viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
				}
			}
		} else if (isMode2Renderer()) {
			// Tiles 0..767 are the three pattern thirds: 0x1A5 is tile 0xA5 of third 1, whose
			// addresses start 0x800 further in. Higher numbers are sprite patterns, colored from
			// the first sprite that uses that pattern, or from sprite 0.
			if (tile < 768) {
				int z = tile&0xffffff00;
				tile &= 0xff;
				for (int y=0; y<8; y++) {
					int colorTableAddressBase =
						vdp.getColorTableAddress() + z*8 + y;
					int patternAddressBase =
						vdp.getPatternGeneratorTableAddress() + z*8 + y;
					int offset = (tile << 3);
					int color = vram[(colorTableAddressBase + offset)
						& vdp.getColorTableMask()];
					int pattern = vram[(patternAddressBase + offset)
						& vdp.getPatternGeneratorTableMask()];
					viewerWindow.setCursor(0, y);
					
					for (int x=0; x<8; x++) {
						int palette =
								(((pattern>>(x^7))&1)!=0 ? color>>4 : color&0xf);
						if (palette > 0)
							viewerWindow.setNextColor(getTmsColor(palette));
						else
							viewerWindow.setNextColor(getTmsColor(vdp.getBackDropColor()));
					}
				}
			} else {
				tile &= 0xff;
				int sprite = 0;
				for (int i=0; i<32; i++) {
					if (vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2) | 2] == tile) {
						sprite = i;
						break;
					}
				}
				renderSpriteCharacter(viewerWindow,
						vdp.getSpritePatternAddress() | tile<<3,
						sprite,
						0,
						0,
						viewerWindow.getBackgroundRGB());
			}
		} else if (renderer instanceof Mode4Renderer) {
			paletteIndex -= 2;
			if (paletteIndex == -2) {
				int [] guessed = guessPalettes();
				renderCharacter(viewerWindow,
						(((guessed[tile]&1)<<11) | (doubleHeight ? tile&0xfffffffe : tile)),
						0, 0, false);
				// The 8x16 view draws the even tile on top and the odd one 8 lines below.
				if (doubleHeight) {
					renderCharacter(viewerWindow,
							(((guessed[tile]&1)<<11) | ((tile) | 1)),
							0, 8, false);
				}
			} else {
				renderCharacter(viewerWindow,
						(((paletteIndex&1)<<11) | (doubleHeight ? tile&0xfffffffe : tile)),
						0, 0, paletteIndex < 0);
				if (doubleHeight) {
					renderCharacter(viewerWindow,
							(((paletteIndex&1)<<11) | ((tile) | 1)),
							0, 8, paletteIndex < 0);
				}

			}
		}
	}

	/**
	 * Guesses the palette each of 512 tiles is drawn with, for the Auto view. Tiles 256..511
	 * default to bit 13 of the sprite pattern address and tiles 0..255 to its opposite; then each
	 * map entry shown on screen sets its tile's value to its own palette bit, the last one read
	 * winning.
	 */
	private int [] guessPalettes() {
		int [] result = new int[512];
		int bgPalette = vdp.getSpritePatternAddress() >> 13;
		for (int i=256; i<result.length; i++)
			result[i] = bgPalette;
		bgPalette ^= 1;
		for (int i=0; i<result.length>>1; i++)
			result[i] = bgPalette;
		
		for (int row=0; row<(vdp.getScreenHeight() > 192 ? 32 : 28); row++) {
			for (int col=0; col<32; col++) {
				for (int ix=0; ix<8; ix++) {
					// All 8 lines of each row are checked, since the base address can change
					// between them.
					int y = row * 8 + ix - vdp.getVerticalScroll();
					final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
					while (y < 0)
						y += lines;
					
					int entryAddress =
							(baseAddressValues[y] + row * 64)
							| ((col&31)<<1);
					if ((entryAddress | 1) >= vram.length)
						continue;
					int entry = vram[entryAddress | 1]<<8 | vram[entryAddress];
					result[entry & 0x1ff] = (entry & 0x800) >> 11;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * tileProperties carries the palette bit at 0x800 and the tile with its flip bits below it;
	 * the 8 rows are pattern indices tile * 8 + row.
	 */
	private void renderCharacter(ViewerWindow viewerWindow, int tileProperties,
			int x, int y, boolean forceTms) {
		int palette = (tileProperties & 0x800)>>8;
		int tile = tileProperties & 0x7ff;
		int offset = tile << 3;
		for (int i=0; i<8; i++) {
			int [] pattern = getPatternData(offset++);
			viewerWindow.setCursor(x, y + i);
			for (int k=0; k<pattern.length; k++) {
				viewerWindow.setNextColor(forceTms ? getTmsColor(pattern[k]) : getColor(pattern[k], palette));
			}
		}
	}
	
	public String [] getPaletteNames() {
		return PALETTE_NAMES;
	}
	
	/**
	 * TMS modes: two rows of 16 sprites in 16-dot cells; mode 4: four rows of 16 in 8x16 cells,
	 * with separators added when asked.
	 */
	public Dimension getSpritesDimension(boolean withBorders) {
		if (renderer instanceof TMSRenderer) {
			return new Dimension(
					withBorders ? 271 : 256,
							withBorders ? 33 : 32
			);
		} else {
			return new Dimension(
					withBorders ? 143 : 128,
							withBorders ? 67 : 64
			);
		}
	}
	
	/**
	 * TMS sprites are as wide as they are tall; mode 4 sprites are 8 wide.
	 */
	public int getSpriteWidth(int sprite) {
		if (renderer instanceof TMSRenderer)
			return getSpriteHeight(sprite);
		else
			return 8;
	}
	
	/**
	 * Out-of-range indices give 0.
	 */
	public int getSpriteHeight(int sprite) {
		if (sprite >= 0 && sprite < largeSprites.length) {
			return largeSprites[sprite] ? 16 : 8;
		} else
			return 0;
	}
	
	public void renderSprites(ViewerWindow viewerWindow, boolean withBorders) {
		renderSprites(viewerWindow, false, 0, withBorders);
	}
	
	public void renderSprites(ViewerWindow viewerWindow, int backColor,
			boolean withBorders) {
		renderSprites(viewerWindow, true, backColor, withBorders);
	}
	
	/**
	 * Draws the sprite table in a grid of 16 per row. At the first sprite whose Y byte equals the
	 * terminator value, a 16-dot vertical XOR line marks its cell and drawing stops.
	 */
	private void renderSprites(ViewerWindow viewerWindow,
			boolean customBackColor, int backColor, boolean withBorders) {
		// By default the background is entry 0 of the second palette.
		if (!customBackColor)
			backColor = getColor(0, 8);
		int w = renderer instanceof TMSRenderer ?
				withBorders ? 17 : 16 : withBorders ? 9 : 8;
		int h = withBorders ? 17 : 16;
		if (renderer instanceof TMSRenderer && spriteBuffer.length > 0) {
			for (int i=0; i<32; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2)];
				int tile = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2) | 2];
				if (y == vdp.getSpritesDoneY()) {
					for (int k=0; k<16; k++)
						viewerWindow.setColor(((i % 16)) * w,
								(i / 16) * (withBorders ? 17 : 16) + k,
								1, backColor^DisplayWindow.COLOR_WHITE);
					break;
				}
				// A small TMS sprite fills its cell's unused part with the background; a large one
				// is four 8x8 patterns from the pattern number with its low 2 bits cleared: +0 top
				// left, +8 bottom left, +0x10 top right, +0x18 bottom right.
				if (!largeSprites[i]) {
					for (int k=0; k<8; k++)
						viewerWindow.setColor(((i % 16)) * w, (i / 16) * h + 8 + k, 8, backColor);
					renderSpriteCharacter(viewerWindow,
							vdp.getSpritePatternAddress() | tile<<3,
							i,
							((i % 16)) * w,
							(i / 16) * (withBorders ? 17 : 16),
							backColor);
					for (int k=0; k<16; k++)
						viewerWindow.setColor(((i % 16)) * w + 8, (i / 16) * h + k, 8, backColor);
				} else {
					int offset = vdp.getSpritePatternAddress() | ((tile & 0xfc)<<3);
					renderSpriteCharacter(viewerWindow,
							offset,
							i,
							(i % 16) * (withBorders ? 17 : 16),
							(i / 16) * h,
							backColor);
					renderSpriteCharacter(viewerWindow,
							offset | 0x10,
							i,
							(i % 16) * (withBorders ? 17 : 16) + 8,
							(i / 16) * h,
							backColor);
					renderSpriteCharacter(viewerWindow,
							offset | 8,
							i,
							(i % 16) * (withBorders ? 17 : 16),
							(i / 16) * h + 8,
							backColor);
					renderSpriteCharacter(viewerWindow,
							offset | 0x18,
							i,
							(i % 16) * (withBorders ? 17 : 16) + 8,
							(i / 16) * h + 8,
							backColor);
				}
			}
		} else if (renderer instanceof Mode4Renderer) {
			for (int i=0; i<64; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | i];
				int tile = vram[vdp.getSpriteAttributeTableAddress(i) | 0x80 | i<<1 | 1];
				if (y == vdp.getSpritesDoneY()) {
					for (int k=0; k<16; k++)
						viewerWindow.setColor(((i % 16)) * w,
								(i / 16) * (withBorders ? 17 : 16) + k,
								1, backColor^DisplayWindow.COLOR_WHITE);
					break;
				}
				// Mode 4 large sprites use the even tile on top and the odd one below.
				if (!largeSprites[i]) {
					renderSpriteCharacter(viewerWindow, tile,
							(i % 16) * w,
							(i / 16) * h,
							backColor);
					for (int k=0; k<8; k++)
						viewerWindow.setColor(((i % 16)) * w, (i / 16) * h + 8 + k, 8, backColor);
				} else {
					renderSpriteCharacter(viewerWindow, (tile & 0xfe),
							(i % 16) * w,
							(i / 16) * h,
							backColor);
					renderSpriteCharacter(viewerWindow, (tile | 1),
							(i % 16) * w,
							(i / 16) * h + 8,
							backColor);
				}
			}
		}
	}
	
	/**
	 * Decodes a mode 4 sprite tile (32 bytes, 4 planes per row) the same way updatePattern does
	 * and draws it with the second palette; index 0 shows backColor.
	 */
	private void renderSpriteCharacter(ViewerWindow viewerWindow, int tile,
			int x, int y, int backColor) {
		for (int i=0; i<8; i++) {
			int addr = vdp.getSpritePatternAddress() | (tile<<5) | i<<2;
			int plane0 = MIRRORED_BITS[vram[addr]];
			int plane1 = MIRRORED_BITS[vram[addr | 1]];
			int plane2 = MIRRORED_BITS[vram[addr | 2]];
			int plane3 = MIRRORED_BITS[vram[addr | 3]];
			
			int buffer =
				  (STRETCHED_BITPLANE[plane3]<<3)
				| (STRETCHED_BITPLANE[plane2]<<2)
				| (STRETCHED_BITPLANE[plane1]<<1)
				| (STRETCHED_BITPLANE[plane0]);
			
			viewerWindow.setCursor(x, y + i);
			for (int k=0; k<8; k++) {
				int value = buffer & 0xf;
				buffer >>= 4;
				viewerWindow.setNextColor(value > 0 ? getColor(value, 8) : backColor);
			}
		}
	}
	
	/**
	 * Draws a 1-bit TMS pattern from offset: set bits in the sprite's attribute color, clear bits
	 * in backColor.
	 */
	private void renderSpriteCharacter(ViewerWindow viewerWindow, int offset,
			int sprite, int x, int y, int backColor) {
		for (int i=0; i<8; i++) {
			int pattern = vram[offset | i];
			int color = getTmsColor(getTmsSpriteAttributes(sprite, i) & 0xf);
			viewerWindow.setCursor(x, y + i);
			for (int k=0; k<8; k++) {
				viewerWindow.setNextColor(((pattern>>(k^7))&1)!=0 ? color : backColor);
			}
		}
	}
	
	/**
	 * Attribute byte of a 4-byte TMS record; line is not used here.
	 */
	protected int getTmsSpriteAttributes(int sprite, int line) {
		return vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 3];
	}
	
	/**
	 * One row of 16 TMS colors, or two rows for the 32 mode 4 entries.
	 */
	public Dimension getPaletteDimension(ViewerWindow viewerWindow) {
		return new Dimension(128, renderer instanceof TMSRenderer ? 8 : 16);
	}
	
	public boolean hideColorIndex() {
		return false;
	}
	
	/**
	 * Mode 4 swatches come from the current colors table.
	 */
	public void renderPalettes(ViewerWindow viewerWindow) {
		if (renderer instanceof TMSRenderer) {
			for (int i=0; i<16; i++) {
				for (int k=0; k<8; k++)
					viewerWindow.setColor(i * 8, k, 8, getTmsColor(i));
			}
		} else if (renderer instanceof Mode4Renderer) {
			for (int i=0; i<32; i++) {
				for (int k=0; k<8; k++)
					viewerWindow.setColor((i%16) * 8, (i/16) * 8 + k, 8, colors[i]);
			}
		}
	}
	
	public int getBlue(int index) {
		return vdp != null ? vdp.getColorBlue(index) : 0;
	}
	
	public int getGreen(int index) {
		return vdp != null ? vdp.getColorGreen(index) : 0;
	}
	
	public int getRed(int index) {
		return vdp != null ? vdp.getColorRed(index) : 0;
	}
	
	public boolean isColorValid(int index) {
		if (renderer instanceof TMSRenderer) {
			if (index >= 0 && index < 16)
				return true;
			return false;
		} else {
			if (index >= 0 && index < colors.length)
				return true;
			return false;
		}
	}
	
	/**
	 * 8-dot swatches, 16 per row: (35, 10) gives 16 + 4 = 20.
	 */
	public int getColorAt(int x, int y, ViewerWindow viewerWindow) {
		return (y/8) * 16
				+ x/8;
	}
	
	public int getColorX(int index, ViewerWindow viewerWindow) {
		return (index % 16) * 8;
	}
	
	public int getColorY(int index, ViewerWindow viewerWindow) {
		return (index / 16) * 8;
	}
	
	public int getColorEntrySize() {
		return 8;
	}
	
	/**
	 * Raw chip color value, not a platform color: TMS modes on a GG read entries 16 and up; other
	 * TMS chips return the 6-bit code from TMS_CROM, or 0 from 16 on.
	 */
	public int getColor(int index) {
		if (renderer instanceof TMSRenderer) {
			if (vdp instanceof GGVDP)
				return vdp.getColor(0x10 | index);
			else if (index < TMS_CROM.length) {
				return TMS_CROM[index];
			} else {
				return 0;
			}
		} else {
			return vdp != null ? vdp.getColor(index) : 0;
		}
	}

	public boolean isDisplayOn(int lineIndex) {
		if (vdp == null)
			return false;
		int y = (lineIndex / 32) * 8 - vdp.getVerticalScroll();
		final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
		while (y < 0)
			y += lines;
		return displayOnValues[y];
	}
	
	public String getModeName(int lineIndex) {
		if (vdp == null)
			return "";
		int y = (lineIndex / 32) * 8 - vdp.getVerticalScroll();
		final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
		while (y < 0)
			y += lines;
		// Clamped so the index stays inside modeBits.
		y = Math.min(modeBits.length - 1, y);
		return vdp.getModeName(modeBits[y]);
	}
	
	public int getHorizontalScroll(int lineIndex) {
		if (vdp == null)
			return 0;
		int y = (lineIndex / 32) * 8 - vdp.getVerticalScroll();
		final int lines = vdp.getScreenHeight() > 192 ? 256 : 224;
		while (y < 0)
			y += lines;
		return hScrollValues[y];
	}
	
	public int getVerticalScroll() {
		if (vdp == null)
			return 0;
		return vdp.getVerticalScroll();
	}

	public int getTilemapTileWidth(boolean withBorders) {
		if (renderer instanceof Mode1Renderer) {
			return withBorders ? 7 : 6;
		} else {
			return withBorders ? 9 : 8;
		}
	}

	public int getTilemapTileHeight(boolean withBorders) {
		return withBorders ? 9 : 8;
	}

	/**
	 * The low 9 bits of the entry are the tile number; missing data or a past-the-end index gives
	 * 0.
	 */
	public int getTilemapEntryTile(int entryIndex, int[] tilemapData) {
		return tilemapData == null || entryIndex >= tilemapData.length
				 ? 0 : tilemapData[entryIndex]&0x1ff;
	}

	/**
	 * Packs frame << 24, line << 8 and the timer; the fields stay apart only while the timer is
	 * below 256 and the line below 65536.
	 */
	public int getTimestamp() {
		return getFrame()<<24 | vdp.getLine() << 8 | vdp.getTimer();
	}

	public int getFrame() {
		return displayWindow.getFrameNumber();
	}
	
	/**
	 * Fills a getNumScanlines x 342 image of the whole frame. Dot x0 maps to x = (x0 + 324) % 342,
	 * so x0 18 is x 0; x of 284 and up (256 plus 28 border dots for any adjustment) is horizontal
	 * blank. Lines from end up to bottom are vertical blank, lines from bottom on are the top
	 * border read from the window's first rows, and the rest come from row top + y.
	 */
	public void getPixels(int [] pixels) {
		int i=0;
		int backColor = getColor(vdp.getBackDropColor(), 8);
		final int lines = vdp.getScreenHeight();
		final int left = 13 - vdp.getDisplayAdjustHorizontal();
		final int right = 15 + vdp.getDisplayAdjustHorizontal();
		final int top = vdp.getLinesTopBorder() + vdp.getDisplayAdjustVertical();
		final int bottom = vdp.getScanlines() - top;
		final int end = lines + vdp.getLinesBottomBorder() - vdp.getDisplayAdjustVertical();
		for (int y=0; y<getNumScanlines(); y++) {
			if (y < bottom && y >= end) {
				Arrays.fill(pixels, i, i + getDotsPerLine(), 0x00bfffff);
				i += getDotsPerLine();
				continue;
			}
			for (int x0=0; x0<getDotsPerLine(); x0++) {
				int x = (x0+342-18)%342;
				if (x >= WIDTH + left + right)
					pixels[i++] = 0x00e3f3dd;
				else if (y >= bottom) {
					// Without borders, border areas show the backdrop and active dots are read
					// without the left offset.
					if (smsHideBorders || vdp instanceof GGVDP)
						pixels[i++] = backColor;
					else 
						pixels[i++] = displayWindow.getColorDirect(x, y - bottom);
				} else {
					if (smsHideBorders || vdp instanceof GGVDP) {
						if (y >= lines || x < left || x-left >= WIDTH)
							pixels[i++] = backColor;
						else
							pixels[i++] = displayWindow.getColorDirect(x-left, y);
					} else
						pixels[i++] = displayWindow.getColorDirect(x, top + y);
				}
			}
		}
	}

	/**
	 * Names the region of a dot with the same geometry as getPixels, the vertical adjustment
	 * applied first; active dots give the mode name of the line's recorded mode bits.
	 */
	@Override
	public String getMode(int y, int x) {
		final int left = 13 - vdp.getDisplayAdjustHorizontal();
		final int right = 15 + vdp.getDisplayAdjustHorizontal();
		int rx = (x+342-18)%342;
		y = (y + vdp.getDisplayAdjustVertical() + getNumScanlines()) % getNumScanlines();
		if (y >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
			if (rx >= WIDTH + left + right)
				return "<font bgcolor=#e3f3dd>HBlank</font>";
			else
				return "Border";
		} else if (y >= vdp.getScreenHeight() + vdp.getLinesBottomBorder()) {
			return "<font bgcolor=#bfffff>VBlank</font>";
		} else if (rx >= WIDTH + left + right)
			return "<font bgcolor=#e3f3dd>HBlank</font>";
		else if (y >= vdp.getScreenHeight() || rx < left || rx-left >= WIDTH)
			return "Border";
		else
			return vdp.getModeName(modeBits[y]);
	}

	/**
	 * Describes one active dot from its line buffer: an opaque sprite gives its color index and
	 * sprite number (a mode 4 sprite dot of color 5 holds 0x1000 | 0x500 and shows 21); outside
	 * mode 4 any other dot is Unsupported.
	 */
	@Override
	public String getPixelDescription(int y, int x) {
		int left = 13 - vdp.getDisplayAdjustHorizontal();
		x = (x+342-18)%342 - left;
		y = (y + vdp.getDisplayAdjustVertical() + getNumScanlines()) % getNumScanlines();
		if (x < 0 || x >= WIDTH || y >= vdp.getScreenHeight())
			return null;
		int value = lineBuffers[y][x];
		if ((value & 0xc0) == 0xc0)
			return (value >> 8) + " (Sprite "+(value&0x3f)+")";
		if (!(renderer instanceof Mode4Renderer))
			return "Unsupported";
		return (value >> 8) + " (Background)";
	}

	@Override
	public int getDotsPerLine() {
		return 342;
	}

	@Override
	public int getNumScanlines() {
		return vdp.getScanlines();
	}

	/**
	 * palette is 0 or 8, so the index lands in the first or second 16 entries: index 3 with
	 * palette 8 gives entry 19.
	 */
	int getColor(int index, int palette) {
		return colors[palette << 1 | index];
	}

	/**
	 * Stores a light phaser for port & 1 or clears that port, hands it the chip (which must then
	 * be an SMS2VDP), updates both crosshairs, and enables phaser checks in renderLine while any
	 * port has one.
	 */
	public void setInputDevice(int port, InputDevice inputDevice) {
		this.lightPhasers[port&1] = inputDevice instanceof SMSLightPhaser
				? (SMSLightPhaser) inputDevice : null;
		if (this.lightPhasers[port&1] != null)
			this.lightPhasers[port&1].setVDP((SMS2VDP) vdp);
		displayWindow.setLightPhaser(0, lightPhasers[0], CROSSHAIR_RADIUS);
		displayWindow.setLightPhaser(1, lightPhasers[1], CROSSHAIR_RADIUS);
		hasLightPhaser = this.lightPhasers[0] != null || this.lightPhasers[1] != null;
	}

	/**
	 * Must run before rendering: binds vram, sizes the window to 256 dots wide without borders or
	 * 284 with them plus the border lines, and starts in mode 0.
	 */
	public void setVDP(TMS9918A vdp) {
		this.vdp = vdp;
		vram = vdp.getVRAM();
		if (smsHideBorders || vdp instanceof GGVDP)
			displayWindow.init(WIDTH, vdp.getScreenHeight());
		else
			displayWindow.init(284,
					vdp.getScreenHeight() + vdp.getLinesTopBorder() +
					vdp.getLinesBottomBorder());
		renderer = new Mode0Renderer();
	}

	public TMS9918A getVDP() {
		return vdp;
	}
	
	/**
	 * Base for the TMS-style modes: sprites found on each line are drawn into lineBuffer and then
	 * copied onto the window over the background.
	 */
	protected abstract class TMSRenderer implements Renderer {
		protected final int HEIGHT;
		
		protected TMSRenderer() {
			// The constructor fixes the window geometry for the mode. On a GG the 160 x 144
			// viewport is centered, a 192-line screen giving origin (48, 24); SMS mode or the
			// horizontal flag widens it to 256, starting at dot 8 with 248 dots when the leftmost
			// column is hidden, and SMS mode or the vertical flag uses the full height.
			HEIGHT = vdp.getScreenHeight();
			if (smsHideBorders || vdp instanceof GGVDP)
				displayWindow.setHeight(HEIGHT);
			else {
				displayWindow.setBorders(13, vdp.getLinesTopBorder(), 15, vdp.getLinesBottomBorder());
			}
			if (vdp instanceof GGVDP) {
				GGVDP vdp = (GGVDP) SMSDisplayWindow.this.vdp;
				int width = 160;
				int height = 144;
				int x = 0;
				if (vdp.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0) {
					width = 256;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0)
						x = 8;
				}
				if (vdp.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0) {
					height = HEIGHT;
				}
				displayWindow.setViewport(
						x + (256 - width)/2,
						(HEIGHT - height)/2,
						width - x, height);
			}
		}
		
		/**
		 * Fills the current line, full width, with the backdrop.
		 */
		protected void renderDisabledLine() {
			int width = smsHideBorders || vdp instanceof GGVDP ? WIDTH : 284;
			int y = smsHideBorders || vdp instanceof GGVDP ? 0
					: vdp.getLinesTopBorder();
			displayWindow.setColorDirect(0, y + vdp.getLine(), width, getColor(vdp.getBackDropColor()));
		}
		
		protected void parseSpriteAttributeTable() {
			spriteCount = 0;
			if (vdp.isSpritesDisabled())
				return;
			final boolean large = vdp.isLargeSpritesEnabled();
			int lineNumber = vdp.getLine();
			for (int i=0; i<32; i++) {
				int y = vram[vdp.getSpriteAttributeTableAddress(i) | (i<<2)];
				if (y >= 240)
					y -= 256;
				if (y == vdp.getSpritesDoneY())
					break;
				int sy = ((lineNumber + vdp.getDisplayOffset())&0xff) - (y + 1) & 0xff;
				if (vdp.isDoubledSpritesEnabled())
					sy /= 2;
				if ((large && sy >= 0 && sy < 16) || (!large && sy >=0 && sy < 8)) {
					if (spriteCount >= spriteBuffer.length) {
						vdp.setSpriteOverflowFlag(spriteCount);
						break;
					}
					spriteBuffer[spriteCount++] = i;
				}
			}
		}
		
		protected int getColor(int index) {
			return SMSDisplayWindow.this.getTmsColor(index);
		}
		
		/**
		 * Paints the right border (15 plus the adjustment) after the 256 active dots and the left
		 * border (13 minus it), each dot using its own dot pair's table.
		 */
		protected void renderVerticalBorders() {
			if (smsHideBorders || vdp instanceof GGVDP)
				return;
			int colorTableAddress = vdp.getColorTableAddress();
			int y = vdp.getLinesTopBorder() + vdp.getLine();
			int left = 13 - vdp.getDisplayAdjustHorizontal();
			int right = 15 + vdp.getDisplayAdjustHorizontal();
			for (int i=0; i<right; i++) {
				colors = colorsPointers[(256 + left + i)/2];
				displayWindow.setColorDirect(
						256 + left + i, y,
						getColor(vdp.getBackDropColor(256 + left + i, colorTableAddress)));
			}
			for (int i=0; i<left; i++) {
				colors = colorsPointers[i/2];
				displayWindow.setColorDirect(
						i, y,
						getColor(vdp.getBackDropColor(256 + i, colorTableAddress)));
			}
		}
		
		/**
		 * Paints a border line with the backdrop, two dots per color table; without borders it
		 * covers 269 dots and shifts those from 13 on left by 13.
		 */
		protected void renderBlankLine(int y) {
			int colorTableAddress = vdp.getColorTableAddress();
			int k = smsHideBorders ? 269 : 284;
			for (int i=0, x=0; i<colorsPointers.length && x<k; i++) {
				colors = colorsPointers[i];
				for (int j=0; j<2 && x<k; j++, x++) {
					if (smsHideBorders && x>=13)
						displayWindow.setColorDirect(x - 13, y,
								getColor(vdp.getBackDropColor(x, colorTableAddress)));
					else
						displayWindow.setColorDirect(x, y,
								getColor(vdp.getBackDropColor(x, colorTableAddress)));
				}
			}
			// Leaves the shared last table selected.
			colors = colorsPointers[colorsPointers.length-1];
		}
		
		/**
		 * Copies the line's sprite pixels onto the window: opaque sprite dots are drawn and all
		 * others skipped so the background stays; non-sprite dots skip twice when x is doubled.
		 */
		protected void renderSprites() {
			if (spriteCount > 0) {
				displayWindow.setCursor(0, vdp.getLine());
				for (int i=0; i<lineBuffer.length; i++) {
					int value = lineBuffer[i];
					if ((value & FLAG_SPRITE) != 0) {
						if ((value & FLAG_VISIBLE_PIXEL) != 0)
							displayWindow.setNextColor(getSpriteColor(value >> 8));
						else
							displayWindow.skipNextColor();
					} else {
						displayWindow.skipNextColor();
						if (isSpriteXdoubled())
							displayWindow.skipNextColor();
					}
				}
				if (spriteToHighlight >= 0)
					highlightSprite(spriteToHighlight);
			}
		}
		
		protected int getSpriteColor(int value) {
			return getColor(value);
		}
		
		protected int getSpriteAttributes(int sprite, int line) {
			return vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 3];
		}
		
		/**
		 * Outlines the highlighted sprite on this line in white: a full span on its first and last
		 * rows, only the two edge dots in between.
		 */
		private void highlightSprite(int sprite) {
			int y = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2)];
			int x = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 1];
			if (y >= 240)
				y -= 256;
			boolean large = vdp.isLargeSpritesEnabled();
			boolean doubled = vdp.isDoubledSpritesEnabled();
			int sy = ((vdp.getLine() + vdp.getDisplayOffset())&0xff) - (y + 1) & 0xff;
			
			if ((getSpriteAttributes(sprite, sy) & 0x80) != 0)
				x -= 32;
			if (isSpriteXdoubled())
				x <<= 1;
			if (doubled)
				sy /= 2;
			int h = large ? 16 : 8;
			displayWindow.eraseSelectionCursor();
			int lastLine = large ? 15 : 7;
			if (sy >= 0 && sy <= lastLine) {
				final int f = doubled ? 2 : 1;
				if (sy == 0 || sy == lastLine)
					displayWindow.setColor(x, vdp.getLine(), h*f,
							DisplayWindow.COLOR_WHITE);
				else {
					displayWindow.setColor(x, vdp.getLine(), DisplayWindow.COLOR_WHITE);
					displayWindow.setColor(x + h*f-1, vdp.getLine(), DisplayWindow.COLOR_WHITE);
				}
			}
		}
		
		/**
		 * Draws the found sprites from last to first, so on overlap the lower-numbered sprite
		 * wins. Sizes are recorded even for color 0 sprites, which are not drawn.
		 */
		public void prepareSprites() {
			parseSpriteAttributeTable();

			if (!vdp.isDisplayOn())
				return;
			
			final boolean large = vdp.isLargeSpritesEnabled();
			final int line = vdp.getLine();
			for (int i=spriteCount-1; i>=0; i--) {
				final int sprite = spriteBuffer[i];
				int y = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2)];
				int x = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 1];
				int tile = vram[vdp.getSpriteAttributeTableAddress(sprite) | (sprite<<2) | 2];
				if (y >= 240)
					y -= 256;
				int sy = ((line + vdp.getDisplayOffset())&0xff) - (y + 1);
				sy &= 0xff;
				if (vdp.isDoubledSpritesEnabled())
					sy /= 2;
				int c = getSpriteAttributes(sprite, sy) & 0xf;
				int earlyClock = getSpriteAttributes(sprite, sy) & 0x80;
				if (earlyClock != 0)
					x -= 32;
				
				largeSprites[sprite] = large;
				largeSpritesSet[sprite] = true;

				if (c == 0)
					continue;
				
				// A large sprite uses four 8x8 patterns from the pattern number with its low 2
				// bits cleared: rows 0-7 from +0 and +0x10 (right half), rows 8-15 from +8 and
				// +0x18; when magnified, the right half starts 16 dots later.
				if (large) {
					if (sy >= 0 && sy < 8) {
						int address = vdp.getSpritePatternAddress()
								| ((tile & 0xfc)<<3) | sy & 7;
						if (vdp.isDoubledSpritesEnabled()) {
							processSpriteCharacterDouble(sprite, vram[address], x, sy, c);
							processSpriteCharacterDouble(sprite,
									vram[address | 0x10],
									x+16, sy, c);
						} else {
							processSpriteCharacter(sprite, vram[address], x, sy, c);
							processSpriteCharacter(sprite,
									vram[address | 0x10],
									x+8, sy, c);
						}
					} else if (sy >= 8 && sy < 16) {
						int address = vdp.getSpritePatternAddress()
							|((tile&0xfc)<<3)| 8 | sy&7;
						if (vdp.isDoubledSpritesEnabled()) {
							processSpriteCharacterDouble(sprite, vram[address], x, sy, c);
							processSpriteCharacterDouble(sprite,
									vram[address | 0x10],
									x+16, sy, c);
						} else {
							processSpriteCharacter(sprite, vram[address], x, sy, c);
							processSpriteCharacter(sprite,
									vram[address | 0x10],
									x+8, sy, c);
						}
					}
				} else if (sy >= 0 && sy < 8) {
					int pattern = vram[vdp.getSpritePatternAddress() | (tile << 3) | sy & 7];
					if (vdp.isDoubledSpritesEnabled()) {
						processSpriteCharacterDouble(sprite, pattern, x, sy, c);
					} else {
						processSpriteCharacter(sprite, pattern, x, sy, c);
					}
				}
			}
		}
		
		/**
		 * Stops at dot 256; setSpritePixel drops negative dots.
		 */
		private void processSpriteCharacter(int sprite, int tile, int x, int sy, int c) {
			for (int k=0; k<8 && x+k<256; k++)
				setSpritePixel(sprite, x+k, sy, c, ((tile>>((k)^7))&1) != 0);
		}
		
		private void processSpriteCharacterDouble(int sprite, int tile, int x, int sy, int c) {
			for (int k=0; k<8 && x+k*2<256; k++) {
				boolean value = (((tile>>((k)^7))&1) != 0);
				setSpritePixel(sprite, x+k*2, sy, c, value);
				setSpritePixel(sprite, x+k*2 + 1, sy, c, value);
			}
		}
		
		/**
		 * A free dot takes the sprite: an opaque pixel stores color, both flags and index, a
		 * transparent one only FLAG_SPRITE. A dot already taken goes to handleSpriteCollision.
		 */
		private void setSpritePixel(final int sprite, final int x, final int sy, final int c, boolean opaque) {
			if (x >= 0 && x < lineBuffer.length) {
				if ((lineBuffer[x] & FLAG_SPRITE) != 0) {
					// collision or overlap
					handleSpriteCollision(sprite, lineBuffer[x] & 63, x, sy, c, opaque);
				} else {
					if (opaque)
						lineBuffer[x] = (c<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | sprite;
					else
						lineBuffer[x] = FLAG_SPRITE;
				}
			}
		}
		
		protected boolean isSpriteXdoubled() {
			return false;
		}
		
		protected boolean isIgnoreSpriteCollisions(int sprite1, int sprite2) {
			return false;
		}
		
		/**
		 * An opaque pixel over an opaque one reports a collision at x; an opaque pixel always
		 * replaces what was there, and a transparent one never does.
		 */
		protected void handleSpriteCollision(int sprite, int sprite2, int x, int sy, int c, boolean opaque) {
			if (opaque) {
				if ((lineBuffer[x] & FLAG_VISIBLE_PIXEL) != 0)
					vdp.setSpriteCollisionX(x);
				lineBuffer[x] = (c<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL | sprite;
			}
		}
	}

	/**
	 * Graphics mode with one name byte per 8x8 cell and one color byte shared by 8 tiles.
	 */
	class Mode0Renderer extends TMSRenderer {
		
		Mode0Renderer() {
			super();
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int row = vdp.getLine()/8;
					int colorTableAddressBase = vdp.getColorTableAddress();
					int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (vdp.getLine()&7);
					for (int x=0; x<32; x++) {
						// The base may differ per 8-dot column.
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row * 32;
						int tile = vram[rowAddressOffset | x];
						int color = vram[colorTableAddressBase + (tile>>3)];
						int pattern = vram[patternAddressBase + (tile<<3)];
						for (int i=0; i<8; i++) {
							int rgb =
									(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
							if (rgb > 0)
								displayWindow.setColor(x*8+i, vdp.getLine(),
										getColor(rgb));
							else
								displayWindow.setColor(x*8+i, vdp.getLine(),
										getColor(vdp.getBackDropColor()));
						}
					}
					renderVerticalBorders();
					renderSprites();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					// Back to the shared table so a palette split does not carry into the next
					// line.
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
		
	}
	
	/**
	 * Text mode: 8 backdrop dots, 40 columns of 6 dots, then 8 more backdrop dots, 256 in all.
	 */
	class Mode1Renderer extends TMSRenderer {
		
		private final int columns;
		
		public Mode1Renderer() {
			this(40);
		}
		
		protected Mode1Renderer(int columns) {
			super();
			this.columns = columns;
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int row = vdp.getLine()/8;
					int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (vdp.getLine()&7);
					int colorTableAddressBase = vdp.getColorTableAddress();
					displayWindow.setColor(0, vdp.getLine(), 8, getColor(vdp.getBackDropColor(0, colorTableAddressBase)));
					for (int x=0; x<columns; x++) {
						// Column x maps to the 32-column base unit x * 32 / 40.
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x*32/columns) + row * columns;
						int offset = vram[rowAddressOffset + x] << 3;
						int pattern = vram[patternAddressBase + offset];
						int color = vdp.getTextColor(x, colorTableAddressBase);
						for (int i=0; i<6; i++) {
							// Text color 0 shows the backdrop, like a clear bit.
							displayWindow.setNextColor(
								getColor(
									color > 0 && (((pattern>>(i^7))&1)!=0) ?
										color
										: vdp.getBackDropColor(x * 6 + i, colorTableAddressBase)
								)
							);
						}
					}
					for (int i=0; i<8; i++) {
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(columns * 6 + i, colorTableAddressBase)));
					}
					renderVerticalBorders();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}
	
	/**
	 * Text mode whose pattern table is split by thirds of the screen like Mode 2 and wrapped by
	 * the pattern mask.
	 */
	class Mode1extRenderer extends TMSRenderer {
		
		private final int columns;
		
		public Mode1extRenderer() {
			this(40);
		}
		
		protected Mode1extRenderer(int columns) {
			super();
			this.columns = columns;
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int row = vdp.getLine()/8;
					int patternAddressOffset = (row/8)*256;
					int patternAddressBase = vdp.getPatternGeneratorTableAddress() + patternAddressOffset*8 + (vdp.getLine()&7);
					int colorTableAddressBase = vdp.getColorTableAddress();
					displayWindow.setColor(0, vdp.getLine(), 8, getColor(vdp.getBackDropColor(0, colorTableAddressBase)));
					for (int x=0; x<columns; x++) {
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x*32/columns) + row * columns;
						int offset = vram[rowAddressOffset + x] << 3;
						int pattern = vram[(patternAddressBase + offset) & vdp.getPatternGeneratorTableMask()];
						int color = vdp.getTextColor(x, colorTableAddressBase);
						for (int i=0; i<6; i++) {
							displayWindow.setNextColor(
									getColor(
										color > 0 && (((pattern>>(i^7))&1)!=0) ?
										color
										: vdp.getBackDropColor(x * 6 + i, colorTableAddressBase)
									)
								);
						}
					}
					for (int i=0; i<8; i++) {
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(
								columns * 6 + i, colorTableAddressBase)));
					}
					renderVerticalBorders();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
		
	}
	
	/**
	 * Bitmap mode with thirds; rows come from the line plus the display offset, mod 256.
	 */
	class Mode2Renderer extends TMSRenderer {
		
		Mode2Renderer() {
			super();
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int y = (vdp.getLine() + vdp.getDisplayOffset()) & 0xff;
					boolean isTransparent = vdp.hasTransparency();
					int row = y/8;
					int patternAddressOffset = (row/8)*256;
					int colorTableAddressBase =
						vdp.getColorTableAddress() + patternAddressOffset*8 + (y&7);
					int patternAddressBase =
						vdp.getPatternGeneratorTableAddress() + patternAddressOffset*8 + (y&7);
					for (int x=0; x<32; x++) {
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row * 32;
						int offset = vram[rowAddressOffset | x] << 3;
						int color = vram[(colorTableAddressBase + offset) & vdp.getColorTableMask()];
						int pattern = vram[(patternAddressBase + offset) & vdp.getPatternGeneratorTableMask()];
						for (int i=0; i<8; i++) {
							int rgb =
									(((pattern>>(i^7))&1)!=0 ? color>>4 : color&0xf);
							// Color 0 becomes the backdrop only when the chip reports
							// transparency; otherwise color 0 is drawn as is.
							if (isTransparent && rgb <= 0) {
								displayWindow.setColor(x*8+i, vdp.getLine(),
										getColor(vdp.getBackDropColor()));
							} else {
								displayWindow.setColor(x*8+i, vdp.getLine(),
										getColor(rgb));
							}
						}
					}
					renderVerticalBorders();
					renderSprites();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}
	
	/**
	 * Multicolor mode: each name selects a pattern byte holding two 4-dot blocks.
	 */
	class Mode3Renderer extends TMSRenderer {

		Mode3Renderer() {
			super();
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int row = vdp.getLine()/8;
					int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (row&3)*2 + ((vdp.getLine()/4)&1) ;
					for (int x=0; x<32; x++) {
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row * 32;
						int offset = vram[rowAddressOffset | x] << 3;
						int pattern = vram[patternAddressBase + offset];
						int rgb = pattern>>4;
						if (rgb > 0)
							displayWindow.setColor(x*8, vdp.getLine(), 4, getColor(rgb));
						else
							displayWindow.setColor(x*8, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
						rgb = pattern&0xf;
						if (rgb > 0)
							displayWindow.setColor(x*8+4, vdp.getLine(), 4, getColor(rgb));
						else
							displayWindow.setColor(x*8+4, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));					}
					renderVerticalBorders();
					renderSprites();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
		

	}
	
	/**
	 * Multicolor mode with the pattern table split by thirds and masked.
	 */
	class Mode3extRenderer extends TMSRenderer {

		Mode3extRenderer() {
			super();
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int row = vdp.getLine()/8;
					int patternAddressOffset = (row/8)*256;
					int patternAddressBase = vdp.getPatternGeneratorTableAddress() + patternAddressOffset*8 + (row&3)*2 + ((vdp.getLine()/4)&1) ;
					for (int x=0; x<32; x++) {
						int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row * 32;
						int offset = vram[rowAddressOffset | x] << 3;
						int pattern = vram[(patternAddressBase + offset) & vdp.getPatternGeneratorTableMask()];
						int rgb = pattern>>4;
						if (rgb > 0)
							displayWindow.setColor(x*8, vdp.getLine(), 4, getColor(rgb));
						else
							displayWindow.setColor(x*8, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
						rgb = pattern&0xf;
						if (rgb > 0)
							displayWindow.setColor(x*8+4, vdp.getLine(), 4, getColor(rgb));
						else
							displayWindow.setColor(x*8+4, vdp.getLine(), 4, getColor(vdp.getBackDropColor()));
					}
					renderVerticalBorders();
					renderSprites();
				} else {
					renderDisabledLine();
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}
	
	/**
	 * Mode 4: 16-bit map entries, 4-plane tiles from patternData, 64 sprites with 8 per line, fine
	 * scrolling and queued palette writes.
	 */
	private class Mode4Renderer implements Renderer {
		private final int ROWS;
		
		private final int HEIGHT;
		private final int LINES_TOP_BORDER;
		private final SMS2VDP vdp;
		
		/**
		 * Geometry as in TMSRenderer, except that SMS mode on a GG without the horizontal flag
		 * shows 240 dots starting at dot 8. The queued writes are emptied.
		 */
		public Mode4Renderer(int rows) {
			this.vdp = (SMS2VDP) SMSDisplayWindow.this.vdp;
			ROWS = rows;
			
			HEIGHT = this.vdp.getScreenHeight();
			if (smsHideBorders || this.vdp instanceof GGVDP) {
				LINES_TOP_BORDER = 0;
				displayWindow.setHeight(HEIGHT);
			} else {
				LINES_TOP_BORDER = this.vdp.getLinesTopBorder();
				displayWindow.setBorders(13, LINES_TOP_BORDER, 15,
						this.vdp.getLinesBottomBorder());
			}
			if (this.vdp instanceof GGVDP) {
				GGVDP vdp = (GGVDP) this.vdp;
				int width = 160;
				int height = 144;
				int x = 0;
				if (vdp.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) != 0) {
					width = 256;
					if ((ggShowOffscreenArea & GG_HIDE_LEFT_MOST_COLUMN) != 0)
						x = 8;
					if ((ggShowOffscreenArea & GG_SHOW_HORIZONTAL_OFFSCREEN_AREA) == 0) {
						x = 0;
						width -= 16;
					}
				}
				if (vdp.isSMSmode() || (ggShowOffscreenArea & GG_SHOW_VERTICAL_OFFSCREEN_AREA) != 0) {
					height = HEIGHT;
				}
				displayWindow.setViewport(
						x + (256 - width)/2,
						(HEIGHT - height)/2,
						width - x, height);
			}
			colorWrites[0] = -1;
		}

		@Override
		public void renderLine() {
			// Fine horizontal scroll leaves offset dots before the first tile, and column starts
			// at -scroll / 8, masked to 0..31: scroll 21 gives offset 5 and column 30.
			if (vdp.getLine() < HEIGHT) {
				colors = colorsPointers[0];
				int verticalScroll = vdp.getVerticalScroll();
				int row = (vdp.getLine() + verticalScroll)/8;
				int offset = vdp.getHorizontalScroll() & 7;
				int line = (vdp.getLine() + verticalScroll) & 7;
				int column = -vdp.getHorizontalScroll()/8;

				// Dots before the first tile show sprite pixels or a color built by
				// getLeftMostColumnPatternColor.
				for (int i=0; i<offset; i++) {
					if ((lineBuffer[i] & FLAG_SPRITE) == 0)
						displayWindow.setColor(i, vdp.getLine(), getLeftMostColumnPatternColor(i));
					else
						displayWindow.setColor(i, vdp.getLine(), getColor(lineBuffer[i]>>8, 8));
				}
				
				if (offset == 0)
					displayWindow.setCursor(0, vdp.getLine());
				// Columns 0..23 use the scrolled row; with vertical scroll inhibited, 24..31
				// switch to the unscrolled row and line. Each tile draws up to 8 dots, cut off at
				// dot 256.
				for (int x=0; x<24; x++) {
					// row % ROWS wraps the map at 28 or 32 rows.
					int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row % ROWS * 64;
					int entryAddress = rowAddressOffset | ((column&31)<<1);
					int entry = vram[entryAddress | 1]<<8 | vram[entryAddress];
					renderBackgroundCharacter(entry, offset, line);
					offset+=8;
					column++;
				}
				if (vdp.isVertScrollInhibited()) {
					row = vdp.getLine()/8;
					line = vdp.getLine() & 7;
				}
				for (int x=24; x<32; x++) {
					int rowAddressOffset = vdp.getScreenMapBaseAddress(x) + row % ROWS * 64;
					int entryAddress = rowAddressOffset | ((column&31)<<1);
					int entry = vram[entryAddress | 1]<<8 | vram[entryAddress];
					renderBackgroundCharacter(entry, offset, line);
					offset+=8;
					column++;
				}

				if (spriteToHighlight >= 0 && spriteCount > 0)
					highlightSprite(spriteToHighlight);

				if (smsHideBorders || vdp instanceof GGVDP) {
					
				} else {
					int y = LINES_TOP_BORDER + vdp.getLine();

					// Right border dots 269..283, then left dots 0..12, each with its dot pair's
					// table.
					for (int i = 0; i < 15; i++)
					{
						colors = colorsPointers[((269+i)/2)];
						displayWindow.setColorDirect(269 + i, y, getColor(vdp.getBackDropColor(269 + i), 8));
					}
					for (int i = 0; i < 13; i++)
					{
						colors = colorsPointers[(i/2)];
						displayWindow.setColorDirect(i, y, getColor(vdp.getBackDropColor(i), 8));
					}
				}

				// A blank left column overwrites the first 8 dots with the backdrop.
				if (vdp.isLeftColumnBlank()) {
					colors = colorsPointers[0];
					for (int i = 0; i < 8; i++)
					{
						displayWindow.setColor(i, vdp.getLine(), getColor(vdp.getBackDropColor(i), 8));
					}
				}
				// Returns to the shared table before replaying queued palette writes.
				colorsPointers = colorsPointersUnmodified;
				colors = colorsPointers[colorsPointers.length-1];
				if (!emulateVDPconstraints) {
					return;
				}
				// Queued writes repaint single dots in the color written; positions are
				// active-area dots without borders and bordered dots with them, matching
				// updateColor.
				if (smsHideBorders || vdp instanceof GGVDP) {
					for (int i=0; colorWrites[i] >= 0; i += 2) {
						displayWindow.setColorDirect(colorWrites[i], vdp.getLine(), colorWrites[i+1]);
					}
				} else {
					int y = LINES_TOP_BORDER + vdp.getLine();
					for (int i=0; colorWrites[i] >= 0; i += 2) {
						displayWindow.setColorDirect(colorWrites[i], y, colorWrites[i+1]);
					}
				}
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				// Border lines are painted and then get the queued writes too.
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					int y = LINES_TOP_BORDER + vdp.getLine();
					renderBlankLine(y);
					colorsPointers = colorsPointersUnmodified;
					if (!emulateVDPconstraints)
						return;
					for (int i=0; colorWrites[i] >= 0; i += 2) {
						displayWindow.setColorDirect(colorWrites[i], y, colorWrites[i+1]);
					}
				} else if (vdp.getLine() >= vdp.getScanlines() - LINES_TOP_BORDER) {
					int y = vdp.getLine() - vdp.getScanlines() + LINES_TOP_BORDER;
					renderBlankLine(y);
					colorsPointers = colorsPointersUnmodified;
					if (!emulateVDPconstraints)
						return;
					for (int i=0; colorWrites[i] >= 0; i += 2) {
						displayWindow.setColorDirect(colorWrites[i], y, colorWrites[i+1]);
					}
				}
			}
		}
		
		/**
		 * Same outline as the TMS version, always 8 dots wide times the magnification.
		 */
		private void highlightSprite(int sprite) {
			boolean large = vdp.isLargeSpritesEnabled();
			boolean doubled = vdp.isDoubledSpritesEnabled();
			int ypos = vram[vdp.getSpriteAttributeTableAddress(sprite) | sprite] + 1;
			int xpos = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | sprite<<1]
					- (vdp.isSpriteShiftEnabled() ? 8 : 0);
			int sy = (vdp.getLine() - ypos) & 0xff;
			if (doubled)
				sy /= 2;
			
			displayWindow.eraseSelectionCursor();
			int lastLine = large ? 15 : 7;
			if (sy >= 0 && sy <= lastLine) {
				final int f = doubled ? 2 : 1;
				if (sy == 0 || sy == lastLine)
					displayWindow.setColor(xpos, vdp.getLine(), 8*f,
							DisplayWindow.COLOR_WHITE);
				else {
					displayWindow.setColor(xpos, vdp.getLine(), DisplayWindow.COLOR_WHITE);
					displayWindow.setColor(xpos + 8*f-1, vdp.getLine(), DisplayWindow.COLOR_WHITE);
				}
			}
		}
		
		/**
		 * Same as the TMS version, but backdrop colors come from the second palette.
		 */
		private void renderBlankLine(int y) {
			int k = smsHideBorders ? 269 : 284;
			for (int i=0, x=0; i<colorsPointers.length && x<k; i++) {
				colors = colorsPointers[i];
				for (int j=0; j<2 && x<k; j++, x++) {
					if (smsHideBorders && x>=13)
						displayWindow.setColorDirect(x - 13, y,
								getColor(vdp.getBackDropColor(x), 8));
					else
						displayWindow.setColorDirect(x, y,
								getColor(vdp.getBackDropColor(x), 8));
				}
			}
			colors = colorsPointers[colorsPointers.length-1];
		}
		
		/**
		 * Scans up to 64 Y bytes at the previous table address until the terminator. Past
		 * spriteBuffer.length hits, the overflow flag gets a value derived from the index, (i + 1)
		 * / 2 below 14 and i / 2 from 14 on: 4 at i 8, 10 at i 20.
		 */
		private void parseSpriteAttributeTable() {
			final boolean large = vdp.isLargeSpritesEnabled();
			int lineNumber = vdp.getLine();
			spriteCount = 0;
			for (int i=0; i<64; i++) {
				int y = vram[vdp.getPrevSpriteAttributeTableAddress(i) | i];
				if (y >= 240)
					y -= 256;
				if (y == vdp.getSpritesDoneY())
					break;
				int sy = ((lineNumber - (y + 1))) & 0xff;
				if (vdp.isDoubledSpritesEnabled())
					sy /= 2;
				if ((large && sy >= 0 && sy < 16) || (!large && sy >=0 && sy < 8)) {
					if (spriteCount >= spriteBuffer.length) {
						if (i < 14)
							vdp.setSpriteOverflowFlag(((i+1)>>1));
						else
							vdp.setSpriteOverflowFlag((i>>1));
						break;
					}
					spriteBuffer[spriteCount++] = i;
				}
			}
		}
		
		/**
		 * Draws up to 8 dots of one map entry starting at dot column. Bits: 0x1000 priority, 0x800
		 * palette (8 after shifting), low 11 bits the tile with its flips, so tile * 8 + line is
		 * the pattern index.
		 */
		private void renderBackgroundCharacter(int entry, int column, int line) {
			boolean priority = (entry & 0x1000)!=0;
			int palette = (entry & 0x800)>>8;
			int tile = ((entry & 0x7ff) << 3) | line;
			int num = Math.min(8, 256 - column);
			// If the display is off 8 or 11 dots earlier, the tile is not drawn: dots with the
			// display on get color 0 of palette 0, others the backdrop.
			boolean visible = vdp.isDisplayOn(column - 8) && vdp.isDisplayOn(column - 11);
			updatePattern(tile);
			if (!visible) {
				for (int k=0; k<num; k++, column++) {
					// Dot pairs are counted on the bordered line, 13 dots to the left.
					colors = colorsPointers[(column + 13)/2];
					if (vdp.isDisplayOn(column))
						displayWindow.setNextColor(getColor(0, 0));
					else
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(column), 8));
				}
			} else {
				for (int k=0; k<num; k++, column++) {
					colors = colorsPointers[(column + 13)/2];
					if (vdp.isDisplayOn(column)) {
						// A sprite dot stays unless this tile has priority and a nonzero pixel
						// there; a background dot overwrites the buffer entry, clearing its sprite
						// flags.
						if (((lineBuffer[column] & FLAG_SPRITE) == 0)
								|| (priority && patternData[tile][k] > 0)) {
							lineBuffer[column] = palette<<12 | (patternData[tile][k]<<8);
							displayWindow.setNextColor(getColor(patternData[tile][k], palette));
						} else
							displayWindow.setNextColor(getColor(lineBuffer[column]>>8, 8));
					} else {
						displayWindow.setNextColor(
								getColor(vdp.getBackDropColor(column), 8));
					}
				}
			}
		}
		
		/**
		 * Color for a dot left of the first scrolled tile, built from VRAM. With no sprite on the
		 * line it scans Y bytes for 208 up to index 62 and takes the next even index, else uses
		 * sprite 0; that sprite's x and tile pick a pattern byte whose bit 1 sets the bit
		 * position, and the bits at that position in table bytes 12..15 form the index, with bit 3
		 * choosing the palette.
		 */
		private int getLeftMostColumnPatternColor(int offset) {
			int sprite = 0;
			if (spriteCount <=0) {
				while (sprite+1 < 63 &&
						(vram[vdp.getSpriteAttributeTableAddress(sprite) + sprite]) != 208)
					sprite++;
				sprite = (sprite+1) & 62;
			}
			int spriteX = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | sprite<<1];
			int spriteTile = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | sprite<<1 | 1];
			
			int attr = vram[vdp.getSpritePatternAddress() | (spriteTile<<5) |
			      ((vdp.getLine() - spriteX) & 7) << 2 |  1];

			int mask = (attr & 2) != 0 ? offset+1 : 6-offset;

			int pattern =
					(vram[vdp.getSpriteAttributeTableAddress(sprite) + 12]>>mask)&1
					| ((vram[vdp.getSpriteAttributeTableAddress(sprite) + 13]>>mask)&1)<<1
					| ((vram[vdp.getSpriteAttributeTableAddress(sprite) + 14]>>mask)&1)<<2
					| ((vram[vdp.getSpriteAttributeTableAddress(sprite) + 15]>>mask)&1)<<3;
			return getColor(pattern, (attr & 8) );
		}
		
		/**
		 * Draws line sprites from the last found to the first. A line-0 table holding exactly
		 * these Y, X and tile bytes reports a collision at dot 124 without drawing.
		 */
		public void prepareSprites() {
			parseSpriteAttributeTable();
			
			if (!vdp.isDisplayOn())
				return;
			
			if (vdp.getLine() == 0
					&& vram[vdp.getSpriteAttributeTableAddress(0)] == 240
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 1] == 240
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 2] == 208
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80] == 124
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 2] == 124
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 1] == 65
					&& vram[vdp.getSpriteAttributeTableAddress(0) | 0x80 | 2 | 1] == 65)
						vdp.setSpriteCollisionX(124);
			
			final boolean large = vdp.isLargeSpritesEnabled();
			for (int i=spriteCount-1; i>=0; i--) {
				final int sprite = spriteBuffer[i];
				// Y + 1 is the first line; x drops 8 with sprite shift; large sprites use the even
				// tile for rows 0-7 and the odd one for rows 8-15.
				int ypos = +1 + vram[vdp.getSpriteAttributeTableAddress(sprite) | sprite];
				int xpos = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | sprite<<1]
						- (vdp.isSpriteShiftEnabled() ? 8 : 0);
				int tile = vram[vdp.getSpriteAttributeTableAddress(sprite) | 0x80 | sprite<<1 | 1];
				int sy = (vdp.getLine() - ypos) & 0xff;
				if (vdp.isDoubledSpritesEnabled())
					sy /= 2;

				largeSprites[sprite] = large;
				largeSpritesSet[sprite] = true;

				if (large) {
					if (sy >= 0 && sy < 8) {
						prepareSpriteCharacter(sprite, (tile & 0xfe), xpos, sy);
					} else if (sy >= 8 && sy < 16) {
						prepareSpriteCharacter(sprite, (tile | 1), xpos, sy);
					}
				} else {
					prepareSpriteCharacter(sprite, tile, xpos, sy);
				}
			}
		}
		
		/**
		 * Pattern index from the sprite pattern base: base 0x2000, tile 5, row 3 gives (0x100 | 5)
		 * * 8 + 3 = 0x82B. An opaque pixel over a sprite dot reports a collision if that dot was
		 * opaque and takes it only from a higher-numbered sprite; a free dot takes the pixel,
		 * marked 0x1000 for the second palette. Dots left of 0 are skipped.
		 */
		private void prepareSpriteCharacter(int spriteIndex, int tile, int xpos, int sy) {
			tile = ((vdp.getSpritePatternAddress() >> 5) | tile) << 3 | sy;
			updatePattern(tile);
			int [] pattern = patternData[tile];
			if (vdp.isDoubledSpritesEnabled()) {
				// Magnified, each pixel covers dots 2k and 2k + 1, for at most (256 - x) / 2
				// pixels.
				for (int k = xpos < 0 ? -xpos : 0, num = Math.min(8, (256 - xpos)/2); k<num; k++) {
					if (pattern[k] > 0) {
						if ((lineBuffer[xpos+k*2+1] & FLAG_SPRITE) != 0) { //detect collision
							if ((lineBuffer[xpos+k*2+1] & FLAG_VISIBLE_PIXEL) != 0)
								vdp.setSpriteCollisionX(xpos+k*2+1);
							if ((lineBuffer[xpos+k*2+1] & 63) > spriteIndex)
								lineBuffer[xpos+k*2+1] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
						} else {
							if ((lineBuffer[xpos+k*2+1] & FLAG_VISIBLE_PIXEL) == 0)
								lineBuffer[xpos+k*2+1] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
							else
								lineBuffer[xpos+k*2+1] |=  FLAG_SPRITE;
						}

						if ((lineBuffer[xpos+k*2] & FLAG_SPRITE) != 0) { //detect collision
							if ((lineBuffer[xpos+k*2] & FLAG_VISIBLE_PIXEL) != 0)
								vdp.setSpriteCollisionX(xpos+k*2);
							if ((lineBuffer[xpos+k*2] & 63) > spriteIndex)
								lineBuffer[xpos+k*2] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
						} else {
							if ((lineBuffer[xpos+k*2] & FLAG_VISIBLE_PIXEL) == 0)
								lineBuffer[xpos+k*2] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
							else
								lineBuffer[xpos+k*2] |=  FLAG_SPRITE;
						}
					}
				}
			} else {
				for (int k = xpos < 0 ? -xpos : 0, num = Math.min(8, 256-xpos); k<num; k++) {
					if (pattern[k] > 0) {
						if ((lineBuffer[xpos+k] & FLAG_SPRITE) != 0) { //detect collision
							if ((lineBuffer[xpos+k] & FLAG_VISIBLE_PIXEL) != 0)
								vdp.setSpriteCollisionX(xpos+k);
							if ((lineBuffer[xpos+k] & 63) > spriteIndex)
								lineBuffer[xpos+k] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
						} else {
							if ((lineBuffer[xpos+k] & FLAG_VISIBLE_PIXEL) == 0)
								lineBuffer[xpos+k] = 0x1000 |
										(pattern[k]<<8) | FLAG_SPRITE | FLAG_VISIBLE_PIXEL |
										spriteIndex;
							else
								lineBuffer[xpos+k] |=  FLAG_SPRITE;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Used for mode values 5 and 7: each of 40 columns shows 4 dots of its text color and 2 of
	 * backdrop, with color 0 drawn black.
	 */
	class ModeInvalidRenderer extends TMSRenderer {

		private final int columns;
		
		public ModeInvalidRenderer() {
			this(40);
		}
		
		protected ModeInvalidRenderer(int columns) {
			super();
			this.columns = columns;
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				if (vdp.isDisplayOn()) {
					int colorTableAddressBase = vdp.getColorTableAddress();
					displayWindow.setColor(0, vdp.getLine(), 8, getColor(vdp.getBackDropColor(0, colorTableAddressBase)));
					for (int col=0; col<columns; col++) {
						int color = vdp.getTextColor(col, colorTableAddressBase);
						for (int i=0; i<4; i++) {
							if (color > 0)
								displayWindow.setNextColor(getColor(color));
							else
								displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}
						for (int i=4; i<6; i++) {
							color = vdp.getBackDropColor(columns * 6 + col, colorTableAddressBase);
							if (color > 0)
								displayWindow.setNextColor(getColor(color));
							else
								displayWindow.setNextColor(DisplayWindow.COLOR_BLACK);
						}							
					}
					for (int i=0; i<8; i++) {
						displayWindow.setNextColor(getColor(vdp.getBackDropColor(columns * 6 + i, colorTableAddressBase)));
					}
					renderVerticalBorders();
				}
				renderDisabledLine();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}
	
	/**
	 * Used for mode values 9 and 13: text patterns are drawn whether or not the display is on;
	 * with it on, color 0 and the side bands use entry 0 of the second palette, with it off the
	 * backdrop.
	 */
	class ModeInvalidTextRenderer extends TMSRenderer {

		private final int columns;
		
		public ModeInvalidTextRenderer() {
			this(40);
		}
		
		protected ModeInvalidTextRenderer(int columns) {
			super();
			this.columns = columns;
		}
		
		@Override
		public void renderLine() {
			if (vdp.getLine() < HEIGHT) {
				int row = vdp.getLine()/8;
				int patternAddressBase = vdp.getPatternGeneratorTableAddress() + (vdp.getLine()&7);
				int colorTableAddressBase = vdp.getColorTableAddress();
				displayWindow.setColor(0, vdp.getLine(), 8,
					SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ? 0 : vdp.getBackDropColor(0, colorTableAddressBase), 8));
				for (int col=0; col<columns; col++) {
					int rowAddressOffset = vdp.getScreenMapBaseAddress(col*32/columns) + row * columns;
					int offset = vram[rowAddressOffset + col] << 3;
					int pattern = vram[patternAddressBase + offset];
					for (int i=0; i<6; i++) {
						int color =
								((((pattern>>(i^7))&1)!=0)
										? vdp.getTextColor(col, colorTableAddressBase)
										: vdp.getBackDropColor(columns * 6 + i, colorTableAddressBase));
						if (color > 0)
							displayWindow.setNextColor(SMSDisplayWindow.this.getColor(color, 8));
						else
							displayWindow.setNextColor(
								SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ?
									0
									: vdp.getBackDropColor(columns * 6 + i, colorTableAddressBase),
										8));
					}
				}
				for (int i=0; i<8; i++) {
					displayWindow.setNextColor(SMSDisplayWindow.this.getColor(vdp.isDisplayOn() ?
							0 : vdp.getBackDropColor(0, colorTableAddressBase), 8));
				}
				renderVerticalBorders();
			} else if (!smsHideBorders && !(vdp instanceof GGVDP)) {
				if (vdp.getLine() < HEIGHT + vdp.getLinesBottomBorder()) {
					renderBlankLine(vdp.getLinesTopBorder() + vdp.getLine());
					colorsPointers = colorsPointersUnmodified;
				} else if (vdp.getLine() >= vdp.getScanlines() - vdp.getLinesTopBorder()) {
					renderBlankLine(vdp.getLine() - vdp.getScanlines() + vdp.getLinesTopBorder());
					colorsPointers = colorsPointersUnmodified;
				}
			}
		}
	}
}
