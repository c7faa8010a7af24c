/*
 * A menu action that toggles the freeze state of an inclusive RAM address range. Each address is
 * set to !frozen, and nothing happens when there is no memory freezer.
 */
package platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FreezeRAMListener implements ActionListener {
	final SystemMemoryEditorModel parent;
	private final int firstAddress;
	private final int lastAddress;
	private final boolean frozen;

	FreezeRAMListener(final SystemMemoryEditorModel parent, final int firstAddress, final int lastAddress, final boolean frozen) {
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
		// Both ends are included, so first and last equal to the same address make one call.
		for (int i = this.firstAddress; i <= this.lastAddress; ++i) {
			fr.setMemoryFreezeRAM(i, !this.frozen);
		}
	}
}
