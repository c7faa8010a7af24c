/*
 * Recursive-descent parser that turns JSON-like text into JSONObject and JSONArray values. A
 * Stream tokenizes the text on demand, and parse and parseArray consume tokens up to the matching
 * closing brace or bracket, calling parseValue for each value, which recurses into nested objects
 * and arrays with the same stream. Object values are stored as text through putSuper; null is
 * dropped from objects but kept in arrays. Bare identifiers are accepted as keys and values, and a
 * missing closing brace or bracket simply ends the loop at end of input.
 */
package json;

import util.string.SubCharSequence;

public class JSONParser {

    /**
     * peekToken returns this single NULL token for the word null, so callers detect it by
     * identity; its text is that word, so fetchToken advances past exactly those characters.
     */
    private static final SubCharSequence NULL_VALUE = SubCharSequence.from("null");
    private static final Token NULL = new Token(Terminal.KEYWORD, NULL_VALUE);

    /**
     * Returns null when the first non-whitespace token is not '{'; null text makes Stream throw
     * IllegalArgumentException.
     */
    public static JSONObject parse(CharSequence text) {
        Stream stream = new Stream(text);
        if (stream.nextToken().getTerminal() != Terminal.OPENING_BRACES) {
            return null;
        }
        return parse(stream);
    }

    /**
     * Expects the opening brace to be consumed already and reads key, separator and value groups
     * up to the closing brace or end of input.
     */
    static JSONObject parse(Stream stream) {
        JSONObject object = new JSONObject();
        boolean attributePresent = false;
        for (Token token = stream.nextToken(); !token.isEOF() && (token.getTerminal() != Terminal.CLOSING_BRACES); token = stream.nextToken()) {
            // From the second attribute on, a comma is required before the key, so a trailing
            // comma reaches the key check and throws.
            if (attributePresent) {
                if (token.getTerminal() != Terminal.COMMA) {
                    throw new IllegalArgumentException("Comma expected, " + token + " encountered");
                }
                else {
                    token = stream.nextToken();
                }
            }
            CharSequence name;
            if (token.getTerminal() == Terminal.STRING_LITERAL) {
                // Only the surrounding quotes are stripped from a quoted key; its escapes are kept
                // as written.
                name = token.getText().subSequence(1, token.getText().length()-1);
            }
            else if (token.getTerminal() == Terminal.IDENTIFIER) {
                name = token.getText();
            }
            else {
                throw new IllegalArgumentException("key expected, " + token + " encountered");
            }
            token = stream.nextToken();
            if (token.getTerminal() != Terminal.KEY_VALUE_SEPARATOR) {
                throw new IllegalArgumentException("Key value separator expected, " + token + " encountered");
            }
            token = stream.nextToken();
            Object value = parseValue(token, stream);
            // A null value leaves the key absent, and a repeated key overwrites the earlier value.
            if (value != NULL) {
                object.putSuper(name.toString(), value.toString());
            }
            attributePresent = true;
        }
        return object;
    }

    public static JSONArray parseArray(CharSequence text) {
        Stream stream = new Stream(text);
        if (stream.nextToken().getTerminal() != Terminal.OPENING_BRACKET) {
            return null;
        }
        return parseArray(stream);
    }

    static JSONArray parseArray(Stream stream) {
        JSONArray array = new JSONArray();
        boolean valuePresent = false;
        for (Token token = stream.nextToken(); !token.isEOF() && (token.getTerminal() != Terminal.CLOSING_BRACKET); token = stream.nextToken()) {
            if (valuePresent) {
                if (token.getTerminal() != Terminal.COMMA) {
                    throw new IllegalArgumentException("Comma expected, " + token + " encountered");
                }
                else {
                    token = stream.nextToken();
                }
            }
            Object value = parseValue(token, stream);
            // Null elements are kept as NULL_VALUE so later elements keep their indexes.
            array.add(value == NULL ? NULL_VALUE : value);
            valuePresent = true;
        }
        return array;
    }

    /**
     * Strings are returned decoded, braces and brackets recurse with the same stream, number and
     * identifier values come back as their token text, and null returns its token.
     */
    static Object parseValue(Token token, Stream stream) {
        switch (token.getTerminal()) {
        case STRING_LITERAL:
            CharSequence text = token.getText().subSequence(1, token.getText().length()-1);
            // Escaped backslashes are parked as a placeholder so later steps cannot read them as
            // escapes: a\\n becomes a$\$n, skips the newline rule, and ends as a backslash
            // followed by n.
            text = text.toString().replace("\\\\", "$\\$");
            text = text.toString().replace("\\\"", "\"");
            text = text.toString().replace("\\t", "\t");
            text = text.toString().replace("\\n", "\n");
            text = text.toString().replace("\\/", "/");
            text = decodeUnicode(text.toString());
            text = text.toString().replace("$\\$", "\\");
            return text.toString();
        case KEY_VALUE_SEPARATOR:
        case OPENING_BRACES:
            return parse(stream);
        case OPENING_BRACKET:
            return parseArray(stream);
        case IDENTIFIER:
        case NUMBER_LITERAL:
            return token.getText();
        case KEYWORD:
            return token;
        default:
            throw new IllegalArgumentException("Value expected, " + token + " encountered");
        }
    }

    private static String decodeUnicode(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '\\') && (i + 6 <= s.length()) && (s.charAt(i + 1) == 'u')) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    enum Terminal {
        NUMBER_LITERAL, STRING_LITERAL, KEY_VALUE_SEPARATOR, KEYWORD, IDENTIFIER, OPENING_BRACES, CLOSING_BRACES, OPENING_BRACKET, CLOSING_BRACKET, COMMA, WHITESPACE, EOF
    }

    /**
     * A terminal kind plus the slice of source text it covers; fetchToken advances by that slice's
     * length.
     */
    static class Token {

        private final Terminal terminal;
        private final CharSequence text;

        public Token(Terminal terminal, CharSequence text) {
            this.terminal = terminal;
            this.text = text;
        }

        public Terminal getTerminal() {
            return terminal;
        }

        public CharSequence getText() {
            return text;
        }

        public boolean isEOF() {
            if (terminal == Terminal.EOF) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return terminal + "(" + text + ")";
        }
    }

    static class Stream {

        private final CharSequence text;
        private int pos;

        Stream(CharSequence text) {
            if (text == null) {
                throw new IllegalArgumentException("text must not be null");
            }
            this.text = text;
        }

        boolean isEOF() {
            if (pos >= text.length()) {
                return true;
            }
            return false;
        }

        /**
         * Classifies the token at pos without moving the cursor, scanning ahead with a local
         * curPos and returning the slice from pos to curPos.
         */
        Token peekToken() {
            if (isEOF()) {
                // The EOF token has empty text, so fetching it leaves pos unchanged and each later
                // call returns EOF again.
                return new Token(Terminal.EOF, SubCharSequence.from(text, pos, pos));
            }
            int curPos = pos;
            Terminal terminal;
            char ch = text.charAt(curPos++);
            switch (ch) {
            case '{':
                terminal = Terminal.OPENING_BRACES;
                break;
            case '}':
                terminal = Terminal.CLOSING_BRACES;
                break;
            case '[':
                terminal = Terminal.OPENING_BRACKET;
                break;
            case ']':
                terminal = Terminal.CLOSING_BRACKET;
                break;
            case ',':
                terminal = Terminal.COMMA;
                break;
            case ':':
                terminal = Terminal.KEY_VALUE_SEPARATOR;
                break;
            case '"':
                terminal = Terminal.STRING_LITERAL;
                // The scan ends at the first unescaped quote; a backslash escapes the character
                // after it.
                for (; (curPos < text.length()) && (text.charAt(curPos) != '"'); curPos++) {
                    if (text.charAt(curPos) == '\\') {
                        curPos++;
                    }
                }
                // Reaching the end without a closing quote throws; pos is the offset of the
                // opening quote.
                if (curPos >= text.length()) {
                    throw new IllegalArgumentException("Missing closing quotation mark for string literal starting from column " + pos);
                }
                // The closing quote is part of the token, and parseValue strips it along with the
                // opening one.
                curPos++;
                break;
            default:
                // Numbers start with a digit or '-' and run over digits, '.', exponents and
                // signs.
                if (Character.isDigit(ch) || (ch == '-')) {
                    terminal = Terminal.NUMBER_LITERAL;
                    for (; (curPos < text.length()) && (Character.isDigit(text.charAt(curPos)) || (".eE+-".indexOf(text.charAt(curPos)) >= 0)); curPos++) {}
                }
                else if (ch <= ' ') {
                    terminal = Terminal.WHITESPACE;
                    for (; (curPos < text.length()) && (text.charAt(curPos) <= ' '); curPos++) {}
                }
                else if (Character.isJavaIdentifierPart(ch)) {
                    terminal = Terminal.IDENTIFIER;
                    for (; (curPos < text.length()) && Character.isJavaIdentifierPart(text.charAt(curPos)); curPos++) {}
                }
                else {
                    throw new IllegalArgumentException("Unexpected character encountered '" + ch + "'");
                }
            }
            // Only the exact word null becomes the shared NULL token; longer words such as
            // nullable stay identifiers.
            if (terminal == Terminal.IDENTIFIER && NULL_VALUE.equals(SubCharSequence.from(text, pos, curPos))) {
                return NULL;
            }
            return new Token(terminal, SubCharSequence.from(text, pos, curPos));
        }

        Token fetchToken() {
            Token token = peekToken();
            pos += token.getText().length();
            return token;
        }

        /**
         * Skips whitespace tokens, so the parse loops never see WHITESPACE.
         */
        Token nextToken() {
            Token token = fetchToken();
            while (token.getTerminal() == Terminal.WHITESPACE) {
                token = fetchToken();
            }
            return token;
        }
    }
}
