/*
 * Keeps an emulated screen as an RGB image and shows it on an AWT canvas, using a double-buffered
 * strategy once the canvas is displayable. Callers call init first, then write pixels through the
 * cursor-based setters, then call renderFrame once per emulated frame. renderFrame can skip
 * frames, blend with the last shown frame, build a scanline image, draw light phaser crosshairs
 * and a selection rectangle, then scale the viewport into the canvas. The scale, viewport and
 * borders feed both the drawing and the window/screen coordinate conversions, and paint redraws
 * the last image between frames.
 */
package platform;

import common.CompatiblePixelBuffer;
import common.IntPixelBuffer;
import common.PixelBuffer;

import components.input.PointerInputProvider;
import components.input.SMSLightPhaser;

import java.awt.AlphaComposite;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Pixel colours are packed as 0xRRGGBB ints. Positions passed to setColor and setCursor are offset
 * by the left and top border. The Direct variants index the back buffer as is.
 */
public final class DisplayWindow extends Canvas {
    /**
     * Alpha is masked off so these constants match the 0xRRGGBB format that toPlatformColor
     * builds.
     */
    public static final int COLOR_WHITE = Color.WHITE.getRGB() & 0x00FFFFFF;
    public static final int COLOR_LIGHT_GRAY = Color.LIGHT_GRAY.getRGB() & 0x00FFFFFF;
    public static final int COLOR_GRAY = Color.GRAY.getRGB() & 0x00FFFFFF;
    public static final int COLOR_DARK_GRAY = Color.DARK_GRAY.getRGB() & 0x00FFFFFF;
    public static final int COLOR_BLACK = Color.BLACK.getRGB() & 0x00FFFFFF;

    private Cursor invisibleCursor;

    private int width, height;
    private int viewportX, viewportY, viewportW, viewportH;
    /**
     * borderWidth and borderHeight hold twice the smaller of the two opposite borders. They are
     * used only by integer scaling to leave the symmetric border out of the fit.
     */
    private int pixelsLeftBorder, pixelsTopBorder, borderWidth, borderHeight;
    private PixelBuffer pixelBuffer;
    /**
     * Reused between frames and reallocated only when the scanline image size changes.
     */
    private int[] scanlinesPixels;
    /**
     * Linear index into the pixel buffer (x + y * width) of the last pixel written. setNextColor
     * and skipNextColor step it forward by one.
     */
    private int cursor;
    private boolean filterEnabled, scanlines;
    /**
     * frameskip is the number of frames to drop after each rendered one; framesToSkip counts down
     * the drops still left.
     */
    private int frameskip, framesToSkip;
    /**
     * scale is the scale in effect, recomputed on each render. desiredScale is the user's choice,
     * which pack copies into scale until the next render.
     */
    private float scale;
    private float desiredScale = 1.0f;
    private float pixelAspectRatio = 1.0f;
    private boolean stretch;
    private boolean integerScaling;
    private boolean frameBlendingDisabled;
    /**
     * True when the last rendered frame was blended. Only then does prevBackBuffer hold the frame
     * just before, so the blend result is used.
     */
    private boolean wasBlend;
    /**
     * Counts rendered frames. getFrameCount reads and resets it.
     */
    private int frames;
    private BufferStrategy buffer;
    /**
     * backBuffer holds the emulated frame. The other images are lazily sized copies for the
     * previous frame, the blend result and the scanline output.
     */
    private BufferedImage backBuffer, prevBackBuffer, blendBackBuffer, scanlinesBackBuffer;
    /**
     * Set in the constructor from the default screen's buffer capabilities. Bilinear filtering is
     * applied only when this is true.
     */
    private boolean hardwareAccelerated;

    /**
     * One slot per light phaser. A null slot draws no crosshair.
     */
    private final PointerInputProvider[] crosshair = new PointerInputProvider[2];
    private final int[] crosshairRadius = new int[2];

    private boolean hasSelectionCursor;
    private int selectionCursorX, selectionCursorY, selectionCursorW, selectionCursorH;

    /**
     * Time of the last rendered frame. setSelectionCursor and paint compare it against 50 ms to
     * decide whether rendering has paused.
     */
    private long lastFrameMillis;

    /**
     * The canvas never takes keyboard focus, and its black background fills the area around the
     * scaled image.
     */
    public DisplayWindow() {
        setFocusable(false);
        setBackground(Color.BLACK);

        // Page flipping without a full-screen requirement is what counts as hardware acceleration
        // here.
        BufferCapabilities bufferCapabilities = GraphicsEnvironment.getLocalGraphicsEnvironment().
            getDefaultScreenDevice().getDefaultConfiguration().getBufferCapabilities();
        hardwareAccelerated = bufferCapabilities.isPageFlipping() &&
            !bufferCapabilities.isFullScreenRequired();
    }

    /**
     * Must run before any pixel writes, since it allocates the back buffer and the pixel buffer
     * those writes go through. Borders are reset to zero and the viewport covers the whole frame.
     */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        setBorders(0, 0, 0, 0);
        viewportX = 0; viewportY = 0; viewportW = width; viewportH = height;

        if (scale < 1.0f) {
            scale = 1.0f;
        }

        // setup component size
        pack();

        // setup buffers if any
        if (isDisplayable()) {
            // createBufferStrategy throws IllegalStateException on a component that is not
            // displayable, hence the guard. Until a strategy exists, renderFrame draws nothing to
            // the screen.
            createBufferStrategy(2);
            buffer = getBufferStrategy();
        }

        // create a compatible pixel buffer
        backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
            getDefaultConfiguration().createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The pixel buffer wraps the same storage as backBuffer, so writes through it show up in
        // the image.
        pixelBuffer = createPixelBuffer(backBuffer);
    }

    /**
     * Picks the int-array-backed buffer when the raster stores ints, and the image-based buffer
     * otherwise.
     */
    private static PixelBuffer createPixelBuffer(BufferedImage image) {
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        return dataBuffer instanceof DataBufferInt ?
            new IntPixelBuffer((DataBufferInt) dataBuffer) : new CompatiblePixelBuffer(image);
    }

    /**
     * Right and bottom borders are kept only through the minimum with their opposite side. For
     * example, left 8 and right 0 gives borderWidth 0.
     */
    public void setBorders(int pixelsLeftBorder, int pixelsTopBorder, int pixelsRightBorder, int pixelsBottomBorder) {
        this.pixelsLeftBorder = pixelsLeftBorder;
        this.pixelsTopBorder = pixelsTopBorder;
        this.borderWidth = Math.min(pixelsLeftBorder, pixelsRightBorder) * 2;
        this.borderHeight = Math.min(pixelsTopBorder, pixelsBottomBorder) * 2;
    }

    public boolean isHardwareAccelerated() {
        return hardwareAccelerated;
    }

    /**
     * Stores the phaser's pointer provider for slot index, or clears the slot for a null phaser.
     * The system cursor is hidden while either slot is driven by MouseInput, so only the drawn
     * crosshair is visible.
     */
    public void setLightPhaser(int index, SMSLightPhaser phaser, int crosshairRadius) {
        crosshair[index] = phaser == null ? null : phaser.getPointerInputProvider();
        this.crosshairRadius[index] = crosshairRadius;
        if (crosshair[0] instanceof MouseInput || crosshair[1] instanceof MouseInput) {
            setCursor(getInvisibleCursor());
        } else {
            setCursor(null);
        }
    }

    public void clearLightPhasers() {
        crosshair[0] = null;
        crosshair[1] = null;
        setCursor(null);
    }

    /**
     * Built lazily from a fully transparent 16x16 ARGB image and reused afterwards.
     */
    private Cursor getInvisibleCursor() {
        if (invisibleCursor == null) {
            invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                new Point(0, 0), "Invisible");
        }
        return invisibleCursor;
    }

    /**
     * Showing the cursor again is refused while any light phaser slot is set. In that case
     * setLightPhaser controls the cursor instead.
     */
    public void setHideCursor(boolean value) {
        if (value) {
            setCursor(getInvisibleCursor());
        } else if (crosshair[0] == null && crosshair[1] == null) {
            setCursor(null);
        }
    }

    /**
     * Width and height of 0 make hasSelectionCursor false, so no rectangle is drawn.
     */
    public void eraseSelectionCursor() {
        setSelectionCursor(-1, -1, 0, 0);
    }

    /**
     * Does nothing when the rectangle is unchanged. A rectangle counts as visible only with
     * positive size and some part right of and below the origin. For example, x=-5 with w=5 gives
     * x+w=0, so nothing is drawn.
     */
    public void setSelectionCursor(int selectionCursorX, int selectionCursorY, int selectionCursorW, int selectionCursorH) {
        if (selectionCursorX != this.selectionCursorX || selectionCursorY != this.selectionCursorY ||
            selectionCursorW != this.selectionCursorW || selectionCursorH != this.selectionCursorH) {

            hasSelectionCursor = selectionCursorW > 0 && selectionCursorH > 0 &&
                selectionCursorX + selectionCursorW > 0 && selectionCursorY + selectionCursorH > 0;
            this.selectionCursorX = selectionCursorX;
            this.selectionCursorY = selectionCursorY;
            this.selectionCursorW = selectionCursorW;
            this.selectionCursorH = selectionCursorH;

            // if no frame was rendered recently, render one now to show the selection immediately
            if (System.currentTimeMillis() - lastFrameMillis > 50) {
                // Clearing the skip counter forces the extra render through even during frameskip,
                // so the selection shows while emulation is paused.
                framesToSkip = 0;
                renderFrame(false);

                // undo the frame count increment of this extra render
                frames--;
            }
        }
    }

    /**
     * Components are not masked, so each must already be in 0..255 or it spills into the
     * neighbouring channel.
     */
    public static int toPlatformColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    public void setWidth(int width) {
        setDimensions(width, height);
    }

    public void setHeight(int height) {
        setDimensions(width, height);
    }

    /**
     * The back buffer and pixel buffer are replaced only on an actual size change. The viewport
     * takes the new size but keeps its origin.
     */
    public void setDimensions(int width, int height) {
        if (this.width != width || this.height != height) {
            backBuffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
                getDefaultConfiguration().createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
            pixelBuffer = createPixelBuffer(backBuffer);
            // Pixel data written earlier is not carried over into the new image.
            viewportW = this.width = width;
            viewportH = this.height = height;

            pack();
        }
    }

    /**
     * Inverse of toWindowX. Example without stretch: width 256, scale 2, aspect 1, viewport and
     * border at 0, canvas 600 wide gives offset (600-512)/2 = 44, so window x 64 maps to (64-44)/2
     * = 10.
     */
    public int toScreenX(int windowX) {
        if (stretch) {
            return (int) (windowX / getScaleX() + (viewportX - pixelsLeftBorder));
        }
        // Scaled image width. The canvas space left over is split evenly on both sides to center
        // the image.
        int windowWidth = (int) (width * getScale() * pixelAspectRatio);
        return (int) ((windowX - (-(int) ((viewportX - pixelsLeftBorder) * getScale() * pixelAspectRatio) +
            Math.max(0, getWidth() - windowWidth) / 2)) / getScale());
    }

    public int toScreenY(int windowY) {
        if (stretch) {
            return (int) (windowY / getScaleY() + (viewportY - pixelsTopBorder));
        }
        int windowHeight = (int) (height * getScale());
        return (int) ((windowY - (-(int) ((viewportY - pixelsTopBorder) * getScale()) +
            Math.max(0, getHeight() - windowHeight) / 2)) / getScale());
    }

    /**
     * Example without stretch: width 256, scale 2, aspect 1, canvas 600 wide gives offset 44, so
     * screen x 10 maps to 10*2+44 = 64. In stretch mode the viewport spans the whole canvas, so
     * only the per-axis scale applies.
     */
    public int toWindowX(int screenX) {
        if (stretch) {
            return (int) ((screenX - (viewportX - pixelsLeftBorder)) * getScaleX());
        }
        int windowWidth = (int) (width * getScale() * pixelAspectRatio);
        // Shifts left by the scaled viewport origin, measured from the border so the border corner
        // sits at the origin, then adds the centering margin.
        int offsetX = -(int) ((viewportX - pixelsLeftBorder) * getScale() * pixelAspectRatio) +
            Math.max(0, getWidth() - windowWidth) / 2;
        return (int) (screenX * getScale()) + offsetX;
    }

    public int toWindowY(int screenY) {
        if (stretch) {
            return (int) ((screenY - (viewportY - pixelsTopBorder)) * getScaleY());
        }
        int windowHeight = (int) (height * getScale());
        int offsetY = -(int) ((viewportY - pixelsTopBorder) * getScale()) +
            Math.max(0, getHeight() - windowHeight) / 2;
        return (int) (screenY * getScale()) + offsetY;
    }

    /**
     * Scale that makes the viewport fill the canvas width, computed from the current canvas size,
     * with getScale as the fallback for an empty viewport.
     */
    private float getScaleX() {
        if (viewportW == 0) {
            return getScale();
        }
        // Example: canvas 512 wide, viewport 256, aspect 1, no border gives 2.0. With integer
        // scaling and a 16 pixel symmetric border, 512/240 gives about 2.13.
        return integerScaling ?
            getWidth() / ((viewportW - borderWidth) * pixelAspectRatio) : // this calculates the scale if no stretching is performed
            getWidth() / (viewportW * pixelAspectRatio); // used instead getScale() as we may need to apply new scaling factor immediately
    }

    private float getScaleY() {
        if (viewportH == 0) {
            return getScale();
        }
        return integerScaling ?
            getHeight() / ((float) (viewportH - borderHeight)) : // see getScaleX()
            getHeight() / (float) viewportH; // see getScaleX()
    }

    /**
     * Reports whether the next renderFrame call will be dropped, so callers can skip preparing
     * that frame.
     */
    public boolean shouldSkipFrame() {
        if (framesToSkip > 0) {
            return true;
        }
        return false;
    }

    public void setColor(int x, int y, int color) {
        setColorDirect(pixelsLeftBorder + x, pixelsTopBorder + y, color);
    }

    /**
     * Also moves the cursor to this pixel, so setNextColor continues at x+1 on the same row of the
     * buffer.
     */
    public void setColorDirect(int x, int y, int color) {
        pixelBuffer.setPixel(cursor = x + y * width, color);
    }

    public int getColorDirect(int x, int y) {
        return pixelBuffer.getPixel(x + y * width);
    }

    /**
     * Pre-increment: writes to the pixel right after the last written one. Rows wrap because the
     * index is linear.
     */
    public void setNextColor(int color) {
        pixelBuffer.setPixel(++cursor, color);
    }

    public void skipNextColor() {
        ++cursor;
    }

    public void setCursor(int x, int y) {
        setCursorDirect(pixelsLeftBorder + x, pixelsTopBorder + y);
    }

    /**
     * Set one before the target so that the following setNextColor writes exactly at (x, y).
     */
    public void setCursorDirect(int x, int y) {
        cursor = x + y * width - 1;
    }

    public void setColor(int x, int y, int length, int color) {
        setColorDirect(pixelsLeftBorder + x, pixelsTopBorder + y, length, color);
    }

    /**
     * Passes start and start+length as the bounds of a horizontal run, then leaves the cursor on
     * the run's last pixel, so setNextColor continues right after it.
     */
    public void setColorDirect(int x, int y, int length, int color) {
        pixelBuffer.fill(x + y * width, (cursor = x + y * width + length), color);
        --cursor;
    }

    /**
     * Changes which part of the back buffer is shown and updates the preferred size to match.
     */
    public void setViewport(int x, int y, int w, int h) {
        viewportX = x; viewportY = y; viewportW = w; viewportH = h;
        pack();
    }

    public void fill(int color) {
        pixelBuffer.fill(color);
    }

    public void clear() {
        fill(0);
        repaint();
    }

    /**
     * Scales each channel and truncates. Example: 0xFF8040 at 0.6 gives 153, 76, 38.
     */
    private static int darken(int color, double rate) {
        return DisplayWindow.toPlatformColor(
            (int) (((color >> 16) & 0xFF) * rate),
            (int) (((color >> 8) & 0xFF) * rate),
            (int) ((color & 0xFF) * rate)
        );
    }

    /**
     * Rendering happens only when no frames are left to skip. Otherwise the call just counts down.
     * Each rendered frame resets the countdown to frameskip, so frameskip 2 renders one call in
     * three.
     */
    public void renderFrame(boolean blend) {
        if (framesToSkip <= 0) {
            if (viewportW <= 0 || viewportH <= 0) {
                return;
            }

            GraphicsConfiguration gfxCfg = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration();

            // perform blending if requested
            if (frameBlendingDisabled) {
                // Disabling overrides any blend request from the caller.
                blend = false;
            }
            // Local copy that may be switched to the blend or scanline image. The field keeps the
            // raw emulated frame.
            BufferedImage backBuffer = this.backBuffer;
            // Blending is used only without frameskip, since with skipping the previous image is
            // not the frame just before.
            if (blend && frameskip <= 0) {
                if (blendBackBuffer == null || blendBackBuffer.getWidth() != this.backBuffer.getWidth() ||
                    blendBackBuffer.getHeight() != this.backBuffer.getHeight()) {

                    blendBackBuffer = gfxCfg.createCompatibleImage(width,
                        height, BufferedImage.TYPE_INT_RGB);
                }

                // Draws the current frame, then the previous shown frame over it at half opacity,
                // mixing the two to soften flicker between alternating frames.
                Graphics2D g = blendBackBuffer.createGraphics();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 0.5f));
                g.drawImage(backBuffer, 0, 0, null);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.drawImage(prevBackBuffer, 0, 0, null);
                g.dispose();

                // use the blended image only if the previous frame was blended too
                if (wasBlend) {
                    // On the first blended frame, prevBackBuffer does not yet hold the previous
                    // frame, so the unblended image is shown.
                    backBuffer = blendBackBuffer;
                }
            }
            wasBlend = blend && frameskip <= 0;

            // largest scale that fits the component
            float scale = Math.min(getScaleX(), getScaleY());

            // scanlines need an integer scale
            if (scanlines && scale > 1) {
                // Smaller of the two axis scales, so the whole viewport fits. Example: 2.7 and 2.3
                // give 2.3, which scanline mode cuts to 2.
                this.scale = (int)scale;
            } else {
                this.scale = scale;
            }

            // reduce the scale if we are rendering in integer scaling mode
            if (integerScaling) {
                // Never below 1, so a canvas smaller than the frame still shows it at 1:1.
                this.scale = Math.max(1, (int)this.scale);
            }

            // tscale, ty and theight describe the source image vertically. The scanline path
            // rescales them because its image is taller.
            float tscale = this.scale;
            int ty = viewportY;
            int theight = viewportH;

            // render scanlines if requested
            if (scanlines && this.scale >= 2) {
                // Each emulated row expands into lineMul rows. The first is a copy of the source,
                // and the others are darkened copies that make the scanline effect.
                int[] src = pixelBuffer.getPixels(), dst;
                int width = this.width, height = this.height;

                // prepare line multiplier
                this.scale = (int) this.scale;
                int lineMul = (int) this.scale;
                // Capped at 5 rows per line. A larger scale draws the 5-row image stretched by
                // scale/5.
                if (lineMul >= 6) {
                    lineMul = 5;
                }

                int hm1width = width, w2 = width * 2;

                // prepare compatible back buffer for scan-lines rendering (the backbuffer can be reused as can be
                // considered static if the parametrized buffers were not reallocated because of the same size)
                height *= lineMul;
                // The scanline image is reused while its size matches. It is width by
                // height*lineMul.
                if (scanlinesBackBuffer == null || scanlinesBackBuffer.getHeight() != height || scanlinesBackBuffer.getWidth() != width) {
                    backBuffer = gfxCfg.createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
                } else {
                    backBuffer = scanlinesBackBuffer;
                }
                scanlinesBackBuffer = backBuffer;

                if (scanlinesPixels == null || scanlinesPixels.length != height * hm1width) {
                    dst = new int[height * hm1width];
                } else {
                    dst = scanlinesPixels;
                }
                scanlinesPixels = dst;

                // Row layout per lineMul. 5: original, 0.8, 0.8, 0.6, 0.6. 4: original, 0.8, 0.8,
                // 0.6. 3: original, 0.8, 0.6. 2: original, then 2/3 brightness.
                for (int y = 0, soff = 0, doff = 0; y < this.height; y++) {
                    System.arraycopy(src, soff, dst, doff, hm1width);
                    // The loop writes the first 0.8 row and the first 0.6 row, which starts two
                    // rows later. The copies then duplicate each into the row right after it.
                    if (lineMul >= 5) {
                        int s = soff;
                        int off = doff + hm1width, off2 = off + w2;
                        for (int x = 0; x < hm1width; ++x) {
                            dst[off++] = darken(src[s], 0.8);
                            dst[off2++] = darken(src[s++], 0.6);
                        }
                        System.arraycopy(dst, doff + hm1width, dst, off, hm1width);
                        System.arraycopy(dst, doff + hm1width + w2, dst, off2, hm1width);
                    } else if (lineMul >= 4) {
                        int s = soff;
                        int off = doff + hm1width, off2 = off + w2;
                        for (int x = 0; x < hm1width; ++x) {
                            dst[off++] = darken(src[s], 0.8);
                            dst[off2++] = darken(src[s++], 0.6);
                        }
                        System.arraycopy(dst, doff + hm1width, dst, off, hm1width);
                    } else if (lineMul >= 3) {
                        // With three rows the 0.6 row sits directly after the 0.8 row.
                        int s = soff;
                        int off = doff + hm1width, off2 = off + hm1width;
                        for (int x = 0; x < hm1width; ++x) {
                            dst[off++] = darken(src[s], 0.8);
                            dst[off2++] = darken(src[s++], 0.6);
                        }
                    } else if (lineMul >= 2) {
                        int s = soff;
                        int off = doff + hm1width;
                        for (int x = 0; x < hm1width; ++x) {
                            dst[off++] = darken(src[s++], 0.6666666666666666);
                        }
                    }
                    // Source advances one row and destination advances lineMul rows.
                    soff += hm1width;
                    doff += width * lineMul;
                }
                // The image is lineMul times taller, so the vertical draw scale is divided by
                // lineMul. Example: scale 3 gives tscale 1, and scale 7 with lineMul 5 gives 1.4.
                tscale = tscale / lineMul;
                ty = ty * lineMul;
                theight = theight * lineMul;
                // Copies the assembled rows into the scanline image's int array so drawImage can
                // use them.
                System.arraycopy(dst, 0, ((DataBufferInt)backBuffer.getRaster().getDataBuffer()).
                    getData(), 0, dst.length);
            }

            // draw the light phaser crosshairs
            if (crosshair[0] != null || crosshair[1] != null) {
                // Crosshairs are drawn into the image about to be shown. The y coordinates and
                // height are multiplied by scale/tscale, which is lineMul with scanlines and 1
                // otherwise, so circles line up with the taller image.
                if (crosshair[0] != null && crosshair[0].isOnScreen()) {
                    Graphics2D g = backBuffer.createGraphics();
                    int cx = crosshair[0].getX() + pixelsLeftBorder, cy = crosshair[0].getY() + pixelsTopBorder;
                    g.setColor(Color.WHITE);
                    g.drawOval(cx - crosshairRadius[0],
                        (int) ((cy - crosshairRadius[0]) * this.scale / tscale),
                        crosshairRadius[0] * 2,
                        (int) ((crosshairRadius[0] * 2) * this.scale / tscale));
                    g.dispose();
                }
                if (crosshair[1] != null && crosshair[1].isOnScreen()) {
                    Graphics2D g = backBuffer.createGraphics();
                    int cx = crosshair[1].getX() + pixelsLeftBorder, cy = crosshair[1].getY() + pixelsTopBorder;
                    g.setColor(Color.GREEN);
                    g.drawOval(cx - crosshairRadius[1],
                        (int) ((cy - crosshairRadius[1]) * this.scale / tscale),
                        crosshairRadius[1] * 2,
                        (int) ((crosshairRadius[1] * 2) * this.scale / tscale));
                    g.dispose();
                }
            }

            // The draw is repeated while the strategy reports restored contents, so a surface lost
            // mid-frame gets redrawn.
            if (buffer != null) {
                do {
                    Graphics g = buffer.getDrawGraphics();
                    // Bilinear interpolation applies only when filtering is on and the screen
                    // supports page flipping. Otherwise the default interpolation is used.
                    if (isFilterEnabled() && isHardwareAccelerated()) {
                        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    }

                    // Horizontal scale includes the pixel aspect ratio, and vertical uses tscale
                    // against the possibly taller source. The leftover canvas space centers the
                    // image.
                    float sx = this.scale * pixelAspectRatio;
                    int szw = (int) (viewportW * sx), szh = (int) (theight * tscale);
                    int sxpos = (getWidth() - szw) / 2, sypos = (getHeight() - szh) / 2;

                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // Stretch fills the whole canvas. With scanlines the height keeps the integer
                    // row scale and is centered vertically, so the rows stay even.
                    if (stretch) {
                        if (scanlines && this.scale >= 2) {
                            g.drawImage(backBuffer, 0, sypos,
                                getWidth(), sypos + szh, viewportX, ty, viewportX + viewportW, ty + theight, null);
                        } else {
                            g.drawImage(backBuffer, 0, 0,
                                getWidth(), getHeight(), viewportX, ty, viewportX + viewportW, ty + theight, null);
                        }
                    } else {
                        g.drawImage(backBuffer, sxpos, sypos,
                            sxpos + szw, sypos + szh, viewportX, ty, viewportX + viewportW, ty + theight, null);
                    }

                    // XOR drawing keeps the rectangle visible over any background colour. Its size
                    // follows the same horizontal and vertical scales as the image.
                    if (hasSelectionCursor) {
                        g.setXORMode(Color.WHITE);
                        g.drawRect(toWindowX(selectionCursorX), toWindowY(selectionCursorY),
                            (int) (selectionCursorW * (stretch? getScaleX() : this.scale) * pixelAspectRatio),
                            (int) (selectionCursorH * tscale));
                    }

                    g.dispose();
                } while (buffer.contentsRestored());

                // Keeps a copy of the raw emulated frame, not the blended one, so the next blend
                // mixes two real frames.
                if (blend && frameskip <= 0) {
                    if (prevBackBuffer == null || prevBackBuffer.getWidth() != this.backBuffer.getWidth() ||
                        prevBackBuffer.getHeight() != this.backBuffer.getHeight()) {

                        prevBackBuffer = gfxCfg.createCompatibleImage(this.backBuffer.getWidth(),
                            this.backBuffer.getHeight(), BufferedImage.TYPE_INT_RGB);
                    }
                    this.backBuffer.copyData(prevBackBuffer.getRaster());
                }

                // Presenting a lost surface would show garbage, so that frame is not shown.
                if (!buffer.contentsLost()) {
                    buffer.show();
                    Toolkit.getDefaultToolkit().sync();
                }
            }

            // Frame count, skip countdown and time stamp are updated only for frames that actually
            // rendered.
            frames++;
            framesToSkip = frameskip;
            lastFrameMillis = System.currentTimeMillis();
        } else {
            --framesToSkip;
        }
    }

    /**
     * Outside stretch mode the preferred size follows the viewport times desiredScale and aspect
     * ratio, rounded up. Resetting the size to null first makes the component see it as a change.
     * In all modes the active scale reverts to desiredScale.
     */
    public void pack() {
        if (viewportW > 0 && viewportH > 0 && !stretch) {
            // set the preferred size from the viewport if not in stretch mode
            setPreferredSize(null);
            setPreferredSize(new Dimension((int) Math.ceil(viewportW * desiredScale * pixelAspectRatio),
                (int) Math.ceil(viewportH * desiredScale)));
        }

        scale = desiredScale;
    }

    /**
     * Stretch and integer scaling are mutually exclusive, so turning stretch on turns integer
     * scaling off.
     */
    public void setStretch(boolean stretch) {
        this.stretch = stretch;
        if (stretch) {
            integerScaling = false;
        }
        repaint();
    }
    public boolean isStretch() {
        return stretch;
    }

    public void setFrameBlendingDisabled(boolean disabled) {
        this.frameBlendingDisabled = disabled;
    }

    public boolean isFrameBlendingDisabled() {
        return frameBlendingDisabled;
    }

    /**
     * Values below 1 are raised to 1. The canvas's preferred size is updated at once.
     */
    public void setScale(float scale) {
        if (scale < 1.0f) {
            scale = 1.0f;
        }
        this.desiredScale = scale;
        pack();
    }
    /**
     * Before init, scale is 0, so the desired scale is reported instead.
     */
    public float getScale() {
        return scale >= 1.0f? scale : desiredScale;
    }

    public void setPixelAspectRatio(float pixelAspectRatio) {
        this.pixelAspectRatio = pixelAspectRatio;
        pack();
    }
    public float getPixelAspectRatio() {
        return pixelAspectRatio;
    }

    /**
     * Turning integer scaling on turns stretch off. See setStretch.
     */
    public void setIntegerScaling(boolean value) {
        integerScaling = value;
        if (value) {
            stretch = false;
        }
        repaint();
    }
    public boolean isIntegerScaling() {
        return integerScaling;
    }

    /**
     * Not checked. A negative value behaves like 0, since the countdown never becomes positive.
     */
    public void setFrameskip(int frameskip) {
        this.frameskip = frameskip;
    }
    public int getFrameskip() {
        return frameskip;
    }
    /**
     * Unbounded above. decreaseFrameskip stops at 0.
     */
    public void increaseFrameskip() {
        ++frameskip;
    }
    public void decreaseFrameskip() {
        if (frameskip > 0) {
            --frameskip;
        }
    }

    /**
     * Reading the count also resets it, so repeated calls give frames per interval. getFrameNumber
     * reads without resetting.
     */
    public int getFrameCount() {
        int frames = this.frames;
        this.frames = 0;
        return frames;
    }
    public int getFrameNumber() {
        return frames;
    }

    public void setFilterEnabled(boolean value) {
        filterEnabled = value;
    }
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * Turning scanlines on truncates the scale to an integer. Turning them off switches to the
     * smaller axis fit scale, but only if it differs from the current scale by more than 0.01, to
     * avoid small jumps.
     */
    public void setScanlinesEnabled(boolean value) {
        scanlines = value;
        if (value) {
            scale = (int) scale;
        } else {
            float sx = getScaleX(), sy = getScaleY();
            float s = getScale();
            if (sx < sy) {
                if (Math.abs(sx - s) > 0.01f) s = sx;
            } else {
                if (Math.abs(sy - s) > 0.01f) s = sy;
            }
            scale = s;
        }
    }
    public boolean isScanlinesEnabled() {
        return scanlines;
    }

    /**
     * Scales the viewport by the numerator and denominator of the ratio as a fraction. Example:
     * 1.5 becomes 3/2, so a 256x192 viewport gives a 768x384 image.
     */
    public BufferedImage getCurrentImage(float pixelRatio) {
        int[] ratio = asFraction(pixelRatio);
        int w = viewportW * ratio[0], h = viewportH * ratio[1];
        BufferedImage image = new BufferedImage(w, h, backBuffer.getType());
        Graphics2D g = image.createGraphics();
        g.drawImage(backBuffer, 0, 0, w, h, viewportX, viewportY, viewportX + viewportW, viewportY + viewportH, null);
        g.dispose();
        return image;
    }


    /**
     * Writes PNG. An I/O failure is printed and not passed to the caller.
     */
    public void writeScreenToFile(File file) {
        try {
            ImageIO.write(getCurrentImage(pixelAspectRatio), "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // continued fraction approximation within 0.1% of the value
    private static int[] asFraction(float d) {
        // Negative input negates both parts, leaving the sign of the quotient.
        if (d < 0) {
            int[] result = asFraction(-d);
            result[0] = -result[0];
            result[1] = -result[1];
            return result;
        }

        // Convergent recurrence: each step folds the next whole part into num/den, starting from
        // 1/0 and 0/1.
        double num = 1, prevNum = 0;
        double den = 0, prevDen = 1;
        double x = d;

        // Example 1.5: first step gives 1/1, off by 0.5; then x=2 gives 3/2, exact, so it stops.
        // An input of 0 gives 0/1 on the first step.
        do {
            double a = Math.floor(x);
            double tmp = num;
            num = a * num + prevNum;
            prevNum = tmp;
            tmp = den;
            den = a * den + prevDen;
            prevDen = tmp;
            x = 1 / (x - a);
        } while (Math.abs(d - num / den) > d * 0.001);

        // Both parts are truncated to int when returned.
        return new int[] { (int) num, (int) den };
    }

    /**
     * Repaints the last image between rendered frames, for example after a resize. The scale is
     * refit only when no frame has rendered for 50 ms, so during emulation renderFrame keeps
     * control of the scale.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // lastFrameMillis > 0 keeps this from running before the first rendered frame.
        if (viewportW > 0 && viewportH > 0 && !stretch && isValid() && lastFrameMillis > 0 && System.currentTimeMillis() - lastFrameMillis > 50) {
            // largest scale that fits the component
            float scale = Math.min(getScaleX(), getScaleY());

            // scanlines need an integer scale
            if (scanlines && scale > 1) {
                this.scale = (int)scale;
            } else {
                this.scale = scale;
            }

            // reduce the scale if we are rendering in integer scaling mode
            if (integerScaling) {
                this.scale = Math.max(1, (int)this.scale);
            }
        }

        float sx = this.scale * pixelAspectRatio;
        float tscale = this.scale;
        int theight = viewportH;
        int ty = viewportY;
        BufferedImage backBuffer = this.backBuffer;

        // are we rendering scanlines?
        if (scanlines && scanlinesBackBuffer != null && this.scale >= 2 && scanlinesBackBuffer.getHeight() / height == (int) this.scale) {
            // The scanline image is reused only if its rows per line equal the current integer
            // scale. Its coordinates are then mapped just as renderFrame maps them.
            backBuffer = scanlinesBackBuffer;
            tscale = tscale / this.scale;
            theight = (int) (theight * this.scale);
            ty = (int) (ty * this.scale);
        }

        // Draws with the same placement rules as renderFrame, but leaves out crosshairs and the
        // selection rectangle.
        if (backBuffer != null) { // no back buffer before init()
            int szw = (int) (viewportW * sx), szh = (int) (theight * tscale);
            int sxpos = (getWidth() - szw) / 2, sypos = (getHeight() - szh) / 2;

            if (stretch) {
                if (scanlines && this.scale >= 2) {
                    g.drawImage(backBuffer, 0, sypos,
                        getWidth(), sypos + szh, viewportX, ty, viewportX + viewportW, ty + theight, null);
                } else {
                    g.drawImage(backBuffer, 0, 0,
                        getWidth(), getHeight(), viewportX, ty, viewportX + viewportW, ty + theight, null);
                }
            } else {
                g.drawImage(backBuffer, sxpos, sypos,
                    sxpos + szw, sypos + szh, viewportX, ty, viewportX + viewportW, ty + theight, null);
            }
        }
    }
}
