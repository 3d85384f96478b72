/*
 * Loads a PNG sheet from the classpath, cuts it into 8×8 cells keyed by the characters in
 * CHARACTERS order, and hands out per-character images recolored on request. State lives in two
 * static maps. createFontImageMap must run before createFontImageForEditorMap, and both must run
 * before the matching getters, or those calls hit a null map. Every getter looks up a map and
 * passes the cell to createColoredImage, which builds a fresh image on each call.
 */
package slime.dqfont.editor.wof;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import slime.dqfont.editor.DragonQuestFont;

/**
 * 「ドラクエ風フォントジェネレーター」の画像データによる、フォントの文字の画像です。
 * <p>
 * フォント画像ファイルは8×8ドットの文字を横に16文字ずつ、
 * {@link DragonQuestFont#CHARACTERS}の順に並べたものです。
 * 白のドットが文字、黒のドットが背景を表します。
 * </p>
 */
public class DragonQuestFontImage {
	/** フォント画像ファイルの名前 */
	private static final String FILENAME = "DragonQuestFontImage.png";
	/** 文字の幅と高さ */
	private static final int FONT_SIZE = 8;
	/** フォント画像ファイルの横に並ぶ文字数 */
	private static final int COLUMNS = 16;
	/** 編集スペースでの文字の幅と高さ */
	private static final int FONT_SIZE_FOR_EDITOR = 16;

	/** 文字ごとの8×8の画像 */
	private static Map<Character, BufferedImage> fontImageMap;
	/** 文字ごとの編集スペース用の画像 */
	private static Map<Character, BufferedImage> fontImageForEditorMap;

	private DragonQuestFontImage() {}

	/**
	 * フォント画像ファイルを読み込み、文字ごとの画像を作成します。
	 * @throws IOException フォント画像ファイルが読み込めない場合
	 */
	public static void createFontImageMap() throws IOException {
		InputStream in = DragonQuestFontImage.class.getResourceAsStream(FILENAME);
		// The name is resolved relative to this class's package; null means the resource is
		// absent.
		if (in == null) throw new IOException(FILENAME + " がありません");
		BufferedImage sheet;
		try {
			sheet = ImageIO.read(in);
		} finally {
			// Closing in finally releases the stream even when ImageIO.read throws.
			in.close();
		}
		// ImageIO.read returns null when no installed reader recognizes the data.
		if (sheet == null) throw new IOException(FILENAME + " を読み込めません");
		String characters = DragonQuestFont.CHARACTERS;
		fontImageMap = new HashMap<Character, BufferedImage>();
		for (int i = 0; i < characters.length(); i++) {
			// Cells run left to right, 16 per row. For example, index 17 gives column 1 and row 1,
			// so x=8 and y=8.
			int x = i % COLUMNS * FONT_SIZE;
			int y = i / COLUMNS * FONT_SIZE;
			// Cells lying outside the sheet are skipped, so a short sheet leaves those characters
			// unmapped; their images come out as background only.
			if (x + FONT_SIZE <= sheet.getWidth() && y + FONT_SIZE <= sheet.getHeight()) {
				fontImageMap.put(characters.charAt(i), sheet.getSubimage(x, y, FONT_SIZE, FONT_SIZE));
			}
		}
	}

	/**
	 * 文字ごとの画像から、編集スペース用の大きさの画像を作成します。
	 */
	public static void createFontImageForEditorMap() {
		fontImageForEditorMap = new HashMap<Character, BufferedImage>();
		for (Map.Entry<Character, BufferedImage> entry : fontImageMap.entrySet()) {
			// Each cell is drawn scaled to 16×16, twice the 8×8 size, onto an RGB image without
			// alpha.
			BufferedImage image = new BufferedImage(FONT_SIZE_FOR_EDITOR, FONT_SIZE_FOR_EDITOR, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.drawImage(entry.getValue(), 0, 0, FONT_SIZE_FOR_EDITOR, FONT_SIZE_FOR_EDITOR, null);
			g.dispose();
			fontImageForEditorMap.put(entry.getKey(), image);
		}
	}

	/**
	 * 8×8の文字の画像を返します。
	 * @param  c 文字
	 * @param  foreground 文字色
	 * @param  background 背景色
	 * @return 文字の画像
	 */
	public static Image getFontImage(char c, Color foreground, Color background) {
		// A character that is undefined or was skipped gives null here, which yields a solid
		// background image.
		return createColoredImage(fontImageMap.get(c), FONT_SIZE, foreground, background);
	}

	/**
	 * 編集スペース用の大きさの文字の画像を返します。
	 * @param  c 文字
	 * @param  foreground 文字色
	 * @param  background 背景色
	 * @return 文字の画像
	 */
	public static Image getFontImageForEditor(char c, Color foreground, Color background) {
		return createColoredImage(fontImageForEditorMap.get(c), FONT_SIZE_FOR_EDITOR, foreground, background);
	}

	/**
	 * 編集スペース用の大きさの、黒地に白の文字の画像を返します。
	 * @param  c 文字
	 * @return 文字の画像
	 */
	public static Image getFontImageForEditor(char c) {
		return getFontImageForEditor(c, Color.WHITE, Color.BLACK);
	}

	/**
	 * 白のドットを文字色に、それ以外を背景色にした画像を作成します。
	 * 文字の画像がない場合は背景色のみの画像になります。
	 */
	private static BufferedImage createColoredImage(BufferedImage dots, int size, Color foreground, Color background) {
		// Because the image is ARGB, the alpha of the given colors is kept.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// The mask drops alpha, and only pixels that are exactly white count as dots; any
				// other value, even near-white, becomes background.
				boolean isDot = dots != null && (dots.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
				image.setRGB(x, y, isDot ? foreground.getRGB() : background.getRGB());
			}
		}
		return image;
	}
}
