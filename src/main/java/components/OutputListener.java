/*
 * Receives left and right output values with the cycles elapsed since the previous sample.
 */
package components;

public interface OutputListener {
    
    public void outputAvailable(int outputL, int outputR, int cyclesSinceLastSample);
    
}
