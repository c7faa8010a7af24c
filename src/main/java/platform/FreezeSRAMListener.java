/*
 * A menu action that toggles the freeze state of an inclusive SRAM address range. Each address is
 * set to !frozen, and nothing happens when there is no memory freezer.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FreezeSRAMListener implements ActionListener {
	final SystemMemoryEditorModel parent;
	private final int firstAddress;
	private final int lastAddress;
	private final boolean frozen;

	FreezeSRAMListener(final SystemMemoryEditorModel parent, final int firstAddress, final int lastAddress, final boolean frozen) {
		this.parent = parent;
		this.firstAddress = firstAddress;
		this.lastAddress = lastAddress;
		this.frozen = frozen;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final MemoryFreezer fr = Emulicious.getMemoryFreezer();
		if (fr == null) {
			return;
		}
		// Both ends are included: first 0 and last 3 make four calls.
		for (int i = this.firstAddress; i <= this.lastAddress; ++i) {
			fr.setMemoryFreezeSRAM(i, !this.frozen);
		}
	}
}
