/*
 * Keeps cheats in an ordered list and tells registered listeners of each addition, removal or
 * change by list index. Cheats are never modified in place: each setter builds a new cheat that
 * copies every field but one, stores it at the old cheat's index, and moves the active state from
 * the old object to the new one. Whether a cheat is active is left to subclasses through isActive
 * and setActive. After any setter, callers must fetch the replacement with getCheat, since the
 * reference they passed in is no longer in the list.
 */
package cheats;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListCheatModel implements CheatModel {
	
	/**
	 * Position in this list is the index reported to listeners and used by getCheat and
	 * removeCheat.
	 */
	private final List<Cheat> cheats;
	/**
	 * Kept free of duplicates by addCheatModelListener, so each listener is notified once per
	 * event.
	 */
	private final List<CheatModelListener> listeners;
	
	public AbstractListCheatModel() {
		cheats = new ArrayList<Cheat>();
		listeners = new ArrayList<CheatModelListener>();
	}

	@Override
	public int getCheatCount() {
		return cheats.size();
	}

	@Override
	public Cheat getCheat(int index) {
		return cheats.get(index);
	}

	@Override
	public void addCheat(Cheat cheat) {
		cheats.add(cheat);
		fireCheatAdded(cheat);
	}

	@Override
	public void removeCheat(int index) {
		// The cheat is deactivated after leaving the list, and listeners receive only its former
		// index.
		Cheat cheat = cheats.remove(index);
		setActive(cheat, false);
		fireCheatRemoved(index);
	}
	
	@Override
	public void setName(Cheat cheat, String name) {
		// indexOf relies on equals; the cheats built here do not override it, so the exact object
		// held in the list must be passed. An unknown cheat gives -1 and makes the set call throw
		// IndexOutOfBoundsException.
		int index = cheats.indexOf(cheat);
		Cheat newCheat = createCheat(cheat.getAddress(), cheat.getValue(), cheat.getCompare(), cheat.getDomain(), name, cheat.getSize(), cheat.getDisplayType(), cheat.isBigEndian(), cheat.getComparator());
		cheats.set(index, newCheat);
		// The old object is switched off and the new one on, so that state held for the old
		// reference does not keep applying it.
		if (isActive(cheat)) {
			setActive(cheat, false);
			setActive(newCheat, true);
		}
		// Listeners are told after the replacement and the active swap, so they see the new cheat
		// and its final state.
		fireCheatChanged(index);
	}

	@Override
	public void setAddress(Cheat cheat, int address) {
		int index = cheats.indexOf(cheat);
		// Same replace-and-reactivate sequence as setName, changing only the address.
		Cheat newCheat = createCheat(address, cheat.getValue(), cheat.getCompare(), cheat.getDomain(), cheat.getName(), cheat.getSize(), cheat.getDisplayType(), cheat.isBigEndian(), cheat.getComparator());
		cheats.set(index, newCheat);
		if (isActive(cheat)) {
			setActive(cheat, false);
			setActive(newCheat, true);
		}
		fireCheatChanged(index);
	}

	@Override
	public void setValue(Cheat cheat, int value) {
		int index = cheats.indexOf(cheat);
		// Same sequence, changing only the value.
		Cheat newCheat = createCheat(cheat.getAddress(), value, cheat.getCompare(), cheat.getDomain(), cheat.getName(), cheat.getSize(), cheat.getDisplayType(), cheat.isBigEndian(), cheat.getComparator());
		cheats.set(index, newCheat);
		if (isActive(cheat)) {
			setActive(cheat, false);
			setActive(newCheat, true);
		}
		fireCheatChanged(index);
	}

	@Override
	public void setCompare(Cheat cheat, int compare) {
		int index = cheats.indexOf(cheat);
		// Same sequence, changing only the compare value.
		Cheat newCheat = createCheat(cheat.getAddress(), cheat.getValue(), compare, cheat.getDomain(), cheat.getName(), cheat.getSize(), cheat.getDisplayType(), cheat.isBigEndian(), cheat.getComparator());
		cheats.set(index, newCheat);
		if (isActive(cheat)) {
			setActive(cheat, false);
			setActive(newCheat, true);
		}
		fireCheatChanged(index);
	}

	@Override
	public void setComparator(Cheat cheat, Cheat.Comparator comparator) {
		int index = cheats.indexOf(cheat);
		// Same sequence, changing only the comparator.
		Cheat newCheat = createCheat(cheat.getAddress(), cheat.getValue(), cheat.getCompare(), cheat.getDomain(), cheat.getName(), cheat.getSize(), cheat.getDisplayType(), cheat.isBigEndian(), comparator);
		cheats.set(index, newCheat);
		if (isActive(cheat)) {
			setActive(cheat, false);
			setActive(newCheat, true);
		}
		fireCheatChanged(index);
	}
	
	/**
	 * Returns an anonymous Cheat that holds the given fields and has no active flag of its own, so
	 * a replaced cheat's active state survives only through setActive.
	 */
	private static Cheat createCheat(int address, int value, int compare, String domain, String name, int size, String displayType, boolean bigEndian, Cheat.Comparator comparator) {
		return new Cheat() {

			@Override
			public boolean isBigEndian() {
				return bigEndian;
			}

			@Override
			public int getValue() {
				return value;
			}

			@Override
			public int getSize() {
				return size;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getDomain() {
				return domain;
			}

			@Override
			public String getDisplayType() {
				return displayType;
			}

			@Override
			public int getCompare() {
				return compare;
			}

			@Override
			public Comparator getComparator() {
				return comparator;
			}

			@Override
			public int getAddress() {
				return address;
			}};
	}

	protected final void fireCheatAdded(Cheat cheat) {
		for (CheatModelListener l : listeners)
			l.cheatAdded(cheat);
	}
	
	protected final void fireCheatRemoved(int index) {
		for (CheatModelListener l : listeners)
			l.cheatRemoved(index);
	}

	protected final void fireCheatChanged(int index) {
		for (CheatModelListener l : listeners)
			l.cheatChanged(index);
	}

	@Override
	public void addCheatModelListener(CheatModelListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeCheatModelListener(CheatModelListener listener) {
		listeners.remove(listener);
	}

}
