/*
 * Static searches over a LabelProvider that scan addresses from 0 up to an exclusive limit,
 * counting only the text before a label's first newline as its name.
 */
package platform;

import java.util.ArrayList;
import java.util.List;

public class LabelProviderUtilities
{
	private LabelProviderUtilities()
	{}
	
	public static interface Acceptor
	{
		boolean accept(final String label);
	}
	
	/**
	 * Skips addresses hasLabel rejects, null or empty labels, and labels the acceptor refuses; the
	 * acceptor sees the full label, so "loop\nnote" is tested whole and then added as "loop".
	 */
	public static List<String> getAllLabels(final LabelProvider source, final int limitAddress, final Acceptor acceptor)
	{
		final List<String> list = new ArrayList<>();
		for(int i = 0; i < limitAddress; i++)
			if(source.hasLabel(i))
			{
				final List<String> labels = source.getLabels(i);
				if(labels != null)
					for(final String label : labels)
						if(label != null && !label.isEmpty() && acceptor.accept(label))
						{
							final int index = label.indexOf('\n');
							list.add(index >= 0 ? label.substring(0, index) : label);
						}
			}
		return list;
	}
	
	/**
	 * Calls getLabels on every address without hasLabel, and returns the lowest address whose
	 * trimmed label equals the given one, or -1 if none does.
	 */
	public static int getLabelAddress(final LabelProvider source, final int limitAddress, final String label)
	{
		for(int i = 0; i < limitAddress; i++)
		{
			final List<String> labels = source.getLabels(i);
			if(labels != null)
				for(String l : labels)
					if(l != null)
					{
						final int index = l.indexOf('\n');
						if(index >= 0)
							l = l.substring(0, index);
						if(label.equals(l))
							return i;
					}
		}
		return -1;
	}
}
