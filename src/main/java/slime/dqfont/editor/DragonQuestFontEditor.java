/*
 * Edits text in a styled JTextPane for the frame the class extends. All inserted or replaced text
 * passes a DocumentFilter that keeps defined characters and newlines and widens half-width ones.
 * Document edits are recorded by an UndoManager, and per-selection colours and transparency are
 * stored as character attributes. Whole-text transparency lives in two boolean fields, which
 * getForegroundARGB and getBackgroundARGB fold into alpha 0 before the document and both colours
 * go to ImageManager. A caret listener reads the attributes back, so the transparency check boxes
 * and menu items follow the selection.
 */
package slime.dqfont.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

/**
 * インストールされたドラゴンクエストフォントインタクトで編集するエディタです。
 */
@SuppressWarnings("serial")
public class DragonQuestFontEditor extends DragonQuestFontEditorFrame {

	/** 編集スペース。 */
	private JTextPane textPane;

	/** 編集スペースの{@code UndoManager}。 */
	private UndoManager undoManager;

	/** 文字色が透明であるかどうか。 */
	private boolean isForegroundTransparent;

	/** 文字の背景色が透明であるかどうか。 */
	private boolean isBackgroundTransparent;

	/**
	 * {@code DragonQuestFontEditor}を生成し、表示します。
	 */
	public DragonQuestFontEditor() {
		super("ドラクエフォントエディタ");
		init();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * ドラゴンクエストフォントエディタを起動します。
	 *
	 * @param args 使用しません
	 */
	public static void main(String[] args) {
		new DragonQuestFontEditor();
	}

	@Override
	protected void createButtonSymbols() {
		// Each button's text is its one character and no action command is set, so
		// getActionCommand returns that text for the shared ListenerInsertCharacter to insert.
		char[] symbols = DragonQuestFont.SYMBOLS.toCharArray();
		buttonSymbols = new JButton[symbols.length];
		ActionListener listenerInsertCharacter = new ListenerInsertCharacter();
		for (int i = 0; i < symbols.length; i++) {
			buttonSymbols[i] = new JButton(Character.toString(symbols[i]));
			buttonSymbols[i].setFont(FONT_16);
			buttonSymbols[i].setForeground(Color.WHITE);
			buttonSymbols[i].setBackground(Color.BLACK);
			buttonSymbols[i].addActionListener(listenerInsertCharacter);
		}
	}

	@Override
	protected void createEditSpace() {
		// The caret is recoloured along with the text, so it stays as visible as the text itself.
		textPane = new JTextPane() {
			@Override
			public void setForeground(Color fg) {
				super.setForeground(fg);
				setCaretColor(fg);
			}
		};
		textPane.setFont(FONT_16);
		textPane.setForeground(settings.getSettingAsColor(UserSettings.EDIT_SPACE_FOREGROUND));
		textPane.setBackground(settings.getSettingAsColor(UserSettings.EDIT_SPACE_BACKGROUND));
		((AbstractDocument) textPane.getStyledDocument()).setDocumentFilter(new FilterDefinedCharacter());
		undoManager = new UndoManager();
		textPane.getStyledDocument().addUndoableEditListener(undoManager);
		// These bindings go into the pane's focused input map, so the key strokes work only while
		// the pane has focus.
		textPane.getInputMap().put(UNDO_KEY_STROKE, "undo");
		textPane.getActionMap().put("undo", new UndoAction());
		textPane.getInputMap().put(REDO_KEY_STROKE, "redo");
		textPane.getActionMap().put("redo", new RedoAction());
		textPane.addCaretListener(new ListenerCaret());
		editSpace = textPane;
	}

	/**
	 * Per-selection colours and transparency travel inside the document's attributes. Only the
	 * whole-text colours are passed separately, with transparency already turned into alpha 0.
	 */
	@Override
	protected boolean saveImage(File outputFile, String format) throws IOException {
		return ImageManager.saveImage(textPane.getStyledDocument(), outputFile, format,
				getForegroundARGB(), getBackgroundARGB());
	}

	@Override
	protected boolean saveImage(File outputFile, String format, double widthCoefficient, double heightCoefficient)
			throws IOException {
		return ImageManager.saveImage(textPane.getStyledDocument(), outputFile, format,
				getForegroundARGB(), getBackgroundARGB(), widthCoefficient, heightCoefficient);
	}

	@Override
	protected boolean saveImage(File outputFile, String format, int decidedWidth, int decidedHeight)
			throws IOException {
		return ImageManager.saveImage(textPane.getStyledDocument(), outputFile, format,
				getForegroundARGB(), getBackgroundARGB(), decidedWidth, decidedHeight);
	}

	@Override
	protected BufferedImage createImage(String format) {
		return ImageManager.createImage(textPane.getStyledDocument(), format,
				getForegroundARGB(), getBackgroundARGB());
	}

	@Override
	protected BufferedImage createImage(String format, double widthCoefficient, double heightCoefficient) {
		return ImageManager.createImage(textPane.getStyledDocument(), format,
				getForegroundARGB(), getBackgroundARGB(), widthCoefficient, heightCoefficient);
	}

	@Override
	protected BufferedImage createImage(String format, int decidedWidth, int decidedHeight) {
		return ImageManager.createImage(textPane.getStyledDocument(), format,
				getForegroundARGB(), getBackgroundARGB(), decidedWidth, decidedHeight);
	}

	@Override
	protected Dimension calculateImageSize() {
		return ImageManager.calculateImageSize(textPane.getStyledDocument());
	}

	@Override
	protected String getText() {
		StyledDocument document = textPane.getStyledDocument();
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException ble) { // 発生しない
			return null;
		}
	}

	@Override
	protected void setText(String txt) {
		// Passes through the filter like typing does; e.g. "x\"う\\" becomes "”う￥", because x is
		// dropped and the quote and backslash are widened.
		textPane.setText(txt);
	}

	@Override
	protected String getSelectedText() {
		return textPane.getSelectedText();
	}

	@Override
	protected void setForegroundPartially(Color c) {
		// The colour and a FOREGROUND_CHANGED flag of TRUE are applied together in one attribute
		// set.
		setCharacterAttributes(StyleConstants.Foreground, c, FOREGROUND_CHANGED, Boolean.TRUE);
	}

	@Override
	protected void setBackgroundPartially(Color c) {
		setCharacterAttributes(StyleConstants.Background, c, BACKGROUND_CHANGED, Boolean.TRUE);
	}

	@Override
	protected void setForegroundTransparent(boolean selected) {
		// Only the flag changes here. It reaches images through getForegroundARGB, and reaches the
		// check boxes through ListenerCaret when nothing is selected.
		isForegroundTransparent = selected;
	}

	@Override
	protected void setBackgroundTransparent(boolean selected) {
		isBackgroundTransparent = selected;
	}

	@Override
	protected void setForegroundTransparentPartially(boolean selected) {
		setCharacterAttributes(FOREGROUND_TRANSPARENT, selected);
	}

	@Override
	protected void setBackgroundTransparentPartially(boolean selected) {
		setCharacterAttributes(BACKGROUND_TRANSPARENT, selected);
	}

	@Override
	protected boolean containsTransparentStyle() {
		StyledDocument document = textPane.getStyledDocument();
		// An empty document skips both scans, which leaves only the two flags to decide.
		return isForegroundTransparent || isBackgroundTransparent
				|| isTransparent(FOREGROUND_TRANSPARENT, 0, document.getLength(), false)
				|| isTransparent(BACKGROUND_TRANSPARENT, 0, document.getLength(), false);
	}

	@Override
	protected boolean canUndo() {
		return undoManager.canUndo();
	}

	@Override
	protected boolean canRedo() {
		return undoManager.canRedo();
	}

	@Override
	protected Image createIcon() {
		// The ARGB image starts fully transparent, so only the cyan full-width W shows in the
		// icon; its baseline is at the ascent, which puts the glyph's top at y 0.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setFont(FONT_16);
		g.setColor(new Color(0, 255, 255));
		g.drawString("Ｗ", 0, g.getFontMetrics().getAscent());
		g.dispose();
		return image;
	}

	/**
	 * 文字色とアルファ値を返します。文字色が透明なら「アルファ値＝0」です。
	 */
	private Color getForegroundARGB() {
		Color c = textPane.getForeground();
		// Keeps the RGB and sets alpha 0; e.g. white with the flag set becomes (255, 255, 255, 0).
		return isForegroundTransparent ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 0) : c;
	}

	/**
	 * 文字の背景色とアルファ値を返します。背景色が透明なら「アルファ値＝0」です。
	 */
	private Color getBackgroundARGB() {
		Color c = textPane.getBackground();
		return isBackgroundTransparent ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 0) : c;
	}

	/**
	 * 範囲選択されている部分に、属性名と値の組を順に設定します。
	 */
	private void setCharacterAttributes(Object... namesAndValues) {
		// Arguments alternate name and value, so their count must be even. The false argument
		// merges the set with existing attributes, keeping earlier colours and transparency. With
		// no selection, JTextPane applies the set to its input attributes, so it affects the next
		// typed text instead of existing text.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			attributes.addAttribute(namesAndValues[i], namesAndValues[i + 1]);
		}
		textPane.setCharacterAttributes(attributes, false);
	}

	/**
	 * 範囲内の文字の、指定された透明化を調べます。
	 *
	 * @param all {@code true}ならすべての文字が、{@code false}ならいずれかの文字が透明化されているかを返す
	 */
	private boolean isTransparent(String name, int start, int end, boolean all) {
		StyledDocument document = textPane.getStyledDocument();
		// Stops at the first character that breaks the condition, and a missing attribute counts
		// as not transparent. E.g. with three characters and only the middle one transparent, all
		// true returns false at index 0 and all false returns true at index 1. An empty range
		// returns all.
		for (int i = start; i < end; i++) {
			boolean transparent = Boolean.TRUE.equals(document.getCharacterElement(i).getAttributes().getAttribute(name));
			if (transparent != all) {
				return !all;
			}
		}
		return all;
	}

	/**
	 * ドラゴンクエストフォントで定義された文字と改行だけを通し、
	 * 半角文字は全角文字に変換する{@code DocumentFilter}です。
	 */
	private class FilterDefinedCharacter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			super.insertString(fb, offset, convertDefinedString(string), attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			// A null text is a plain removal. Text that converts to empty still removes the
			// replaced range, so typing a dropped character over a selection deletes the
			// selection.
			super.replace(fb, offset, length, text == null ? null : convertDefinedString(text), attrs);
		}

		/**
		 * The defined check comes first, so a defined character is never replaced. Other
		 * characters become their full-width form if convertToFullWidth has one, and otherwise
		 * vanish; e.g. "あ1a\t漢\n?" becomes "あ１\n？".
		 */
		private String convertDefinedString(String text) {
			StringBuilder builder = new StringBuilder();
			for (char c : text.toCharArray()) {
				Character full = DragonQuestFont.convertToFullWidth(c);
				if (DragonQuestFont.isDefinedCharacter(c) || c == '\n') {
					builder.append(c);
				} else if (full != null) {
					builder.append(full.charValue());
				}
			}
			return builder.toString();
		}
	}

	/**
	 * キャレットの移動に合わせて、透明化のチェックボックスとメニュー項目を更新するリスナです。
	 */
	private class ListenerCaret implements CaretListener {

		@Override
		public void caretUpdate(CaretEvent e) {
			int start = Math.min(e.getDot(), e.getMark());
			int end = Math.max(e.getDot(), e.getMark());
			boolean foreground = isForegroundTransparent;
			boolean background = isBackgroundTransparent;
			// With a selection, the boxes show whether every selected character is transparent;
			// with a bare caret they show the whole-text flags. E.g. with only offsets 3..4
			// transparent, selecting 0..1 clears the background box.
			if (start != end) {
				foreground = isTransparent(FOREGROUND_TRANSPARENT, start, end, true);
				background = isTransparent(BACKGROUND_TRANSPARENT, start, end, true);
			}
			checkBoxEditSpaceForegroundTransparent.setSelected(foreground);
			menuItemForegroundTransparent.setSelected(foreground);
			checkBoxEditSpaceBackgroundTransparent.setSelected(background);
			menuItemBackgroundTransparent.setSelected(background);
		}
	}

	/**
	 * 文字を挿入するボタンのリスナです。
	 */
	private class ListenerInsertCharacter implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Goes through the filter like typing, then returns focus to the pane so typing
			// continues after a button click.
			textPane.replaceSelection(e.getActionCommand());
			textPane.requestFocus();
		}
	}

	private class UndoAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			// UndoManager.undo throws CannotUndoException when nothing is left, so this check
			// turns the key stroke into a no-op; RedoAction guards redo the same way.
			if (undoManager.canUndo()) {
				undoManager.undo();
			}
		}
	}

	private class RedoAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (undoManager.canRedo()) {
				undoManager.redo();
			}
		}
	}
}
