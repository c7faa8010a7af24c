/*
 * A Swing component that shows data as rows of two-digit hex cells, each with optional small
 * annotation text after it, and then a symbol column for each row that starts at textStartX. Each
 * paint reads the values, colors, annotations and font styles from five models. The data model and
 * the selection model notify the editor, which then repaints only the affected cell ranges. Mouse
 * and key handlers move the selection through setSelection and setSelectionEnd, which clamp the
 * target to the data. Typed hex digits are collected high nybble first and then written to every
 * selected cell. Clipboard methods copy the selection as "$XX" tokens or as joined symbols, and
 * paste whitespace-separated hex back in.
 */
package hexeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A hex editor component.
 * Values are shown as hexadecimal digits with optional annotations, and the
 * symbols of the values are shown beside them.<BR>
 * An area can be selected by mouse dragging (left button) or by the shift key
 * combined with the cursor keys. Typing hexadecimal digits edits the selected
 * bytes, first the high nybble, then the low nybble.
 * <P>
 * The displayed data comes from the {@linkplain #setModel model}, the selected
 * range from the {@linkplain #setSelectionModel selection model}, the colors
 * from the {@linkplain #setColorModel color model}, the annotations from the
 * {@linkplain #setAnnotationModel annotation model} and the font styles from
 * the {@linkplain #setStyleModel style model}.
 */
public class HexEditor extends JComponent implements HexEditorModelListener, HexEditorSelectionListener, Scrollable {

	/**
	 * Lookup table of uppercase two-digit hex strings indexed by 0..255, so painting and copying
	 * never format numbers; for example index 171 gives HEX[10] and HEX[11], which is "AB".
	 */
	private static final String[] HEX_STRINGS = new String[256];
	static {
		char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		// One buffer is reused for every entry, because new String(char[]) copies the chars.
		char d[] = {'0', '0'};
		for(int i = 0; i < HEX_STRINGS.length; i++) {
			d[0] = HEX[(i >> 4)];
			d[1] = HEX[(i & 0xF)];
			HEX_STRINGS[i] = new String(d);
		}
	}

	/**
	 * Label used as a stamp for drawing text: paintText sets its font, color, text and bounds and
	 * then lets its UI paint into the graphics. Being static, it is shared by every editor, so
	 * whatever is set on it just before a paint call is what gets drawn.
	 */
	private static final JLabel LABEL = new JLabel();

	protected HexEditorModel model;
	protected HexEditorSelectionModel selectionModel;
	protected HexEditorColorModel colorModel;
	protected HexEditorAnnotationModel annotationModel;
	protected HexEditorStyleModel styleModel;

	/**
	 * Set by setFont; rowHeight restarts at fontHeight, columnWidth covers two digits plus
	 * annotation space, and symbolWidth is the widest known symbol.
	 */
	protected int fontHeight, digitWidth, fontDescent;
	protected int rowHeight, columnWidth, symbolWidth;
	/**
	 * Symbols last given to updateSymbolWidth, kept so that setFont can measure them again with
	 * the new fonts.
	 */
	protected Collection<String> symbols;

	/**
	 * Bounds of the previous selection, stored by valueChanged so the old range can be repainted
	 * after the selection moves.
	 */
	protected int prevSelectedFirstRow, prevSelectedFirstColumn, prevSelectedLastRow, prevSelectedLastColumn;
	/**
	 * True once one hex digit has been typed; the next digit completes the byte. setSelection and
	 * setSelectionEnd reset it.
	 */
	protected boolean lowNybbleSelected;
	/**
	 * Typed high digit already shifted into place; typing 'C' stores 0xC0.
	 */
	protected int selectionHiNybbleValue;
	protected boolean cursorVisible;
	/**
	 * True when the moving end of the selection is its first corner (extended backwards), so
	 * getSelectedRow and getSelectedColumn report the first corner instead of the last.
	 */
	protected boolean headSelection;

	/**
	 * X pixel where the symbol area begins, recomputed by resizeAndRepaint.
	 */
	protected int textStartX;

	protected boolean hideAnnotations;
	protected Font annotationFont;

	/**
	 * Indexed by Font style bits: 0 plain, 1 bold, 2 italic, 3 bold italic.
	 */
	protected final Font[] fonts = new Font[4];

	/**
	 * Fires every 500 ms, but the instance initializer's focus listener starts it only on focus
	 * gain and stops it on focus loss with the cursor left shown.
	 */
	protected Timer cursorTimer = new Timer(500, new ActionListener() {

		{
			// カーソルの点滅制御
			// Control of the flashing cursor
			HexEditor.this.addFocusListener(new FocusListener() {
				public void focusLost(FocusEvent event) {
					cursorTimer.stop();
					cursorVisible = true;
					repaintSelection();
				}
				public void focusGained(FocusEvent event) {
					cursorTimer.restart();
					cursorVisible = true;
					repaintSelection();
				}
			});
		}

		public void actionPerformed(ActionEvent event) {
			// Blinks only while the selection is a single cell; a larger selection is kept
			// highlighted.
			if(getFirstSelectedRow() == getLastSelectedRow() &&
					getFirstSelectedColumn() == getLastSelectedColumn()) {
				cursorVisible = !cursorVisible;
				repaintSelection();
			} else {
				cursorVisible = true;
			}
		}

		protected void repaintSelection() {
			repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(),
				getLastSelectedRow(), getLastSelectedColumn());
		}
	});

	/**
	 * Constructs a {@link HexEditor} with a default selection model,
	 * a default color model, a default annotation model and a default style model.
	 *
	 * @param model
	 *          the model of {@code HexEditor}, it must be {@code not null}
	 */
	public HexEditor(HexEditorModel model) {
		// Passes null for each optional model so the other constructor creates a default one.
		this(model, null, null, null, null);
	}

	/**
	 * Constructs a {@link HexEditor} that uses the arguments as its models.<BR>
	 * For each of the optional models that is {@code null}, a default one is created.
	 *
	 * @param model
	 *          the model of {@code HexEditor}, it must be {@code not null}
	 * @param selectionModel
	 *          model that indicates the selected range
	 * @param colorModel
	 *          model of the colors per value
	 * @param annotationModel
	 *          model of the annotations per value
	 * @param styleModel
	 *          model of the font styles per value
	 */
	public HexEditor(HexEditorModel model,
			HexEditorSelectionModel selectionModel,
			HexEditorColorModel colorModel,
			HexEditorAnnotationModel annotationModel,
			HexEditorStyleModel styleModel) {
		if(selectionModel == null) selectionModel = new DefaultHexEditorSelectionModel();
		if(colorModel == null) colorModel = new DefaultHexEditorColorModel();
		if(annotationModel == null) annotationModel = new DefaultHexEditorAnnotationModel();
		if(styleModel == null) styleModel = new DefaultHexEditorStyleModel();

		// The optional models must be set before setModel, because setModel calls
		// modelChanged(null), which clears the selection through the selection model.
		setSelectionModel(selectionModel);
		setColorModel(colorModel);
		setAnnotationModel(annotationModel);
		setStyleModel(styleModel);
		setModel(model);

		setOpaque(true);

		// スクロールを容認
		// Accept scroll
		setAutoscrolls(true);

		setFocusable(true);
		installListeners();

		// Until a font is set, the metrics are zero; installing the table font through the look
		// and feel goes through the setFont override, which computes them.
		updateUI();
	}

	/*
	 * Mouse and keyboard handling for selecting and editing values.
	 */
	private void installListeners() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				// rowAtPoint and columnAtPoint give -1 outside the data; setSelection clamps such
				// values, while setSelectionEnd ignores a -1 row.
				if(SwingUtilities.isLeftMouseButton(event)) {
					Point point = event.getPoint();
					if(event.isShiftDown()) {
						setSelectionEnd(rowAtPoint(point), columnAtPoint(point));
					} else {
						setSelection(rowAtPoint(point), columnAtPoint(point));
					}
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent event) {
				if(SwingUtilities.isLeftMouseButton(event)) {
					Point point = event.getPoint();
					setSelectionEnd(rowAtPoint(point), columnAtPoint(point));
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				// Ignore keys with modifiers other than shift and the menu shortcut key
				if((event.getModifiers() & ~(KeyEvent.SHIFT_MASK
						| Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) != 0) {
					return;
				}
				switch(event.getKeyCode()) {
				// Arrow keys move the moving corner; a target past a row end or before its start
				// is wrapped into the next or previous row by the bound check in setSelection and
				// setSelectionEnd.
				case KeyEvent.VK_DOWN:
					if(event.isShiftDown()) {
						setSelectionEnd(getSelectedRow() + 1, getSelectedColumn());
					} else {
						setSelection(getSelectedRow() + 1, getSelectedColumn());
					}
					event.consume();
					break;
				case KeyEvent.VK_UP:
					if(event.isShiftDown()) {
						setSelectionEnd(getSelectedRow() - 1, getSelectedColumn());
					} else {
						setSelection(getSelectedRow() - 1, getSelectedColumn());
					}
					event.consume();
					break;
				case KeyEvent.VK_RIGHT:
					// With the menu shortcut key, Right jumps to the last cell of the current row
					// instead of moving one cell.
					if((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), getModel().getColumnCount(getSelectedRow()) - 1);
						} else {
							setSelection(getSelectedRow(), getModel().getColumnCount(getSelectedRow()) - 1);
						}
					} else {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), getSelectedColumn() + 1);
						} else {
							setSelection(getSelectedRow(), getSelectedColumn() + 1);
						}
					}
					event.consume();
					break;
				case KeyEvent.VK_LEFT:
					if((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), 0);
						} else {
							setSelection(getSelectedRow(), 0);
						}
					} else {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), getSelectedColumn() - 1);
						} else {
							setSelection(getSelectedRow(), getSelectedColumn() - 1);
						}
					}
					event.consume();
					break;
				// Moves by the number of whole rows that fit in the visible area; a 400 px view
				// with 16 px rows moves 25 rows.
				case KeyEvent.VK_PAGE_DOWN:
					if(event.isShiftDown()) {
						setSelectionEnd(getSelectedRow() + getVisibleRect().height / rowHeight, getSelectedColumn());
					} else {
						setSelection(getSelectedRow() + getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					event.consume();
					break;
				case KeyEvent.VK_PAGE_UP:
					if(event.isShiftDown()) {
						setSelectionEnd(getSelectedRow() - getVisibleRect().height / rowHeight, getSelectedColumn());
					} else {
						setSelection(getSelectedRow() - getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					event.consume();
					break;
				case KeyEvent.VK_HOME:
					// With the menu shortcut key, Home goes to the very first cell; without it, to
					// the start of the current row.
					if((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						if(event.isShiftDown()) {
							setSelectionEnd(0, 0);
						} else {
							setSelection(0, 0);
						}
					} else {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), 0);
						} else {
							setSelection(getSelectedRow(), 0);
						}
					}
					break;
				case KeyEvent.VK_END:
					if((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						if(event.isShiftDown()) {
							setSelectionEnd(getModel().getRowCount(), getModel().getColumnCount(getModel().getRowCount()) - 1);
						} else {
							setSelection(getModel().getRowCount(), getModel().getColumnCount(getModel().getRowCount()) - 1);
						}
					} else {
						if(event.isShiftDown()) {
							setSelectionEnd(getSelectedRow(), getModel().getColumnCount(getSelectedRow()) - 1);
						} else {
							setSelection(getSelectedRow(), getModel().getColumnCount(getSelectedRow()) - 1);
						}
					}
					break;
				}
			}
			// Maps hex characters of either case to 0..15 ('b' gives 11); any other typed
			// character is ignored.
			public void keyTyped(KeyEvent event) {
				char c = event.getKeyChar();
				switch(c) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					valueTyped(c - '0');
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					valueTyped(c - 'a' + 10);
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					valueTyped(c - 'A' + 10);
					break;
				}
			}
		});
	}

	/**
	 * The first digit only stores the high nybble and repaints to show it pending. The second
	 * digit ORs it with the stored high nybble and writes the byte to each selected cell in row
	 * order: from the first column on the first row, whole middle rows, and up to the last column
	 * on the last row. It then moves the selection to the cell after the moving corner, which also
	 * resets the nybble state. Typing '4' then '1' writes 0x41.
	 */
	protected void valueTyped(int digit) {
		if(lowNybbleSelected) {
			for(int row = getFirstSelectedRow(); row <= getLastSelectedRow(); row++) {
				for(int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn() : 0);
					column <= (row == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(row) - 1);
					column++) {
					model.setValueAt(selectionHiNybbleValue | digit, row, column);
				}
			}
			setSelection(getSelectedRow(), getSelectedColumn() + 1);
		} else {
			lowNybbleSelected = true;
			selectionHiNybbleValue = digit << 4;
		}
		// Repaint so paintValue shows the pending high digit, or the new values.
		repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(),
			getLastSelectedRow(), getLastSelectedColumn());
	}

	public void updateUI() {
		LookAndFeel.installColorsAndFont(this, "Table.background", "Table.foreground", "Table.font");
	}
	public void setFont(Font font) {
		super.setFont(font);
		// Annotation font is about two thirds of the size, rounded: size 12 gives 8.5, which
		// truncates to 8, and size 13 gives 9.
		annotationFont = getFont().deriveFont((float)(int)(getFont().getSize() * 2f / 3f + .5f));
		fontHeight = getFontMetrics(getFont()).getHeight();
		// Resets the row height to exactly the new font height, which setRowHeight accepts because
		// fontHeight was just updated.
		setRowHeight(fontHeight);
		digitWidth = getFontMetrics(getFont()).charWidth('0');
		// Must come after annotationFont and digitWidth are set, since the width is measured from
		// both and checked against two digit widths.
		updateColumnWidth();
		fontDescent = getFontMetrics(getFont()).getDescent();
		// one derived font per style (plain, bold, italic, bold italic)
		for(int i = 0; i < fonts.length; i++) {
			fonts[i] = getFont().deriveFont(i);
		}
		// Measures the stored symbols again with the new fonts; this also recomputes textStartX.
		updateSymbolWidth(symbols);
	}
	private void updateColumnWidth() {
		// アノテーションのために、2.5倍程度にする
		// Make it at approx 2.5 times for annotation
		setColumnWidth(digitWidth * 2 +
				(hideAnnotations == false? (int)(getFontMetrics(annotationFont).charWidth('0') * 2.5f) : digitWidth));
	}
	/*
	 * Returns the derived font for the given style, or the component font if the style is out of range.
	 */
	private Font getFont(int style) {
		// A style from 0 to 3 picks the matching derived font; any other value falls back to the
		// component font.
		if(style >= 0 && style < fonts.length) return fonts[style];
		return getFont();
	}

	/**
	 * Changes column width and thus textStartX; paintComponent also skips annotations while this
	 * is set.
	 */
	public void setHideAnnotations(boolean hideAnnotations) {
		this.hideAnnotations = hideAnnotations;
		updateColumnWidth();
	}

	public void setModel(HexEditorModel model) {
		if(model == null) {
			throw new IllegalArgumentException("Cannot set a null HexEditorModel");
		}
		// Setting the same model again does nothing. Otherwise the listener moves to the new
		// model, and a null event makes modelChanged clear the selection and recompute the layout.
		if(this.model != model) {
			if(this.model != null) {
				this.model.removeHexEditorModelListener(this);
			}
			this.model = model;
			model.addHexEditorModelListener(this);
			modelChanged(null);
		}
	}
	public void setSelectionModel(HexEditorSelectionModel selectionModel) {
		if(selectionModel == null) {
			throw new IllegalArgumentException("Cannot set a null HexEditorSelectionModel");
		} 
		// The listener moves to the new selection model so that valueChanged follows it.
		if(this.selectionModel != selectionModel) {
			if(this.selectionModel != null) {
				this.selectionModel.removeHexEditorSelectionListener(this);
			}
			this.selectionModel = selectionModel;
			selectionModel.addHexEditorSelectionListener(this);
			repaint();
		}
	}
	public void setColorModel(HexEditorColorModel colorModel) {
		if(colorModel == null) {
			throw new IllegalArgumentException("Cannot set a null HexEditorColorModel");
		} 
		if(this.colorModel != colorModel) {
			// Colors, annotations and styles are read at paint time and not listened to, so one
			// repaint here is enough.
			this.colorModel = colorModel;
			repaint();
		}
	}
	public void setAnnotationModel(HexEditorAnnotationModel annotationModel) {
		if(annotationModel == null) {
			throw new IllegalArgumentException("Cannot set a null HexEditorAnnotationModel");
		} 
		if(this.annotationModel != annotationModel) {
			this.annotationModel = annotationModel;
			repaint();
		}
	}
	public void setStyleModel(HexEditorStyleModel styleModel) {
		if(annotationModel == null) {
			throw new IllegalArgumentException("Cannot set a null HexEditorStyleModel");
		} 
		if(this.styleModel != styleModel) {
			this.styleModel = styleModel;
			repaint();
		}
	}

	public HexEditorModel getModel() {
		return model;
	}
	public HexEditorSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void setRowHeight(int newHeight) {
		// Rows may be taller than the font but not shorter; setFont resets this to the font
		// height.
		if(newHeight < fontHeight) {
			throw new IllegalArgumentException("New row height less than font height");
		}
		rowHeight = newHeight;
		resizeAndRepaint();
	}
	public int getRowHeight() {
		return rowHeight;
	}

	public void setColumnWidth(int newWidth) {
		// A column must at least hold its two hex digits.
		if(newWidth < digitWidth * 2) {
			throw new IllegalArgumentException("New column width less than two times digit width");
		}
		columnWidth = newWidth;
		resizeAndRepaint();
	}
	public int getColumnWidth() {
		return columnWidth;
	}

	public void setSelection(int row, int column) {
		// do the bound check
		if(column >= model.getColumnCount(row)) {
			if(row < model.getRowCount() - 1) {
				row++;
				column = 0;
			} else {
				column = model.getColumnCount(row) - 1;
			}
		} else if(column < 0) {
			if(row > 0) {
				row--;
				column = model.getColumnCount(row) - 1;
			} else {
				column = 0;
			}
		}
		if(row < 0) {
			row = 0;
		} else if(row >= model.getRowCount()) {
			row = model.getRowCount() - 1;
		}

		lowNybbleSelected = false;
		selectionModel.setSelection(row, column);
		// Requests focus so that keys typed after a mouse press reach this component.
		requestFocusInWindow();
	}
	public void setSelectionEnd(int row, int column) {
		// Extending needs an existing selection to keep one corner of.
		if(row < 0 || selectionModel.isSelectionEmpty()) return;
		// A target before the first corner makes the head move, and one after the last corner
		// makes the tail move; a target inside the range keeps the previous direction, so the
		// selection shrinks from the moving end. From (1,4)-(1,4), Shift+Left targets (1,3), sets
		// headSelection, and yields (1,3)-(1,4).
		if(row < getFirstSelectedRow() || row == getFirstSelectedRow() && column < getFirstSelectedColumn()) {
			headSelection = true;
		} else if(row > getLastSelectedRow() || row == getLastSelectedRow() && column > getLastSelectedColumn()) {
			headSelection = false;
		}
		// do the bound check
		if(column >= model.getColumnCount(row)) {
			if(row < model.getRowCount() - 1) {
				row++;
				column = 0;
			} else {
				column = model.getColumnCount(row) - 1;
			}
		} else if(column < 0) {
			if(row > 0) {
				row--;
				column = model.getColumnCount(row) - 1;
			} else {
				column = 0;
			}
		}
		if(row < 0) {
			row = 0;
		} else if(row >= model.getRowCount()) {
			row = model.getRowCount() - 1;
		}

		lowNybbleSelected = false;
		// Replaces only the moving corner and keeps the other one fixed.
		if(headSelection) {
			selectionModel.setSelection(row, column, getLastSelectedRow(), getLastSelectedColumn());
		} else {
			selectionModel.setSelection(getFirstSelectedRow(), getFirstSelectedColumn(), row, column);
		}
		requestFocusInWindow();
	}
	public void clearSelection() {
		selectionModel.clearSelection();
	}
	public int getSelectedRow() {
		// The moving corner, which keyboard navigation steps from.
		return headSelection ? getFirstSelectedRow() : getLastSelectedRow();
	}
	public int getSelectedColumn() {
		return headSelection ? getFirstSelectedColumn() : getLastSelectedColumn();
	}
	public int getFirstSelectedRow() {
		return selectionModel.getFirstSelectedRow();
	}
	public int getLastSelectedRow() {
		return selectionModel.getLastSelectedRow();
	}
	public int getFirstSelectedColumn() {
		return selectionModel.getFirstSelectedColumn();
	}
	public int getLastSelectedColumn() {
		return selectionModel.getLastSelectedColumn();
	}

	public int columnAtPoint(Point point) {
		int row = rowAtPoint(point);
		if(row < 0) return -1;
		int column;
		// Inside the symbol area the column comes from symbolWidth, elsewhere from columnWidth;
		// with textStartX 422 and symbolWidth 8, x = 439 gives column 2. Points in the
		// quarter-column gap before textStartX give an index equal to the column count, so they
		// return -1.
		if(point.x >= textStartX) {
			column = (point.x - textStartX) / symbolWidth;
		} else {
			column = point.x / columnWidth;
		}
		if(column < 0 || column >= model.getColumnCount(row)) {
			return -1;
		}
		return column;
	}
	public int rowAtPoint(Point point) {
		int row = point.y / rowHeight;
		if(row < 0 || row >= model.getRowCount()) {
			return -1;
		}
		return row;
	}

	private void resizeAndRepaint() {
		// Adds a quarter-column gap after the hex cells of row 0; 16 columns of width 26 give
		// (int)(16.25 * 26) = 422.
		textStartX = (int)((model.getColumnCount(0) + .25f) * columnWidth);
		// Revalidates so an enclosing scroll pane picks up the new preferred size.
		revalidate();
		repaint();
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public Dimension getPreferredSize() {
		// Width covers the hex area and one symbol per column of row 0; height covers all rows.
		return new Dimension(textStartX + model.getColumnCount(0) * symbolWidth,
				model.getRowCount() * rowHeight);
	}
	/** one of the Scrollable interface implement. */
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport is as wide as the editor but at most 400 px tall.
		return new Dimension(getPreferredSize().width,
				Math.min(400, model.getRowCount() * rowHeight));
	}
	/** one of the Scrollable interface implement. */
	public int getScrollableBlockIncrement(Rectangle rect, int orientation, int direction) {
		if(orientation == SwingConstants.VERTICAL) {
			// Scrolls by whole rows or columns; a 410 px view with 16 px rows scrolls 400 px.
			return rect.height - rect.height % rowHeight;
		} else if(orientation == SwingConstants.HORIZONTAL) {
			return rect.width - rect.width % columnWidth;
		}
		return 0;
	}
	/** one of the Scrollable interface implement. */
	public boolean getScrollableTracksViewportHeight() {
		// Not tracking the viewport keeps the preferred size, so a scroll pane scrolls instead of
		// squeezing the grid.
		return false;
	}
	/** one of the Scrollable interface implement. */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}
	/** one of the Scrollable interface implement. */
	public int getScrollableUnitIncrement(Rectangle rect, int orientation, int direction) {
		if(orientation == SwingConstants.VERTICAL) {
			return rowHeight;
		} else if(orientation == SwingConstants.HORIZONTAL) {
			return columnWidth;
		}
		return 0;
	}

	public void modelChanged(HexEditorModelEvent event) {
		// A null event, or a change that reaches past the row count, counts as a structural
		// change: the selection is cleared and the layout recomputed. Any other change repaints
		// only the hex cells it covers, with a full-width band when it spans several rows.
		if(event == null || event.getLastRow() >= model.getRowCount()) {
			clearSelection();
			resizeAndRepaint();
		} else {
			if(event.getFirstRow() == event.getLastRow()) {
				repaint(event.getFirstColumn() * columnWidth, event.getFirstRow() * rowHeight,
					columnWidth * (event.getLastColumn() - event.getFirstColumn()), rowHeight);
			} else {
				repaint(0, event.getFirstRow() * rowHeight, columnWidth * model.getColumnCount(event.getFirstRow()),
					(event.getLastRow() - event.getFirstRow() + 1) * rowHeight);
			}
		}
	}

	public void valueChanged(HexEditorSelectionEvent event) {
		int nsr = event.getFirstRow();
		int nsc = event.getFirstColumn();
		int ner = event.getLastRow();
		int nec = event.getLastColumn();
		// The old range must be repainted before the stored bounds are overwritten, or its
		// highlight would remain on screen.
		repaintRange(prevSelectedFirstRow, prevSelectedFirstColumn, prevSelectedLastRow, prevSelectedLastColumn);
		prevSelectedFirstRow = nsr;
		prevSelectedFirstColumn = nsc;
		prevSelectedLastRow = ner;
		prevSelectedLastColumn = nec;
		// A negative first row or column means an empty selection, which needs no scrolling or
		// highlight.
		if(nsr >= 0 && nsc >= 0) {
			// Restarting the running timer keeps the cursor shown for a full period after each
			// move.
			if(cursorTimer.isRunning()) cursorTimer.restart();
			cursorVisible = true;
			// Scrolls the moving corner's hex cell into view.
			if(headSelection) {
				scrollRectToVisible(new Rectangle(nsc * columnWidth, nsr * rowHeight,	columnWidth, rowHeight));
			} else {
				scrollRectToVisible(new Rectangle(nec * columnWidth, ner * rowHeight,	columnWidth, rowHeight));
			}
			repaintRange(nsr, nsc, ner, nec);
		}
	}
	protected void repaintRange(int sr, int sc, int er, int ec) {
		// Each range is repainted in both the hex and the symbol area. On one row only the span is
		// repainted: row 2, columns 3 to 5, with 26 px columns and 16 px rows repaints (78, 32,
		// 78, 16). A range over several rows repaints full-width bands sized by the first row's
		// column count.
		if(sr == er) {
			repaint(sc * columnWidth, sr * rowHeight, columnWidth * (ec - sc + 1), rowHeight);
			repaint(textStartX + sc * symbolWidth, sr * rowHeight, symbolWidth * (ec - sc + 1), rowHeight);
		} else {
			repaint(0, sr * rowHeight, columnWidth * model.getColumnCount(sr), rowHeight * (er - sr + 1));
			repaint(textStartX, sr * rowHeight, symbolWidth * model.getColumnCount(sr), rowHeight * (er - sr + 1));
		}
	}

	protected void paintComponent(Graphics graph) {
		super.paintComponent(graph);
		Graphics2D g = (Graphics2D) graph;

		if(isOpaque()) {
			g.setColor(getBackground());
			g.fill(g.getClip());
		}

		Rectangle clipBounds = g.getClipBounds();
		g.setColor(getForeground());
		// Only the rows within the clip are painted: a clip at y 40 with height 50 and 16 px rows
		// gives rows 40 / 16 = 2 to 89 / 16 = 5, clamped to the data.
		int firstRow = clipBounds.y / rowHeight;
		if(firstRow < 0) firstRow = 0;
		int lastRow = (clipBounds.y + clipBounds.height - 1) / rowHeight;
		if(lastRow >= model.getRowCount()) lastRow = model.getRowCount() - 1;

		// The column count may differ per row, so the column range is clamped for each row
		int firstColumn;
		for(int row = firstRow; row <= lastRow; row++) {
			// first and last visible value column in this row
		  firstColumn = clipBounds.x / columnWidth;
			if(firstColumn < 0) firstColumn = 0;
			int lastColumn = (clipBounds.x + clipBounds.width - 1) / columnWidth;
			if(lastColumn >= model.getColumnCount(row)) {
				lastColumn = model.getColumnCount(row) - 1;
			}
			for(int column = firstColumn; column <= lastColumn; column++) {
				paintValue(row, column, g);
			  if(!hideAnnotations) paintAnnotation(row, column, g);
			}

			// first and last visible symbol column in this row
			firstColumn = (clipBounds.x - textStartX) / symbolWidth;
			if(firstColumn < 0) firstColumn = 0;
			lastColumn = (clipBounds.x - textStartX + clipBounds.width - 1) / symbolWidth;
			if(lastColumn >= model.getColumnCount(row)) {
				lastColumn = model.getColumnCount(row) - 1;
			}
			for(int column = firstColumn; column <= lastColumn; column++) {
				paintSymbol(row, column, g);
			}
		}
	}

	private void paintValue(int row, int column, Graphics2D g) {
		// draw outputted model values
		{
			// Bold and italic map to the Font style bits that index the fonts array.
			int style = 0;
			if(styleModel.isBold(row, column)) style |= Font.BOLD;
			if(styleModel.isItalic(row, column)) style |= Font.ITALIC;
			LABEL.setFont(getFont(style));
		}
		if(selectionModel.isSelected(row, column)) {
			String s;
			// While one digit is pending, the cell shows the typed high digit with the cell's
			// current low digit; value 0x3F after typing 'A' shows "AF".
			if(!lowNybbleSelected) {
				s = HEX_STRINGS[model.getValueAt(row, column) & 0xFF];
			} else {
				// show the typed high nybble together with the current low nybble
				s = HEX_STRINGS[selectionHiNybbleValue | (model.getValueAt(row, column) & 0xF)];
			}
			// With the cursor shown, only the digit the next keystroke fills is highlighted: the
			// high digit normally, the low digit once a high digit is pending. With the cursor
			// blinked off, the cell is drawn in normal colors.
			if(cursorVisible) {
				// The second digit is drawn right after the actual width of the first digit in the
				// current style font.
				int w = getFontMetrics(LABEL.getFont()).charWidth(s.charAt(0));
				if(lowNybbleSelected) {
					drawString(g, s.substring(0, 1), column * columnWidth, row * rowHeight,
						colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
					drawString(g, s.substring(1), column * columnWidth + w, row * rowHeight,
						colorModel.getSelectionForegroundAt(row, column), colorModel.getSelectionBackgroundAt(row, column));
				} else {
					drawString(g, s.substring(0, 1), column * columnWidth, row * rowHeight,
						colorModel.getSelectionForegroundAt(row, column), colorModel.getSelectionBackgroundAt(row, column));
					drawString(g, s.substring(1), column * columnWidth + w, row * rowHeight,
						colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
				}
			} else {
				drawString(g, s, column * columnWidth, row * rowHeight,
					colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
			}
		} else {
			drawString(g, HEX_STRINGS[model.getValueAt(row, column) & 0xFF], column * columnWidth, row * rowHeight,
				colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
		}
		// draws strike through and/or under line here
		{
			// The line color falls back to the component foreground when the color model gives
			// none.
			Color fg = colorModel.getForegroundAt(row, column);
			g.setColor(fg != null ? fg : getForeground());
		}
		if(styleModel.isStrikedThrough(row, column)) {
			// Strike-through near mid-height across both digits; with 16 px rows and font, row 0
			// gets y = 16 + 1 - 8 = 9.
			g.drawLine(column * columnWidth,
				(row + 1) * rowHeight + 1 - fontHeight / 2,
				column * columnWidth + 2 * digitWidth - 1,
				(row + 1) * rowHeight + 1 - fontHeight / 2
			);
		}
		if(styleModel.isUnderlined(row, column)) {
			// Underline on the bottom pixel row of the cell.
			g.drawLine(column * columnWidth,
				(row + 1) * rowHeight - 1,
				column * columnWidth + 2 * digitWidth - 1,
				(row + 1) * rowHeight - 1
			);
		}
	}
	private void drawString(Graphics2D g, String s, int x, int y, Color fg, Color bg) {
		// The background covers one digit width per character, starts one pixel below the row top
		// and is fontHeight - 1 tall, so adjacent rows keep a one-pixel gap.
		if(bg != null) {
			g.setColor(bg);
			g.fillRect(x, y + 1, digitWidth * s.length(), fontHeight - 1);
		}
		paintText(s, g, fg, x, y, columnWidth, fontHeight);
	}
	private void paintAnnotation(int row, int column, Graphics2D g) {
		String s = annotationModel.getAnnotation(row, column);
		if(s != null) {
			LABEL.setFont(annotationFont);
			// Annotations go right after the two digits, in the smaller font and the component
			// foreground.
			paintText(s, g, null, column * columnWidth + 2 * digitWidth, row * rowHeight, columnWidth, fontHeight);
		}
	}
	private void paintSymbol(int row, int column, Graphics2D g) {
		{
			int style = 0;
			if(styleModel.isBold(row, column)) style |= Font.BOLD;
			if(styleModel.isItalic(row, column)) style |= Font.ITALIC;
			LABEL.setFont(getFont(style));
		}
		String s = model.getSymbolAt(row, column);
		// A null symbol is drawn as a blank cell.
		if(s == null) s = " ";
		// if char value of s is not in cur font, replace it with '.'; whitespace is shown as a space
		if(s.length() == 1) {
			if(!getFont().canDisplay(s.charAt(0))) {
				s = ".";
			}
			if (Character.isWhitespace(s.charAt(0))) { 
				s=" ";
			}
		}
		Color fg, bg;
		// Symbols are highlighted as a whole, with no split between nybbles.
		if(selectionModel.isSelected(row, column) && cursorVisible) {
			fg = colorModel.getSelectionForegroundAt(row, column);
			bg = colorModel.getSelectionBackgroundAt(row, column);
		} else {
			fg = colorModel.getForegroundAt(row, column);
			bg = colorModel.getBackgroundAt(row, column);
		}
		drawSymbol(g, s, textStartX + column * symbolWidth, row * rowHeight, fg, bg);
		// draws strike through or under line here
		{
			Color fgc = colorModel.getForegroundAt(row, column);
			g.setColor(fgc != null ? fgc : getForeground());
		}
		if(styleModel.isStrikedThrough(row, column)) {
			g.drawLine(
				textStartX + column * symbolWidth,
				(row + 1) * rowHeight + 1 - fontHeight / 2,
				textStartX + (column + 1) * symbolWidth - 1,
				(row + 1) * rowHeight + 1 - fontHeight / 2
			);
		}
		if(styleModel.isUnderlined(row, column)) {
			g.drawLine(
				textStartX + column * symbolWidth,
				(row + 1) * rowHeight - 1,
				textStartX + (column + 1) * symbolWidth - 1,
				(row + 1) * rowHeight - 1
			);
		}
	}
	private void drawSymbol(Graphics2D g, String s, int x, int y, Color fg, Color bg) {
		if(bg != null) {
			g.setColor(bg);
			g.fillRect(x, y + 1, symbolWidth, fontHeight - 1);
		}
		Font oldFont = getFont();
		// A longer symbol is drawn in the annotation font, matching how updateSymbolWidth measured
		// it, and the label font is then reset to the component font. Text is centered: a 6 px
		// glyph in a 10 px cell starts 2 px in.
		if(s.length() > 1) {
			try {
				LABEL.setFont(annotationFont);
				paintText(s, g, fg, x + (symbolWidth - getFontMetrics(annotationFont).stringWidth(s)) / 2, y,
						symbolWidth, fontHeight);
			} finally {
				LABEL.setFont(oldFont);
			}
		} else {
			paintText(s, g, fg, x + (symbolWidth - getFontMetrics(oldFont).stringWidth(s)) / 2, y,
					symbolWidth, fontHeight);
		}
	}
	public void updateSymbolWidth(Collection<String> symbols) {
		// The width starts at the width of 'A' and grows to the widest symbol, measured in the
		// same font drawSymbol uses for its length.
		int maxWidth = getFontMetrics(getFont()).charWidth('A');
		if(symbols != null) {
			for(String s : symbols) {
				if(s != null) {
					int w = getFontMetrics(s.length() == 1 ? getFont() : annotationFont).stringWidth(s);
					if(w > maxWidth) maxWidth = w;
				}
			}
		}
		// Stored so that setFont can measure the same symbols again.
		this.symbols = symbols;
		symbolWidth = maxWidth;
		resizeAndRepaint();
	}
	private void paintText(String text, Graphics2D g, Color fg, int x, int y, int width, int height) {
		LABEL.setForeground(fg != null ? fg : getForeground());
		LABEL.setText(text);
		// The bounds let the label's UI lay out the text within the cell; the translate moves the
		// label's origin to (x, y) and is undone afterwards so later drawing keeps its
		// coordinates.
		LABEL.setBounds(x, y, width, height);
		g.setFont(LABEL.getFont());
		g.translate(x, y);
		LABEL.getUI().update(g, LABEL);
		g.translate(-x, -y);
	}

	public int[] getSelectedBytes() {
		// An empty selection gives an empty array. Otherwise the range is walked in the same row
		// order as valueTyped, and the model values are returned unmasked.
		if(selectionModel.isSelectionEmpty()) return new int[0];
		List<Integer> list = new ArrayList<Integer>();
		for(int row = getFirstSelectedRow(); row <= getLastSelectedRow(); row++) {
			for(int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn() : 0);
				column <= (row == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(row) - 1);
				column++) {
				list.add(model.getValueAt(row, column));
			}
		}
		int[] result = new int[list.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	public boolean canCopyToClipboard() {
		return !selectionModel.isSelectionEmpty();
	}
	public void copyToClipboard() {
		if(!canCopyToClipboard()) return;
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for(int v : getSelectedBytes()) {
			// Tokens are separated by spaces, with a line break before every 17th token, so 18
			// bytes give 16 tokens on the first line and 2 on the second.
			if(count++ >= 16) {
				sb.append('\n');
				count = 1;
			} else if(sb.length() != 0) {
				sb.append(' ');
			}
			// The lookup needs each value in 0..255.
			sb.append('$').append(HEX_STRINGS[v]);
		}

		final String base = sb.toString();
		// Offers only the plain string flavor and registers no clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.stringFlavor.equals(f);
			}
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {
					DataFlavor.stringFlavor
				};
			}
			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
				if(!isDataFlavorSupported(f)) {
					throw new UnsupportedFlavorException(f);
				}
				return base;
			}
		}, null);
	}
	public void copyTextToClipboard() {
		if(!canCopyToClipboard()) return;
		String base = "";
		for(int row = getFirstSelectedRow(); row <= getLastSelectedRow(); row++) {
			for(int column = (row == getFirstSelectedRow() ? getFirstSelectedColumn() : 0);
				column <= (row == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(row) - 1);
				column++) {
				// Symbols are joined in selection order with no separator.
				base += model.getSymbolAt(row, column);
			}
		}

		final String text = base;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.stringFlavor.equals(f);
			}
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {
					DataFlavor.stringFlavor
				};
			}
			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
				if(!isDataFlavorSupported(f)) {
					throw new UnsupportedFlavorException(f);
				}
				return text;
			}
		}, null);
	}
	public boolean canPasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			// False for an empty selection or a clipboard without text; an unavailable clipboard
			// (IllegalStateException) also gives false.
			if(selectionModel.isSelectionEmpty()) return false;
			if(!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return false;
			String s = (String)clipboard.getData(DataFlavor.stringFlavor);
			// All characters except hex digits and whitespace are removed first, so "$41 $42"
			// becomes "41 42"; then every token must parse as hex.
			String[] ss = s.replaceAll("[^0-9A-Fa-f\\s]", "").split("\\s");
			for(int i = 0; i < ss.length; i++) {
				try {
					Integer.parseInt(ss[i], 16);
				} catch(NumberFormatException err) {
					return false;
				}
			}
			return true;
		} catch(IllegalStateException err) {
			return false;
		} catch(UnsupportedFlavorException err) {
			err.printStackTrace();
		} catch(IOException err) {
			err.printStackTrace();
		}
		return false;
	}
	public void pasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if(clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String s = (String)clipboard.getData(DataFlavor.stringFlavor);
				String[] ss = s.replaceAll("[^0-9A-Fa-f\\s]", "").split("\\s+");
				List<Integer> source = new ArrayList<Integer>();
				int rowCount = model.getRowCount();
				int row = getFirstSelectedRow(), column = getFirstSelectedColumn(), value;
				// split each parsed value into bytes and find the end of the pasted range
				for(int i = 0; i < ss.length; i++) {
					value = Integer.parseInt(ss[i], 16);
					do {
						source.add(value & 0xFF);
						if(++column >= model.getColumnCount(row)) {
							// Past the last row, the cursor stays one past the end of the final
							// row.
							if(++row >= rowCount) {
								row--;
								column = model.getColumnCount(row);
								break;
							}
							column = 0;
						}
						value >>= 8;
					} while(value > 0);
				}
				// The cursor points one past the last filled cell, so it steps back. Starting at
				// (0,14) with 16 columns, three bytes leave it at (1,1), and the selection becomes
				// (0,14)-(1,0).
				if(--column < 0) {
					column = model.getColumnCount(--row) - 1;
				}
				selectionModel.setSelection(getFirstSelectedRow(), getFirstSelectedColumn(), row, column);
				row = getFirstSelectedRow();
				column = getFirstSelectedColumn();
				// Second pass: writes the bytes from the first selected cell in row order and
				// stops at the end of the last row.
				for(int i = 0; i < source.size(); i++) {
					model.setValueAt(source.get(i), row, column++);
					if(column >= model.getColumnCount(row)) {
						if(++row >= rowCount) {
							row--;
							break;
						}
						column = 0;
					}
				}
			}
		} catch(IllegalStateException err) {
		} catch(UnsupportedFlavorException err) {
			err.printStackTrace();
		} catch(IOException err) {
			err.printStackTrace();
		} catch(NumberFormatException err) {
		}
	}
}
