/*
 * Static helpers that perform user actions on a Swing editor from a test thread. Component work
 * runs on the event dispatch thread through onEdt, which waits and rethrows the task's exception.
 * A click that opens a modal dialog is queued with clickLater, so the test thread stays free to
 * poll for the dialog with waitDialog and answer it. The dialog helpers end with flush, so events
 * queued while a dialog closes are handled before the test goes on. Components are found by a
 * depth-first walk that includes the starting container.
 */
package slime.dqfont.editor;

import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * エディタのテストで、ユーザの操作を代わりに行うための補助です。
 */
public class EditorTestSupport {

	private EditorTestSupport() {
	}

	/** 設定ファイルを消して、初期設定から始めます。 */
	public static void clearSettings() {
		// The delete result is ignored, so a missing file is fine.
		new File("settings.properties").delete();
	}

	/** {@code main}を呼び、開いたエディタのフレームを返します。 */
	public static <T extends JFrame> T startEditor(Class<T> type, Runnable main) throws Exception {
		// Frames open before main are excluded, so only a frame that main itself created and
		// showed is returned.
		List<Frame> before = List.of(Frame.getFrames());
		SwingUtilities.invokeAndWait(main);
		for (Frame frame : Frame.getFrames()) {
			if (type.isInstance(frame) && !before.contains(frame) && frame.isShowing()) {
				return type.cast(frame);
			}
		}
		throw new AssertionError(type.getSimpleName() + " が開かれていません");
	}

	/** ウィンドウを閉じたときのリスナを呼んでから、フレームを破棄します（終了はしません）。 */
	public static void close(JFrame frame) throws Exception {
		onEdt(() -> {
			WindowEvent e = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
			// The listeners are called directly rather than posting the event, so they run while
			// the frame's own EXIT_ON_CLOSE handling is never triggered.
			for (WindowListener listener : frame.getWindowListeners()) {
				listener.windowClosing(e);
			}
			frame.dispose();
			return null;
		});
	}

	/** イベントディスパッチスレッドで実行し、その結果を返します。 */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Exceptions from the task are carried back and rethrown on the test thread. Errors such
		// as a failed assertion are reported by invokeAndWait as InvocationTargetException.
		// Calling this from the event dispatch thread makes invokeAndWait throw.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** キーボードから文字列を入力します。'\n'はEnterキーです。 */
	public static void type(Component c, String text) throws Exception {
		onEdt(() -> {
			for (char ch : text.toCharArray()) {
				// For a newline, a VK_ENTER press is sent before the typed event, as a keyboard
				// does, because text components insert line breaks on the key press.
				if (ch == '\n') {
					c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, ch));
				}
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
			}
			return null;
		});
	}

	/** キーを押します。 */
	public static void press(Component c, int keyCode, int modifiers) throws Exception {
		onEdt(() -> {
			// Only KEY_PRESSED is sent, which is the event that key bindings such as Ctrl+Z
			// respond to.
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** 指定された表示文字列のボタンまたはメニュー項目をクリックします。 */
	public static void click(Container container, String text) throws Exception {
		onEdt(() -> {
			button(container, text).doClick();
			return null;
		});
	}

	/** 「画像作成」で、指定されたフィルタと拡張子なしのファイル名で画像を保存し、読み込んで返します。 */
	public static BufferedImage saveImage(JFrame editor, File folder, String filter, String extension) throws Exception {
		// The name counts the folder's entries so that repeated saves differ; the first is image0.
		// The editor is expected to add the extension that the read then appends.
		File file = new File(folder, "image" + folder.list().length);
		clickLater(button(editor, "画像作成"));
		chooseFile("画像作成", filter, file);
		return ImageIO.read(new File(file.getPath() + "." + extension));
	}

	/** ボタンやメニュー項目を後でクリックします。モーダルダイアログが開いても待ちません。 */
	public static void clickLater(AbstractButton button) {
		// doClick inside invokeAndWait would block until a modal dialog closes, whereas
		// invokeLater returns at once.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** コンテナ内の指定された型の{@code index}番目のコンポーネントを返します。 */
	public static <T extends Component> T find(Container container, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		collect(container, type, found);
		// Returns null when fewer than index + 1 matches exist; the order is container before
		// children, left to right.
		return found.size() > index ? found.get(index) : null;
	}

	/** コンテナ内やメニュー内で、指定された表示文字列のボタンまたはメニュー項目を返します。 */
	public static AbstractButton button(Container container, String text) {
		List<AbstractButton> found = new ArrayList<>();
		collect(container, AbstractButton.class, found);
		for (AbstractButton button : found) {
			if (text.equals(button.getText()) || text.equals(button.getActionCommand())) {
				return button;
			}
		}
		// Items of a closed menu are not in the frame's component tree, so each JMenu's own items
		// are searched next, one level deep.
		for (AbstractButton button : found) {
			if (button instanceof JMenu) {
				for (Component item : ((JMenu) button).getMenuComponents()) {
					if (item instanceof AbstractButton && text.equals(((AbstractButton) item).getText())) {
						return (AbstractButton) item;
					}
				}
			}
		}
		return null;
	}

	/** 指定されたタイトルのダイアログが開くのを待ちます。 */
	public static Dialog waitDialog(String title) throws InterruptedException {
		// Polls every window 200 times at 50 ms, about 10 seconds, matching on the exact title and
		// on showing state.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					return (Dialog) window;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("ダイアログ「" + title + "」が開きません");
	}

	/** エラーダイアログが開くのを待って、「O K」で閉じます。 */
	public static void closeErrorDialog(String title) throws Exception {
		Dialog dialog = waitDialog(title);
		onEdt(() -> {
			button(dialog, "O K").doClick();
			return null;
		});
		flush();
	}

	/** ファイル選択ダイアログで、指定された説明のフィルタとファイルを選んで承認します。 */
	public static void chooseFile(String title, String filterDescription, File file) throws Exception {
		Dialog dialog = waitDialog(title);
		onEdt(() -> {
			// A null description keeps the chooser's current filter, and when several filters
			// share a description the last one wins.
			JFileChooser chooser = find(dialog, JFileChooser.class, 0);
			assertNotNull(chooser);
			if (filterDescription != null) {
				for (FileFilter filter : chooser.getChoosableFileFilters()) {
					if (filter.getDescription().equals(filterDescription)) {
						chooser.setFileFilter(filter);
					}
				}
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		flush();
	}

	/** 色の選択ダイアログで色を選んで「了解」を押します。 */
	public static void chooseColor(String title, Color color) throws Exception {
		Dialog dialog = waitDialog(title);
		onEdt(() -> {
			find(dialog, JColorChooser.class, 0).setColor(color);
			button(dialog, "OK").doClick();
			return null;
		});
		flush();
	}

	/**
	 * 画像サイズ変更ダイアログで、指定されたラジオボタンを選び、幅と高さを入力して「決定」を押します。
	 * 相対指定と絶対指定の入力欄は、相対の幅、絶対の幅、相対の高さ、絶対の高さの順に並びます。
	 */
	public static Dialog changeImageSize(String type, String width, String height) throws Exception {
		Dialog dialog = waitDialog("画像サイズ変更");
		// The fields run relative width, absolute width, relative height, absolute height. So the
		// absolute choice uses indices 1 and 3, and the relative one uses 0 and 2.
		int offset = "絶対指定".equals(type) ? 1 : 0;
		onEdt(() -> {
			button(dialog, type).doClick();
			find(dialog, JTextField.class, offset).setText(width);
			find(dialog, JTextField.class, offset + 2).setText(height);
			return null;
		});
		// The click is queued so a format error dialog opened by 決定 does not block; the dialog is
		// returned so callers can check it stayed open.
		clickLater(button(dialog, "決定"));
		return dialog;
	}

	/** 後で実行されたイベントがすべて処理されるのを待ちます。 */
	public static void flush() throws Exception {
		// invokeAndWait runs this empty task only after everything queued before it.
		onEdt(() -> null);
	}

	private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}
}
