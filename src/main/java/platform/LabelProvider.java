/*
 * Maps an address to its attached labels; hasLabel is a quick presence check.
 */
package platform;

import java.util.List;

public interface LabelProvider
{
	boolean hasLabel(int address);
	
	List<String> getLabels(int address);
}
