/*
 * Supplies the memory editor with what it shows about the running emulator by delegating to global
 * state: the system and cartridge from Emulicious, labels, colours and popup menus from Debugger,
 * data-type traces from MemoryTracer and code detection from Z80Disassembler. Its own logic is
 * small. Frozen memory is tinted cyan ahead of the debugger's colour. Popup menus gain a Freeze or
 * Unfreeze entry depending on whether any address in the selected range is frozen. The extra
 * memory views are chosen by the system's type. It keeps no fields, so each answer reflects the
 * current global state.
 */
package platform;

import common.MenuItem;

import disassembler.Z80Disassembler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JPopupMenu;

import platform.MemoryEditorModel.MemoryModel;
import platform.debugger.Debugger;

import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

class SystemMemoryEditorModel extends AbstractMemoryEditorModel {

	@Override
	public EmulatableSystem getSystem() {
		// Looked up on every call rather than cached in the model.
		return Emulicious.getEmulatedSystem();
	}
	
	@Override
	public int[] getROM() {
		// The ROM is fetched from the current cartridge on each call.
		return Emulicious.cartridge.getRom();
	}
	
	@Override
	public boolean canFollowRegister(int register) {
		
		// Registers the system reports as additional cannot be followed; every other register
		// number can.
		if (Emulicious.system.isAdditionalRegister(register)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isCode(int address) {
		return Z80Disassembler.isCode(address);
	}
	
	@Override
	public boolean hasLabel(int address) {
		return Debugger.getLabelProvider().hasLabel(address);
	}
	
	@Override
	public List<String> getLabels(int address) {
		return Debugger.getLabelProvider().getLabels(address);
	}
	
	@Override
	public boolean hasRAMlabel(int address) {
		// RAM and SRAM labels come from their own debugger label providers, separate from the one
		// that hasLabel and getLabels use for ROM.
		return Debugger.getLabelProviderRAM().hasLabel(address);
	}
	
	@Override
	public List<String> getRAMlabels(int address) {
		return Debugger.getLabelProviderRAM().getLabels(address);
	}
	
	@Override
	public boolean hasSRAMlabel(int address) {
		return Debugger.getLabelProviderSRAM().hasLabel(address);
	}
	
	@Override
	public List<String> getSRAMlabels(int address) {
		return Debugger.getLabelProviderSRAM().getLabels(address);
	}
	
	@Override
	public boolean hasVRAMlabel(int address) {
		// A VRAM label counts as present exactly when the lookup is non-null, so an empty list
		// still counts.
		return getVRAMlabels(address) != null;
	}
	
	@Override
	public List<String> getVRAMlabels(int address) {
		return Emulicious.getVRAMlabels(address);
	}
	
	@Override
	public Color getBackgroundROM(int address) {			
		return Debugger.getBackgroundROM(address);
	}

	@Override
	public Color getBackgroundRAM(int address) {			
		// A frozen address overrides the debugger's colour; with no memory freezer the check is
		// skipped and the debugger decides.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundRAM(address);
	}

	@Override
	public Color getBackgroundVRAM(int address) {			
		// Same cyan-for-frozen rule as RAM, using the freezer's VRAM check.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeVRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundVRAM(address);
	}

	@Override
	public Color getBackgroundSRAM(int address) {			
		// Same cyan-for-frozen rule, using the freezer's SRAM check.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeSRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundSRAM(address);
	}

	@Override
	public Color getBackgroundAdditionalMemoryModel(String modelName, int address) {			
		// Frozen locations are checked per model name, since each additional model has its own
		// address space.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeLocation(modelName, address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundAdditionalMemoryModel(modelName, address);
	}

	@Override
	public void showPopupMenuROM(int source, int target, Component parent, Point point) {
		Debugger.showPopupMenuROM(source, target, parent, point);
	}
	
	@Override
	public void showPopupMenuRAM(int source, int target, Component parent, Point point) {
		int memoryAddressRAM = source;
		// A negative source shows no menu at all.
		if (memoryAddressRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			boolean found = false;
			if (Emulicious.memoryFreezer != null) {
				// Scans source through target inclusive and stops at the first frozen address; for
				// source 0x10 and target 0x13 with only 0x12 frozen, it checks 0x10, 0x11 and 0x12
				// and ends with found true. A target below source skips the scan.
				int count = memoryAddressRAM;
				while (!found && count <= target) {
					found = Emulicious.memoryFreezer.isMemoryFreezeRAM(count);	
					count++;
				}
			}

			boolean value = found;
			
			// One frozen address is enough to offer Unfreeze for the whole range, and the listener
			// is given the same flag.
			MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
			popupMenu.add(menuItemFreeze);
			menuItemFreeze.addActionListener(new FreezeRAMListener(this, source, target, value));

			// The menu, already holding the freeze item, is handed to the debugger with the range
			// and position.
			Debugger.showPopupMenuRAM(popupMenu, memoryAddressRAM, target, parent, point);
		}		
	}

	@Override
	public void showPopupMenuVRAM(int source, int target, Component parent, Point point) {
		int memoryAddressVRAM = source;
		if (memoryAddressVRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();

			// The freeze entry is added only when getVRAMaddress() is negative; otherwise the
			// debugger receives an empty menu.
			if (Emulicious.system.getVRAMaddress() < 0) {
				boolean found = false;
				if (Emulicious.memoryFreezer != null) {
					int count = memoryAddressVRAM;
					while (!found && count <= target) {
						// Same inclusive scan as for RAM, stopping at the first frozen VRAM
						// address.
						found = Emulicious.memoryFreezer.isMemoryFreezeVRAM(count);	
						count++;
					}
				}
				
				boolean value = found;
				
				MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
				popupMenu.add(menuItemFreeze);
				menuItemFreeze.addActionListener(new FreezeVRAMListener(this, source, target, value));
			}

			Debugger.showPopupMenuVRAM(popupMenu, memoryAddressVRAM, target, parent, point);
		}
	}

	@Override
	public void showPopupMenuSRAM(int source, int target, Component parent, Point point) {
		int memoryAddressSRAM = source;
		if (memoryAddressSRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			boolean found = false;
			if (Emulicious.memoryFreezer != null) {
				int count = memoryAddressSRAM;
				while (!found && count <= target) {
					// Same inclusive scan as for RAM, stopping at the first frozen SRAM address.
					found = Emulicious.memoryFreezer.isMemoryFreezeSRAM(count);	
					count++;
				}
			}

			boolean value = found;
			
			MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
			popupMenu.add(menuItemFreeze);
			menuItemFreeze.addActionListener(new FreezeSRAMListener(this, source, target, value));

			Debugger.showPopupMenuSRAM(popupMenu, memoryAddressSRAM, target, parent, point);
		}	
	}
	
	@Override
	public void showPopupMenuAdditionalMemoryModel(String modelName, int source, int target, Component parent, Point point) {
		int memoryAddressAdditionalMemory = source;
		if (memoryAddressAdditionalMemory >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			// Only additional locations the system reports as memory-mapped get a freeze entry.
			if (Emulicious.system.isAdditionalMemoryLocationMemoryMapped(modelName)) {
				boolean found = false;
				if (Emulicious.memoryFreezer != null) {
					int count = memoryAddressAdditionalMemory;
					while (!found && count <= target) {
						found = Emulicious.memoryFreezer.isMemoryFreezeLocation(modelName, count);	
						count++;
					}
				}
				
				boolean value = found;
				
				MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
				popupMenu.add(menuItemFreeze);
				// Unlike the RAM, VRAM and SRAM listeners, this one also receives the model name.
				menuItemFreeze.addActionListener(new FreezeMemoryListener(this, source, target, modelName, value));
			}

			Debugger.showPopupMenuMemoryLocation(popupMenu, modelName, memoryAddressAdditionalMemory, target, parent, point);
		}	
	}
	
	// Memory trace info
	@Override
	public boolean hasDataType(int address) {
		// These trace queries forward to MemoryTracer's static methods, so every instance gives
		// the same answers.
		return MemoryTracer.hasDataType(address);
	}

	@Override
	public boolean isRAMcode(int address) {
		// Any non-negative RAM-code address from the disassembler counts as code; a negative
		// result means none.
		if (Z80Disassembler.getRAMcodeAddress(address) >= 0) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isTileData(int address) {
		return MemoryTracer.isTileData(address);
	}

	@Override
	public boolean isPaletteData(int address) {
		return MemoryTracer.isPaletteData(address);
	}

	@Override
	public boolean isTilemapData(int address) {
		return MemoryTracer.isTilemapData(address);
	}

	@Override
	public boolean isSpriteData(int address) {
		return MemoryTracer.isSpriteData(address);
	}

	@Override
	public boolean isSoundData(int address) {
		return MemoryTracer.isSoundData(address);
	}

	@Override
	public boolean isTileDataInRAM(int address) {
		return MemoryTracer.isTileDataInRAM(address);
	}

	@Override
	public boolean isPaletteDataInRAM(int address) {
		return MemoryTracer.isPaletteDataInRAM(address);
	}

	@Override
	public boolean isTilemapDataInRAM(int address) {
		return MemoryTracer.isTilemapDataInRAM(address);
	}

	@Override
	public boolean isSpriteDataInRAM(int address) {
		return MemoryTracer.isSpriteDataInRAM(address);
	}

	@Override
	public boolean isSoundDataInRAM(int address) {
		return MemoryTracer.isSoundDataInRAM(address);
	}

	@Override
	public boolean isTileDataInSRAM(int address) {
		return MemoryTracer.isTileDataInSRAM(address);
	}

	@Override
	public boolean isPaletteDataInSRAM(int address) {
		return MemoryTracer.isPaletteDataInSRAM(address);
	}

	@Override
	public boolean isTilemapDataInSRAM(int address) {
		return MemoryTracer.isTilemapDataInSRAM(address);
	}

	@Override
	public boolean isSpriteDataInSRAM(int address) {
		return MemoryTracer.isSpriteDataInSRAM(address);
	}

	@Override
	public boolean isSoundDataInSRAM(int address) {
		return MemoryTracer.isSoundDataInSRAM(address);
	}

	@Override
	public String traceToString(long trace) {
		// The SMS register models call this from getSource to format their traces.
		return MemoryTracer.traceToString(trace);
	}

	@Override
	public String sourceToString(long source) {
		return MemoryTracer.sourceToString(source);
	}
	
	@Override
	public long getRAMsource(int address) {
		return MemoryTracer.getRAMsource(address);
	}
	
	@Override
	public long getSRAMsource(int address) {
		return MemoryTracer.getSRAMsource(address);
	}
	
	@Override
	public long getVRAMsource(int address) {
		return MemoryTracer.getVRAMsource(address);
	}
	
	@Override
	public long getColorSource(int address) {
		return MemoryTracer.getColorSource(address);
	}
		
	/**
	 * Extra memory views per system, named and ordered as the system's additional memory
	 * locations. Other systems get an empty array, never null.
	 */
	@Override
	public MemoryModel[] getAdditionalMemoryModels() {
		
		EmulatableSystem system = getSystem();
		// MSX gets VDP register, PSG and FM register views, in that order.
		if (system instanceof MSX) {
			MSX msx = (MSX) system;
			return new MemoryModel[] {
					new MSXVDPRegistersMemoryModel(this, msx), new MSXPSGMemoryModel(this, msx), new MSXFMRegistersMemoryModel(this, msx)
			};
		}
		
		if (system instanceof MasterSystem) {
			MasterSystem sms = (MasterSystem) system;
			// The FM view is only added when the system has FM.
			if (sms.hasFM()) {
				// Each call builds new view objects; the SMS views read their state objects in
				// their constructors.
				return new MemoryModel[] {
						new SMSVDPRegistersMemoryModel(this, sms), new SMSPSGMemoryModel(this, sms), new SMSFMRegistersMemoryModel(this, sms)
				};
			}
			// Without FM, only the VDP and PSG views are returned.
			return new MemoryModel[] { new SMSVDPRegistersMemoryModel(this, sms), new SMSPSGMemoryModel(this, sms) };
		}
		
		if (system instanceof GameBoy) {
			GameBoy gameBoy = (GameBoy) system;
			// Game Boy gets HRAM, OAM and I/O register views.
			return new MemoryModel[] {
					new GBHRAMMemoryModel(this, gameBoy), new GBOAMMemoryModel(this, gameBoy), new GBIORegistersMemoryModel(this, gameBoy)
			};
		}
		
		// Any other system gets an empty array.
		return new MemoryModel[0];
	}
}
