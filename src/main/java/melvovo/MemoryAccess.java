package melvovo;

import expressions.Token;

/**
 * "[[bank:]address modifiers]" as target of a set command. As in expressions, "!" and "?" before "]" give the size
 * (one of them 2 bytes, two of them 4 bytes), the first of them the byte order ("?" is big-endian), and a "^"
 * directly before "]" makes the access elevated (to the bank mapped at the address).
 */
public class MemoryAccess implements LValue {
	private final AddressExpression address;
	private final int size;
	private final boolean bigEndian;
	private final boolean elevated;
	
	public MemoryAccess (Token[] lvalueTokens, AddressExpression address) {
		this.address = address;
		int i = lvalueTokens.length - 1;
		// Tokens are read from the end: an optional "]", then "^", then the run of "!" and "?".
		if ("]".equals (lvalueTokens[i].getToken())) i--;
		elevated = "^".equals (lvalueTokens[i].getToken());
		if (elevated) i--;
		int modifiers = 0;
		// The loop has no lower bound, so a token other than "!" or "?" must come before the
		// modifiers.
		while ("!".equals (lvalueTokens[i].getToken()) || "?".equals (lvalueTokens[i].getToken())) {
			modifiers++;
			i--;
		}
		// One modifier gives 2 bytes and two give 4; without any it is a single byte.
		size = modifiers == 0 ? 1 : modifiers * 2;
		// i + 1 is the leftmost modifier. For "[addr?!]" the size is 4 and the access is
		// big-endian.
		bigEndian = modifiers > 0 && "?".equals (lvalueTokens[i + 1].getToken());
	}
	
	public AddressExpression getAddress () {
		return address;
	}
	
	public int getSize () {
		return size;
	}
	
	public boolean isBigEndian () {
		return bigEndian;
	}
	
	public boolean isElevated () {
		return elevated;
	}
}
