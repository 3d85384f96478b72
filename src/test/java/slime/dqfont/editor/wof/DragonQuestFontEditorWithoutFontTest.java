/*
 * Starts the variant editor whose edit space is an ImageComponent, after clearing settings, and
 * drives it with the EditorTestSupport helpers as a user would. Tests check the text, the
 * selection, menu item states, dialogs, the settings kept across a restart and the pixels of saved
 * images. assertGlyph rebuilds each expected 8×8 cell from the character's index in CHARACTERS, so
 * a wrong character or colour shows up as a pixel mismatch.
 */
package slime.dqfont.editor.wof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static slime.dqfont.editor.EditorTestSupport.*;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import slime.dqfont.editor.DragonQuestFont;
import slime.dqfont.editor.ImageManager;

/**
 * WOFエディタを{@code main}で起動し、ユーザと同じ操作で動作を確かめます。
 * <p>
 * テスト用のフォント画像では、文字の各セルの1行目に{@link DragonQuestFont#CHARACTERS}での順番がビットで、
 * 2～8行目の左半分に文字のドットが描かれています。
 * </p>
 */
public class DragonQuestFontEditorWithoutFontTest {

	/**
	 * Opaque ARGB values, in the form BufferedImage.getRGB returns.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DragonQuestFontEditorWithoutFont editor;

	private ImageComponent editSpace;

	@Before
	public void setUp() throws Exception {
		clearSettings();
		editor = startEditor(DragonQuestFontEditorWithoutFont.class,
				() -> DragonQuestFontEditorWithoutFont.main(new String[0]));
		editSpace = find(editor, ImageComponent.class, 0);
	}

	@After
	public void tearDown() throws Exception {
		close(editor);
	}

	@Test
	public void typingKeepsDefinedConvertsHalfWidthAndDropsTheRest() throws Exception {
		// Half-width digits, the space, !, the quotes and the backslash widen, while a, 漢 and the
		// tab are dropped.
		type(editSpace, "あア1 a!\"'\\漢\t\n２");
		assertEquals("あア１　！”’￥\n２", editSpace.getText());
	}

	@Test
	public void startWithoutTheFontImageSaysWhy() throws Exception {
		// A loader with no parent over the classes location loads a fresh copy of the editor that
		// cannot find the font image. System.err is captured in UTF-8 and restored in finally, so
		// the message naming the file can be checked.
		URL classes = DragonQuestFontEditorWithoutFont.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] {classes}, null) {
			@Override
			public URL getResource(String name) {
				return name.endsWith("DragonQuestFontImage.png") ? null : super.getResource(name);
			}
		};
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(message, true, "UTF-8"));
		try {
			loader.loadClass(DragonQuestFontEditorWithoutFont.class.getName())
					.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(message.toString("UTF-8").contains("DragonQuestFontImage.png"));
	}

	@Test
	public void symbolButtonInsertsItsCharacter() throws Exception {
		type(editSpace, "あ");
		click(editor, "■");
		assertEquals("あ■", editSpace.getText());
	}

	@Test
	public void editMenuCutsPastesUndoesRedoesAndDeletes() throws Exception {
		type(editSpace, "あい");
		click(editor, "すべて選択(A)");
		click(editor, "切り取り(T)");
		assertEquals("", editSpace.getText());
		click(editor, "貼り付け(P)");
		assertEquals("あい", editSpace.getText());
		click(editor, "元に戻す(U)");
		assertEquals("", editSpace.getText());
		click(editor, "やり直す(R)");
		assertEquals("あい", editSpace.getText());
		click(editor, "すべて選択(A)");
		click(editor, "削除(D)");
		assertEquals("", editSpace.getText());
	}

	@Test
	public void pasteConvertsAndDropsCharacters() throws Exception {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("ab1\nか漢"), null);
		// Ctrl+V pastes "ab1\nか漢" as "１\nか", and a single Ctrl+Z takes the whole paste back.
		press(editSpace, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		assertEquals("１\nか", editSpace.getText());
		press(editSpace, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		assertEquals("", editSpace.getText());
	}

	@Test
	public void rightClickMenuSelectsAll() throws Exception {
		type(editSpace, "あい");
		onEdt(() -> {
			// A right-button release flagged as a popup trigger opens the context menu, which is
			// hidden again afterwards.
			editSpace.dispatchEvent(new MouseEvent(editSpace, MouseEvent.MOUSE_RELEASED, 0,
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			JPopupMenu popup = find(SwingUtilities.getWindowAncestor(editSpace), JPopupMenu.class, 0);
			button(popup, "すべて選択(A)").doClick();
			popup.setVisible(false);
			return null;
		});
		assertEquals("あい", editSpace.getSelectedText());
	}

	@Test
	public void caretAndSelectionKeysMoveAndSelect() throws Exception {
		type(editSpace, "あいう\nえお");
		// After typing, the caret is at the end of えお. Shift+Home selects that line, and Up moves
		// to the start of the first line.
		press(editSpace, KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("えお", editSpace.getSelectedText());
		press(editSpace, KeyEvent.VK_UP, 0);
		press(editSpace, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("あ", editSpace.getSelectedText());
		press(editSpace, KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
		press(editSpace, KeyEvent.VK_BACK_SPACE, 0);
		assertEquals("あいう\nえ", editSpace.getText());
		// 最後の行で下へ移ると、文字列の末尾に移る
		press(editSpace, KeyEvent.VK_LEFT, 0);
		press(editSpace, KeyEvent.VK_DOWN, 0);
		type(editSpace, "お");
		assertEquals("あいう\nえお", editSpace.getText());
	}

	@Test
	public void inputMethodInsertsOnlyTheCommittedText() throws Exception {
		for (String[] input : new String[][] {{"あいう", "1"}, {"いう", "2"}}) {
			onEdt(() -> {
				// The first event commits 1 character of あいう, leaving いう composed; the second
				// commits both, so only committed text, あいう, reaches the document.
				editSpace.dispatchEvent(new InputMethodEvent(editSpace, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
						new AttributedString(input[0]).getIterator(), Integer.parseInt(input[1]),
						TextHitInfo.leading(0), null));
				return null;
			});
		}
		assertEquals("あいう", editSpace.getText());
		// 変換中の文字列の位置は、キャレットから数える
		Rectangle caret = onEdt(() -> editSpace.getInputMethodRequests().getTextLocation(null));
		// With three characters before the caret, the expected x is the screen x plus 3 plus 3 ×
		// 16, and leading(1) lies one 16-pixel character further.
		assertEquals(editSpace.getLocationOnScreen().x + 3 + 3 * 16, caret.x);
		assertEquals(caret.x + 16, editSpace.getInputMethodRequests().getTextLocation(TextHitInfo.leading(1)).x);
	}

	@Test
	public void readTemplateFillsTheEditSpaceWithDefinedCharacters() throws Exception {
		File template = folder.newFile("t.txt");
		// Lines written with separators read back with one newline between them, after conversion.
		Files.write(template.toPath(), List.of("ab1あ", "漢う"), StandardCharsets.UTF_8);
		clickLater(button(editor, "テンプレート読込"));
		chooseFile("テンプレート読込", null, template);
		assertEquals("１あ\nう", editSpace.getText());
	}

	@Test
	public void writeTemplateAddsTheExtension() throws Exception {
		type(editSpace, "あい\nう");
		clickLater(button(editor, "テンプレート書込"));
		// The file is chosen without an extension and is written as t.txt.
		chooseFile("テンプレート書込", null, new File(folder.getRoot(), "t"));
		assertEquals(List.of("あい", "う"),
				Files.readAllLines(new File(folder.getRoot(), "t.txt").toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void emptyOrNewlineOnlyTextShowsTheContentsErrorAndWritesNothing() throws Exception {
		clickLater(button(editor, "テンプレート書込"));
		closeErrorDialog("書き込み内容エラー");
		// The first pass types nothing and the second types two newlines. Each image button must
		// show the contents error, and the final check proves that no file was written.
		for (String text : new String[] {"", "\n\n"}) {
			type(editSpace, text);
			clickLater(button(editor, "画像作成"));
			closeErrorDialog("書き込み内容エラー");
			clickLater(button(editor, "画像プレビュー"));
			closeErrorDialog("書き込み内容エラー");
		}
		assertNull(ImageManagerWithoutFont.createImage(editSpace, ImageManager.FORMAT_JPEG, Color.WHITE, Color.BLACK, 2.0, 2.0));
		assertNull(ImageManagerWithoutFont.createImage(editSpace, ImageManager.FORMAT_PNG, Color.WHITE, Color.BLACK, 8, 8));
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void createImageDrawsEachLetterWithTheSelectionsColourAndTransparency() throws Exception {
		// い sits at (8, 0) and takes red text. With its selection still active, the background
		// transparency applies to い alone, so あ and う keep white on black.
		type(editSpace, "あい\nう");
		selectSecondCharacter();
		clickLater(button(editor, "文字色変更"));
		chooseColor("文字色変更（選択範囲）", Color.RED);
		click(editor, "背景色を透明にする(A)");

		BufferedImage png = saveImage(editor, folder.getRoot(), "PNG ファイル", "png");
		assertEquals(16, png.getWidth());
		assertEquals(16, png.getHeight());
		assertGlyph(png, 0, 0, 'あ', WHITE, BLACK);
		assertGlyph(png, 8, 0, 'い', RED, 0);
		assertGlyph(png, 0, 8, 'う', WHITE, BLACK);
		assertGlyph(saveImage(editor, folder.getRoot(), "GIF ファイル", "gif"), 8, 0, 'い', RED, 0);
		BufferedImage jpeg = saveImage(editor, folder.getRoot(), "JPEG ファイル", "jpg");
		// In the JPEG, (9, 4) lies in the dotted left half of い and (14, 4) in its right half,
		// whose transparent background comes out near black.
		assertNear(RED, jpeg.getRGB(9, 4));
		assertNear(BLACK, jpeg.getRGB(14, 4));
	}

	@Test
	public void createImageFailureShowsTheWriteError() throws Exception {
		type(editSpace, "あ");
		clickLater(button(editor, "画像作成"));
		chooseFile("画像作成", "PNG ファイル", new File(folder.getRoot(), "missing/a.png"));
		closeErrorDialog("ファイル書き込みエラー");
	}

	@Test
	public void saveImageReportsAFormatWithNoWriter() throws Exception {
		type(editSpace, "あ");
		File file = new File(folder.getRoot(), "a.bmp");
		assertFalse(ImageManagerWithoutFont.saveImage(editSpace, file, "BMP", Color.WHITE, Color.BLACK));
		assertFalse(file.exists());
	}

	@Test
	public void imageSizeIsRelativeOrAbsolute() throws Exception {
		type(editSpace, "あい\nう");
		clickLater(button(editor, "画像サイズ変更"));
		// 200 % by 50 % of the 16 × 16 image gives 32 × 8, while absolute values are used as
		// given.
		changeImageSize("相対指定", "200", "50");
		BufferedImage relative = saveImage(editor, folder.getRoot(), "PNG ファイル", "png");
		assertEquals(32, relative.getWidth());
		assertEquals(8, relative.getHeight());

		clickLater(button(editor, "画像サイズ変更"));
		changeImageSize("絶対指定", "10", "20");
		BufferedImage absolute = saveImage(editor, folder.getRoot(), "PNG ファイル", "png");
		assertEquals(10, absolute.getWidth());
		assertEquals(20, absolute.getHeight());
	}

	@Test
	public void invalidImageSizeShowsTheFormatErrorAndKeepsTheSize() throws Exception {
		type(editSpace, "あい\nう");
		// A non-number, zero and a negative each raise the format error while the size dialog
		// stays open, and the later save keeps width 16.
		for (String[] invalid : new String[][] {{"相対指定", "abc", "100"}, {"相対指定", "0", "100"}, {"絶対指定", "10", "-5"}}) {
			clickLater(button(editor, "画像サイズ変更"));
			Dialog dialog = changeImageSize(invalid[0], invalid[1], invalid[2]);
			closeErrorDialog("フォーマットエラー");
			assertTrue(dialog.isShowing());
			clickLater(button(dialog, "キャンセル"));
			flush();
		}
		assertEquals(16, saveImage(editor, folder.getRoot(), "PNG ファイル", "png").getWidth());
	}

	@Test
	public void previewFollowsTheSizeDialogBesideIt() throws Exception {
		type(editSpace, "あい\nう");
		clickLater(button(editor, "画像プレビュー"));
		Dialog preview = waitDialog("画像プレビュー");
		Dialog size = waitDialog("画像サイズ変更");
		JLabel view = find(preview, JLabel.class, 0);
		assertEquals(16, onEdt(() -> view.getIcon().getIconWidth()).intValue());
		onEdt(() -> {
			// Typing 300 into the relative width field resizes the preview icon to 48 at once,
			// without pressing 決定.
			button(size, "相対指定").doClick();
			find(size, javax.swing.JTextField.class, 0).setText("300");
			return null;
		});
		assertEquals(48, onEdt(() -> view.getIcon().getIconWidth()).intValue());
		closePreview(preview);
	}

	@Test
	public void previewBackgroundKeepsChangingBehindTransparentParts() throws Exception {
		type(editSpace, "あ");
		click(editor, "背景色を透明にする(A)");
		clickLater(button(editor, "画像プレビュー"));
		Dialog preview = waitDialog("画像プレビュー");
		JLabel view = find(preview, JLabel.class, 0);
		Color first = view.getBackground();
		// After 300 ms, the label's background must differ from the first reading.
		Thread.sleep(300);
		assertFalse(first.equals(view.getBackground()));
		closePreview(preview);
	}

	@Test
	public void wholeTextColoursAndTransparencyReachTheImage() throws Exception {
		type(editSpace, "あ");
		clickLater(button(editor, "背景色変更"));
		chooseColor("背景色変更", Color.BLUE);
		assertEquals(Color.BLUE, editSpace.getBackground());
		click(editor, "文字色を透明にする(O)");
		// The text has alpha 0 on the chosen blue background.
		assertGlyph(saveImage(editor, folder.getRoot(), "PNG ファイル", "png"), 0, 0, 'あ', 0, 0xFF0000FF);
	}

	@Test
	public void transparencyMenuFollowsTheSelection() throws Exception {
		type(editSpace, "あい\nう");
		selectSecondCharacter();
		AbstractButton menuItem = button(editor, "文字色を透明にする(O)");
		// Transparency is set on い only. Selecting あ clears the menu item, and reselecting い with
		// Right then Shift+Left sets it again.
		click(editor, "文字色を透明にする(O)");
		press(editSpace, KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);
		press(editSpace, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		assertFalse(menuItem.isSelected());
		press(editSpace, KeyEvent.VK_RIGHT, 0);
		press(editSpace, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertTrue(menuItem.isSelected());
	}

	@Test
	public void viewMenuHidesAndShowsThePanels() throws Exception {
		assertTrue(button(editor, "画像作成").isShowing());
		assertNull(find(editor, JCheckBox.class, 0));
		// Each click toggles a panel: the function buttons go, the transparency check boxes
		// appear, and the symbol buttons go and come back.
		click(editor, "機能ボタン(F)");
		click(editor, "透明指定(T)");
		click(editor, "記号ボタン(S)");
		assertNull(button(editor, "画像作成"));
		assertTrue(find(editor, JCheckBox.class, 0).isShowing());
		assertNull(button(editor, "■"));
		click(editor, "記号ボタン(S)");
		assertTrue(button(editor, "■").isShowing());
	}

	@Test
	public void settingsAreWrittenOnCloseAndUsedAtTheNextStart() throws Exception {
		// Text colour, window width, the last image filter and panel visibility are expected back
		// after close writes the settings. With the function buttons hidden, 画像作成(I) is reached
		// through the menu.
		type(editSpace, "あ");
		clickLater(button(editor, "文字色変更"));
		chooseColor("文字色変更", Color.GREEN);
		onEdt(() -> {
			editor.setSize(500, 400);
			return null;
		});
		saveImage(editor, folder.getRoot(), "JPEG ファイル", "jpg");
		click(editor, "機能ボタン(F)");
		click(editor, "透明指定(T)");
		close(editor);

		editor = startEditor(DragonQuestFontEditorWithoutFont.class,
				() -> DragonQuestFontEditorWithoutFont.main(new String[0]));
		editSpace = find(editor, ImageComponent.class, 0);
		assertEquals(Color.GREEN, editSpace.getForeground());
		assertEquals(500, editor.getWidth());
		assertNull(button(editor, "画像作成"));
		assertTrue(find(editor, JCheckBox.class, 0).isShowing());
		type(editSpace, "あ");
		clickLater(button(editor, "画像作成(I)"));
		Dialog chooser = waitDialog("画像作成");
		String filter = onEdt(() -> find(chooser, javax.swing.JFileChooser.class, 0).getFileFilter().getDescription());
		onEdt(() -> {
			find(chooser, javax.swing.JFileChooser.class, 0).cancelSelection();
			return null;
		});
		assertEquals("JPEG ファイル", filter);
	}

	/** 1行目の2文字目を選択します。 */
	private void selectSecondCharacter() throws Exception {
		// Ctrl+Home, Right, Shift+Right leaves offsets 1..2, the second character, selected.
		press(editSpace, KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);
		press(editSpace, KeyEvent.VK_RIGHT, 0);
		press(editSpace, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
	}

	private static void closePreview(Dialog preview) throws Exception {
		onEdt(() -> {
			// Dispatches WINDOW_CLOSING to the dialog itself, so its own close handling runs.
			preview.dispatchEvent(new java.awt.event.WindowEvent(preview, java.awt.event.WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	/** JPEGの画素が、指定された不透明色に近いかを確かめます。 */
	static void assertNear(int expected, int actual) {
		// Compares the blue, green, red and alpha bytes with a tolerance of 40; e.g. 0xFFE81010
		// passes for RED, since 255 − 232 = 23 and 16 ≤ 40.
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 40);
		}
	}

	/**
	 * テスト用フォント画像の文字が、指定された色で描かれているかを確かめます。
	 * アルファ値0の色はアルファ値だけを比べます。
	 */
	static void assertGlyph(BufferedImage image, int left, int top, char c, int foreground, int background) {
		// Row 0 has a dot at x where bit x of the index is set, and rows 1 to 7 have dots at x <
		// 4; e.g. index 5 puts row-0 dots at x 0 and 2. An expected colour of alpha 0 is compared
		// only against the pixel's alpha, which must be 0.
		int index = DragonQuestFont.CHARACTERS.indexOf(c);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				boolean dot = y == 0 ? (index >> x & 1) != 0 : x < 4;
				int expected = dot ? foreground : background;
				int actual = image.getRGB(left + x, top + y);
				String at = c + " (" + x + ", " + y + ")";
				assertEquals(at, Integer.toHexString(expected >>> 24 == 0 ? 0 : expected),
						Integer.toHexString(expected >>> 24 == 0 ? actual >>> 24 : actual));
			}
		}
	}
}
