package platform.debugger;
import assembler.Z80Instruction;
import assembler.rgbds.RGBDSMapFile;
import common.FileChangeWatcher;
import common.Properties;

import melvovo.WarningHandler;
import disassembler.LR35902Disassembler;
import disassembler.RGBDSSectionProvider;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import events.EventViewerTable;
import expressions.UnknownVariableException;
import expressions.VariableProvider;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import platform.Emulicious;
import platform.MemoryEditor;

import system.GameBoy;
import system.MSX;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

/**
 * The Debugger manages the system debugger. It makes the different UI items
 * respond to changes.
 *
 */
public class Debugger implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener,
        SystemDebugger.MessageReceiver {
    private final JTable table;
    private MemoryEditor memoryEditor;
    private EventViewerTable eventViewer;
    private final OutlineTree outline;
    private final VariablesTree variablesTree;
    private final JList<Object> stack;
    private final JLabel status;
    SystemDebugger systemDebugger;
    private int[] tableRows;                                                    // row numbers of ROM addresses
    private IntBiMap tableRAMrows = new HashIntBiMap();                         // row numbers of RAM addresses
    private IntBiMap tableSRAMrows = new HashIntBiMap();                        // row numbers of SRAM addresses
    private IntBiMap tablePortRows = new HashIntBiMap();                        // row numbers of Port addresses
    private boolean determineSections = true;                                   // sections got determined: yes or no
    private String[] stackLabels;                                               // labels for the stack
    private int[] memory;                                                       // the memory of the running system
    private Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();        // symbols
    private SectionProvider sectionProvider;
    private util.map.Map<String> portNames;                                     // names for ports
    private Map<String, Integer> portAddresses = new HashMap<>();               // addresses of ports
    private List<Symbols.Symbol> ramSymbols = Collections.emptyList();          // symbols in RAM
    private util.map.HashMap<List<String>> labels = new util.map.HashMap<>();   // labels
    private File romFile;
    private File sourceFile;
    private File symbolFile;
    private File debugfileFile;
    private File expFile;                       // expression file
    private File bpsFile;                       // breakpoints file
    private File cvgFile;                       // coverage file
    private File prfFile;                       // profiling file
    private FileChangeWatcher symbolFileChangeWatcher;
    private final List<FileChangeWatcher> debugfileFileChangeWatchers = new ArrayList<>();
    private final Properties properties;
    private boolean wasSuspended;
    private LinkedList<Integer> backwardStack = new LinkedList<>();
    private LinkedList<Integer> forwardStack = new LinkedList<>();
    private boolean outlineDirty;
    final Window window;
    static Debugger debugger;
    private static boolean forceSuspendOnOpen;  // true = force suspension when debugger gets opened
    private static boolean dapDebugging;        // true = DAP debugging in progress

    /**
     * Updates the debugger.
     *
     * @param systemDebugger The SystemDebugger.
     * @param newmemory The memory of the system.
     */
    public void doUpdateDebugger(SystemDebugger systemDebugger, int[] newmemory) {
        File newRomFile = Emulicious.getROMfile();
        // 0 when the same ROM file is loaded again, 1 for a different ROM or the first load
        // (romFile is still null then). Line 330 reuses the previous debugfile only in the 0 case.
        int newRomFileLoaded = (newRomFile.equals(romFile)) ? 0 : 1;
        romFile = newRomFile;

        // These flags are read from the outgoing debugger before it is detached, and reapplied to
        // the new one at lines 154-156, so they survive a ROM or system change.
        boolean skipBreakpoints = this.systemDebugger != null && this.systemDebugger.isSkipBreakpoints();
        boolean skipExceptions = this.systemDebugger != null && this.systemDebugger.isSkipExceptions();
        boolean recordCoverage = this.systemDebugger != null && this.systemDebugger.isRecordCoverage();

        if (this.systemDebugger != null) {
            this.systemDebugger.setSkipBreakpoints(false);
            this.systemDebugger.setSkipExceptions(false);
            this.systemDebugger.setRecordCoverage(false);
            // Breakpoint settings go through the properties so lines 157-168 can restore them on
            // the new debugger. A missing Enabled property parses as false, and a missing Suspend
            // property defaults to "true".
            properties.setProperty("InterruptBreakpointEnabled", "" + this.systemDebugger.isInterruptBreakpointEnabled());
            properties.setProperty("InterruptBreakpointSuspend", "" + this.systemDebugger.isInterruptBreakpointSuspend());
            properties.setProperty("InterruptBreakpointCondition", this.systemDebugger.getInterruptBreakpointCondition());
            properties.setProperty("UninitializedMemoryBreakpointEnabled", "" + this.systemDebugger.isUninitializedMemoryBreakpointEnabled());
            properties.setProperty("UninitializedMemoryBreakpointSuspend", "" + this.systemDebugger.isUninitializedMemoryBreakpointSuspend());
            properties.setProperty("UninitializedMemoryBreakpointCondition", this.systemDebugger.getUninitializedMemoryBreakpointCondition());
            properties.setProperty("DataExecutionBreakpointEnabled", "" + this.systemDebugger.isDataExecutionBreakpointEnabled());
            properties.setProperty("DataExecutionBreakpointSuspend", "" + this.systemDebugger.isDataExecutionBreakpointSuspend());
            properties.setProperty("DataExecutionBreakpointCondition", this.systemDebugger.getDataExecutionBreakpointCondition());
            properties.setProperty("BankSwapAtPCBreakpointEnabled", "" + debugger.systemDebugger.isBankSwapAtPCBreakpointEnabled());
            properties.setProperty("BankSwapAtPCBreakpointSuspend", "" + debugger.systemDebugger.isBankSwapAtPCBreakpointSuspend());
            properties.setProperty("BankSwapAtPCBreakpointCondition", debugger.systemDebugger.getBankSwapAtPCBreakpointCondition());
            // The project files are still named after the previous ROM here.
            // updateProjectFilenames (line 300) switches them to the new ROM, so this save must
            // stay before it and the loads at 323-328 after it.
            this.systemDebugger.saveBreakpoints(bpsFile);
            this.systemDebugger.saveCoverage(cvgFile);
            ProfilerWindow.saveProfilers(prfFile);
            saveExpressions(expFile);
            // Detached so the outgoing debugger no longer calls back into this window.
            this.systemDebugger.removeSystemListener(this);
            this.systemDebugger.removeBreakpointListener(this);
            this.systemDebugger.removeMessageReceiver(this);
            BreakpointWindow.unregisterBreakpointListener(this.systemDebugger);
            cleanUp();
            System.gc();
            // Row maps, navigation history and labels belong to the previous system and start
            // empty.
            tableRAMrows = new HashIntBiMap();
            tableSRAMrows = new HashIntBiMap();
            tablePortRows = new HashIntBiMap();
            backwardStack = new LinkedList<>();
            forwardStack = new LinkedList<>();
            labels = new util.map.HashMap<>();

            // The memory editor's tab, scroll position and selection are saved across the model
            // rebuild. -1 means no selection was stored.
            properties.setProperty("DebuggerMemorySelectedTab", memoryEditor.getNameOfSelectedTab());
            properties.setProperty("DebuggerMemoryTabVisibleRect", memoryEditor.getTabVisibleRect());
            properties.setProperty("DebuggerMemorySelectedAddress", "" + memoryEditor.getFirstSelectedAddress());
            memoryEditor.updateModel();
            memoryEditor.selectTabByName(properties.getProperty("DebuggerMemorySelectedTab"), properties.getProperty("DebuggerMemoryTabVisibleRect"), properties.getInt("DebuggerMemorySelectedAddress", -1));
            variablesTree.setVariables(systemDebugger.getSystemVariables());
            // The event filters are saved before the model is swapped and reapplied to the new
            // model.
            saveEventFilters();
            eventViewer.setModel(systemDebugger.createEventModel());
            loadEventFilters();
        }

        // This must be set before updateMSXmemory, which reads the new system. On MSX, disk memory
        // replaces newmemory when present.
        this.systemDebugger = systemDebugger;
        memory = newmemory;
        updateMSXmemory();
        sourceFile = null;
        // One row entry for each ROM byte.
        tableRows = new int[systemDebugger.getROMsize()];
        stackLabels = new String[systemDebugger.getStackLength()];

        systemDebugger.setSkipBreakpoints(skipBreakpoints);
        systemDebugger.setSkipExceptions(skipExceptions);
        systemDebugger.setRecordCoverage(recordCoverage);
        systemDebugger.setInterruptBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("InterruptBreakpointEnabled")));
        systemDebugger.setInterruptBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("InterruptBreakpointSuspend", "true")));
        systemDebugger.setInterruptBreakpointCondition(properties.getProperty("InterruptBreakpointCondition"));
        systemDebugger.setUninitializedMemoryBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("UninitializedMemoryBreakpointEnabled")));
        systemDebugger.setUninitializedMemoryBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("UninitializedMemoryBreakpointSuspend", "true")));
        systemDebugger.setUninitializedMemoryBreakpointCondition(properties.getProperty("UninitializedMemoryBreakpointCondition"));
        systemDebugger.setDataExecutionBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("DataExecutionBreakpointEnabled")));
        systemDebugger.setDataExecutionBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("DataExecutionBreakpointSuspend", "true")));
        systemDebugger.setDataExecutionBreakpointCondition(properties.getProperty("DataExecutionBreakpointCondition"));
        systemDebugger.setBankSwapAtPCBreakpointEnabled(Boolean.parseBoolean(properties.getProperty("BankSwapAtPCBreakpointEnabled")));
        systemDebugger.setBankSwapAtPCBreakpointSuspend(Boolean.parseBoolean(properties.getProperty("BankSwapAtPCBreakpointSuspend", "true")));
        systemDebugger.setBankSwapAtPCBreakpointCondition(properties.getProperty("BankSwapAtPCBreakpointCondition"));
        systemDebugger.setLabelProvider(getLabelProvider());
        systemDebugger.setLabelProviderRAM(getLabelProviderRAM());
        systemDebugger.setLabelProviderSRAM(getLabelProviderSRAM());
        systemDebugger.setAdditionalVariables(new VariableProvider() {

            @Override
            public long getValue(String varname, boolean segmented) throws UnknownVariableException {
                // Lookup order is symbols, then port names, then labels. A leading ':' asks for
                // the bank instead of the address.
                boolean onlyBank = varname.length() > 0 && varname.charAt(0) == ':';                // a colon prefix means: return the bank
                if (onlyBank) {
                    varname = varname.substring(1);                                                 // remove the leading colon
                }
                List<Symbols.Symbol> symbolList = symbols.get(varname);
                if (symbolList == null) {                                                           // fall back to port addresses
                    Integer portAddress = portAddresses.get(varname);
                    if (portAddress != null) {
                        // The system's port extension is ORed into the port number so port values
                        // stay apart from memory addresses.
                        return systemDebugger.getPortExtension() | portAddress.intValue();
                    }
                    int address = getLabelAddress(varname);
                    if (address >= 0) {
                        // Labels use 16 KiB banks. Address 0x14123 gives bank 0x14123 / 0x4000 =
                        // 5.
                        return (onlyBank) ? address / 0x4000 : address;
                    }
                    throw new UnknownVariableException(varname);
                }
                Symbols.Symbol symbol = symbolList.get(0);
                // When several symbols share a name, only the first one is used.
                return (onlyBank) ? symbol.getBank() : mapBank(symbol.getAddress(), symbol.getBank());
            }

            @Override
            public int readValue(int pc, boolean signed, boolean segmented) {
                // An address at or above getMemoryLength carries its bank in the high part. With a
                // memory length of 0x10000, pc 0x24010 reads bank 2 at offset 0x4010. The mask
                // only works if the length is a power of two.
                int bank = pc / systemDebugger.getMemoryLength();
                int value;
                if (segmented || bank > 0) {
                    value = systemDebugger.getByte(pc & (systemDebugger.getMemoryLength() - 1), bank);
                } else {
                    value = systemDebugger.peekByte(pc);
                }
                // The byte cast sign-extends, so 0xFF becomes -1.
                return (signed) ? (byte) value : value;
            }

            @Override
            public int readLocation(String location, int address, boolean signed) throws UnknownVariableException {
                if ("^".equals(location)) {
                    return readValue(address, signed, true);
                }
                if (location.isEmpty()) {
                    return readValue(address, signed, false);
                }
                if ("rom".equalsIgnoreCase(location)) {
                    // ROM addresses are split into a 16 KiB bank and an offset inside the 0x4000
                    // window. 0x14123 reads bank 5 at 0x4123.
                    return systemDebugger.getByte(0x4000 | (address & 0x3fff), address / 0x4000);
                }
                if ("ram".equalsIgnoreCase(location)) {
                    return systemDebugger.getRAMvalue(address & (systemDebugger.getRAMlength() - 1));
                }
                if ("vram".equalsIgnoreCase(location)) {
                    return systemDebugger.getVRAM()[address];
                }
                if ("sram".equalsIgnoreCase(location)) {
                    return systemDebugger.getSRAM()[address];
                }
                // A width prefix wraps an inner location, for example "word.rom". The '.' is
                // dropped only when something follows it, so "word" alone reads through the plain
                // memory view.
                if (location.toLowerCase().startsWith("word")) {
                    String nextLocation = location.substring("word".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    int nextBank = readLocation(nextLocation, address + 1, false);
                    int bank = readLocation(nextLocation, address, false);
                    // Little-endian: 0x34 at address and 0x12 at address+1 give 0x1234. When
                    // signed, 0xFFFE becomes -2.
                    int value = (nextBank << 8) | bank;
                    return (signed) ? (short) value : value;
                }
                if (location.toLowerCase().startsWith("dword")) {
                    String nextLocation = location.substring("dword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    // Little-endian 32 bits: the byte at address+3 is the most significant.
                    int nextBank = readLocation(nextLocation, address + 3, signed);
                    int bank = readLocation(nextLocation, address + 2, signed);
                    int mediumBank = readLocation(nextLocation, address + 1, signed);
                    int leastBank = readLocation(nextLocation, address, signed);
                    return (nextBank << 24) | (bank << 16) | (mediumBank << 8) | leastBank;
                }
                if (location.toLowerCase().startsWith("beword")) {
                    String nextLocation = location.substring("beword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    // Big-endian: the byte at address is the high byte.
                    int bank = readLocation(nextLocation, address, false);
                    int nextBank = readLocation(nextLocation, address + 1, false);
                    int value = (bank << 8) | nextBank;
                    return (signed) ? (short) value : value;
                }
                if (location.toLowerCase().startsWith("bedword")) {
                    String nextLocation = location.substring("bedword".length());
                    if (nextLocation.length() > 1 && nextLocation.charAt(0) == '.') {
                        nextLocation = nextLocation.substring(1);
                    }
                    int bank = readLocation(nextLocation, address, signed);
                    int nextBank = readLocation(nextLocation, address + 1, signed);
                    int mediumBank = readLocation(nextLocation, address + 2, signed);
                    int leastBank = readLocation(nextLocation, address + 3, signed);
                    return (bank << 24) | (nextBank << 16) | (mediumBank << 8) | leastBank;
                }
                throw new UnknownVariableException(location);
            }

            @Override
            public int getBankAt(int address) {
                return systemDebugger.getBank(address);
            }

            @Override
            public int mapBank(int address, int bank) {
                // This is the inverse of the split in readValue. Bank 2 at 0x4010 with a memory
                // length of 0x10000 gives 0x24010. The address must be below the memory length or
                // it overlaps the bank bits.
                return (bank * systemDebugger.getMemoryLength()) | address;
            }

            @Override
            public boolean isConstant(String expression) throws UnknownVariableException {
                // Only symbols and port names count as constants. Any other name, including a
                // label that only getLabelAddress knows, throws instead of returning false.
                if (!expression.isEmpty() && expression.charAt(0) == ':') {
                    expression = expression.substring(1);
                }
                if (symbols.containsKey(expression) || portAddresses.containsKey(expression)) {
                    return true;
                }
                throw new UnknownVariableException(expression);
            }

            @Override
            public boolean isConstantRead(int address) {
                // Every address is treated as constant for reads.
                return true;
            }

        });
        updateProjectFilenames();
        loadSymbols(findSymbolsFile());
        // The ports file is named after the emulated system's class. The working directory is
        // tried first, then the home directory.
        File portsFile = new File(systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
        if (!portsFile.exists()) {
            portsFile = new File(Emulicious.getHomeDirectory(), systemDebugger.getDecoratedSystem().getClass().getSimpleName() + ".ports");
        }
        portNames = loadPortNames(portsFile);
        for (util.map.Map.Entry entry : portNames.entrySet()) {
            // This is the reverse map from name to port. Keys may be negative, so their absolute
            // value is stored. If a name appears twice, the last entry wins.
            portAddresses.put((String) entry.getValue(), Math.abs(entry.getKey()));
        }
        table.setDefaultRenderer(Object.class, new DisassemblerCellRenderer());
        stack.setModel(new StackListModel());
        updateRegistersTable();
        updateFlagsPanel();
        systemDebugger.addBreakpointListener(this);
        BreakpointWindow.registerBreakpointListener(systemDebugger);
        systemDebugger.addSystemListener(this);
        systemDebugger.addMessageReceiver(this);
        // A forced suspend (forceSuspendOnOpen) or the user setting stops the system as soon as
        // the debugger attaches.
        if (forceSuspendOnOpen || Boolean.parseBoolean(properties.getProperty("DebuggerSuspendOnOpen"))) {
            suspend();
            suspended();
            wasSuspended = true;
        }
        systemDebugger.loadBreakpoints(bpsFile);
        // Symbol expressions are imported only when no saved expression file could be loaded and
        // the user enabled auto-import.
        if (!loadExpressions(expFile) && Boolean.parseBoolean(properties.getProperty("AutoImportSymbolExpressions"))) {
            importSymbolExpressions();
        }
        systemDebugger.loadCoverage(cvgFile);
        ProfilerWindow.loadProfilers(prfFile);
        if (Boolean.parseBoolean(properties.getProperty("LoadMelvovoAutomatically"))) {
            // A new ROM always searches for its own debugfile. A file that no longer exists is not
            // reused.
            File debugFile = (newRomFileLoaded == 0 && debugfileFile != null && debugfileFile.exists()) ? debugfileFile : findDebugFile();
            loadDebugFile(debugFile);
        }
        // The disassembler matches the CPU: LR35902 for Game Boy, Z80 otherwise, with MSX handling
        // for MSX.
        if (systemDebugger.getDecoratedSystem() instanceof GameBoy) {
            LR35902Disassembler.createInstance();
        } else {
            Z80Disassembler.createInstance(isMSX());
        }
        BreakpointWindow.updateModel(this);
        RAMSearchWindow.updateModel(systemDebugger);
        CoverageWindow.update();
        TracerWindow.updateModel(systemDebugger);
        DAPDebugger.setDebugger(this, systemDebugger);
        updateDisassembly();
        updateHighlighter();
        updateStatusBar();
        doUpdateKeys();
        reset();
    }

    private boolean isMSX() {
        return systemDebugger.getDecoratedSystem() instanceof MSX;
    }

    private void updateMSXmemory() {
        if ((systemDebugger.getDecoratedSystem() instanceof MSX)) {
            int[] diskMemory = ((MSX) systemDebugger.getDecoratedSystem()).getDiskMemory();
            if (diskMemory != null) {
                memory = diskMemory;
            }
        }
    }

    public static void updateDebugger(SystemDebugger systemDebugger, int[] newmemory) {
        if (debugger != null) {
            // While a DAP session is active, a system change outside of launching closes the
            // debugger instead of rebinding it.
            if (dapDebugging && !DAPDebugger.isLaunching()) {
                close();
            } else {
                debugger.doUpdateDebugger(systemDebugger, newmemory);
            }
        }
    }

    /**
     * Updates the memory.
     *
     * @param position The position of the first byte in the memory.
     * @param bytes The bytes to be set.
     */
    void setMemoryBytes(int position, int[] bytes) {
        for (int i : bytes) {
            // Values are masked to 8 bits. Each byte is reported separately, and the ROM view is
            // refreshed once at the end.
            memory[position] = i & 255;
            memoryChanged(position++);
        }
        memoryEditor.romChanged();
    }

    void updateOutline(boolean determineSections) {
        this.determineSections = determineSections;
        if (outlineDirty) {
            try {
                // The outline stays dirty when update returns false or throws, so the next call
                // tries again.
                outlineDirty = !outline.update();
            } catch (Exception ex) {
            }
        }
    }

    private void updateStatusBar() {
        int minCycles = 0;
        int maxCycles = 0;
        int totalSize = 0;
        for (int row : table.getSelectedRows()) {
            // Column 1 holds the SourceLine. Cycles are counted only for rows with an instruction,
            // while sizes are summed for every selected row.
            Z80Disassembler.SourceLine line = (Z80Disassembler.SourceLine) table.getValueAt(row, 1);
            Z80Instruction instruction = line.getInstruction();
            if (instruction != null) {
                minCycles += Z80Disassembler.getMinCycles(instruction);
                maxCycles += Z80Disassembler.getMaxCycles(instruction);
            }
            totalSize += line.getSize();
        }
        status.setText(totalSize + " bytes selected. Cycles: " + minCycles + " / " + maxCycles);
    }

    /**
     * Retrieves the filenames of the project files.
     */
    private void updateProjectFilenames() {
        File projectFolder = Emulicious.getProjectsDirectory();
        // The project folder is created if missing. All project files share the ROM's name without
        // its extension.
        projectFolder.mkdirs();
        expFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".exp");
        bpsFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".bps");
        cvgFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".cvg");
        prfFile = new File(projectFolder, getRomFileNameWithoutExtension() + ".prf");

    }

    /**
     * Loads the symbols in the indicated file.
     *
     * @param symbolFile The symbolFile.
     */
    private void loadSymbols(File symbolFile) {
        loadSymbols(symbolFile, Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
    }

    private void loadSymbols(File symbolFile, boolean reloadOnChange) {
        systemDebugger.loadSymbols(symbolFile);
        // Section information exists only for RGBDS map files. If parsing fails, the previous
        // section provider is kept.
        if (Symbols.isRGBDSMapSymbols(symbolFile)) {
            try {
                sectionProvider = new RGBDSSectionProvider(RGBDSMapFile.parse(symbolFile));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        symbols = Symbols.getSymbolsByName(getLoadedSymbols());
        ramSymbols = Symbols.getRAMsymbols(getLoadedSymbols());
        // The watcher is dropped when reloading is off or when it watches a different File. The
        // files are compared by reference, not by path.
        if (!reloadOnChange || symbolFileChangeWatcher != null && symbolFile != symbolFileChangeWatcher.getFile()) {
            removeSymbolFileChangeWatcher();
        }
        this.symbolFile = symbolFile;
        if (reloadOnChange) {
            createSymbolFileChangeWatcher();
        }
    }

    private void loadDebugFile(File debugfileFile) {
        loadDebugFile(debugfileFile, Boolean.parseBoolean(properties.getProperty("ReloadDebugfileOnChange")));
    }

    private void loadDebugFile(File debugfileFile, boolean reloadOnChange) {
        // Loading and replacing the watchers happen under the watcher list's lock.
        synchronized (debugfileFileChangeWatchers) {
            if (debugfileFile != null && debugfileFile.exists()) {
                try {
                    systemDebugger.loadDebugFile(debugfileFile, Emulicious.parseEmuliciousVersion(), new WarningHandler() {
                        @Override
                        public void handleWarning(String warning) {
                            appendToConsole("DebugFile Warning: " + warning + "\n");
                        }
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(window,
                            ("Failed to load Debugfile due to the following error:\n" + ex.getMessage()),
                            "Failed to load Debugfile",
                            JOptionPane.ERROR_MESSAGE);
                } catch (RuntimeException ex) {
                    JOptionPane.showMessageDialog(window,
                            "Failed to load Debugfile due to the following error:\n" + ex.getMessage(),
                            "Failed to load Debugfile",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // this.debugfileFile still holds the previous file at this point. It is replaced only
            // at line 484.
            if (!reloadOnChange || (!debugfileFileChangeWatchers.isEmpty() && this.debugfileFile != debugfileFileChangeWatchers.get(0).getFile())) {
                removeDebugfileFileChangeWatchers();
            }
            this.debugfileFile = debugfileFile;
            if (reloadOnChange) {
                createDebugfileFileChangeWatchers();
            }
            // The variables are refreshed even when no debugfile was loaded.
            variablesTree.setVariables(systemDebugger.getSystemVariables());
        }
    }

    util.map.Map<List<Symbols.Symbol>> getLoadedSymbols() {
        return systemDebugger.getSymbols();
    }

    util.map.Map<List<Symbols.Symbol>> getLoadedRamSymbols() {
        return systemDebugger.getRamSymbols();
    }

    private void createSymbolFileChangeWatcher() {
        // Only one watcher exists at a time. A change to the file triggers reloadSymbols.
        if (symbolFileChangeWatcher == null) {
            symbolFileChangeWatcher = new FileChangeWatcher(symbolFile);
            symbolFileChangeWatcher.startWatching(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    reloadSymbols();
                }
            });
        }
    }

}
