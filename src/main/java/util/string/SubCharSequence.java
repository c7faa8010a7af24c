package util.string;

/**
 * A view over a range of another CharSequence; characters are read from the backing value on
 * demand and the result of toString is cached.
 */
public class SubCharSequence implements CharSequence {
    private final CharSequence value;
    private final int           beginIndex;
    private final int           endIndex;
    private final int           length;
    protected String              string;
    private int                 hash;

    private SubCharSequence(CharSequence value)
    {
        this (value, 0, value.length());
        // Whole-value wrapper: its String form equals the value's, so it is cached right away.
        this.string = value.toString();
    }

    protected SubCharSequence(int beginIndex, int endIndex)
    {
        // This form has an empty backing value, so charAt on any positive length reads out of
        // range unless a subclass supplies the characters.
        this.value = "";
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        this.length = endIndex - beginIndex;
    }

    protected SubCharSequence(CharSequence value, int beginIndex, int endIndex)
    {
        if (beginIndex < 0) {
            throw new StringIndexOutOfBoundsException(beginIndex);
        }
        if (endIndex > value.length()) {
            throw new StringIndexOutOfBoundsException(endIndex);
        }
        int subLen = endIndex - beginIndex;
        // Bounds are checked in order begin, end, then span, so the exception carries the first
        // bad value.
        if (subLen < 0) {
            throw new StringIndexOutOfBoundsException(subLen);
        }
        this.value = value;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        this.length = endIndex - beginIndex;
    }

    public static SubCharSequence from(CharSequence sequence) {
        // Checked before null, so an existing SubCharSequence is returned as is.
        if (sequence instanceof SubCharSequence) {
            return (SubCharSequence) sequence;
        }
        if (sequence == null) {
            return null;
        }
        return new SubCharSequence(sequence);
    }

    public static SubCharSequence from(CharSequence sequence, int beginIndex, int endIndex) {
        if (sequence instanceof SubCharSequence) {
            SubCharSequence charSeq = (SubCharSequence) sequence;
            if (charSeq.beginIndex == 0 && beginIndex == 0 && endIndex == sequence.length()) {
                return charSeq;
            }
        }
        return new SubCharSequence(sequence, beginIndex, endIndex);
    }

    /**
     * Appends the specified CharSequence to the end of the current
     * CharSequence and returns the new result.
     *
     * @param sequence the sequence to append
     * @return the resulting CharSequence after the append has completed.
     */
    public CharSequence append(CharSequence sequence) {
        if (sequence.length() <= 0) {
            return this;
        }
        if (this.length() == 0) {
            return from(sequence);
        }
        if (sequence instanceof SubCharSequence) { //fast append when possible
            SubCharSequence sSeq = (SubCharSequence) sequence;
            // Fast path needs the very same backing object, tested by reference, and adjacency:
            // e.g. [2,5) plus [5,9) becomes [2,9).
            if (sSeq.value == this.value && sSeq.beginIndex == this.endIndex) {
                return new SubCharSequence(this.value, this.beginIndex, sSeq.endIndex);
            }
        }

        // if the previous options fail simply concatenate the values together
        return new StringBuilder(this.toString()).append(sequence).toString();
    }

    /**
     * Returns a new subsequence of this sequence, beginning from the indexed position to the end of this sequence's
     * indexed span.
     *
     * @param begin the index the new subsequence will begin at within this object.
     * @return a new subsequence of this sequence, beginning from the indexed position to the end of this sequence's
     * indexed span.
     */
    public SubCharSequence substring(int begin)
    {
        return this.substring(begin, this.length());
    }

    /**
     * Returns a new subsequence of this sequence, beginning from the indexed position and ending at beginIndex+end.
     *
     * @param begin the index the new subsequence will begin at within this object.
     * @param end   the end index of the subsequence to return.
     * @return a new subsequence of this sequence, beginning from the indexed position and ending at beginIndex+end.
     */
    public SubCharSequence substring(int begin, int end)
    {
        return (SubCharSequence) this.subSequence(begin, end);
    }

    public int getBeginIndex() {
        return (this.beginIndex);
    }

    public int getEndIndex() {
        return (this.endIndex);
    }

    @Override
    public int length() {
        return (this.length);
    }

    @Override
    public char charAt(int index) {
        // Bounds are relative to this view; reads never reach the backing value outside beginIndex
        // to endIndex.
        if ((index < 0) || ((this.beginIndex + index) >= this.endIndex)) {
            throw (new ArrayIndexOutOfBoundsException(index));
        }

        return this.value.charAt(this.beginIndex + index);
    }

    @Override
    public CharSequence subSequence(int begin, int end) {
        // Indexes are relative to this view and are shifted into the backing value's indexes.
        int subBeginOffset = this.beginIndex + begin;
        int subEndOffset = this.beginIndex + end;

        // A request for the full span returns this instance rather than a new view.
        if ((subBeginOffset == this.beginIndex) && (subEndOffset == this.endIndex)) {
            return this;
        }
        if (subBeginOffset < 0) {
            throw new StringIndexOutOfBoundsException(begin);
        }
        if (subEndOffset > this.endIndex) {
            throw new StringIndexOutOfBoundsException(end);
        }
        if ((subEndOffset - subBeginOffset) < 0) {
            throw new StringIndexOutOfBoundsException(subEndOffset - subBeginOffset);
        }

        return new SubCharSequence(this.value, subBeginOffset, subEndOffset);
    }

    @Override
    public String toString() {
        if (this.string == null) {
            this.string = this.value.subSequence(this.beginIndex, this.endIndex).toString();
        }
        return (this.string);
    }

    /**
     * If hashcode is 0 (default value), the hash code is calculated and stored as hash.  The calculation uses the same
     * formula as String.hashCode() so that the CharSequence hashcodes match those of String when they contain the same
     * characters.
     */
    @Override
    public int hashCode()
    {
        // Zero is the "not yet computed" mark, so a sequence whose hash is truly 0 is recomputed
        // on each call.
        if (this.hash != 0) {
            return hash;
        }
        if (this.string != null) {
            return(this.hash = this.string.hashCode());
        }

        int result = 0;
        for (int charIndex = this.beginIndex; charIndex < this.endIndex; charIndex++) {
            // Same 31-based polynomial as String.hashCode, so equal text gives equal hashes
            // without building a String.
            result = (31 * result) + this.value.charAt(charIndex);
        }

        return (this.hash = result);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof CharSequence) {
            CharSequence sequence = (CharSequence) object;
            int sequenceLength = this.length();

            if (sequenceLength != sequence.length()) {
                return false;
            }

            // Compares from the end backwards, over the backing value directly; any CharSequence
            // with the same chars is equal.
            int i = this.endIndex;
            for (int j = sequenceLength - 1; j >= 0; j--) {
                if (this.value.charAt(--i) != sequence.charAt(j)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
