package util.string;

/**
 * Utility class which provides methods for that can be used with CharSequence implementations.
 */
public final class StringUtilities {
    private static final String EMPTY_STRING = "";

    private StringUtilities() {}

    /**
     * Concatenates the specified CharSequence pair into a new CharSequence instance.
     *
     * @param sequence1 the first sequence to be concatenated
     * @param sequence2 the second sequence to be concatenated
     * @return a concatenated CharSequence with sequence1 before sequence2
     */
    public static CharSequence concat(CharSequence sequence1, CharSequence sequence2) {
        // An empty argument returns the other argument unchanged, not a copy.
        if (sequence2.length() <= 0) {
            return sequence1;
        }
        if (sequence1.length() == 0) {
            return sequence2;
        }
        // A SubCharSequence can extend in place when sequence2 is its adjacent slice of the same
        // backing value.
        if (sequence1 instanceof SubCharSequence) {
            return ((SubCharSequence)sequence1).append(sequence2);
        }

        // if the previous options fail simply concatenate the values together
        return new StringBuilder(sequence1.toString()).append(sequence2).toString();
    }

    /**
     * Returns true when the given CharSequence has zero characters and false otherwise.
     *
     * @param sequence the sequence to check for emptiness
     * @return true when the given CharSequence has zero characters and false otherwise.
     */
    public static boolean isEmpty(CharSequence sequence) {
        return (sequence.length() == 0) ? true : false;
    }

    /**
     * Returns a subsequence of the given sequence in which all leading and trailing characters less than or equal to
     * the space character are trimmed off. An intuitive way of thinking of this method is that it is similar to
     * String.trim().
     *
     * @param sequence the sequence to trim
     * @return the trimmed down sequence
     */
    public static CharSequence trim(CharSequence sequence)
    {
        int start = 0;
        int end = sequence.length();

        // Every char at or below the space, control characters included, counts as whitespace, as
        // in String.trim.
        while ((start < end) && (sequence.charAt(start) <= ' ')) {
            start += 1;
        }
        // end is checked against start, so an all-blank input trims to an empty subsequence
        // instead of crossing start.
        while ((end > start) && (sequence.charAt(end - 1) <= ' ')) {
            end -= 1;
        }

        return sequence.subSequence(start, end);
    }

    public static boolean equalsIgnoreCase(CharSequence sequence1, CharSequence sequence2) {
        int sequence1Length = sequence1.length();
        if (sequence1Length != sequence2.length()) {
            return false;
        }

        // Chars are compared after upper-casing each one; pairs that match only through lower case
        // still differ.
        for (int i = sequence1Length - 1; i >= 0; i--) {
            if (Character.toUpperCase(sequence1.charAt(i)) != Character.toUpperCase(sequence2.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns whether or not the given sequence starts with another sequence.
     *
     * @param sequence the sequence to check against
     * @param prefix   the sequence to use as a prefix
     *
     * @return true if the given sequence begins with the given prefix and returns false otherwise
     */
    public static boolean startsWith(CharSequence sequence, CharSequence prefix) {
        return startsWith(sequence, prefix, 0);
    }

    /**
     * Returns whether or not the given sequence starts with the prefix sequence beginning at the given offset.
     *
     * @param sequence     the sequence to check against
     * @param prefix       the sequence to use as a prefix
     * @param sequenceBeginOffset the index to begin searching the sequence at
     *
     * @return true if the given sequence begins with the given prefix at the given offset and returns false otherwise
     */
    //always true when prefix.length() <= 0 && 0 <= sequenceBeginOffset <= sequence.length()
    public static boolean startsWith(CharSequence sequence, CharSequence prefix, int sequenceBeginOffset) {
        int prefixLength = prefix.length();
        // Written as length minus prefixLength so the check needs no sum; e.g. length 5, prefix 3
        // allows offsets 0 to 2.
        if ((sequenceBeginOffset < 0) || (sequenceBeginOffset > sequence.length() - prefixLength)) {
            return false;
        }
        int i = sequenceBeginOffset;
        int j = 0;
        while (--prefixLength >= 0) {
            if (sequence.charAt(i++) != prefix.charAt(j++)) {
                return false;
            }
        }

        return true;
    }

    public static int indexOf(CharSequence sequence, char matchChar) {
        return indexOf(sequence, matchChar, 0);
    }

    public static int indexOf(CharSequence sequence, char matchChar, int startIndex) {
        int seqLength = sequence.length();
        // A negative startIndex is clamped to 0; one past the end returns -1.
        for (int i = Math.max(0, startIndex); i < seqLength; i++) {
            if (sequence.charAt(i) == matchChar) {
                return i; // successful match
            }
        }
        return -1;  // unsuccessful match
    }

    public static int indexOfIgnoreCase(CharSequence sequence, char matchChar) {
        return indexOfIgnoreCase(sequence, matchChar, 0);
    }

    public static int indexOfIgnoreCase(CharSequence sequence, char matchChar, int startIndex) {
        matchChar = Character.toUpperCase(matchChar);
        int seqLength = sequence.length();

        for (int i = Math.max(0, startIndex); i < seqLength; i++) {
            if (Character.toUpperCase(sequence.charAt(i)) == matchChar) {
                return i;
            }
        }

        return -1;
    }

    public static int lastIndexOf(CharSequence sequence, char matchChar) {
        // Starts from the last index; an empty sequence gives -1 and the loop does not run.
        return lastIndexOf(sequence, matchChar, sequence.length() - 1);
    }

    public static int lastIndexOf(CharSequence sequence, char matchChar, int startIndex) {
        for (int i = Math.min(startIndex, sequence.length() - 1); i >= 0; i--) {
            if (sequence.charAt(i) == matchChar) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(CharSequence sequence, CharSequence matchString) {
        return indexOf(sequence, matchString, 0);
    }

    public static int indexOf(CharSequence sequence, CharSequence matchString, int startIndex) {
        // catches empty String corner-case
        if (matchString.length() == 0) {
            return -1;
        }
        char firstChar = matchString.charAt(0);
        int matchLen = matchString.length();
        int seqLen = sequence.length();

        for (int charIndex = Math.max(0, startIndex); charIndex < seqLen; charIndex++) {
            // Move through the String until we find the first char in the match string.
            while ((charIndex < seqLen) && (sequence.charAt(charIndex) != firstChar)) {
                charIndex++;
            }
            // Once the first char is found too close to the end for the whole match to fit, no
            // later start can fit either, so the search stops.
            if ((charIndex + matchLen) > seqLen) {
                return -1;  // unsuccessful match
            }
            // The first char already matched, so comparison resumes at offset 1 of both.
            int i = charIndex + 1;
            int j = 1;
            while ((j < matchLen) && (sequence.charAt(i++) == matchString.charAt(j))) {
                j++;
            }

            if (j == matchLen) {
                return charIndex;
            }
        }
        return -1;
    }

    public static int indexOfIgnoreCase(CharSequence sequence, CharSequence matchString) {
        return indexOfIgnoreCase(sequence, matchString, 0);
    }

    public static int indexOfIgnoreCase(CharSequence sequence, CharSequence matchString, int startIndex) {
        // catches empty String corner-case
        if (matchString.length() == 0) {
            return -1;
        }
        char firstChar = Character.toUpperCase(matchString.charAt(0));
        int matchLen = matchString.length();
        int seqLen = sequence.length();

        for (int charIndex = Math.max(0, startIndex); charIndex < seqLen; charIndex++) {
            // Move through the String until we find the first char in the match string.
            while ((charIndex < seqLen) && (Character.toUpperCase(sequence.charAt(charIndex)) != firstChar)) {
                charIndex++;
            }
            if ((charIndex + matchLen) > seqLen) {
                return -1;  // unsuccessful match
            }
            int i = charIndex + 1;
            int j = 1;
            while ((j < matchLen)
                    && (Character.toUpperCase(sequence.charAt(i++)) == Character.toUpperCase(matchString.charAt(j)))) {
                j++;
            }

            if (j == matchLen) {
                return charIndex;
            }
        }
        return -1;
    }

    public static int lastIndexOf(CharSequence sequence, CharSequence matchString) {
        return lastIndexOf(sequence, matchString, sequence.length() - 1);
    }

    public static int lastIndexOf(CharSequence sequence, CharSequence matchString, int startIndex) {
        // catches empty String corner-case
        if (matchString.length() == 0) {
            return -1;
        }
        char lastChar = matchString.charAt(matchString.length() - 1);
        int matchLen = matchString.length() - 1;

        for (int charIndex = Math.min(startIndex + matchLen, sequence.length() - 1); charIndex >= 0; charIndex--) {
            // Move backwards through the String until we find the lastChar.
            while ((charIndex >= 0) && (sequence.charAt(charIndex) != lastChar)) {
                charIndex--;
            }
            // Use subtraction because adding match length would be outside the sequence bounds
            if ((charIndex - matchLen) < 0) {
                return -1;  // unsuccessful match
            }
            int i = charIndex;
            int j = matchLen - 1;

            while (j >= 0) {
                // Pre-decrement walks left from the last char; after a full match i is the match
                // start.
                if (sequence.charAt(--i) != matchString.charAt(j)) {
                    break;
                }
                j--;
            }
            if (j < 0) {
                // i is the index where the match begins, not where it ends.
                return i;
            }
        }

        return -1;  // unsuccessful match
    }

    public static int lastIndexOfIgnoreCase(CharSequence sequence, CharSequence matchString) {
        return lastIndexOfIgnoreCase(sequence, matchString, sequence.length() - 1);
    }

    public static int lastIndexOfIgnoreCase(CharSequence sequence, CharSequence matchString, int startIndex) {
        // catches empty String corner-case
        if (matchString.length() == 0) {
            return -1;
        }
        char lastChar = Character.toUpperCase(matchString.charAt(matchString.length() - 1));
        int matchLen = matchString.length() - 1;

        // Here startIndex is shifted by the match length before clamping, so it sets the latest
        // start of a match.
        for (int charIndex = Math.min(startIndex + matchString.length() - 1, sequence.length() - 1); charIndex >= 0; charIndex--) {
            // Move backwards through the String until we find the lastChar.
            while ((charIndex >= 0) && (Character.toUpperCase(sequence.charAt(charIndex)) != lastChar)) {
                charIndex--;
            }
            // Use subtraction because adding match length would be outside the sequence bounds
            if ((charIndex - matchLen) < 0) {
                return -1;  // unsuccessful match
            }
            int i = charIndex;
            int j = matchLen - 1;

            while (j >= 0) {
                if (Character.toUpperCase(sequence.charAt(--i)) != Character.toUpperCase(matchString.charAt(j))) {
                    break;
                }
                j--;
            }
            if (j < 0) {
                return i;
            }
        }

        return -1;  // unsuccessful match
    }

    public static boolean contains(CharSequence sequence, CharSequence matchString) {
        return (indexOf(sequence, matchString) >= 0) ? true : false;
    }

    public static boolean containsIgnoreCase(CharSequence sequence, CharSequence matchString) {
        return (indexOfIgnoreCase(sequence, matchString) >= 0) ? true : false;
    }

    public static int countEscapedChars(CharSequence sequence) {
        return countEscapedChars(sequence, 0);
    }

    public static int countEscapedChars(CharSequence sequence, int startIndex) {
        return countEscapedChars(sequence, startIndex, sequence.length());
    }

    public static int countEscapedChars(CharSequence sequence, int startIndex, int endIndex) {
        int result = 0;
        for (int i = startIndex; i < endIndex; i++) {
            // A backslash counts only when the char before it is not a backslash; a doubled pair
            // counts once.
            if ((sequence.charAt(i) == '\\') && (i == 0 || sequence.charAt(i - 1) != '\\')) {
                result++;
            }
        }
        return result;
    }

    public static int count(CharSequence sequence, CharSequence name) {
        int result = 0;
        int seqLen = sequence.length();
        int nameLen = name.length();
        for (int i = 0; i < seqLen; i++) {
            // The bound check comes first so the inner loop never reads past the end; overlapping
            // occurrences are all counted.
            if ((i + nameLen <= seqLen) && (sequence.charAt(i) == name.charAt(0))) {
                boolean nameMatchFound = true;
                int j = 1;
                while ((nameMatchFound != false) && (j < nameLen)) {
                    if (sequence.charAt(i + j) != name.charAt(j)) {
                        nameMatchFound = false;
                    }
                    j++;
                }
                if (nameMatchFound == true) {
                    result++;
                }
            }
        }

        return result;
    }

    public static boolean startsWithIgnoreCase(CharSequence sequence, CharSequence prefix) {
        return startsWithIgnoreCase(sequence, prefix, 0);
    }

    public static boolean startsWithIgnoreCase(CharSequence sequence, CharSequence prefix, int sequenceBeginOffset) {
        int prefixLength = prefix.length();
        // Same bounds rule as startsWith: offset must leave room for the whole prefix.
        if ((sequenceBeginOffset < 0) || (sequenceBeginOffset > sequence.length() - prefixLength)) {
            return false;
        }
        int i = sequenceBeginOffset;
        int j = 0;
        while (--prefixLength >= 0) {
            if (Character.toUpperCase(sequence.charAt(i++)) != Character.toUpperCase(prefix.charAt(j++))) {
                return false;
            }
        }

        return true;
    }

    public static CharSequence subSequence(CharSequence sequence, int begin) {
        return subSequence(sequence, begin, sequence.length());
    }

    public static CharSequence subSequence(CharSequence sequence, int begin, int end) {
        CharSequence result = null;
        // An empty range always yields the shared empty String, whatever the source.
        if (begin == end) {
            result = EMPTY_STRING;
        }
        else if ((begin == 0) && (end == sequence.length())) {
            result = sequence;
        }
        else if (sequence instanceof SubCharSequence) {
            result = sequence.subSequence(begin, end);
        }
        else {
            result = SubCharSequence.from(sequence, begin, end);
        }
        return result;
    }
}
