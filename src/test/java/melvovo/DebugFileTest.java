/*
 * Parses debug files written to a temporary folder through DebugFile.from, using one known symbol,
 * a fixed list of register names and a handler that collects warnings. The tests check directives
 * (@var, @str, @sym, @ifdef, @group), actions made of address ranges, flags and conditions, and
 * the command list of each action, including memory and bank lvalues. They also cover symbols
 * without a bank and the line numbers reported in warnings and exceptions.
 */
package melvovo;

import static org.junit.jupiter.api.Assertions.*;

import disassembler.Symbols;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melvovo.commands.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugFileTest {
	@TempDir
	File dir;

	private final List<String> warnings = new ArrayList<String> ();

	/**
	 * Each call writes the lines to test.dbg, so a message prefix always names that file; the
	 * symbol start sits in bank 2 at $4000.
	 */
	private DebugFile load (String... lines) throws IOException {
		File f = new File (dir, "test.dbg");
		Files.write (f.toPath(), Arrays.asList (lines));
		List<Symbols.Symbol> symbols = new ArrayList<Symbols.Symbol> ();
		symbols.add (new Symbol ("start", 2, 0x4000));
		// Warnings go into the shared list, while fatal errors escape from this call as
		// exceptions.
		return DebugFile.from (f, symbols, Arrays.asList ("a", "hl", "bankS"), "2.4", new WarningHandler () {
			@Override
			public void handleWarning (String warning) {
				warnings.add (warning);
			}
		});
	}

	@Test
	void parsesDirectivesActionsAndCommands () throws IOException {
		DebugFile df = load (
				"@debugfile 1.0",
				"; comment",
				"@var _count 5",
				"@str hello \"Hello {_count}\"",
				"@ifdef @banks",
				"@sym flagged $C100",
				"@ifdef @nothing",
				"@sym skipped $C200",
				"@always",
				"$C000++$10 w value!=0 : message \"v={value}\"; alert hello; enable g; disable; toggle g;",
				"  set [2:$D000?!^] := $1234; set _count := _count+1; reset; break",
				"@group g \"Group G\"",
				"start xd : if a=1; set hl := 5; else; set &$8000 := 3; skip 1; nop; jump 2:$4000; done",
				"@endgroup");
		assertNotNull (df.resolveSymbol ("flagged"));  // @ifdef finds "bankS" whatever the case
		assertNull (df.resolveSymbol ("skipped"));
		assertEquals (5, df.getVariables().get ("_count").getInitialValue());

		Action action = df.getUngroupedActions().get (0);
		AddressRange range = action.getCondition().getAddressRanges()[0];
		assertEquals ("$C000", range.getFrom().toString());
		// "++$10" is a length, so the range ends at $C000 + 16 - 1 = $C00F.
		assertEquals (0xC00F, range.getTo().getAddress());
		assertEquals ("w", action.getCondition().getFlags());
		assertNotNull (action.getCondition().getConditionExpression());
		Command[] c = action.getCommands();
		// The braces are kept in the stored message, to be filled in later.
		assertEquals ("v={value}", ((MessageCommand) c[0]).getMessage());
		// The alert holds the text of the @str hello, not the name hello.
		assertEquals ("Hello {_count}", ((AlertCommand) c[1]).getMessage());
		assertEquals ("g", ((EnableCommand) c[2]).getGroup());
		// A disable with no argument stores an empty group name, not null.
		assertEquals ("", ((DisableCommand) c[3]).getGroup());
		assertEquals ("g", ((ToggleCommand) c[4]).getGroup());
		MemoryAccess ma = (MemoryAccess) ((SetCommand) c[5]).getLvalue();
		assertEquals (4, ma.getSize());
		assertTrue (ma.isBigEndian());  // the first modifier decides
		assertTrue (ma.isElevated());
		assertNotNull (ma.getAddress().getBank());
		assertEquals ("_count", ((VariableLValue) ((SetCommand) c[6]).getLvalue()).getVariableName());
		assertEquals (CommandKeyword.RESET, c[7].getKeyword());
		assertEquals (CommandKeyword.BREAK, c[8].getKeyword());

		ActionGroup group = df.getGroups().get ("g");
		assertEquals ("Group G", group.getDisplayName());
		Action grouped = group.getActions().get (0);
		// The symbol start resolves to its bank and address, printed as $2:$4000.
		assertEquals ("$2:$4000", grouped.getCondition().getAddressRanges()[0].getFrom().toString());
		// No condition follows the flags, so none is stored.
		assertNull (grouped.getCondition().getConditionExpression());
		String keywords = "";
		for (Command command : grouped.getCommands()) keywords += command.getKeyword() + " ";
		assertEquals ("IF SET ELSE SET SKIP NOP JUMP DONE ", keywords);
		// set &$8000 assigns to the bank at that address, not to memory.
		assertTrue (((SetCommand) grouped.getCommands()[3]).getLvalue() instanceof BankLValue);
		assertEquals (1, ((SkipCommand) grouped.getCommands()[4]).getAmount());
		assertEquals ("$2:$4000", ((JumpCommand) grouped.getCommands()[6]).getAddress().toString());
	}

	@Test
	void addressOfASymbolWithoutBankMatchesEveryBank () throws IOException {
		DebugFile df = load ("@debugfile 1.0", "@sym counter $C100", "counter+1 r : break");
		// The symbol was given without a bank, so its address uses bank -1 to match any bank.
		assertEquals (-1, df.getUngroupedActions().get (0).getCondition().getAddressRanges()[0].getFrom().getBank());
	}

	@Test
	void reportsTheLineOfMalformedInput () throws IOException {
		load ("@debugfile 1", "@group g \"One\"", "@endgroup", "@group g \"Two\"");
		assertEquals (1, warnings.size());
		assertTrue (warnings.get (0).startsWith ("test.dbg (4): "), warnings.get (0));

		IllegalArgumentException ex = assertThrows (IllegalArgumentException.class, () -> load ("@debugfile 1", "", "$C000 x : frobnicate"));
		assertTrue (ex.getMessage().startsWith ("test.dbg (3): Illegal command"), ex.getMessage());
		// A @sym before @debugfile is an error, not a warning.
		ex = assertThrows (IllegalArgumentException.class, () -> load ("@sym x $10", "@debugfile 1"));
		assertTrue (ex.getMessage().contains ("First directive must be"), ex.getMessage());
	}
}
