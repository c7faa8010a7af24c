package melvovo;

import disassembler.Symbols;

/** A symbol defined by "@sym" or "@local". */
class Symbol extends Symbols.Symbol {
	Symbol (String label, int bank, int address) {
		// Bank and address come first in the superclass constructor; no fourth value is given.
		super (bank, address, label, null);
	}
}
