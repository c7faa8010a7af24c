/*
 * Turns a line of source text into HTML with colored font tags, driven by a color scheme file of
 * "Key: value" lines. The constructor reads the file once into highlightMap, then derives keyword
 * colors, character classes for numbers and identifiers, string delimiters and the editor colors
 * from it. highlight splits off a trailing line comment, breaks the rest into tokens at delimiter
 * characters, styles each token and delimiter through highlightToken and highlightSymbol, and
 * caches the markup per input. Every styled span is built by style and parseAttributes, which
 * convert scheme color values through colorAttributeToHTML.
 */
package highlighting;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.text.html.StyleSheet;

public class ConTEXTHighlighter implements Highlighter {

	/**
	 * Raw scheme entries, key to value, as read from the file; highlight treats a null or empty
	 * map as nothing to color.
	 */
	private HashMap<String, String> highlightMap; 
	/**
	 * Each keyword maps to its color attribute string; lookups use the trimmed, lowercased token.
	 */
	private HashMap<String, String> keyWords;
	private HashSet<Character> numConstBegChars;
	private HashSet<Character> numConstChars;
	private HashSet<Character> identifierBegChars;
	private HashSet<Character> identifierChars;
	private final String[] stringBegChars;
	private final String[] stringEndChars;
	private final char escapeChar;
	private StyleSheet styleSheet;
	/**
	 * Markup for each comment-free input text; entries are never removed, so there is one for
	 * every distinct text highlighted.
	 */
	private HashMap<String, String> cache = new HashMap<String, String>();
	private final Color foreground;
	private final Color background;
	private final Color currentLineForeground;
	private final Color currentLineBackground;
	private final Color selectionForeground;
	private final Color selectionBackground;
	
	
	/**
	 * Precondition: the file must define EscapeChar and SpaceCol, since both are read without a
	 * null check. Lines starting with "//" are skipped, and a line is kept only if splitting on
	 * ":" yields exactly two parts, so values containing a colon are dropped. A missing file
	 * surfaces as FileNotFoundException; other read errors are printed and construction goes on
	 * with what was read.
	 */
	private ConTEXTHighlighter(File file) throws FileNotFoundException
	{

		final HashMap<String, String> highlightMap = new HashMap<String, String>();
		// Empty defaults let the split calls further down still run when the scheme omits these
		// keys.
		highlightMap.put("SelectionCol", "");
		highlightMap.put("CurrentLineCol", "");
		
		try 
		{
			final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String strLine = br.readLine();
			
			while (strLine != null)   {
			  try 
			  {
				if (!strLine.startsWith("//"))
				{
					final String[] keyVal = strLine.split(":");
					
					if (keyVal.length == 2)
						highlightMap.put(keyVal[0].trim(), keyVal[1].trim());
				}
			  }
			  catch (final Exception e)
			  {
				  e.printStackTrace();
			  }
			  strLine = br.readLine();
			}
			
			br.close();
			
			this.highlightMap = highlightMap;
			
			keyWords = new HashMap<String, String>();
			// Group n is read from KeyWordsn and colored with KeywordnCol; i runs one ahead, so
			// the first pass pairs KeyWords1 with Keyword1Col, and the loop stops at the first
			// missing group number.
			int i = 2;
			String keywordsLine = highlightMap.get("KeyWords1");
			
			while (keywordsLine != null)
			{
				for (final String keyword: keywordsLine.split(" "))
				{
					keyWords.put(keyword, highlightMap.get("Keyword" + (i - 1) + "Col"));
				}
				
				keywordsLine = highlightMap.get("KeyWords" + i);
				i++;
			}
			
			numConstBegChars = parseCharacters(highlightMap.get("NumConstBegChars"));
			numConstChars = parseCharacters(highlightMap.get("NumConstChars"));
			identifierBegChars = parseCharacters(highlightMap.get("IdentifierBegChars"));
			identifierChars = parseCharacters(highlightMap.get("IdentifierChars"));
		}
		catch (final IOException e)
		{
			if (e instanceof FileNotFoundException)
				throw (FileNotFoundException) e;
			
			e.printStackTrace();
		}
		
		final String stringBegChars = highlightMap.get("StringBegChar");
		// Space-separated delimiter lists, empty when absent; an empty end list turns off string
		// scanning in highlight.
		this.stringBegChars = stringBegChars != null ? stringBegChars.split(" ") : new String[0];
		final String stringEndChars = highlightMap.get("StringEndChar");
		this.stringEndChars = stringEndChars != null ? stringEndChars.split(" ") : new String[0];
	    this.escapeChar = highlightMap.get("EscapeChar").charAt(0);

		final String foreground = highlightMap.get("SpaceCol");
		// The first value is the foreground, an optional second one the background.
		final String[] colors = foreground.split(" ");
		this.foreground = colors.length >= 1 ? getStyleSheet().stringToColor(colorAttributeToHTML(colors[0])) : null;
	    this.background = colors.length > 1 ? getStyleSheet().stringToColor(colorAttributeToHTML(colors[1])) : null;

		final String selectionColors = highlightMap.get("SelectionCol");
		final String[] selectionRGBColors = selectionColors.split(" ");
		// An empty first value, such as the "" default, leaves the color null.
		this.selectionForeground = selectionRGBColors.length >= 1 && !selectionRGBColors[0].isEmpty() ? getStyleSheet().stringToColor(colorAttributeToHTML(selectionRGBColors[0])) : null;
		this.selectionBackground = selectionRGBColors.length > 1 ? getStyleSheet().stringToColor(colorAttributeToHTML(selectionRGBColors[1])) : null;

		final String currentlineColors = highlightMap.get("CurrentLineCol");
		final String[] currentLineRGBColors = currentlineColors.split(" ");
		this.currentLineForeground = currentLineRGBColors.length >= 1 && !currentLineRGBColors[0].isEmpty() ? getStyleSheet().stringToColor(colorAttributeToHTML(currentLineRGBColors[0])) : null;
		this.currentLineBackground = currentLineRGBColors.length > 1 ? getStyleSheet().stringToColor(colorAttributeToHTML(currentLineRGBColors[1])) : null;
	}

	/**
	 * Only way to build an instance; it reads and parses the whole scheme file on each call.
	 */
	public static Highlighter loadFromFile(File file) throws FileNotFoundException
	{
		return new ConTEXTHighlighter(file);
	}

	@Override
	public String highlight(String s) 
	{
		if (this.highlightMap == null || this.highlightMap.isEmpty() || s == null || s.isEmpty())
			return s;

		String sLineComment = "";
		
		final String lineComment = highlightMap.get("LineComment");
		
		if (lineComment != null)
		{
			final String[] lineComments = lineComment.split(" ");
			
			// Tracks the earliest position among all listed markers, and stays -1 until one is
			// found.
			int lineCommentIndex = -1;
			
			for (final String lc: lineComments)
			{
				final int index = s.indexOf(lc);
				
				if (index >= 0 && (lineCommentIndex < 0 || index < lineCommentIndex))
					lineCommentIndex = index;
			}
			
			if (lineCommentIndex >= 0)
			{
				// The comment tail escapes "<" but then restores font tags, so such markup already
				// in the text survives; each tab becomes four non-breaking spaces and each space
				// one.
				sLineComment
				+= style(highlightMap.get("CommentCol"), s.substring(lineCommentIndex)
     				.replace("<", "&lt;").replace("&lt;font ", "<font ").replace("&lt;/font>", "</font>")
					.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
					.replace(" ", "&nbsp;"));
				
				// Only the code before the marker is tokenized and cached.
				s = s.substring(0, lineCommentIndex);
			}
		}
		
		String cachedValue = cache.get(s);
		
		if (cachedValue == null)
		{
			cachedValue = "";
			// Escaping first means scanning sees "&lt;" instead of "<"; since '&' is itself a
			// delimiter, the check below keeps "&lt;" whole as one symbol.
			final String sMEsc = s.replace("<", "&lt;");
			String r = sMEsc;
			
			while (!r.isEmpty())
			{
				// a missing character maps to 0xFFFF, so it never wins the minimum
				int sInd = 0xFFFF;
				
				sInd = Math.min(sInd, r.indexOf(' ') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf((char) 9) & 0xFFFF); //tab
				sInd = Math.min(sInd, r.indexOf(',') & 0xFFFF);
				
				// Only the first character of each string opener acts as a delimiter.
				for (final String cs: stringBegChars)
					sInd = Math.min(sInd, r.indexOf(cs.charAt(0)) & 0xFFFF);
				
				sInd = Math.min(sInd, r.indexOf('(') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf(')') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('[') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf(']') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('+') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('-') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('*') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('/') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('=') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('!') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('&') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('|') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('~') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('#') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('@') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf(':') & 0xFFFF);
				sInd = Math.min(sInd, r.indexOf('>') & 0xFFFF);
				
				String sym = "";
				
				// No delimiter left, so the rest of r becomes the final token with no symbol.
				if (sInd >= r.length())
				{
					sInd = r.length();
				}
				else if (r.startsWith("&lt;", sInd))
				{
					sym = "&lt;";
				}
				else
				{
					sym = r.substring(sInd, sInd + 1);
				}
				
				// Example: r = "a\"b" x with quote as begin and end and backslash as escape. sInd
				// is 0 and sym is the quote; the end search finds 3, sees the escape at 2,
				// searches again and finds 5, so sInd is 6 and the token "a\"b" goes to
				// highlightToken as one string.
				if (stringEndChars.length > 0)
				{
					for (final String cs: stringBegChars)
					{
						if (sym.equals(cs))
						{
							sInd = r.length();
							
							// With several end characters, the last one in the list that is found
							// decides where the string ends.
							for (final String cs2: stringEndChars)
							{
								int sInd2 = r.indexOf(cs2, 1);
								
								if (sInd2 > 0)
								{
									// Skips end characters preceded by escapeChar; if none
									// remains, sInd stays at r.length and the string runs to the
									// end of the line.
									while (sInd2 > 0 && r.charAt(sInd2 - 1) == escapeChar)
										sInd2 = r.indexOf(cs2, sInd2 + 1);
									
									if (sInd2 >= 0)
										sInd = sInd2 + 1;
								}
							}
							
							sym = "";
						}
					}
				}
				
				final String token = r.substring(0, sInd);
				cachedValue += highlightToken(token);
				
				cachedValue += highlightSymbol(sym);
				// Advances past the token and its symbol; sym is empty after a string, so only the
				// token is consumed.
				sInd += sym.length();
				
				if (sInd < r.length())
					r = r.substring(sInd);
				else
					r = "";
			}
			
			cache.put(s, cachedValue);
		}
		
		// The comment is appended after caching, so the cache holds only code markup.
		cachedValue += sLineComment;
		
		if (cachedValue.isEmpty())
			return "";
		
		return "<html><body style=\"white-space:nowrap\">" + cachedValue + "</body></html>";
	}
	
	@Override
	public Color getForeground() 
	{
		return foreground;
	}

	@Override
	public Color getBackground() 
	{
		return background;
	}
	
	@Override
	public Color getSelectionForeground() 
	{
		return selectionForeground;
	}

	@Override
	public Color getSelectionBackground() 
	{
		return selectionBackground;
	}
	
	@Override
	public Color getCurrentLineForeground() 
	{
		return currentLineForeground;
	}

	@Override
	public Color getCurrentLineBackground() 
	{
		return currentLineBackground;
	}

	/**
	 * Created on first use and reused for every color conversion.
	 */
	private StyleSheet getStyleSheet()
	{
		if (styleSheet == null)
			styleSheet = new StyleSheet();
		
		return styleSheet;
	}
	
	private String highlightSymbol(final String symbol)
	{
		// Spaces and tabs stay visible as non-breaking spaces instead of being colored.
		if (symbol.trim().isEmpty())
			return symbol
				.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
				.replace(" ", "&nbsp;");

		return style(highlightMap.get("SymbolCol"), symbol);
	}
	
	/**
	 * Keywords take precedence over numbers, numbers over identifiers, and identifiers over
	 * strings; any other token passes through unstyled.
	 */
	private String highlightToken(final String token) 
	{
		String r = "";
		
		if (token.isEmpty())
			return r;
		
		final String tokenCol = keyWords.get(token.trim().toLowerCase());
		
		if (tokenCol != null)
		{
			r += style(tokenCol, token);
		}
		else
		{
			// Only the leading run is colored: with digits in both number sets, "12px" yields
			// NumberCol around "12" followed by plain "px".
			if (numConstBegChars.contains(token.charAt(0)))
			{
				int ind = 1;
				
				while (ind < token.length() && numConstChars.contains(token.charAt(ind)))
					ind++;
				
				r += style(highlightMap.get("NumberCol"), token.substring(0, ind));
				r += token.substring(ind, token.length());
			}
			else if (identifierBegChars.contains(token.charAt(0)))
			{
				int ind = 1;
				
				while (ind < token.length() && identifierChars.contains(token.charAt(ind)))
					ind++;
				
				r += style(highlightMap.get("IdentifierCol"), token.substring(0, ind));
				r += token.substring(ind, token.length());
			}
			else
			{
				// Reached by whole string tokens cut out in highlight, which are styled entirely
				// as StringCol.
				for (final String cs: stringBegChars)
				{
					if (token.startsWith(cs))
					{
						return style(highlightMap.get("StringCol"), token);
					}
				}
				
				r += token;
			}
		}

		return r;
	}

	/**
	 * Values starting with "$" are parsed as hex and have their lowest and third bytes swapped:
	 * "$0000FF" gives 0xFF, red becomes 0xFF0000, and the result is "00FF0000"; unparseable hex
	 * gives "00000000". Any other value loses its first two characters.
	 */
	private static String colorAttributeToHTML(final String color)
	{
		if (color.startsWith("$"))
		{
			int currentColor = 0;
			
			try
			{
				currentColor = Integer.parseInt(color.substring(1), 16);
				int blue = (currentColor & 0xFF0000) >> 16;
				int green = (currentColor & 0xFF00);
				int red = (currentColor & 0xFF) << 16;
				currentColor = (currentColor & ~0xFF00FF) | red | green | blue;
			}
			catch (final NumberFormatException e) {}
			
	        return String.format("%08X", currentColor);
		}

		return color.substring(2);
	}

	/**
	 * Wraps text in the style parsed from attributes. Every style opener is closed with the same
	 * fixed tag sequence, so the closing covers whichever of b, i and u parseAttributes opened.
	 * Without attributes the text is returned unstyled.
	 */
	private static String style(final String attributes, final String text)
	{
		final String opening = parseAttributes(attributes);
		
		return opening == null ? text : opening + text + "</b></i></u></font>";
	}

	private static String parseAttributes(final String attributes)
	{
		if (attributes == null)
			return null;
		
		// split always returns at least one element, so a non-null string always yields an opener,
		// possibly an empty one.
		final String[] highlightAttributes = attributes.split(" ");
		
		if (highlightAttributes.length >= 1)
		{
			final String colorCode = colorAttributeToHTML(highlightAttributes[0]);
			
			String r = "";
			
			// No font tag is opened when the converted color is WindowText.
			if (!"WindowText".equals(colorCode))
				r = "<font color=\"" + colorCode + "\">";
			
			// The third value lists style letters, and each becomes a tag: "BI" gives "<b><i>".
			if (highlightAttributes.length >= 3)
			{
				final String styleAttributes = highlightAttributes[2];
				
				for (int c = 0; c < styleAttributes.length(); c++)
					r += "<" + Character.toLowerCase(styleAttributes.charAt(c)) + ">";
			}

			return r;
		}
		
		return null;
	}

	/**
	 * Entries are space-separated; one containing ".." is an inclusive range from its first to its
	 * fourth character, so "0..9" adds all ten digits, while any other entry adds only its first
	 * character. A null list gives an empty set.
	 */
	private static HashSet<Character> parseCharacters(final String chars)
	{
		final HashSet<Character> characters = new HashSet<Character>();
		
		if (chars == null)
			return characters;
		
		for (final String s: chars.split(" "))
		{
			if (s.contains(".."))
			{
				for (char c = s.charAt(0); c <= s.charAt(3); c++)
					characters.add(c);
			}
			else
			{
				characters.add(s.charAt(0));
			}
		}
		
		return characters;
	}
}
