/*
 * Parsing the chain {2}DX,SC:U must name a pointer to unsigned char.
 */
package sdcc.cdb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeChainRecordTest {
	@Test
	void namesPointersIntoAMemorySpace() {
		assertEquals("unsigned char*", TypeChainRecord.from("{2}DX,SC:U").getName());
	}
}
