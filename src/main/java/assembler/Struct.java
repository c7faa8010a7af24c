package assembler;

/**
 * A structure declared in a source file (.STRUCT ... .ENDST): its name and its fields in order.
 */
public class Struct {
	private final String name;
	private final Field[] fields;

	/**
	 * The array is stored as given, not copied, so later changes to it by the caller show through
	 * getFields.
	 */
	public Struct(String name, Field[] fields) {
		this.name = name;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public Field[] getFields() {
		return fields;
	}

	/**
	 * One field of a structure with its size in bytes.
	 */
	public static class Field {
		private final String name;
		private final int size;

		public Field(String name, int size) {
			this.name = name;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}
	}
}
