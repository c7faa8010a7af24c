package common;

import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * An implementation of {@link PixelBuffer} which works on a single integer array,
 * as obtained from {@link DataBufferInt#getData()}.
 * 
 */
public class IntPixelBuffer implements PixelBuffer {

	private final int[] pixels;
	
	public IntPixelBuffer (DataBufferInt dataBuffer) {
		// Keeps the buffer's own backing array, so writes here change the image's pixels directly.
		pixels=dataBuffer.getData();
	}
	
	@Override
	public void fill (int color) {
		Arrays.fill(pixels, color);
	}
	
	@Override
	public int[] getPixels() {
		// Returns the live array, not a copy.
		return pixels;
	}
	
	@Override
	public int getPixel (int index) {
		return pixels[index];
	}
	
	@Override
	public void setPixel (int index, int color) {
		pixels[index]=color;
	}
	
	@Override
	public void fill (int start, int end, int color) {
		Arrays.fill(pixels, start, end, color);
	}
	
}
