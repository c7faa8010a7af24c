/*
 * Names the three granularities a step can take.
 */
package dap.types;

public enum SteppingGranularity {STATEMENT, LINE, INSTRUCTION};
