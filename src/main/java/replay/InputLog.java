/*
 * End-of-log check shared by the Game Boy and MSX input logs.
 */
package replay;

public interface InputLog {
	
	boolean hasNext();
}
