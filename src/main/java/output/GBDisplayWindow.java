/*
 * Renders the Game Boy screen one scanline at a time: drawCurrentLine reads the LCD controller's
 * per-column and per-pixel registers, VRAM and OAM, mixes each background or window pixel with the
 * sprite chosen for it, and sends the color to the DisplayWindow while keeping it in frame and
 * frameInfo. Decoded tile rows are cached in tileRows and decoded again only after makeTileDirty
 * marks them, so every VRAM write must be reported there; CGB colors are cached in colors and need
 * updateColor after each palette write. The same caches feed the palette, tileset, tilemap and
 * sprite viewers, and frame and frameInfo back the event viewer's 456 by 154 dot map. setLCD has
 * to run before a line is drawn.
 */
package output;

import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

/**
 * Game Boy and Game Boy Color screen: draws the LCD controller's lines into the display window
 * and shows VRAM, OAM and the palettes to the viewers.
 *
 * Palette entries are numbered as in the palette viewer: 0-31 are the 8 BG palettes of 4 colors,
 * 32-63 the 8 OBJ palettes. On the monochrome model only BGP (0-3), OBP0 (32-35) and OBP1
 * (36-39) exist.
 */
public class GBDisplayWindow implements PaletteRenderer, TilesetRenderer,
		TilemapRenderer, SpriteRenderer, PixelProvider {

	private static final int WIDTH = 160;
	/**
	 * Lines with LY at or above HEIGHT are VBlank and are neither drawn nor given screen pixels.
	 */
	private static final int HEIGHT = 144;
	/** Tiles per VRAM bank. */
	private static final int TILES = 384;

	/**
	 * Indexed by a 2-bit shade taken from BGP, OBP0 or OBP1, and used only when the model is not
	 * CGB.
	 */
	private static final int [] SHADES = {
		DisplayWindow.COLOR_WHITE, DisplayWindow.COLOR_LIGHT_GRAY,
		DisplayWindow.COLOR_DARK_GRAY, DisplayWindow.COLOR_BLACK
	};
	/**
	 * Tile viewer palette choices 0-2; getPaletteBase turns choices 1 and 2 into 8 and 9, that is
	 * entries 32 (OBP0) and 36 (OBP1).
	 */
	private static final String [] DMG_PALETTE_NAMES = {"BGP", "OBP0", "OBP1"};
	/**
	 * Choices 0-7 start at entries 0, 4, ... 28, choices 8-15 at entries 32, 36, ... 60.
	 */
	private static final String [] CGB_PALETTE_NAMES = {
		"BG0", "BG1", "BG2", "BG3", "BG4", "BG5", "BG6", "BG7",
		"OBJ0", "OBJ1", "OBJ2", "OBJ3", "OBJ4", "OBJ5", "OBJ6", "OBJ7"
	};
	/**
	 * Index 0 follows the LCD's current BG map; 1 and 2 are the fixed VRAM offsets 0x1800 and
	 * 0x1C00.
	 */
	private static final String [] BASE_ADDRESS_NAMES = {"Auto", "9800", "9C00"};

	private final DisplayWindow displayWindow;
	/**
	 * Null until setLCD; most viewer methods return defaults or draw nothing while it is null.
	 */
	private GBLCDController lcd;
	private boolean cgb;

	/** The CGB palettes as platform colors, BG then OBJ. */
	private final int [] colors = new int[64];

	/** Decoded tile rows, one per two VRAM bytes of both banks: color indices 0-3. */
	private final int [][] tileRows = new int[0x2000][8];
	/**
	 * True marks a tileRows entry as stale; 0x2000 entries of two bytes each cover both 8 KB VRAM
	 * banks.
	 */
	private final boolean [] tileRowDirty = new boolean[0x2000];

	/** The last frame's pixels. */
	private final int [] frame = new int[WIDTH * HEIGHT];
	/** Per pixel: the OAM index + 1 of the sprite drawn there, 0 for background, color index << 8. */
	private final int [] frameInfo = new int[WIDTH * HEIGHT];
	/**
	 * The window's own line counter: reset at LY 0 and advanced only after lines that drew window
	 * pixels, so the window's rows do not skip over lines on which it was hidden.
	 */
	private int windowLine;

	public GBDisplayWindow(DisplayWindow displayWindow) {
		this.displayWindow = displayWindow;
		// Every row starts dirty, so the first read of any row decodes it from VRAM.
		Arrays.fill(tileRowDirty, true);
	}

	public void setLCD(GBLCDController lcd) {
		this.lcd = lcd;
		cgb = lcd instanceof GBCLCDController;
		// The cached rows came from the previous controller's VRAM, so all of them are decoded
		// again.
		Arrays.fill(tileRowDirty, true);
		displayWindow.setBorders(0, 0, 0, 0);
		displayWindow.setDimensions(WIDTH, HEIGHT);
		displayWindow.setViewport(0, 0, WIDTH, HEIGHT);
	}

	/**
	 * tileIndex is the VRAM address (both banks) divided by 2, so one tile row.
	 */
	public void makeTileDirty(int tileIndex) {
		// No range check: tileIndex must lie in 0-0x1FFF.
		tileRowDirty[tileIndex] = true;
	}

	/**
	 * Recomputes one CGB color. palette 0-7 are BG palettes, 8-15 OBJ palettes.
	 */
	public void updateColor(int color, int palette) {
		// rgb is a 15-bit word; palette 9, color 2 gives entry 38, which is entry 2 of OBJ palette
		// 1.
		int rgb = getColor(palette << 2 | color);
		// Each 5-bit channel is scaled to 0-255: 31 gives 255, 16 gives 4080/31, truncated to 131.
		colors[palette << 2 | color] = DisplayWindow.toPlatformColor(
				(rgb & 0x1F) * 255/31, (rgb >> 5 & 0x1F) * 255/31, (rgb >> 10 & 0x1F) * 255/31);
	}

	/**
	 * CGB mode proper; a CGB running a monochrome game colors its shades through BG palette 0 and
	 * OBJ palettes 0 and 1.
	 */
	private boolean isCGBmode() {
		// Being a CGB is not enough; attribute bytes and the colors array are used only when bits
		// 2 and 3 of the controller's mode are clear.
		return cgb && (lcd.getMode() & 12) == 0;
	}

	private int shadeColor(int paletteBase, int shade) {
		// paletteBase 0, 32 or 36 selects BG0, OBJ0 or OBJ1 on a CGB; the monochrome path ignores
		// it.
		return cgb ? colors[paletteBase + shade] : SHADES[shade];
	}

	private int [] getTileRow(int index) {
		int [] row = tileRows[index];
		if (tileRowDirty[index]) {
			int [] vram = lcd.getVRAM();
			// A tile row is two VRAM bytes: the low byte gives bit 0 of each pixel's color index,
			// the high byte bit 1.
			int low = vram[index << 1], high = vram[index << 1 | 1];
			for (int x=0; x<8; x++)
				row[x] = (low >> (7 - x) & 1) | (high >> (7 - x) & 1) << 1;
			tileRowDirty[index] = false;
		}
		// The returned array is the cache entry itself, so callers must only read it.
		return row;
	}

	/**
	 * A row of a tile numbered as in the tileset view (bank 1 from TILES on). Rows 8-15 of an even
	 * tile are the rows of the tile after it, the lower half of an 8x16 pair.
	 */
	private int [] getTileRow(int tile, int row) {
		// Tile 400, row 2: bank 1 gives 1 << 12 = 4096, tile 16 in the bank gives 128, so row
		// index 4226. For an even tile, rows 8-15 set bit 3 and land in the next tile's rows 0-7.
		return getTileRow((tile / TILES) << 12 | (tile % TILES) << 3 | row);
	}

	/**
	 * Draws the line the LCD controller has just finished (mode 3 to 0) from its per-line state.
	 */
	public void drawCurrentLine() {
		final int y = lcd.getRegLY();
		// VBlank lines produce no pixels.
		if (y >= HEIGHT)
			return;
		if (y == 0)
			windowLine = 0;
		final int [] vram = lcd.getVRAM();
		final int [] oam = lcd.getOAM();
		final boolean cgbMode = isCGBmode();
		final int scxLow = lcd.getSCXlow();
		// WX 7 puts the window's left edge at screen column 0.
		final int wx = lcd.getRegWX() - 7;
		boolean windowDrawn = false;
		final int objHeight = lcd.getOBJHeight();
		final boolean objEnabled = lcd.isOBJDisplayEnabled();
		displayWindow.setCursor(0, y);
		for (int x=0; x<WIDTH; x++) {
			// background or window pixel
			int ci, attributes;
			// Tile column of this pixel in the fetch; the per-column getters take it, so register
			// changes within the line act per tile. x 5 with scxLow 6 gives column 1.
			int column = (x + scxLow) >> 3;
			// Once the window starts at wx, every later pixel on the line is a window pixel unless
			// its column disables the window.
			boolean window = lcd.isWySatisfied() && lcd.isWindowDisplayEnabled(x >> 3) && x >= wx;
			int mapAddress, mapX, mapY;
			if (window) {
				windowDrawn = true;
				mapAddress = lcd.getWindowTileMapDisplayAddress(x >> 3);
				// Window pixels are addressed from the window's origin and windowLine, ignoring
				// SCX and SCY.
				mapX = x - wx;
				mapY = windowLine;
			} else {
				mapAddress = lcd.getBGTileMapDisplayAddress(column);
				// Coarse SCX of this column, plus the column's start, plus the fine offset,
				// wrapped to 256. SCX 0x13 and x 10: scxLow 3, column 1, so 0x10 + 8 + 5 = 29,
				// which is x + SCX.
				mapX = ((lcd.getSCX(column) & 0xF8) + (column << 3) + ((x + scxLow) & 7)) & 0xFF;
				mapY = (y + lcd.getSCY(column)) & 0xFF;
			}
			// 32 entries per map row: mapY 20 and mapX 29 give entry mapAddress + 2 * 32 + 3.
			int entry = mapAddress + (mapY >> 3) * 32 + (mapX >> 3);
			// CGB attributes sit at the same offset in bank 1; outside CGB mode they are 0, so no
			// flip, bank or priority bit applies.
			attributes = cgbMode ? vram[0x2000 | entry] : 0;
			int row = (attributes & 0x40) != 0 ? 7 - (mapY & 7) : mapY & 7;
			// Attribute bit 3 shifted by 9 is 0x1000 rows, the start of bank 1 in the row cache.
			int tileRow = (attributes & 0x08) << 9 | getTileNumber(vram[entry], column) << 3 | row;
			ci = getTileRow(tileRow)[(attributes & 0x20) != 0 ? 7 - (mapX & 7) : mapX & 7];
			// With the background off the pixel still gets color index 0's color, and sprites then
			// always show above it.
			if (!lcd.isBGDisplayEnabled(x))
				ci = 0;
			// Outside CGB mode the shade comes from BGP as it stands at this pixel.
			int color = cgbMode ? colors[(attributes & 7) << 2 | ci]
					: shadeColor(0, lcd.getRegBGP(x) >> (ci << 1) & 3);
			// Background pixels keep the sprite byte 0, which getPixelDescription reads as
			// background.
			int info = ci << 8;

			// sprites: lower X first (or lower OAM index), then lower OAM index
			int best = -1, bestX = 256, bestCi = 0;
			// Scans the controller's sprite buffer for this line; each sprite is 8 pixels wide
			// from buffer X minus 8.
			for (int i=0; objEnabled && i<lcd.getSpriteCount(); i++) {
				int sx = lcd.getSpriteBufferX(i) - 8;
				int index = lcd.getSpriteBufferIndex(i);
				if (x < sx || x >= sx + 8)
					continue;
				// After a sprite has won, a later buffer entry replaces it only under X-based
				// priority with a strictly smaller X, so ties keep the earlier entry.
				if (best >= 0 && !(lcd.isOBJxBasedPriority() && sx < bestX))
					continue;
				int flags = oam[index << 2 | 3];
				// Row inside the sprite, buffer Y minus 16 being its top; vertical flip mirrors
				// over objHeight, so 8x16 sprites flip as one.
				int sy = y - (lcd.getSpriteBufferY(i) - 16);
				if ((flags & 0x40) != 0)
					sy = objHeight - 1 - sy;
				// In 8x16 mode bit 0 is ignored, so rows 8-15 reach the odd tile of the pair
				// through tile << 3 | sy.
				int tile = objHeight == 16 ? oam[index << 2 | 2] & 0xFE : oam[index << 2 | 2];
				int bank = cgbMode ? (flags & 0x08) << 9 : 0;
				int sci = getTileRow(bank | tile << 3 | sy)[(flags & 0x20) != 0 ? 7 - (x - sx) : x - sx];
				// Color index 0 is transparent and claims nothing, so a later sprite can still
				// supply this pixel.
				if (sci != 0) {
					best = index;
					bestX = sx;
					bestCi = sci;
				}
			}
			if (best >= 0) {
				int flags = oam[best << 2 | 3];
				// The sprite goes behind only non-zero background pixels, through its own priority
				// bit or, in CGB mode, the tile's attribute bit 7.
				boolean behind = ((flags | attributes) & 0x80) != 0 && ci != 0;
				// In CGB mode the controller can cancel every priority bit for this pixel.
				if (cgbMode && lcd.isBGPriorityOverride(x))
					behind = false;
				if (!behind) {
					if (cgbMode)
						color = colors[32 | (flags & 7) << 2 | bestCi];
					else {
						// Bit 4 selects OBP1 and entries 36-39, otherwise OBP0 and 32-35.
						int obp = (flags & 0x10) != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0();
						color = shadeColor((flags & 0x10) != 0 ? 36 : 32, obp >> (bestCi << 1) & 3);
					}
					// Sprite 5 with color index 3 stores 3 << 8 | 6 = 0x306.
					info = bestCi << 8 | (best + 1);
				}
			}
			// Stored even for skipped frames, so the event viewer always has the last drawn
			// pixels.
			frame[y * WIDTH + x] = color;
			frameInfo[y * WIDTH + x] = info;
			if (!displayWindow.shouldSkipFrame())
				displayWindow.setNextColor(color);
		}
		if (windowDrawn)
			windowLine++;
		// The last visible line completes the frame.
		if (y == HEIGHT - 1)
			renderFrame();
	}

	/**
	 * The tile index in the tileset view for a tile number of the BG/window map: 8000-8FFF holds
	 * tiles 0-255, 8800-97FF tiles 128-383.
	 */
	private int getTileNumber(int number, int column) {
		// In 8800 mode numbers 0-127 address 9000-97FF: number 5 becomes tile 261, VRAM offset
		// 0x1050.
		return lcd.getBGandWindowDataAddress(column) == 0 || number >= 128 ? number : 256 + number;
	}

	public void renderFrame() {
		displayWindow.renderFrame(true);
	}

	/**
	 * The LCD has been switched off: the screen shows white.
	 */
	public void renderBlankScreen() {
		// On a CGB this is entry 0 of BG palette 0, not a fixed white.
		renderFilled(shadeColor(0, 0));
	}

	/**
	 * STOP with the LCD on: the screen shows black.
	 */
	public void renderStopScreen() {
		renderFilled(DisplayWindow.COLOR_BLACK);
	}

	private void renderFilled(int color) {
		Arrays.fill(frame, color);
		// Cleared info makes every dot read as background color 0.
		Arrays.fill(frameInfo, 0);
		displayWindow.fill(color);
		displayWindow.renderFrame(false);
	}

	/**
	 * Lets the next frame be shown even when frames are being skipped.
	 */
	public void avoidFrameSkip() {
		// Calls renderFrame(false) repeatedly until shouldSkipFrame turns false.
		while (displayWindow.shouldSkipFrame())
			displayWindow.renderFrame(false);
	}

	// palettes

	public Dimension getPaletteDimension(ViewerWindow viewerWindow) {
		// 32 entries of 8 pixels per row, 2 rows, for all 64 entries.
		return new Dimension(256, 16);
	}

	public void renderPalettes(ViewerWindow viewerWindow) {
		for (int i=0; i<64; i++) {
			// Invalid entries, such as 4-31 on the monochrome model, are left undrawn.
			if (isColorValid(i)) {
				for (int k=0; k<8; k++)
					viewerWindow.setColor(getColorX(i, viewerWindow), getColorY(i, viewerWindow) + k, 8, getPaletteColor(i));
			}
		}
	}

	private int getPaletteColor(int index) {
		// Monochrome entries map through the register's shade to SHADES.
		return cgb ? colors[index] : SHADES[getColor(index)];
	}

	/**
	 * The CGB color word (5 bits each of red, green, blue), or the shade on the monochrome model.
	 */
	public int getColor(int index) {
		if (!cgb) {
			// Entries 0-3 read BGP, 32-35 OBP0, the rest OBP1; BGP 0xE4 and entry 2 give shade
			// (0xE4 >> 4) & 3 = 2.
			int register = index < 4 ? lcd.getRegBGP() : index < 36 ? lcd.getRegOBP0() : lcd.getRegOBP1();
			return register >> ((index & 3) << 1) & 3;
		}
		// Each palette is read as a long holding four 16-bit color words: entry 37 reads OBP
		// palette 1 and shifts by 16.
		long value = index < 32 ? lcd.getBGP(0, index >> 2) : lcd.getOBP((index - 32) >> 2);
		return (int) (value >> ((index & 3) << 4)) & 0x7FFF;
	}

	public int getRed(int index) {
		// CGB channels are 0-31; monochrome channels come from the platform color's bytes, 0-255.
		return cgb ? getColor(index) & 0x1F : getPaletteColor(index) >> 16;
	}

	public int getGreen(int index) {
		return cgb ? getColor(index) >> 5 & 0x1F : getPaletteColor(index) >> 8 & 0xFF;
	}

	public int getBlue(int index) {
		return cgb ? getColor(index) >> 10 : getPaletteColor(index) & 0xFF;
	}

	public boolean isColorValid(int index) {
		// CGB accepts 0-63; monochrome only 0-3 and 32-39.
		return lcd != null && index >= 0 && (cgb ? index < 64 : index < 4 || index >= 32 && index < 40);
	}

	public int getColorAt(int x, int y, ViewerWindow viewerWindow) {
		// Inverse of getColorX and getColorY: pixel (100, 9) gives 32 + 12 = 44.
		return (y / 8) * 32 + x / 8;
	}

	public int getColorX(int index, ViewerWindow viewerWindow) {
		return (index % 32) * 8;
	}

	public int getColorY(int index, ViewerWindow viewerWindow) {
		return (index / 32) * 8;
	}

	public int getColorEntrySize() {
		return 8;
	}

	public boolean hideColorIndex() {
		return false;
	}

	// tiles

	private int getNumTiles() {
		// Bank 1 tiles exist only on a CGB.
		return cgb ? 2 * TILES : TILES;
	}

	/**
	 * First palette entry of a palette chosen in the tile viewer.
	 */
	private int getPaletteBase(int palette) {
		if (!cgb)
			palette = palette == 0 ? 0 : palette + 7;
		return palette < 8 ? palette << 2 : 32 + ((palette - 8) << 2);
	}

	private void renderTileAt(ViewerWindow viewerWindow, int tile, int paletteBase, int x, int y) {
		for (int row=0; row<8; row++) {
			int [] pixels = getTileRow(tile, row);
			viewerWindow.setCursor(x, y + row);
			for (int i=0; i<8; i++)
				viewerWindow.setNextColor(getPaletteColor(paletteBase + pixels[i]));
		}
	}

	public Dimension getTilesetDimension(int tilesPerRow, boolean doubleHeight, boolean withBorders) {
		// With borders each cell has a 1-pixel gap, minus the trailing one: 16 per row on a CGB
		// gives 48 rows, 143 by 431 pixels.
		int rows = getNumTiles() / tilesPerRow;
		return new Dimension((withBorders ? 9 : 8) * tilesPerRow - (withBorders ? 1 : 0),
				(withBorders ? 9 : 8) * rows - (withBorders ? 1 : 0));
	}

	public int getTileWidth() {
		return 8;
	}

	public boolean isLayoutSupported(int tilesPerRow) {
		// A width dividing 384 also divides 768, so both banks fill whole rows.
		return TILES % tilesPerRow == 0;
	}

	public boolean is8x16supported() {
		return true;
	}

	/**
	 * In the 8x16 layout each column holds the two tiles of a pair above each other.
	 */
	public void renderTileset(ViewerWindow viewerWindow, int palette, int tilesPerRow,
			boolean doubleHeight, boolean withBorders) {
		if (lcd == null)
			return;
		for (int tile=0; tile<getNumTiles(); tile++)
			renderTileAt(viewerWindow, tile, getPaletteBase(palette),
					getTileX(tile, tilesPerRow, doubleHeight, withBorders),
					getTileY(tile, tilesPerRow, doubleHeight, withBorders));
	}

	public void renderTile(ViewerWindow viewerWindow, int tile, int palette, boolean doubleHeight,
			boolean withBorders) {
		if (lcd == null)
			return;
		renderTileAt(viewerWindow, tile, getPaletteBase(palette), 0, 0);
		if (doubleHeight)
			renderTileAt(viewerWindow, tile ^ 1, getPaletteBase(palette), 0, 8);
	}

	public String [] getPaletteNames() {
		return cgb ? CGB_PALETTE_NAMES : DMG_PALETTE_NAMES;
	}

	private int getCellPosition(int tile, int tilesPerRow, boolean doubleHeight) {
		// position of the tile's cell in cells, column in the low 16 bits
		if (!doubleHeight)
			return (tile / tilesPerRow) << 16 | tile % tilesPerRow;
		int pair = tile >> 1;
		// Tile 35 with 16 per row: pair 17, row 1 * 2 + 1 = 3, column 1.
		return ((pair / tilesPerRow) * 2 + (tile & 1)) << 16 | pair % tilesPerRow;
	}

	public int getTileAt(int x, int y, int tilesPerRow, boolean doubleHeight, boolean withBorders) {
		int size = withBorders ? 9 : 8;
		int column = x / size, row = y / size;
		if (!doubleHeight)
			return row * tilesPerRow + column;
		// Inverse of getCellPosition: row 3, column 1, 16 per row gives (16 + 1) << 1 | 1 = 35;
		// isTileValid checks the range.
		return ((row >> 1) * tilesPerRow + column) << 1 | (row & 1);
	}

	public boolean isTileValid(int tile) {
		return tile >= 0 && tile < getNumTiles();
	}

	public int getTileX(int tile, int tilesPerRow, boolean doubleHeight, boolean withBorders) {
		return (getCellPosition(tile, tilesPerRow, doubleHeight) & 0xFFFF) * (withBorders ? 9 : 8);
	}

	public int getTileY(int tile, int tilesPerRow, boolean doubleHeight, boolean withBorders) {
		return (getCellPosition(tile, tilesPerRow, doubleHeight) >> 16) * (withBorders ? 9 : 8);
	}

	public int getTileVRAMaddress(int tile) {
		// Tile 400: 1 << 13 | 16 << 4 = 0x2100.
		return (tile / TILES) << 13 | (tile % TILES) << 4;
	}

	/**
	 * pixel counts row by row through the tile; the result is a palette entry.
	 */
	public int getTilePixelColor(int tile, int pixel, int palette) {
		if (tile < 0 || pixel < 0 || lcd == null)
			return -1;
		// Only negative values are rejected; pixel 0-63 selects row pixel >> 3 and column pixel &
		// 7.
		return getPaletteBase(palette) + getTileRow(tile, pixel >> 3)[pixel & 7];
	}

	public int getTilePixelOffset(int pixel) {
		// Two bytes per tile row: pixel 20 is in row 2, offset 4.
		return (pixel >> 3) << 1;
	}

	public String getTileCPUaddress(int tile) {
		// Tile 400 gives "1:8100".
		return String.format("%d:%04X", tile / TILES, 0x8000 | (tile % TILES) << 4);
	}

	// tilemaps

	private int getMapAddress(int baseAddressIndex) {
		if (baseAddressIndex == 0)
			return lcd.getBGTileMapDisplayAddress();
		// Index 1 is CPU 9800, index 2 is 9C00.
		return baseAddressIndex == 1 ? 0x1800 : 0x1C00;
	}

	/**
	 * Entries are the tile number, with the CGB attributes in bits 8-15.
	 */
	public int [] getTilemapData(int baseAddressIndex) {
		int [] data = new int[32*32];
		if (lcd == null)
			return data;
		int [] vram = lcd.getVRAM();
		int address = getMapAddress(baseAddressIndex);
		for (int i=0; i<data.length; i++)
			data[i] = vram[address + i] | (cgb ? vram[0x2000 | (address + i)] << 8 : 0);
		return data;
	}

	public int getVRAMAddressOfTilemapEntry(int entryIndex, int baseAddressIndex) {
		return lcd == null ? 0 : getMapAddress(baseAddressIndex) + entryIndex;
	}

	public int getVRAMAddressOfTilemapEntryAttributes(int entryIndex, int baseAddressIndex) {
		// -1 on the monochrome model, which has no attribute bytes.
		return cgb ? 0x2000 | getVRAMAddressOfTilemapEntry(entryIndex, baseAddressIndex) : -1;
	}

	public String getCPUAddressOfTilemapEntry(int entryIndex, int baseAddressIndex) {
		// Entry 33 of map 9800 gives "9821".
		return String.format("%04X", 0x8000 | getVRAMAddressOfTilemapEntry(entryIndex, baseAddressIndex));
	}

	public String getTilemapEntryAttributes(int entryIndex, int [] tilemapData) {
		if (!cgb)
			return "None";
		int attributes = tilemapData[entryIndex] >> 8;
		return String.format("$%02X", attributes)
			+ " | palette: " + (attributes & 7)
			+ " | bank: " + (attributes >> 3 & 1)
			+ " | hflip: " + ((attributes & 0x20) != 0)
			+ " | vflip: " + ((attributes & 0x40) != 0)
			+ " | priority: " + ((attributes & 0x80) != 0);
	}

	public Dimension getTilemapDimension(boolean withBorders) {
		// 32 cells of 9 pixels minus the trailing gap is 287.
		return new Dimension(withBorders ? 287 : 256, withBorders ? 287 : 256);
	}

	public String [] getBaseAddressNames() {
		return BASE_ADDRESS_NAMES;
	}

	public void renderTilemap(ViewerWindow viewerWindow, int baseAddressIndex, boolean withBorders,
			boolean selectedColors) {
		if (lcd == null)
			return;
		int [] data = getTilemapData(baseAddressIndex);
		int size = getTilemapTileWidth(withBorders);
		for (int i=0; i<data.length; i++) {
			int attributes = data[i] >> 8;
			// Tile addressing uses column 0's data address for every entry.
			int tile = getTilemapEntryTile(i, data);
			int x = (i % 32) * size, y = (i / 32) * size;
			for (int row=0; row<8; row++) {
				int [] pixels = getTileRow(tile, (attributes & 0x40) != 0 ? 7 - row : row);
				viewerWindow.setCursor(x, y + row);
				for (int k=0; k<8; k++) {
					int ci = pixels[(attributes & 0x20) != 0 ? 7 - k : k];
					// Colors come from the palettes as they are now, not from any line's state.
					viewerWindow.setNextColor(isCGBmode() ? colors[(attributes & 7) << 2 | ci]
							: shadeColor(0, lcd.getRegBGP() >> (ci << 1) & 3));
				}
			}
		}
	}

	public boolean isDisplayOn(int entryIndex) {
		return lcd != null && lcd.isLCDDisplayEnabled();
	}

	public int getHorizontalScroll(int entryIndex) {
		// One value for every entry: the current SCX register.
		return lcd == null ? 0 : lcd.getRegSCX();
	}

	public int getVerticalScroll() {
		return lcd == null ? 0 : lcd.getRegSCY();
	}

	public String getModeName(int entryIndex) {
		return cgb ? "CGB" : "DMG";
	}

	public int getTilemapTileWidth(boolean withBorders) {
		return withBorders ? 9 : 8;
	}

	public int getTilemapTileHeight(boolean withBorders) {
		return withBorders ? 9 : 8;
	}

	public int getTilemapEntryTile(int entryIndex, int [] tilemapData) {
		if (tilemapData == null || entryIndex >= tilemapData.length)
			return 0;
		// 0x800 is attribute bit 3, the bank bit, as stored in bits 8-15.
		return ((tilemapData[entryIndex] & 0x800) != 0 ? TILES : 0)
				+ getTileNumber(tilemapData[entryIndex] & 0xFF, 0);
	}

	// sprites

	public int getAddressOfSpriteVpos(int index) {
		// OAM holds 4 bytes per sprite: Y, X, tile, attributes.
		return index << 2;
	}

	public int getAddressOfSpriteHpos(int index) {
		return index << 2 | 1;
	}

	public int getAddressOfSpriteTile(int index) {
		return index << 2 | 2;
	}

	public int getAddressOfSpriteAttributes(int index) {
		return index << 2 | 3;
	}

	public String getCPUAddressOfSprite(int index) {
		// Sprite 39 gives "FE9C".
		return String.format("%04X", 0xFE00 + (index << 2));
	}

	public boolean hasSpriteAttributes() {
		return true;
	}

	public String getNameOfSpriteLocation() {
		return "OAM";
	}

	/**
	 * Entries: Y, X (screen positions), tile, attributes.
	 */
	public int [][] getSpriteData() {
		int [][] sprites = new int[40][4];
		if (lcd == null)
			return sprites;
		int [] oam = lcd.getOAM();
		for (int i=0; i<sprites.length; i++) {
			// OAM Y 16 and X 8 are screen row and column 0.
			sprites[i][0] = oam[i << 2] - 16;
			sprites[i][1] = oam[i << 2 | 1] - 8;
			sprites[i][2] = oam[i << 2 | 2];
			sprites[i][3] = oam[i << 2 | 3];
		}
		return sprites;
	}

	public int getSpriteTile(int index, int [][] spriteData) {
		int tile = lcd.getOBJHeight() == 16 ? spriteData[index][2] & 0xFE : spriteData[index][2];
		// The bank bit counts only in CGB mode, adding 384.
		return (isCGBmode() && (spriteData[index][3] & 0x08) != 0 ? TILES : 0) + tile;
	}

	public String getSpriteAttributes(int index) {
		int attributes = lcd.getOAM()[index << 2 | 3];
		return String.format("$%02X", attributes)
			+ " | palette: " + (isCGBmode() ? attributes & 7 : attributes >> 4 & 1)
			+ " | hflip: " + ((attributes & 0x20) != 0)
			+ " | vflip: " + ((attributes & 0x40) != 0)
			+ " | behind BG: " + ((attributes & 0x80) != 0);
	}

	public int getSpriteWidth(int index) {
		return 8;
	}

	public int getSpriteHeight(int index) {
		return lcd == null ? 8 : lcd.getOBJHeight();
	}

	/**
	 * 10 sprites per row in 4 rows, each in an 8x16 cell.
	 */
	public Dimension getSpritesDimension(boolean withBorders) {
		// 10 cells of 9 pixels minus 1 is 89; 4 cells of 17 minus 1 is 67.
		return new Dimension(withBorders ? 89 : 80, withBorders ? 67 : 64);
	}

	public void renderSprites(ViewerWindow viewerWindow, boolean withBorders) {
		renderSprites(viewerWindow, getPaletteColor(0), withBorders);
	}

	public void renderSprites(ViewerWindow viewerWindow, int backColor, boolean withBorders) {
		if (lcd == null)
			return;
		int [][] sprites = getSpriteData();
		int w = withBorders ? 9 : 8, h = withBorders ? 17 : 16;
		for (int i=0; i<sprites.length; i++) {
			int attributes = sprites[i][3];
			int tile = getSpriteTile(i, sprites);
			int paletteBase = isCGBmode() ? 32 + ((attributes & 7) << 2) : (attributes & 0x10) != 0 ? 36 : 32;
			// Every cell is 16 rows; rows below an 8-pixel sprite are filled with backColor, as
			// are transparent pixels.
			for (int row=0; row<16; row++) {
				viewerWindow.setCursor((i % 10) * w, (i / 10) * h + row);
				int sy = (attributes & 0x40) != 0 ? getSpriteHeight(i) - 1 - row : row;
				for (int k=0; k<8; k++) {
					int ci = row < getSpriteHeight(i) ? getTileRow(tile, sy)[(attributes & 0x20) != 0 ? 7 - k : k] : 0;
					viewerWindow.setNextColor(ci == 0 ? backColor : getPaletteColor(paletteBase + ci));
				}
			}
		}
	}

	public boolean isWideSprites() {
		return false;
	}

	public void setSpriteToHighlight(int index) {
		if (index < 0 || lcd == null) {
			displayWindow.eraseSelectionCursor();
			return;
		}
		int [] oam = lcd.getOAM();
		// Selection uses screen coordinates, OAM X minus 8 and Y minus 16.
		displayWindow.setSelectionCursor(oam[index << 2 | 1] - 8, oam[index << 2] - 16, 8, lcd.getOBJHeight());
	}

	// pixels for the event viewer: 456 dots by 154 lines

	public int getTimestamp() {
		// Frame 2, LY 10, dot 300 pack to 0x0200152C; the dot takes 9 bits, enough for 0-455.
		return getFrame() << 24 | lcd.getRegLY() << 9 | (lcd.calcCurrentDot() & 0x1FF);
	}

	public int getFrame() {
		return displayWindow.getFrameNumber();
	}

	/**
	 * The screen position of a dot of a visible line, -1 outside pixel output.
	 */
	private int toScreenX(int line, int dot) {
		// Pixel output begins at dot 80, after OAM scan, and lasts getMode3cycles dots for that
		// line.
		if (dot < 80 || dot >= 80 + lcd.getMode3cycles(line))
			return -1;
		int x = lcd.toScreenDot(line, dot - 80);
		return x >= 0 && x < WIDTH ? x : -1;
	}

	/**
	 * Fills getNumScanlines times getDotsPerLine entries, 70224, in line order; dots without a
	 * screen pixel get a fill matching their mode.
	 */
	public void getPixels(int [] pixels) {
		int i = 0;
		for (int y=0; y<getNumScanlines(); y++) {
			for (int dot=0; dot<getDotsPerLine(); dot++) {
				int x = y < HEIGHT ? toScreenX(y, dot) : -1;
				if (x >= 0)
					pixels[i++] = frame[y * WIDTH + x];
				else if (y >= HEIGHT)
					pixels[i++] = 0x00bfffff;
				else if (dot < 80)
					pixels[i++] = 0x00ffe0b0;
				else if (dot < 80 + lcd.getMode3cycles(y))
					pixels[i++] = 0x00c0c0c0;
				else
					pixels[i++] = 0x00e3f3dd;
			}
		}
	}

	public String getMode(int line, int dot) {
		if (line >= HEIGHT)
			return "<font bgcolor=#bfffff>VBlank</font>";
		if (dot < 80)
			return "<font bgcolor=#ffe0b0>OAM Scan</font>";
		if (dot < 80 + lcd.getMode3cycles(line))
			return "Pixel Transfer";
		return "<font bgcolor=#e3f3dd>HBlank</font>";
	}

	public String getPixelDescription(int line, int dot) {
		// Descriptions exist only for dots that produced a visible pixel.
		int x = line < HEIGHT ? toScreenX(line, dot) : -1;
		if (x < 0)
			return null;
		int info = frameInfo[line * WIDTH + x];
		if ((info & 0xFF) != 0)
			return (info >> 8) + " (Sprite " + ((info & 0xFF) - 1) + ")";
		return (info >> 8) + " (Background)";
	}

	public int getDotsPerLine() {
		return 456;
	}

	public int getNumScanlines() {
		return 154;
	}
}
