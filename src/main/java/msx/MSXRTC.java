/*
 * Emulates a clock chip with a register-select port at address 0 and a data port at address 1,
 * masking written values to four bits. Register 13 holds the mode; its low two bits choose one of
 * three stored blocks or, at 0, the host clock read as decimal digits.
 */
package msx;

import java.util.Calendar;

public class MSXRTC {
	private int[][] blocks = new int[13][3];
	private int reg;
	private int regMode;
	public void writeByte(int address, int data) {
		data &= 0x0F;
		if (address == 0x00) {
			// set block
			reg = data;
		} else {
			// write data to register
			if (reg == 13) {
				regMode = data;
			} else if (reg < 13){
				// In mode 0, writes to registers 0-12 are discarded.
				int m = regMode & 0x03;
				if (m != 0) { // 1-3
					// register file
					blocks[reg][m-1] = data;
				} else {
					// ROM, do nothing
				}
			}
		}
	}
	public int readByte(int address) {
		if (address == 0x01) {
			// read data from register
			if (reg == 13) {
				return regMode;
			} else if (reg < 13) {
				int m = regMode & 0x03;
				if (m != 0) { // 1-3
					// reg is below 13 here, within the block table.
					return blocks[reg][m-1];
				} else {
					Calendar c = Calendar.getInstance();
					switch (reg) {
					// Each value is split into digits; 47 seconds read 7 from register 0 and 4
					// from register 1.
					case 0: return c.get(Calendar.SECOND)%10;
					case 1: return c.get(Calendar.SECOND)/10;
					case 2: return c.get(Calendar.MINUTE)%10;
					case 3: return c.get(Calendar.MINUTE)/10;
					case 4: return c.get(Calendar.HOUR_OF_DAY)%10;
					case 5: return c.get(Calendar.HOUR_OF_DAY)/10;
					case 6: return c.get(Calendar.DAY_OF_WEEK);
					case 7: return c.get(Calendar.DAY_OF_MONTH)%10;
					case 8: return c.get(Calendar.DAY_OF_MONTH)/10;
					case 9: return (c.get(Calendar.MONTH)+1)%10;
					case  10: return (c.get(Calendar.MONTH)+1)/10;
					case 11: return (c.get(Calendar.YEAR)-1980)%10;
					case 12: return (c.get(Calendar.YEAR)-1980)/10;
					}
				}
			}
		}
		// Other addresses and registers 14-15 read 0x0F.
		return 0x0F;
	}
}
