/*
 * Starts the styled-text editor through main after deleting saved settings, then acts like a user
 * with the EditorTestSupport helpers: typing key events, clicking buttons and menu items and
 * answering dialogs. Results are checked on the document text and on the image files the editor
 * saves, which are read back pixel by pixel. tearDown closes the frame without ending the JVM.
 */
package slime.dqfont.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static slime.dqfont.editor.EditorTestSupport.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * フォントエディタを{@code main}で起動し、ユーザと同じ操作で動作を確かめます。
 */
public class DragonQuestFontEditorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DragonQuestFontEditor editor;

	private JTextPane textPane;

	@Before
	public void setUp() throws Exception {
		clearSettings();
		editor = startEditor(DragonQuestFontEditor.class, () -> DragonQuestFontEditor.main(new String[0]));
		textPane = find(editor, JTextPane.class, 0);
	}

	@After
	public void tearDown() throws Exception {
		close(editor);
	}

	@Test
	public void typingAndSetTextKeepConvertAndDropCharacters() throws Exception {
		// あ stays, 1 widens to １, and a, the tab and 漢 are dropped; Enter gives a newline and ?
		// widens to ？.
		type(textPane, "あ1a\t漢\n?");
		assertEquals("あ１\n？", editor.getText());
		onEdt(() -> {
			editor.setText("x\"う\\");
			button(editor, "■").doClick();
			return null;
		});
		assertEquals("”う￥■", editor.getText());
	}

	@Test
	public void undoTakesBackTheLastChange() throws Exception {
		type(textPane, "あい");
		// Each typed character is its own edit, so one undo removes only い; Ctrl+Y is then
		// expected to redo it.
		click(editor, "元に戻す(U)");
		assertEquals("あ", editor.getText());
		press(textPane, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
		assertEquals("あい", editor.getText());
	}

	@Test
	public void editMenuUsesThePanesOwnCutPasteAndDelete() throws Exception {
		type(textPane, "あい");
		onEdt(() -> textPane.requestFocusInWindow());
		// Waits up to 100 × 50 ms, about 5 seconds, for the pane to own focus before the edit menu
		// is driven.
		for (int i = 0; i < 100 && !onEdt(textPane::isFocusOwner); i++) {
			Thread.sleep(50);
		}
		for (String item : new String[] {"すべて選択(A)", "切り取り(T)", "貼り付け(P)", "貼り付け(P)"}) {
			click(editor, item);
		}
		assertEquals("あいあい", editor.getText());
		onEdt(() -> {
			textPane.select(0, 1);
			button(editor, "削除(D)").doClick();
			return null;
		});
		assertEquals("いあい", editor.getText());
	}

	@Test
	public void savedImagesCarryTheSelectionsColourAndTransparency() throws Exception {
		// Two squares sit on the first line and one on the second. Offsets 1..2 therefore select
		// the second square and 3..4 the lower one, and the image is two 8×8 cells each way.
		type(textPane, "■■\n■");
		onEdt(() -> {
			textPane.select(1, 2);
			return null;
		});
		clickLater(button(editor, "文字色変更"));
		chooseColor("文字色変更（選択範囲）", Color.RED);
		onEdt(() -> {
			textPane.select(3, 4);
			button(editor, "背景色を透明にする(A)").doClick();
			textPane.select(0, 1);
			return null;
		});
		assertFalse(button(editor, "背景色を透明にする(A)").isSelected());

		BufferedImage png = saveImage(editor, folder.getRoot(), "PNG ファイル", "png");
		assertEquals(16, png.getWidth());
		assertEquals(16, png.getHeight());
		// The cell at (8, 0) got the red from the selection, and the cell at (0, 8) has a
		// transparent background, which assertCell compares as 0.
		assertCell(png, 0, 0, 0xFFFFFFFF, 0xFF000000);
		assertCell(png, 8, 0, 0xFFFF0000, 0xFF000000);
		assertCell(png, 0, 8, 0xFFFFFFFF, 0);

		BufferedImage jpeg = saveImage(editor, folder.getRoot(), "JPEG ファイル", "jpg");
		assertEquals(16, jpeg.getWidth());
		// The JPEG keeps the same size but has no alpha.
		assertFalse(jpeg.getColorModel().hasAlpha());
	}

	@Test
	public void wholeTextTransparencyGivesAlphaZero() throws Exception {
		type(textPane, "■");
		click(editor, "文字色を透明にする(O)");
		assertCell(saveImage(editor, folder.getRoot(), "PNG ファイル", "png"), 0, 0, 0, 0xFF000000);
	}

	@Test
	public void saveImageReportsAFormatWithNoWriter() throws Exception {
		type(textPane, "■");
		File file = new File(folder.getRoot(), "a.bmp");
		assertFalse(ImageManager.saveImage(textPane.getStyledDocument(), file, "BMP", Color.WHITE, Color.BLACK));
		assertFalse(file.exists());
	}

	@Test
	public void newlineOnlyTextMakesNoImageAndShowsTheContentsError() throws Exception {
		type(textPane, "\n\n");
		// A document holding only newlines yields no image from either overload, and both image
		// buttons report this in a dialog titled 書き込み内容エラー.
		assertNull(ImageManager.createImage(textPane.getStyledDocument(), ImageManager.FORMAT_PNG, Color.WHITE, Color.BLACK));
		assertNull(ImageManager.createImage(textPane.getStyledDocument(), ImageManager.FORMAT_JPEG, Color.WHITE, Color.BLACK, 2.0, 2.0));
		for (String item : new String[] {"画像作成", "画像プレビュー"}) {
			clickLater(button(editor, item));
			closeErrorDialog("書き込み内容エラー");
		}
	}

	/** 8×8のセルが、文字色の点と背景色の点の両方を含み、それ以外の色を含まないかを確かめます。 */
	private static void assertCell(BufferedImage image, int left, int top, int foreground, int background) {
		int foregroundCount = 0;
		int backgroundCount = 0;
		for (int y = top; y < top + 8; y++) {
			for (int x = left; x < left + 8; x++) {
				int pixel = image.getRGB(x, y);
				pixel = pixel >>> 24 == 0 ? 0 : pixel;
				if (pixel == foreground) {
					foregroundCount++;
				} else {
					assertEquals(Integer.toHexString(background), Integer.toHexString(pixel));
					backgroundCount++;
				}
			}
		}
		assertTrue(foregroundCount > 0 && backgroundCount > 0);
	}
}
