/*
 * Swing component that keeps an offscreen RGB image which callers write into by pixel index
 * through a PixelBuffer, plus a transparent ARGB overlay for text drawn at display scale. On each
 * paint it picks a scale that fits the image into the content area, centres it, draws the image,
 * then the text overlay, then XOR rectangles for the highlight and selection cursors. The toScreen
 * and toWindow methods map between component and image coordinates using the same centring
 * arithmetic. setDimensions must run before any drawing or cursor call, because image and
 * pixelBuffer stay null until then.
 */
package platform.viewers;

import common.CompatiblePixelBuffer;
import common.IntPixelBuffer;
import common.PixelBuffer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ViewerWindow extends JComponent
{
    
    /**
     * Passed to getInsets so the insets are written into this one object instead of a new one
     * being allocated on each call.
     */
    private final static Insets INSETS = new Insets(0, 0, 0, 0);
    
    private BufferedImage image;
    private BufferedImage fontImage;
    private Font derivedFont;
    private PixelBuffer pixelBuffer;
    /**
     * Overwritten with the fit factor on every paint, so a value from setScale lasts only until
     * the next repaint; drawString, getPreferredSize and the coordinate methods use whatever value
     * is current.
     */
    private float scale = 1;
    private boolean integerScaling = false;
    
    private boolean hasHighlightCursor;
    private int highlightCursorX;
    private int highlightCursorY;
    private int highlightCursorW;
    private int highlightCursorH;
    
    private boolean hasSelectionCursor;
    private int selectionCursorX;
    private int selectionCursorY;
    private int selectionCursorW;
    private int selectionCursorH;
    
    /**
     * Row-major index into the pixel buffer, set by setCursor and advanced by setNextColor.
     */
    private int cursor;
    
    public ViewerWindow()
    {
        setFont(new JLabel().getFont());
    }
    
    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        // Dropping the overlay and derived font makes the next drawString rebuild both with the
        // new font; any text already drawn is discarded with the overlay.
        fontImage = null;
        derivedFont = null;
    }
    
    public int getBackgroundRGB()
    {
        return getBackground().getRGB();
    }
    
    public int getFontHeight()
    {
        return getFontMetrics(getFont()).getHeight();
    }
    
    public int getCharWidth(char c)
    {
        return getFontMetrics(getFont()).charWidth(c);
    }
    
    public int getStringWidth(String string)
    {
        return getFontMetrics(getFont()).stringWidth(string);
    }
    
    public void fill(int color)
    {
        pixelBuffer.fill(color);
    }
    
    public void setCursor(int x, int y)
    {
        // Row-major index; with an image width of 320, (10, 2) gives 10 + 2 * 320 = 650.
        cursor = x + y * image.getWidth();
    }
    
    public void setNextColor(int color)
    {
        // Post-increment lets successive calls write a run of pixels, which continues onto the
        // next row past the right edge because the index is linear.
        pixelBuffer.setPixel(cursor++, color);
    }
    
    public void setColor(int x, int y, int color)
    {
        pixelBuffer.setPixel(x + y * image.getWidth(), color);
    }
    
    public void setColor(int x, int y, int length, int color)
    {
        // The span is linear, so a length that reaches past the end of the row carries on at the
        // start of the next row.
        pixelBuffer.fill(x + y * image.getWidth(), x + y * image.getWidth() + length, color);
    }
    
    public void xorColor(int x, int y, int color)
    {
        xorColor(x, y, 1, color);
    }
    
    public void xorColor(int x, int y, int length, int color)
    {
        int index = x + y * image.getWidth();
        for (int k = 0; k < length; ++k) {
            // XOR with the same colour twice restores the original pixel, so a second call with
            // the same arguments undoes the first.
            pixelBuffer.setPixel(index + k, pixelBuffer.getPixel(index + k) ^ color);
        }
    }
    
    public void drawString(String s, int x, int y)
    {
        // The overlay is sized to the scaled image so that paintComponent can draw it without
        // further scaling.
        int scaledWidth = (int)(image.getWidth() * scale);
        int scaledHeight = (int)(image.getHeight() * scale);
        
        // Text is rendered into a separate overlay at display scale
        if (fontImage == null || fontImage.getWidth() != scaledWidth || fontImage.getHeight() != scaledHeight) {
            // The overlay is rebuilt only when the scaled size no longer matches, so text from
            // earlier calls piles up in it until the scale, the image size or the font changes.
            derivedFont = getFont().deriveFont(getFont().getSize2D() * scale);
            fontImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        }
        
        Graphics2D g2 = fontImage.createGraphics();
        g2.setColor(getForeground());
        g2.setFont(derivedFont);
        // y is the top of the text in image pixels; adding the ascent gives the baseline, and the
        // sum is then multiplied by scale.
        g2.drawString(s, x * scale, (getFontMetrics(getFont()).getAscent() + y) * scale);
        g2.dispose();
    }
        
    public void drawLine(int x1, int y1, int x2, int y2, Color color)
    {
        // Draws through Java2D straight into the same raster that the pixel buffer writes.
        Graphics2D g2 = image.createGraphics();
        g2.setColor(color);
        g2.drawLine(x1, y1, x2, y2);
        g2.dispose();
    }
    
    public void hideHighlightCursor()
    {
        // Zero width makes setHighlightCursor clear the visible flag; repaint is called here as
        // well because setHighlightCursor skips repainting when the values are already zero.
        setHighlightCursor(0, 0, 0, 0);
        repaint();
    }
    
    public void setHighlightCursor(int cursorX, int cursorY, int cursorW, int cursorH)
    {
        // Repaints only when the rectangle actually changes.
        if (cursorX != highlightCursorX || cursorY != highlightCursorY || cursorW != highlightCursorW || cursorH != highlightCursorH) {
            
            // Visible only with a positive size whose right and bottom edges lie past zero, so a
            // rectangle lying wholly to the left of or above the image is hidden.
            hasHighlightCursor = cursorW > 0 && cursorH > 0 && cursorX + cursorW > 0 && cursorY + cursorH > 0;
            highlightCursorX = cursorX;
            highlightCursorY = cursorY;
            highlightCursorW = cursorW;
            highlightCursorH = cursorH;
            
            repaint();
        }
    }
    
    public void setSelectionCursor(int cursorX, int cursorY, int cursorW, int cursorH)
    {
        if (cursorX != selectionCursorX || cursorY != selectionCursorY || cursorW != selectionCursorW || cursorH != selectionCursorH) {
            
            hasSelectionCursor = cursorW > 0 && cursorH > 0 && cursorX + cursorW > 0 && cursorY + cursorH > 0;
            selectionCursorX = cursorX;
            selectionCursorY = cursorY;
            selectionCursorW = cursorW;
            selectionCursorH = cursorH;
            
            repaint();
        }
    }
    
    private void setDimensions(int w, int h)
    {
        // A new image is allocated only on a size change; its pixels start at zero, the highlight
        // cursor is hidden and the text overlay is dropped, while the selection cursor is left
        // unchanged.
        if (image == null || w != image.getWidth() || h != image.getHeight()) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            pixelBuffer = createPixelBuffer(image);
            hasHighlightCursor = false;
            fontImage = null;
        }
    }
    
    public void setDimensions(Dimension dimension)
    {
        // Fractional width and height are truncated to whole pixels.
        setDimensions((int)dimension.getWidth(), (int)dimension.getHeight());
    }
    
    public void setScale(float scale)
    {
        this.scale = scale;
    }
    
    public float getScale()
    {
        return scale;
    }
    
    public void setIntegerScaling(boolean integerScaling)
    {
        this.integerScaling = integerScaling;
        repaint();
    }
    
    public boolean isIntegerScaling()
    {
        return integerScaling;
    }
    
    private float getScaleX()
    {
        // Factor that would stretch the image to fill the content width exactly.
        return getContentWidth() / (float)image.getWidth();
    }
    
    private float getScaleY()
    {
        return getContentHeight() / (float)image.getHeight();
    }
    
    private int getContentWidth()
    {
        Insets insets = getInsets(INSETS);
        return getWidth() - insets.left - insets.right;
    }
    
    private int getContentHeight()
    {
        Insets insets = getInsets(INSETS);
        return getHeight() - insets.top - insets.bottom;
    }
    
    public int toScreenX(int windowX)
    {
        if (image == null) {
            return 0;
        }
        
        Insets insets = getInsets(INSETS);
        int scaledWidth = (int)(image.getWidth() * getScale());
        // Half the spare width is taken as the left margin; with a content width of 700, an image
        // width of 320 and a scale of 2 the margin is (700 - 640) / 2 = 30.
        int borderWidth = (getContentWidth() - scaledWidth) / 2;
        int screenX = windowX - borderWidth - insets.left;
        
        // Shift negative positions so the truncating division rounds down
        if (screenX < 0) {
            screenX -= getScale();
        }
        
        return (int)(screenX / getScale());
    }
    
    public int toScreenY(int windowY)
    {
        if (image == null) {
            return 0;
        }
        
        Insets insets = getInsets(INSETS);
        int scaledHeight = (int)(image.getHeight() * getScale());
        int borderHeight = (getContentHeight() - scaledHeight) / 2;
        int screenY = windowY - borderHeight - insets.top;
        
        // Shift negative positions so the truncating division rounds down
        if (screenY < 0) {
            screenY -= getScale();
        }
        
        return (int)(screenY / getScale());
    }
    
    public int toWindowX(int screenX)
    {
        if (image == null) {
            return 0;
        }
        
        Insets insets = getInsets(INSETS);
        int scaledWidth = (int)(image.getWidth() * getScale());
        int borderWidth = (getContentWidth() - scaledWidth) / 2;
        // Inverse of toScreenX with the same margin; screenX 2 at scale 2 with a margin of 30
        // gives 4 + 30 = 34.
        return insets.left + (int)(screenX * getScale()) + borderWidth;
    }
    
    public int toWindowY(int screenY)
    {
        if (image == null) {
            return 0;
        }
        
        Insets insets = getInsets(INSETS);
        int scaledHeight = (int)(image.getHeight() * getScale());
        int borderHeight = (getContentHeight() - scaledHeight) / 2;
        return insets.top + (int)(screenY * getScale()) + borderHeight;
    }
    
    private static PixelBuffer createPixelBuffer(BufferedImage image)
    {
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        // An int-backed raster is accessed directly; any other buffer type goes through the
        // wrapper built from the image.
        if (dataBuffer instanceof DataBufferInt) {
            return new IntPixelBuffer((DataBufferInt)dataBuffer);
        }
        return new CompatiblePixelBuffer(image);
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        if (image == null) {
            return super.getMinimumSize();
        }
        // The unscaled image size is the minimum.
        return new Dimension(image.getWidth(), image.getHeight());
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (image == null) {
            return super.getPreferredSize();
        }
        // Uses the scale from the most recent paint or setScale call.
        return new Dimension((int)(image.getWidth() * scale), (int)(image.getHeight() * scale));
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null) {
            
            // The smaller of the two axis factors keeps the aspect ratio; integer scaling floors
            // it and keeps it at least 1, so 2.7 becomes 2 and 0.6 becomes 1, which leaves the
            // image larger than the area and the margins negative.
            scale = Math.min(getScaleX(), getScaleY());
            if (integerScaling) {
                scale = Math.max(1, (int)(scale));
            }
            
            Insets insets = getInsets(INSETS);
            int scaledWidth = (int)(image.getWidth() * scale);
            int scaledHeight = (int)(image.getHeight() * scale);
            int borderWidth = (getContentWidth() - scaledWidth) / 2;
            int borderHeight = (getContentHeight() - scaledHeight) / 2;
            
            int imageX1 = insets.left + borderWidth;
            int imageY1 = insets.top + borderHeight;
            int imageX2 = imageX1 + scaledWidth;
            int imageY2 = imageY1 + scaledHeight;
            // The destination rectangle is scaled from the full source image.
            g.drawImage(image, imageX1, imageY1, imageX2, imageY2, 0, 0, image.getWidth(), image.getHeight(), null);
            
            if (fontImage != null) {
                // The overlay is already at display scale, so it is drawn unscaled at the image
                // origin.
                g.drawImage(fontImage, imageX1, imageY1, null);
            }
            
            if (hasHighlightCursor) {
                // XOR with white inverts the pixels underneath, so the outline shows on any
                // colour; paint mode is restored afterwards.
                g.setXORMode(Color.WHITE);
                g.drawRect(toWindowX(highlightCursorX), toWindowY(highlightCursorY), (int)(highlightCursorW * scale), (int)(highlightCursorH * scale));
                g.setPaintMode();
            }
            
            if (hasSelectionCursor) {
                Graphics2D g2 = (Graphics2D)g;
                // The two-pixel stroke sets the selection outline apart from the one-pixel
                // highlight.
                g2.setStroke(new BasicStroke(2));
                g2.setXORMode(Color.WHITE);
                g2.drawRect(toWindowX(selectionCursorX), toWindowY(selectionCursorY), (int)(selectionCursorW * scale), (int)(selectionCursorH * scale));
                g2.setPaintMode();
            }
        }
    }
    
}
