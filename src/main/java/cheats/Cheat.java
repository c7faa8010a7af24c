/*
 * Describes a cheat as a read-only set of fields: address, value, optional compare value,
 * comparator, memory domain, name, size, display type and byte order. Comparator maps between
 * constant names and text such as Greater Equal in both directions.
 */
package cheats;

public interface Cheat {
	
	String getName();
	
	int getAddress();
	
	int getValue();
	
	int getCompare();
	
	Comparator getComparator();
	
	String getDomain();
	
	int getSize();
	
	String getDisplayType();
	
	boolean isBigEndian();
	
	public enum Comparator {
		
		NONE,
		
		EQUAL,
		
		GREATER,
		
		GREATER_EQUAL,
		
		LESS,
		
		LESS_EQUAL,
		
		NOT_EQUAL;
		
		public static Comparator from(String value) {
			// For example, Greater Equal becomes GREATER_EQUAL; text matching no constant throws
			// IllegalArgumentException from valueOf.
			return Comparator.valueOf(value.replace(' ', '_').toUpperCase());
		}
		
		@Override
		public String toString() {
			// Keeps the first letter upper-case and lowers the rest, then replaces each underscore
			// with a space and capitalises the letter after it, so NOT_EQUAL becomes Not Equal.
			String startingString = name().charAt(0) + name().toLowerCase().substring(1);
			for (int i = startingString.indexOf('_'); i > 0; i = startingString.indexOf('_')) {
				String leftString = startingString.substring(0, i);
				String rightString = startingString.substring(i + 1);
				startingString = leftString + ' ' + Character.toUpperCase(rightString.charAt(0)) + rightString.substring(1);
			}
			return startingString;
		}
		
	}

}
