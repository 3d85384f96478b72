package slime.dqfont.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * ユーザーが変更した各種設定項目。<br>
 * 一度変更した設定は終了後に次回の起動まで引き継がれる。
 */
public class UserSettings {
	/** 編集画面文字色 */
	public static final String EDIT_SPACE_FOREGROUND = "EditSpaceForeground";
	/** 編集画面背景色 */
	public static final String EDIT_SPACE_BACKGROUND = "EditSpaceBackground";
	/** 編集画面ウインドウ幅 */
	public static final String WINDOW_WIDTH = "WindowWidth";
	/** 編集画面ウインドウ高さ */
	public static final String WINDOW_HEIGHT = "WindowHeight";
	/** 編集画面ウインドウ位置X座標 */
	public static final String WINDOW_LOCATION_X = "WindowLocationX";
	/** 編集画面ウインドウ位置Y座標 */
	public static final String WINDOW_LOCATION_Y = "WindowLocationY";
	/** 編集画面ウインドウ最大化 */
	public static final String IS_WINDOW_MAXIMIZED = "IsWindowMaximized";
	/** 画像ファイル保存ディレクトリ */
	public static final String IMAGE_SAVE_DIRECTORY = "ImageSaveDirectory";
	/** 画像ファイル保存形式 */
	public static final String SAVE_IMAGE_FORMAT = "SaveImageFormat";
	/** テンプレートファイル保存ディレクトリ */
	public static final String TEMPLATE_DIRECTORY = "TemplateDirectory";
	/** 機能ボタン表示 */
	public static final String SHOW_FUNCTIONAL_BUTTONS = "ShowFunctionalButtons";
	/** 透明度表示 */
	public static final String SHOW_TRANSPARENCY = "ShowTransparency";
	/** 記号ボタン表示 */
	public static final String SHOW_SYMBOL_BUTTONS = "ShowSymbolButtons";

	/** 設定内容を保存するファイル名 */
	private static final String FILENAME = "settings.properties";

	/** 保存・読み込み対象のプロパティリスト */
	private Properties settings;

	/**
	 * ユーザー設定を管理するクラス。<br>
	 * 設定ファイルから読み込んだユーザー設定に基づき生成される。<br>
	 * 設定内容は、メソッドを使って設定してもファイルに設定しない限り、次回起動時に展開されない。
	 */
	public UserSettings() {
		initSettings();
	}

	/**
	 * 設定内容(int型)を取得する。
	 *
	 * @param type 取得したい設定内容を表す定数
	 * @return 設定内容
	 * @throws IllegalStateException 値が想定外
	 * @see #getSettingAsBoolean(String)
	 * @see #getSettingAsString(String)
	 * @see #getSettingAsColor(String)
	 * @see #getSettingAsFile(String)
	 */
	public int getSettingAsInt(String type) throws IllegalStateException {
		try {
			return Integer.parseInt(settings.getProperty(type));
		} catch (NumberFormatException nfe) {
			throw new IllegalStateException();
		}
	}

	/**
	 * 設定内容(boolean型)を取得する。
	 *
	 * @param type 取得したい設定内容を表す定数
	 * @return 設定内容
	 * @see #getSettingAsInt(String)
	 * @see #getSettingAsString(String)
	 * @see #getSettingAsColor(String)
	 * @see #getSettingAsFile(String)
	 */
	public boolean getSettingAsBoolean(String type) {
		return new Boolean(settings.getProperty(type));
	}

	/**
	 * 設定内容(String型)を取得する。
	 *
	 * @param type 取得したい設定内容を表す定数
	 * @return 設定内容
	 * @see #getSettingAsInt(String)
	 * @see #getSettingAsBoolean(String)
	 * @see #getSettingAsColor(String)
	 * @see #getSettingAsFile(String)
	 */
	public String getSettingAsString(String type) {
		return settings.getProperty(type);
	}

	/**
	 * 設定内容(Color型)を取得する。
	 *
	 * @param type 取得したい設定内容を表す定数
	 * @return 設定内容
	 * @throws IllegalStateException 値が想定外
	 * @see #getSettingAsInt(String)
	 * @see #getSettingAsBoolean(String)
	 * @see #getSettingAsString(String)
	 * @see #getSettingAsFile(String)
	 */
	public Color getSettingAsColor(String type) throws IllegalStateException {
		try {
			return new Color(Integer.parseInt(settings.getProperty(type)));
		} catch (NumberFormatException nfe) {
			throw new IllegalStateException();
		}
	}

	/**
	 * 設定内容(File型)を取得する。
	 *
	 * @param type 取得したい設定内容を表す定数
	 * @return 設定内容
	 * @see #getSettingAsInt(String)
	 * @see #getSettingAsBoolean(String)
	 * @see #getSettingAsString(String)
	 * @see #getSettingAsColor(String)
	 */
	public File getSettingAsFile(String type) {
		return new File(settings.getProperty(type));
	}

	/**
	 * 設定内容(int型)を変更する。<br>
	 * ファイルに変更を保存するときは{@link #saveSettings()}を使用する。
	 *
	 * @param type 変更する設定内容を表す定数
	 * @param value 変更後の値
	 * @see #setSetting(String, boolean)
	 * @see #setSetting(String, String)
	 * @see #setSetting(String, Color)
	 * @see #setSetting(String, File)
	 */
	public void setSetting(String type, int value) {
		settings.setProperty(type, Integer.toString(value));
	}

	/**
	 * 設定内容(boolean型)を変更する。
	 * ファイルに変更を保存するときは{@link #saveSettings()}を使用する。
	 *
	 * @param type 変更する設定内容を表す定数
	 * @param value 変更後の値
	 * @see #setSetting(String, int)
	 * @see #setSetting(String, String)
	 * @see #setSetting(String, Color)
	 * @see #setSetting(String, File)
	 */
	public void setSetting(String type, boolean value) {
		settings.setProperty(type, Boolean.toString(value));
	}

	/**
	 * 設定内容(String型)を変更する。
	 * ファイルに変更を保存するときは{@link #saveSettings()}を使用する。
	 *
	 * @param type 変更する設定内容を表す定数
	 * @param value 変更後の値
	 * @see #setSetting(String, int)
	 * @see #setSetting(String, boolean)
	 * @see #setSetting(String, Color)
	 * @see #setSetting(String, File)
	 */
	public void setSetting(String type, String value) {
		settings.setProperty(type, value);
	}

	/**
	 * 設定内容(Color型)を変更する。
	 * ファイルに変更を保存するときは{@link #saveSettings()}を使用する。
	 *
	 * @param type 変更する設定内容を表す定数
	 * @param value 変更後の値
	 * @see #setSetting(String, int)
	 * @see #setSetting(String, boolean)
	 * @see #setSetting(String, String)
	 * @see #setSetting(String, File)
	 */
	public void setSetting(String type, Color value) {
		settings.setProperty(type, Integer.toString(value.getRGB()));
	}

	/**
	 * 設定内容(File型)を変更する。
	 * ファイルに変更を保存するときは{@link #saveSettings()}を使用する。
	 *
	 * @param type 変更する設定内容を表す定数
	 * @param value 変更後の値
	 * @see #setSetting(String, int)
	 * @see #setSetting(String, boolean)
	 * @see #setSetting(String, String)
	 * @see #setSetting(String, Color)
	 */
	public void setSetting(String type, File value) {
		settings.setProperty(type, value.getAbsolutePath());
	}

	/**
	 * 設定内容をファイルに書き出す
	 */
	public void saveSettings() {
		OutputStream out = null;
		try {
			out = new FileOutputStream(FILENAME);
			settings.store(out, null);
		} catch (IOException ioe) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * プロパティの初期化を行う。
	 */
	private void initSettings() {
		settings = new Properties();

		loadSettings();

		if (settings.getProperty(EDIT_SPACE_FOREGROUND) == null)
			setSetting(EDIT_SPACE_FOREGROUND, Color.WHITE);

		if (settings.getProperty(EDIT_SPACE_BACKGROUND) == null)
			setSetting(EDIT_SPACE_BACKGROUND, Color.BLACK);

		if (settings.getProperty(WINDOW_WIDTH) == null || settings.getProperty(WINDOW_HEIGHT) == null) {
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			setSetting(WINDOW_WIDTH, (int)Math.rint(dimension.width * 0.8));
			setSetting(WINDOW_HEIGHT, (int)Math.rint(dimension.height * 0.8));
		}

		if (settings.getProperty(WINDOW_LOCATION_X) == null
				|| settings.getProperty(WINDOW_LOCATION_Y) == null) {
			setSetting(WINDOW_LOCATION_X, 0);
			setSetting(WINDOW_LOCATION_Y, 0);
		}

		if (settings.getProperty(IS_WINDOW_MAXIMIZED) == null)
			setSetting(IS_WINDOW_MAXIMIZED, false);

		if (settings.getProperty(SAVE_IMAGE_FORMAT) == null)
			setSetting(SAVE_IMAGE_FORMAT, ImageManager.FORMAT_PNG);

		if (settings.getProperty(TEMPLATE_DIRECTORY) == null) {
			File directory = new File("template");
			if (!directory.exists())
				directory.mkdir();
			else if (!directory.isDirectory())
				directory = new File("");

			setSetting(TEMPLATE_DIRECTORY, directory);
		}

		if (settings.getProperty(SHOW_FUNCTIONAL_BUTTONS) == null)
			setSetting(SHOW_FUNCTIONAL_BUTTONS, true);

		if (settings.getProperty(SHOW_TRANSPARENCY) == null)
			setSetting(SHOW_TRANSPARENCY, false);

		if (settings.getProperty(SHOW_SYMBOL_BUTTONS) == null)
			setSetting(SHOW_SYMBOL_BUTTONS, true);
	}

	/**
	 * 設定ファイルを読み込む
	 */
	private void loadSettings() {
		InputStream in = null;
		try {
			in = new FileInputStream(FILENAME);
			settings.load(in);
		} catch (IOException ioe) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
}
