/*
 * Parses a type chain into a size, an ordered list of DCLType entries and a signed flag, and
 * rebuilds a C-like type name from them. The input is a {size}, then comma-separated declarator
 * codes, then a colon and a sign letter. from calls DCLType.from over and over until the text no
 * longer starts with a code. By the two-letter code, DCLType.from picks DCLArrayType,
 * DCLBitFieldType, DCLStructType or a plain DCLType. The query methods read the first entry, or
 * the second entry behind a leading DG. getElementType drops the first entry, and getName renders
 * the list recursively through appendTypeChain.
 */
package sdcc.cdb;

import java.util.ArrayList;
import java.util.List;

public class TypeChainRecord {

    /**
     * Array entry holding the element count parsed after the DA code.
     */
    public static class DCLArrayType extends DCLType {
        private final int size;

        private DCLArrayType(PrimitiveType type, int size) {
            super(type);

            this.size = size;
        }

        public static DCLArrayType from(PrimitiveType type, String arrayDeclarationRecord) {
            String sizeStr;
            int index;

            // A missing comma gives -1, which the mask turns into 65535 so it cannot win the min.
            // The loop then backs over trailing non-digits without going below index 1. For
            // "5d,SC:S" the comma gives index 2, the 'd' is skipped, and "5" is parsed.
            index = Math.min(arrayDeclarationRecord.indexOf(':'), arrayDeclarationRecord.indexOf(',') & 0xFFFF);
            while (index - 1 > 0 && !Character.isDigit(arrayDeclarationRecord.charAt(index - 1))) {
                index--;
            }
            sizeStr = arrayDeclarationRecord.substring(0, index);

            return new DCLArrayType(type, Integer.parseInt(sizeStr));
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "DCLArrayType [size=" + size + "]";
        }

    }

    /**
     * Bit-field entry with an offset and a size, both parsed from the text after the SB code.
     */
    public static class DCLBitFieldType extends DCLType {
        private final int offset;
        private final int size;

        private DCLBitFieldType(PrimitiveType type, int offset, int size) {
            super(type);

            this.offset = offset;
            this.size = size;
        }

        public static DCLBitFieldType from(PrimitiveType type, String bitFieldDeclarationRecord) {
            int index, offset, size;
            String offsetStr, sizeStr;

            // The offset is everything before the first '$'. For "2$3:S" this gives offset 2, and
            // the size is then cut the same way as an array count, giving 3.
            index = bitFieldDeclarationRecord.indexOf('$');
            offsetStr = bitFieldDeclarationRecord.substring(0, index);
            bitFieldDeclarationRecord = bitFieldDeclarationRecord.substring(index + 1);
            offset = Integer.parseInt(offsetStr);

            index = Math.min(bitFieldDeclarationRecord.indexOf(':'), bitFieldDeclarationRecord.indexOf(',') & 0xFFFF);
            while (index - 1 > 0 && !Character.isDigit(bitFieldDeclarationRecord.charAt(index - 1))) {
                index--;
            }
            sizeStr = bitFieldDeclarationRecord.substring(0, index);
            size = Integer.parseInt(sizeStr);

            return new DCLBitFieldType(type, offset, size);
        }

        public int getOffset() {
            return offset;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "DCLBitFieldType [offset=" + offset + ", size=" + size + "]";
        }

    }

    /**
     * Struct entry that stores the struct's name and always reports type ST.
     */
    public static class DCLStructType extends DCLType {
        private final String name;

        private DCLStructType(String name) {
            super(PrimitiveType.ST);

            this.name = name;
        }

        public static DCLStructType from_2(String structDeclarationRecord) {
            String structName;

            // Takes everything before the first colon, so "foo:S" names the struct "foo"; a record
            // without a colon makes substring throw.
            structName = structDeclarationRecord.substring(0, structDeclarationRecord.indexOf(':'));

            return new DCLStructType(structName);
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "DCLStructType [name=" + name + "]";
        }

        /**
         * Hides DCLType.from: the whole record is treated as struct text, with no two-letter code
         * stripped first.
         */
        public static DCLType from(String record) {
            return from_2(record);
        }
    }

    /**
     * Base entry for one code, also used as the plain result for codes that carry no extra data.
     */
    public static class DCLType {
        private final PrimitiveType type;

        DCLType(PrimitiveType type) {
            super();

            this.type = type;
        }

        public static DCLType from(String record) {
            PrimitiveType type;

            // A null result marks the end of the chain, for example at the ":S" sign suffix.
            // valueOf throws IllegalArgumentException for a two-letter code starting with D or S
            // that PrimitiveType does not declare.
            if (record.length() < 2 || (record.charAt(0) != 'D' && record.charAt(0) != 'S')) {
                return null;
            }

            type = PrimitiveType.valueOf(record.substring(0, 2));

            // Struct declarations
            if (type == PrimitiveType.ST) {
                return DCLStructType.from_2(record.substring(2));
            }

            // Array declarations
            if (type == PrimitiveType.DA) {
                return DCLArrayType.from(type, record.substring(2));
            }

            // Among S codes, only ST and SB get their own subclass with extra parsed data.
            if (type == PrimitiveType.SB) {
                return DCLBitFieldType.from(type, record.substring(2));
            }

            return new DCLType(type);
        }

        public PrimitiveType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "DCLType [type=" + type + "]";
        }

    }

    /**
     * Constant names must match the two-letter codes exactly, because DCLType.from maps text to
     * constants through valueOf.
     */
    private enum PrimitiveType {
        // Derived types
        DA, DF, DG, DC, DX, DD, DI,

        // Primitive types
        SL, SI, SC, SS, SV, SF, ST, SX, SB;
    }

    /**
     * Number taken from the leading braces, used as the total when deriving element sizes.
     */
    private final int size;
    /**
     * Chain entries in input order; element-type records made by getElementType share a view of
     * this list.
     */
    private final List<DCLType> type;
    private final boolean signed;

    public TypeChainRecord(int size, List<DCLType> type, boolean signed) {
        this.size = size;
        this.type = type;
        this.signed = signed;
    }

    /**
     * @param input
     *        the type chain, starting with the size in braces
     * @return An object for this type chain
     */
    public static TypeChainRecord from(String input) {
        String beforeColon, sizeStr;
        int index, size;

        // Example: for "{10}DA5d,SC:S" the size is 10 and DA5d yields an array of 5. The cut then
        // moves to "SC:S", where SC becomes a plain entry, and then to ":S", where parsing stops.
        // The 'S' makes the chain signed. Input that does not start with '{' is rejected.
        if (input.isEmpty() || input.charAt(0) != '{') {
            throw new IllegalArgumentException("Missing brace in " + input);
        }

        index = input.indexOf('}');
        sizeStr = input.substring(1, index);
        size = Integer.parseInt(sizeStr);

        beforeColon = input.substring(index + 1);

        List<DCLType> types = new ArrayList<DCLType>();
        DCLType t = DCLType.from(beforeColon);
        while (t != null) {
            types.add(t);
            // Stops at the colon before the sign, or just past the next comma
            index = Math.min(beforeColon.indexOf(':'), (beforeColon.indexOf(',') & 0xFFFF) + 1);
            beforeColon = beforeColon.substring(index);
            t = DCLType.from(beforeColon);
        }

        // The sign letter is the character right after the colon, and only 'S' means signed.
        char sign = beforeColon.charAt(1);
        return new TypeChainRecord(size, types, sign == 'S');
    }

    public int getSize() {
        return size;
    }

    /**
     * Collects the count of every array entry in chain order, including arrays behind pointers, so
     * DA2,DA3,SI gives {2, 3}.
     */
    public int[] getArrayDimensions() {
        List<Integer> dimensions = new ArrayList<Integer>();

        for (DCLType dt : getType()) {
            if (dt instanceof DCLArrayType) {
                DCLArrayType arr = (DCLArrayType) dt;
                dimensions.add(arr.getSize());
            }
        }

        int[] dims = new int[dimensions.size()];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = dimensions.get(i);
        }

        return dims;
    }

    /**
     * Only a leading array counts, and only when more entries follow; for DA2,DA3,SI this returns
     * 2, not 6.
     */
    public int getNumberOfElements() {
        int numberElements = 1;
        List<DCLType> types = getType();
        if (types.size() > 1) {
            DCLType top = types.get(0);
            if (top instanceof DCLArrayType) {
                DCLArrayType arr = (DCLArrayType) top;
                numberElements *= arr.getSize();
            }
        }
        return numberElements;
    }

    /**
     * Divides the total size by the leading array count, so {12} with DA2,DA3,SI gives 6. A zero
     * count leaves the total unchanged, which avoids dividing by zero.
     */
    public int getElementSize() {
        int size = getSize();
        List<DCLType> types = getType();
        if (types.size() > 1) {
            DCLType top = types.get(0);
            if (top instanceof DCLArrayType) {
                DCLArrayType arr = (DCLArrayType) top;
                if (arr.getSize() != 0) {
                    size /= arr.getSize();
                }
            }
        }
        return size;
    }

    /**
     * Builds a chain without the first entry, sized by getElementSize and keeping the sign; its
     * list is a subList view backed by this chain's list. A one-entry chain returns this same
     * object.
     */
    public TypeChainRecord getElementType() {
        List<DCLType> types = getType();
        if (types.size() > 1) {
            return new TypeChainRecord(getElementSize(), types.subList(1, types.size()),
                    isSigned());
        }
        return this;
    }

    public List<DCLType> getType() {
        return type;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Looks past a leading DG pointer, so a pointer to an array also reports true.
     */
    public boolean isArray() {
        int index = isPointer() ? 1 : 0;
        return (!getType().isEmpty() && getType().get(index).getType() == PrimitiveType.DA);
    }

    public boolean isStruct() {
        int index = isPointer() ? 1 : 0;
        return (!getType().isEmpty() && getType().get(index).getType() == PrimitiveType.ST);
    }

    public boolean isPointer() {
        return (!getType().isEmpty() && getType().get(0).getType() == PrimitiveType.DG);
    }

    public boolean isCodePointer() {
        return (!getType().isEmpty() && getType().get(0).getType() == PrimitiveType.DC);
    }

    public boolean isFunction() {
        return (!getType().isEmpty() && getType().get(0).getType() == PrimitiveType.DF);
    }

    /**
     * Handles only S codes other than ST, and any D code reaches the exception. Bit fields, void
     * and sbit ignore the sign.
     */
    private static String primitiveTypeToString(PrimitiveType type, boolean signed) {
        String unsignedPrefix = signed ? "" : "unsigned ";

        switch (type) {
            case SB:
                return "bitfield";
            case SC:
                return unsignedPrefix + "char";
            case SF:
                return unsignedPrefix + "float";
            case SI:
                return unsignedPrefix + "int";
            case SL:
                return unsignedPrefix + "long";
            case SS:
                return unsignedPrefix + "short";
            case SV:
                return "void";
            case SX:
                return "sbit";
        }

        throw new IllegalArgumentException(
                "Called with '" + type + "' but this method only works for simple primitive types");
    }

    /**
     * Skips counts of zero or less, so DA0 adds nothing while DA4 adds "[4]".
     */
    public String arrayDimensionsToString() {
        StringBuilder sb = new StringBuilder();
        for (int dim : getArrayDimensions()) {
            if (dim > 0) {
                sb.append('[').append(dim).append(']');
            }
        }
        return sb.toString();
    }

    /**
     * Walks the chain from currentTypeIndex, piling declarator suffixes onto nameSoFar until a
     * struct or primitive entry writes its name in front. For a signed DA5,SC this gives
     * "char[5]", and for an unsigned DG,SC it gives "unsigned char*".
     */
    private static void appendTypeChain(List<DCLType> types, int currentTypeIndex, StringBuilder sb,
            String nameSoFar, boolean signed) {

        // An empty chain writes "Unknown type" followed by the accumulated suffix.
        if (types.isEmpty()) {
            sb.append("Unknown type " + nameSoFar);
            return;
        }

        DCLType cur = types.get(currentTypeIndex);

        if (cur instanceof DCLArrayType) {
            DCLArrayType dcl = (DCLArrayType) cur;
            appendTypeChain(types, currentTypeIndex + 1, sb,
                    nameSoFar + "[" + dcl.getSize() + "]", signed);
        } else if (cur instanceof DCLStructType) {
            DCLStructType dcl = (DCLStructType) cur;
            sb.append(dcl.getName() + nameSoFar);
        } else if (cur.getType() == PrimitiveType.DC) {
            // Function pointer
            appendTypeChain(types, currentTypeIndex + 1, sb.append("(*"), nameSoFar + ")()",
                    signed);
        } else if (cur.getType() == PrimitiveType.DF) {
            // Function declaration
            appendTypeChain(types, currentTypeIndex + 1, sb, nameSoFar, signed);
        } else if (cur.getType() == PrimitiveType.DG || cur.getType() == PrimitiveType.DX
                || cur.getType() == PrimitiveType.DD || cur.getType() == PrimitiveType.DI) {
            // Pointer
            appendTypeChain(types, currentTypeIndex + 1, sb, nameSoFar + "*", signed);
        } else {
            sb.append(primitiveTypeToString(cur.getType(), signed) + nameSoFar);
        }
    }

    /**
     * Renders from the first entry with the chain's sign; toString returns the same text.
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        appendTypeChain(type, 0, sb, "", isSigned());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getName();
    }
}
