/*
 * Reads a language definition XML file with SAX and turns source lines into HTML with font, bold,
 * italic and underline tags. While parsing, the handler callbacks fill two maps: WordsStyle
 * elements keyed by upper-cased name, and the text of each Keywords element keyed by its name.
 * Once parsing returns, the constructor derives from these maps the keyword-to-style table, number
 * prefixes, operators, delimiter triples, the line-comment marker and the editor colors.
 * highlight() then splits off a trailing line comment, cuts the rest into tokens and separator
 * symbols, and styles each through highlightToken and highlightSymbol.
 */
package highlighting;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.text.html.StyleSheet;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotepadPlusPlusHighlighter extends DefaultHandler implements Highlighter {

	/**
	 * One style entry: a foreground color string, a background color string, a font name and a
	 * fontStyle bit set, which toHtmlAttributes reads as 1 bold, 2 italic and 4 underline.
	 */
	class WordsStyle {

		WordsStyle(String fgColor, String bgColor, String fontName, int fontStyle, int nesting) {
			this.fgColor = fgColor;
			this.bgColor = bgColor;
			this.fontName = fontName;
			this.fontStyle = fontStyle;
			this.nesting = nesting;
		}

		WordsStyle(String fgColor, String bgColor, String fontName, String fontStyle, String nesting) {
			// parseInt throws NumberFormatException when fontStyle or nesting is absent or is not
			// an integer.
			this(fgColor, bgColor, fontName, Integer.parseInt(fontStyle), Integer.parseInt(nesting));
		}

		public WordsStyle(Attributes attributes) {
			this(attributes.getValue("fgColor"), attributes.getValue("bgColor"),
					attributes.getValue("fontName"), attributes.getValue("fontStyle"),
					attributes.getValue("nesting"));
		}

		private final String fgColor, bgColor, fontName;
		private final int fontStyle, nesting;

		/**
		 * @return the fgColor
		 */
		public String getFgColor() {
			return fgColor;
		}

		/**
		 * @return the bgColor
		 */
		public String getBgColor() {
			return bgColor;
		}

		/**
		 * @return the fontName
		 */
		public String getFontName() {
			return fontName;
		}

		/**
		 * @return the fontStyle
		 */
		public int getFontStyle() {
			return fontStyle;
		}

		/**
		 * @return the nesting
		 */
		public int getNesting() {
			return nesting;
		}

	}

	private static final String[] NO_VALUES = {};

	/**
	 * Set from the Global element; when true, keywords are both stored and looked up in upper
	 * case.
	 */
	private boolean caseIgnored;

	/**
	 * Null until the first WordsStyle element arrives; keys are upper-cased, so later lookups use
	 * names such as "DEFAULT" or "LINE COMMENTS".
	 */
	private HashMap<String, WordsStyle> wordsStyles;
	private HashMap<String, String> keywords;
	/**
	 * Word to style, built after parsing from the Keywords1 to Keywords8 lists.
	 */
	private HashMap<String, WordsStyle> keyWordStyles = new HashMap<String, WordsStyle>();
	private boolean correctRootElement;
	/**
	 * Parse state shared by the SAX callbacks: the latest started element's name, the text
	 * gathered since then, and its name attribute.
	 */
	private String qName;
	private String value;
	private String name;
	/**
	 * Keyed by the line with any comment cut off, so lines that differ only in their comment reuse
	 * the same HTML.
	 */
	private HashMap<String, String> cache = new HashMap<String, String>();
	private final String[] decimalNumberPrefixes;
	private final String[] extendedNumberPrefixes;
	private final String[] operators;
	private final String comments[];
	private final String delimiters[];
	private final String extraNumberCharacters;
	private final Color currentLineForeground;
	private final Color currentLineBackground;
	private final Color selectionForeground;
	private final Color selectionBackground;
	private final Color foreground;
	private final Color background;
	private StyleSheet styleSheet;

	public NotepadPlusPlusHighlighter(File file) throws FileNotFoundException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// no external entities or DTDs are resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(file, this);
			// end of parsing

			if (wordsStyles != null && !wordsStyles.isEmpty() && keywords != null && !keywords.isEmpty()) {
				// Counting down means a word listed in several groups keeps the lowest group's
				// style, because later puts overwrite: a word in both Keywords3 and Keywords1 ends
				// with KEYWORDS1.
				for (int i = 8; i >= 1; i--) {
					final WordsStyle style = wordsStyles.get("KEYWORDS" + i);
					for (final String keyword : splitKeywords("Keywords" + i)) {
						keyWordStyles.put(caseIgnored ? keyword.toUpperCase() : keyword, style);
					}
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// SAX errors, including the root element check, reach the caller as
			// FileNotFoundException with the original exception as the cause.
			throw (FileNotFoundException) new FileNotFoundException(file + ": " + e.getMessage()).initCause(e);
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			} else {
				throw (FileNotFoundException) new FileNotFoundException(file + ": " + e.getMessage()).initCause(e);
			}
		}

		// Color defaults
		{
			// If the file has no WordsStyle named DEFAULT, this throws NullPointerException; a file
			// that fails to parse or to read has already been passed on as FileNotFoundException.
			final WordsStyle style = wordsStyles.get("DEFAULT");
			foreground = toColor(style.getFgColor());
			background = toColor(style.getBgColor());

			decimalNumberPrefixes = splitKeywords("Numbers, prefix1");
			extendedNumberPrefixes = splitKeywords("Numbers, prefix2");
			// A string of extra number characters, checked one char at a time with indexOf; only
			// spaces are removed, other whitespace stays.
			extraNumberCharacters = concatenateKeywords("Numbers, extras1");

			operators = splitKeywords("Operators1");

			// Flat list of open, escape and close strings, three per delimiter group.
			delimiters = splitNumberedKeywords("Delimiters");

			comments = splitNumberedKeywords("Comments");

			// Each channel of the background is inverted, so a white background (255,255,255)
			// gives a black selection text.
			selectionForeground = new Color(background.getRed() ^ 0xff, background.getGreen() ^ 0xff, background.getBlue()
					^ 0xff);
			// Integer arithmetic darkens each channel by a quarter: 255 * 3 / 4 = 191.
			selectionBackground = new Color(background.getRed() * 3 / 4, background.getGreen() * 3 / 4, background.getBlue()
					* 3 / 4);

			currentLineForeground = foreground;
			// Red is the mean of both colors, green comes from the background, blue is the
			// inverted foreground blue; white on black gives (127,255,255).
			currentLineBackground = new Color((background.getRed() + foreground.getRed()) / 2, background.getGreen(),
					foreground.getBlue() ^ 0xff);

		}
	}

	/**
	 * Splits a keyword list on whitespace runs; a missing map or key gives the shared empty array.
	 */
	private String[] splitKeywords(final String key) {
		if (keywords == null || keywords.isEmpty()) {
			return NO_VALUES;
		}
		final String list = keywords.get(key);
		if (list == null) {
			return NO_VALUES;
		}
		final String[] parts = list.trim().split("\\s+");
		// A blank list gives an empty first element from split, which is treated
		// here as an empty list.
		if (parts.length <= 0 || parts[0].isEmpty()) {
			return new String[] {};
		} else {
			return parts;
		}
	}

	private String[] splitNumberedKeywords(final String key) {
		if (keywords == null || keywords.isEmpty()) {
			return NO_VALUES;
		}
		final String list = keywords.get(key);
		if (list == null) {
			return NO_VALUES;
		}
		final String[] parts = list.trim().split("\\s+");
		for (int i = 0; i < parts.length; i++) {
			// Removes the first two characters of each entry; a non-empty entry shorter than two
			// characters throws StringIndexOutOfBoundsException.
			parts[i] = parts[i].isEmpty() ? "" : parts[i].substring(2);
		}
		// Trailing empties are dropped but inner ones kept, so the triples stay aligned: "00x 01
		// 02y 03 04 05" becomes x, "", y.
		int newLength = parts.length;
		while (newLength > 0 && parts[newLength - 1].isEmpty()) {
			newLength--;
		}
		return Arrays.copyOf(parts, newLength);
	}

	/**
	 * Returns null, not an empty string, when the map or key is missing.
	 */
	private String concatenateKeywords(final String key) {
		if (keywords == null || keywords.isEmpty()) {
			return null;
		}
		final String list = keywords.get(key);
		if (list == null) {
			return null;
		}
		return list.replace(" ", "");
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
	 * org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every element before the NotepadPlus root makes parsing fail, which the constructor
		// passes on to its caller.
		if ("NotepadPlus".equals(qName)) {
			correctRootElement = true;
		} else {
			if (!correctRootElement) {
				throw new SAXException("Root element must be NotepadPlus");
			}
		}

		// characters() reads this to decide whether to collect text.
		this.qName = qName;

		name = attributes.getValue("name");

		if ("WordsStyle".equals(qName)) {
			if (wordsStyles == null) {
				wordsStyles = new HashMap<String, WordsStyle>();
			}
			// A WordsStyle element with no name attribute makes toUpperCase throw
			// NullPointerException.
			wordsStyles.put(name.toUpperCase(), new WordsStyle(attributes));
		} else if ("Global".equals(qName)) {
			caseIgnored = "yes".equals(attributes.getValue("caseIgnored"));
		}
		// Text gathered after this point belongs to the element just started.
		value = "";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("Keywords".equals(qName)) {
			if (keywords == null) {
				keywords = new HashMap<String, String>();
			}
			// name and value are the ones saved for the latest started element, so this relies on
			// Keywords elements having no child elements.
			keywords.put(name, value);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		// Appends rather than assigns, because a parser may deliver one element's text in several
		// chunks.
		this.value += "Keywords".equals(qName) ? new String(chars, start, length) : "";
	}

	// -------------------------static methods -----------------------------

	private static String findPrefix(final String s, String[] prefixes) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < prefixes.length; i++) {
			if (s.startsWith(prefixes[i])) {
				return prefixes[i];
			}
		}
		return null;
	}

	private static boolean startsWithAny(final String s, String[] prefixes) {
		if (findPrefix(s, prefixes) != null) {
			return true;
		} else {
			return false;
		}
	}

	// ------------------------------------------------------------------------

	public static Highlighter loadFromFile(File file) throws FileNotFoundException {
		return new NotepadPlusPlusHighlighter(file);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see highlighting.Highlighter#highlight(java.lang.String)
	 */
	public String highlight(final String source) {
		String result = source;
		if (wordsStyles == null || wordsStyles.isEmpty() || result == null || result.isEmpty()) {
			return source;
		}
		String comment = "";
		// Only the first Comments entry is used, as a marker that comments out the rest of the
		// line.
		if (comments != null && comments.length > 0 && !comments[0].isEmpty()) {
			final int pos = result.indexOf(comments[0]);
			if (pos >= 0) {
				final String lineCommentsHtmlAttributes = toHtmlAttributes(wordsStyles.get("LINE COMMENTS"));
				if (lineCommentsHtmlAttributes != null) {
					comment += lineCommentsHtmlAttributes;
				}
				// The comment text escapes "<" but restores font tags already in it, and turns
				// each tab into four non-breaking spaces and each space into one.
				comment += result.substring(pos).replace("<", "&lt;").replace("&lt;font ", "<font ").replace("&lt;/font>", "</font>")
						.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace(" ", "&nbsp;");
				if (lineCommentsHtmlAttributes != null) {
					// The same closing sequence ends every styled span, whichever of b, i and u
					// were opened.
					comment += "</b></i></u></font>";
				}
				result = result.substring(0, pos);
			}
		}

		String html = cache.get(result);
		if (html == null) {
			html = "";
			// "<" is escaped before tokenizing, so the symbol check below must recognise the whole
			// "&lt;" entity and avoid splitting it.
			String remainingSource = result.replace("<", "&lt;");
			while (!remainingSource.isEmpty()) {

				// "& 0xffff" maps a missing match (-1) to a large value
				int tokenLength = Math.min(Math.min(Math.min(remainingSource.indexOf(' ') & 0xffff, remainingSource
						.indexOf('\t') & 0xffff), remainingSource.indexOf(',') & 0xffff), remainingSource.indexOf(':') & 0xffff);
				// Delimiter openers sit at indices 0, 3, 6 and so on; an opener or operator found
				// earlier than any whitespace, comma or colon ends the token there.
				for (int i = 0; i < delimiters.length; i += 3) {
					if (!delimiters[i].isEmpty()) {
						tokenLength = Math.min(tokenLength, remainingSource.indexOf(delimiters[i]) & 0xffff);
					}
				}
				for (final String op : operators) {
					tokenLength = Math.min(tokenLength, remainingSource.indexOf(op) & 0xffff);
				}

				String symbol = "";

				// With no separator the rest is one token; otherwise the separator char, or the
				// whole "&lt;" entity, becomes the symbol.
				if (tokenLength >= remainingSource.length()) {
					tokenLength = remainingSource.length();
				} else if (remainingSource.startsWith("&lt;", tokenLength)) {
					symbol = "&lt;";
				} else {
					symbol = remainingSource.substring(tokenLength, tokenLength + 1);
				}

				// A delimiter opening at the token end swallows everything up to its close string,
				// skipping a close that directly follows the escape string.
				for (int i = 0; i < delimiters.length; i += 3) {
					if (!delimiters[i].isEmpty() && remainingSource.startsWith(delimiters[i], tokenLength)) {
						// DELIMITERS.
						int end = tokenLength + delimiters[i].length();
						while (end < remainingSource.length()) {
							if (remainingSource.startsWith(delimiters[i + 2], end)) {
								if (delimiters[i + 1].isEmpty()
										|| !remainingSource.startsWith(delimiters[i + 1], end - delimiters[i + 1].length())) {
									break;
								}
							}
							// With open and close both `"` and an empty escape, the text `"ab"x`
							// gives tokenLength 0, end stops at 3 and tokenLength becomes 4,
							// leaving x for the next round.
							end++;
						}
						// The min keeps an unclosed delimiter from running past the text; it then
						// takes the rest of the line.
						tokenLength = Math.min(remainingSource.length(), end + delimiters[i + 2].length());
						// The symbol is cleared because the close string already belongs to the
						// token.
						symbol = "";
						break;
					}
				}

				String token = remainingSource.substring(0, tokenLength);
				html += highlightToken(token);
				html += highlightSymbol(symbol);
				if (tokenLength < remainingSource.length()) {
					// Skips the token and its symbol; with no symbol only the token is consumed.
					remainingSource = remainingSource.substring(tokenLength + symbol.length());
				} else {
					remainingSource = "";
				}

			}
			// Stored before the comment is appended, matching the key used for the lookup.
			cache.put(result, html);
		}
		html += comment;
		// The body's nowrap style keeps the line from wrapping.
		return html.isEmpty() ? ""
				: "<html><body style=\"white-space:nowrap\">" + html + "</body></html>";
	}

	private String highlightSymbol(String symbol) {
		String html = "";
		// Whitespace symbols become non-breaking spaces so the HTML keeps their width.
		if (symbol.trim().isEmpty()) {
			html += symbol.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace(" ", "&nbsp;");
		} else if (startsWithAny(symbol, operators)) {
			html += toHtmlAttributes(wordsStyles.get("OPERATORS"));
			html += symbol;
			html += "</b></i></u></font>";
		} else {
			html += symbol;
		}
		return html;
	}

	private String highlightToken(String token) {
		String html = "";
		if (!token.isEmpty()) {
			// Lookup uses the trimmed token, upper-cased when case is ignored, matching how
			// keyWordStyles was filled.
			final WordsStyle keyWordStyle = keyWordStyles.get(caseIgnored ? token.trim().toUpperCase() : token.trim());
			if (keyWordStyle != null) {
				html += toHtmlAttributes(keyWordStyle);
				html += token;
				html += "</b></i></u></font>";
			} else {
				// The first char is styled whatever it is, then digits up to the first non-digit:
				// "12px" styles "12" and leaves "px" plain.
				if (Character.isDigit(token.charAt(0)) || startsWithAny(token, decimalNumberPrefixes)) {
					// Numbers, prefix1
					html += toHtmlAttributes(wordsStyles.get("NUMBERS"));
					int end = token.length();
					for (int i = 1; i < token.length(); i++) {
						if (!Character.isDigit(token.charAt(i))) {
							end = i;
							break;
						}
					}
					html += token.substring(0, end);
					html += "</b></i></u></font>";
					html += token.substring(end, token.length());
				} else {
					final String extendedNumberPrefix = findPrefix(token, extendedNumberPrefixes);
					if (extendedNumberPrefix != null) {
						html += toHtmlAttributes(wordsStyles.get("NUMBERS"));
						// Digits and extra characters after the prefix are styled: with prefix
						// "0x" and extras "abcdef", "0x1fz" styles "0x1f" and leaves "z".
						int end = extendedNumberPrefix.length();
						while (end < token.length()
								&& (Character.isDigit(token.charAt(end)) || extraNumberCharacters.indexOf(token.charAt(end)) >= 0)) {
							end++;
						}
						html += token.substring(0, end);
						html += "</b></i></u></font>";
						html += token.substring(end, token.length());
					} else {
						// DELIMITERS
						boolean delimitersFound = false;
						for (int i = 0; i < delimiters.length; i += 3) {
							if (!delimiters[i].isEmpty() && token.startsWith(delimiters[i])) {
								// each delimiter group has three entries:
								// 0:Open
								// 1:Escape
								// 2:Close
								final WordsStyle style = wordsStyles.get("DELIMITERS" + (i / 3 + 1));
								delimitersFound = true;
								html += toHtmlAttributes(style);
								html += token;
								html += "</b></i></u></font>";
								break;
							}
						}
						if (!delimitersFound) {
							html += token;
						}
					}
				}
			}
		}
		return html;
	}

	// ----------------------------auxiliary methods-------------------------------------

	private static String toHtmlAttributes(final WordsStyle wordsStyle) {
		// The font tag is left open; callers close it with the shared closing sequence.
		if (wordsStyle == null) {
			return null;
		}
		String html = "<font color=\"" + wordsStyle.getFgColor() + "\">";
		if ((wordsStyle.getFontStyle() & 1) != 0) {
			html += "<b>";
		}
		if ((wordsStyle.getFontStyle() & 2) != 0) {
			html += "<i>";
		}
		if ((wordsStyle.getFontStyle() & 4) != 0) {
			html += "<u>";
		}
		return html;
	}

	/**
	 * @return the styleSheet
	 */
	private StyleSheet getStyleSheet() {
		// Created on first use, which happens in the constructor when the default colors are
		// converted.
		if (styleSheet == null) {
			styleSheet = new StyleSheet();
		}
		return styleSheet;
	}

	private Color toColor(String string) {
		// The color string is parsed by Swing's CSS StyleSheet, which accepts both names and hex
		// forms.
		return getStyleSheet().stringToColor(string);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see highlighting.Highlighter#getForeground()
	 */
	public Color getForeground() {
		return foreground;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see highlighting.Highlighter#getBackground()
	 */
	public Color getBackground() {
		return background;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see highlighting.Highlighter#getSelectionForeground()
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see highlighting.Highlighter#getSelectionBackground()
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	/**
	 * Same as the normal text foreground; only the current line's background differs.
	 */
	public Color getCurrentLineForeground() {
		return currentLineForeground;
	}

	public Color getCurrentLineBackground() {
		return currentLineBackground;
	}

}
