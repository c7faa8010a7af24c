package platform;

import system.MasterSystem;

/**
 * Memory-editor view of the PSG: the view of the MSX's tone generator (MSXPSGMemoryModel) on
 * the Master System's PSG. Each tone channel takes three editor bytes (tone low nibble, tone high
 * bits, volume) and the noise channel takes two (noise register, volume), for 11 in all.
 */
class SMSPSGMemoryModel extends MSXPSGMemoryModel {
	private final MasterSystem sms;
	SMSPSGMemoryModel(final SystemMemoryEditorModel parent, final MasterSystem sms) {
		// The state object is fetched once here and reused by every read.
		super(parent, sms.getState().getPSGstate());
		this.sms = sms;
	}

	@Override
	void setReg(final int reg, final int value) {
		// Editor writes reach the Master System itself, so they act like real PSG register writes;
		// reads still use the saved state.
		this.sms.setPsgReg(reg, value);
	}

	@Override
	public String getSource(final int address) {
		// The source is taken from the Master System tracer, not the MSX one.
		return this.parent.traceToString(SMSMemoryTracer.getPSGsource(address));
	}
}
