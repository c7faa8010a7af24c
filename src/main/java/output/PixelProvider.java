package output;

/**
 * Objects of this type provide access to pixel information collected during screen rendering.
 *
 */
public interface PixelProvider {

    public int getTimestamp();

    /**
     * Frame number at which the pixels were captured.
     */
    public int getFrame();

    /**
     * Fills out with the rendered pixel values.
     */
    public void getPixels(int[] out);

    public String getMode(int row, int line);

    /**
     * Text describing one pixel, for display in a viewer.
     */
    public String getPixelDescription(int line, int pixel);

    public int getDotsPerLine();

    public int getNumScanlines();
}
