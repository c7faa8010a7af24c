/*
 * Plots windows of a shared int array, one series per start/end/step/type entry held at the same
 * index in four parallel lists. getY reads one or two elements per point at start plus index times
 * step, joins them little-endian and converts them by type. Null entries fall back to defaults in
 * the private getters, and every mutator calls firePlotModelChanged.
 */
package platform.plotting;

import java.util.ArrayList;

import plotting.AbstractPlotModel;

public class ArrayPlotModel extends AbstractPlotModel
{
	private int[] data;

	/**
	 * Index i in each list describes series i, so add and remove must change all four together;
	 * null means use the default.
	 */
	private final ArrayList<Integer> starts = new ArrayList<Integer>();
	private final ArrayList<Integer> ends = new ArrayList<Integer>();
	private final ArrayList<Integer> stepSizes = new ArrayList<Integer>();
	private final ArrayList<Integer> dataTypes = new ArrayList<Integer>();

	public ArrayPlotModel(int[] data)
	{
		setData(data);
	}

	public void setData(int[] data)
	{
		this.data = data;
	}

	public void add(Integer start, Integer end)
	{
		add(start, end, null, null);
	}

	private void add(Integer start, Integer end, Integer stepSize, Integer dataType)
	{
		starts.add(start);
		ends.add(end);
		stepSizes.add(stepSize);
		dataTypes.add(dataType);
		firePlotModelChanged();
	}

	/**
	 * With no series the index becomes -1 and ArrayList.remove throws IndexOutOfBoundsException.
	 */
	public void removeLast()
	{
		remove(starts.size() - 1);
	}

	public void remove(int series)
	{
		starts.remove(series);
		ends.remove(series);
		stepSizes.remove(series);
		dataTypes.remove(series);
		firePlotModelChanged();
	}

	public void setStart(int series, int start)
	{
		starts.set(series, start);
		firePlotModelChanged();
	}

	public void setEnd(int series, int end)
	{
		ends.set(series, end);
		firePlotModelChanged();
	}

	public void setStepSize(int series, int stepSize)
	{
		stepSizes.set(series, stepSize);
		firePlotModelChanged();
	}

	public void setDataType(int series, int dataType)
	{
		dataTypes.set(series, dataType);
		firePlotModelChanged();
	}

	public int getDataCount()
	{
		return starts.size();
	}

	public int getValueCount(int series)
	{
		// Counts inclusive positions from start to end at the step, e.g. start 0, end 9, step 2
		// gives 9 / 2 + 1 = 5 points.
		return (getEnd(series) - getStart(series) + 1 - 1) / getStepSize(series) + 1;
	}

	public double getX(int series, int index)
	{
		return getStart(0) + index * getStepSize(series);
	}

	public double getY(int series, int index)
	{
		int offset = getStart(series) + index * getStepSize(series);

		// Little endian
		int value = data[offset];

		if (getDataSize(series) >= 2)
		{
			// For 16-bit types the next element supplies the high byte, e.g. 0x34 then 0x12 yields
			// 0x1234.
			value |= data[offset + 1] << 8;
		}

		return asType(value, getDataType(series));
	}

	private int getStart(int series)
	{
		Integer start = starts.get(series);

		if (start == null)
		{
			return 0;
		}
		else
		{
			return start;
		}
	}

	private int getEnd(int series)
	{
		Integer end = ends.get(series);

		if (end == null)
		{
			return getStart(series);
		}
		else
		{
			return end;
		}
	}

	private int getStepSize(int series)
	{
		Integer stepSize = stepSizes.get(series);

		if (stepSize == null)
		{
			// By default a step is one value of the data size, so the values are packed back to
			// back.
			return getDataSize(series);
		}
		else
		{
			// The step counts values, so it is scaled by the data size: a step of 3 on 16-bit data
			// moves 6 elements. The floor of 1 keeps getValueCount from dividing by zero.
			return Math.max(stepSize * getDataSize(series), 1);
		}
	}

	private int getDataSize(int series)
	{
		// The low seven bits give the width in elements and the top bit marks a signed type, so
		// 0x82 has size 2.
		return getDataType(series) & 0x7F;
	}

	private int getDataType(int series)
	{
		Integer dataType = dataTypes.get(series);

		if (dataType == null)
		{
			// Untyped series are read as signed bytes.
			return 0x81;
		}
		else
		{
			return dataType;
		}
	}

	private static int asType(int value, int type)
	{
		switch (type)
		{
		case 0x01: // Unsigned byte
			return value & 0xFF;
		case 0x02: // Unsigned 16-bit
			return value & 0xFFFF;
		case 0x81: // Signed byte
			return (byte) value;
		case 0x82: // Signed 16-bit
			return (short) value;
		default:
			return value;
		}
	}
}
