package common;

/**
 * Interface for some low-level manipulation of pixel arrays.
 * 
 * @see IntPixelBuffer
 */
public interface PixelBuffer {
	
	/**
	 * Fills the entire pixel array with the given color.
	 * @param color the color
	 */
	public void fill (int color);
	
	/**
	 * Returns the pixels.
	 * @return the pixels
	 */
	public int[] getPixels();
	
	/**
	 * Sets the pixel of the given index to the given color.
	 * @param index the pixel index
	 * @param color the color
	 */
	public void setPixel (int index, int color);
	
	/**
	 * Returns the color of the specified pixel.
	 * @param index the pixel index
	 * @return the color
	 */
	public int getPixel (int index);
	
	/**
	 * Fills the given range of the pixel array with the given color.
	 * 
	 * @param start the begin of the range (inclusive)
	 * @param end the end of the range (exclusive)
	 * @param color the color
	 */
	public void fill (int start, int end, int color);
	
}
