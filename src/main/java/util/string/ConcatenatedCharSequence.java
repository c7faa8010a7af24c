/*
 * Presents two character sequences as one without copying them, sending each read to the first or
 * second part by index. After the first toString call, the characters are flattened into a cached
 * String, and charAt reads from it from then on. When a part is itself a concatenation,
 * buildString recurses into it, so a chain of concatenations is copied in one pass.
 */
package util.string;

class ConcatenatedCharSequence implements CharSequence {
    private final CharSequence sequence1;
    private final CharSequence sequence2;
    private final int length1;
    private final int totalLength;
    private String string;

    ConcatenatedCharSequence(CharSequence sequence1, CharSequence sequence2) {
        this.sequence1 = sequence1;
        this.sequence2 = sequence2;
        this.length1 = sequence1.length();
        this.totalLength = this.length1 + sequence2.length();
    }

    @Override
    public char charAt(int index) {
        if (this.string != null) {
            return this.string.charAt(index);
        }
        // Indices at or past length1 map into sequence2; for example, with length1 3, index 5
        // reads sequence2 at 2.
        if (index >= this.length1) {
            return this.sequence2.charAt(index - this.length1);
        }
        return this.sequence1.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // A range inside one part is delegated to that part. A range crossing the boundary is
        // flattened instead, and this includes end equal to length1 with start below it, such as
        // 0..3 when length1 is 3.
        if (start >= this.length1 && end >= this.length1) {
            return this.sequence2.subSequence(start - this.length1, end - this.length1);
        }
        if (start < this.length1 && end < this.length1) {
            return this.sequence1.subSequence(start, end);
        }
        return new SubCharSequence(this.toString(), start, end);
    }

    // Copies the characters of both parts into s, starting at position i.
    private char[] buildString(char[] s, int i) {
        CharSequence cs1 = this.sequence1;
        CharSequence cs2 = this.sequence2;

        if (!(cs1 instanceof ConcatenatedCharSequence)) {
            for (int j = 0, max = this.length1; j < max; j++) {
                s[i++] = cs1.charAt(j);
            }
        }
        else {
            ((ConcatenatedCharSequence) cs1).buildString(s, i);
            // The recursive call fills positions but does not return the advanced index, so i is
            // moved past the first part here.
            i += this.length1;
        }

        if (!(cs2 instanceof ConcatenatedCharSequence)) {
            for (int j = 0, max = cs2.length(); j < max; j++) {
                s[i++] = cs2.charAt(j);
            }
        }
        else {
            ((ConcatenatedCharSequence) cs2).buildString(s, i);
        }

        return s;
    }

    @Override
    public int length() {
        return this.totalLength;
    }

    @Override
    public String toString() {
        if (this.string == null) {
            this.string = new String(this.buildString(new char [this.length()], 0));
        }
        return this.string;
    }
}
