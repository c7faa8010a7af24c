package disassembler;

import assembler.rgbds.RGBDSMapFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdcc.CDBParser;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

import system.EmulatableSystem;

public class Symbols
{

	private static final Map<File, Boolean> rgbdsMapFiles = new HashMap<File, Boolean>();


	public static List<Symbol> getRAMsymbols( util.map.Map<List<Symbol>> symbolMemExtent )
	{
		if (symbolMemExtent == null)
		{
			return null;
		}
		List<Symbol> symbols = new ArrayList<Symbol>();
		// Only addresses 0xC000-0xFFFF are scanned, and only symbols whose own address equals the
		// key are kept.
		for( int i=0xC000; i<0x10000; i++)
		{
			List<Symbol> symbolsAtAddr = symbolMemExtent.get( i );
			if (symbolsAtAddr == null) {
				// no symbols for address i
				continue;
			}
			for (Symbol sym: symbolsAtAddr)
			{
				if (sym.getAddress() == i) {
					symbols.add( sym );
				}
			}
		}
		return symbols;
	}


	public static Symbol findSymbol( int addressPart, util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return null;
		}
		List<Symbol> symbols = symEntMapping.get( addressPart );
		if (symbols == null) {
			// no symbols for address part
			return null;
		}

		// The search runs from the end of the list, so the symbol added last for the address wins.
		for (int i=symbols.size()-1; i>=0; i--) {
			Symbol sym = symbols.get( i );
			// Comment-only symbols, whose label is empty, and RAM addresses are never returned as
			// ROM labels.
			if (sym.getAddress() < 0xC000 && !sym.getLabel().isEmpty()) {
				return sym;
			}
		}
		return null;
	}

	public static BitSet getRomSymbolKeys(util.map.Map<List<Symbol>> symEntMapping )
	{
		BitSet keys = new BitSet();
		if (symEntMapping == null)
		{
			return keys;
		}
		for( util.map.Map.Entry<List<Symbol>> entry: symEntMapping.entrySet() )
		{
			for (Symbol sym: entry.getValue())
			{
				if (sym.getAddress() < 0xC000 && !sym.getLabel().isEmpty()) {
					keys.set(entry.getKey() );
					break;
				}
			}
		}
		return keys;
	}
	
	public static BitSet getRamSymbolKeys(util.map.Map<List<Symbol>> symEntMapping )
	{
		BitSet keys = new BitSet();
		if (symEntMapping == null)
		{
			return keys;
		}
		for( util.map.Map.Entry<List<Symbol>> entry: symEntMapping.entrySet() )
		{
			for (Symbol sym: entry.getValue())
			{
				// Here the bit set is the symbol's own address, not the map key.
				if (sym.getAddress() >= 0xC000 && sym.getAddress() < 0x10000) {
					keys.set(sym.getAddress());
					break;
				}
			}
		}
		return keys;
	}

	/**
	 * The first RAM symbol key from fromKey on, as the RAM scans of the dialects index it: keys
	 * below $FF80 become offsets from $C000, while HRAM keys from $FF80 stay absolute. When no key
	 * follows, the result is negative, so masking it with Integer.MAX_VALUE gives a huge value.
	 *
	 * @param ramSymbolKeys Keys from {@link #getRamSymbolKeys}.
	 * @param fromKey Absolute address to search from.
	 */
	public static int nextRamSymbolOffset(BitSet ramSymbolKeys, int fromKey)
	{
		int key = ramSymbolKeys.nextSetBit(fromKey);
		return key < 0xff80 ? key - 0xc000 : key;
	}

	
	/**
	 * Gets all of the comment symbol's stuff at the given address.
	 *
	 * @param addr Address to find a symbol for.
	 * @param symEntMapping Map to find the symbols to look at.
	 * @return List of all of the comments in the symbols at the given address. The list is empty when no
	 *   comments are defined.
	 */
	public static List<String> findComment( int addr, util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return Collections.emptyList();
		}
		List<Symbol> symbols = symEntMapping.get( addr );
		if (symbols == null) {
			// no symbols for address part
			return Collections.emptyList();
		}

		List<String> comments = new ArrayList<String>();
		for (Symbol sym: symbols)
		{
			// Only comment-only ROM symbols contribute. Labelled symbols keep their comment to
			// themselves.
			if (sym.getComment() != null && 
				sym.getAddress() < 0xC000 && //don't look at them if they are RAM locations
				sym.getLabel().isEmpty())
			{
				comments.add(sym.getComment());
			}
		}
		return comments;
	}

	/**
	 * Finds all the symbols at a particular address. Ignores comment only symbols.
	 *
	 * @param addr Address to find the symbols for.
	 * @param symEntMapping Map to find the symbols to look at.
	 * @return The labelled ROM symbols at the given address. Empty when there are none.
	 */
	public static List<Symbol> findSymbols( int addr, util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return Collections.emptyList();
		}
		List<Symbol> symbols = symEntMapping.get( addr );
		if (symbols == null) {
			// no symbols for address part
			return Collections.emptyList();
		}
		List<Symbol> filteredSymbols = new ArrayList<Symbol>();
		for(Symbol sym: symbols) {
			if( sym.getAddress() < 0xC000 && !sym.getLabel().isEmpty() ) {
				filteredSymbols.add( sym );
			}
		}
		return filteredSymbols;
	}
	
	public static List<Symbol> findRamSymbols( int addr, util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return Collections.emptyList();
		}
		List<Symbol> symbols = symEntMapping.get( addr );
		if (symbols == null) {
			// no symbols for address part
			return Collections.emptyList();
		}
		List<Symbol> filteredSymbols = new ArrayList<Symbol>();
		for(Symbol sym: symbols) {
			if( sym.getAddress() >= 0xC000 && !sym.getLabel().isEmpty() ) {
				filteredSymbols.add( sym );
			}
		}
		return filteredSymbols;
	}

	public static Symbol findRAMSymbol( int memoryLocation, util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return null;
		}
		List<Symbol> symbols = symEntMapping.get( memoryLocation );
		if (symbols == null)
		{
			// no symbols for address part
			return null;
		}
		for (Symbol sym: symbols)
		{
			if( memoryLocation == sym.getAddress() )
			{
				return sym;
			}
		}
		return null;
	}

	public static Symbol findSymbol( int addressPart,
									  int bank,
									  int bankSize,
									  util.map.Map<List<Symbol>> symEntMapping )
	{
		if (symEntMapping == null)
		{
			return null;
		}

		int addr = addressPart;
		// ROM addresses become bank * bankSize plus the offset within the bank. bankSize must be a
		// power of two, e.g. 0x4000 with bank 2 maps 0x5123 to 0x9123.
		if (addr < 0xC000)
		{
			int mask = bankSize - 1;
			addr = (addressPart & mask) | (bank * bankSize);
		}
		List<Symbol> symbols = symEntMapping.get( addr );
		if (symbols == null) {
			// no symbols for address part
			return null;
		}

		// For RAM, the symbol must match the address exactly. For ROM, any labelled ROM symbol
		// under the key will do.
		if( addressPart >= 0xC000 )
		{
			for (int i=symbols.size()-1; i>=0; i--) {
				Symbol sym = symbols.get( i );
				if( addr == sym.getAddress())
				{
					return sym;
				}
			}
			return null; //no RAM location matched particular case
		} else {
			for (int i=symbols.size()-1; i>=0; i--) {
				Symbol sym = symbols.get( i );
				if (sym.getAddress() < 0xC000 && !sym.getLabel().isEmpty()) {
					return sym;
				}
			}
			return null;
		}
	}

	public static Map<String, List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symEntMapping)
	{
		return getSymbolsByName( symEntMapping, new HashMap<String, List<Symbol>>() );
	}

	/**
	 * Symbols are appended to the given map, which is modified in place. Duplicate labels collect
	 * in one list.
	 */
	public static Map<String, List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symEntMapping, Map<String, List<Symbol>> namesSymEntMapping)
	{
		if (symEntMapping == null)
		{
			// With no input the result is an immutable empty map, not the map passed in.
			return Collections.emptyMap();
		}
		for( List<Symbol> listSym: symEntMapping.values() )
		{
			for (Symbol sym: listSym)
			{
				if( !sym.getLabel().isEmpty() )
				{
					List<Symbol> symList = namesSymEntMapping.get( sym.getLabel() );
					if (symList == null) {
						symList = new ArrayList<Symbol>();
						namesSymEntMapping.put( sym.getLabel(), symList );
					}
					symList.add( sym );
				}
			}
		}
		return namesSymEntMapping;
	}


	public static util.map.Map<List<Symbol>> getSymbolsByAddress(List<Symbol> symbols, EmulatableSystem system)
	{
		return getSymbolsByAddress( symbols, null, system );
	}

	/**
	 * Separates a list of symbols into mappings that are actually used on the target EmulatableSystem.
	 *
	 * @param symbols      The symbols to separate. not null
	 * @param otherMapping Receives the RAM symbols that are not part of an additional memory location. May be null.
	 * @param system       The EmulatableSystem to organize for. not null
	 * @return The system separated symbol map. not null.
	 */
	public static util.map.Map<List<Symbol>> getSymbolsByAddress(List<Symbol> symbols, util.map.Map<List<Symbol>> otherMapping, EmulatableSystem system)
	{
		util.map.Map<List<Symbol>> currentMapping = new util.map.HashMap<List<Symbol>>();
		for( Symbol sym: symbols )
		{
			// A symbol may be both ROM and RAM by the system's rules; it is then stored under both
			// keys.
			if( system.isROMaddress( sym.getAddress(), true ) )
			{
				int mappedAddress = system.mapAddress( sym.getAddress(), sym.getBank(), true );
				List<Symbol> symbolList = currentMapping.get( mappedAddress );
				if( symbolList == null )
				{
					symbolList = new ArrayList<Symbol>();
					currentMapping.put( mappedAddress, symbolList );
				}
				// The stored copy has its address cut to 16 bits, while the key is the mapped
				// address.
				symbolList.add( new Symbol( sym.getBank(), sym.getAddress() & 0xFFFF, sym.getLabel(), sym.getComment() ) );
			}
			if ( system.isRAMaddress( sym.getAddress(), true ))
			{
				List<Symbol> symbolList = currentMapping.get( sym.getAddress() );
				if( symbolList == null )
				{
					symbolList = new ArrayList<Symbol>();
					currentMapping.put( sym.getAddress(), symbolList );
				}
				symbolList.add( new Symbol( sym.getBank(), sym.getAddress() & 0xFFFF, sym.getLabel(), sym.getComment() ) );
				// Only RAM outside any additional memory location goes into otherMapping, keyed by
				// the address mapped with its bank.
				if(otherMapping != null && system.getAdditionalMemoryLocationAt( sym.getAddress() ) == null )
				{
					int mapAddress = system.mapAddress( sym.getAddress(), sym.getBank());
					List<Symbol> mappedSymbolList = otherMapping.get( mapAddress );
					if( mappedSymbolList == null ) {
						mappedSymbolList = new ArrayList<Symbol>();
						otherMapping.put( mapAddress, mappedSymbolList );
					}
					mappedSymbolList.add( new Symbol( sym.getBank(), sym.getAddress() & 0xFFFF, sym.getLabel(), sym.getComment() ) );
				}
			}
		}
		return currentMapping;
	}

	
	
	public static List<Symbol> loadSymbols(File symbolsFile) {
		if( symbolsFile == null || !symbolsFile.exists() ) {
			return Collections.emptyList();
		} else if( symbolsFile.getName().toLowerCase().endsWith( ".cdb" ) ) {
			return loadCdbSymbols( symbolsFile );
		} else if( symbolsFile.getName().toLowerCase().endsWith( ".map" ) ) {
			return loadMapSymbols( symbolsFile );
		} else if( symbolsFile.getName().toLowerCase().endsWith( ".lst" ) ) {
			return loadLSTSymbols( symbolsFile );
		} else {
			// Any other extension, or none, is read as a sym file.
			return loadSymSymbols( symbolsFile );
		}
	}

	/**
	 * No$gmb Symbol table. Only knows about banks and addresses and symbol names.
	 * <p>Also loads labels from tniAsm assembler. Format is <code>label: equ addressh</code>.</p>
	 * @param symbolFile File to load. not null.
	 * @return All the labels in the sym file. Possibly a partial list on errors.
	 **/
	public static List<Symbol> loadSymSymbols(File symbolFile)
	{
		List<Symbol> symbolMap = new ArrayList<Symbol>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(symbolFile), "UTF-8"));
			String line;
			String comment = null;
			boolean processedSymFile = false;
			boolean checkedAssemblerHeader = false;
			for (line = reader.readLine(); line != null; line = reader.readLine())
			{
				try {
					// Only the first line decides the tniAsm format; once any other line is seen,
					// processedSymFile stays true and ": equ " lines go through the sym parser.
					if (!processedSymFile && line.contains( ": equ " )) {
						// tniAsm symbol file, the rest of the reader is consumed here
						addTniAsmSymbol( line, symbolMap );
						loadTniAsmSymbols( reader, symbolMap );
						continue;
					} else {

						processedSymFile = true;
					}
					// this is an asz80 output which confuses the parser, skip
					if( !checkedAssemblerHeader && line.contains( "ASxxxx Assembler" ) ) {
						break;
					}
					checkedAssemblerHeader = true;
					// check for comments
					if( line.trim().isEmpty() ) {
						comment = null;
					}
					int semiColonIndex = line.indexOf( ';' );
					if (semiColonIndex >= 0)
					{
						// The comment keeps its leading ';'. It is carried forward and attached to
						// the next line that yields a symbol.
						comment = line.substring( semiColonIndex );
						line = line.substring( 0, semiColonIndex );
						if( comment.startsWith("; no$gmb" ) )
						{
							// still need to parse this line but the comment is garbage
							comment = null;
						}
					}


					String trimmedLine = line.trim();
					if (trimmedLine.isEmpty() || trimmedLine.charAt( 0 ) == '[' ) // skip lines that start with a bracket
					{
						continue;
					}
					int bankIndex = trimmedLine.indexOf( ':' );
					int bank = 0;
					if( bankIndex >= 0 ) {
						// Text before the first colon is the bank in hex, e.g. "01:4000 Foo" gives
						// bank 1 and leaves "4000 Foo".
						bank = Integer.parseInt( trimmedLine.substring( 0, bankIndex ), 16 );
						trimmedLine = trimmedLine.substring( bankIndex + 1 );
					}
					// a missing space turns into 0xFFFF so the whole line is taken
					String ramLocIndexStr = trimmedLine.substring(0,Math.min( trimmedLine.length(), (char)trimmedLine.indexOf( ' ' )));
					int memLocation = Integer.parseInt( ramLocIndexStr, 16 );
					
					// get the label name
					String labelName = trimmedLine.substring(Math.min( trimmedLine.length(), ramLocIndexStr.length() + 1 ));
					// A line with an address but no label is kept only when it carried a comment;
					// such a symbol gets an empty label. Size helper labels starting with
					// "_sizeof_" are never kept.
					if (labelName.isEmpty() && semiColonIndex < 0 || labelName.startsWith( "_sizeof_" ))
					{
						continue;
					}
					symbolMap.add( new Symbol( bank, memLocation, labelName, comment ) );
					// remove the comment since it was added to the list
					comment = null;
				} catch( Exception ex ) {
					// A bad line is reported and skipped; the lines before and after it are still
					// loaded.
					ex.printStackTrace();
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return symbolMap;
	}

	/**
	 * Convert tniAsm symbols into something that is usable to us. No banks. Symbols are encoded as <code>label_name: equ xxxxh</code>.
	 *
	 * @param reader Reader source of labels. Not null.
	 * @param symberMap List to add all the symbols from the symbols file to. Not null.
	 * @return The given list of symbols.
	 * @throws IOException If we can't read the file.
	 */
	private static List<Symbol> loadTniAsmSymbols( BufferedReader reader, List<Symbol> symberMap ) throws IOException
	{
		String line = reader.readLine();
		while( line != null )
		{
			addTniAsmSymbol( line, symberMap );
			line = reader.readLine();
		}
		return symberMap;
	}

	/**
	 * Parses one tniAsm symbol line of the form <code>label_name: equ xxxxh</code> and adds it to the list.
	 *
	 * @param line Line to parse. Not null.
	 * @param symberMap List to add the symbol to. Not null.
	 */
	private static void addTniAsmSymbol( String line, List<Symbol> symberMap )
	{
		// todo: decode comment as well
		String labelName = line.substring(0, line.indexOf(": equ "));
		String memoryAddressString = line.substring(labelName.length() + ": equ ".length());
		memoryAddressString = memoryAddressString.substring( 0, memoryAddressString.indexOf( 'h' ) );
		// Parsed as a long and cast, so values up to 0xFFFFFFFF do not throw but may come out
		// negative.
		int memoryAddress = (int)Long.parseLong( memoryAddressString, 16 );

		// ROM addresses are folded into a 16 KiB window, e.g. 0x5234 becomes 0x1234, and the
		// bank stays 0.
		if (memoryAddress < 0xC000) { // ram starts at 0xC000
			memoryAddress = memoryAddress & 0x3FFF;
		}
		symberMap.add( new Symbol( 0, memoryAddress, labelName, null ) );
	}


	/**
	 * Pulls the labels out of the <code>.lst</code> file so that we can see what's up.
	 *
	 * @param lstFile File to load and parse. not null.
	 * @param symEntMapping Map to put the symbols in. Should not be null. On failure, it is possible that
	 *   no additions to this map are performed.
	 * @return Map of bank:offset to list of labels defined. if there is an error, then it is possible that only
	 *   a partial list of labels is returned.
	 */
	public static util.map.Map<List<Symbol>> loadLSTSymbols( File lstFile, util.map.Map<List<Symbol>> symEntMapping ) {
		List<Symbol> symEntList = loadLSTSymbols( lstFile );
		for( Symbol s: symEntList ) {
			// Key layout is bank in bits 14 and up plus a 14-bit offset, e.g. bank 3 at 0x4123
			// gives (3 << 14) | 0x0123 = 0xC123. RAM addresses are used unchanged, so a high bank
			// key can match a RAM address.
			int currentAddr = s.getAddress() >= 0xC000 ? s.getAddress() : (s.getBank() << 14) | (s.getAddress() & 0x3FFF);
			List<Symbol> entList = symEntMapping.get( currentAddr );
			if( entList == null ) {
				entList = new ArrayList<Symbol>();
				symEntMapping.put( currentAddr, entList );
			}
			entList.add( new Symbol( s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment() ) );
		}
		return symEntMapping;
	}

	public static List<Symbol> loadLSTSymbols(File lstFile) {
		List<Symbol> symEntMapping = new ArrayList<Symbol>();
		try
		{
			BufferedReader rdr = new BufferedReader( new FileReader( lstFile ) );
			String line;
			boolean readLabels = false;
			for (line = rdr.readLine(); line != null; line = rdr.readLine())
			{
				try {
					// process the line.
					line = line.trim();
					if( readLabels ) {
						// Labels are read only between a "LABELS" line and the next "Output:"
						// line.
						if( line.startsWith( "Output:" ) ) {
							break;
						}
						int bank = -1;
						int addr = -1;
						String labelName = null;
						
						// Label lines look like "bank:addr ... name". The label is the last
						// space-separated token.
						String[] tokens = line.split( " " );
						int colonIndex = tokens[0].indexOf( ':' );
						if( tokens.length > 1 && colonIndex >= 0 ) {
							bank = Integer.parseInt( tokens[0].substring( 0, colonIndex ), 16 );
							addr = (int)Long.parseLong( tokens[0].substring( colonIndex + 1 ), 16);
							labelName = line.substring( line.lastIndexOf( ' ' ) + 1 );
							symEntMapping.add( new Symbol(bank, addr, labelName, null ) );
						}
					} else {
						if( "LABELS".equals( line ) ) {
							readLabels = true;
						}
					}
					
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
			rdr.close();
		} catch( FileNotFoundException ex ) {
		} catch( IOException e ) {
			// error in reading file.
			// TODO handle this correctly
			e.printStackTrace();
		}
		return symEntMapping;
	}


	public static boolean isRGBDSMapSymbols(File mapFile) {
		if (mapFile == null
				|| !mapFile.exists()
				|| !mapFile.getName().toLowerCase().endsWith( ".map" ))
		{
			return false;
		}
		Boolean rgbdsFile = rgbdsMapFiles.get( mapFile );
		if (rgbdsFile == null)
		{
			// Find the symbols to assert it's an RGBDS file - ignore result
			loadMapSymbols( mapFile );
			rgbdsFile = rgbdsMapFiles.get( mapFile );
		}

		return (rgbdsFile != null && rgbdsFile);
	}


	public static List<Symbol> loadMapSymbols(File mapFile)
	{
		boolean rgbdsMapAndHasBanks = false;
		List<Symbol> symEntList = loadSDCCMapSymbols(mapFile);
		if( symEntList.isEmpty() )
		{
			// see if there's a cdb file that has what we're looking for.
			String strMapFile = mapFile.getAbsolutePath();
			// The ".cdb" sibling is used when the file itself gave nothing. The ".sym" sibling is
			// tried after RGBDS parsing also gave nothing.
			File cdbFile = new File( strMapFile.substring( 0, strMapFile.lastIndexOf( '.' ) ) + ".cdb" );
			if( cdbFile.exists() )
			{
				symEntList = loadCdbSymbols( cdbFile );
			}
			if( symEntList.isEmpty() ) {
				try
				{
					RGBDSMapFile map = RGBDSMapFile.parse(mapFile);
					symEntList = loadRgbdsMapSymbols(map);
					rgbdsMapAndHasBanks = !map.getBanks().isEmpty();
					if( symEntList.isEmpty() )
					{
						// see if there's a sym file what we're looking for.
						strMapFile = mapFile.getAbsolutePath();
						File symFile = new File( strMapFile.substring( 0, strMapFile.lastIndexOf( '.' ) ) + ".sym" );
						if( symFile.exists() )
						{
							symEntList = loadSymSymbols( symFile );
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Z88dk parsing is a last resort, skipped when the file parsed as RGBDS with banks even if
		// that yielded no symbols.
		if (!rgbdsMapAndHasBanks && symEntList.isEmpty())
		{
			symEntList = loadZ88dkMapSymbols( mapFile );
		}

		// This caches the RGBDS result for isRGBDSMapSymbols. An empty result is also cached, so
		// each file is parsed at most once for that check.
		rgbdsMapFiles.put( mapFile, rgbdsMapAndHasBanks );
		return symEntList;
	}


	public static List<Symbol> loadRgbdsMapSymbols(RGBDSMapFile map)
	{
		List<Symbol> symbolList = new ArrayList<Symbol>();
		for (RGBDSMapFile.Bank bank : map.getBanks()) {
			for (RGBDSMapFile.Section section : bank.getSections()) {
				for (RGBDSMapFile.Symbol symbol : section.getSymbols()) {
					int address = symbol.getOffset();
					symbolList.add( new Symbol(bank.getBankNumber(), address, symbol.getName(), null) );
				}
			}
		}
		return symbolList;
	}



	/**
	 * Pulls the labels out of the <code>.map</code> file so that we can see what's up.
	 * <p>The labels are then refined with a <code>.noi</code>, <code>.sym</code> or <code>.cdb</code>
	 * file of the same name, when one exists.</p>
	 *
	 * @param sdccMapFile Map file for the rom. This is the file generated from the sdcc linker.
	 * @return List of the labels defined.
	 */
	public static List<Symbol> loadSDCCMapSymbols(File sdccMapFile) {
		List<Symbol> symEntList = new ArrayList<Symbol>();
		try
		{
			BufferedReader rdr = new BufferedReader( new FileReader( sdccMapFile ) );
			String line;
			// set once a bank 0 symbol below 0x4000 has been seen
			boolean rom0SymbolSeen = false;
			// 0: nothing yet, 1: code area, 2: data area, 3: banked area, 4: user global definitions
			int areaType = 0;
			int romBank = 0;
			int radix = 16;
			String previousSegmentName = null;
			for (line = rdr.readLine(); line != null; line = rdr.readLine())
			{
				try {
					// process the line.
					line = line.trim();
					if( line.isEmpty() ) {
						continue;
					}
					// In the globals area a "name=0x..." line becomes a symbol with the current
					// bank. Other lines fall through to the normal handling.
					if (areaType == 4)
					{
						// attempt to process this globals line.
						String[] segmentSplits = line.split( "=" );
						if (segmentSplits.length > 1 && segmentSplits[1].startsWith( "0x" ))
						{
							try {
								int memLocation = Integer.parseInt( segmentSplits[1].substring( 2 ), 16 );
								symEntList.add( new Symbol( romBank, memLocation & 0xFFFF, segmentSplits[0], null ) );
								continue;
							} catch (Exception ignore) {
								// still have to process this line
							}
						}
					}
					if (line.startsWith( "User Global Definitions" ))
					{
						areaType = 4;
					}
					else if( line.charAt( 0 ) == '_' ) // segment definitions (i.e. _HEADER0)
					{
						if (line.startsWith( "_CODE" ))
						{
							areaType = 1;
							romBank = 0;
						}
						else if (line.startsWith( "_DATA" ) || line.startsWith( "_INITIALIZED" ) || line.startsWith( "_BSS" ))
						{
							areaType = 2;
							romBank = 0;
						}
						else
						{
							String[] segmentSplits = line.split( "\\s+" );
							if (segmentSplits.length <= 1)
							{
								areaType = 1;
							}
							else if (!segmentSplits[0].equals( previousSegmentName ))
							{
								// A segment whose start address is in 0x8000-0xBFFF switches to
								// the banked area. Each new segment name moves to the next bank,
								// starting at 2.
								if (Integer.parseInt( segmentSplits[1], radix ) / 0x4000 == 2)
								{
									areaType = 3;
									if (romBank == 0)
									{
										romBank = 2;
									}
									else
									{
										romBank++;
									}
								}
								else
								{
									areaType = 1;
								}
							}
							// This is always true after split, so the name is updated even when
							// the bank was not advanced.
							if (segmentSplits.length >= 1)
							{
								previousSegmentName = segmentSplits[ 0 ];
							}
						}
					}
					else if (line.startsWith( "Octal  [" ))
					{
						radix = 8;
					}
					else if (line.startsWith( "Decimal  [" ))
					{
						radix = 10;
					}
					else if (line.startsWith( "Hexadecimal  [" ))
					{
						radix = 16;
					}
					else if (areaType > 0)
					{
						// A line can hold several "address name" pairs separated by '|'.
						String[] files = line.split( "\\|" );
						for (String file: files)
						{
							// process the symbols
							String[] symbols = file.trim().split( "\\s+" );
							if (symbols.length > 1)
							{
								try {
									int memLocation = Integer.parseInt( symbols[ 0 ], radix );
									if (areaType == 1)
									{
										// Addresses of 0x10000 and up carry the bank in bits 16
										// and up, e.g. 0x34000 gives bank 3.
										if (memLocation >= 0x10000)
										{
											romBank = memLocation >> 16;
										}
										else if (!rom0SymbolSeen && memLocation >= 0x4000)
										{
											romBank = (memLocation - 0x4000) / 0x2000;
										}
										else
										{
											romBank = memLocation / 0x4000;
										}
									}
									// This flag changes how every later code address maps to a
									// bank, so the order of the lines matters.
									if (romBank == 0 && memLocation < 0x4000)
									{
										rom0SymbolSeen = true;
									}
									symEntList.add( new Symbol( romBank, memLocation & 0xFFFF, symbols[1], null ) );
								} catch (NumberFormatException ignore ) {
									// this will happen when there are headers that are listed.
									// "ROM0 section", "CODE section"
								}
							}
						}
					}
					else if (line.startsWith( "ROM0" ))
					{
						// done with the global data.
						break;
					}
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}

			rdr.close();
		} catch( IOException e ) {
			// error in reading file.
			// TODO handle this correctly
			e.printStackTrace();
		}
		if (!symEntList.isEmpty())
		{
			// we have some usable entries from the map file. can we update the labels with something else?
			String mapFileName = sdccMapFile.getName();
			// The name minus its last 4 characters is the base, so this assumes a ".map"-style
			// extension.
			File nocashSymFile = new File(sdccMapFile.getParentFile(),mapFileName.substring( 0, mapFileName.length() - 4 ) + ".noi");
			if (nocashSymFile.exists())
			{
				// generate the initial symbol map
				util.map.Map<List<Integer>> currentMapping = new util.map.HashMap<List<Integer>>();
				for (int i=0; i<symEntList.size(); i++)
				{
					Symbol symEnt = symEntList.get( i );
					// Lookup key is bank << 16 | address. Lines in the other file must use the
					// same encoding, or nothing is renamed.
					int mappedAddress = (symEnt.getBank() << 16) | symEnt.getAddress();
					List<Integer> symbolList = currentMapping.get( mappedAddress );
					if( symbolList == null )
					{
						symbolList = new ArrayList<Integer>();
						currentMapping.put( mappedAddress, symbolList );
					}
					symbolList.add( i );
				}

				// load the nocash symbol file as an attempt to get the full names of the symbols
				// the default map file format can be weird when it hits RAM.
				try
				{
					BufferedReader rdr = new BufferedReader( new FileReader( nocashSymFile ) );
					for (String line = rdr.readLine(); line != null; line = rdr.readLine())
					{
						try {
							if (!line.startsWith( "DEF" ))
							{
								// we don't have anything actually open.
								continue;
							}
							String[] segmentSplits = line.split( " " );
							if (segmentSplits.length == 3)
							{
								if (segmentSplits[2].startsWith( "0x" ))
								{
									String addrString = segmentSplits[2].substring( 2 );
									int addr = Integer.parseInt( addrString, 16 );
									String symbolName = segmentSplits[1];
									// Here the ".noi" address is looked up as written, with no
									// bank part, so only bank 0 entries can match.
									List<Integer> symbolList = currentMapping.get( addr );
									// the same address can be used by different labels, only the first matching one is updated
									if (symbolList != null)
									{
										for (int i = 0; i < symbolList.size(); i++)
										{
											Symbol symEnt = symEntList.get( symbolList.get( i ) );
											String oldSymbolName = symEnt.getLabel();
											// A name is replaced only by a longer name that starts
											// with it, e.g. "_mai" becomes "_main_loop". Only the
											// first match in each list is considered.
											if( symbolName.startsWith( oldSymbolName ) )
											{
												if( symbolName.length() > oldSymbolName.length() ) {
													symEnt = new Symbol( symEnt.getBank(), symEnt.getAddress(), symbolName, symEnt.getComment() );
													symEntList.set( symbolList.get( i ), symEnt );
												}
												break;
											}
										}
									}
								}
							}
						}
						catch (Exception e) {
							// ignore the error
							e.printStackTrace();
						}
					}
					rdr.close();
				}
				catch( IOException e )
				{
					// ignore the error
					e.printStackTrace();
				}
			}
			else
			{
				nocashSymFile = new File(sdccMapFile.getParentFile(),mapFileName.substring( 0, mapFileName.length() - 4 ) + ".sym");
				if (nocashSymFile.exists())
				{
					// generate the initial symbol map
					util.map.Map<List<Integer>> currentMapping = new util.map.HashMap<List<Integer>>();
					for (int i=0; i<symEntList.size(); i++)
					{
						Symbol symEnt = symEntList.get( i );
						int mappedAddress = (symEnt.getBank() << 16) | symEnt.getAddress();
						List<Integer> symbolList = currentMapping.get( mappedAddress );
						if( symbolList == null )
						{
							symbolList = new ArrayList<Integer>();
							currentMapping.put( mappedAddress, symbolList );
						}
						symbolList.add( i );
					}

					// sym file has priority
					for (Symbol nocashSymEnt: loadSymSymbols( nocashSymFile )) {
						int mappedAddress = (nocashSymEnt.getBank() << 16) |  nocashSymEnt.getAddress();
						String symbolName = nocashSymEnt.getLabel();
						List<Integer> symbolList = currentMapping.get( mappedAddress );
						if( symbolList != null )
						{
							for (int i = 0; i < symbolList.size(); i++)
							{
								Symbol symEnt = symEntList.get( symbolList.get( i ) );
								String oldSymbolName = symEnt.getLabel();
								if( symbolName.startsWith( oldSymbolName ) )
								{
									if( symbolName.length() > oldSymbolName.length() ) {
										symEnt = new Symbol( symEnt.getBank(), symEnt.getAddress(), symbolName, symEnt.getComment() );
										symEntList.set( symbolList.get( i ), symEnt );
									}
									break;
								}
							}
						}
					}
				}
				else
				{
					nocashSymFile = new File(sdccMapFile.getParentFile(),mapFileName.substring( 0, mapFileName.length() - 4 ) + ".cdb");
					if( nocashSymFile.exists())
					{
						// generate the initial symbol map
						util.map.Map<List<Integer>> currentMapping = new util.map.HashMap<List<Integer>>();
						for (int i=0; i<symEntList.size(); i++)
						{
							Symbol symEnt = symEntList.get( i );
							int mappedAddress = (symEnt.getBank() << 16) | symEnt.getAddress();
							List<Integer> symbolList = currentMapping.get( mappedAddress );
							if( symbolList == null )
							{
								symbolList = new ArrayList<Integer>();
								currentMapping.put( mappedAddress, symbolList );
							}
							symbolList.add( i );
						}

						// cdb file has priority
						for (Symbol nocashSymEnt: loadCdbSymbols( nocashSymFile )) {
							int mappedAddress = (nocashSymEnt.getBank() << 16) |  nocashSymEnt.getAddress();
							String symbolName = nocashSymEnt.getLabel();
							List<Integer> symbolList = currentMapping.get( mappedAddress );
							if( symbolList != null )
							{
								for (int i = 0; i < symbolList.size(); i++)
								{
									Symbol symEnt = symEntList.get( symbolList.get( i ) );
									String oldSymbolName = symEnt.getLabel();
									if( symbolName.startsWith( oldSymbolName ) )
									{
										if( symbolName.length() > oldSymbolName.length() ) {
											symEnt = new Symbol( symEnt.getBank(), symEnt.getAddress(), symbolName, symEnt.getComment() );
											symEntList.set( symbolList.get( i ), symEnt );
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return symEntList;
	}


	public static List<Symbol> loadCdbSymbols(File cdbFile)
	{
		 List<Symbol> symEntMapping = new ArrayList<Symbol>();
		try {
			List<Record> records = CDBParser.parse(cdbFile);
			for (Record record: records) {
				if (!(record instanceof LinkerSymbolRecord)) {
					continue;
				}
				LinkerSymbolRecord sym = (LinkerSymbolRecord)record;
				// Only global-scope records are kept, and their names get a leading '_'.
				if (sym.getScope().charAt(0) != 'G') {
					continue;
				}
				// TODO figure out what we should filter on and such and whatnot
				String name = "_" + sym.getName();
				int memLocation = sym.getAddress();
				int bank;
				// Bank comes from bits 16 and up, else from 16 KiB ROM windows below 0xC000. RAM
				// is always bank 0.
				if (memLocation >= 0x10000) {
					bank = memLocation >> 16;
				} else if( memLocation < 0xC000 ) {
					bank = memLocation / 0x4000;
				} else {
					bank = 0;
				}
				symEntMapping.add( new Symbol(bank, memLocation & 0xFFFF, name, null ) );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return symEntMapping;
	}

	public static List<Symbol> loadZ88dkMapSymbols(File z88MapFile)
	{
		List<Symbol> symEntMapping = new ArrayList<Symbol>();
		try
		{
			BufferedReader rdr = new BufferedReader( new FileReader( z88MapFile ) );
			String line;
			for (line = rdr.readLine(); line != null; line = rdr.readLine())
			{
				try {
					// process the line.
					String[] splits = line.split( "\\s+" );
					if( splits.length < 3 || splits[0].isEmpty() )
					{
						continue;
					}
					String addrString;
					// A "$" prefix or a trailing suffix character marks hex, e.g. "$4000" and
					// "4000h" both give 0x4000.
					if( splits[2].charAt( 0 ) == '$' )
					{
						addrString = splits[ 2 ].substring( 1 );
					}
					else
					{
						addrString = splits[ 2 ].substring( 0,  splits[2].length() - 1 );
					}
					int addr = (int)Long.parseLong( addrString, 16 );
					// Values above Integer.MAX_VALUE wrap to negative after the cast and are
					// skipped.
					if( addr < 0 ){//if greater than max integer...
						continue;
					}
					// The bank is a 16 KiB window of the flat address. The address itself is
					// stored unmasked.
					int bank = addr / 0x4000;
					symEntMapping.add( new Symbol(bank, addr, splits[0], null ) );
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
			rdr.close();
		} catch( IOException e ) {
			// error in reading file.
			// TODO handle this correctly
			e.printStackTrace();
		}
		return symEntMapping;
	}


	/**
	 * Generic symbol definition to keep all the labels stored normally.
	 * <p>The comment can be appended to the list if non null</p>
	 */
	public static class Symbol
	{
		private final int bank;
		private final int address;
		private final String label;
		private final String comment;

		protected Symbol(int bank, int addr, String label, String comment)
		{
			if( label == null ) {
				throw new IllegalArgumentException( "Label must not be null");
			}
			// A symbol must carry a label or a comment. An empty label means the symbol only holds
			// a comment.
			if( label.isEmpty() && comment == null ) {
				throw new IllegalArgumentException( "A symbol without label and without comment makes no sense." );
			}
			this.bank = bank;
			this.address = addr;
			this.label = label;
			this.comment = comment;
		}

		public int getBank()
		{
			return bank;
		}

		public int getAddress()
		{
			return address;
		}

		public String getLabel()
		{
			return label;
		}

		public String getComment()
		{
			return comment;
		}

		@Override
		public String toString() {
			return String.format("%04x", bank) + ":"
				+ (Integer.toHexString( address )) + " "
				+ label;
		}
	}
}
