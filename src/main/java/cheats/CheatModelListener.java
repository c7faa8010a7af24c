/*
 * Receives the cheat model's add, remove and change events.
 */
package cheats;

public interface CheatModelListener {
	
	void cheatAdded(Cheat cheat);
	
	void cheatRemoved(int index);
	
	void cheatChanged(int index);

}
