/*
 * Parses a line-based debug file into grouped breakpoint actions, user variables, named strings
 * and symbols, starting from a supplied symbol list. `parse` reads one file through a
 * `ParsingState` and routes each line: lines starting with `@` go to
 * `parseDirective`/`handleDirective`, and all other lines go to `parseAction`. `@include` recurses
 * into `parse` with a fresh `ParsingState`, while the maps on the `DebugFile` itself are shared by
 * every file. Constant expressions are evaluated through `variableProvider`, which only resolves
 * symbols, locals and aliases. `parseAction` turns an action line into address ranges, options, an
 * optional condition and a command list, and adds the resulting `Action` to the current group.
 */
package melvovo;

import assembler.EnumTrie;

import melvovo.commands.AlertCommand;
import melvovo.commands.BasicCommand;
import melvovo.commands.Command;
import melvovo.commands.CommandKeyword;
import melvovo.commands.DisableCommand;
import melvovo.commands.EnableCommand;
import melvovo.commands.IfCommand;
import melvovo.commands.JumpCommand;
import melvovo.commands.MessageCommand;
import melvovo.commands.SetCommand;
import melvovo.commands.SkipCommand;
import melvovo.commands.ToggleCommand;

import disassembler.Symbols;

import expressions.Expression;
import expressions.ParseException;
import expressions.Token;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DebugFile {
	/**
	 * One shared tokenizer with four patterns: numbers in base 16, 2 or 10, operators, symbol
	 * names (which may start with `@` or `_`), and brackets. Every expression this class builds
	 * uses it, and `getTokenizer` exposes it.
	 */
	private static final Tokenizer tokenizer = new Tokenizer (
			"\\$\\p{XDigit}+|%[01]+|#?\\d+",  // base 2, 10 and 16 numbers
			"<=|>=|<>|==|!=|<<|>>|&&|\\|\\||\\^\\^|\\*\\*|:|[+\\-*/%=<>&\\|\\^~!?]",  // operators
			"(?:\\p{Alpha}|_|@)(?:\\p{Alpha}|\\d|[$#.@_])*",  // symbols
			"[\\(\\)\\[\\]]"  // brackets
	);
	
	private final Map<String, Symbols.Symbol> symbols = new HashMap<String, Symbols.Symbol> ();
	/**
	 * Maps an alias name to a symbol label. `handleAlias` only accepts targets present in
	 * `symbols`, and lookups follow a single alias step.
	 */
	private final Map<String, String> aliases = new HashMap<String, String>();
	private final Map<String, Variable> variables = new HashMap<String, Variable> ();
	private final Map<String, String> strings = new HashMap<String, String> ();
	private final Map<String, ActionGroup> groups = new HashMap<String, ActionGroup> ();
	private final Set<File> includedFiles = new HashSet<File> ();
	private final Collection<String> internalVariables;
	private boolean firstLine;
	private int debugfileMajorVersion;  // When a @debugfile directive is encountered, this variable is set and further @debugfile directives must respect the version.
	private Map<String, Symbols.Symbol> locals = new HashMap<String, Symbols.Symbol> ();
	/**
	 * Resolver for parse-time constant evaluation. Memory reads and bank lookups throw, so any
	 * expression touching memory fails here.
	 */
	private final VariableProvider variableProvider = new VariableProvider () {
		public int readValue (int index, boolean signed, boolean postIncrement) {
			throw new UnsupportedOperationException ("Expression must be constant");
		}

		public int readLocation (String base, int offset, boolean postIncrement) throws UnknownVariableException {
			throw new UnsupportedOperationException ("Expression must be constant");
		}

		public int getBankAt (int address) {
			throw new UnsupportedOperationException ("Expression must be constant");
		}

		// Packs a bank into bits 16 and up. For example, address 0x4123 in bank 2 becomes 0x24123.
		public int mapBank (int address, int realBank) {
			return (realBank << 16) | (address & 0xFFFF);
		}

		public boolean isConstantRead (int index) {
			return false;
		}

		// Symbols, locals and aliases count as constant, user variables do not, and any other name
		// raises `UnknownVariableException`.
		public boolean isConstant (String base) throws UnknownVariableException {
			if (!symbols.containsKey(base) && !locals.containsKey(base) && !aliases.containsKey(base)) {
				if (!variables.containsKey(base)) throw new UnknownVariableException (base);
				return false;
			}
			return true;
		}

		// Looks in locals before global symbols, after one alias step. User variables are not
		// resolved here and raise `UnknownVariableException`.
		public long getValue (String base, boolean signed) throws UnknownVariableException {
			String alias = aliases.get(base);
			if(null != alias) {
				base = alias;
			}
			Symbols.Symbol symbol = locals.get(base);
			if (symbol == null) symbol = symbols.get(base);
			if (symbol == null) throw new UnknownVariableException (base);
			// A banked symbol yields the same packed form as `mapBank`, which `parseAddress` later
			// unpacks with `>> 16`. A negative bank returns the bare address.
			if (symbol.getBank() >= 0) {
				return (symbol.getBank() << 16) | (symbol.getAddress() & 0xFFFF);
			}
			return symbol.getAddress();
		}
	};

	private final ActionGroup DEFAULT_GROUP = new ActionGroup (null, null);
	
	private enum Directive {
		DEBUGFILE, ALWAYS, IF, IFDEF, IFEMU, IFNOTDEF, IFNOTEMU, ELSE, SYM, LOCAL, ALIAS, VAR, STR, GROUP, ENDGROUP, INCLUDE, SYMFILE, RADIX, SIGNEDNESS,
		WARNING, ERROR
	}
	
	private DebugFile (File debugfile, List<Symbols.Symbol> symbols, Collection<String> internalVariables, String emuliciousVersion, WarningHandler warningHandler) throws IOException {
		this.internalVariables = internalVariables;
		for (Symbols.Symbol symbol : symbols) {
			this.symbols.put (symbol.getLabel(), symbol);
		}
		parse (new ParsingState (debugfile, emuliciousVersion, warningHandler));
	}
	
	public static Tokenizer getTokenizer () {
		return tokenizer;
	}
	
	public Map<String, ActionGroup> getGroups () {
		return Collections.unmodifiableMap (groups);
	}
	
	public List<Action> getUngroupedActions () {
		return Collections.unmodifiableList (DEFAULT_GROUP.getActions());
	}
	
	public Map<String, Variable> getVariables () {
		return Collections.unmodifiableMap (variables);
	}
	
	public Set<File> getIncludedFiles () {
		return Collections.unmodifiableSet (includedFiles);
	}
	
	public String getString (String reference) {
		return strings.get (reference);
	}
	
	/**
	 * Blank and comment lines (emptied by `normalizeLine`) neither dispatch nor clear `firstLine`.
	 * The reader is closed only when the end of the file is reached.
	 */
	private void parse (ParsingState state) throws IOException {
		firstLine = true;
		String line = state.readLine();
		while (null != line) {
			line = normalizeLine (line);
			if (!line.isEmpty()) {
				if (line.charAt(0) == '@') {
					parseDirective (line, state);
				} else {
					parseAction (line, state);
				}
				firstLine = false;
			}
			line = state.readLine();
		}
		state.close();
	}
	
	/**
	 * Strips the leading `@` and resolves the keyword through the trie. The argument is whatever
	 * follows the keyword's length, trimmed.
	 */
	private void parseDirective (String line, ParsingState state) throws IOException {
		line = line.substring(1);
		if (line.isEmpty()) throw new IllegalArgumentException (state.getContext (1) + "Invalid directive \"@\" encountered.");
		Directive directive = (Directive) state.directiveTrie.get (line);
		// Inside a skipped section only conditional directives are processed. Unknown and
		// private-use directives are silently ignored there, because `isConditional(null)` is
		// false.
		if (state.skipNonConditionals && !isConditional (directive)) return;
		// A line that began with `@@` is a private-use directive, which `parsePrivateUse` always
		// rejects.
		if (line.charAt(0) == '@') {
			parsePrivateUse (line, state);
			return;
		}
		if (directive == null) throw new IllegalArgumentException (state.getContext (1) + "Invalid directive \"" + line + "\" encountered.");
		// Checked after the skip test, so the very first non-empty line must be `@debugfile` in
		// every file, including included ones.
		if (firstLine && directive != Directive.DEBUGFILE) throw new IllegalArgumentException (state.getContext (1) + "First directive must be \"@debugfile\" directive but \"" + line + "\" was encountered.");
		String argument = line.substring (directive.toString().length()).trim();
		handleDirective (state, directive, argument);
	}
	
	private void handleDirective (ParsingState state, Directive directive, String argument) throws IOException {
		switch (directive) {
			case DEBUGFILE:
				String[] segments = argument.split ("\\.");
				// For an argument such as `1.2`, the major version is 1. The loop below only
				// validates that 2 is an integer.
				int debugfileMajorVersion = Integer.parseInt (segments[0]);
				// A major version of 0 is refused, which also keeps 0 free as the "unset" marker
				// of the field.
				if (debugfileMajorVersion == 0) {
					throw new IllegalArgumentException (state.getContext(1) + "Illegal \"@debugfile\" directive encountered. Leading zeros are forbidden in the version number.");
				}
				if (this.debugfileMajorVersion != 0 && debugfileMajorVersion != this.debugfileMajorVersion) {
					throw new IllegalArgumentException (state.getContext(1) + "Debugfile version conflicts with current debugfile version: " + debugfileMajorVersion + " != " + this.debugfileMajorVersion);
				}
				this.debugfileMajorVersion = debugfileMajorVersion;
				for (int i = 1; i < segments.length; i++) {
					Integer.parseInt (segments[i]);  // Throws exception on invalid format
				}
				break;
			case ALWAYS:
				state.skipNonConditionals = false;
				break;
			// `skipNonConditionals` is true when the following lines must be skipped, so
			// `handleIf` returns true when the expression evaluates to 0.
			case IF:
				state.skipNonConditionals = handleIf (state, argument);
				break;
			case IFDEF:
			case IFNOTDEF:
				// For `@ifdef`, skipping happens when the name is undefined (`defined ^ true`).
				// For `@ifnotdef`, skipping happens when it is defined. The skip flag is a single
				// boolean, so conditionals do not nest.
				state.skipNonConditionals = isDefined (state, argument) ^ (directive == Directive.IFDEF);  // Check if the symbol is defined and skip non-conditionals on condition result
				break;
			case IFEMU:
			case IFNOTEMU:
				state.skipNonConditionals = handleIfEmu (state, argument.split ("\\s*,\\s*")) ^ (directive == Directive.IFEMU);  // condition must be true xor directive must be ifnotemu
				break;
			case ELSE:
				// A skipped section ends at `@else`. When the argument starts with a conditional
				// directive (for example `@else ifdef X`), that condition decides the skip
				// instead, which gives else-if chains.
				if (state.skipNonConditionals) {
					// We may accept a conditional directive followed by the "else" directive
					Directive conditionalDirective = (Directive) state.directiveTrie.get (argument);
					if (conditionalDirective != null) {  // Invalid directives are silently ignored in skipped sections, so this may not be a directive.
						// Handle the conditional directive
						if (!isConditional (conditionalDirective)) throw new IllegalArgumentException (state.getContext(1) + "Encountered " + argument + " after @else. Only conditional directives are allowed after an \"@else\" directive.");
						handleDirective (state, conditionalDirective, argument.substring (conditionalDirective.toString().length()).trim());
					} else {
						state.skipNonConditionals = false;
					}
				}
				break;
			case SYM:
				handleSym (state, argument);
				break;
			case LOCAL:
				handleLocal(state, argument);
				break;
			case ALIAS:
				handleAlias(state, argument);
				break;				
			case VAR:
				handleVar (state, argument);
				break;
			case STR:
				handleStr (state, argument);
				break;
			case GROUP:
				handleGroup (state, argument);
				break;
			case ENDGROUP:
				state.currentGroup = DEFAULT_GROUP;
				break;
			case INCLUDE:
				try {
					// The parent's locals are saved and the included file gets a copy, so they are
					// restored once the included file has been parsed.
					Map<String, Symbols.Symbol> locals = this.locals;
					this.locals = new HashMap<String, Symbols.Symbol>(locals);
					parse (state.include (parseString (state, argument)));
					this.locals = locals;
				} catch (IOException ex) {
					throw new RuntimeException (state.getContext(1) + "An error occurred handling an @include directive: " + ex.getMessage());
				}
				break;
			// The file name is a quoted string or an `@str` id, resolved relative to the current
			// file's directory. Loaded symbols replace same-named existing ones.
			case SYMFILE:
				for (Symbols.Symbol symbol : Symbols.loadSymbols (state.getSymFile (parseString(state, argument)))) {
					symbols.put(symbol.getLabel(), symbol);
				}
				break;
			// The radix belongs to the current `ParsingState`, so an included file starts again at
			// the default of 10 and does not change the including file.
			case RADIX:
				if ("2".equals (argument)) state.radix = 2;
				else if ("10".equals (argument)) state.radix = 10;
				else if ("16".equals (argument)) state.radix = 16;
				else throw new IllegalArgumentException (state.getContext(1) + "Illegal argument for @radix directive: " + argument);
				break;
			case SIGNEDNESS:
				if ("SIGNED".equalsIgnoreCase (argument)) {
					state.signedness = true;
				} else if ("UNSIGNED".equalsIgnoreCase (argument)) {
					state.signedness = false;
				} else {
					throw new IllegalArgumentException (state.getContext(1) + "Illegal signedness \"" + argument + "\" encountered.");
				}
				break;
			// The argument is passed on as-is, without the file and line context.
			case WARNING:
				state.warningHandler.handleWarning (argument);
				break;
			// Stops parsing. The message is the argument alone, without file and line context.
			case ERROR:
				throw new IllegalArgumentException (argument);
		}
	}
	
	/**
	 * The first token is the name. The rest of the argument is evaluated as a constant expression
	 * under the current radix and signedness, and redefining a name replaces its value.
	 */
	private void handleVar (ParsingState state, String argument) {
		try {
			Token[] tokens = tokenizer.tokenize (argument, state.radix);
			if (tokens.length == 0) throw new ParseException ("Invalid \"@var\" directive encountered. Name and value missing.");
			if (tokens.length == 1) throw new ParseException ("Invalid \"@var\" directive encountered. Value missing.");
			// The `_` prefix keeps user variables apart from symbols and from the `@`-prefixed
			// internal variables.
			if (tokens[0].getToken().charAt(0) != '_') throw new ParseException ("Invalid \"@var\" directive encountered. Names of user variables must begin with an underscore (_).");
			variables.put(tokens[0].getToken(), new Variable (tokens[0].getToken(), evaluate (state, argument.substring (tokens[0].getToken().length()))));
		} catch (ParseException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		} catch (UnknownVariableException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		}
	}

	/**
	 * Evaluates through `variableProvider`, so only literals, symbols, locals and aliases are
	 * allowed. Anything that reads memory throws.
	 */
	private long evaluate (ParsingState state, String argument) throws UnknownVariableException, ParseException {
		return new Expression (argument, tokenizer, state.radix).getValue (variableProvider, null, state.signedness);
	}
	
	/**
	 * Syntax is a name followed by an address, which may include a bank such as `3:$4000`. The
	 * address is parsed with the file's current signedness.
	 */
	private void handleSym (ParsingState state, String argument) {
		try {
			Token[] tokens = tokenizer.tokenize (argument, state.radix);
			if (tokens.length == 0) throw new ParseException ("Invalid \"@sym\" directive encountered. Name and address missing.");
			if (tokens.length == 1) throw new ParseException ("Invalid \"@sym\" directive encountered. address missing.");
			Address address = parseAddress (state, argument.substring (tokens[0].getToken().length()));
			symbols.put (tokens[0].getToken(), new Symbol (tokens[0].getToken(), address.getBank(), address.getAddress()));
		} catch (ParseException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		}
	}
	
	private void handleLocal(ParsingState state, String argument) {
		try {
			Token[] tokens = tokenizer.tokenize (argument, state.radix);
			if (tokens.length == 0) throw new ParseException ("Invalid \"@local\" directive encountered. Name and address missing.");
			if (tokens.length == 1) throw new ParseException ("Invalid \"@local\" directive encountered. address missing.");
			Address address = parseAddress (state, argument.substring (tokens[0].getToken().length()));
			locals.put (tokens[0].getToken(), new Symbol (tokens[0].getToken(), address.getBank(), address.getAddress()));
		} catch (ParseException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		}		
	}
	
	/**
	 * Returns the new skip flag: true (skip) when the condition is 0, false otherwise.
	 */
	private boolean handleIf (ParsingState state, String argument) {
		try {
			long result = evaluate (state, argument);
			if (result == 0) {
				return true;
			}
			return false;
		} catch (ParseException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		} catch (UnknownVariableException ex) {
			throw new IllegalArgumentException (state.getContext(1) + ex.getMessage());
		}
	}
	
	private void handleGroup (ParsingState state, String line) {
		int firstSpace = line.indexOf (' ');
		if (firstSpace < 0) firstSpace = line.length();
		String id = line.substring (0, firstSpace);
		String displayName = parseString(state, line, firstSpace, true);
		state.currentGroup = groups.get (id);
		if (state.currentGroup != null) {
			// An existing group keeps the name it was first given. A different name only produces
			// a warning.
			if (displayName != null && !displayName.equals (state.currentGroup.getDisplayName())) {
				state.warningHandler.handleWarning (state.getContext (1) + "Ignored new display name \"" + displayName + "\" for group " + id + " (\"" + state.currentGroup.getDisplayName() + "\")");
			}
		} else {
			state.currentGroup = new ActionGroup (id, displayName);
		}
		groups.put (id, state.currentGroup);
	}
	
	/**
	 * The text spans from the first quote after the id to the last quote on the line, so inner
	 * quotes are kept. For example, `greet "say "hi""` stores `say "hi"`.
	 */
	private void handleStr (ParsingState state, String line) {
		final int firstSpace = line.indexOf (' ');
		if (firstSpace < 0) throw new IllegalArgumentException (state.getContext (1) + "Invalid \"@str\" directive encountered.");
		String id = line.substring (0, firstSpace);
		int firstQuote = line.indexOf('"', firstSpace);
		int lastQuote = line.lastIndexOf('"');
		if (lastQuote <= firstQuote) throw new IllegalArgumentException (state.getContext (1) + "Invalid \"@str\" directive encountered.");
		String display = line.substring (firstQuote + 1, lastQuote);
		strings.put (id, display);
	}
	
	/**
	 * Expects `name target` separated by a single space. Quotes are removed from the target before
	 * it is checked.
	 */
	private void handleAlias(ParsingState state, String line) {
		String[] a = line.split(" ");

		String fromAlias = a[0];
		String toAlias = a[1].replace("\"", "");

		// Only global symbols are valid targets, not locals.
		if(!symbols.containsKey(toAlias)) {
			throw new IllegalArgumentException (state.getContext (1) + "Symbol '" + toAlias + "' is undefined.");
		}

		aliases.put(fromAlias, toAlias);
	}
	
	/**
	 * These directives are still processed while skipping, because they are what can end or change
	 * a skipped section.
	 */
	private static boolean isConditional (Directive directive) {
		if (directive == null) return false;
		switch (directive) {
			case ALWAYS:
			case IF:
			case IFDEF:
			case IFEMU:
			case IFNOTDEF:
			case IFNOTEMU:
			case ELSE:
				return true;
			default:
				return false;
		}
	}
	
	private boolean isDefined (ParsingState state, String name) {
		if (name.isEmpty()) return false;
		// A leading "@" checks user variables first, then internal variables ignoring case.
		// Names without "@" are resolved as symbols through aliases and locals.
		if (name.charAt(0) == '@') {
			if (variables.containsKey (name.substring (1))) return true;
			for (String internalVariable : internalVariables) {
				if (internalVariable.equalsIgnoreCase (name.substring (1))) return true;
			}
			return false;
		}
		return resolveSymbol (name) != null;
	}
	
	/**
	 * Applies one alias step, then prefers a local over a global of the same label. Returns null
	 * when neither exists.
	 */
	public Symbols.Symbol resolveSymbol(String label) {
		String alias = aliases.get(label);
		if(null != alias) {
			label = alias;
		}
		
		// Locals shadow global symbols with the same label.
		Symbols.Symbol local = locals.get(label);
		if (local != null) return local;
		return symbols.get (label);
	}
	
	/**
	 * Replaces the map reference that `resolveSymbol` and `variableProvider` consult.
	 */
	public void setLocals (Map<String, Symbols.Symbol> locals) {
		this.locals = locals;
	}
	
	/**
	 * Specs are comma-separated, and only specs whose first word is Emulicious matter; specs
	 * naming anything else leave the result false. For example, `Emulicious >= 2.0 < 3.0` checks
	 * both pairs and needs all of them to hold.
	 */
	private static boolean handleIfEmu (ParsingState state, String[] emulatorSpecs) throws NumberFormatException {
		boolean rv = false;  // If no spec for this emulator is found, the condition is false.
		for (String spec : emulatorSpecs) {
			String[] parts = spec.split ("\\s+");
			if (parts.length > 0 && "Emulicious".equalsIgnoreCase (parts[0])) {  // Tokens are case insensitive
				if (parts.length == 1) return true;  // If there is only "Emulicious" specified, we return true.
				// A lone version means equality, and this spec decides the result immediately.
				if (parts.length == 2) return checkVersion ("=", state.emuliciousVersion, parseEmuliciousVersion (parts[1], state.warningHandler));
				// After the name, the words must come in operator/version pairs. An odd count such
				// as `Emulicious >= 2.0 3` is a syntax error.
				if ((parts.length - 1) % 2 == 0) {
					rv = true;
					for (int i = 2; i < parts.length; i += 2) {  // For every pair of operator+version
						// parts[i-1] is the operator
						// parts[i] is the version number
						boolean result = checkVersion (parts[i - 1], state.emuliciousVersion, parseEmuliciousVersion (parts[i], state.warningHandler));
						if (!result) {
							rv = false;
							break;
						}
					}
				} else throw new IllegalArgumentException (state.getContext(1) + "Syntax error in emulator spec: " + spec);
			}
		}
		return rv;
	}

	/**
	 * Accepts `<`, `<=`, `<>`, `>`, `>=`, `!=`, `=` and `==` on the integer forms of the versions.
	 * Any other operator throws.
	 */
	private static boolean checkVersion (String operator, int emuliciousVersion, int specifiedVersion) {
		switch (operator.charAt(0)) {
			case '<':
				if (operator.length() == 1) return emuliciousVersion < specifiedVersion;
				if (operator.length() == 2) {
					if (operator.charAt(1) == '=') return emuliciousVersion <= specifiedVersion;
					if (operator.charAt(1) == '>') return emuliciousVersion != specifiedVersion;
				}
				break;
			case '>':
				if (operator.length() == 1) return emuliciousVersion > specifiedVersion;
				if (operator.length() == 2 && operator.charAt(1) == '=') return emuliciousVersion >= specifiedVersion;
				break;
			case '!':
				if (operator.length() == 2 && operator.charAt(1) == '=') return emuliciousVersion != specifiedVersion;
				break;
			case '=':
				if (operator.length() == 1 || operator.length() == 2 && operator.charAt(1) == '=') return emuliciousVersion == specifiedVersion;
				break;
		}
		throw new IllegalArgumentException ("Invalid operator encountered in emulator spec.");
	}
	
	/**
	 * A null or unparsable version produces a warning and the value 0 instead of an exception.
	 */
	static int parseEmuliciousVersion (String version, WarningHandler warningHandler) {
		if (version == null) {
			warningHandler.handleWarning ("Invalid version number encountered: " + version);
			return 0;
		}
		try {
			// Dots and dashes are removed before parsing. For example, `2.0-3` becomes 203.
			return Integer.parseInt (version.replaceAll("-|\\.", ""));
		} catch (NumberFormatException ex) {
			warningHandler.handleWarning ("Invalid version number encountered: " + version);
			return 0;
		}
	}
	
	/**
	 * Always throws, because no private-use directive is defined.
	 */
	private static void parsePrivateUse (String line, ParsingState state) {
		throw new IllegalArgumentException (state.getContext(1) + "Private-use directive \"" + line + "\" encountered. Currently no private-use directives are defined for Emulicious.");
	}
	
	/**
	 * An action line has the form `ranges options [condition] : cmd; cmd`. Ranges end at the first
	 * space, and options end at the next space or colon.
	 */
	private void parseAction (String line, ParsingState state) {
		if (state.skipNonConditionals) return;
		char lastChar = line.charAt (line.length() - 1);
		
		// if action ends with : or ;, it is a continuing line
		if (lastChar == ';' || lastChar == ':') {
			state.accumulatedActionString += line + '\n';
			return;
		}
		
		line = state.accumulatedActionString + line;
		state.accumulatedActionString = "";
		
		// The first space separates the address ranges from the rest of the line.
		int firstSpace = line.indexOf(' ');
		if(firstSpace < 0) {
			throw new IllegalArgumentException (state.getContext (1) + "Invalid action line encountered: " + line);
		}
		
		// Split the string into options and the remainder of the line - which is the condition and command
		String remainder = line.substring(firstSpace).trim();
		
		// Figure out where the options end
		int fs = Math.min (remainder.indexOf (' ') & 0x7FFFFFFF, remainder.indexOf (':') & 0x7FFFFFFF);
		// `indexOf` returns -1 when the character is absent, and masking that with `0x7FFFFFFF`
		// gives `Integer.MAX_VALUE`, so `min` picks whichever separator exists. For example,
		// `rw:break` gives 2 and the options `rw`. If neither separator is present, `fs` is too
		// large and the line is rejected.
		if (fs >= remainder.length()) {
			throw new IllegalArgumentException (state.getContext (1) + "Invalid action line encountered: " + line);
		}
		
		// Options containing `ss` force an unsigned action. Otherwise a single `s` or `@signedness
		// signed` makes it signed, so `rs` is signed and `rss` is not.
		String options = remainder.substring(0, fs).toLowerCase();
		
		// Alright, we have the options - now the condition
		// Check whether this is a signed action
		boolean signedAction = !options.contains("ss") && (options.contains("s") || state.signedness);
		AddressRange[] ranges = parseAddressRanges (line, firstSpace, state, signedAction);
		
		remainder = remainder.substring(fs).trim();
		// The condition ends at the first colon outside square brackets, so a banked memory access
		// like `[1:$C000]` stays whole.
		int end = endIndexOfConditionExpression(remainder);
		String conditionExpr = remainder.substring(0, end);
		// An empty condition yields null, meaning the action has no condition.
		Expression condition = parseExpression (state, conditionExpr);

		remainder = remainder.substring(end).trim();
		if (remainder.isEmpty() || remainder.charAt(0) != ':') {
			throw new IllegalArgumentException (state.getContext (1) + "Action line is missing commands.");
		}
		
		Condition cond = new Condition(ranges, options, condition);
		
		// The action captures the current radix, the signedness decision and the current locals
		// map, and is added to the group that is current at this line.
		Action action = new Action(cond, parseCommands(state, remainder.substring(1).trim(), signedAction), state.radix, signedAction, locals);
		state.currentGroup.addAction (action);
	}
	
	/**
	 * Null or empty input yields null rather than an expression, which callers treat as "absent".
	 * Parse errors are rethrown with file and line context.
	 */
	private static Expression parseExpression (ParsingState state, String expr) {
		if (expr == null || expr.isEmpty()) return null;
		try {
			return new Expression (expr, tokenizer, state.radix);
		} catch (ParseException ex) {
			throw new RuntimeException (state.getContext (1) + ex.getMessage());
		}
	}
	
	/**
	 * Returns the index of the first colon not enclosed in `[...]`, or the string length if there
	 * is none. For example, `[1:$10] == 3 : break` returns the index of the colon after 3.
	 */
	private static int endIndexOfConditionExpression(String line) {
		int i, length = line.length();
		for (i = 0; i < length; i++) {
			char c = line.charAt(i);
			switch(c) {
				// Jumps to the closing bracket, so colons inside memory accesses are not treated
				// as separators.
				case '[':
					i++;
					while(i < length && line.charAt(i) != ']') {
						i++;
					}
					break;
				case ':':
					return i;
			}
		}
		return i;
	}
	
	/**
	 * Every command is parsed first. Then each `skip` is checked: with 3 commands, a skip at index
	 * 0 may have amount 2 (0 + 2 < 3), but amount 3 is rejected.
	 */
	private Command[] parseCommands(ParsingState state, String commands, boolean signedAction) {
		String[] commandMnemonics = splitCommands (state, commands);
		Command[] commands_ = new Command[commandMnemonics.length];
		for (int i = 0; i < commands_.length; i++) {
			commands_[i] = parseCommand (state, commandMnemonics[i], signedAction);
		}
		for (int i = 0; i < commands_.length; i++) {
			if (commands_[i] instanceof SkipCommand && i + ((SkipCommand)commands_[i]).getAmount() >= commands_.length) throw new RuntimeException (state.getContext (1) + "Invalid argument for @skip directive: " + ((SkipCommand)commands_[i]).getAmount() + "\nCannot skip past the end of the list of commands.");
		}
		return commands_;
	}
	
	/**
	 * Splits on semicolons outside quoted strings. Inside a string, `{...}` is jumped over as a
	 * unit, so a quote or semicolon inside braces does not end the string.
	 */
	private static String[] splitCommands (ParsingState state, String commands) {
		List<String> commandList = new ArrayList<String> ();
		// find semicolons outside of quotation marks
		int start = 0;
		int l = commands.length();
		for (int i = 0; i < l; i++) {
			char c = commands.charAt (i);
			if (c == ';') {
				commandList.add (commands.substring (start, i).trim());
				start = i + 1;
			} else if (c == '"') {  // beginning of a string
				i++;
				while (i < l) {
					c = commands.charAt (i);
					// Continuation lines are joined with newlines, so reaching one inside a string
					// means the string was never closed on its line.
					if (c == '\n') throw new IllegalArgumentException (state.getContext (1) + "Closing quotation mark is missing.");
					if (c == '{') {
						int j = i + 1;
						while (j < l && commands.charAt (j) != '}') j++;
						if (j < l) i = j;  // Skip to the } char ending this interpolated string.
					} else if (c == '"') {
						break;
					}
					i++;
				}
			}
		}
		// A text after the last semicolon is added only when it is non-empty. An empty piece
		// between two semicolons is kept and is later rejected by `parseCommand`.
		if (start < l) commandList.add (commands.substring (start).trim());
		return commandList.toArray (new String[commandList.size()]);
	}
	
	/**
	 * The keyword is found through the command trie, and its enum name length marks where the
	 * command's arguments begin.
	 */
	private Command parseCommand (ParsingState state, String cmdStr, boolean signedAction) {
		if (cmdStr == null || cmdStr.isEmpty()) throw new IllegalArgumentException (state.getContext (1) + "Command expected but was not there.");
		// A leading underscore marks a private-use command, and none are defined.
		if (cmdStr.charAt(0) == '_') {
			throw new IllegalArgumentException (state.getContext (1) + "Private-use directive \"" + cmdStr + "\" encountered. Currently no private-use directives are defined for Emulicious.");
		}
		CommandKeyword key = (CommandKeyword) state.commandTrie.get (cmdStr);
		if (key == null) throw new IllegalArgumentException (state.getContext (1) + "Illegal command encountered: " + cmdStr);
		switch(key) {
			case BREAK:
				return new BasicCommand (CommandKeyword.BREAK);
			case RESET:
				return new BasicCommand (CommandKeyword.RESET);
			case MESSAGE:
				return new MessageCommand (parseString (state, cmdStr, key.toString().length()));
			case ALERT:
				return new AlertCommand (parseString (state, cmdStr, key.toString().length()));
			case ENABLE:
				return new EnableCommand (cmdStr.substring (key.toString().length()).trim());
			case DISABLE:
				return new DisableCommand (cmdStr.substring (key.toString().length()).trim());
			case TOGGLE:
				return new ToggleCommand (cmdStr.substring (key.toString().length()).trim());
			case SET:
				// Syntax is `set target := expr`, and exactly one `:=` is allowed.
				String[] splits = cmdStr.substring (key.toString().length()).split (":=");
				try {
					if (splits.length != 2) throw new IllegalArgumentException (state.getContext (1) + "Invalid set command encountered.");
					splits[0] = splits[0].trim();
					Token[] tokens = tokenizer.tokenize (splits[0], state.radix);
					String name = tokens[0].getToken();
					LValue lvalue;
					// The target can take three forms. `&expr` targets a bank, `[bank:addr]`
					// targets memory, and a single name targets a variable.
					if ("&".equals (name)) {
						lvalue = new BankLValue (parseExpression (state, splits[0].substring(1)));
					} else if ("[".equals (name)) {
						lvalue = new MemoryAccess (tokens, parseAddressExpression (state, stripMemoryAccess (splits[0])));
					} else if (tokens.length == 1) {
						// Symbols and locals are constants and cannot be assigned.
						if (symbols.containsKey (name) || locals.containsKey (name)) {
							throw new RuntimeException (state.getContext (1) + "Invalid set command encountered. Cannot set value of a symbol: " + name);
						}
						// A leading `@` is dropped. Names starting with `_` must then already be
						// defined by `@var`, while other names are accepted without a check here.
						if (name.charAt(0) == '@') name = name.substring(1);
						if (name.charAt(0) == '_' && !variables.containsKey (name)) {
							throw new RuntimeException (state.getContext (1) + "Undefined variable encountered: " + name);
						}
						lvalue = new VariableLValue (name);
					} else {
						throw new RuntimeException (state.getContext (0) + "Invalid set command encountered.");
					}
					Expression expr = parseExpression (state, splits[1]);
					return new SetCommand (lvalue, expr);
				} catch (ParseException ex) {
					throw new RuntimeException (state.getContext (1) + ex.getMessage());
				}
			case JUMP:
				// The jump target is parsed like a range address, using the action's signedness.
				return new JumpCommand (parseAddress (state, cmdStr.substring (key.toString().length()).trim(), signedAction));
			case NOP:
				return new BasicCommand (CommandKeyword.NOP);
			case DONE:
				return new BasicCommand (CommandKeyword.DONE);
			case SKIP:
				try {
					// The skip amount must be a constant expression. `parseCommands` later checks
					// that it stays within the command list.
					return new SkipCommand ((int) evaluate (state, cmdStr.substring(key.toString().length())));
				} catch (UnknownVariableException ex) {
					throw new RuntimeException (state.getContext (1) + ex.getMessage());
				} catch (ParseException ex) {
					throw new RuntimeException (state.getContext (1) + ex.getMessage());
				} catch (ArrayIndexOutOfBoundsException ex) {
					throw new RuntimeException (state.getContext (1) + ex.getMessage());
				}
			case IF:
				return new IfCommand (parseExpression (state, cmdStr.substring (key.toString().length())));
			case ELSE:
				return new BasicCommand (CommandKeyword.ELSE);
		}
		throw new IllegalArgumentException (state.getContext (1) + "Illegal command encountered: " + cmdStr);
	}
	
	/**
	 * Trims whitespace and control characters around `[...]`, then removes the brackets and any
	 * trailing `!`, `?` or `^` before `]`. For example, ` [$C000!] ` gives `$C000`.
	 */
	private static String stripMemoryAccess(String memoryAccess) {
		int start = 0;
		int end = memoryAccess.length();
		while (memoryAccess.charAt (start) <= 32) start++;
		if (memoryAccess.charAt (start) != '[') throw new IllegalArgumentException ("Not a memory access");
		start++;
		while (memoryAccess.charAt (end - 1) <= 32) end--;
		if (memoryAccess.charAt (end - 1) != ']') throw new IllegalArgumentException ("Not a memory access");
		// Drops the `]`, then the following loop strips the suffix characters.
		end--;
		while ("!?^".indexOf (memoryAccess.charAt (end - 1)) >= 0) end--;
		return memoryAccess.substring (start, end);
	}
	
	/**
	 * Ranges are the comma-separated text before `actionStrEnd`.
	 */
	private AddressRange[] parseAddressRanges(String line, int actionStrEnd, ParsingState state, boolean signedAction) {
		// A leading `*` matches every address from 0x0000 to 0xFFFF in any bank (bank -1).
		if (line.charAt(0) == '*') return new AddressRange[]{ new AddressRange(new Address(-1, 0x0000), new Address(-1, 0xFFFF)) };

		String addrString = line.substring(0, actionStrEnd);

		String[] ranges = addrString.split(",");
		AddressRange[] rv = new AddressRange[ranges.length];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = parseAddressRange (state, ranges[i], signedAction);
		}
		return rv;
	}
	
	/**
	 * `a--b` is an inclusive range, `a++n` is a start plus a length, and a single address gives a
	 * range with a null end.
	 */
	private AddressRange parseAddressRange (ParsingState state, String range, boolean signedAction) {
		// Look for any particular range delimiters - double dash or double plus
		int dots = Math.max(range.indexOf("--"), range.indexOf("++"));
		// `Math.max` selects whichever delimiter was found, since the other index is -1.
		if (dots >= 0) {
			// Split the string up according to the delimiter
			char delim = range.charAt(dots);
			String fst = range.substring(0, dots);
			String snd = range.substring(dots + 2);

			// Parse the strings as address definitions
			Address start_ = parseAddress (state, fst, signedAction);
			Address end_ = parseAddress (state, snd, signedAction);

			// A `++` length of 0 is rejected. For example, `$C000++$10` yields the end `$C00F`
			// through `addAddresses`.
			if(delim == '+' && (end_.getAddress() & 0xFFFF) == 0) {
				throw new RuntimeException (state.getContext (1) + "The length in an address range must not be zero: " + range);
			}
			
			// return the range, based on the delimiter
			return new AddressRange(start_, delim == '+' ? addAddresses(start_, end_) : end_);
		} else {
			// A single address leaves the range end null.
			Address addr = parseAddress (state, range, signedAction);
			return new AddressRange (addr, null);
		}
	}
	
	/**
	 * Uses the file's current signedness. Action ranges and jumps pass the action's signedness
	 * instead.
	 */
	private Address parseAddress (ParsingState state, String address) {
		return parseAddress (state, address, state.signedness);
	}

	/**
	 * Returns a bank and a 16-bit address. Text before the first colon is the bank, and bank -1
	 * means none was given or implied.
	 */
	private Address parseAddress (ParsingState state, String address, boolean signedAddr) {
		address = address.trim();
		int length = address.length();
		
		int split = -1;
		// Only the first colon or space marks the split. The text after it is the address
		// expression.
		for (int i = 0; i < length; i++) {
			char teststring = address.charAt(i);
			if (teststring == ':' || teststring == ' ') {
				split = i;
				break;
			}
		}
		
		// The address must be constant, so it may only use literals, symbols, locals and aliases.
		Expression address_ = parseExpression (state, address.substring(split + 1));

		try {
			if (!address_.isConstant (variableProvider, null)) {
				throw new RuntimeException (state.getContext (1) + "Address '" + address + "' is not constant.");
			}
		} catch (UnknownVariableException ex) {
			throw new RuntimeException (state.getContext (1) + ex.getMessage());
		}
		try {
			// Parse out the address
			int addr_ = (int) address_.getValue (variableProvider, null, signedAddr);
			
			// Parse out the chunk
			int chunk_ = -1;
			// An explicit bank is evaluated and masked to 16 bits. A leading colon such as
			// `:$4000` means no bank.
			if (split >= 0 && address.charAt(split) == ':') {
				if (split == 0) {
					chunk_ = -1;
				} else {
					chunk_ = (int) (parseExpression (state, address.substring(0, split)).getValue (variableProvider, null, signedAddr) & 0xFFFF);
				}
			} else {
				// Without an explicit bank, a symbol-based address takes its bank from the packed
				// upper bits. A plain number or symbols without a bank keep bank -1.
				for (String name : address_.getVariableNames()) {
					// For a symbol in bank 3 at 0x4000, `getValue` returns 0x34000, so the implied
					// bank is 3 and the address is 0x4000. A plain number names no variables and
					// keeps bank -1.
					Symbols.Symbol symbol = resolveSymbol (name);
					if (symbol == null || symbol.getBank() >= 0) {
						// chunk is implied
						chunk_ = addr_ >> 16;
						break;
					}
				}
			}
			// Only the low 16 bits are kept as the address, since any bank part has been moved to
			// `chunk_`.
			return new Address(chunk_, addr_ & 0xFFFF);
		} catch (UnknownVariableException ex) {
			throw new RuntimeException (state.getContext (1) + ex.getMessage());
		}
	}
	
	/**
	 * Unlike `parseAddress`, both parts stay unevaluated expressions, so a memory-access target
	 * may depend on runtime values. Without a colon, the bank is null and the whole text is the
	 * address.
	 */
	private static AddressExpression parseAddressExpression (ParsingState state, String address) {
		int split = address.indexOf (':');
		Expression bank = split >= 0 && address.charAt (split) == ':' ? parseExpression (state, address.substring (0, split)) : null;
		Expression addr = parseExpression (state, address.substring (split + 1));
		return new AddressExpression (bank, addr);
	}
	
	/**
	 * Computes the inclusive end of a `++` range in the start's bank: start + length - 1.
	 */
	private static Address addAddresses(Address first, Address second) {
		return new Address(first.getBank(), first.getAddress() + (second.getAddress() & 0xFFFF) - 1);
	}
	
	/**
	 * Parses a required string starting at index 0.
	 */
	private String parseString (ParsingState state, String cmdStr) {
		return parseString (state, cmdStr, 0);
	}

	private String parseString (ParsingState state, String cmdStr, int start) {
		return parseString (state, cmdStr, start, false);
	}
	
	private String parseString (ParsingState state, String cmdStr, int start, boolean optional) {
		int l = cmdStr.length();
		int s = start;
		while (s < l && cmdStr.charAt (s) <= 32) s++;
		if (s < l && cmdStr.charAt (s) == '"') {  // If it starts with quotation marks, it must be a valid string, otherwise  it's not a string but can be some other argument
			s++;
			int e = s;
			while (e < l) {
				char c = cmdStr.charAt (e);
				if (c == '{') {
					int i = e + 1;
					while (i < l && cmdStr.charAt (i) != '}') i++;
					if(i < l) e = i;
				} else if (c == '"') {
					break;
				}
				e++;
			}
			// `e < l` means a closing quote was found, and after it only whitespace may follow.
			if (e < l) {
				// verify that nothing follows the closing quotation mark.
				for (int i = e + 1; i < cmdStr.length(); i++) {
					if(cmdStr.charAt (i) > 32) {
						throw new IllegalArgumentException (state.getContext (1) + "Syntax error. Encountered the following after a string expression: " + cmdStr.substring (e + 1));
					}
				}
				return cmdStr.substring (s, e);
			} else {
				throw new IllegalArgumentException (state.getContext (1) + "Closing quotation mark is missing.");
			}
		}
		if (optional) return null;
		// The unquoted remainder is taken as an `@str` id, so `message greet` prints the text
		// defined by `@str greet`.
		String ref = cmdStr.substring (s);
		String string_ = strings.get (ref);
		if (string_ != null) {
			return string_;
		}
		throw new IllegalArgumentException (state.getContext (1) + "The directive in this line expectes a string.");
	}
	
	/**
	 * Tabs become spaces, and a line whose first non-blank character is `;` becomes empty. A
	 * semicolon later in the line is kept, because it separates commands.
	 */
	private static String normalizeLine(String line) {
		line = line.replace('\t', ' ');
		int length = line.length();
		for (int i = 0; i < length; i++) {
			char c = line.charAt (i);
			if (c == ';') return "";  // Line is a comment. Ignore comments.
			if (c > 32) break;
		}
		return line.trim();
	}
	
	/**
	 * Parses the file eagerly. Parse errors surface as `IOException` or as runtime exceptions with
	 * file and line context.
	 */
	public static DebugFile from (File f, List<Symbols.Symbol> symbols, Collection<String> internalVariables, String emuliciousVersion, WarningHandler warningHandler) throws IOException {
		return new DebugFile (f, symbols, internalVariables, emuliciousVersion, warningHandler);
	}
	
	/**
	 * Per-file parsing state. Radix, signedness, skip flag, current group and pending continuation
	 * text start fresh for each included file and do not flow back to the including file.
	 */
	private class ParsingState {
		/**
		 * Tries used to look up directive and command keywords.
		 */
		final EnumTrie directiveTrie = new EnumTrie (Directive.class);
		final EnumTrie commandTrie = new EnumTrie (CommandKeyword.class);
		final File file;
		final BufferedReader reader;
		final String filename;
		final int emuliciousVersion;
		final WarningHandler warningHandler;
		int lineNumber;
		boolean skipNonConditionals;
		boolean signedness;
		int radix;
		ActionGroup currentGroup = DEFAULT_GROUP;
		String accumulatedActionString = "";
		
		/**
		 * Converts the textual emulator version once. Included files reuse the integer form
		 * through the other constructor.
		 */
		ParsingState (File file, String emuliciousVersion, WarningHandler warningHandler) throws IOException {
			this (file, parseEmuliciousVersion (emuliciousVersion, warningHandler), warningHandler);
		}
		
		ParsingState (File file, int emuliciousVersion, WarningHandler warningHandler) throws IOException {
			this.file = file;
			reader = new BufferedReader (new InputStreamReader (new FileInputStream (file), "UTF-8"));
			filename = file.getName();
			this.emuliciousVersion = emuliciousVersion;
			this.warningHandler = warningHandler;
			radix = 10;
			lineNumber = 0;
		}
		
		/**
		 * Resolves the name relative to the current file's directory and records it in
		 * `includedFiles`. Only the emulator version and the warning handler carry over to the new
		 * state.
		 */
		ParsingState include (String filename) throws IOException {
			File file = new File (this.file.getParentFile(), filename);
			includedFiles.add (file);
			return new ParsingState (file, emuliciousVersion, warningHandler);
		}
		
		File getSymFile (String filename) {
			return new File (file.getParentFile(), filename);
		}
		
		/**
		 * The counter is incremented before reading, so it holds the 1-based number of the line
		 * just returned.
		 */
		String readLine () throws IOException {
			lineNumber++;
			return reader.readLine();
		}
		
		/**
		 * The `level` argument does not affect the result: it is always the file name plus the
		 * current line number.
		 */
		String getContext (int level) {
			return this.filename + " (" + lineNumber + "): ";
		}
		
		/**
		 * Called by `parse` once the end of the file has been reached.
		 */
		void close () throws IOException {
			reader.close();
		}
	}
}
