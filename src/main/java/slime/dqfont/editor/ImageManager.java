/*
 * Renders the characters of a StyledDocument onto a grid of 8-pixel cells, then scales the result
 * if asked and writes it as PNG, JPEG or GIF. Each saveImage overload gets its image from the
 * matching createImage overload. It then sends GIF output through Encoder and every other format
 * through ImageIO. For JPEG, createImage uses the opaque RGB renderer and for any other format the
 * ARGB renderer with a transparency mask; the sized variants pass that result through
 * createScaledImage. calculateImageSize and both renderers repeat the same grid-size rule, so they
 * must be changed together, and all of them return null for empty or newline-only text.
 */
package slime.dqfont.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import slime.image.gif.Encoder;

/**
 * 文章などをイメージファイルとして書き出すためのクラス。
*/
public class ImageManager {
	/** PNG形式 */
	public static final String FORMAT_PNG = "PNG";
	/** JPEG形式 */
	public static final String FORMAT_JPEG = "JPEG";
	/** GIF形式 */
	public static final String FORMAT_GIF = "GIF";

	/** フォントサイズ */
	private static final int FONT_SIZE = 8;
	/** ドラゴンクエストフォント */
	private static final Font FONT_8 = new Font("DragonQuestFCIntact", Font.PLAIN, ImageManager.FONT_SIZE);

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private ImageManager() {

	}

	/**
	 * 文章をイメージファイルとして保存する。<br>
	 * {@link #FORMAT_PNG}もしくは{@link #FORMAT_JPEG}の場合、ファイルの拡張子を書き出し形式に合わせる必要がある。
	 *
	 * @param styledDocument 文章
	 * @param outputFile 保存先ファイル
	 * @param format 書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @return 保存に成功したらtrue
	 * @throws IOException 入出力エラー
	 * @see #saveImage(StyledDocument, File, String, Color, Color, double, double)
	 * @see #saveImage(StyledDocument, File, String, Color, Color, int, int)
	 */
	public static boolean saveImage(StyledDocument styledDocument, File outputFile, String format, Color defaultForeground, Color defaultBackground) throws IOException {
		// Returns null when the document has no text or only newlines, which this method reports
		// as false without creating the file.
		BufferedImage image = createImage(styledDocument, format, defaultForeground, defaultBackground);

		if (image == null)
			return false;

		// Format names are matched with case-sensitive equals, so only the exact constant takes
		// the GIF branch. Any other name goes to ImageIO.write, which returns false when it has no
		// writer for that name.
		if (format.equals(FORMAT_GIF)) {
			// Encoderを使用してBufferedImageをGIFに変換する
			BufferedOutputStream outputStream = null;
			try {
				// Opening the stream creates or truncates outputFile before the image bytes are
				// written.
				outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
				outputStream.write(Encoder.encode(image, false));
			} finally {
				// The null check covers a FileOutputStream constructor that throws before
				// assignment; the stream is closed even when write fails, and the IOException
				// still propagates.
				if (outputStream != null)
					outputStream.close();
			}
		} else if (!ImageIO.write(image, format, outputFile))
			return false;

		// Reached after either a GIF write or a successful ImageIO.write; errors during writing
		// surface as IOException rather than false.
		return true;
	}

	/**
	 * 文章をイメージファイルとして保存する。<br>
	 * {@link #FORMAT_PNG}もしくは{@link #FORMAT_JPEG}の場合、ファイルの拡張子を書き出し形式に合わせる必要がある。
	 *
	 * @param styledDocument 文章
	 * @param outputFile 保存先ファイル
	 * @param format 書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @param widthCoefficient 横方向の拡大率
	 * @param heightCoefficient 縦方向の拡大率
	 * @return 保存に成功したらtrue
	 * @throws IOException 入出力エラー
	 * @see #saveImage(StyledDocument, File, String, Color, Color)
	 * @see #saveImage(StyledDocument, File, String, Color, Color, int, int)
	 */
	public static boolean saveImage(StyledDocument styledDocument, File outputFile, String format, Color defaultForeground, Color defaultBackground, double widthCoefficient, double heightCoefficient) throws IOException {
		// Scale factors are applied to the unscaled grid size computed from the document; see the
		// rounding in the matching createImage.
		BufferedImage image = createImage(styledDocument, format, defaultForeground, defaultBackground, widthCoefficient, heightCoefficient);

		if (image == null)
			return false;

		if (format.equals(FORMAT_GIF)) {
			BufferedOutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
				outputStream.write(Encoder.encode(image, false));
			} finally {
				if (outputStream != null)
					outputStream.close();
			}
		} else if (!ImageIO.write(image, format, outputFile))
			return false;

		return true;
	}

	/**
	 * 文章をイメージファイルとして保存する。<br>
	 * {@link #FORMAT_PNG}もしくは{@link #FORMAT_JPEG}の場合、ファイルの拡張子を書き出し形式に合わせる必要がある。
	 *
	 * @param styledDocument 文章
	 * @param outputFile 保存先ファイル
	 * @param format 書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @param decidedWidth 横幅
	 * @param decidedHeight 高さ
	 * @return 保存に成功したらtrue
	 * @throws IOException 入出力エラー
	 * @see #saveImage(StyledDocument, File, String, Color, Color)
	 * @see #saveImage(StyledDocument, File, String, Color, Color, double, double)
	 */
	public static boolean saveImage(StyledDocument styledDocument, File outputFile, String format, Color defaultForeground, Color defaultBackground, int decidedWidth, int decidedHeight) throws IOException {
		// The image is rendered at grid size first and then resampled to exactly decidedWidth by
		// decidedHeight.
		BufferedImage image = createImage(styledDocument, format, defaultForeground, defaultBackground, decidedWidth, decidedHeight);

		if (image == null)
			return false;

		if (format.equals(FORMAT_GIF)) {
			BufferedOutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
				outputStream.write(Encoder.encode(image, false));
			} finally {
				if (outputStream != null)
					outputStream.close();
			}
		} else if (!ImageIO.write(image, format, outputFile))
			return false;

		return true;
	}

	/**
	 * 書き出し形式が{@link #FORMAT_JPEG}の場合は背景の透明指定を解除した<code>BufferedImage</code>を生成する。<br>
	 * 文章が空の場合は<code>null</code>が返る。<br>
	 *
	 * @param styledDocument 文章
	 * @param format 使用する書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @return 生成した<code>BufferedImage</code>
	 */
	public static BufferedImage createImage(StyledDocument styledDocument, String format, Color defaultForeground, Color defaultBackground) {
		// A null format throws NullPointerException here, before any rendering.
		if (format.equals(FORMAT_JPEG))
			return createOpaqueImage(styledDocument, defaultForeground, defaultBackground);
		else
			return createTransparentImage(styledDocument, defaultForeground, defaultBackground);
	}

	/**
	 * 拡大率を指定して<code>BufferedImage</code>を生成する。<br>
	 * 書き出し形式が{@link #FORMAT_JPEG}の場合は背景の透明指定を解除する。<br>
	 * 文章が空の場合は<code>null</code>が返る。<br>
	 *
	 * @param styledDocument 文章
	 * @param format 使用する書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @param widthCoefficient 横方向の拡大率
	 * @param heightCoefficient 縦方向の拡大率
	 * @return 生成した<code>BufferedImage</code>
	 */
	public static BufferedImage createImage(StyledDocument styledDocument, String format, Color defaultForeground, Color defaultBackground, double widthCoefficient, double heightCoefficient) {
		Dimension dimension = calculateImageSize(styledDocument);
		if (dimension == null)
			return null;
		// Math.rint rounds half to even, and the result is clamped to at least 1 because a
		// BufferedImage needs positive sizes. For example, a 24x8 grid with coefficients 2.5 and
		// 1.5 gives 60x12, and a coefficient of 0.01 on width 24 gives 0.24, rounded to 0 and
		// raised to 1.
		int width = Math.max((int)Math.rint(dimension.width * widthCoefficient), 1);
		int height = Math.max((int)Math.rint(dimension.height * heightCoefficient), 1);
		// The int overload renders the document again, so the text is read twice on this path.
		return createImage(styledDocument, format, defaultForeground, defaultBackground, width, height);
	}

	/**
	 * 横幅・高さを指定して<code>BufferedImage</code>を生成する。<br>
	 * 書き出し形式が{@link #FORMAT_JPEG}の場合は背景の透明指定を解除する。<br>
	 * 文章が空の場合は<code>null</code>が返る。<br>
	 *
	 * @param styledDocument 文章
	 * @param format 使用する書き出し形式
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @param decidedWidth 横幅
	 * @param decidedHeight 高さ
	 * @return 生成した<code>BufferedImage</code>
	 */
	public static BufferedImage createImage(StyledDocument styledDocument, String format, Color defaultForeground, Color defaultBackground, int decidedWidth, int decidedHeight) {
		BufferedImage image;
		// JPEG gets an opaque TYPE_INT_RGB image in which transparency attributes are ignored;
		// every other format string gets the ARGB image with alpha applied.
		if (format.equals(FORMAT_JPEG))
			image = createOpaqueImage(styledDocument, defaultForeground, defaultBackground);
		else
			image = createTransparentImage(styledDocument, defaultForeground, defaultBackground);

		if (image == null)
			return null;

		// When the requested size equals the rendered size, the rendered image itself is returned
		// unchanged.
		return createScaledImage(image, decidedWidth, decidedHeight);
	}

	/**
	 * 文章からBufferedImageを作成した場合の横幅・高さを計算する。<br>
	 * ただし、文章が0字か改行のみだった場合は<code>null</code>が返る。
	 *
	 * @param styledDocument 文章
	 * @return 計算ができた場合は横幅・高さを含む<code>Dimension</code>。
	 *         計算に失敗すると<code>null</code>が返る。
	 */
	public static Dimension calculateImageSize(StyledDocument styledDocument) {
		// Reading from offset 0 to getLength() is always in range, so the BadLocationException
		// branch only satisfies the compiler.
		int length = styledDocument.getLength();
		String text;
		try {
			text = styledDocument.getText(0, length);
		} catch (BadLocationException ble) { // 発生しない
			return null;
		}

		if (text == null || text.length() == 0)
			return null;

		// String.split drops trailing empty strings, so trailing newlines add no rows, and a text
		// made only of newlines yields an empty array and maxLength 0.
		String[] character = text.split("\n");
		int maxLength = 0;
		for (int i = 0; i < character.length; i++)
			maxLength = Math.max(maxLength, character[i].length());
		if (maxLength == 0)
			return null;
		// Each char takes one 8-pixel cell. For example, "ABC\nDE" splits into rows of lengths 3
		// and 2, giving 3*8 by 2*8 = 24x16.
		return new Dimension(maxLength * FONT_SIZE, character.length * FONT_SIZE);
	}

	/**
	 * 指定したBufferedImageを指定の横幅・高さに拡大縮小した画像を生成する。
	 *
	 * @param bufferedImage 対象のBufferedImage
	 * @param decidedWidth 横幅
	 * @param decidedHeight 高さ
	 * @return 拡大縮小したBufferedImage
	 */
	public static BufferedImage createScaledImage(BufferedImage bufferedImage, int decidedWidth, int decidedHeight) {
		// The identity case returns the same instance rather than a copy, so callers must not
		// assume a new image.
		if (bufferedImage.getWidth() == decidedWidth && bufferedImage.getHeight() == decidedHeight)
			return bufferedImage;

		// The copy keeps the source's image type, so an ARGB source keeps its alpha channel after
		// scaling.
		BufferedImage copyImage = new BufferedImage(decidedWidth, decidedHeight, bufferedImage.getType());
		// Each coefficient is target size over source size. For example, 24 to 48 gives 2.0 and 24
		// to 36 gives 1.5.
		double widthCoefficient = (double)decidedWidth / bufferedImage.getWidth();
		double heightCoefficient = (double)decidedHeight / bufferedImage.getHeight();

		int interpolationType;
		// Nearest neighbour is used only when both coefficients are whole numbers, such as 2.0 and
		// 3.0, which keeps the cell pixels sharp. Any fraction on either axis selects bilinear,
		// including reductions such as 0.5.
		if (widthCoefficient - Math.floor(widthCoefficient) == 0D
				&& heightCoefficient - Math.floor(heightCoefficient) == 0D)
			// 整数倍の拡大率の場合は補間を行わない
			interpolationType = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		else
			interpolationType = AffineTransformOp.TYPE_BILINEAR;

		// The scale is anchored at the origin, so the whole source maps exactly onto the
		// destination bounds, and filter writes into copyImage.
		AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(widthCoefficient, heightCoefficient), interpolationType);

		op.filter(bufferedImage, copyImage);

		return copyImage;
	}

	/**
	 * 透明背景のBufferedImageを作成する。
	 *
	 * @param styledDocument 文章
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @return 生成したBufferedImage
	 */
	private static BufferedImage createTransparentImage(StyledDocument styledDocument, Color defaultForeground, Color defaultBackground) {
		// Two parallel images are drawn cell by cell: image holds the visible colours, and
		// imageTransparency is a mask where white keeps a pixel and pure black marks it for zero
		// alpha.
		int length = styledDocument.getLength();
		String text;
		try {
			text = styledDocument.getText(0, length);
		} catch (BadLocationException ble) { // 発生しない
			return null;
		}

		if (text == null || text.length() == 0)
			return null;

        // This sizing repeats calculateImageSize exactly and must stay identical to it for the
        // scaled sizes to match.
        String[] character = text.split("\n");
        int maxLength = 0;
        for (int i = 0; i < character.length; i++)
            maxLength = Math.max(maxLength, character[i].length());
        if (maxLength == 0)
            return null;
        int width = maxLength * FONT_SIZE;
        int height = character.length * FONT_SIZE;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g  = image.getGraphics();
        // The default background is filled over the whole image first, so cells past the end of
        // shorter rows show it.
        g.setColor(defaultBackground);
        g.fillRect(0, 0, width, height);
        g.setFont(FONT_8);
        FontMetrics fontMetrics = g.getFontMetrics();
        // drawString positions text by its baseline, so y + ascent places the glyph's top at the
        // top of its 8-pixel cell.
        int ascent = fontMetrics.getAscent();

        // 透明指定を行う場合はこのイメージ上で行う
        BufferedImage imageTransparency = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics gTransparency = imageTransparency.getGraphics();
        gTransparency.setFont(FONT_8);
        gTransparency.setColor(Color.WHITE);
        // The mask starts all white, so every pixel stays opaque unless a cell below marks it
        // black.
        gTransparency.fillRect(0, 0, width, height);

        // 書き出し処理。
        int x = 0;
        int y = 0;
        // Since text came from getText(0, length), the index i is also the document offset, which
        // keeps getCharacterElement(i) in step with each char.
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A newline only moves to the next row and draws nothing; every other char, including
            // spaces, fills one cell.
            if (c == '\n') {
                x = 0;
                y += FONT_SIZE;
            } else {
                AttributeSet attributeSet = styledDocument.getCharacterElement(i).getAttributes();

                Color writeForeground;
                // The attribute's foreground colour is used only when FOREGROUND_CHANGED is true;
                // otherwise the default applies even if a Foreground attribute is present.
                Boolean isForegroundChanged = (Boolean)attributeSet.getAttribute(DragonQuestFontEditorFrame.FOREGROUND_CHANGED);
                if (isForegroundChanged != null && isForegroundChanged)
                    writeForeground = (Color)attributeSet.getAttribute(StyleConstants.Foreground);
                else
                    writeForeground = defaultForeground;

                Color writeBackground;
                Boolean isBackgroundChanged = (Boolean)attributeSet.getAttribute(DragonQuestFontEditorFrame.BACKGROUND_CHANGED);
                if (isBackgroundChanged != null && isBackgroundChanged)
                    writeBackground = (Color)attributeSet.getAttribute(StyleConstants.Background);
                else
                    writeBackground = defaultBackground;

                g.setColor(writeBackground);
                g.fillRect(x, y, FONT_SIZE, FONT_SIZE);

                g.setColor(writeForeground);
                g.drawString(Character.toString(c), x, y + ascent);

                // 透明指定
                Boolean isBackgroundTransparent = (Boolean)attributeSet.getAttribute(DragonQuestFontEditorFrame.BACKGROUND_TRANSPARENT);
                // An explicit BACKGROUND_TRANSPARENT value decides; only when it is absent does a
                // background colour with alpha 0 count as transparent.
                if ((isBackgroundTransparent == null && writeBackground.getAlpha() == 0)
                		|| (isBackgroundTransparent != null && isBackgroundTransparent)) {
                    gTransparency.setColor(Color.BLACK);
                    gTransparency.fillRect(x, y, FONT_SIZE, FONT_SIZE);
                }

                Boolean isForegroundTransparent= (Boolean)attributeSet.getAttribute(DragonQuestFontEditorFrame.FOREGROUND_TRANSPARENT);
                // The glyph is drawn on the mask in black or white. A transparent glyph on an
                // opaque cell therefore punches holes, and an opaque glyph on a blackened cell
                // redraws its pixels white so they stay visible.
                if ((isForegroundTransparent == null && writeForeground.getAlpha() == 0)
                		|| (isForegroundTransparent != null && isForegroundTransparent))
                    gTransparency.setColor(Color.BLACK);
                else
                    gTransparency.setColor(Color.WHITE);

                gTransparency.drawString(Character.toString(c), x, y + ascent);

                x += FONT_SIZE;
            }
        }
        // Both graphics contexts are released before the per-pixel pass reads the mask.
        g.dispose();
        gTransparency.dispose();

        // 最後に黒で描かれた個所のみアルファ値を0にする。(アルファチャンネル対応)
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++)
                if (imageTransparency.getRGB(j, i) == Color.BLACK.getRGB())
                    image.setRGB(j, i, image.getRGB(j, i) & 0x00FFFFFF);

        // The final pass keeps the colour bits of masked pixels and clears only the alpha byte;
        // for example, 0xFF336699 becomes 0x00336699.
        return image;
	}

	/**
	 * 不透明背景のBufferedImageを作成する。
	 *
	 * @param styledDocument 文章
	 * @param defaultForeground デフォルトの文字色
	 * @param defaultBackground デフォルトの背景色
	 * @return 生成したBufferedImage
	 */
	private static BufferedImage createOpaqueImage(StyledDocument styledDocument, Color defaultForeground, Color defaultBackground) {
		// The cells are laid out the same way as in createTransparentImage, but a TYPE_INT_RGB
		// image has no alpha channel to clear.
		int length = styledDocument.getLength();
		String text;
		try {
			text = styledDocument.getText(0, length);
		} catch (BadLocationException ble) { // 発生しない
			return null;
		}

		if (text == null || text.length() == 0)
			return null;

        String[] character = text.split("\n");
        int maxLength = 0;
        for (int i = 0; i < character.length; i++)
            maxLength = Math.max(maxLength, character[i].length());
        if (maxLength == 0)
            return null;
        int width = maxLength * FONT_SIZE;
        int height = character.length * FONT_SIZE;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g  = image.getGraphics();
        g.setColor(defaultBackground);
        g.fillRect(0, 0, width, height);
        g.setFont(FONT_8);
        FontMetrics fontMetrics = g.getFontMetrics();
        int ascent = fontMetrics.getAscent();

        // 書き出し処理。透明指定は無視する。
        int x = 0;
        int y = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                x = 0;
                y += FONT_SIZE;
            } else {
                AttributeSet attributeSet = styledDocument.getCharacterElement(i).getAttributes();

                // Unlike the transparent renderer, any Foreground or Background attribute present
                // is used here without checking the CHANGED flags, and the defaults apply only
                // when the attribute is absent.
                Color writeForeground = (Color)attributeSet.getAttribute(StyleConstants.Foreground);
                if (writeForeground == null)
                    writeForeground = defaultForeground;

                Color writeBackground = (Color)attributeSet.getAttribute(StyleConstants.Background);
                if (writeBackground == null)
                	writeBackground = defaultBackground;

                g.setColor(writeBackground);
                g.fillRect(x, y, FONT_SIZE, FONT_SIZE);

                g.setColor(writeForeground);
                g.drawString(Character.toString(c), x, y + ascent);

                x += FONT_SIZE;
            }
        }
        g.dispose();

        // Returns null only for empty or newline-only text, as in the transparent renderer.
        return image;
	}
}
