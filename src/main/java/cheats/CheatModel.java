/*
 * Lists cheats by index, tracks which are active, edits them one field at a time and notifies
 * listeners. Editing calls may replace the cheat object, so callers should fetch it again through
 * getCheat.
 */
package cheats;

public interface CheatModel {
	
	int getCheatCount();
	
	Cheat getCheat(int index);
	
	boolean isActive(Cheat cheat);
	
	void setActive(Cheat cheat, boolean active);
	
	void addCheat(Cheat cheat);
	
	void removeCheat(int index);
	
	void setName(Cheat cheat, String name);
	
	void setAddress(Cheat cheat, int address);
	
	void setValue(Cheat cheat, int value);
	
	void setCompare(Cheat cheat, int compare);
	
	void setComparator(Cheat cheat, Cheat.Comparator comparator);
	
	void addCheatModelListener(CheatModelListener listener);
	
	void removeCheatModelListener(CheatModelListener listener);

}
