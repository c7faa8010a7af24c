/*
 * Shows a call stack in a Swing list, one row per frame as a name and a hex address. Rows are read
 * live from a CallStackModel through an inner list model, and update must be called after the
 * stack changes so the list gets matching add, remove and change events.
 */
package platform.debugger;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

public class CallStackList extends JList<String>
{
	private final CallStackListModel listModel;
	protected CallStackModel model;

	interface CallStackModel
	{
		int getElementCount();

		String getName(int index);

		int getAddress(int index);

		int getStackFrameStart(int index);
	}

	/**
	 * The Swing model is installed first; the second call is the CallStackModel overload that only
	 * stores the field. lastSize starts at the current size so update reports only later changes.
	 */
	public CallStackList(CallStackModel model)
	{
		listModel = new CallStackListModel();
		setModel(listModel);
		setModel(model);
		listModel.lastSize = listModel.getSize();

		setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (c instanceof JComponent) {
					if (!cellHasFocus) {
						((JComponent)c).setBorder(null); // no border on cells without focus
					}
				}
				return c;
			}
		});
	}

	public void setModel(CallStackModel model)
	{
		this.model = model;
	}

	public void update()
	{
		listModel.update();
	}

	@Override
	public String getPrototypeCellValue()
	{
		// The first row is the sizing sample for every cell; with no rows Swing's defaults apply.
		return getModel().getSize() > 0 ? getModel().getElementAt(0) : null;
	}

	@Override
	public int getFixedCellWidth()
	{
		return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().width : super.getFixedCellWidth();
	}

	@Override
	public int getFixedCellHeight()
	{
		return getPrototypeCellValue() != null ? getCellRenderer().getListCellRendererComponent(this, getPrototypeCellValue(), 0, false, false).getPreferredSize().height : super.getFixedCellHeight();
	}

	class CallStackListModel extends DefaultListModel<String>
	{
		private int lastSize;

		@Override
		public int getSize()
		{
			return model != null ? model.getElementCount() : 0;
		}

		@Override
		public String getElementAt(int index)
		{
			// Example: name main at address 4096 shows as "main $1000".
			return model.getName(index) + " $" + Integer.toHexString(model.getAddress(index));
		}

		/**
		 * Example: lastSize 5 and size 3 fire a removal of rows 3 to 4, then a change of rows 0 to
		 * 2.
		 */
		public void update()
		{
			int size = getSize();
			if (size < lastSize) {
				super.fireIntervalRemoved(this, size, lastSize - 1);
			} else if (size > lastSize) {
				super.fireIntervalAdded(this, lastSize, size - 1);
			}
			if (size > 0) {
				super.fireContentsChanged(this, 0, size - 1);
			}
			lastSize = size;
		}
	}
}
