/*
 * Checks how NotepadPlusPlusHighlighter loads a Notepad++ user-language XML file and how the
 * loaded highlighter styles code. Each test writes its XML into the JUnit temporary directory,
 * loads it with loadFromFile, and then checks either the highlighted string or the exception that
 * was thrown. The load helper always adds two styles, DEFAULT and LINE COMMENTS. LINE COMMENTS
 * uses fgColor 008000, so a test can find out whether text was styled as a comment by searching
 * the output for that color.
 */
package highlighting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class NotepadPlusPlusHighlighterTest {
	@TempDir
	Path dir;

	/**
	 * Only the KeywordLists content varies between tests. When it is an empty string, the file has
	 * no Keywords element at all, which is the case highlightsWithoutKeywords covers.
	 */
	private Highlighter load(String keywords) throws Exception {
		File file = dir.resolve("z80.xml").toFile();
		Files.write(file.toPath(), Arrays.asList(
				"<NotepadPlus><UserLang name=\"z80\"><KeywordLists>" + keywords + "</KeywordLists><Styles>",
				"<WordsStyle name=\"DEFAULT\" fgColor=\"000000\" bgColor=\"FFFFFF\" fontName=\"\" fontStyle=\"0\" nesting=\"0\" />",
				"<WordsStyle name=\"LINE COMMENTS\" fgColor=\"008000\" bgColor=\"FFFFFF\" fontName=\"\" fontStyle=\"0\" nesting=\"0\" />",
				"</Styles></UserLang></NotepadPlus>"));
		return NotepadPlusPlusHighlighter.loadFromFile(file);
	}

	@Test
	void highlightsWithoutKeywords() throws Exception {
		assertTrue(load("").highlight("ld a, b").contains("ld"));
	}

	@Test
	void passesTheParseErrorOfAFileWithAnotherRootElementToTheCaller() throws Exception {
		File file = dir.resolve("other.xml").toFile();
		Files.write(file.toPath(), Arrays.asList("<Styles><WordsStyle name=\"DEFAULT\" /></Styles>"));
		// The root element here is Styles, not NotepadPlus. Loading must still fail as
		// FileNotFoundException, and its cause must be the SAXException from parsing.
		FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> NotepadPlusPlusHighlighter.loadFromFile(file));
		assertTrue(e.getCause() instanceof SAXException);
	}

	@Test
	void leavesCodeUncommentedWhenOnlyBlockCommentsAreDefined() throws Exception {
		Highlighter highlighter = load("<Keywords name=\"Comments\">\n00 01 02/* 03 04*/</Keywords>");
		assertFalse(highlighter.highlight("ld a, b").contains("008000"));
	}
}
