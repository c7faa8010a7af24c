/*
 * Loads a cartridge image by absolute path, unpatched, then replaces its mapper with
 * Ascii16Mapper.
 */
package msx;

import components.cartridge.MSXCartridge;

import java.io.File;
import java.io.IOException;

public class MSXDOS2 extends MSXCartridge {
	public MSXDOS2(File filename) throws IOException {
		super(filename.getAbsolutePath(), null);
		this.mapper = new Ascii16Mapper();
	}
}
