/*
 * Measures how long emulated code takes and shows the results in a window with two tabs. The
 * General tab keeps address-range profilers: each ProfilingData times the code between a start and
 * an optional end address and records min, max and average cycles, instructions and scanlines. The
 * Procedures tab builds a call tree of ProcedureProfilingData nodes from procedure enter, exit and
 * tail-call events, and a hot-spot table that sums self time per procedure name. The emulation
 * side drives everything through static hooks (update, procedureEntered, procedureExited,
 * tailCall, resync) that act on the one open window. Tree-model changes are pushed to the event
 * dispatch thread.
 */
package platform.debugger;

import common.MenuItem;
import common.ScreenUtilities;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import platform.Emulicious;

import treetable.AbstractTreeTableModel;
import treetable.TreeTable;

class ProfilerWindow
{
	/**
	 * The single window instance; each static hook does nothing while it is null, and close() sets
	 * it back to null.
	 */
	private static ProfilerWindow profilerWindow;

	/**
	 * Remembers the Enable Procedure Profiler checkbox across close and reopen, so a new window
	 * can turn profiling back on by itself.
	 */
	private static boolean wasEnabled;

	/**
	 * Statistics for one address range. A measurement starts when the start address is hit and
	 * ends at the end address, or, without an end address, at any later update. Equality depends
	 * only on the resolved start and end addresses.
	 */
	private final class ProfilingData
	{
		final String startText;
		final String endText;
		/**
		 * Resolved addresses; -1 means not resolved, and an end of -1 means the range has no end
		 * address.
		 */
		int start = -1;
		int end = -1;

		boolean active;
		/**
		 * Each min starts at Integer.MAX_VALUE so the first measurement always replaces it;
		 * startCycles == 0 marks that no measurement is running.
		 */
		int minCycles = Integer.MAX_VALUE, maxCycles, startCycles, measurements;
		double avgCycles;
		int minInstructions = Integer.MAX_VALUE, maxInstructions, startInstructions;
		double avgInstructions;
		int minScanlines = Integer.MAX_VALUE, maxScanlines, startScanlines;
		double avgScanlines;

		/**
		 * Resolves both texts into addresses and throws IllegalArgumentException if the start, or
		 * a given end, cannot be resolved.
		 */
		public ProfilingData(String startText, String endText)
		{
			this.startText = startText;
			this.endText = endText;
			try
			{
				// Plain hex comes first, so "C000" becomes 49152; only text that is not hex goes
				// through the debugger's expression parser, such as a label name.
				start = Integer.parseInt(startText, 16);
			}
			catch (NumberFormatException ex)
			{
				try
				{
					start = debugger.parseExpression(startText).getValue();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (UnknownVariableException e)
				{
					e.printStackTrace();
				}
			}
			// Parse errors are only printed, so start is still -1 here when both ways failed, and
			// that case is turned into an exception the table editors catch.
			if (start < 0)
			{
				throw new IllegalArgumentException("Couldn\'t resolve start address!");
			}
			// A null or empty end text leaves end at -1, which makes update() measure from the
			// start address to whatever address comes next.
			if (endText != null && !endText.isEmpty())
			{
				try
				{
					end = Integer.parseInt(endText, 16);
				}
				catch (NumberFormatException ex)
				{
					try
					{
						end = debugger.parseExpression(endText).getValue();
					}
					catch (UnknownVariableException e)
					{
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				if (end < 0)
				{
					throw new IllegalArgumentException("Couldn\'t resolve end address!");
				}
			}

			active = true;
		}

		/**
		 * Used when loading saved profilers. The addresses are resolved again from their texts,
		 * and the saved statistics are then written over the fresh ones.
		 */
		public ProfilingData(String startText, String endText, int minCycles, int maxCycles, double avgCycles, int minInstructions, int maxInstructions, double avgInstructions,
			int minScanlines, int maxScanlines, double avgScanlines, int measurements)
		{
			this(startText, endText);

			this.minCycles = minCycles;
			this.maxCycles = maxCycles;
			this.avgCycles = avgCycles;
			this.minInstructions = minInstructions;
			this.maxInstructions = maxInstructions;
			this.avgInstructions = avgInstructions;
			this.minScanlines = minScanlines;
			this.maxScanlines = maxScanlines;
			this.avgScanlines = avgScanlines;
			this.measurements = measurements;

			// Restored profilers start unchecked, so they collect nothing new until the user ticks
			// their row.
			active = false;
		}

		/**
		 * Called with each address the emulator reports. Returns true when the statistics or the
		 * running state changed, so the caller knows which table rows to refresh. An inactive
		 * profiler never changes.
		 */
		public boolean update(int address)
		{
			if (!active)
			{
				return false;
			}

			if (startCycles == 0 && address == start)
			{
				startCycles = debugger.getExecutedCycles();
				startInstructions = debugger.getExecutedInstructions();
				startScanlines = debugger.getExecutedScanlines();
			}
			else if (startCycles != 0 && (end < 0 || address == end))
			{
				// Each difference is taken from counters the debugger keeps running. For example,
				// a start at cycle 5000 and an end at cycle 5240 measure 240 cycles.
				int cycles = debugger.getExecutedCycles() - startCycles;
				int instructions = debugger.getExecutedInstructions() - startInstructions;
				int scanlines = debugger.getExecutedScanlines() - startScanlines;
				if (cycles < 0)
				{
					// Cycle counter went backwards; drop this measurement.
					startCycles = 0;
					// The dropped measurement still counts as a change, so the row is refreshed.
					return true;
				}
				if (cycles < minCycles)
				{
					minCycles = cycles;
				}
				if (cycles > maxCycles)
				{
					maxCycles = cycles;
				}
				if (instructions < minInstructions)
				{
					minInstructions = instructions;
				}
				if (instructions > maxInstructions)
				{
					maxInstructions = instructions;
				}
				if (scanlines < minScanlines)
				{
					minScanlines = scanlines;
				}
				if (scanlines > maxScanlines)
				{
					maxScanlines = scanlines;
				}
				// With an end address, each start-to-end pass is one measurement, and it only
				// restarts when the start address is hit again.
				if (end >= 0)
				{
					// If start and end are the same address, this hit closes one pass and opens
					// the next at once, so a loop head measures each iteration.
					if (address == start)
					{
						startCycles = debugger.getExecutedCycles();
						startInstructions = debugger.getExecutedInstructions();
						startScanlines = debugger.getExecutedScanlines();
					}
					else
					{
						startCycles = 0;
					}

					measurements++;
				}
				else
				{
					// Without an end address, averages are given per instruction.
					measurements = 0;
					// startCycles is never cleared in this branch, so each later call measures
					// from the same first hit and the max grows; for example 400 cycles over 100
					// instructions gives 4.0 cycles per instruction.
					avgCycles = maxCycles / (double)maxInstructions;
					avgInstructions = 1;
					avgScanlines = maxScanlines / (double)maxInstructions;
				}
				// Running average over all passes: an average of 240 after one pass, followed by
				// 260, gives (240*1 + 260) / 2 = 250.
				if (measurements > 0)
				{
					avgCycles = (avgCycles * (measurements - 1) + cycles) / (double)measurements;
					avgInstructions = (avgInstructions * (measurements - 1) + instructions) / (double)measurements;
					avgScanlines = (avgScanlines * (measurements - 1) + scanlines) / (double)measurements;
				}
				return true;
			}
			return false;
		}

		/**
		 * True once at least one measurement has set the minimums; before that, the min getters
		 * below report 0 rather than Integer.MAX_VALUE.
		 */
		public boolean isAvailable()
		{
			return minCycles < Integer.MAX_VALUE && minInstructions < Integer.MAX_VALUE && minScanlines < Integer.MAX_VALUE;
		}

		public int getMinCycles()
		{
			return minCycles < Integer.MAX_VALUE ? minCycles : 0;
		}

		public int getMaxCycles()
		{
			return maxCycles;
		}

		public double getAvgCycles()
		{
			return avgCycles;
		}

		public int getMinInstructions()
		{
			return minInstructions < Integer.MAX_VALUE ? minInstructions : 0;
		}

		public int getMaxInstructions()
		{
			return maxInstructions;
		}

		public double getAvgInstructions()
		{
			return avgInstructions;
		}

		public int getMinScanlines()
		{
			return minScanlines < Integer.MAX_VALUE ? minScanlines : 0;
		}

		public int getMaxScanlines()
		{
			return maxScanlines;
		}

		public double getAvgScanlines()
		{
			return avgScanlines;
		}

		public int getMeasurements()
		{
			return measurements;
		}

		/**
		 * Writes one line of 12 space-separated fields in the order loadProfilers reads them back.
		 * A null end writes an empty field, which reads back as an empty end text.
		 */
		public void write(PrintWriter writer)
		{
			// Spaces inside an expression are escaped to %20, because the loader splits each line
			// on single spaces.
			writer.print(startText.replace(" ", "%20"));
			writer.print(" ");
			if (endText != null)
			{
				writer.print(endText.replace(" ", "%20"));
			}
			writer.print(" ");
			writer.print(minCycles);
			writer.print(" ");
			writer.print(maxCycles);
			writer.print(" ");
			writer.print(avgCycles);
			writer.print(" ");
			writer.print(minInstructions);
			writer.print(" ");
			writer.print(maxInstructions);
			writer.print(" ");
			writer.print(avgInstructions);
			writer.print(" ");
			writer.print(minScanlines);
			writer.print(" ");
			writer.print(maxScanlines);
			writer.print(" ");
			writer.print(avgScanlines);
			writer.print(" ");
			writer.print(measurements);
			writer.println();
		}

		/**
		 * Converts min, max and average cycles to milliseconds. For example, at 4,000,000 cycles
		 * per second one millisecond is 4000 cycles, so 240 cycles shows as 0.1ms.
		 */
		public String cyclesAsMillis()
		{
			double cyclesPerMillisecond = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms/%.1fms/%.1fms", getMinCycles() / cyclesPerMillisecond, getMaxCycles() / cyclesPerMillisecond, getAvgCycles() / cyclesPerMillisecond);
		}

		/**
		 * Matches equals: two profilers written differently but resolving to the same addresses,
		 * such as "c000" and "C000", count as equal.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + end;
			result = prime * result + start;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			ProfilingData other = (ProfilingData)obj;
			if (end != other.end)
			{
				return false;
			}
			if (start != other.start)
			{
				return false;
			}
			return true;
		}
	}
	/**
	 * Adapts the ProcedureProfilingData tree to the tree table. Rows are read from each node's
	 * sortedChildren, and the change events below keep the view in line as nodes are added and
	 * reordered.
	 */
	private final class ProcedureProfilerModel extends AbstractTreeTableModel
	{
		private final String[] COLUMN_NAMES = {"Procedure", "% Total Cycles", "Total Cycles", "Invocations", "Procedure Cycles"};

		public ProcedureProfilerModel()
		{
			// The root has no parent, so it gets no self-time node and no hot-spot entry, and it
			// can never be started or updated itself.
			super(new ProcedureProfilingData("root", null)
			{
				@Override
				public void startProfiling()
				{
					throw new UnsupportedOperationException("Cannot start profiling root.");
				}

				@Override
				public void update(int prevCycles)
				{
					throw new UnsupportedOperationException("Cannot update root.");
				}
			});
		}

		@Override
		public int getChildCount(Object parent)
		{
			// A procedure that has only its self-time child is shown as a leaf.
			ArrayList<ProcedureProfilingData> sortedChildren = ((ProcedureProfilingData)parent).sortedChildren;

			// Hide the self time node if it is the only child.
			if (sortedChildren.size() == 1 && sortedChildren.get(0) instanceof SelfTimeProcedureProfilingData)
			{
				return 0;
			}
			return sortedChildren.size();
		}

		@Override
		public Object getChild(Object parent, int index)
		{
			// Reads sortedChildren with no hiding, which matches getChildCount because a count of
			// zero means no child is ever asked for.
			return ((ProcedureProfilingData)parent).sortedChildren.get(index);
		}

		@Override
		public void setValueAt(Object value, Object node, int column)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isCellEditable(Object node, int column)
		{
			return false;
		}

		@Override
		public Object getValueAt(Object node, int column)
		{
			// Column 1 gives null; its bar renderer reads the row's node itself and draws the
			// percentage from it.
			if (!(node instanceof ProcedureProfilingData))
			{
				return null;
			}

			ProcedureProfilingData data = (ProcedureProfilingData)node;
			switch (column)
			{
				case 0:
					return data.getName();
				case 2:
					return data.getTotalCycles();
				case 3:
					return data.getInvocations();
				case 4:
					return data.getCycles();
			}
			return null;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMN_NAMES[column];
		}

		@Override
		public int getColumnCount()
		{
			return COLUMN_NAMES.length;
		}

		/**
		 * Builds the event path from the root down to the node. For example, node C under B under
		 * the root gives [root, B, C]: the recursion counts depth 3 on the way up, then fills
		 * slots 0, 1 and 2 as it returns.
		 */
		protected Object[] getPathToRoot(ProcedureProfilingData data)
		{
			return getPathToRoot(data, 0);
		}
		private Object[] getPathToRoot(ProcedureProfilingData data, int depth)
		{
			if (data == null)
			{
				return new Object[depth];
			}
			else
			{
				depth++;
				Object[] result = getPathToRoot(data.getParent(), depth);
				result[result.length - depth] = data;
				return result;
			}
		}

		/**
		 * The class chosen here picks the renderer: Double gives the percentage bar, Long adds a
		 * total-time tooltip and String adds a per-call time tooltip.
		 */
		@Override
		public Class<?> getColumnClass(int column)
		{
			if (column == 1)
			{
				return Double.class;
			}
			else if (column == 2)
			{
				return Long.class;
			}
			else if (column == 4)
			{
				return String.class;
			}
			return Long.class;
		}

		/**
		 * Must run on the event dispatch thread, because it touches the tree table's expansion
		 * state.
		 */
		public void childAdded(final ProcedureProfilingData parent, final ProcedureProfilingData child)
		{
			// A change at the root is sent as a full structure change, which collapses the tree,
			// so the expanded paths are saved first and expanded again later on the event thread.
			if (parent == root)
			{
				final List expandedPaths = treeTable.getExpandedPaths();
				fireTreeStructureChanged(this, new Object[]{root}, null, null);
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run()
					{
						treeTable.expandPaths(expandedPaths);
					}			
				});
			}
			else
			{
				// The new child was appended to both children and sortedChildren, so its index is
				// the last one, children.size() - 1.
				childrenAdded(parent, new ProcedureProfilingData[]{child}, new int[]{parent.children.size() - 1});
			}
		}

		public void childrenAdded(ProcedureProfilingData parent, final ProcedureProfilingData children[], int childIndices[])
		{
			fireTreeNodesInserted(this, getPathToRoot(parent), childIndices, children);
		}

		public void childrenRemoved(ProcedureProfilingData parent, final ProcedureProfilingData children[], int childIndices[])
		{
			fireTreeNodesRemoved(this, getPathToRoot(parent), childIndices, children);
		}

		/**
		 * Called from childUpdated after the two nodes have already traded places in
		 * sortedChildren, with index1 the upper slot.
		 */
		public void childrenSwapped(ProcedureProfilingData parent, ProcedureProfilingData child1, ProcedureProfilingData child2, int index1, int index2)
		{
			final ProcedureProfilingData children[] = new ProcedureProfilingData[]{child1, child2};
			final int childIndices[] = new int[]{index1, index2};
			// Removing and re-adding rows collapses their subtrees, so the expansion state is
			// saved first and put back afterwards.
			final List expandedPaths = treeTable.getExpandedPaths();
			// There's no "children swapped" event. Use add/remove instead.
			childrenRemoved(parent, children, childIndices);
			children[0] = child2;
			children[1] = child1;
			childrenAdded(parent, children, childIndices);
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run()
				{
					treeTable.expandPaths(expandedPaths);
				}			
			});
		}

		/**
		 * Only the root's own lists need clearing, because every other node hangs beneath it; hot
		 * spots are cleared separately by reset().
		 */
		public void clear()
		{
			((ProcedureProfilingData)root).children.clear();
			((ProcedureProfilingData)root).sortedChildren.clear();
			fireTreeStructureChanged(this, new Object[]{root}, null, null);
		}
	}
	/**
	 * One call-tree node: the time a procedure takes when called along one path. cycles is
	 * inclusive time, while profilingData times each call as a pass between the marker addresses 0
	 * and 1. Every node except the root, self-time nodes and summed nodes gets its own self-time
	 * child, and that child is also added to the hot-spot entry for the procedure's name.
	 */
	private class ProcedureProfilingData
	{
		/**
		 * Addresses 0 and 1 are only markers here: startProfiling sends update(0) to begin a pass
		 * and stopProfiling sends update(1) to end it. Plain hex parsing resolves them, so no
		 * expression parser is needed.
		 */
		final ProfilingData profilingData = new ProfilingData("0", "1");
		final String name;
		final HashMap<String,ProcedureProfilingData> children = new HashMap<String,ProcedureProfilingData>();
		final ArrayList<ProcedureProfilingData> sortedChildren = new ArrayList<ProcedureProfilingData>();
		final ProcedureProfilingData parent;
		/**
		 * The self-time child of this node, or null for the root, self-time and summed nodes.
		 */
		final ProcedureProfilingData self;
		/**
		 * Set for a procedure entered by a tail call, so that its exit also ends its caller.
		 */
		boolean merge;
		long invocations;
		/**
		 * Cycle count when this node's cycles were last added, used as the base for the next
		 * update().
		 */
		int prevCycles;
		long cycles;

		protected ProcedureProfilingData(String name, ProcedureProfilingData parent)
		{
			this.name = name;
			this.parent = parent;
			// The instanceof test keeps a self-time node from making a self-time node of its own,
			// and a null parent leaves out both the root and summed nodes.
			if (!(this instanceof SelfTimeProcedureProfilingData) && parent != null)
			{
				self = new SelfTimeProcedureProfilingData(this);
				children.put("%Self Time%", self);
				sortedChildren.add(self);
				SummedProcedureProfilingData s;
				// Hot spots are read on the event thread while nodes may be created on the
				// emulation thread, hence the lock and the deferred table refresh.
				synchronized (hotSpots)
				{
					s = hotSpots.get(name);
					if (s == null)
					{
						s = new SummedProcedureProfilingData(name);
						hotSpots.put(name, s);
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								hotSpotsTableModel.fireTableDataChanged();
							}
						});
					}
				}
				s.add(self);
			}
			else
			{
				self = null;
			}
		}

		public String getName()
		{
			return name;
		}

		public void setMerge(boolean merge)
		{
			this.merge = merge;
		}

		public boolean isMerge()
		{
			return merge;
		}

		public ProcedureProfilingData getChild(String label)
		{
			return children.get(label);
		}

		/**
		 * Returns the existing child for a label, or creates one, so repeated calls from the same
		 * caller add up in a single node. Either way, a new invocation of the child is started.
		 */
		public ProcedureProfilingData putChild(final String label)
		{
			ProcedureProfilingData child = getChild(label);
			if (child == null)
			{
				child = new ProcedureProfilingData(label, this);
				try
				{
					final ProcedureProfilingData newChild = child;
					// Child lists are changed only on the event dispatch thread; from other
					// threads, invokeAndWait blocks until the node is in the model, so the
					// returned child is already in the tree.
					if (SwingUtilities.isEventDispatchThread())
					{
						children.put(label, newChild);
						sortedChildren.add(newChild);
						procedureProfilerModel.childAdded(this, newChild);
					}
					else
					{
						SwingUtilities.invokeAndWait(new Runnable()
						{
							@Override
							public void run()
							{
								children.put(label, newChild);
								sortedChildren.add(newChild);
								procedureProfilerModel.childAdded(ProcedureProfilingData.this, newChild);
							}
						});
					}
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					// An interrupted wait is rethrown unchecked, so the caller sees the failure
					// instead of getting a child that was never attached.
					throw new RuntimeException(e);
				}
			}
			child.startProfiling();
			return child;
		}

		/**
		 * Sets a new cycle base for update(), opens a timing pass through the marker address 0,
		 * and counts the call.
		 */
		public void startProfiling()
		{
			prevCycles = debugger.getExecutedCycles();
			profilingData.update(0);
			invocations++;
		}

		public void stopProfiling()
		{
			profilingData.update(1);
		}

		public ProcedureProfilingData getParent()
		{
			return parent;
		}

		/**
		 * Adds the cycles since the last base to this node's inclusive total: a base of 1000 and a
		 * new count of 1240 add 240. The parent is then given the chance to move this node up
		 * among its siblings.
		 */
		public void update(int prevCycles)
		{
			cycles += prevCycles - this.prevCycles;
			this.prevCycles = prevCycles;
			// Only the current procedure is spending self time, so it is the only one whose
			// self-time node may need to move up.
			if (this == currentProcedure)
			{
				// Re-sort the self time node of the current procedure
				childUpdated(self);
			}
			parent.childUpdated(this);
		}

		/**
		 * Moves the child at most one place up per update, so the order converges over several
		 * updates rather than being fully sorted at once. The tree is told on the EDT, as this
		 * runs on the emulation thread while the tree table paints.
		 */
		public void childUpdated(ProcedureProfilingData child)
		{
			// Check if child needs to be before its previous sibling
			int index = sortedChildren.indexOf(child);
			if (index > 0)
			{
				ProcedureProfilingData previous = sortedChildren.get(index - 1);
				if (child.isTotalCyclesGreaterThan(previous.getTotalCycles()))
				{
					sortedChildren.set(index, previous);
					sortedChildren.set(index - 1, child);
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							procedureProfilerModel.childrenSwapped(ProcedureProfilingData.this, previous, child, index - 1, index);
						}
					});
				}
			}
		}

		/**
		 * Lets a self-time node override the comparison without recomputing its total first.
		 */
		public boolean isTotalCyclesGreaterThan(long cycles)
		{
			return this.cycles > cycles;
		}

		public long getTotalCycles()
		{
			return cycles;
		}

		public String getCycles()
		{
			if (profilingData.isAvailable())
			{
				return String.format("%d/%d/%.1f", profilingData.getMinCycles(), profilingData.getMaxCycles(), profilingData.getAvgCycles());
			}
			return null;
		}

		public String cyclesAsMillis()
		{
			if (profilingData.isAvailable())
			{
				return profilingData.cyclesAsMillis();
			}
			else
			{
				return null;
			}
		}

		public String totalCyclesAsMillis()
		{
			double cyclesPerMillisecond = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms", getTotalCycles() / cyclesPerMillisecond);
		}

		/**
		 * Share of all cycles counted since the last reset; the percentage bar is this value times
		 * 100.
		 */
		public double cyclesAsPercent()
		{
			return getTotalCycles() / (double)totalCycles;
		}

		public long getInvocations()
		{
			return invocations;
		}

		public ProfilingData getProfilingData()
		{
			return profilingData;
		}

		@Override
		public String toString()
		{
			return getName();
		}
	}
	/**
	 * Hot-spot rows, one per procedure name, taken from the insertion-ordered hotSpots map. The
	 * row sorter on the table shows them in sorted order.
	 */
	final class HotSpotTableModel extends AbstractTableModel
	{
		private final String[] COLUMN_NAMES = {"Procedure", "% Self Cycles", "Self Cycles", "Invocations", "Procedure Cycles"};

		/**
		 * Snapshot of hotSpots used for row lookups on the event thread, rebuilt only when the
		 * number of entries changes.
		 */
		private List<SummedProcedureProfilingData> cache = new ArrayList<SummedProcedureProfilingData>();

		@Override
		public int getRowCount()
		{
			// Reads the live map size, which can be ahead of the cache; rows past the cache's end
			// come back as null.
			return hotSpots.size();
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMN_NAMES[column];
		}

		@Override
		public int getColumnCount()
		{
			return COLUMN_NAMES.length;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if (column == 1)
			{
				return Double.class;
			}
			else if (column == 2)
			{
				return Long.class;
			}
			else if (column == 4)
			{
				return String.class;
			}
			return Long.class;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// Only access the hot spots and the cache on the EDT
			if (!SwingUtilities.isEventDispatchThread())
			{
				throw new IllegalStateException();
			}

			// The cached values are refreshed whenever the number of hot spots changes.
			synchronized (hotSpots)
			{
				Collection<SummedProcedureProfilingData> values = hotSpots.values();
				// A smaller map means a reset happened, so the cache is emptied now and filled
				// again on a later call once the map size differs from the cache again.
				if (values.size() < cache.size())
				{
					cache.clear();
				}
				else if (values.size() > cache.size())
				{
					cache.clear();
					cache.addAll(values);
				}
			}
			if (row >= cache.size())
			{
				return null;
			}
			SummedProcedureProfilingData data = cache.get(row);
			if (data == null)
			{
				return null;
			}
			switch (column)
			{
				// Column -1 is not a visible column; renderers and the double-click handler use it
				// to get the row's summed node.
				case -1:
					return data;
				case 0:
					return data.getName();
				case 1:
					return data.getTotalCycles();
				case 2:
					return data.getTotalCycles();
				case 3:
					return data.getInvocations();
				case 4:
					return data.getCycles();
			}
			return null;
		}
	}
	/**
	 * Hot-spot entry that adds up every self-time node of one procedure name, that is, the time
	 * the procedure spent in its own code across all call paths. Its methods are synchronized
	 * because add can run on the emulation thread while the event thread reads.
	 */
	private class SummedProcedureProfilingData extends ProcedureProfilingData
	{
		private final List<ProcedureProfilingData> procedures = new ArrayList<ProcedureProfilingData>();

		public SummedProcedureProfilingData(String name)
		{
			super(name, null);
		}

		public synchronized void add(ProcedureProfilingData p)
		{
			procedures.add(p);
		}

		@Override
		public ProcedureProfilingData getChild(String label)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public ProcedureProfilingData putChild(String label)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void startProfiling()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void stopProfiling()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public ProcedureProfilingData getParent()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void update(int prevCycles)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void childUpdated(ProcedureProfilingData child)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public synchronized long getTotalCycles()
		{
			long result = 0;
			for (ProcedureProfilingData p : procedures)
			{
				result += p.getTotalCycles();
			}
			return result;
		}

		/**
		 * Merges the per-call statistics of each call path; the average is weighted by
		 * measurements. For example, 3 calls averaging 100 and 1 averaging 200 give (300 + 200) /
		 * 4 = 125.0.
		 */
		@Override
		public synchronized String getCycles()
		{
			long minCycles = Long.MAX_VALUE, maxCycles = 0;
			double cycles = 0;
			int measurements = 0;
			for (ProcedureProfilingData p : procedures)
			{
				ProfilingData pd = p.getProfilingData();
				if (pd.isAvailable())
				{
					minCycles = Math.min(minCycles, pd.getMinCycles());
					maxCycles = Math.max(maxCycles, pd.getMaxCycles());
					cycles += (pd.getAvgCycles() * pd.getMeasurements());
					measurements += pd.getMeasurements();
				}
			}
			// No finished call along any path means there is no per-call figure to show yet.
			if (measurements <= 0)
			{
				return null;
			}
			return String.format("%d/%d/%.1f", minCycles, maxCycles, cycles / measurements);
		}

		/**
		 * Same merge as getCycles, converted to milliseconds with the debugger's cycles per
		 * second.
		 */
		@Override
		public synchronized String cyclesAsMillis()
		{
			long minCycles = Long.MAX_VALUE, maxCycles = 0;
			double cycles = 0;
			int measurements = 0;
			for (ProcedureProfilingData p : procedures)
			{
				ProfilingData pd = p.getProfilingData();
				if (pd.isAvailable())
				{
					minCycles = Math.min(minCycles, pd.getMinCycles());
					maxCycles = Math.max(maxCycles, pd.getMaxCycles());
					cycles += (pd.getAvgCycles() * pd.getMeasurements());
					measurements += pd.getMeasurements();
				}
			}
			if (measurements <= 0)
			{
				return null;
			}
			cycles /= measurements;

			double cyclesPerMillisecond = debugger.getCyclesPerSecond() / 1000.0;
			return String.format("%.1fms/%.1fms/%.1fms", minCycles / cyclesPerMillisecond, maxCycles / cyclesPerMillisecond, cycles / cyclesPerMillisecond);
		}

		/**
		 * Each self-time node reports its parent's invocations, so this is the total number of
		 * calls across all call paths.
		 */
		@Override
		public synchronized long getInvocations()
		{
			long result = 0;
			for (ProcedureProfilingData p : procedures)
			{
				result += p.getInvocations();
			}
			return result;
		}
	}
	/**
	 * The Self Time row under a procedure: the part of the procedure's inclusive cycles not spent
	 * in any child. It has no counters of its own; everything comes from the parent and its
	 * siblings.
	 */
	private class SelfTimeProcedureProfilingData extends ProcedureProfilingData
	{
		public SelfTimeProcedureProfilingData(ProcedureProfilingData parent)
		{
			super(parent.getName(), parent);
		}

		@Override
		public ProcedureProfilingData getChild(String label)
		{
			return null;
		}

		@Override
		public ProcedureProfilingData putChild(String label)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void startProfiling()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void stopProfiling()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void update(int prevCycles)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void childUpdated(ProcedureProfilingData child)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Parent total minus all sibling totals: a parent with 1000 cycles and children of 300 and
		 * 200 leaves 500 of self time.
		 */
		@Override
		public long getTotalCycles()
		{
			long parentCycles = getParent().getTotalCycles();
			for (ProcedureProfilingData p : getParent().sortedChildren)
			{
				if (p != this)
				{
					parentCycles -= p.getTotalCycles();
				}
			}
			return parentCycles;
		}

		/**
		 * Compares self time with the given value without computing it fully. It subtracts that
		 * value and each sibling total from the parent's, and returns false as soon as the
		 * remainder is zero or less, otherwise true.
		 */
		@Override
		public boolean isTotalCyclesGreaterThan(long cycles)
		{
			long parentCycles = getParent().getTotalCycles() - cycles;
			for (ProcedureProfilingData p : getParent().sortedChildren)
			{
				if (p != this)
				{
					parentCycles -= p.getTotalCycles();
					if (parentCycles <= 0)
					{
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public String getCycles()
		{
			return null;
		}

		@Override
		public String cyclesAsMillis()
		{
			return null;
		}

		/**
		 * Per-call figures belong to the procedure itself, so the hot-spot merge reads them
		 * through this node.
		 */
		@Override
		public ProfilingData getProfilingData()
		{
			return getParent().getProfilingData();
		}

		@Override
		public long getInvocations()
		{
			return getParent().getInvocations();
		}

		@Override
		public String getName()
		{
			return "Self Time";
		}

		@Override
		public String toString()
		{
			return super.toString();
		}
	}

	/**
	 * Either a JFrame or a JDialog, chosen when the window is built; the wrappers below forward to
	 * it.
	 */
	final Window window;

	Debugger debugger;
	JTable table;
	DefaultTableModel tableModel;
	/**
	 * Set by a GUI-marked update() and kept until a batch of changed General rows has actually
	 * been fired to the table.
	 */
	boolean mayUpdateGUI;

	TreeTable treeTable;
	ProcedureProfilerModel procedureProfilerModel;
	JTable hotSpotsTable;
	HotSpotTableModel hotSpotsTableModel;
	final JCheckBox enableProcedureProfiler = new JCheckBox("Enable Procedure Profiler");
	final JCheckBox profileInterruptsInSeparateRoots = new JCheckBox("Profile interrupts in separate roots", Boolean.parseBoolean(
		Emulicious.getProperties().getProperty("ProfileInterruptsInSeparateRoots")));

	final JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * Address-range profilers in row order; General table row i shows element i, and the extra
	 * last row is the "Add Profiler" entry.
	 */
	final ArrayList<ProfilingData> profilingData = new ArrayList<ProfilingData>();

	/**
	 * Deepest call-tree node currently being executed; null until the first procedure is entered
	 * after a reset.
	 */
	ProcedureProfilingData currentProcedure; // Current procedure
	ProcedureProfilingData currentProcedureEx; // Procedure that was interrupted
	/**
	 * Summed self-time entries keyed by procedure name. Access is guarded by synchronizing on this
	 * map.
	 */
	LinkedHashMap<String,SummedProcedureProfilingData> hotSpots = new LinkedHashMap<String,SummedProcedureProfilingData>();

	boolean profiling;
	/**
	 * Set when profiling is switched on during an interrupt while interrupts get separate roots;
	 * update() starts profiling once the interrupt is over.
	 */
	boolean enableAfterInterrupt;
	private boolean wasExecutingInterrupt;
	private boolean shouldMergeNext; // Used for tail calls
	/**
	 * Ensures only one hot-spot re-sort is waiting on the event thread at a time.
	 */
	volatile boolean sortingHotspotsTable;
	/**
	 * Cycle count already added to totalCycles; update() adds only the difference since then.
	 */
	private int prevCycles;
	long totalCycles;

	/**
	 * Builds both tabs, restores the last selected tab, size and position from the application
	 * properties, and moves the window next to its parent if the saved position is on no screen.
	 */
	private ProfilerWindow(Window parent, Debugger debugger, boolean useFrame)
	{
		window = useFrame ? new JFrame() : new JDialog();
		setTitle(Emulicious.TITLE + " - Profiler");
		window.setIconImages(parent.getIconImages());
		this.debugger = debugger;

		tabbedPane.add("General", createProfilerTable());
		tabbedPane.add("Procedures", createProcedureProfilerPanel());

		window.add(tabbedPane, BorderLayout.CENTER);

		// Procedures is selected first and switched back to General unless the saved property says
		// the procedure profiler was showing.
		tabbedPane.setSelectedIndex(1);
		if (!Boolean.parseBoolean(Emulicious.getProperties().getProperty(("Window" + getClass().getSimpleName() + "ProcedureProfiler"))))
		{
			tabbedPane.setSelectedIndex(0);
		}

		debugger.installRunActions(getRootPane());

		// Saved geometry is applied only when no profiler window is currently visible; values that
		// cannot be read fall back to pack() and centering on the parent.
		if (profilerWindow == null || !profilerWindow.isVisible())
		{
			try
			{
				window.setSize(Emulicious.getProperties().getInt(("Window" + getClass().getSimpleName() + "Width")), Emulicious.getProperties().getInt(
					("Window" + getClass().getSimpleName() + "Height")));
			}
			catch (NumberFormatException ex)
			{
				window.pack();
			}
			try
			{
				window.setLocation(Emulicious.getProperties().getInt(("Window" + getClass().getSimpleName() + "X")), Emulicious.getProperties().getInt(
					("Window" + getClass().getSimpleName() + "Y")));
			}
			catch (NumberFormatException ex)
			{
				window.setLocationRelativeTo(parent);
			}
		}

		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			window.setLocationRelativeTo(parent);
		}		
	}

	private void setTitle(String title)
	{
		if (window instanceof JFrame)
		{
			((JFrame)window).setTitle(title);
		}
		else if (window instanceof JDialog)
		{
			((JDialog)window).setTitle(title);
		}
	}

	private JRootPane getRootPane()
	{
		if (window instanceof RootPaneContainer)
		{
			return ((RootPaneContainer)window).getRootPane();
		}
		return null;
	}

	void dispose()
	{
		window.dispose();
	}

	int getX()
	{
		return window.getX();
	}

	int getY()
	{
		return window.getY();
	}

	int getWidth()
	{
		return window.getWidth();
	}

	int getHeight()
	{
		return window.getHeight();
	}

	boolean isShowing()
	{
		return window.isShowing();
	}

	boolean isVisible()
	{
		return window.isVisible();
	}

	void setVisible(boolean visible)
	{
		window.setVisible(visible);
	}

	private boolean isProcedureProfilerSelected()
	{
		if (tabbedPane.getSelectedIndex() == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the General table. Its model shows profilingData plus one extra row where typing a
	 * start address adds a profiler, and sets column widths from rendered sample content.
	 */
	private JScrollPane createProfilerTable()
	{
		tableModel = new DefaultTableModel(new Object[]{"", "Start", "End", "Measurements", "Cycles", "Instructions", "Scanlines"}, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				// Data rows can edit the enable checkbox, start and end; on the last row only
				// Start can be edited, to create a new profiler.
				if (row < getRowCount() - 1)
				{
					if (column <= 2)
					{
						return true;
					}
				}
				else if (column == 1)
				{
					return true;
				}
				return false;
			}

			@Override
			public void setValueAt(Object aValue, int row, int column)
			{
				if (row < getRowCount() - 1)
				{
					if (column == 0)
					{
						// Unchecking only stops new updates; the statistics gathered so far are
						// kept.
						profilingData.get(row).active = Boolean.parseBoolean(aValue.toString());
					}
					else if (column == 1)
					{
						// Changing start or end builds a fresh profiler, which discards the old
						// statistics, but only when the new addresses differ from the old ones.
						ProfilingData pd = profilingData.get(row);
						try
						{
							ProfilingData newPd = new ProfilingData(aValue.toString(), pd.endText);
							if (!newPd.equals(pd))
							{
								profilingData.set(row, newPd);
								fireTableRowsUpdated(row, row);
							}
						}
						catch (IllegalArgumentException ex)
						{
							ex.printStackTrace();
						}
					}
					else if (column == 2)
					{
						ProfilingData pd = profilingData.get(row);
						try
						{
							ProfilingData newPd = new ProfilingData(pd.startText, aValue.toString());
							if (!newPd.equals(pd))
							{
								profilingData.set(row, newPd);
								fireTableRowsUpdated(row, row);
							}
						}
						catch (IllegalArgumentException ex)
						{
							ex.printStackTrace();
						}
					}
				}
				else if (column == 1)
				{
					try
					{
						// A profiler created from the last row has no end address; the new row is
						// placed above the last row, which moves down.
						profilingData.add(new ProfilingData(aValue.toString(), null));
						table.clearSelection();
						fireTableRowsInserted(row, row);
					}
					catch (IllegalArgumentException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				if (row < getRowCount() - 1)
				{
					ProfilingData pd = profilingData.get(row);
					switch (column)
					{
						case 0:
							return pd.active;
						case 1:
							return pd.startText;
						case 2:
							return pd.endText;
						case 3:
							return pd.getMeasurements();
						case 4:
							return String.format("%d/%d/%.1f", pd.getMinCycles(), pd.getMaxCycles(), pd.getAvgCycles());
						case 5:
							return String.format("%d/%d/%.1f", pd.getMinInstructions(), pd.getMaxInstructions(), pd.getAvgInstructions());
						case 6:
							return String.format("%d/%d/%.1f", pd.getMinScanlines(), pd.getMaxScanlines(), pd.getAvgScanlines());
					}
				}
				return null;
			}

			@Override
			public int getRowCount()
			{
				// One row more than there are profilers, for the "Add Profiler" entry.
				return profilingData.size() + 1;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				// Boolean makes JTable draw column 0 as a checkbox.
				if (columnIndex <= 0)
				{
					return Boolean.class;
				}
				return super.getColumnClass(columnIndex);
			}
		};
		table = new JTable(tableModel)
		{
			@Override
			public void updateUI()
			{
				super.updateUI();
				// Row height is the larger of a text cell and a checkbox cell, so neither is
				// clipped.
				setRowHeight(Math.max(getCellRenderer(0, 1).getTableCellRendererComponent(this, "_LABEL_0_", false, false, 0, 1).getPreferredSize().height, getCellRenderer(0, 0)
					.getTableCellRendererComponent(this, null, false, false, 0, 0).getPreferredSize().height));
			}

			@Override
			public Color getForeground()
			{
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground()
			{
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground()
			{
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground()
			{
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getGridColor()
			{
				Color color = super.getGridColor();
				if (color != null && color.equals(Color.WHITE))
				{
					return Color.GRAY;
				}
				return color;
			}

			@Override
			public Font getFont()
			{
				return debugger.getFont();
			}

			@Override
			public void setFont(Font font)
			{
				// The table's own font always comes from the debugger, so a new font is applied to
				// the cell editor component instead.
				Component c = getEditorComponent();
				if (c == null)
				{
					c = getDefaultEditor(Object.class).getTableCellEditorComponent(this, null, false, 0, 0);
				}
				c.setFont(getFont());
			}
		};
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JComponent)
				{
					((JComponent)c).setToolTipText(null);
				}
				// Column 4 of a data row shows its times in milliseconds as a tooltip, and the
				// last row shows the Add Profiler prompt in its Start cell.
				if (row < table.getRowCount() - 1)
				{
					if (column == 4 && c instanceof JComponent)
					{
						((JComponent)c).setToolTipText(profilingData.get(row).cyclesAsMillis());
					}
				}
				else if (column == 1 && c instanceof JLabel)
				{
					((JLabel)c).setText("Add Profiler");
				}
				return c;
			}
		});
		((DefaultCellEditor)table.getDefaultEditor(Object.class)).setClickCountToStart(1);
		table.setSurrendersFocusOnKeystroke(true);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The popup is checked on both press and release because platforms signal the
				// popup trigger on different events. The extra last row never gets a menu.
				if (e.isPopupTrigger())
				{
					int selRow = table.rowAtPoint(e.getPoint());
					if (selRow < profilingData.size())
					{
						if (!table.getSelectionModel().isSelectedIndex(selRow))
						{
							table.getSelectionModel().setSelectionInterval(selRow, selRow);
						}
						showPopupMenu(e.getPoint());
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					int selRow = table.rowAtPoint(e.getPoint());
					if (selRow < profilingData.size())
					{
						if (!table.getSelectionModel().isSelectedIndex(selRow))
						{
							table.getSelectionModel().setSelectionInterval(selRow, selRow);
						}
						showPopupMenu(e.getPoint());
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// An even click count (a double click) on a data row moves the debugger to the
				// profiler's resolved start address.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0 && table.getSelectedRow() >= 0
					&& table.getSelectedRow() < table.getRowCount() - 1)
				{
					ProfilingData pd = profilingData.get(table.getSelectedRow());
					debugger.setSelectedAddress(pd.start);
				}
			}
		});
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		table.getActionMap().put("delete", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removes the first selected data row until none is left; the delete event is sent
				// with the index the row had, so the table drops it from the selection.
				while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1)
				{
					profilingData.remove(table.getSelectedRow());
					tableModel.fireTableRowsDeleted(table.getSelectedRow(), table.getSelectedRow());
				}
			}
		});
		table.setFillsViewportHeight(true);

		// Column 0 is fixed to the checkbox width.
		int width = table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0).getPreferredSize().width;
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(width);
		column.setMaxWidth(width);

		// Start and End get the same width, wide enough for the Add Profiler prompt and any start
		// text shown when the table is built.
		width = table.getCellRenderer(0, 1).getTableCellRendererComponent(table, "Add Profiler", false, false, 0, 1).getPreferredSize().width;
		for (int row = 0; row < table.getRowCount(); row++)
		{
			width = Math.max(width, table.getCellRenderer(row, 1).getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1).getPreferredSize().width);
		}
		column = table.getColumnModel().getColumn(1);
		column.setMinWidth(width);
		column.setPreferredWidth(width + table.getIntercellSpacing().width);
		int startWidth = width;
		column = table.getColumnModel().getColumn(2);
		column.setPreferredWidth(width + table.getIntercellSpacing().width);
		startWidth = startWidth + width;

		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		if (headerRenderer == null)
		{
			headerRenderer = table.getTableHeader().getDefaultRenderer();
		}
		column = table.getColumnModel().getColumn(3);
		// The minimum width of the four statistic columns is the widest of their headers plus
		// spacing.
		width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 3).getPreferredSize().width;
		column = table.getColumnModel().getColumn(4);
		int hWidth = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 4).getPreferredSize().width;
		if (hWidth > width)
		{
			width = hWidth;
		}
		column = table.getColumnModel().getColumn(5);
		hWidth = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 5).getPreferredSize().width;
		if (hWidth > width)
		{
			width = hWidth;
		}
		column = table.getColumnModel().getColumn(6);
		hWidth = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 6).getPreferredSize().width;
		if (hWidth > width)
		{
			width = hWidth;
		}
		width += table.getIntercellSpacing().width;
		// A fixed sample string sets the preferred width of each statistic column, so
		// min/max/average triples fit on one line.
		hWidth = headerRenderer.getTableCellRendererComponent(table, "214748364721474836472147483647", false, false, -1, 2).getPreferredSize().width;

		column = table.getColumnModel().getColumn(3);
		column.setMinWidth(width);
		column.setPreferredWidth(hWidth);
		startWidth = startWidth + hWidth;
		column = table.getColumnModel().getColumn(4);
		column.setMinWidth(width);
		column.setPreferredWidth(hWidth);
		startWidth = startWidth + hWidth;
		column = table.getColumnModel().getColumn(5);
		column.setMinWidth(width);
		column.setPreferredWidth(hWidth);
		startWidth = startWidth + hWidth;
		column = table.getColumnModel().getColumn(6);
		column.setMinWidth(width);
		column.setPreferredWidth(hWidth);
		startWidth = startWidth + hWidth;

		JScrollPane pane = new JScrollPane(table);
		// The summed preferred column widths make the initial window wide enough for every column.
		pane.setPreferredSize(new Dimension(startWidth, pane.getPreferredSize().height));
		return pane;
	}

	private JPanel createProcedureProfilerPanel()
	{
		JPanel result = new JPanel(new BorderLayout());
		JPanel north = new JPanel();
		north.add(enableProcedureProfiler);
		JButton reset = new JButton("Reset");

		// Enabling during an interrupt, while interrupts get separate roots, only sets
		// enableAfterInterrupt; otherwise enabling clears old results first, and disabling just
		// stops collecting.
		enableProcedureProfiler.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				enableAfterInterrupt = enableProcedureProfiler.isSelected() && profileInterruptsInSeparateRoots.isSelected() && debugger.isExecutingInterrupt();
				if (!enableAfterInterrupt)
				{
					if (enableProcedureProfiler.isSelected())
					{
						reset();
					}
					profiling = enableProcedureProfiler.isSelected();
				}
			}
		});
		// This replay runs while the window is still being built and before the tree table exists;
		// reset() does nothing then, since the static window reference is not assigned yet.
		if (wasEnabled)
		{
			// Click the button if the profiler was enabled when the window was last closed
			enableProcedureProfiler.doClick(0);
		}
		north.add(profileInterruptsInSeparateRoots);
		north.add(reset);

		reset.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Profiling is turned off around the reset, then the box is cleared and clicked so
				// the enable listener runs again, including the deferral during interrupts.
				boolean oldProfiling = profiling;
				profiling = false;
				reset();
				if (oldProfiling)
				{
					enableProcedureProfiler.setSelected(false);
					enableProcedureProfiler.doClick(0);
				}
			}
		});
		result.add(north, BorderLayout.NORTH);
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		tabbedPane.addTab("Call Tree", createTreeTable());
		tabbedPane.addTab("Hot Spots", createHotSpotsTable());
		result.add(tabbedPane, BorderLayout.CENTER);
		return result;
	}

	private JScrollPane createTreeTable()
	{
		procedureProfilerModel = new ProcedureProfilerModel();
		treeTable = new TreeTable(procedureProfilerModel)
		{
			@Override
			public Color getForeground()
			{
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground()
			{
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground()
			{
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground()
			{
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getGridColor()
			{
				Color color = super.getGridColor();
				if (color != null && color.equals(Color.WHITE))
				{
					return Color.GRAY;
				}
				return color;
			}

			@Override
			public Font getFont()
			{
				return debugger.getFont();
			}
		};
		// In the Total Cycles column, the tooltip shows the node's inclusive time in milliseconds.
		treeTable.setDefaultRenderer(Long.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column == 2 && c instanceof JComponent)
				{
					ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, 0);
					if (p != null)
					{
						((JComponent)c).setToolTipText(p.totalCyclesAsMillis());
					}
				}
				return c;
			}
		});
		// In the Procedure Cycles column, the tooltip shows min/max/average per call in
		// milliseconds.
		treeTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column == 4 && c instanceof JComponent)
				{
					ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, 0);
					if (p != null)
					{
						((JComponent)c).setToolTipText(p.cyclesAsMillis());
					}
				}
				return c;
			}
		});
		treeTable.setDefaultRenderer(Double.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, int column)
			{
				final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The bar is inset by one pixel and scaled by the share: a clip of 100 pixels
				// leaves 98, and a share of 0.4567 fills 45 of them and reads "45.7%".
				if (column == 1)
				{
					// Paints a bar showing the share of total cycles
					JLabel result = new JLabel("", JLabel.CENTER)
					{
						{
							setFont(tableCellRendererComponent.getFont());
						}

						@Override
						protected void paintComponent(Graphics g)
						{
							ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, 0);
							Graphics2D g2d = (Graphics2D)g;
							Rectangle r = g2d.getClipBounds();
							if (isSelected)
							{
								g2d.setColor(table.getSelectionBackground());
								g2d.fill(r);
							}
							if (p != null)
							{
								double percent = p.cyclesAsPercent();
								r.x = Math.max(r.x, 1);
								r.width = Math.min(r.width, getWidth() - r.x - 1);
								r.y = Math.max(r.y, 1);
								r.height = Math.min(r.height, getHeight() - r.y - 1);
								r.width = (int)Math.round(r.width * percent);
								g2d.setColor(Color.RED);
								g2d.fill(r);
								String string = String.format("%.1f%%", Math.round(percent * 1000) / 10f);
								FontMetrics metrics = getFontMetrics(getFont());
								Rectangle2D bounds = metrics.getStringBounds(string, g);
								int x = (int)((getWidth() - bounds.getWidth()) / 2);
								// The text is drawn white only when the red bar reaches past its
								// right edge, so it stays readable on either background.
								if (r.x + r.width >= x + bounds.getWidth())
								{
									setForeground(Color.WHITE);
								}
								else
								{
									setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
								}
								setText(string);
								super.paintComponent(g);
							}
						}
					};
					return result;
				}
				return tableCellRendererComponent;
			}
		});
		treeTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double click on a procedure row moves the debugger to that procedure by its
				// name.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0 && treeTable.getSelectedRow() >= 0
					&& treeTable.getSelectedRow() < treeTable.getRowCount())
				{
					ProcedureProfilingData pd = (ProcedureProfilingData)treeTable.getValueAt(treeTable.getSelectedRow(), 0);
					debugger.setSelectedAddress(pd.name);
				}
			}
		});
		treeTable.setFillsViewportHeight(true);
		return new JScrollPane(treeTable);
	}

	private JScrollPane createHotSpotsTable()
	{
		hotSpotsTableModel = new HotSpotTableModel();
		final JTable result = new JTable(hotSpotsTableModel)
		{
			@Override
			public void updateUI()
			{
				super.updateUI();
				setRowHeight(getCellRenderer(0, 0).getTableCellRendererComponent(this, "_LABEL_0_", false, false, 0, 0).getPreferredSize().height);
			}

			@Override
			public Color getForeground()
			{
				return debugger.getTableForeground();
			}

			@Override
			public Color getSelectionForeground()
			{
				return debugger.getTableSelectionForeground();
			}

			@Override
			public Color getBackground()
			{
				return debugger.getTableBackground();
			}

			@Override
			public Color getSelectionBackground()
			{
				return debugger.getTableSelectionBackground();
			}

			@Override
			public Color getGridColor()
			{
				Color color = super.getGridColor();
				if (color != null && color.equals(Color.WHITE))
				{
					return Color.GRAY;
				}
				return color;
			}

			@Override
			public Font getFont()
			{
				return debugger.getFont();
			}
		};
		result.setAutoCreateRowSorter(true);
		// The initial sort is by Self Cycles (model column 2), largest first.
		result.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey[]{new RowSorter.SortKey(2, SortOrder.DESCENDING)}));
		result.setDefaultRenderer(Long.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (c instanceof JComponent)
				{
					JComponent jc = (JComponent)c;

					if (column == 2)
					{
						// Row indices are passed straight to the model's column -1 lookup to get
						// the summed node for the tooltip.
						ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, -1);
						if (p != null)
						{
							jc.setToolTipText(p.totalCyclesAsMillis());
						}
						else
						{
							jc.setToolTipText(null);
						}
					}
					else if (column == 4)
					{
						ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, -1);
						if (p != null)
						{
							jc.setToolTipText(p.cyclesAsMillis());
						}
						else
						{
							jc.setToolTipText(null);
						}
					}
					else
					{
						jc.setToolTipText(null);
					}
				}

				return c;
			}
		});
		result.setDefaultRenderer(Double.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, int column)
			{
				final Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column == 1)
				{
					// Paints a bar showing the share of total cycles
					JLabel result = new JLabel("", JLabel.CENTER)
					{
						{
							setFont(tableCellRendererComponent.getFont());
						}

						@Override
						protected void paintComponent(Graphics g)
						{
							ProcedureProfilingData p = (ProcedureProfilingData)table.getValueAt(row, -1);
							Graphics2D g2d = (Graphics2D)g;
							Rectangle r = g2d.getClipBounds();
							if (isSelected)
							{
								g2d.setColor(table.getSelectionBackground());
								g2d.fill(r);
							}
							if (p != null)
							{
								double percent = p.cyclesAsPercent();
								r.x = Math.max(r.x, 1);
								r.width = Math.min(r.width, getWidth() - r.x - 1);
								r.y = Math.max(r.y, 1);
								r.height = Math.min(r.height, getHeight() - r.y - 1);
								r.width = (int)Math.round(r.width * percent);
								g2d.setColor(Color.RED);
								g2d.fill(r);
								String string = String.format("%.1f%%", Math.round(percent * 1000) / 10f);
								FontMetrics metrics = getFontMetrics(getFont());
								Rectangle2D bounds = metrics.getStringBounds(string, g);
								int x = (int)((getWidth() - bounds.getWidth()) / 2);
								if (r.x + r.width >= x + bounds.getWidth())
								{
									setForeground(Color.WHITE);
								}
								else
								{
									setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
								}
								setText(string);
								super.paintComponent(g);
							}
						}
					};
					return result;
				}
				return tableCellRendererComponent;
			}
		});
		result.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 0 && (e.getClickCount() & 1) == 0 && result.getSelectedRow() >= 0
					&& result.getSelectedRow() < result.getRowCount())
				{
					ProcedureProfilingData pd = (ProcedureProfilingData)result.getValueAt(result.getSelectedRow(), -1);
					debugger.setSelectedAddress(pd.name);
				}
			}
		});
		result.setFillsViewportHeight(true);
		hotSpotsTable = result;
		return new JScrollPane(result);
	}

	/**
	 * Called for each procedure entry. Interrupt state is checked first so that an entry inside an
	 * interrupt can attach under the root; the entered procedure then becomes the current node.
	 */
	private void startProfilingProcedure(String label)
	{
		handleInterrupts();

		if (currentProcedure == null)
		{
			currentProcedure = (ProcedureProfilingData)procedureProfilerModel.getRoot();
		}
		// putChild reuses the node if this caller has called the label before, so the tree merges
		// calls by call path.
		currentProcedure = currentProcedure.putChild(label);
		if (shouldMergeNext)
		{
			currentProcedure.setMerge(true);
			shouldMergeNext = false;
		}
	}

	/**
	 * Ends the current node's timing pass and steps to its caller. If that node was entered by a
	 * tail call, the caller is ended too, since no separate exit arrives for it; for example, when
	 * A tail-calls B, B's single exit ends both B and A.
	 */
	private void stopProfilingProcedure(String label)
	{
		if (currentProcedure != null)
		{
			boolean merge = currentProcedure.isMerge();
			currentProcedure.stopProfiling();
			currentProcedure = currentProcedure.getParent();
			if (currentProcedure != null && merge)
			{
				stopProfilingProcedure(currentProcedure.name);
			}
		}
	}

	private void handleTailCall()
	{
		// The next entered procedure is stopped together with its caller
		shouldMergeNext = true;
	}

	/**
	 * Also tracks the interrupt state when interrupts share the normal tree, so that turning the
	 * option on later sees the correct previous state.
	 */
	private void handleInterrupts()
	{
		boolean executingInterrupt = debugger.isExecutingInterrupt();
		if (profileInterruptsInSeparateRoots.isSelected())
		{
			if (executingInterrupt && !wasExecutingInterrupt)
			{
				// Entering an interrupt. Switch to the root.
				currentProcedureEx = currentProcedure;
				currentProcedure = (ProcedureProfilingData)procedureProfilerModel.getRoot();
			}
			else if (!executingInterrupt && wasExecutingInterrupt)
			{
				// Leaving the interrupt. Switch back to the interrupted procedure.
				currentProcedure = currentProcedureEx;
				// Push back the start times of the interrupted procedures so the
				// cycles spent in the interrupt are not counted for them.
				ProcedureProfilingData current = profilerWindow.currentProcedure;
				// The root is skipped because it has no timing. For example, if a procedure's base
				// was 1000 and the interrupt ends at 1300, its start moves forward by 300, and its
				// base moves to now, so update() adds none of the interrupt's cycles.
				while (current != null && current.parent != null)
				{
					int elapsed = debugger.getExecutedCycles() - current.prevCycles;
					current.profilingData.startCycles += elapsed;
					current.prevCycles = debugger.getExecutedCycles();
					// Go to the parent
					current = current.parent;
				}
			}
		}
		wasExecutingInterrupt = executingInterrupt;
	}

	/**
	 * Clears both procedure views and the counters, then enters each label that is already on the
	 * call stack, so later exits pop matching nodes instead of leaving the tree too early.
	 */
	public static void reset()
	{
		if (profilerWindow != null)
		{
			profilerWindow.procedureProfilerModel.clear();
			profilerWindow.currentProcedure = null;
			profilerWindow.prevCycles = profilerWindow.debugger.getExecutedCycles();
			profilerWindow.totalCycles = 0;
			profilerWindow.wasExecutingInterrupt = false;
			profilerWindow.currentProcedureEx = null;
			synchronized (profilerWindow.hotSpots)
			{
				profilerWindow.hotSpots.clear();
			}
			profilerWindow.enableAfterInterrupt = false;

			// Populate call tree and hot spots with procedures that are already
			// on the call stack.
			for (String sub : profilerWindow.debugger.getCurrentStackLabels())
			{
				profilerWindow.startProfilingProcedure(sub);
			}
		}
	}

	/**
	 * Procedure events are ignored unless the window is visible and procedure profiling is on.
	 */
	public static void procedureEntered(String label)
	{
		if (profilerWindow != null && profilerWindow.isVisible() && profilerWindow.profiling)
		{
			profilerWindow.startProfilingProcedure(label);
		}
	}

	public static void procedureExited(String label)
	{
		if (profilerWindow != null && profilerWindow.isVisible() && profilerWindow.profiling)
		{
			profilerWindow.stopProfilingProcedure(label);
		}
	}

	public static void tailCall()
	{
		if (profilerWindow != null && profilerWindow.isVisible() && profilerWindow.profiling)
		{
			profilerWindow.handleTailCall();
		}
	}

	public static void resync()
	{
		if (profilerWindow != null && profilerWindow.isVisible() && profilerWindow.profiling)
		{
			// Resync call tree: restart tracking procedures currently on the call
			// stack. Results collected up to now remain.
			profilerWindow.currentProcedure = null;
			// putChild finds the existing nodes along the stack path, so their totals remain,
			// though each gets counted as one more invocation.
			for (String sub : profilerWindow.debugger.getCurrentStackLabels())
			{
				profilerWindow.startProfilingProcedure(sub);
			}
		}
	}

	/**
	 * Called by the emulator with the current address. It updates the address-range profilers,
	 * refreshes changed rows when a GUI update is allowed, starts deferred profiling, adds the
	 * elapsed cycles to the current procedure and its callers, and repaints the procedure views
	 * when gui is set.
	 */
	public static void update(int address, boolean gui)
	{
		if (profilerWindow != null && profilerWindow.isVisible())
		{
			// Tracks the range of changed rows: if only rows 2 and 5 change, rows 2 to 5 are
			// refreshed together; if none change, minRow stays above maxRow and nothing is fired.
			int minRow = profilerWindow.tableModel.getRowCount();
			int maxRow = 0;
			for (int i = 0; i < profilerWindow.profilingData.size(); i++)
			{
				ProfilingData pd = profilerWindow.profilingData.get(i);
				if (pd.update(address))
				{
					if (i < minRow)
					{
						minRow = i;
					}
					if (i > maxRow)
					{
						maxRow = i;
					}
				}
			}
			if (gui)
			{
				profilerWindow.mayUpdateGUI = true;
			}
			// A GUI request is remembered until some row actually changes, so a refresh asked for
			// on a quiet step still happens on the next change.
			if (profilerWindow.mayUpdateGUI && minRow <= maxRow)
			{
				profilerWindow.tableModel.fireTableRowsUpdated(minRow, maxRow);
				profilerWindow.mayUpdateGUI = false;
			}
			if (profilerWindow.enableAfterInterrupt && !profilerWindow.debugger.isExecutingInterrupt())
			{
				reset();
				profilerWindow.profiling = true;
			}
			if (profilerWindow.profiling)
			{
				int cycles = profilerWindow.debugger.getExecutedCycles();
				if (cycles != profilerWindow.prevCycles)
				{
					// The whole elapsed span goes to every node on the current call path, which is
					// what makes each node's total inclusive of its callees.
					profilerWindow.totalCycles += (cycles - profilerWindow.prevCycles);
					profilerWindow.prevCycles = cycles;
					// Update the current procedure and all of its callers
					ProcedureProfilingData current = profilerWindow.currentProcedure;
					while (current != null && current.parent != null)
					{
						current.update(cycles);
						current = current.parent;
					}
				}
				// Interrupt switching happens after the cycles are added, so the cycles up to this
				// point go to the procedure that was running before the switch.
				profilerWindow.handleInterrupts();
				if (gui)
				{
					profilerWindow.treeTable.repaint();
					// The hot-spot table is repainted and re-sorted only while it is showing.
					if (profilerWindow.hotSpotsTable.isShowing())
					{
						profilerWindow.hotSpotsTable.repaint();
						profilerWindow.sortHotSpotsTable();
					}
				}
			}
		}
	}

	/**
	 * allRowsChanged makes the sorter re-sort with the changed totals; the flag merges repeated
	 * requests into one pending task.
	 */
	void sortHotSpotsTable()
	{
		if (!sortingHotspotsTable)
		{
			sortingHotspotsTable = true;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					hotSpotsTable.getRowSorter().allRowsChanged();
					sortingHotspotsTable = false;
				}
			});
		}
	}

	void showPopupMenu(Point location)
	{
		JPopupMenu contextMenu = new JPopupMenu();
		MenuItem mi = new MenuItem("Reset profiler");
		mi.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Resetting rebuilds each selected profiler from its texts, which clears its
				// statistics and switches it on again.
				for (int row : table.getSelectedRows())
				{
					ProfilingData oldPd = profilingData.get(row);
					ProfilingData newPd = new ProfilingData(oldPd.startText, oldPd.endText);
					profilingData.set(row, newPd);
					tableModel.fireTableRowsUpdated(row, row);
				}
			}
		});
		contextMenu.add(mi);
		mi = new MenuItem("Remove profiler");
		mi.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Same removal loop as the Delete key binding on the table.
				while (table.getSelectedRow() >= 0 && table.getSelectedRow() < table.getRowCount() - 1)
				{
					profilingData.remove(table.getSelectedRow());
					tableModel.fireTableRowsDeleted(table.getSelectedRow(), table.getSelectedRow());
				}
			}
		});
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
		contextMenu.add(mi);
		contextMenu.show(table, location.x, location.y);
	}

	/**
	 * The new profiler has no end address, so it measures from the start address to whatever
	 * address comes next.
	 */
	public void addProfiler(String startAddress)
	{
		profilingData.add(new ProfilingData(startAddress, null));
		tableModel.fireTableRowsInserted(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
	}

	public void addProfiler(String startAddress, String endAddress)
	{
		profilingData.add(new ProfilingData(startAddress, endAddress));
		tableModel.fireTableRowsInserted(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
	}

	/**
	 * Writes one line per profiler; with no profilers the file is deleted instead, so an empty
	 * list is not loaded back.
	 */
	public static void saveProfilers(File profile)
	{
		if (profilerWindow == null)
		{
			return;
		}
		if (!profilerWindow.profilingData.isEmpty())
		{
			try
			{
				PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(profile)));
				for (final ProfilingData pd : profilerWindow.profilingData)
				{
					pd.write(writer);
				}
				writer.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			profile.delete();
		}
	}

	/**
	 * Replaces the current profilers with the file's. A missing file is skipped silently, lines
	 * with fewer than 12 fields are ignored, and any line that fails to parse is printed and
	 * skipped.
	 */
	public static void loadProfilers(File profile)
	{
		if (profilerWindow == null)
		{
			return;
		}
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(profile)));
			profilerWindow.profilingData.clear();
			String line = reader.readLine();
			while (line != null)
			{
				try
				{
					// An empty end field written for a null end still shows up as an empty split
					// entry, so the field positions stay aligned.
					String split[] = line.split(" ");
					if (split.length >= 12)
					{
						// Spaces in the addresses were written as %20
						profilerWindow.profilingData.add(profilerWindow.new ProfilingData(split[0].replace("%20", " "), split[1].replace("%20", " "), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Double
							.parseDouble(split[4]), Integer.parseInt(split[5]), Integer.parseInt(split[6]), Double.parseDouble(split[7]), Integer.parseInt(split[8]),
							Integer.parseInt(split[9]), Double.parseDouble(split[10]), Integer.parseInt(split[11])));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				line = reader.readLine();
			}
			reader.close();
			profilerWindow.tableModel.fireTableDataChanged();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens or shows the window, switches to the General tab and adds a profiler that has only a
	 * start address.
	 */
	public static void addProfiler(Window parent, Debugger debugger, File profile, String startAddress)
	{
		open(parent, debugger, profile, false);
		profilerWindow.tabbedPane.setSelectedIndex(0);
		profilerWindow.addProfiler(startAddress);
	}

	public static void addProfiler(Window parent, Debugger debugger, File profile, String startAddress, String endAddress)
	{
		open(parent, debugger, profile, false);
		profilerWindow.tabbedPane.setSelectedIndex(0);
		profilerWindow.addProfiler(startAddress, endAddress);
	}

	/**
	 * Creates the window and loads the saved profilers on first use. keepClosed matters only for
	 * an existing window: a newly created one is always shown.
	 */
	public static void open(Window parent, Debugger debugger, File profile, boolean keepClosed)
	{
		if (profilerWindow == null)
		{
			profilerWindow = new ProfilerWindow(parent, debugger, Emulicious.isUseFrames());
			loadProfilers(profile);
			profilerWindow.setVisible(true);
		}
		else if (!keepClosed)
		{
			profilerWindow.setVisible(true);
		}
	}

	/**
	 * Saves geometry, the selected tab and the options to the application properties, remembers
	 * whether procedure profiling was on, and drops the instance so the static hooks stop doing
	 * anything.
	 */
	public static void close()
	{
		if (profilerWindow != null)
		{
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "Open"), String.valueOf(profilerWindow.isVisible()));
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "X"), String.valueOf(profilerWindow.getX()));
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "Y"), String.valueOf(profilerWindow.getY()));
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "Width"), String.valueOf(profilerWindow.getWidth()));
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "Height"), String.valueOf(profilerWindow.getHeight()));
			Emulicious.getProperties().setProperty(("Window" + profilerWindow.getClass().getSimpleName() + "ProcedureProfiler"),
				String.valueOf(profilerWindow.isProcedureProfilerSelected()));
			Emulicious.getProperties().setProperty("ProfileInterruptsInSeparateRoots",
				String.valueOf(profilerWindow.profileInterruptsInSeparateRoots.isSelected()));
			wasEnabled = profilerWindow.enableProcedureProfiler.isSelected();

			profilerWindow.dispose();
			profilerWindow = null;
		}
	}
}
