/*
 * Adapts the emulator's global state to the memory editor by forwarding queries to static helpers
 * on Emulicious, Debugger, Z80Disassembler and MemoryTracer. Those queries cover the current
 * system, the ROM, labels, background colors, memory-trace kinds and trace sources. For RAM, VRAM,
 * SRAM and named models, the background color and the popup menu add a memory-freeze check on top
 * of the debugger's own result. A frozen address is shown cyan, and the popup offers to freeze or
 * unfreeze the selected range. getAdditionalMemoryModels builds a fresh set of extra memory views
 * for the running system, each reading and writing through that system's debug accessors.
 */
package platform;

import common.MenuItem;

import components.sound.SN76489;

import disassembler.Z80Disassembler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPopupMenu;

import platform.MemoryEditorModel.MemoryModel;
import platform.debugger.Debugger;

import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/**
 * Holds no state of its own; every answer is read from static fields at call time, so results
 * follow whichever system and cartridge are loaded at that moment.
 */
class EmuliciousMemoryEditorModel extends AbstractMemoryEditorModel {

	@Override
	public EmulatableSystem getSystem() {
		return Emulicious.getEmulatedSystem();
	}
	
	@Override
	public int[] getROM() {
		return Emulicious.cartridge.getRom();
	}
	
	@Override
	public boolean canFollowRegister(int register) {
		
		// Registers the system reports as additional cannot be followed; all other registers can.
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
		// Derived from the label list rather than a separate lookup, so a null list means no label
		// and any non-null list, even an empty one, counts as labelled.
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
		// The freeze check comes first, so a frozen byte is shown cyan whatever color the debugger
		// would pick; with no freezer present the debugger color is used directly.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundRAM(address);
	}

	@Override
	public Color getBackgroundVRAM(int address) {			
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeVRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundVRAM(address);
	}

	@Override
	public Color getBackgroundSRAM(int address) {			
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeSRAM(address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundSRAM(address);
	}

	@Override
	public Color getBackgroundAdditionalMemoryModel(String modelName, int address) {			
		// Same override as for RAM, but keyed by model name as well, so each named model keeps its
		// own frozen addresses.
		if (Emulicious.memoryFreezer != null && Emulicious.memoryFreezer.isMemoryFreezeLocation(modelName, address)) {
			return Color.CYAN;
		}
		
		return Debugger.getBackgroundAdditionalMemoryModel(modelName, address);
	}

	@Override
	public void showPopupMenuROM(int source, int target, Component parent, Point point) {
		Debugger.showPopupMenuROM(source, target, parent, point);
	}
	
	/**
	 * Builds a popup for the inclusive range source..target and hands it to the debugger, which
	 * shows it together with its own entries; a negative source shows no menu at all.
	 */
	@Override
	public void showPopupMenuRAM(int source, int target, Component parent, Point point) {
		int memoryAddressRAM = source;
		if (memoryAddressRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			// Stops at the first frozen address, so one frozen byte anywhere in the range turns
			// the item into Unfreeze, which then removes freezes for the whole range. Example: for
			// range 0x10..0x13 with only 0x12 frozen, the item reads Unfreeze Value.
			boolean found = false;
			if (Emulicious.memoryFreezer != null) {
				int count = memoryAddressRAM;
				while (!found && count <= target) {
					found = Emulicious.memoryFreezer.isMemoryFreezeRAM(count);	
					count++;
				}
			}

			// Copied into an effectively final local so the listener can capture it; the choice is
			// fixed when the menu is built, not when the item is clicked.
			boolean value = found;
			
			MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
			popupMenu.add(menuItemFreeze);
			menuItemFreeze.addActionListener(new ActionListener() {			
				@Override
				public void actionPerformed(ActionEvent e) {
					// Rechecked at click time; with no freezer the item still appears, labelled
					// Freeze Value, but clicking it does nothing.
					if (Emulicious.memoryFreezer != null) {
						if (value) {
							Emulicious.removeMemoryFreezesRAM(source, target);
						} else {
							Emulicious.addMemoryFreezesRAM(source, target);
						}
					}
				}
			});

			Debugger.showPopupMenuRAM(popupMenu, memoryAddressRAM, target, parent, point);
		}		
	}

	@Override
	public void showPopupMenuVRAM(int source, int target, Component parent, Point point) {
		int memoryAddressVRAM = source;
		if (memoryAddressVRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();

			// The freeze item is only offered when the system's VRAM address is negative;
			// otherwise the debugger's menu is shown without it.
			if (Emulicious.system.getVRAMaddress() < 0) {
				boolean found = false;
				if (Emulicious.memoryFreezer != null) {
					int count = memoryAddressVRAM;
					while (!found && count <= target) {
						found = Emulicious.memoryFreezer.isMemoryFreezeVRAM(count);	
						count++;
					}
				}
				
				boolean value = found;
				
				MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
				popupMenu.add(menuItemFreeze);
				menuItemFreeze.addActionListener(new ActionListener() {			
					@Override
					public void actionPerformed(ActionEvent e) {
						if (Emulicious.memoryFreezer != null) {
							if (value) {
								Emulicious.removeMemoryFreezesVRAM(source, target);
							} else {
								Emulicious.addMemoryFreezesVRAM(source, target);
							}
						}
					}
				});
			}

			Debugger.showPopupMenuVRAM(popupMenu, memoryAddressVRAM, target, parent, point);
		}
	}

	@Override
	public void showPopupMenuSRAM(int source, int target, Component parent, Point point) {
		int memoryAddressSRAM = source;
		if (memoryAddressSRAM >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			// Same first-match scan as for RAM, checked against the SRAM freeze table.
			boolean found = false;
			if (Emulicious.memoryFreezer != null) {
				int count = memoryAddressSRAM;
				while (!found && count <= target) {
					found = Emulicious.memoryFreezer.isMemoryFreezeSRAM(count);	
					count++;
				}
			}

			boolean value = found;
			
			MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
			popupMenu.add(menuItemFreeze);
			menuItemFreeze.addActionListener(new ActionListener() {			
				@Override
				public void actionPerformed(ActionEvent e) {
					if (Emulicious.memoryFreezer != null) {
						if (value) {
							Emulicious.removeMemoryFreezesSRAM(source, target);
						} else {
							Emulicious.addMemoryFreezesSRAM(source, target);
						}
					}
				}
			});

			Debugger.showPopupMenuSRAM(popupMenu, memoryAddressSRAM, target, parent, point);
		}	
	}
	
	@Override
	public void showPopupMenuAdditionalMemoryModel(String modelName, int source, int target, Component parent, Point point) {
		int memoryAddressAdditionalMemory = source;
		if (memoryAddressAdditionalMemory >= 0) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			// The freeze item is only offered for models that the system reports as memory mapped.
			if (Emulicious.system.isAdditionalMemoryLocationMemoryMapped(modelName)) {
				boolean found = false;
				if (Emulicious.memoryFreezer != null) {
					int count = memoryAddressAdditionalMemory;
					while (!found && count <= target) {
						// Lookups use the model name plus the address, the same key pair the add
						// and remove calls below receive.
						found = Emulicious.memoryFreezer.isMemoryFreezeLocation(modelName, count);	
						count++;
					}
				}
				
				boolean value = found;
				
				MenuItem menuItemFreeze = new MenuItem(value ? "Unfreeze Value" : "Freeze Value");
				popupMenu.add(menuItemFreeze);
				menuItemFreeze.addActionListener(new ActionListener() {			
					@Override
					public void actionPerformed(ActionEvent e) {
						if (Emulicious.memoryFreezer != null) {
							if (value) {
								Emulicious.removeMemoryFreezesLocation(modelName, source, target);
							} else {
								Emulicious.addMemoryFreezesLocation(modelName, source, target);
							}
						}
					}
				});
			}

			Debugger.showPopupMenuMemoryLocation(popupMenu, modelName, memoryAddressAdditionalMemory, target, parent, point);
		}	
	}
	
	// Memory trace info
	@Override
	public boolean hasDataType(int address) {
		return MemoryTracer.hasDataType(address);
	}

	@Override
	public boolean isRAMcode(int address) {
		// A non-negative result from the disassembler's RAM-code mapping marks the address as code
		// in RAM; a negative result means there is none.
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
	 * Returns a new array of new view objects on each call. The set depends on the runtime type of
	 * the current system, and any other system gets an empty array.
	 */
	@Override
	public MemoryModel[] getAdditionalMemoryModels() {
		
		EmulatableSystem system = getSystem();
		if (system instanceof MSX) {
			return new MemoryModel[] {
					new MemoryModel() {			
						@Override
						public String getName() {
							return "Current Slot";
						}						
						@Override
						public int length() {
							return 65536;
						}						
						@Override
						public int readByte(int address) {
							// Goes through the processor's byte access, so the view shows whatever
							// the current slot mapping exposes at each of the 64 KiB CPU
							// addresses, and writes land there too.
							return ((MSX) system).getState().getProcessor().getByte(address);
						}						
						@Override
						public void writeByte(int address, int data) {
							((MSX) system).getState().getProcessor().putByte(address, data);
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							// Source text comes from the processor's record of the last read at
							// this address.
							return sourceToString(((MSX) system).getState().getProcessor().getLastReadSource(address));									
						}						
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},
					
					new MemoryModel() {			
						@Override
						public String getName() {
							return "Super SRAM";
						}						
						@Override
						public int length() {
							// Sixteen 64 KiB blocks, 1 MiB in all; writes to this view are
							// ignored.
							return 65536 * 16;
						}						
						@Override
						public int readByte(int address) {
							return ((MSX) system).getState().getExpansionBoard().getSuperSRAM(address);
						}						
						@Override
						public void writeByte(int address, int data) {
							// Read-only view
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return "";									
						}						
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},		
					
					new MemoryModel() {			
						@Override
						public String getName() {
							return "SCC+ RAM";
						}						
						@Override
						public int length() {
							// Same 1 MiB size as the Super SRAM view, and likewise read only.
							return 65536 * 16;
						}						
						@Override
						public int readByte(int address) {
							return ((MSX) system).getState().getExpansionBoard().getSccPlusRAM(address);
						}						
						@Override
						public void writeByte(int address, int data) {
							// Read-only view
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return "";									
						}						
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},		
					};
		}
		
		if (system instanceof MasterSystem) {
			// Final local so the anonymous models below can call the system's own accessors
			// without casting on every access.
			final MasterSystem sms = (MasterSystem) system;
			
			MemoryModel[] memoryModels = new MemoryModel[] {
					new MemoryModel() {			
						@Override
						public String getName() {
							return "System RAM";
						}						
						@Override
						public int length() {
							return 1024 * 8;
						}						
						@Override
						public int readByte(int address) {
							// One named system masks addresses to 4 KiB (address & 0x0fff) and all
							// others to 8 KiB, so higher addresses wrap. Example: 0x1005 reads
							// 0x0005 on the former and 0x1005 on the latter.
							if (sms.getName().equals("Othello Multivision")) {
								return sms.debugReadByteRAM(address & 0x0fff);
							}
							
							return sms.debugReadByteRAM(address & 8191);				
						}						
						@Override
						public void writeByte(int address, int data) {
							if (sms.getName().equals("Othello Multivision")) {
								sms.debugWriteByteRAM(address & 0x0fff, data);
							}
							
							sms.debugWriteByteRAM(address & 8191, data);
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return traceToString(SMSMemoryTracer.getRAMsource(address));									
						}						
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},
					
					new MemoryModel() {
						
						// The PSG state object is fetched once, when this view is built, and then
						// read on every access.
						private final SN76489.State state = sms.getState().getPSGstate();
						
						@Override
						public String getName() {
							return "PSG";
						}						
						@Override
						public int length() {
							return 11;
						}						
						@Override
						public int readByte(int address) {

							// Each channel takes three bytes: offset 0 is the low tone nibble, 1
							// the tone shifted right by 4, and 2 the volume. Channels 0 to 2 use
							// addresses 0 to 8, and channel 3 only 9 and 10, hence length 11.
							// Example: address 7 is channel 2, offset 1, and yields tone >> 4.
							int channel = address / 3;
							
							// Noise channel
							if (channel == 3) {
								// For the noise channel, offset 0 (address 9) is the noise
								// register and address 10 its volume.
								if ((address % 3) == 0) {
									return state.getRegNoise();
								} else {
									return state.getRegVolume(channel);
								}
							}
							
							// Volume
							if ((address % 3) == 2) {
								return state.getRegVolume(channel);
							}
							
							// High value
							if ((address % 3) == 1) {
								return (state.getRegTone(channel) >> 4);
							}

							// Low value
							return (state.getRegTone(channel) & 15);
						}						
						@Override
						public void writeByte(int address, int data) {
							// The register index is channel * 2 for tone or noise and channel * 2
							// + 1 for volume. For example, channel 1 volume goes to register 3,
							// address 9 to register 6 and address 10 to register 7.
							int channel = address / 3;
							
							// Noise channel: noise register or volume register
							if (channel == 3) {								
								sms.setPsgReg(channel << 1 | address % 3, data);							
								return;
							}
							
							// Volume register of the channel
							if (address % 3 == 2) {
								sms.setPsgReg(channel << 1 | 1, data);
								return;
							}							
							
							// Frequency: combine the written nibble with the other one
							int regOffset = address % 3;
							// regOffset ^ 1 picks the other half of the same channel's tone, so a
							// write keeps the nibbles it does not touch. Example: with tone 0x1A3,
							// writing 7 at address 0 reads 0x1A from address 1 and sets 0x1A7;
							// writing 5 at address 1 reads 3 from address 0 and sets 0x053.
							int current = readByte(channel * 3 + (regOffset ^ 1));
							
							if (regOffset == 0) {
								sms.setPsgReg(channel << 1, current << 4 | (data & 15));
							} else {
								sms.setPsgReg(channel << 1, (data << 4) | (current & 15));
							}
						}					
						@Override
						public boolean hasLabel(int address) {
							// Only low-tone and volume offsets carry labels; address 10 is listed
							// on its own because 10 % 3 is 1.
							if (address % 3 == 0 || address % 3 == 2 || address == 10) {
								return true;
							}
							
							return false;
						}					
						@Override
						public List<String> getLabels(int address) {
							if (!hasLabel(address)) {
								return null;
							}
							
							int channel = address / 3;
							
							if (channel == 3) {
								// Address 9 is odd and gets the noise label; address 10 is even
								// and gets the volume label.
								return Arrays.asList(new String[] {(address & 1) != 0 ? "Noise Channel" : "Noise Channel Volume"});
							}
							
							// Channels are numbered from one, so address 5 is labelled Square Wave
							// Channel 2 Volume.
							return Arrays.asList(new String[] {"Square Wave Channel " + (channel + 1) + ( (address % 3) == 2 ? " Volume" : " Frequency" )});
						}				
						@Override
						public boolean isInitialized(int address) {
							return true;
						}					
						@Override
						public String getSource(int address) {
							return traceToString(SMSMemoryTracer.getPSGsource(address));									
						}						
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},		
					};
						
			// The FM view is appended only for systems with FM, growing the array by one slot.
			if (sms.hasFM()) {
				memoryModels = Arrays.copyOf(memoryModels, memoryModels.length + 1);
				memoryModels[memoryModels.length - 1] = new MemoryModel() {
							
							@Override
							public String getName() {
								return "FM Sound (with patches)";
							}						
							@Override
							public int length() {
								return 32768;
							}						
							@Override
							public int readByte(int address) {
								// Addresses below 30720 map to FM registers; the top 2048 of the
								// 32768 bytes hold patch data.
								if (address < 30720) {
									return sms.getState().getFMstate().getReg(address);
								}
								
								return sms.getFMpatchByte(address);
							}						
							@Override
							public void writeByte(int address, int data) {
								if (address < 30720) {
									sms.setFMreg(address, data);
									return;
								}
								
								// Patch writes are rebased onto the system's patch area, which
								// starts 16 bytes per patch below 65536, or below 16384 for the
								// one named system. Example: 8 patches give 65536 - 128 = 65408,
								// so view address 30720 writes patch byte 65408.
								int firstPatch = 0;
								
								// Try to calculate the first patch address
								if (!sms.getName().equals("Othello Multivision")) {
									firstPatch = 65536 - (sms.getCmsPatchCount() * 16);
								} else if (sms.hasFM()) {
									firstPatch = 16384 - (sms.getCmsPatchCount() * 16);
								}
								
								sms.setFMpatch(address - 30720 + firstPatch, data);
							}					
							@Override
							public boolean hasLabel(int address) {
								if (address >= 30720) {
									return true;
								}
								
								return false;
							}					
							@Override
							public List<String> getLabels(int address) {
								if (!hasLabel(address)) {
									return null;
								}
								
								return Arrays.asList(new String[] {"FM Patch Data"});										
							}				
							@Override
							public boolean isInitialized(int address) {
								return true;
							}					
							@Override
							public String getSource(int address) {
								return "";									
							}						
							@Override
							public String addressToString(int address) {
								return String.format("%X", address);
							}
						};
			}
			
			return memoryModels;
		}
		
		if (system instanceof GameBoy) {
			GameBoy gameBoy = (GameBoy) system;
			return new MemoryModel[] {
					new MemoryModel() {			
						@Override
						public String getName() {
							return "RAM";
						}						
						@Override
						public int length() {
							return 1024 * 32;
						}						
						@Override
						public int readByte(int address) {
							// For the two named models, the view shows one 4 KiB bank chosen by
							// the low three bits of the byte at 0xff70, with 0 treated as bank 1,
							// and each address reads within that bank by its low 12 bits. Example:
							// bank bits 5 and address 0x2010 read 0x5010.
							if (gameBoy.getName().equals("Super Game Boy") || gameBoy.getName().equals("Game Boy Color")) {
								int bank = (gameBoy.readRAMbyteGBCdirectly(0xff70) & 7);
								if (bank == 0) {
									bank = 1;
								}

								return gameBoy.readRAMbyteGBCdirectly(4096 * bank + (address & 4095));
							}
							
							// For other models, 8192 * (address >> 13) + (address & 8191) equals
							// the address itself for non-negative input, so this is a direct read.
							return gameBoy.readRAMbyteGBCdirectly(8192 * (address >> 13) + (address & 8191));				
						}						
						@Override
						public void writeByte(int address, int data) {
							gameBoy.debugWriteByteRAM(address, data);
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return traceToString(GameBoyMemoryTracer.getRAMsource(gameBoy, address));									
						}				
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},		
					
					new MemoryModel() {			
						@Override
						public String getName() {
							return "VRAM";
						}						
						@Override
						public int length() {
							return 16 * 1024;
						}						
						@Override
						public int readByte(int address) {
					    	// The 16 KiB view reads through the GBC VRAM accessor; writes are
					    	// ignored.
					    	return gameBoy.readVRAMbyteGBC(address);		
						}						
						@Override
						public void writeByte(int address, int data) {
							// Read-only view
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return traceToString(GameBoyMemoryTracer.getVRAMsource(gameBoy, address));
						}		
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},
																
					new MemoryModel() {			
						@Override
						public String getName() {
							return "OAM";
						}						
						@Override
						public int length() {
							return 160;
						}						
						@Override
						public int readByte(int address) {
							// Masked to 0..255 whatever the accessor returns, so the editor always
							// gets an unsigned byte.
							return gameBoy.debugReadByteOAM(address) & 255;							
						}						
						@Override
						public void writeByte(int address, int data) {
							// Read-only view
						}					
						@Override
						public boolean isInitialized(int address) {
							return true;
						}						
						@Override
						public String getSource(int address) {
							return traceToString(GameBoyMemoryTracer.getOAMsource(gameBoy, address));
						}		
						@Override
						public String addressToString(int address) {
							return String.format("%X", address);
						}
					},
			};
		}
		
		return new MemoryModel[0];
	}
}
