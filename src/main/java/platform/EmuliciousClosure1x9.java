package platform;

import components.sound.SN76489;

import java.util.Arrays;
import java.util.List;

import system.MasterSystem;

/**
 * Memory-editor view of the PSG. Each tone channel takes three editor bytes (tone low nibble, tone
 * high bits, volume) and the noise channel takes two (noise register, volume), for 11 in all.
 */
class EmuliciousClosure1x9 implements MemoryEditorModel.MemoryModel {
	final Emulicious$1 parent;
	private final MasterSystem sms;
	private final SN76489.State state;
	EmuliciousClosure1x9(final Emulicious$1 parent, final MasterSystem sms) {
		this.parent = parent;
		this.sms = sms;
		// The state object is fetched once here and reused by every read.
		this.state = this.sms.getState().getPSGstate();
	}

	@Override
	public String getName() {
		return "PSG";
	}

	@Override
	public int length() {
		return 11;
	}

	@Override
	public int readByte(final int address) {
		// Example: address 4 gives channel 1 with offset 1, the high bits of that channel's tone.
		final int channel = address / 3;
		if (channel == 3) {
			if ((address % 3) == 0) {
				return this.state.getRegNoise();
			}
			return this.state.getRegVolume(channel);
		}
		if ((address % 3) == 2) {
			return this.state.getRegVolume(channel);
		}
		if ((address % 3) == 1) {
			return this.state.getRegTone(channel) >> 4;
		}
		return this.state.getRegTone(channel) & 0xF;
	}

	@Override
	public void writeByte(final int address, final int value) {
		final int channel = address / 3;
		if (channel == 3) {
			// PSG register index is channel * 2 for tone/noise and channel * 2 + 1 for volume, so
			// address 9 maps to register 6 and address 10 to register 7.
			this.sms.setPsgReg((channel << 1) | (address % 3), value);
		} else if ((address % 3) == 2) {
			this.sms.setPsgReg((channel << 1) | 1, value);
		} else {
			final int offset = address % 3;
			// offset XOR 1 picks the other half of the same tone, so writing one half keeps the
			// other.
			final int current = readByte((channel * 3) + (offset ^ 1));
			if (offset == 0) {
				this.sms.setPsgReg(channel << 1, (current << 4) | (value & 0xF));
			} else {
				this.sms.setPsgReg(channel << 1, (value << 4) | (current & 0xF));
			}
		}
	}

	@Override
	public boolean hasLabel(final int address) {
		// Offsets 0 and 2 of each square channel carry labels, as do 9 (via offset 0) and 10.
		return (address % 3) == 0 || (address % 3) == 2 || address == 10;
	}

	@Override
	public List<String> getLabels(final int address) {
		if (!hasLabel(address)) {
			return null;
		}
		final int channel = address / 3;
		if (channel == 3) {
			return Arrays.asList(((address & 1) != 0) ? "Noise Channel" : "Noise Channel Volume");
		}
		return Arrays.asList("Square Wave Channel " + (channel + 1)
				+ ((address % 3 == 2) ? " Volume" : " Frequency"));
	}

	@Override
	public boolean isInitialized(final int address) {
		return true;
	}

	@Override
	public String getSource(final int address) {
		return this.parent.traceToString(SMSMemoryTracer.getPSGsource(address));
	}

	@Override
	public String addressToString(final int address) {
		return String.format("%X", address);
	}
}
