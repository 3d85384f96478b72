/*
 * Abstract Swing frame for an editor whose text area comes from a subclass: it lays out the
 * toolbar, the transparency check boxes, the symbol buttons and the menus around that edit space,
 * and wires the listeners that read and write text templates, save the content as PNG, JPEG or
 * GIF, change colours and transparency, and preview the image. A subclass must call init() exactly
 * once. init creates the settings and the shared listener instances, then setPreference (which
 * calls createButtonSymbols and createEditSpace), then createMenu, which needs editSpace to look
 * up its key-bound actions. The size mode and its factors or pixel sizes are shared state:
 * ImageSizeChangeDialog writes them, and the image-saving and preview code reads them. Window
 * bounds and panel visibility are kept in UserSettings and saved when the window closes.
 */
package slime.dqfont.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import slime.util.FileFilterExtension;

/**
 * ドラゴンクエストフォントエディタのフレーム。
 * <p>
 * 編集スペースや画像の生成などの具体的な処理はサブクラスで実装します。
 * </p>
 */
@SuppressWarnings("serial")
public abstract class DragonQuestFontEditorFrame extends JFrame {

	/** 文字色変更を表す文字列。 */
	public static final String FOREGROUND_CHANGED = "ForegroundChanged";

	/** 背景色変更を表す文字列。 */
	public static final String BACKGROUND_CHANGED = "BackgroundChanged";

	/** 文字色透明化を表す文字列。 */
	public static final String FOREGROUND_TRANSPARENT = "ForegroundTransparent";

	/** 背景色透明化を表す文字列。 */
	public static final String BACKGROUND_TRANSPARENT = "BackgroundTransparent";

	/** 16ドット等倍のドラゴンクエストフォントインタクトを表す{@code Font}。 */
	protected static final Font FONT_16 = new Font("DragonQuestFCIntact", Font.PLAIN, 16);

	/** {@code Ctrl + Z}を表す{@code KeyStroke}。 */
	protected static final KeyStroke UNDO_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK);

	/** {@code Ctrl + Y}を表す{@code KeyStroke}。 */
	protected static final KeyStroke REDO_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK);

	/** {@code Ctrl + X}を表す{@code KeyStroke}。 */
	protected static final KeyStroke CUT_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK);

	/** {@code Ctrl + C}を表す{@code KeyStroke}。 */
	protected static final KeyStroke COPY_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);

	/** {@code Ctrl + V}を表す{@code KeyStroke}。 */
	protected static final KeyStroke PASTE_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);

	/** {@code DEL}を表す{@code KeyStroke}。 */
	protected static final KeyStroke DELETE_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	/** {@code Ctrl + A}を表す{@code KeyStroke}。 */
	protected static final KeyStroke SELECT_ALL_KEY_STROKE
			= KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK);

	// 画像サイズ変更の種類
	private static final int IMAGE_SIZE_CHANGE_TYPE_ORIGINAL = 0; // オリジナル
	/**
	 * The three mode values are dispatched by switch statements that handle ORIGINAL and RELATIVE
	 * explicitly and send anything else to the absolute-size branch.
	 */
	private static final int IMAGE_SIZE_CHANGE_TYPE_RELATIVE = 1; // 相対指定
	private static final int IMAGE_SIZE_CHANGE_TYPE_ABSOLUTE = 2; // 絶対指定

	/** 透明化を表す文字列が設定された{@code JMenuItem}。 */
	protected JMenuItem menuItemForegroundTransparent, menuItemBackgroundTransparent;

	/** 透明化を表す文字列が設定された{@code JCheckBox}。 */
	protected JCheckBox checkBoxEditSpaceForegroundTransparent,
	                    checkBoxEditSpaceBackgroundTransparent;

	/** 記号ボタンの{@code JButton}の配列。 */
	protected JButton[] buttonSymbols;

	/** テキスト編集スペース用の{@code JComponent}。 */
	protected JComponent editSpace;

	/** ユーザ設定。 */
	protected UserSettings settings;

	//北側のパネル関連

	// 全体を配置するためのBorderLayout
	private JPanel panelN;

	// 上側の2つを配置するためのBorderLayout
	private JPanel panelNN;

	// テンプレート読込等の機能ボタンを配置するためのパネル
	private JPanel panelFunctionalButtons;

	// 文字色や背景色の透明化を配置するためのパネル
	private JPanel panelTransparency;

	// 記号ボタンを配置するためのパネル
	private JPanel panelSymbolButtons;

	// 編集メニューの項目
	private JMenuItem menuItemUndo, menuItemRedo, menuItemSelectAll,
					  menuItemCut, menuItemCopy, menuItemPaste, menuItemDelete;

	// 機能ボタン
	private JButton buttonReadTemplate, buttonWriteTemplate, buttonCreateImage;
	/**
	 * These buttons share listener instances with the matching menu items, so the toolbar and the
	 * menu both run the same handler.
	 */
	private JButton buttonChangeEditSpaceForeground, // 文字色変更ボタン
					buttonChangeEditSpaceBackground, // 背景色変更ボタン
					buttonChangeImageSize; // 画像サイズ変更ボタン
	private JButton buttonImagePreview; // プレビューボタン

	// 各種イベント時に実行するためのリスナ
	private ActionListener listenerReadTemplate, listenerWriteTemplate, listenerCreateImage,
						   listenerColorChange, listenerImageSizeChange, listenerImagePreview;
	/**
	 * One instance serves both transparency check boxes and both transparency menu items, and
	 * keeps all four in step.
	 */
	private ItemListener listenerTransparency;

	// 画像サイズの変更指定タイプ
	private int imageSizeChangeType;

	// 画像サイズの変更指定は相対指定の幅の変更倍率
	private double widthCoefficient;

	// 画像サイズの変更指定は相対指定の高さの変更倍率
	private double heightCoefficient;

	// 画像サイズの変更指定は絶対指定の幅
	private int decidedWidth;

	// 画像サイズの変更指定は絶対指定の高さ
	private int decidedHeight;

	/**
	 * {@code DragonQuestFontEditorFrame}を生成します。
	 *
	 * @param title タイトル
	 */
	public DragonQuestFontEditorFrame(String title) {
		// Only sets the title; no component, listener or setting exists until the subclass calls
		// init.
		super(title);
	}

	/**
	 * システムのクリップボードに文字列型のデータが格納されているかを返します。
	 * <p>
	 * 何らかの例外が発生した場合や、存在するデータが0文字の場合は、
	 * 文字列型のデータは存在しないと判断されます。
	 * </p>
	 *
	 * @return システムのクリップボードに文字列型のデータが格納されている場合は{@code true}、
	 *         そうでない場合は{@code false}
	 */
	protected static boolean existsStringAtClipboard() {
		// The result stays false unless a non-empty string is actually read, so every caught
		// failure reports false.
		boolean exist = false;
		try {
			// getTransferData throws UnsupportedFlavorException when the clipboard holds no text,
			// and IllegalStateException when another application has the clipboard open; both land
			// in the catch below.
			String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
					.getContents(null).getTransferData(DataFlavor.stringFlavor);

			// 文字列が0文字ならば、そんな文字列は存在しないと判断する。
			if (data != null && data.length() > 0) {
				exist = true;
			}
		} catch (UnsupportedFlavorException | IOException | IllegalStateException ignore) {
			// 何らかの例外が発生した場合は、IllegalStateExceptionも含めて文字列型のデータは存在しない
		}
		return exist;
	}

	/**
	 * カスタマイズされた{@code JMenuItem}を生成します。
	 *
	 * @param text           表示文字列
	 * @param mnemonic       表示文字列に対応するニーモニック
	 * @param background     背景色。{@code null}の場合は反映しない
	 * @param font           {@code Font}。{@code null}の場合は反映しない
	 * @param acceleratorKey 表示文字列に対応するアクセラレータキー、
	 *                       {@code null}の場合は反映しない
	 * @param actionListener 表示文字列に対応する{@code ActionListener}、
	 *                       {@code null}の場合は反映しない
	 * @return 生成された{@code JMenuItem}
	 */
	protected static JMenuItem createCustomizedJMenuItem(
			String text, int mnemonic, Color background, Font font,
			KeyStroke acceleratorKey, ActionListener actionListener) {
		JMenuItem menuItem = new JMenuItem(text, mnemonic);
		// Each optional argument is applied only when it is non-null, so callers pass null to keep
		// the look-and-feel default; the edit menu passes the edit space's key-bound Action, which
		// is null when no binding exists.
		if (background != null) {
			menuItem.setBackground(background);
		}
		if (font != null) {
			menuItem.setFont(font);
		}
		if (acceleratorKey != null) {
			menuItem.setAccelerator(acceleratorKey);
		}
		if (actionListener != null) {
			menuItem.addActionListener(actionListener);
		}
		return menuItem;
	}

	/**
	 * 背景色が透明な{@code JPanel}を生成します。
	 *
	 * @param mgr {@code LayoutManager}
	 * @return 生成された{@code JPanel}
	 */
	protected static JPanel createTransparentJPanel(LayoutManager mgr) {
		JPanel panel = new JPanel(mgr);
		// Non-opaque panels let the content pane's background show through every nested layer of
		// the layout.
		panel.setOpaque(false);
		return panel;
	}

	/**
	 * ウィンドウアイコン画像を表す{@code Image}を生成します。
	 *
	 * @return ウィンドウアイコン画像を表す{@code Image}
	 */
	protected abstract Image createIcon();

	/**
	 * Works like createCustomizedJMenuItem but has no accelerator. The listener is attached only
	 * after the initial selected state is set, so that state fires no event into the listener.
	 */
	private static JCheckBoxMenuItem createCustomizedJCheckBoxMenuItem(
			String text, boolean selected, int mnemonic,
			Color background, Font font, ItemListener listener) {
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(text, selected);
		menuItem.setMnemonic(mnemonic);
		if (background != null) {
			menuItem.setBackground(background);
		}
		if (font != null) {
			menuItem.setFont(font);
		}
		if (listener != null) {
			menuItem.addItemListener(listener);
		}
		return menuItem;
	}

	/**
	 * 必要な初期化処理を行います。
	 * <p>
	 * このフレームを使用するためには、
	 * このメソッドを最初に一回だけコールする必要があります。
	 * ユーザ設定と各種リスナを生成し、コンポーネントとメニューを配置して、
	 * ウィンドウの大きさ、表示位置、アイコンを設定します。
	 * </p>
	 */
	protected void init() {
		// Settings must exist first, because setPreference, createMenu and the size and location
		// calls below all read them.
		settings = new UserSettings();
		addWindowListener(new ListenerWindow());
		addComponentListener(new ListenerResizedOrMoved());
		addWindowStateListener(new ListenerWindowMaximized());

		// 各種リスナの生成。
		listenerReadTemplate = new ListenerReadTemplate();
		// These instances must exist before setPreference and createMenu, which register these
		// same objects on the buttons and menu items.
		listenerWriteTemplate = new ListenerWriteTemplate();
		listenerCreateImage = new ListenerCreateImage();
		listenerColorChange = new ListenerColorChange();
		listenerTransparency = new ListenerTransparency();
		listenerImageSizeChange = new ListenerImageSizeChange();
		listenerImagePreview = new ListenerImagePreview();

		// 初期の画像保存モードはオリジナルなので、変動パラメータはダミーでOK
		imageSizeChangeType = IMAGE_SIZE_CHANGE_TYPE_ORIGINAL;
		// decidedWidth and decidedHeight stay 0 here, which ImageSizeChangeDialog treats as "not
		// yet chosen" and replaces with the current image size.
		widthCoefficient = 1;
		heightCoefficient = 1;

		// Builds the content and calls createButtonSymbols and createEditSpace; it has to run
		// before createMenu, which asks editSpace for the actions bound to the edit key strokes.
		setPreference(); // 設定

		createMenu(); // メニューの生成

		// ウィンドウの大きさと表示位置を設定する。
		setSize(settings.getSettingAsInt(UserSettings.WINDOW_WIDTH),
				settings.getSettingAsInt(UserSettings.WINDOW_HEIGHT));
		setLocation(settings.getSettingAsInt(UserSettings.WINDOW_LOCATION_X),
				settings.getSettingAsInt(UserSettings.WINDOW_LOCATION_Y));

		// Maximization is applied after the stored bounds, so restoring from the maximized state
		// returns the window to those bounds.
		if (settings.getSettingAsBoolean(UserSettings.IS_WINDOW_MAXIMIZED)) {
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		// ウィンドウアイコンを設定する。
		setIconImage(createIcon());
	}

	/**
	 * 記号ボタンを格納する配列を生成します。
	 */
	protected abstract void createButtonSymbols();

	/**
	 * 編集スペースを生成します。
	 */
	protected abstract void createEditSpace();

	/**
	 * エディタペインの文字列を、指定された画像形式で、
	 * 元のサイズのまま指定されたファイルに保存します。
	 *
	 * @param outputFile アウトプットするファイル
	 * @param format 画像形式
	 * @return 指定されたファイルへの保存に成功した場合は{@code true}、
	 *         そうでない場合は{@code false}
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected abstract boolean saveImage(File outputFile, String format) throws IOException;

	/**
	 * エディタペインの文字列を、指定された画像形式で、
	 * 幅{@code widthCoefficient}倍×高さ{@code heightCoefficient}倍の
	 * 相対指定サイズで、指定されたファイルに保存します。
	 *
	 * @param outputFile        アウトプットするファイル
	 * @param format            画像形式
	 * @param widthCoefficient  変更倍率指定の幅
	 * @param heightCoefficient 変更倍率指定の高さ
	 * @return 指定されたファイルへの保存に成功した場合は{@code true}、
	 *         そうでない場合は{@code false}
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected abstract boolean saveImage(File outputFile, String format, double widthCoefficient, double heightCoefficient)
			throws IOException;

	/**
	 * エディタペインの文字列を、指定された画像形式で、
	 * 幅{@code decidedWidth}×高さ{@code decidedHeight}の
	 * 絶対指定サイズで、指定されたファイルに保存します。
	 *
	 * @param outputFile    アウトプットするファイル
	 * @param format        画像形式
	 * @param decidedWidth  絶対指定の幅
	 * @param decidedHeight 絶対指定の高さ
	 * @return 指定されたファイルへの保存に成功した場合は{@code true}、
	 *         そうでない場合は{@code false}
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected abstract boolean saveImage(File outputFile, String format, int decidedWidth, int decidedHeight)
			throws IOException;

	/**
	 * エディタペインの文字列を表す{@code BufferedImage}を、
	 * 元のサイズのまま生成します。
	 *
	 * @param format 画像形式
	 * @return 生成された{@code BufferedImage}
	 */
	protected abstract BufferedImage createImage(String format);

	/**
	 * エディタペインの文字列を表す{@code BufferedImage}を、
	 * 幅{@code widthCoefficient}倍×高さ{@code heightCoefficient}倍の相対指定サイズで生成します。
	 *
	 * @param format            画像形式
	 * @param widthCoefficient  幅指定
	 * @param heightCoefficient 高さ指定
	 * @return 生成された{@code BufferedImage}
	 */
	protected abstract BufferedImage createImage(String format, double widthCoefficient, double heightCoefficient);

	/**
	 * エディタペインの文字列を表す{@code BufferedImage}を、
	 * 幅{@code decidedWidth}×高さ{@code decidedHeight}の絶対指定サイズで生成します。
	 *
	 * @param format        画像形式
	 * @param decidedWidth  幅指定
	 * @param decidedHeight 高さ指定
	 * @return 生成された{@code BufferedImage}
	 */
	protected abstract BufferedImage createImage(String format, int decidedWidth, int decidedHeight);

	/**
	 * エディタペインの文字列が指定している画像サイズを計算します。
	 *
	 * @return エディタペインの文字列が指定している画像サイズ、
	 *         計算できない場合は{@code null}
	 */
	protected abstract Dimension calculateImageSize();

	/**
	 * エディタペインの文字列を返します。
	 *
	 * @return エディタペインの文字列
	 */
	protected abstract String getText();

	/**
	 * テキスト編集スペースにテキストを設定します。
	 *
	 * @param txt 設定したいテキスト
	 */
	protected abstract void setText(String txt);

	/**
	 * 範囲選択されている部分の文字列を返します。
	 *
	 * @return 範囲選択されている部分の文字列、
	 *         範囲選択がされていない場合は{@code null}
	 */
	protected abstract String getSelectedText();

	/**
	 * 範囲選択されている部分のみの文字色を設定します。
	 *
	 * @param c 設定したい色
	 */
	protected abstract void setForegroundPartially(Color c);

	/**
	 * 範囲選択されている部分のみの背景色を設定します。
	 *
	 * @param c 設定したい色
	 */
	protected abstract void setBackgroundPartially(Color c);

	/**
	 * エディタペインの文字色の透明化を指定します。
	 *
	 * @param selected 透明化を指定したい場合は{@code true}、
	 *                 指定したくない場合は{@code false}
	 */
	protected abstract void setForegroundTransparent(boolean selected);

	/**
	 * エディタペインの背景色の透明化を指定します。
	 *
	 * @param selected 透明化を指定したい場合は{@code true}、
	 *                 指定したくない場合は{@code false}
	 */
	protected abstract void setBackgroundTransparent(boolean selected);

	/**
	 * 範囲選択されている部分のみの文字色の透明化を指定します。
	 *
	 * @param selected 透明化を指定したい場合は{@code true}、
	 *                 指定したくない場合は{@code false}
	 */
	protected abstract void setForegroundTransparentPartially(boolean selected);

	/**
	 * 範囲選択されている部分のみの背景色の透明化を指定します。
	 *
	 * @param selected 透明化を指定したい場合は{@code true}、
	 *                 指定したくない場合は{@code false}
	 */
	protected abstract void setBackgroundTransparentPartially(boolean selected);

	/**
	 * エディタペインに、文字色または背景色の透明化を使用している場所が存在するか否かを返します。
	 *
	 * @return 透明化を利用している場所が存在する場合は{@code true}、
	 *         さもなくば{@code false}
	 */
	protected abstract boolean containsTransparentStyle();

	/**
	 * 戻す動作が利用可能か否かを返します。
	 *
	 * @return 可能な場合は{@code true}、さもなくば{@code false}
	 */
	protected abstract boolean canUndo();

	/**
	 * やり直す動作が利用可能か否かを返します。
	 *
	 * @return 可能な場合は{@code true}、さもなくば{@code false}
	 */
	protected abstract boolean canRedo();

	private void setPreference() {
		Container con = getContentPane();
		// This colour shows behind every panel made by createTransparentJPanel.
		con.setBackground(new Color(230, 255, 255));
		con.setLayout(new BorderLayout(0, 0));
		Font font = new Font("Monospaced", Font.PLAIN, 12);

		// 北(NORTH)側は、機能ボタンと透明指定(NORTH)、記号ボタン(CENTER)を、
		// メニューバーの表示/非表示で制御して配置する
		panelN = createTransparentJPanel(new BorderLayout(0, 0));

		// 機能ボタン(NORTH)と透明指定(CENTER)
		panelNN = createTransparentJPanel(new BorderLayout(0, 0));

		// 機能ボタンの配置
		panelFunctionalButtons = createTransparentJPanel(new BorderLayout(0, 1));
		// The 2-pixel bottom border separates this block from whatever sits below it in the north
		// area.
		panelFunctionalButtons.setBorder(new EmptyBorder(0, 0, 2, 0));

		// The template buttons go WEST and the image-creation button fills CENTER, with a 2-pixel
		// gap between them.
		JPanel panelFBN = createTransparentJPanel(new BorderLayout(2, 0));

		JPanel panelFBNW = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonReadTemplate = new JButton("テンプレート読込");
		buttonReadTemplate.setFont(font);
		buttonReadTemplate.setToolTipText("テンプレートファイルから読み込み表示します。現在の編集内容は失われます");
		buttonReadTemplate.addActionListener(listenerReadTemplate);
		panelFBNW.add(buttonReadTemplate);
		buttonWriteTemplate = new JButton("テンプレート書込");
		buttonWriteTemplate.setFont(font);
		buttonWriteTemplate.setToolTipText("現在の編集内容をテンプレートファイルとして保存します");
		buttonWriteTemplate.addActionListener(listenerWriteTemplate);
		panelFBNW.add(buttonWriteTemplate);
		panelFBN.add(panelFBNW, BorderLayout.WEST);

		JPanel panelFBNC = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonCreateImage = new JButton("画像作成");
		buttonCreateImage.setFont(font);
		buttonCreateImage.setToolTipText("保存するファイルを選択するためのダイアログを開きます");
		buttonCreateImage.addActionListener(listenerCreateImage);
		panelFBNC.add(buttonCreateImage);
		panelFBN.add(panelFBNC);

		panelFunctionalButtons.add(panelFBN, BorderLayout.NORTH);

		// The second row holds the colour buttons on the left, then the size and preview buttons;
		// both colour buttons share listenerColorChange, which tells them apart by their text.
		JPanel panelFBS = createTransparentJPanel(new BorderLayout(2, 0));

		JPanel panelFBSW = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonChangeEditSpaceForeground = new JButton("文字色変更");
		buttonChangeEditSpaceForeground.setFont(font);
		buttonChangeEditSpaceForeground.setToolTipText("フォントの文字色を変更するためのダイアログを開きます");
		buttonChangeEditSpaceForeground.addActionListener(listenerColorChange);
		panelFBSW.add(buttonChangeEditSpaceForeground);
		buttonChangeEditSpaceBackground = new JButton("背景色変更");
		buttonChangeEditSpaceBackground.setFont(font);
		buttonChangeEditSpaceBackground.setToolTipText("フォントの背景色を変更するためのダイアログを開きます");
		buttonChangeEditSpaceBackground.addActionListener(listenerColorChange);
		panelFBSW.add(buttonChangeEditSpaceBackground);
		panelFBS.add(panelFBSW, BorderLayout.WEST);

		JPanel panelFBSC = createTransparentJPanel(new BorderLayout(2, 0));

		JPanel panelFBSCW = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonChangeImageSize = new JButton("画像サイズ変更");
		buttonChangeImageSize.setFont(font);
		buttonChangeImageSize.setToolTipText("保存する画像の大きさを変更するためのウインドウを開きます");
		buttonChangeImageSize.addActionListener(listenerImageSizeChange);
		panelFBSCW.add(buttonChangeImageSize);
		panelFBSC.add(panelFBSCW, BorderLayout.WEST);

		JPanel panelFBSCC = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttonImagePreview = new JButton("画像プレビュー");
		buttonImagePreview.setFont(font);
		buttonImagePreview.setToolTipText("保存する画像の見た目を確認するためのウインドウを開きます");
		buttonImagePreview.addActionListener(listenerImagePreview);
		panelFBSCC.add(buttonImagePreview);
		panelFBSC.add(panelFBSCC);

		panelFBS.add(panelFBSC);

		panelFunctionalButtons.add(panelFBS, BorderLayout.SOUTH);

		// 機能ボタンは表示設定？
		if (settings.getSettingAsBoolean(UserSettings.SHOW_FUNCTIONAL_BUTTONS)) {
			// The panel is built even when hidden, so ListenerMenuFunctionalButtons can add it
			// later without rebuilding it.
			panelNN.add(panelFunctionalButtons, BorderLayout.NORTH);
		}

		// 色の透明化
		panelTransparency = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panelTransparency.setBorder(new EmptyBorder(0, 0, 2, 0));
		// Both check boxes start unchecked, matching the two transparency menu items created
		// unchecked in createMenu.
		checkBoxEditSpaceForegroundTransparent = new JCheckBox("文字色を透明にする", false);
		checkBoxEditSpaceForegroundTransparent.setOpaque(false);
		checkBoxEditSpaceForegroundTransparent.setFont(font);
		checkBoxEditSpaceForegroundTransparent.addItemListener(listenerTransparency);
		panelTransparency.add(checkBoxEditSpaceForegroundTransparent);
		checkBoxEditSpaceBackgroundTransparent = new JCheckBox("背景色を透明にする", false);
		checkBoxEditSpaceBackgroundTransparent.setOpaque(false);
		checkBoxEditSpaceBackgroundTransparent.setFont(font);
		checkBoxEditSpaceBackgroundTransparent.addItemListener(listenerTransparency);
		panelTransparency.add(checkBoxEditSpaceBackgroundTransparent);

		if (settings.getSettingAsBoolean(UserSettings.SHOW_TRANSPARENCY)) {
			// As with the function buttons, the panel exists either way; the View menu can attach
			// or detach it at any time.
			panelNN.add(panelTransparency, BorderLayout.CENTER);
		}

		panelN.add(panelNN, BorderLayout.NORTH);

		// 記号ボタン
		panelSymbolButtons = createTransparentJPanel(new GridLayout(3, 1));
		panelSymbolButtons.setBorder(new EmptyBorder(0, 0, 2, 0));
		// The subclass must fill buttonSymbols here; the loop below reads its length right away.
		createButtonSymbols();

		// 記号ボタンを3行に分けて配置する
		for (int col = 0; col < 3; col++) {
			// Each row takes length/3+1 buttons, and the last row gets whatever remains. With 20
			// buttons: 20/3+1 = 7, so the rows hold indices 0–6, 7–13 and 14–19 (min(21,20)-1).
			// With 2 buttons the third row's range is 2..1, which leaves that row panel empty.
			int minBTN = (buttonSymbols.length / 3 + 1) * col;
			int maxBTN = Math.min((buttonSymbols.length / 3 + 1) * (col + 1),
					buttonSymbols.length) - 1;
			JPanel panelSBBTN = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			for (int j = minBTN; j <= maxBTN; j++) {
				panelSBBTN.add(buttonSymbols[j]);
			}
			panelSymbolButtons.add(panelSBBTN);
		}
		if (settings.getSettingAsBoolean(UserSettings.SHOW_SYMBOL_BUTTONS)) {
			panelN.add(panelSymbolButtons, BorderLayout.CENTER);
		}
		con.add(panelN, BorderLayout.NORTH);

		// テキスト編集スペース
		JPanel panelC = createTransparentJPanel(new BorderLayout(0, 0));
		// createEditSpace must assign editSpace before it is wrapped in the scroll pane;
		// createMenu relies on it as well.
		createEditSpace();
		JScrollPane scrp = new JScrollPane(editSpace);
		panelC.add(scrp, BorderLayout.CENTER);
		con.add(panelC, BorderLayout.CENTER);
	}

	private void createMenu() {
		Color defBGColor = new Color(230, 230, 230);
		JMenuBar mb = new JMenuBar();
		mb.setBackground(defBGColor);
		Font font = new Font("Monospaced", Font.PLAIN, 12);

		// ファイルメニュー
		JMenu mFile = new JMenu("ファイル(F)");
		mFile.setBackground(defBGColor);
		mFile.setFont(font);
		mFile.setMnemonic(KeyEvent.VK_F);
		JMenuItem miCreateImage = createCustomizedJMenuItem("画像作成(I)", KeyEvent.VK_I,
				defBGColor, font, null, listenerCreateImage);
		mFile.add(miCreateImage);
		mFile.addSeparator();
		JMenuItem miReadTP = createCustomizedJMenuItem("テンプレート読込(R)", KeyEvent.VK_R,
				defBGColor, font, null, listenerReadTemplate);
		mFile.add(miReadTP);
		JMenuItem miWriteTP = createCustomizedJMenuItem("テンプレート書込(W)", KeyEvent.VK_W,
				defBGColor, font, null, listenerWriteTemplate);
		mFile.add(miWriteTP);
		mb.add(mFile);

		// 編集メニュー
		JMenu mEdit = new JMenu("編集(E)");
		mEdit.setBackground(defBGColor);
		mEdit.setFont(font);
		mEdit.setMnemonic(KeyEvent.VK_E);
		// Enable states are not fixed here; ListenerMenuEdit recomputes them every time the menu
		// opens.
		mEdit.addMenuListener(new ListenerMenuEdit());
		// Each edit item reuses the Action that editSpace binds to the same key stroke, so
		// clicking the item and pressing the shown accelerator run identical code.
		menuItemUndo = createCustomizedJMenuItem("元に戻す(U)", KeyEvent.VK_U,
				defBGColor, font, UNDO_KEY_STROKE, editSpace.getActionForKeyStroke(UNDO_KEY_STROKE));
		mEdit.add(menuItemUndo);
		menuItemRedo = createCustomizedJMenuItem("やり直す(R)", KeyEvent.VK_R,
				defBGColor, font, REDO_KEY_STROKE, editSpace.getActionForKeyStroke(REDO_KEY_STROKE));
		mEdit.add(menuItemRedo);
		mEdit.addSeparator();
		menuItemCut = createCustomizedJMenuItem("切り取り(T)", KeyEvent.VK_T,
				defBGColor, font, CUT_KEY_STROKE, editSpace.getActionForKeyStroke(CUT_KEY_STROKE));
		mEdit.add(menuItemCut);
		menuItemCopy = createCustomizedJMenuItem("コピー(C)", KeyEvent.VK_C,
				defBGColor, font, COPY_KEY_STROKE, editSpace.getActionForKeyStroke(COPY_KEY_STROKE));
		mEdit.add(menuItemCopy);
		menuItemPaste = createCustomizedJMenuItem("貼り付け(P)", KeyEvent.VK_P, defBGColor, font,
				PASTE_KEY_STROKE, editSpace.getActionForKeyStroke(PASTE_KEY_STROKE));
		mEdit.add(menuItemPaste);
		menuItemDelete = createCustomizedJMenuItem("削除(D)", KeyEvent.VK_D, defBGColor, font,
				DELETE_KEY_STROKE, editSpace.getActionForKeyStroke(DELETE_KEY_STROKE));
		mEdit.add(menuItemDelete);
		mEdit.addSeparator();
		menuItemSelectAll = createCustomizedJMenuItem("すべて選択(A)", KeyEvent.VK_A,
				defBGColor, font, SELECT_ALL_KEY_STROKE,
				editSpace.getActionForKeyStroke(SELECT_ALL_KEY_STROKE));
		mEdit.add(menuItemSelectAll);
		mb.add(mEdit);

		// 表示メニュー
		JMenu mVisual = new JMenu("表示(V)");
		mVisual.setBackground(defBGColor);
		mVisual.setFont(font);
		mVisual.setMnemonic(KeyEvent.VK_V);
		// The initial check state comes from the same setting that decided, in setPreference,
		// whether the panel was added, so the menu and the layout agree at startup.
		JMenuItem miMFB = createCustomizedJCheckBoxMenuItem("機能ボタン(F)",
				settings.getSettingAsBoolean(UserSettings.SHOW_FUNCTIONAL_BUTTONS), KeyEvent.VK_F,
				defBGColor, font, new ListenerMenuFunctionalButtons());
		mVisual.add(miMFB);
		JMenuItem miMT = createCustomizedJCheckBoxMenuItem("透明指定(T)",
				settings.getSettingAsBoolean(UserSettings.SHOW_TRANSPARENCY), KeyEvent.VK_T,
				defBGColor, font, new ListenerMenuTransparency());
		mVisual.add(miMT);
		JMenuItem miMSB = createCustomizedJCheckBoxMenuItem("記号ボタン(S)",
				settings.getSettingAsBoolean(UserSettings.SHOW_SYMBOL_BUTTONS), KeyEvent.VK_S,
				defBGColor, font, new ListenerMenuSymbolButtons());
		mVisual.add(miMSB);
		mb.add(mVisual);

		// 設定メニュー
		JMenu mSetting = new JMenu("設定(S)");
		mSetting.setBackground(defBGColor);
		mSetting.setFont(font);
		mSetting.setMnemonic(KeyEvent.VK_S);
		// Both colour items share one listener, which checks whether the item text starts with the
		// first character of the foreground label to decide which colour is changing.
		JMenuItem miCEF = createCustomizedJMenuItem("文字色変更(F)", KeyEvent.VK_F,
				defBGColor, font, null, listenerColorChange);
		mSetting.add(miCEF);
		JMenuItem miCEB = createCustomizedJMenuItem("背景色変更(B)", KeyEvent.VK_B,
				defBGColor, font, null, listenerColorChange);
		mSetting.add(miCEB);
		mSetting.addSeparator();
		// These items share listenerTransparency with the check boxes; they start unchecked, like
		// the check boxes.
		menuItemForegroundTransparent = createCustomizedJCheckBoxMenuItem("文字色を透明にする(O)",
				false, KeyEvent.VK_O, defBGColor, font, listenerTransparency);
		mSetting.add(menuItemForegroundTransparent);
		menuItemBackgroundTransparent = createCustomizedJCheckBoxMenuItem("背景色を透明にする(A)",
				false, KeyEvent.VK_A, defBGColor, font, listenerTransparency);
		mSetting.add(menuItemBackgroundTransparent);
		mSetting.addSeparator();
		JMenuItem miChangeImageSize = createCustomizedJMenuItem("画像サイズ変更(S)",
				KeyEvent.VK_S, defBGColor, font, null, listenerImageSizeChange);
		mSetting.add(miChangeImageSize);
		mSetting.addSeparator();
		JMenuItem miMImagePreview = createCustomizedJMenuItem("画像プレビュー(P)",
				KeyEvent.VK_P, defBGColor, font, null, listenerImagePreview);
		mSetting.add(miMImagePreview);
		mb.add(mSetting);
		setJMenuBar(mb);
	}

	private boolean isMaximized() {
		// MAXIMIZED_BOTH is the union of the horizontal and vertical bits, so a window maximized
		// along either axis counts as maximized.
		if ((getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ユーザに対して画像の大きさを変更させるダイアログです。
	 * <p>
	 * モーダルか否かは生成時に指定します。
	 * </p>
	 */
	private class ImageSizeChangeDialog extends JDialog {

		// 画像サイズの変更方法設定
		private JRadioButton radioButtonOriginal, // オリジナルサイズ
							 radioButtonRelative, // 相対指定
							 radioButtonAbsolute; // 絶対指定

		// 画像サイズの変更相対指定のテキストフィールド
		private JTextField textFieldRelativeWidth, textFieldRelativeHeight;

		// 画像サイズの変更絶対指定のテキストフィールド
		private JTextField textFieldAbsoluteWidth, textFieldAbsoluteHeight;

		// 決定とキャンセル
		private JButton buttonDecision, buttonCancel;

		// プレビューで使用
		private double previousWidthCoefficient;
		private double previousHeightCoefficient;
		private int previousDecidedWidth;
		private int previousDecidedHeight;

		/**
		 * 親フレームが存在するダイアログ用の
		 * {@code ImageSizeChangeDialog}を生成します。
		 *
		 * @param owner 親フレーム
		 * @param modal モーダルの場合は{@code true}、さもなくば{@code false}
		 */
		public ImageSizeChangeDialog(Frame owner, boolean modal) {
			// This constructor is used when the dialog is owned by the frame; the preview dialog
			// uses the Dialog-owner constructor below.
			super(owner, "画像サイズ変更", modal);

			// 絶対指定サイズが未設定なら、現在の画像サイズで初期化する
			if (DragonQuestFontEditorFrame.this.decidedWidth == 0
					|| DragonQuestFontEditorFrame.this.decidedHeight == 0) {
				Dimension d = calculateImageSize();
				if (d == null) {
					DragonQuestFontEditorFrame.this.decidedWidth = 1;
					DragonQuestFontEditorFrame.this.decidedHeight = 1;
				} else {
					DragonQuestFontEditorFrame.this.decidedWidth = d.width;
					DragonQuestFontEditorFrame.this.decidedHeight = d.height;
				}
			}

			// プレビューのための初期設定
			previousWidthCoefficient = widthCoefficient;
			previousHeightCoefficient = heightCoefficient;
			previousDecidedWidth = decidedWidth;
			previousDecidedHeight = decidedHeight;

			// This is the dialog's own private init, not the frame's; it builds the fields that
			// changeComponentsEnabled then toggles.
			init();
			changeComponentsEnabled();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			// For a modal dialog this call blocks until the dialog is disposed; for the non-modal
			// one it returns at once, so the caller can read the packed width.
			setVisible(true);
		}

		/**
		 * 親ダイアログが存在するダイアログ用の
		 * {@code ImageSizeChangeDialog}を生成します。
		 *
		 * @param owner 親ダイアログ
		 * @param modal モーダルの場合は{@code true}、さもなくば{@code false}
		 */
		public ImageSizeChangeDialog(Dialog owner, boolean modal) {
			// Used by ImagePreviewDialog with modal false; owning the dialog this way is what
			// turns on the live-preview caret listeners in init.
			super(owner, "画像サイズ変更", modal);

			// 絶対指定サイズが未設定なら、現在の画像サイズで初期化する
			if (DragonQuestFontEditorFrame.this.decidedWidth == 0
					|| DragonQuestFontEditorFrame.this.decidedHeight == 0) {
				Dimension d = calculateImageSize();
				if (d == null) {
					DragonQuestFontEditorFrame.this.decidedWidth = 1;
					DragonQuestFontEditorFrame.this.decidedHeight = 1;
				} else {
					DragonQuestFontEditorFrame.this.decidedWidth = d.width;
					DragonQuestFontEditorFrame.this.decidedHeight = d.height;
				}
			}

			// プレビューのための初期設定
			previousWidthCoefficient = widthCoefficient;
			previousHeightCoefficient = heightCoefficient;
			previousDecidedWidth = decidedWidth;
			previousDecidedHeight = decidedHeight;

			init();
			changeComponentsEnabled();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setVisible(true);
		}

		private void init() {
			Container con = getContentPane();
			con.setBackground(Color.WHITE);
			con.setLayout(new BorderLayout(0, 20));
			Font font = new Font("Monospaced", Font.PLAIN, 16);

			// The group makes the three radio buttons mutually exclusive; the initial selection
			// follows the current imageSizeChangeType.
			ButtonGroup group = new ButtonGroup();

			// リスナ登録
			ItemListener listener = new ListenerImageSizeChangeType();

			// 画像サイズ変更方法指定
			JPanel panelN = createTransparentJPanel(new BorderLayout(0, 0));

			// オリジナルサイズ
			radioButtonOriginal = new JRadioButton("オリジナルサイズ（１倍）",
					imageSizeChangeType == IMAGE_SIZE_CHANGE_TYPE_ORIGINAL);
			radioButtonOriginal.setOpaque(false);
			radioButtonOriginal.setFont(font);
			radioButtonOriginal.addItemListener(listener);
			group.add(radioButtonOriginal);
			panelN.add(radioButtonOriginal, BorderLayout.WEST);
			con.add(panelN, BorderLayout.NORTH);

			// 小数点以下を2桁までとする設定
			NumberFormat f = new DecimalFormat("##0.##");

			// 相対指定や絶対指定
			JPanel panelC = createTransparentJPanel(new BorderLayout(20, 0));
			JPanel panelCW = createTransparentJPanel(new BorderLayout(0, 4));

			// 相対指定設定
			radioButtonRelative = new JRadioButton("相対指定",
					imageSizeChangeType == IMAGE_SIZE_CHANGE_TYPE_RELATIVE);
			radioButtonRelative.setOpaque(false);
			radioButtonRelative.setFont(font);
			radioButtonRelative.addItemListener(listener);
			group.add(radioButtonRelative);
			panelCW.add(radioButtonRelative, BorderLayout.NORTH);

			// 絶対指定設定
			radioButtonAbsolute = new JRadioButton("絶対指定",
					imageSizeChangeType == IMAGE_SIZE_CHANGE_TYPE_ABSOLUTE);
			radioButtonAbsolute.setOpaque(false);
			radioButtonAbsolute.setFont(font);
			radioButtonAbsolute.addItemListener(listener);
			group.add(radioButtonAbsolute);
			panelCW.add(radioButtonAbsolute, BorderLayout.SOUTH);

			panelC.add(panelCW, BorderLayout.WEST);

			JPanel panelCC = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
			JPanel panelCC1 = createTransparentJPanel(new BorderLayout(0, 7));
			JPanel panelCC1N = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

			JLabel labelConstant1 = new JLabel("幅");
			labelConstant1.setFont(font);
			panelCC1N.add(labelConstant1);
			textFieldRelativeWidth = new JTextField(6);
			textFieldRelativeWidth.setFont(font);
			textFieldRelativeWidth.setHorizontalAlignment(JTextField.RIGHT);
			// The factor is shown as a percentage, and parseDouble divides by 100 when reading it
			// back.
			textFieldRelativeWidth.setText(f.format(widthCoefficient * 100));
			panelCC1N.add(textFieldRelativeWidth);
			JLabel labelConstant2 = new JLabel("％");
			labelConstant2.setFont(font);
			panelCC1N.add(labelConstant2);
			panelCC1.add(panelCC1N, BorderLayout.NORTH);

			JPanel panelCC1S = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			JLabel labelConstant3 = new JLabel("幅");
			labelConstant3.setFont(font);
			panelCC1S.add(labelConstant3);
			textFieldAbsoluteWidth = new JTextField(6);
			textFieldAbsoluteWidth.setFont(font);
			textFieldAbsoluteWidth.setHorizontalAlignment(JTextField.RIGHT);
			// Absolute sizes are shown in pixels, already non-zero thanks to the constructor's
			// defaults.
			textFieldAbsoluteWidth.setText(Integer.toString(decidedWidth));
			panelCC1S.add(textFieldAbsoluteWidth);
			panelCC1.add(panelCC1S, BorderLayout.SOUTH);
			panelCC.add(panelCC1);

			JPanel panelCC2 = createTransparentJPanel(new BorderLayout(0, 7));
			JPanel panelCC2N = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			JLabel labelConstant4 = new JLabel("高さ");
			labelConstant4.setFont(font);
			panelCC2N.add(labelConstant4);
			textFieldRelativeHeight = new JTextField(6);
			textFieldRelativeHeight.setFont(font);
			textFieldRelativeHeight.setHorizontalAlignment(JTextField.RIGHT);
			textFieldRelativeHeight.setText(f.format(heightCoefficient * 100));
			panelCC2N.add(textFieldRelativeHeight);
			JLabel labelConstant5 = new JLabel("％");
			labelConstant5.setFont(font);
			panelCC2N.add(labelConstant5);
			panelCC2.add(panelCC2N, BorderLayout.NORTH);

			JPanel panelCC2S = createTransparentJPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			JLabel labelConstant6 = new JLabel("高さ");
			labelConstant6.setFont(font);
			panelCC2S.add(labelConstant6);
			textFieldAbsoluteHeight = new JTextField(6);
			textFieldAbsoluteHeight.setFont(font);
			textFieldAbsoluteHeight.setHorizontalAlignment(JTextField.RIGHT);
			textFieldAbsoluteHeight.setText(Integer.toString(decidedHeight));
			panelCC2S.add(textFieldAbsoluteHeight);
			panelCC2.add(panelCC2S, BorderLayout.SOUTH);
			panelCC.add(panelCC2);

			panelC.add(panelCC, BorderLayout.CENTER);
			con.add(panelC, BorderLayout.CENTER);

			// プレビュー
			if (getOwner() instanceof ImagePreviewDialog) {
				CaretListener caretListener = new ListenerRelativeSize();
				textFieldRelativeWidth.addCaretListener(caretListener);
				textFieldRelativeHeight.addCaretListener(caretListener);
				caretListener = new ListenerAbsoluteSize();
				textFieldAbsoluteWidth.addCaretListener(caretListener);
				textFieldAbsoluteHeight.addCaretListener(caretListener);
			}

			// 決定とキャンセル
			JPanel panelS = createTransparentJPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));

			buttonDecision = new JButton("決定");
			buttonDecision.setFont(font);
			buttonDecision.addActionListener(new ListenerDecision());
			panelS.add(buttonDecision);
			buttonCancel = new JButton("キャンセル");
			buttonCancel.setFont(font);
			buttonCancel.addActionListener(new ListenerCancel());
			panelS.add(buttonCancel);

			con.add(panelS, BorderLayout.SOUTH);
		}

		/**
		 * 相対指定、絶対指定の倍率またはサイズ入力用の
		 * テキストフィールドの活性/非活性の状態を変化させます。
		 * <p>
		 * 現在選択されているラジオボタンに依存します。
		 * オリジナルサイズを選択している場合は、
		 * すべてのテキストフィールドが非活性になります。
		 * </p>
		 */
		private void changeComponentsEnabled() {
			// Only the field pair for the selected mode is editable, so with the original size
			// selected all four fields are disabled.
			textFieldRelativeWidth.setEnabled(radioButtonRelative.isSelected());
			textFieldRelativeHeight.setEnabled(radioButtonRelative.isSelected());
			textFieldAbsoluteWidth.setEnabled(radioButtonAbsolute.isSelected());
			textFieldAbsoluteHeight.setEnabled(radioButtonAbsolute.isSelected());
		}

		/**
		 * パーセント表記の{@code String}を倍率の{@code double}へパースします。
		 *
		 * @param s パースしたい{@code String}
		 * @return {@code s}を100で割った倍率
		 * @throws NumberFormatException 数値でない場合、または倍率が0以下の場合
		 */
		private double parseDouble(String s) throws NumberFormatException {
			// "150" gives 1.5, and "0" or "-20" give a factor of zero or less, which is rejected
			// with a NumberFormatException like non-numeric text.
			double c = Double.parseDouble(s) / 100;
			if (c <= 0) {
				throw new NumberFormatException();
			}
			return c;
		}

		/**
		 * {@code String}から絶対指定表記を{@code int}へのパースを試みます。
		 *
		 * @param s パースしたい{@code String}
		 * @return {@code Integer.parseInt(s)}が正常値の場合は{@code Integer.parseInt(s)}、
		 *         異常値の場合は{@code NumberFormatException}発生
		 * @throws NumberFormatException 異常値の場合
		 */
		private int parseInt(String s) throws NumberFormatException {
			// "0" and negative numbers are rejected; text that is not an integer, such as "12.5",
			// already fails inside Integer.parseInt.
			int size = Integer.parseInt(s);
			if (size <= 0) {
				throw new NumberFormatException();
			}
			return size;
		}

		/**
		 * 画像サイズの変更タイプに指定されたラジオボタンが
		 * 選択された際に動作する{@code ItemListener}です。
		 */
		private class ListenerImageSizeChangeType implements ItemListener {

			/**
			 * コンストラクタ。
			 */
			public ListenerImageSizeChangeType() {
			}

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Switching radio buttons fires DESELECTED for the old one and SELECTED for the
				// new one, so acting only on SELECTED runs this once per switch.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					changeComponentsEnabled();

					// プレビュー
					if (getOwner() instanceof ImagePreviewDialog) {
						// The preview is redrawn in the newly chosen mode from the current field
						// text; text that cannot be parsed leaves the preview unchanged.
						if (radioButtonOriginal.isSelected()) {
							((ImagePreviewDialog) getOwner()).updateImage();
						} else if (radioButtonRelative.isSelected()) {
							try {
								double c1 = parseDouble(textFieldRelativeWidth.getText());
								double c2 = parseDouble(textFieldRelativeHeight.getText());
								((ImagePreviewDialog) getOwner()).updateImage(c1, c2);
							} catch (NumberFormatException ignore) {
								// ignored
							}
						} else {
							try {
								int i1 = parseInt(textFieldAbsoluteWidth.getText());
								int i2 = parseInt(textFieldAbsoluteHeight.getText());
								((ImagePreviewDialog) getOwner()).updateImage(i1, i2);
							} catch (NumberFormatException ignore) {
								// ignored
							}
						}
					}
				}
			}
		}

		/**
		 * 相対指定の幅または高さのテキストフィールドの変更による
		 * プレビューの際に動作する{@code CaretListener}です。
		 */
		private class ListenerRelativeSize implements CaretListener {

			/**
			 * コンストラクタ。
			 */
			public ListenerRelativeSize() {
			}

			@Override
			public void caretUpdate(CaretEvent e) {
				try {
					// Caret updates fire on every edit and cursor move, so the field text is
					// parsed each time; the other axis comes from previous*, not from its field.
					double c = parseDouble(((JTextComponent) e.getSource()).getText());
					if (e.getSource() == textFieldRelativeWidth) {
						// Rebuilding only on a real change keeps plain cursor movement from
						// creating a new image.
						if (c != previousWidthCoefficient) {
							previousWidthCoefficient = c;
							((ImagePreviewDialog) getOwner()).updateImage(previousWidthCoefficient, previousHeightCoefficient);
						}
					} else {
						if (c != previousHeightCoefficient) {
							previousHeightCoefficient = c;
							((ImagePreviewDialog) getOwner()).updateImage(previousWidthCoefficient, previousHeightCoefficient);
						}
					}
				} catch (NumberFormatException ignore) {
					// ignored
				}
			}
		}

		/**
		 * 絶対指定の幅または高さのテキストフィールドの変更による
		 * プレビューの際に動作する{@code CaretListener}です。
		 */
		private class ListenerAbsoluteSize implements CaretListener {

			/**
			 * コンストラクタ。
			 */
			public ListenerAbsoluteSize() {
			}

			@Override
			public void caretUpdate(CaretEvent e) {
				try {
					// Same scheme as the relative listener, but using pixel sizes and parseInt.
					int i = parseInt(((JTextComponent) e.getSource()).getText());
					if (e.getSource() == textFieldAbsoluteWidth) {
						if (i != previousDecidedWidth) {
							previousDecidedWidth = i;
							((ImagePreviewDialog) getOwner()).updateImage(previousDecidedWidth, previousDecidedHeight);
						}
					} else {
						if (i != previousDecidedHeight) {
							previousDecidedHeight = i;
							((ImagePreviewDialog) getOwner()).updateImage(previousDecidedWidth, previousDecidedHeight);
						}
					}
				} catch (NumberFormatException ignore) {
					// ignored
				}
			}
		}

		/**
		 * Commits the chosen mode to the frame's fields. Both values are parsed before anything is
		 * assigned, so invalid input leaves the frame's state untouched.
		 */
		private class ListenerDecision implements ActionListener {
			public ListenerDecision() {
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (radioButtonOriginal.isSelected()) {
						// Choosing the original size leaves the stored factors and pixel sizes as
						// they were, so they reappear the next time the dialog opens.
						imageSizeChangeType = IMAGE_SIZE_CHANGE_TYPE_ORIGINAL;
					} else if (radioButtonRelative.isSelected()) {
						double c1 = parseDouble(textFieldRelativeWidth.getText());
						double c2 = parseDouble(textFieldRelativeHeight.getText());
						imageSizeChangeType = IMAGE_SIZE_CHANGE_TYPE_RELATIVE;
						widthCoefficient = c1;
						heightCoefficient = c2;
					} else { // 絶対指定
						int i1 = parseInt(textFieldAbsoluteWidth.getText());
						int i2 = parseInt(textFieldAbsoluteHeight.getText());
						imageSizeChangeType = IMAGE_SIZE_CHANGE_TYPE_ABSOLUTE;
						decidedWidth = i1;
						decidedHeight = i2;
					}
					// The dialog closes only on success; on a parse failure a modal warning
					// appears and this dialog stays open for correction.
					dispose();
				} catch (NumberFormatException nfe) {
					new WarningDialog();
				}
			}
		}

		private class ListenerCancel implements ActionListener {
			public ListenerCancel() {
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes without writing back; values the preview showed from previous* are
				// discarded with the dialog.
				dispose();
			}
		}

		private class WarningDialog extends ErrorDialog {

			public WarningDialog() {
				// The ErrorDialog constructor runs init and then shows the warning modally, so
				// this call returns only after the user presses OK.
				super(ImageSizeChangeDialog.this, "フォーマットエラー");
			}

			@Override
			protected void init() {
				Container con = getContentPane();
				con.setBackground(Color.WHITE);
				con.setLayout(new BorderLayout(0, 10));
				JPanel panelC = DragonQuestFontEditorFrame.createTransparentJPanel(
						new FlowLayout(FlowLayout.CENTER, 0, 0));
				Font font = new Font("Monospaced", Font.PLAIN, 16);
				JLabel labelContent = new JLabel("入力文字列の形式が不正です。");
				labelContent.setFont(font);
				panelC.add(labelContent);
				con.add(panelC, BorderLayout.CENTER);
				JPanel panelS = DragonQuestFontEditorFrame.createTransparentJPanel(
						new FlowLayout(FlowLayout.CENTER, 0, 0));
				buttonOK = new JButton("O K");
				buttonOK.setFont(font);
				// ListenerCloseDialog is an inner class of ErrorDialog, created here in the
				// context of this warning, so its dispose closes this warning.
				buttonOK.addActionListener(new ErrorDialog.ListenerCloseDialog());
				panelS.add(buttonOK);
				con.add(panelS, BorderLayout.SOUTH);
			}
		}
	}

	/**
	 * 保存する画像のプレビューを表示するための
	 * ダイアログです。
	 * <p>
	 * モーダルダイアログです。
	 * </p>
	 */
	private class ImagePreviewDialog extends JDialog {

		private ImageView imageView;

		private BackgroundChanger backgroundChanger;

		/**
		 * コンストラクタ。
		 */
		public ImagePreviewDialog() {
			// The preview is modal and owned by the frame, so the frame is blocked while it is
			// open.
			super(DragonQuestFontEditorFrame.this, "画像プレビュー", true);
			// init must run first, because every updateImage overload writes into imageView.
			init();
			// The first image uses the committed size mode; later changes come from the companion
			// size dialog.
			switch (imageSizeChangeType) {
			case IMAGE_SIZE_CHANGE_TYPE_ORIGINAL:
				updateImage();
				break;
			case IMAGE_SIZE_CHANGE_TYPE_RELATIVE:
				updateImage(widthCoefficient, heightCoefficient);
				break;
			default:
				updateImage(decidedWidth, decidedHeight);
				break;
			}
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			addWindowListener(new ListenerWindowClosing());
			// The changing background runs only when some text uses transparency, so transparent
			// pixels show against a moving colour.
			if (containsTransparentStyle()) {
				// 透明部分が分かるように背景色を変化させ続ける
				backgroundChanger = new BackgroundChanger();
				backgroundChanger.start();
			}
			// The non-modal size dialog returns right away; its packed width places the preview to
			// its right. On a 1920×1080 screen with a 400-pixel dialog, the preview is
			// rint(1728)-400 = 1328 wide and rint(972) = 972 high.
			JDialog imgSizeDialog = new ImageSizeChangeDialog(ImagePreviewDialog.this, false);
			int w = imgSizeDialog.getWidth();
			setLocation(w, 0);
			Dimension screenSize = getToolkit().getScreenSize();
			setSize((int) Math.rint(screenSize.width * 0.9) - w, (int) Math.rint(screenSize.height * 0.9));
			// Because the dialog is modal, this blocks until the preview closes.
			setVisible(true);
		}

		/**
		 * プレビューを表す{@code JLabel}の画像を、元のサイズの画像で更新します。
		 */
		public void updateImage() {
			// The preview always renders as PNG, whatever format was last used for saving.
			imageView.setImage(DragonQuestFontEditorFrame.this.createImage(ImageManager.FORMAT_PNG));
		}

		/**
		 * The parameters shadow the frame's fields of the same names, so previewing never changes
		 * the committed size settings.
		 */
		public void updateImage(double widthCoefficient, double heightCoefficient) {
			imageView.setImage(DragonQuestFontEditorFrame.this.createImage(ImageManager.FORMAT_PNG, widthCoefficient, heightCoefficient));
		}

		public void updateImage(int decidedWidth, int decidedHeight) {
			imageView.setImage(DragonQuestFontEditorFrame.this.createImage(ImageManager.FORMAT_PNG, decidedWidth, decidedHeight));
		}

		private void init() {
			Container con = getContentPane();
			con.setBackground(Color.WHITE);
			con.setLayout(new BorderLayout(0, 0));

			// プレビュー部分
			imageView = new ImageView();
			// The viewport starts white; BackgroundChanger recolours this viewport when
			// transparency is used.
			JScrollPane scrolPane = new JScrollPane(imageView);
			scrolPane.getViewport().setBackground(Color.WHITE);
			con.add(scrolPane, BorderLayout.CENTER);
		}

		/**
		 * A label that implements Scrollable so the scroll pane uses its own increments; it never
		 * stretches to the viewport, so large images get scrollbars.
		 */
		private class ImageView extends JLabel implements Scrollable {
			private final int unitIncrement = 10; // スクロールバーが進む量

			public ImageView() {
				setHorizontalAlignment(JLabel.LEFT);
				setVerticalAlignment(JLabel.TOP);
			}

			public void setImage(Image img) {
				// The preferred size equals the image size, which is what the scroll pane scrolls
				// over.
				setPreferredSize(new Dimension(img.getWidth(this), img.getHeight(this)));
				setBackground(editSpace.getBackground());
				setIcon(new ImageIcon(img));
			}

			@Override
			public Dimension getPreferredScrollableViewportSize() {
				return getPreferredSize();
			}

			@Override
			public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
												  int direction) {
				return unitIncrement;
			}

			@Override
			public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
												   int direction) {
				// One block scroll moves a visible extent minus 10 pixels of overlap, so a
				// 600-pixel-wide view scrolls 590 pixels horizontally.
				return orientation == SwingConstants.HORIZONTAL
						? visibleRect.width - unitIncrement
						: visibleRect.height - unitIncrement;
			}

			@Override
			public boolean getScrollableTracksViewportWidth() {
				return false;
			}

			@Override
			public boolean getScrollableTracksViewportHeight() {
				return false;
			}
		}

		/**
		 * A background thread that drifts a colour in small random steps every 50 ms and hands
		 * each colour to the event dispatch thread.
		 */
		private class BackgroundChanger extends Thread {

			private Color color;

			// RGBそれぞれの変化の向き
			private boolean[] direction;

			private Random random;

			/**
			 * volatile so that a stop request made on the event dispatch thread is seen by this
			 * thread's loop.
			 */
			private volatile boolean stopRequested;

			public BackgroundChanger() {
				super("BackgroundChanger");
				random = new Random();
				// nextInt(0xFFFFFF + 1) yields any 24-bit RGB value, and Color(int) makes it fully
				// opaque.
				color = new Color(random.nextInt(0xFFFFFF + 1));
				direction = new boolean[3];
				for (int i = 0; i < direction.length; i++) {
					direction[i] = random.nextBoolean();
				}
			}

			public void requestStop() {
				stopRequested = true;
			}

			@Override
			public void run() {
				while (!stopRequested) {
					// The colour is captured in a final local because changeColor replaces the
					// field before the queued Runnable runs.
					final Color current = color;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							imageView.setBackground(current);
							// The parent is the scroll pane's viewport, which fills the area
							// around and behind the image.
							imageView.getParent().setBackground(current);
						}
					});

					changeColor();
					try {
						// 50 ms gives about 20 colour steps per second; interrupts are ignored, so
						// the loop ends only through requestStop.
						sleep(50);
					} catch (InterruptedException ignore) {
						// ignored
					}
				}
			}

			/**
			 * Each channel moves 0–2 steps in its current direction and is clamped to 0..255. For
			 * red at 254 going up by 2: min(256,255) = 255. Reaching a bound re-draws that
			 * channel's direction at random, so a channel may stay at the bound for several steps
			 * until the draw turns it around.
			 */
			private void changeColor() {
				// RGBにおいてそれぞれtrueなら明るく、falseなら暗く
				int r, g, b;
				if (direction[0]) {
					r = Math.min(color.getRed() + random.nextInt(3), 0xFF);
				} else {
					r = Math.max(color.getRed() - random.nextInt(3), 0x00);
				}
				if (direction[1]) {
					g = Math.min(color.getGreen() + random.nextInt(3), 0xFF);
				} else {
					g = Math.max(color.getGreen() - random.nextInt(3), 0x00);
				}
				if (direction[2]) {
					b = Math.min(color.getBlue() + random.nextInt(3), 0xFF);
				} else {
					b = Math.max(color.getBlue() - random.nextInt(3), 0x00);
				}
				color = new Color(r, g, b);
				if (r == 0x00 || r == 0xFF) {
					direction[0] = random.nextBoolean();
				}
				if (g == 0x00 || g == 0xFF) {
					direction[1] = random.nextBoolean();
				}
				if (b == 0x00 || b == 0xFF) {
					direction[2] = random.nextBoolean();
				}
			}
		}

		private class ListenerWindowClosing extends WindowAdapter {

			public ListenerWindowClosing() {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// The thread exists only when transparency was found, hence the null check;
				// stopping it here keeps it from updating a disposed dialog.
				if (backgroundChanger != null) {
					backgroundChanger.requestStop();
				}
			}
		}
	}

	/**
	 * ファイルの書き込み中に入出力例外が発生した際に表示する
	 * エラーダイアログです。
	 * <p>
	 * モーダルダイアログです。
	 * </p>
	 */
	private class FileWriteErrorDialog extends ErrorDialog {

		/**
		 * Constructing this dialog shows it modally, so the caller continues only after OK is
		 * pressed.
		 */
		public FileWriteErrorDialog() {
			super(DragonQuestFontEditorFrame.this, "ファイル書き込みエラー");
		}

		@Override
		protected void init() {
			Container con = getContentPane();
			con.setBackground(Color.WHITE);
			con.setLayout(new BorderLayout(0, 10));
			// One grid row for each of the three message lines.
			JPanel panelC = createTransparentJPanel(new GridLayout(3, 1));
			Font font = new Font("Monospaced", Font.PLAIN, 16);

			JLabel[] labelContents = new JLabel[3];
			labelContents[0] = new JLabel("ファイルの書き込みに失敗しました。");
			labelContents[1] = new JLabel("ファイルが読み取り専用になっていないか、");
			labelContents[2] = new JLabel("他のアプリケーションで使用していないかを確認してください。");
			for (int i = 0; i < labelContents.length; i++) {
				labelContents[i].setFont(font);
				panelC.add(labelContents[i]);
			}
			con.add(panelC, BorderLayout.CENTER);

			JPanel panelS = DragonQuestFontEditorFrame.createTransparentJPanel(
					new FlowLayout(FlowLayout.CENTER, 0, 0));
			buttonOK = new JButton("O K");
			buttonOK.setFont(font);
			buttonOK.addActionListener(new ErrorDialog.ListenerCloseDialog());
			panelS.add(buttonOK);
			con.add(panelS, BorderLayout.SOUTH);
		}

	}

	/**
	 * テンプレートファイルの読み込み中に入出力例外が発生した際に表示する
	 * エラーダイアログです。
	 * <p>
	 * モーダルダイアログです。
	 * </p>
	 */
	private class FileReadErrorDialog extends ErrorDialog {

		public FileReadErrorDialog() {
			super(DragonQuestFontEditorFrame.this, "ファイル読み込みエラー");
		}

		@Override
		protected void init() {
			Container con = getContentPane();
			con.setBackground(Color.WHITE);
			con.setLayout(new BorderLayout(0, 10));
			JPanel panelC = DragonQuestFontEditorFrame.createTransparentJPanel(
					new FlowLayout(FlowLayout.CENTER, 0, 0));
			Font font = new Font("Monospaced", Font.PLAIN, 16);

			JLabel labelContent = new JLabel("ファイルの読み込みに失敗しました。");
			labelContent.setFont(font);
			panelC.add(labelContent);
			con.add(panelC, BorderLayout.CENTER);

			JPanel panelS = DragonQuestFontEditorFrame.createTransparentJPanel(
					new FlowLayout(FlowLayout.CENTER, 0, 0));
			buttonOK = new JButton("O K");
			buttonOK.setFont(font);
			buttonOK.addActionListener(new ErrorDialog.ListenerCloseDialog());
			panelS.add(buttonOK);
			con.add(panelS, BorderLayout.SOUTH);
		}
	}

	/**
	 * テンプレートや画像を保存する際に、
	 * エディタペインが何も記述していない場合に表示するエラーダイアログです。
	 * <p>
	 * モーダルダイアログです。
	 * </p>
	 */
	private class ContentsEmptyErrorDialog extends ErrorDialog {

		public ContentsEmptyErrorDialog() {
			super(DragonQuestFontEditorFrame.this, "書き込み内容エラー");
		}

		@Override
		protected void init() {
			Container con = getContentPane();
			con.setBackground(Color.WHITE);
			con.setLayout(new BorderLayout(0, 10));
			JPanel panelC = DragonQuestFontEditorFrame.createTransparentJPanel(
					new FlowLayout(FlowLayout.CENTER, 0, 0));
			Font font = new Font("Monospaced", Font.PLAIN, 16);
			JLabel labelContent = new JLabel("書き込む内容がありません。");
			labelContent.setFont(font);
			panelC.add(labelContent);
			con.add(panelC, BorderLayout.CENTER);
			JPanel panelS = DragonQuestFontEditorFrame.createTransparentJPanel(
					new FlowLayout(FlowLayout.CENTER, 0, 0));
			buttonOK = new JButton("O K");
			buttonOK.setFont(font);
			buttonOK.addActionListener(new ErrorDialog.ListenerCloseDialog());
			panelS.add(buttonOK);
			con.add(panelS, BorderLayout.SOUTH);
		}
	}

	/**
	 * Base for the modal error dialogs: the constructor calls the subclass's init, packs and
	 * shows, so a bare new expression shows the whole message and blocks until it closes.
	 */
	private abstract class ErrorDialog extends JDialog {

		protected JButton buttonOK;

		protected ErrorDialog(Frame owner, String title) {
			super(owner, title, true);
			// The window's close button does nothing, so the OK button that init creates is the
			// only way to dismiss the dialog.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			// init runs inside this constructor, before any subclass field initializer or
			// constructor body, so subclass init methods must not depend on their own fields.
			init();
			pack();
			setVisible(true);
		}

		protected ErrorDialog(Dialog owner, String title) {
			super(owner, title, true);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			init();
			pack();
			setVisible(true);
		}

		// コンストラクタから呼ばれ、ダイアログの内容を配置する
		protected abstract void init();

		protected class ListenerCloseDialog implements ActionListener {
			public ListenerCloseDialog() {
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposes the enclosing ErrorDialog instance that created this listener.
				dispose();
			}
		}
	}

	private class ListenerReadTemplate implements ActionListener {
		public ListenerReadTemplate() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// ファイル選択画面がWindowsモードになるようにする。
			LookAndFeel defaultLookAndFeel = UIManager.getLookAndFeel();
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignore) {
				// ignored
			}

			// The chooser opens in the last template directory from the settings.
			JFileChooser fc = new JFileChooser(settings.getSettingAsFile(UserSettings.TEMPLATE_DIRECTORY));
			fc.setDialogTitle("テンプレート読込");
			if (fc.showOpenDialog(DragonQuestFontEditorFrame.this) == JFileChooser.APPROVE_OPTION) {
				File inputFile = fc.getSelectedFile();
				// A name that does not refer to an existing regular file is ignored without any
				// message.
				if (inputFile.exists() && inputFile.isFile()) {
					try {
						// The edit space content is replaced, and the directory is remembered only
						// after a successful read.
						setText(TemplateManager.readTemplate(inputFile));
						settings.setSetting(UserSettings.TEMPLATE_DIRECTORY, fc.getCurrentDirectory());
					} catch (IOException ioe) {
						new FileReadErrorDialog();
					}
				}
			}

			try {
				// Restoring the look and feel affects only components created afterwards; the
				// chooser and any error dialog were already created under the Windows look and
				// feel.
				UIManager.setLookAndFeel(defaultLookAndFeel);
			} catch (UnsupportedLookAndFeelException ignore) {
				// ignored
			}
			editSpace.requestFocus();
		}
	}

	private class ListenerWriteTemplate implements ActionListener {

		public ListenerWriteTemplate() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String text = getText();
			// Null or empty text shows the empty-content error without opening a chooser.
			if (text != null && text.length() != 0) {
				// ファイル選択画面がWindowsモードになるようにする。
				LookAndFeel defaultLookAndFeel = UIManager.getLookAndFeel();
				try {
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignore) {
					// ignored
				}

				JFileChooser fc = new JFileChooser(settings.getSettingAsFile(UserSettings.TEMPLATE_DIRECTORY));
				fc.setDialogTitle("テンプレート書込");
				FileFilter tff = new TxtFileFilter();
				fc.addChoosableFileFilter(tff);
				fc.setFileFilter(tff);
				if (fc.showSaveDialog(DragonQuestFontEditorFrame.this) == JFileChooser.APPROVE_OPTION) {
					File outputFile;
					String extension = FileFilterExtension.getExtension(fc.getSelectedFile());
					// "memo" becomes "memo.txt". When getExtension returns an empty string, only
					// "txt" is appended with no extra dot. Any other extension is kept exactly as
					// typed.
					if (extension == null) {
						outputFile = new File(fc.getSelectedFile().getAbsolutePath() + ".txt");
					} else if (extension.length() == 0) {
						outputFile = new File(fc.getSelectedFile().getAbsolutePath() + "txt");
					} else {
						outputFile = fc.getSelectedFile();
					}
					try {
						TemplateManager.writeTemplate(outputFile, text);
						settings.setSetting(UserSettings.TEMPLATE_DIRECTORY,
								fc.getCurrentDirectory());
					} catch (IOException ioe) {
						new FileWriteErrorDialog();
					}
				}

				try {
					UIManager.setLookAndFeel(defaultLookAndFeel);
				} catch (UnsupportedLookAndFeelException ignore) {
					// ignored
				}
				editSpace.requestFocus();
			} else {
				new ContentsEmptyErrorDialog();
			}
		}

		/**
		 * A filter for .txt files, preselected in the template save dialog.
		 */
		private class TxtFileFilter extends FileFilterExtension {
			public TxtFileFilter() {
				super("テキストファイル");
				addExtension("txt");
			}
		}
	}

	private class ListenerCreateImage implements ActionListener {
		public ListenerCreateImage() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A null image size is treated as empty content, the same as an empty template.
			if (calculateImageSize() != null) {
				// ファイル選択画面がWindowsモードになるようにする。
				LookAndFeel defaultLookAndFeel = UIManager.getLookAndFeel();
				try {
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignore) {
					// ignored
				}

				JFileChooser fc = new JFileChooser(settings.getSettingAsString(UserSettings.IMAGE_SAVE_DIRECTORY));
				fc.setDialogTitle("画像作成");
				// addChoosableFileFilterの処理順序でJComboBoxに追加されていく。
				FileFilter[] ffs = new FileFilter[] { new PngFileFilter(),
						new JpegFileFilter(), new GifFileFilter() };
				for (FileFilter ff : ffs) {
					fc.addChoosableFileFilter(ff);
				}
				// With the "all files" choice removed, the selected filter is always one of these
				// three, so the format branches below cover every case.
				fc.setAcceptAllFileFilterUsed(false);
				// The last saved format preselects its filter; any value other than PNG or JPEG
				// selects GIF.
				String format = settings.getSettingAsString(UserSettings.SAVE_IMAGE_FORMAT);

				if (format.equals(ImageManager.FORMAT_PNG)) {
					fc.setFileFilter(ffs[0]);
				} else if (format.equals(ImageManager.FORMAT_JPEG)) {
					fc.setFileFilter(ffs[1]);
				} else {
					fc.setFileFilter(ffs[2]);
				}

				if (fc.showSaveDialog(DragonQuestFontEditorFrame.this) == JFileChooser.APPROVE_OPTION) {
					// The format comes from the filter that is active when the user approves, not
					// from the preselected one.
					FileFilter currentFileFilter = fc.getFileFilter();
					if (currentFileFilter instanceof PngFileFilter) {
						format = ImageManager.FORMAT_PNG;
					} else if (currentFileFilter instanceof JpegFileFilter) {
						format = ImageManager.FORMAT_JPEG;
					} else {
						format = ImageManager.FORMAT_GIF;
					}

					File outputFile;
					String extension = FileFilterExtension.getExtension(fc.getSelectedFile());
					// "title" saved with the JPEG filter becomes "title.jpg". A name that already
					// has an extension is kept as typed, and the data is still written in the
					// filter's format.
					if (extension == null) {
						String postfix;
						if (format.equals(ImageManager.FORMAT_PNG)) {
							postfix = ".png";
						} else if (format.equals(ImageManager.FORMAT_JPEG)) {
							postfix = ".jpg";
						} else {
							postfix = ".gif";
						}
						outputFile = new File(fc.getSelectedFile().getAbsolutePath() + postfix);
					} else if (extension.length() == 0) {
						String postfix;
						if (format.equals(ImageManager.FORMAT_PNG)) {
							postfix = "png";
						} else if (format.equals(ImageManager.FORMAT_JPEG)) {
							postfix = "jpg";
						} else {
							postfix = "gif";
						}
						outputFile = new File(fc.getSelectedFile().getAbsolutePath() + postfix);
					} else {
						outputFile = fc.getSelectedFile();
					}

					try {
						// Dispatches on the size mode committed by ImageSizeChangeDialog,
						// mirroring the initial choice in ImagePreviewDialog.
						switch (imageSizeChangeType) {
						case IMAGE_SIZE_CHANGE_TYPE_ORIGINAL:
							saveImage(outputFile, format);
							break;
						case IMAGE_SIZE_CHANGE_TYPE_RELATIVE:
							saveImage(outputFile, format, widthCoefficient, heightCoefficient);
							break;
						default:
							saveImage(outputFile, format, decidedWidth, decidedHeight);
							break;
						}
						// The directory is remembered only when saveImage did not throw.
						settings.setSetting(UserSettings.IMAGE_SAVE_DIRECTORY,
								fc.getCurrentDirectory());
					} catch (IOException ioe) {
						new FileWriteErrorDialog();
					}

					// The format is remembered even when writing failed, so the next save
					// preselects it.
					settings.setSetting(UserSettings.SAVE_IMAGE_FORMAT, format);
				}

				try {
					UIManager.setLookAndFeel(defaultLookAndFeel);
				} catch (UnsupportedLookAndFeelException ignore) {
					// ignore
				}
				editSpace.requestFocus();
			} else {
				new ContentsEmptyErrorDialog();
			}
		}

		private class PngFileFilter extends FileFilterExtension {
			public PngFileFilter() {
				super("PNG ファイル");
				addExtension("png");
			}
		}

		/**
		 * Any of the three common JPEG extensions counts as already present, so none of them gets
		 * ".jpg" appended.
		 */
		private class JpegFileFilter extends FileFilterExtension {
			public JpegFileFilter() {
				super("JPEG ファイル");
				addExtension("jpg");
				addExtension("jpeg");
				addExtension("jpe");
			}
		}

		private class GifFileFilter extends FileFilterExtension {
			public GifFileFilter() {
				super("GIF ファイル");
				addExtension("gif");
			}
		}
	}

	private class ListenerColorChange implements ActionListener {

		public ListenerColorChange() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command defaults to the item's text: "文字色変更" and "文字色変更(F)" select the
			// foreground, while both background labels select the background.
			boolean isForeground = e.getActionCommand().startsWith("文");
			Color current;
			String title;
			if (isForeground) {
				current = editSpace.getForeground();
				title = "文字色変更";
			} else {
				current = editSpace.getBackground();
				title = "背景色変更";
			}

			// Without a selection, the whole edit space colour changes and is saved to the
			// settings, but only when it differs from the current colour.
			if (getSelectedText() == null) {
				Color result = JColorChooser.showDialog(DragonQuestFontEditorFrame.this, title, current);
				if (result != null && !result.equals(current)) {
					if (isForeground) {
						editSpace.setForeground(result);
						settings.setSetting(UserSettings.EDIT_SPACE_FOREGROUND, result);
					} else {
						editSpace.setBackground(result);
						settings.setSetting(UserSettings.EDIT_SPACE_BACKGROUND, result);
					}
				}
			} else {
				// With a selection, the colour goes only to the selected range, is applied even if
				// unchanged, and is not saved to the settings.
				Color result = JColorChooser.showDialog(DragonQuestFontEditorFrame.this,
						title + "（選択範囲）", current);
				if (result != null) {
					if (isForeground) {
						setForegroundPartially(result);
					} else {
						setBackgroundPartially(result);
					}
				}
			}

			editSpace.requestFocus();
		}
	}

	private class ListenerTransparency implements ItemListener {
		public ListenerTransparency() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// The source is either a check box or a check box menu item; labels starting with the
			// foreground character control text transparency.
			boolean isForeground = ((AbstractButton) e.getSource()).getActionCommand().startsWith("文");
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			if (isForeground) {
				if (getSelectedText() == null) {
					setForegroundTransparent(selected);
				} else {
					setForegroundTransparentPartially(selected);
				}
				// Syncing the sibling widget fires this listener once more for that widget with
				// the same state; in that second pass both setSelected calls change nothing, so
				// the recursion stops.
				checkBoxEditSpaceForegroundTransparent.setSelected(selected);
				menuItemForegroundTransparent.setSelected(selected);
			} else {
				if (getSelectedText() == null) {
					setBackgroundTransparent(selected);
				} else {
					setBackgroundTransparentPartially(selected);
				}
				checkBoxEditSpaceBackgroundTransparent.setSelected(selected);
				menuItemBackgroundTransparent.setSelected(selected);
			}
			editSpace.requestFocus();
		}
	}

	private class ListenerImageSizeChange implements ActionListener {
		public ListenerImageSizeChange() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The modal dialog blocks here until it is closed, and only then does focus return to
			// the edit space.
			new ImageSizeChangeDialog(DragonQuestFontEditorFrame.this, true);
			editSpace.requestFocus();
		}
	}

	private class ListenerImagePreview implements ActionListener {

		public ListenerImagePreview() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same emptiness check as image creation; the preview dialog is modal and blocks until
			// closed.
			if (calculateImageSize() != null) {
				new ImagePreviewDialog();
			} else {
				new ContentsEmptyErrorDialog();
			}
			editSpace.requestFocus();
		}
	}

	private class ListenerWindow extends WindowAdapter {
		public ListenerWindow() {
		}

		@Override
		public void windowClosing(WindowEvent e) {
			// All changes made through setSetting during the session are saved only here, when the
			// window is closing.
			settings.saveSettings();
		}

		@Override
		public void windowOpened(WindowEvent e) {
			// Guards against a window opened before init has created the edit space.
			if (editSpace != null) {
				editSpace.requestFocus();
			}
		}
	}

	private class ListenerResizedOrMoved extends ComponentAdapter {
		public ListenerResizedOrMoved() {
		}

		@Override
		public void componentResized(ComponentEvent e) {
			// Skipping maximized states keeps the stored bounds as the normal-window bounds that
			// init restores.
			if (!isMaximized()) {
				settings.setSetting(UserSettings.WINDOW_WIDTH, getWidth());
				settings.setSetting(UserSettings.WINDOW_HEIGHT, getHeight());
			}
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			if (!isMaximized()) {
				settings.setSetting(UserSettings.WINDOW_LOCATION_X, getX());
				settings.setSetting(UserSettings.WINDOW_LOCATION_Y, getY());
			}
		}
	}

	private class ListenerWindowMaximized implements WindowStateListener {
		public ListenerWindowMaximized() {
		}

		@Override
		public void windowStateChanged(WindowEvent e) {
			// Stores true when either maximized bit is set, consistent with isMaximized.
			settings.setSetting(UserSettings.IS_WINDOW_MAXIMIZED,
					(e.getNewState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == 0 
							? false
							: true);
		}
	}

	private class ListenerMenuEdit implements MenuListener {
		public ListenerMenuEdit() {
		}

		@Override
		public void menuSelected(MenuEvent e) {
			// Recomputed each time the menu opens, because undo history, selection and clipboard
			// contents change between openings.
			menuItemUndo.setEnabled(canUndo());
			menuItemRedo.setEnabled(canRedo());
			boolean selected = getSelectedText() != null;
			menuItemCut.setEnabled(selected);
			menuItemCopy.setEnabled(selected);
			menuItemDelete.setEnabled(selected);
			// Paste is enabled only when the clipboard holds a non-empty string.
			menuItemPaste.setEnabled(existsStringAtClipboard());
			String text = getText();
			menuItemSelectAll.setEnabled(text != null && text.length() > 0);
		}

		@Override
		public void menuDeselected(MenuEvent e) {
		}

		@Override
		public void menuCanceled(MenuEvent e) {
		}
	}

	private class ListenerMenuFunctionalButtons implements ItemListener {
		public ListenerMenuFunctionalButtons() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Re-adding the same panel instance at NORTH restores it; validate re-lays out the
				// frame so the change appears at once.
				panelNN.add(panelFunctionalButtons, BorderLayout.NORTH);
				settings.setSetting(UserSettings.SHOW_FUNCTIONAL_BUTTONS, true);
			} else {
				panelNN.remove(panelFunctionalButtons);
				settings.setSetting(UserSettings.SHOW_FUNCTIONAL_BUTTONS, false);
			}
			validate();
		}
	}

	private class ListenerMenuTransparency implements ItemListener {
		public ListenerMenuTransparency() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Same scheme as the function buttons, using the CENTER slot of the upper panel.
				panelNN.add(panelTransparency, BorderLayout.CENTER);
				settings.setSetting(UserSettings.SHOW_TRANSPARENCY, true);
			} else {
				panelNN.remove(panelTransparency);
				settings.setSetting(UserSettings.SHOW_TRANSPARENCY, false);
			}
			validate();
		}
	}

	private class ListenerMenuSymbolButtons implements ItemListener {
		public ListenerMenuSymbolButtons() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// The symbol-button panel goes back into the CENTER of the north panel, under the
				// function and transparency rows.
				panelN.add(panelSymbolButtons, BorderLayout.CENTER);
				settings.setSetting(UserSettings.SHOW_SYMBOL_BUTTONS, true);
			} else {
				panelN.remove(panelSymbolButtons);
				settings.setSetting(UserSettings.SHOW_SYMBOL_BUTTONS, false);
			}

			validate();
		}
	}
}
