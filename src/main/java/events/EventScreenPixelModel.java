/*
 * Describes a screen of getDotsPerLine dots by getNumScanlines scanlines, with a mode and
 * description per position.
 */
package events;

@SuppressWarnings("javadoc")
public interface EventScreenPixelModel {
	void getScreenPixels(int[] screenPixels);

	String getMode(int dot, int scanline);

	String getPixelDescription(int dot, int scanline);

	int getDotsPerLine();

	int getNumScanlines();
}
