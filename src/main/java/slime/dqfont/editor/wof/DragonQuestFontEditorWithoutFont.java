/*
 * Runs a Swing text editor that draws its text with glyph images looked up per character instead
 * of with a system font, and exports that text as an image. main builds the glyph image map and
 * then the editor-sized map; it stops with an error message, before any frame exists, if the first
 * map cannot be built. The frame forwards text, colour, transparency, undo and export calls to a
 * private EditSpace. For export, EditSpace hands ImageManagerWithoutFont its colours, with alpha
 * forced to 0 when the matching whole-text transparency flag is on. Symbol buttons insert their
 * character through a shared ListenerInsertCharacter, and EditSpace.caretMoved keeps the
 * transparency check boxes and menu items in step with the caret and selection.
 */
package slime.dqfont.editor.wof;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.StyleConstants;

import slime.dqfont.editor.DragonQuestFontEditorFrame;
import slime.dqfont.editor.UserSettings;

/**
 * ドラクエフォントのみを扱うエディタのクラスです。
 */
public class DragonQuestFontEditorWithoutFont extends DragonQuestFontEditorFrame {
	/** 編集スペース */
	private EditSpace editSpace;

	/**
	 * クラス「DragonQuestFontEditorWithoutFont」のコンストラクタです。<br>
	 * タイトルを設定してGUIを構築し、最後に表示します。
	 */
	public DragonQuestFontEditorWithoutFont() {
		// The string passed up is the window title; the GUI is built by init before the frame is
		// shown.
		super("ドラクエフォントエディタWOF");
		init();
		/* GUIを表示する */
		setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * このエディタで使用する記号ボタンを作成します。
	 * @see #buttonSymbols
	 */
	protected void createButtonSymbols() {
		// Array order is the button order, and each character is used both as the glyph to draw on
		// its button and as the text the button inserts.
		char[] symbols = {
			/* アクセント符号の類 */
			'　', 'ー', '゛', '゜', 
			/* 上に付ける濁点・半濁点と約物 */
			'＜', '＞', '、', '。', '．', '？', '！', 
			'「', '＊', '：', '…', '；', 
			'＋', '＠', '￥', '｛', 
			'｝', '→', '■', 
			/* アルファベット */
			'Ｓ', 'Ｔ', 'Ｏ', 'Ｗ', 'Ｒ', '＾', 
			/* その他 */
			'”', '＃', '＄', '％', '＆', 
			'’', '（', '）', '＝'};
		// The button array is sized to the symbol list, so adding a symbol here is enough to get a
		// new button.
		this.buttonSymbols = new JButton[symbols.length];
		// One listener instance serves every button; it tells buttons apart only by their action
		// command.
		ActionListener listenerInsertCharacter = new ListenerInsertCharacter();
		for(int i = 0; i < symbols.length; i++) {
			/* 文字のアイコンを作成する */
			this.buttonSymbols[i] = new JButton(new ImageIcon(DragonQuestFontImage.getFontImageForEditor(symbols[i])));
			// The action command is the one-character string that ListenerInsertCharacter inserts
			// into the edit space.
			this.buttonSymbols[i].setActionCommand(Character.toString(symbols[i]));
			this.buttonSymbols[i].setForeground(Color.WHITE);
			this.buttonSymbols[i].setBackground(Color.BLACK);
			/* 全角空白、濁点、半濁点が他の記号と区別しにくい点を考慮して、
			   ツールチップテキストを指定する。 */
			switch(symbols[i]) {
				case '　':
					this.buttonSymbols[i].setToolTipText("全角空白");
					break;
				case '゛':
					this.buttonSymbols[i].setToolTipText(new StringBuffer("文字の右に付ける濁点（").append(symbols[i]).append("）").toString());
					break;
				case '゜':
					this.buttonSymbols[i].setToolTipText(new StringBuffer("文字の右に付ける半濁点（").append(symbols[i]).append("）").toString());
					break;
				case '＜':
					this.buttonSymbols[i].setToolTipText(new StringBuffer("文字の上に付ける濁点（").append(symbols[i]).append("）").toString());
					break;
				case '＞':
					this.buttonSymbols[i].setToolTipText(new StringBuffer("文字の上に付ける半濁点（").append(symbols[i]).append("）").toString());
					break;
				default:
					this.buttonSymbols[i].setToolTipText(Character.toString(symbols[i]));
					break;
			}
			this.buttonSymbols[i].addActionListener(listenerInsertCharacter);
		}
	}

	/**
	 * 編集スペースを作成します。
	 */
	protected void createEditSpace() {
		// The instance is kept in this class's EditSpace-typed field so the subclass-only methods
		// can be called on it.
		editSpace = new EditSpace();
		// The same instance is also assigned to the superclass field so inherited code and this
		// class work on one edit space.
		super.editSpace = editSpace;
	}

	/**
	 * 編集スペースにあるテキストの画像を生成して保存します。
	 */
	protected boolean saveImage(File file, String format) throws IOException {
		// Colours come from getForegroundARGB and getBackgroundARGB, so the whole-text
		// transparency flags turn into alpha 0 in the saved image.
		return ImageManagerWithoutFont.saveImage(
				editSpace, file, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB());
	}

	/**
	 * 編集スペースにあるテキストの画像を生成して保存します。
	 */
	protected boolean saveImage(File file, String format, double sizeAdjustmentCoefficientX, double sizeAdjustmentCoefficientY) throws IOException {
		// Same as the two-colour save, but the image size is scaled by the given X and Y
		// coefficients.
		return ImageManagerWithoutFont.saveImage(
				editSpace, file, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB(), 
				sizeAdjustmentCoefficientX, sizeAdjustmentCoefficientY);
	}

	/**
	 * 編集スペースにあるテキストの画像を生成して保存します。
	 */
	protected boolean saveImage(File file, String format, int newImageWidth, int newImageHeight) throws IOException {
		// Same as the two-colour save, but the image is sized to the given width and height in
		// pixels.
		return ImageManagerWithoutFont.saveImage(
				editSpace, file, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB(), 
				newImageWidth, newImageHeight);
	}

	/**
	 * 編集スペースにあるテキストの画像を生成します。
	 */
	protected BufferedImage createImage(String format) {
		// Builds the image in memory with the same colour rules as saveImage, without writing a
		// file.
		return ImageManagerWithoutFont.createImage(
				editSpace, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB());
	}

	/**
	 * 編集スペースにあるテキストの画像を生成します。
	 */
	protected BufferedImage createImage(String format, double sizeAdjustmentCoefficientX, double sizeAdjustmentCoefficientY) {
		return ImageManagerWithoutFont.createImage(
				editSpace, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB(), 
				sizeAdjustmentCoefficientX, sizeAdjustmentCoefficientY);
	}

	/**
	 * 編集スペースにあるテキストの画像を生成します。
	 */
	protected BufferedImage createImage(String format, int newImageWidth, int newImageHeight) {
		return ImageManagerWithoutFont.createImage(
				editSpace, format, 
				editSpace.getForegroundARGB(), editSpace.getBackgroundARGB(), 
				newImageWidth, newImageHeight);
	}

	/**
	 * 編集スペースのテキストを画像にするとしたら、その画像の幅と高さがどのぐらいであるかを計算します。
	 */
	protected Dimension calculateImageSize() {
		// Only the edit space is passed, since the size does not depend on the colours.
		return ImageManagerWithoutFont.calculateImageSize(editSpace);
	}

	/**
	 * 編集スペースに入力されているテキストを返します。
	 * @return 編集スペースに入力されているテキスト。<br>
	 *         もし、テキストが代入されていないなら「null」を返します。
	 */
	protected String getText() {
		return editSpace.getText();
	}

	/**
	 * 編集スペースにテキストをセットします。
	 * @param text テキスト
	 */
	protected void setText(String text) {
		editSpace.setText(text);
	}

	/**
	 * 編集スペースで選択しているテキストを返します。<br>
	 * もし、選択していないなら「null」を返します。
	 */
	protected String getSelectedText() {
		return editSpace.getSelectedText();
	}

	/**
	 * 選択されているテキストに対して、文字色を設定します。
	 */
	protected void setForegroundPartially(Color foregroundColor) {
		editSpace.setForegroundPartially(foregroundColor);
	}

	/**
	 * 選択されているテキストに対して、文字の背景色を設定します。
	 */
	protected void setBackgroundPartially(Color backgroundColor) {
		editSpace.setBackgroundPartially(backgroundColor);
	}

	/**
	 * 文字色を「透明」にするかどうかを設定します。
	 */
	protected void setForegroundTransparent(boolean isForegroundTransparent) {
		editSpace.setForegroundTransparent(isForegroundTransparent);
	}

	/**
	 * 文字の背景色を「透明」にするかどうかを設定します。
	 */
	protected void setBackgroundTransparent(boolean isBackgroundTransparent) {
		editSpace.setBackgroundTransparent(isBackgroundTransparent);
	}

	/**
	 * 文字色を「透明」にするかどうかを設定します。<br>
	 * 選択している部分にのみ適用します。
	 */
	protected void setForegroundTransparentPartially(boolean isForegroundTransparent) {
		editSpace.setForegroundTransparentPartially(isForegroundTransparent);
	}

	/**
	 * 文字の背景色を「透明」にするかどうかを設定します。<br>
	 * 選択している部分にのみ適用します。
	 */
	protected void setBackgroundTransparentPartially(boolean isBackgroundTransparent) {
		editSpace.setBackgroundTransparentPartially(isBackgroundTransparent);
	}

	/**
	 * 編集スペースに「透明」のスタイルが含まれているかをチェックします。
	 */
	protected boolean containsTransparentStyle() {
		return editSpace.containsTransparentStyle();
	}

	/**
	 * 「アンドゥ」ができるかどうか調べます。
	 */
	protected boolean canUndo() {
		return editSpace.canUndo();
	}

	/**
	 * 「リドゥ」ができるかどうか調べます。
	 */
	protected boolean canRedo() {
		return editSpace.canRedo();
	}

	/**
	 * GUIアイコンのイメージを作ります。
	 */
	protected Image createIcon() {
		// The icon is the 'Ｗ' glyph in cyan on a background whose alpha is 0, so only the glyph is
		// visible.
		return DragonQuestFontImage.getFontImage('Ｗ', new Color(0, 255, 255), new Color(0, 0, 0, 0));
	}

	/**
	 * クラス「DragonQuestFontEditorWithoutFont」のエントリポイントです。
	 */
	public static void main(String[] args) {
		// Building the glyph image map must succeed before any GUI is built, because the buttons
		// and the icon are drawn from glyph images.
		try {
			DragonQuestFontImage.createFontImageMap();
		} catch(IOException ioe) {
			/* WOFの画像の取り込みでエラーが発生した場合、その理由を表示して終了する */
			System.err.println(ioe.getMessage());
			// On failure only the exception message is printed, and no window is ever created.
			return;
		}
		// The editor-sized map is built second; createButtonSymbols reads button icons through
		// getFontImageForEditor.
		DragonQuestFontImage.createFontImageForEditorMap();
		new DragonQuestFontEditorWithoutFont();
	}


	/**
	 * 文字を表示して編集する部分のクラスです。
	 */
	private class EditSpace extends ImageComponent {
		/** 文字色が透明であるかどうか */
		private boolean isForegroundTransparent;
		/** 文字の背景色が透明であるかどうか */
		private boolean isBackgroundTransparent;


		/**
		 * 編集スペースのキーリスナークラスです。<br>
		 * 「Alt」キーを押した状態で入力された一部の文字を無効にします。
		 */
		private class ListenerKey extends KeyAdapter {

			/**
			 * クラス「ListenerKey」のコンストラクタです。
			 */
			public ListenerKey() {}

			/**
			 * キーがタイプされた時に呼び出されます。
			 */
			@Override
			public void keyTyped(KeyEvent event) {
				// Only keyTyped is overridden, so the key press itself still reaches other
				// listeners; only the typed character can be dropped.
				char keyChar = event.getKeyChar();
				/* 「Alt」キーを押した状態で入力された文字を無効にする */
				if(event.getModifiersEx() == KeyEvent.ALT_DOWN_MASK
				&& (keyChar == 'f' || keyChar == 'e' || keyChar == 'v' || keyChar == 's')) {
					// The modifiers must equal ALT_DOWN_MASK exactly, so Alt with Shift or Ctrl is
					// not affected, and only the lowercase letters f, e, v and s are checked.
					// Consuming the event keeps that letter out of the text while Alt alone is
					// held.
					event.consume();
				}
			}
		}


		/**
		 * 編集スペースのポップアップメニューに関するクラスです。
		 */
		private class ListenerPopupMenu extends MouseAdapter {
			/** ポップアップメニュー */
			private JPopupMenu popupMenu;
			/** 「元に戻す」メニュー項目 */
			private JMenuItem undoMenu;
			/** 「やり直す」メニュー項目 */
			private JMenuItem redoMenu;
			/** 「すべて選択」メニュー項目 */
			private JMenuItem selectAllMenu;
			/** 「切り取り」メニュー項目 */
			private JMenuItem cutMenu;
			/** 「コピー」メニュー項目 */
			private JMenuItem copyMenu;
			/** 「貼り付け」メニュー項目 */
			private JMenuItem pasteMenu;
			/** 「削除」メニュー項目 */
			private JMenuItem deleteMenu;


			/**
			 * 編集スペースのポップアップメニューのリスナークラスです。
			 */
			public ListenerPopupMenu() {
				// Each menu item is given the action that the edit space binds to the same key
				// stroke, so a menu click and the shortcut run the same code.
				popupMenu = new JPopupMenu();
				// One font object is shared by all seven menu items.
				Font menuItemFont = new Font("Monospaced", Font.PLAIN, 12);

				undoMenu = createCustomizedJMenuItem("元に戻す(U)", KeyEvent.VK_U, null, menuItemFont, UNDO_KEY_STROKE, getActionForKeyStroke(UNDO_KEY_STROKE));
				this.popupMenu.add(undoMenu);
				redoMenu = createCustomizedJMenuItem("やり直す(R)", KeyEvent.VK_R, null, menuItemFont, REDO_KEY_STROKE, getActionForKeyStroke(REDO_KEY_STROKE));
				this.popupMenu.add(redoMenu);
				popupMenu.addSeparator();
				cutMenu = createCustomizedJMenuItem("切り取り(T)", KeyEvent.VK_T, null, menuItemFont, CUT_KEY_STROKE, getActionForKeyStroke(CUT_KEY_STROKE));
				this.popupMenu.add(cutMenu);
				copyMenu = createCustomizedJMenuItem("コピー(C)", KeyEvent.VK_C, null, menuItemFont, COPY_KEY_STROKE, getActionForKeyStroke(COPY_KEY_STROKE));
				this.popupMenu.add(copyMenu);
				pasteMenu = createCustomizedJMenuItem("貼り付け(P)", KeyEvent.VK_P, null, menuItemFont, PASTE_KEY_STROKE, getActionForKeyStroke(PASTE_KEY_STROKE));
				this.popupMenu.add(pasteMenu);
				deleteMenu = createCustomizedJMenuItem("削除(D)", KeyEvent.VK_D, null, menuItemFont, DELETE_KEY_STROKE, getActionForKeyStroke(DELETE_KEY_STROKE));
				this.popupMenu.add(deleteMenu);
				popupMenu.addSeparator();
				selectAllMenu = createCustomizedJMenuItem("すべて選択(A)", KeyEvent.VK_A, null, menuItemFont, SELECT_ALL_KEY_STROKE, getActionForKeyStroke(SELECT_ALL_KEY_STROKE));
				this.popupMenu.add(selectAllMenu);
			}


			/**
			 * マウスボタンが押された後に呼び出されます。
			 */
			@Override
			public void mousePressed(MouseEvent event) {
				// The popup is checked on both press and release because Swing's isPopupTrigger
				// reports the trigger on press on some platforms and on release on others.
				popupMenu(event);
			}

			/**
			 * マウスボタンが押されて放された後に呼び出されます。
			 */
			@Override
			public void mouseReleased(MouseEvent event) {
				popupMenu(event);
			}

			/**
			 * ポップアップメニューを表示します。
			 */
			private void popupMenu(MouseEvent event) {
				// Menu states are recomputed just before each show, so they reflect the undo
				// history, selection and clipboard at that moment.
				if(popupMenu.isPopupTrigger(event)) {
					/* 各メニュー項目を有効（または無効）にする */
					judgeMenusEnabled();
					/* ポップアップメニューを表示する */
					popupMenu.show(event.getComponent(), event.getX(), event.getY());
				}
			}

			/**
			 * 各メニュー項目を有効（または無効）にします。
			 */
			private void judgeMenusEnabled() {
				undoMenu.setEnabled(canUndo());
				redoMenu.setEnabled(canRedo());
				// A null selected text means nothing is selected, which disables cut, copy and
				// delete together.
				boolean isSelected = (getSelectedText() != null);
				cutMenu.setEnabled(isSelected);
				copyMenu.setEnabled(isSelected);
				deleteMenu.setEnabled(isSelected);
				// Paste is enabled only when the clipboard holds a string, so pasting images or
				// files is never offered.
				pasteMenu.setEnabled(existsStringAtClipboard());
				String text = getText();
				// Select All needs text that is both non-null and non-empty.
				selectAllMenu.setEnabled(text != null && text.length() > 0);
			}
		}


		/**
		 * クラス「EditSpace」のコンストラクタです。
		 */
		public EditSpace() {
			/* 文字色と文字の背景色を設定する */
			setForeground(settings.getSettingAsColor(UserSettings.EDIT_SPACE_FOREGROUND));
			// Both colours are read from the user settings when the edit space is created; later
			// settings changes do not reach this constructor.
			setBackground(settings.getSettingAsColor(UserSettings.EDIT_SPACE_BACKGROUND));
			/* キーが押された時に呼び出されるリスナーをセットする */
			addKeyListener(new ListenerKey());
			/* マウスが押された時・放された時に呼び出されるリスナーをセットする */
			addMouseListener(new ListenerPopupMenu());
		}

		/**
		 * 選択されているテキストに対して、文字色を設定します。
		 */
		public void setForegroundPartially(Color foregroundColor) {
			// Dot and mark are put in order because a selection made backwards has its dot before
			// its mark; dot 7 and mark 2, or dot 2 and mark 7, both give start 2 and end 7.
			int start;
			int end;
			if(caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			} else {
				start = caret.getDot();
				end = caret.getMark();
			}
			// The colour is stored as a Foreground style attribute on the range, separate from the
			// component-wide foreground.
			addAttribute(start, end, StyleConstants.Foreground, foregroundColor);
		}

		/**
		 * 選択されているテキストに対して、文字の背景色を設定します。
		 */
		public void setBackgroundPartially(Color backgroundColor) {
			int start;
			int end;
			if(caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			} else {
				start = caret.getDot();
				end = caret.getMark();
			}
			// Same range rule as setForegroundPartially, stored as the Background style attribute.
			addAttribute(start, end, StyleConstants.Background, backgroundColor);
		}

		/**
		 * 文字色を「透明」にするかどうかを設定します。<br>
		 * 選択している部分にのみ適用します。
		 */
		public void setForegroundTransparentPartially(boolean isForegroundTransparent) {
			/* 選択範囲の始まりと終わりを調べる */
			int start;
			int end;
			if(caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			} else {
				start = caret.getDot();
				end = caret.getMark();
			}
			// The flag is stored as a Boolean attribute under FOREGROUND_TRANSPARENT;
			// containsTransparentStyle and caretMoved read it back with a cast to Boolean.
			addAttribute(start, end, FOREGROUND_TRANSPARENT, new Boolean(isForegroundTransparent));
		}

		/**
		 * 文字の背景色を「透明」にするかどうかを設定します。<br>
		 * 選択している部分にのみ適用します。
		 */
		public void setBackgroundTransparentPartially(boolean isBackgroundTransparent) {
			/* 選択範囲の始まりと終わりを調べる */
			int start;
			int end;
			if(caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			} else {
				start = caret.getDot();
				end = caret.getMark();
			}
			// Stored as a Boolean under BACKGROUND_TRANSPARENT, read back the same way as the
			// foreground flag.
			addAttribute(start, end, BACKGROUND_TRANSPARENT, new Boolean(isBackgroundTransparent));
		}

		/**
		 * 文字色とアルファ値を返します。<br>
		 * 文字色が透明になっているなら「アルファ値＝0」を返します。
		 */
		public Color getForegroundARGB() {
			// With the flag on, only the alpha is replaced: opaque white (255, 255, 255, 255)
			// becomes (255, 255, 255, 0). With the flag off, the component colour is returned as
			// it is, alpha included.
			Color foregroundColor = getForeground();
			if(isForegroundTransparent) {
				return new Color(foregroundColor.getRed(), foregroundColor.getGreen(), foregroundColor.getBlue(), 0);
			} else {
				return foregroundColor;
			}
		}

		/**
		 * 文字の背景色とアルファ値を返します。<br>
		 * 文字の背景色が透明になっているなら「アルファ値＝0」を返します。
		 */
		public Color getBackgroundARGB() {
			// Same rule as getForegroundARGB, applied to the component background colour.
			Color backgroundColor = getBackground();
			if(isBackgroundTransparent) {
				return new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), 0);
			} else {
				return backgroundColor;
			}
		}

		/**
		 * 文字色を透明にするかどうかをセットします。
		 */
		public void setForegroundTransparent(boolean isForegroundTransparent) {
			// The flag is read only by getForegroundARGB, containsTransparentStyle and the
			// no-selection branch of caretMoved.
			this.isForegroundTransparent = isForegroundTransparent;
		}

		/**
		 * 文字の背景色を透明にするかどうかをセットします。
		 */
		public void setBackgroundTransparent(boolean isBackgroundTransparent) {
			this.isBackgroundTransparent = isBackgroundTransparent;
		}

		/**
		 * 「アンドゥ」ができるかどうか調べます。
		 */
		public boolean canUndo() {
			return undoManager.canUndo();
		}

		/**
		 * 「リドゥ」ができるかどうか調べます。
		 */
		public boolean canRedo() {
			return undoManager.canRedo();
		}

		/**
		 * 「透明」のスタイルが含まれているかをチェックします。
		 */
		public boolean containsTransparentStyle() {
			// Either whole-text flag is enough, so the per-character scan runs only when both are
			// off.
			if(this.isForegroundTransparent) return true;
			if(this.isBackgroundTransparent) return true;

			// Each character's attributes are scanned, and the first one with either flag set to
			// true ends the scan.
			int textLength = getText().length();
			for(int i = 0; i < textLength; i++) {
				Map<?,?> attributeSet = getAttributes(i);
				// A character with no attribute map has no transparency set and is skipped.
				if(attributeSet == null) continue;
				Boolean isForegroundTransparent = (Boolean)attributeSet.get(FOREGROUND_TRANSPARENT);
				// The null check comes before unboxing, since a character may have attributes
				// without this key.
				if(isForegroundTransparent != null && isForegroundTransparent) return true;
				Boolean isBackgroundTransparent = (Boolean)attributeSet.get(BACKGROUND_TRANSPARENT);
				if(isBackgroundTransparent != null && isBackgroundTransparent) return true;
			}
			return false;
		}

		/**
		 * キャレットの位置が移動した時に呼び出されます。
		 */
		@Override
		protected void caretMoved() {
			// With a selection, the display reflects the selected characters; with no selection it
			// shows the whole-text flags.
			if(caret.getDot() != caret.getMark()) {
				/* 選択範囲の始まりと終わりを調べる */
				int start;
				int end;
				if(caret.getDot() > caret.getMark()) {
					start = caret.getMark();
					end = caret.getDot();
				} else {
					start = caret.getDot();
					end = caret.getMark();
				}

				/* 文字色が透明であるかを調べる */
				boolean isForegroundTransparent = true;
				// A flag is shown as set only if every character in [start, end) has it set to
				// true. For a three-character selection whose middle character lacks the
				// attribute, the loop breaks at the second character and the result is false.
				for(int i = start; i < end; i++) {
					Map<?,?> attributeSet = getAttributes(i);
					/* 範囲内のすべての文字の属性セットを調べる。
					   もし、一つでも属性セットが「null」であったり、
					   属性セットが「null」でなくても「ForegroundTransparent」が「true」でなければ、
					   文字色が透明であると判定しない。 */
					if(attributeSet == null) {
						isForegroundTransparent = false;
						break;
					}
					Boolean foreground = (Boolean)attributeSet.get(FOREGROUND_TRANSPARENT);
					if(foreground == null || !foreground) {
						isForegroundTransparent = false;
						break;
					}
				}
				/* 文字の背景色が透明であるかを調べる */
				boolean isBackgroundTransparent = true;
				// The same all-characters rule, checked on its own, so the foreground and
				// background results can differ.
				for(int i = start; i < end; i++) {
					Map<?,?> attributeSet = getAttributes(i);
					/* 範囲内のすべての文字の属性セットを調べる。
					   もし、一つでも属性セットが「null」であったり、
					   属性セットが「null」でなくても「BackgroundTransparent」が「true」でなければ、
					   文字の背景色が透明であると判定しない。 */
					if(attributeSet == null) {
						isBackgroundTransparent = false;
						break;
					}
					Boolean background = (Boolean)attributeSet.get(BACKGROUND_TRANSPARENT);
					if(background == null || !background) {
						isBackgroundTransparent = false;
						break;
					}
				}

				/* 「文字色」と「文字の背景色」に「透明」が設定されているかの状態を表示する */
				checkBoxEditSpaceForegroundTransparent.setSelected(isForegroundTransparent);
				menuItemForegroundTransparent.setSelected(isForegroundTransparent);
				checkBoxEditSpaceBackgroundTransparent.setSelected(isBackgroundTransparent);
				menuItemBackgroundTransparent.setSelected(isBackgroundTransparent);
			} else {
				/* 「文字色」と「文字の背景色」に「透明」が設定されているかの状態を表示する */
				checkBoxEditSpaceForegroundTransparent.setSelected(isForegroundTransparent);
				menuItemForegroundTransparent.setSelected(isForegroundTransparent);
				checkBoxEditSpaceBackgroundTransparent.setSelected(isBackgroundTransparent);
				menuItemBackgroundTransparent.setSelected(isBackgroundTransparent);
			}
		}
	}


	/**
	 * 文字を挿入するボタンのアクションリスナークラスです。
	 */
	private class ListenerInsertCharacter implements ActionListener {
		/**
		 * クラス「ListenerInsertCharacter」のコンストラクタです。
		 */
		public ListenerInsertCharacter() {}

		/**
		 * アクションが発生したときに呼び出されます。
		 * @param  event アクションイベント
		 */
		public void actionPerformed(ActionEvent event) {
			// The button's character replaces the current selection, or is inserted at the caret
			// when nothing is selected.
			editSpace.replaceSelection(event.getActionCommand());
			// Focus goes back to the edit space so typing can continue after a button click.
			editSpace.requestFocus();
		}
	}
}
