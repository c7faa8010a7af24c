/*
 * Plots series whose points are read live from cyclic int buffers. Each series has a y buffer, an
 * optional x buffer and an optional type code for each, stored at the same index in four parallel
 * arrays. getValueCount, getX and getY read the buffers when called and decode the values through
 * asType. A missing buffer on either axis is replaced by the point's index.
 */
package platform.plotting;

import java.util.Arrays;

import plotting.AbstractPlotModel;

import util.queue.CyclicIntBuffer;

public class DynamicPlotModel extends AbstractPlotModel
{
	/**
	 * All four arrays grow by one slot per series, so index i names the same series in each. The
	 * set methods only replace existing slots, so the index must already exist.
	 */
	private CyclicIntBuffer[] yData = new CyclicIntBuffer[0];
	private CyclicIntBuffer[] xData = new CyclicIntBuffer[0];

	private Integer[] yTypes = new Integer[0];
	private Integer[] xTypes = new Integer[0];

	public DynamicPlotModel(CyclicIntBuffer yBuffer)
	{
		this(yBuffer, null, null, null);
	}

	public DynamicPlotModel(CyclicIntBuffer yBuffer, Integer yType)
	{
		this(yBuffer, yType, null, null);
	}

	public DynamicPlotModel(CyclicIntBuffer yBuffer, CyclicIntBuffer xBuffer)
	{
		this(yBuffer, null, xBuffer, null);
	}

	/**
	 * Registers the first series the same way add does, but does not call firePlotModelChanged.
	 */
	public DynamicPlotModel(CyclicIntBuffer yBuffer, Integer yType, CyclicIntBuffer xBuffer,
	        Integer xType)
	{
		yData = Arrays.copyOf(yData, yData.length + 1);
		yData[yData.length - 1] = yBuffer;

		yTypes = Arrays.copyOf(yTypes, yTypes.length + 1);
		yTypes[yTypes.length - 1] = yType;

		xData = Arrays.copyOf(xData, xData.length + 1);
		xData[xData.length - 1] = xBuffer;

		xTypes = Arrays.copyOf(xTypes, xTypes.length + 1);
		xTypes[xTypes.length - 1] = xType;
	}

	public void add(CyclicIntBuffer yBuffer)
	{
		add(yBuffer, null, null, null);
	}

	public void add(CyclicIntBuffer yBuffer, Integer yType)
	{
		add(yBuffer, yType, null, null);
	}

	public void add(CyclicIntBuffer yBuffer, CyclicIntBuffer xBuffer)
	{
		add(yBuffer, null, xBuffer, null);
	}

	public void add(CyclicIntBuffer yBuffer, Integer yType, CyclicIntBuffer xBuffer, Integer xType)
	{
		// Arrays.copyOf grows each array by a single slot, copying every existing entry on each
		// add.
		yData = Arrays.copyOf(yData, yData.length + 1);
		yData[yData.length - 1] = yBuffer;

		yTypes = Arrays.copyOf(yTypes, yTypes.length + 1);
		yTypes[yTypes.length - 1] = yType;

		xData = Arrays.copyOf(xData, xData.length + 1);
		xData[xData.length - 1] = xBuffer;

		xTypes = Arrays.copyOf(xTypes, xTypes.length + 1);
		xTypes[xTypes.length - 1] = xType;
		firePlotModelChanged();
	}

	public void set(int series, CyclicIntBuffer yBuffer)
	{
		yData[series] = yBuffer;
		firePlotModelChanged();
	}

	public void set(int series, CyclicIntBuffer yBuffer, Integer yType)
	{
		yData[series] = yBuffer;
		yTypes[series] = yType;
		firePlotModelChanged();
	}

	public void set(int series, CyclicIntBuffer yBuffer, CyclicIntBuffer xBuffer)
	{
		yData[series] = yBuffer;
		xData[series] = xBuffer;
		firePlotModelChanged();
	}

	public void set(int series, CyclicIntBuffer yBuffer, Integer yType, CyclicIntBuffer xBuffer,
	        Integer xType)
	{
		yData[series] = yBuffer;
		yTypes[series] = yType;
		xData[series] = xBuffer;
		xTypes[series] = xType;
		firePlotModelChanged();
	}

	public void setY(int series, CyclicIntBuffer yBuffer)
	{
		yData[series] = yBuffer;
		firePlotModelChanged();
	}

	public void setYtype(int series, int yType)
	{
		yTypes[series] = yType;
		firePlotModelChanged();
	}

	public void setX(int series, CyclicIntBuffer xBuffer)
	{
		xData[series] = xBuffer;
		firePlotModelChanged();
	}

	public void setXtype(int series, int xType)
	{
		xTypes[series] = xType;
		firePlotModelChanged();
	}

	public int getDataCount()
	{
		return yData.length;
	}

	/**
	 * The y buffer's size decides the count. Only when it is null does the x buffer's size count,
	 * and a series with neither buffer has 0 points.
	 */
	public int getValueCount(int series)
	{
		CyclicIntBuffer yBuffer = yData[series];

		if (yBuffer != null)
		{
			return yBuffer.size();
		}
		else
		{
			CyclicIntBuffer xBuffer = xData[series];
			if (xBuffer != null)
			{
				return xBuffer.size();
			}
			else
			{
				return 0;
			}
		}
	}

	public double getX(int series, int index)
	{
		CyclicIntBuffer xBuffer = xData[series];
		if (xBuffer == null)
		{
			// With no x buffer the points are spaced by their index: 0, 1, 2 and so on.
			return index;
		}
		else
		{
			return asType(xBuffer.get(index), xTypes[series]);
		}
	}

	public double getY(int series, int index)
	{
		CyclicIntBuffer yBuffer = yData[series];
		if (yBuffer == null)
		{
			// With no y buffer the y value is the index itself.
			return index;
		}
		else
		{
			return asType(yBuffer.get(index), yTypes[series]);
		}
	}

	/**
	 * A null type maps to 0x81, so an untyped raw 0xFF plots as -1. Unknown codes return the raw
	 * int unchanged.
	 */
	private static int asType(int value, Integer type)
	{
		switch (type == null ? 0x81 : type)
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
