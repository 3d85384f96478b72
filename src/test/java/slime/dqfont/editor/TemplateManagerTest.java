/*
 * Checks TemplateManager: readTemplate keeps the font's characters and newlines, widens half-width
 * ones and drops the rest, and writeTemplate refuses empty text without creating a file.
 */
package slime.dqfont.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readTemplateKeepsConvertsAndDropsCharacters() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), "あア ｱ1a\r\n\"'\\~漢\t９\n".getBytes(StandardCharsets.UTF_8));
		// The space widens to a full-width space, 1 to １, and the quote, apostrophe and backslash
		// to ”’￥. ｱ, a, ~, 漢 and the tab are dropped, \r\n reads as \n, and the trailing newline
		// is dropped.
		assertEquals("あア　１\n”’￥９", TemplateManager.readTemplate(file));
	}

	@Test
	public void readTemplateKeepsTheFontsRangesOnly() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), "ぁんゔァヶヷ０９！＿Ｓｓ".getBytes(StandardCharsets.UTF_8));
		// ゔ, ヷ, ＿ and ｓ fall outside the kept ranges.
		assertEquals("ぁんァヶ０９！Ｓ", TemplateManager.readTemplate(file));
	}

	@Test
	public void writtenTemplateReadsBackAndEmptyTextWritesNothing() throws Exception {
		File file = new File(folder.getRoot(), "t.txt");
		assertTrue(TemplateManager.writeTemplate(file, "あい\n\nう"));
		assertEquals("あい\n\nう", TemplateManager.readTemplate(file));

		File empty = new File(folder.getRoot(), "empty.txt");
		assertFalse(TemplateManager.writeTemplate(empty, ""));
		assertFalse(empty.exists());
	}
}
