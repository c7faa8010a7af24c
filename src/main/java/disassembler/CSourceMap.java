package disassembler;

import assembler.SourceMap;

/**
 * A source map whose sources are C files, which switches the debugger to C source debugging.
 */
public interface CSourceMap extends SourceMap {

}
