package slime.dqfont.editor.wof;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.text.StyleConstants;

import slime.dqfont.editor.DragonQuestFontEditorFrame;
import slime.dqfont.editor.ImageManager;
import slime.image.gif.Encoder;

/**
 * 「ドラクエ風フォントジェネレーター」の画像データだけを利用して
 * 画像を生成する・保存する ImageManager クラス
 */
public class ImageManagerWithoutFont {
    /** Font の高さと幅 */
    private static final int FONT_SIZE = 8;

    /**
     * new ImageManagerWithoutFont() でのインスタンス化は行えない
     */
    private ImageManagerWithoutFont() {}

    /**
     * 画像を作成し、ファイルに保存する
     *
     * <p>{@code format} にアルファベットで {@code "GIF"} を指定した場合は Encoder で、
     * それ以外の場合は ImageIO で {@code format} 形式の画像が保存されます
     *
     * @param  component ImageComponent オブジェクト
     * @param  file 生成された画像を保存する File オブジェクト
     * @param  format 画像形式 <em>アルファベット</em> 表記 ( {@code "PNG"} や {@code "GIF"} など )
     * @param  foreground フォントの色
     * @param  background 背景色
     * @return 保存できた場合 {@code true}
     * @throws IOException 画像の保存が正しく行えない場合
     */
    public static boolean saveImage(ImageComponent component, File file, String format, Color foreground, Color background) throws IOException {
        BufferedImage image = createImage(component, format, foreground, background);
        // Empty text, or text made only of newlines, produces no image. In that case false is
        // returned and the file is never opened.
        if (image == null) return false;

        // format is compared with an exact, case-sensitive equals against ImageManager.FORMAT_GIF.
        // A null format throws NullPointerException here.
        if (format.equals(ImageManager.FORMAT_GIF)) {
            BufferedOutputStream stream = null;
            try {
                // The file is opened, and so created or truncated, before encoding runs. If
                // Encoder.encode throws, the file is left empty, and the finally block still
                // closes the stream.
                stream = new BufferedOutputStream(new FileOutputStream(file));
                stream.write(Encoder.encode(image, false));
            }
            finally {
                if (stream!= null) {
                    stream.close();
                }
            }
        } else {
            // ImageIO.write returns false when no writer exists for format. That result is passed
            // on as false rather than as an exception.
            if (!ImageIO.write(image, format, file)) return false;
        }

        return true;
    }

    /**
     * 指定した縮小率で画像を作成し、ファイルに保存する
     *
     * <p>{@code format} にアルファベットで {@code "GIF"} を指定した場合は Encoder で、
     * それ以外の場合は ImageIO で {@code format} 形式の画像が保存されます<br>
     * また、実際に作成される画像は生成した画像 {@code bufferedImage} の幅×{@code widthCoefficient} → 画像の横幅、
     * 画像の高さ×{@code heightCoefficient} → 画像の縦幅となります
     *
     * @param  component ImageComponent オブジェクト
     * @param  file 生成された画像を保存する File オブジェクト
     * @param  format 画像形式
     * @param  foreground フォントの色
     * @param  background 背景色
     * @param  widthCoefficient 画像の横幅に乗算する係数
     * @param  heightCoefficient 画像の縦幅に乗算する係数
     * @return 保存できた場合 {@code true}
     * @throws IOException 画像の保存が正しく行えない場合
     */
    public static boolean saveImage(ImageComponent component, File file, String format, Color foreground, Color background, double widthCoefficient, double heightCoefficient) throws IOException {
        BufferedImage image = createImage(component, format, foreground, background, widthCoefficient, heightCoefficient);
        // A null image means there is no text to draw, so the file is not touched.
        if (image == null) return false;

        if (format.equals(ImageManager.FORMAT_GIF)) {
            BufferedOutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(file));
                stream.write(Encoder.encode(image, false));
            }
            finally {
                if (stream!= null) {
                    stream.close();
                }
            }
        } else {
            if (!ImageIO.write(image, format, file)) return false;
        }

        return true;
    }

    /**
     * 指定した大きさで画像を作成し、ファイルに保存する
     *
     * <p>{@code format} にアルファベットで {@code "GIF"} を指定した場合は Encoder で、
     * それ以外の場合は ImageIO で {@code format} 形式の画像が保存されます<br>
     * また、実際に作成される画像は生成した画像 {@code bufferedImage} を width と height に指定された
     * 大きさに拡大・縮小を行った画像になります
     *
     * @param  component ImageComponent オブジェクト
     * @param  file 生成された画像を保存する File オブジェクト
     * @param  format 画像形式
     * @param  foreground フォントの色
     * @param  background 背景色
     * @param  decidedWidth 作成される画像の横幅
     * @param  decidedHeight 作成される画像の縦幅
     * @return 保存できた場合 {@code true}
     * @throws IOException 画像の保存が正しく行えない場合
     */
    public static boolean saveImage(ImageComponent component, File file, String format, Color foreground, Color background, int decidedWidth, int decidedHeight) throws IOException {
        BufferedImage image = createImage(component, format, foreground, background, decidedWidth, decidedHeight);
        // A null image means there is no text to draw, so the file is not touched.
        if (image == null) return false;

        if (format.equals(ImageManager.FORMAT_GIF)) {
            BufferedOutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(file));
                stream.write(Encoder.encode(image, false));
            }
            finally {
                if (stream!= null) {
                    stream.close();
                }
            }
        } else {
            if (!ImageIO.write(image, format, file)) return false;
        }

        return true;
    }

    /**
     * 画像 (オリジナルサイズ) を作成する
     *
     * {@code format} にアルファベットで {@code "JPEG"} を指定した場合は背景が不透明な画像、それ以外の場合は
     * 透過可能な画像が生成されて返されます
     *
     * @param  component ImageComponent オブジェクト
     * @param  format 画像形式 <em>アルファベット</em> 表記 ( {@code "PNG"} や {@code "GIF"} など )
     * @param  foreground フォントの色
     * @param  background 背景色
     * @return 生成した画像
     */
    public static BufferedImage createImage(ImageComponent component, String format, Color foreground, Color background) {
        // Only FORMAT_JPEG gets the opaque RGB image. Every other format, GIF included, gets ARGB
        // so per-character transparency is kept.
        if (format.equals(ImageManager.FORMAT_JPEG)) {
            return createOpaqueImage(component, foreground, background);
        } else {
            return createTransparentImage(component, foreground, background);
        }
    }

    /**
     * 拡大・縮小した画像を作成する
     *
     * {@code format} にアルファベットで {@code "JPEG"} を指定した場合は背景が不透明な画像、それ以外の場合は
     * 透過可能な画像が生成されます<br>
     * また、実際に生成される画像は生成した画像 {@code bufferedImage} の幅×{@code widthCoefficient} → 画像の横幅、
     * 画像の高さ×{@code heightCoefficient} → 画像の縦幅 となります (それぞれ最小 1)
     *
     * @param  component ImageComponent オブジェクト
     * @param  format 画像形式
     * @param  foreground フォントの色
     * @param  background 背景色
     * @param  widthCoefficient 画像の横幅に乗算する係数
     * @param  heightCoefficient 画像の縦幅に乗算する係数
     * @return 生成した画像
     */
    public static BufferedImage createImage(ImageComponent component, String format, Color foreground, Color background, double widthCoefficient, double heightCoefficient) {
        // Coefficients apply to the unscaled layout size. With "ABC\nD" (24×16) and both
        // coefficients 1.5, the result is 36×24.
        Dimension size = calculateImageSize(component);
        if (size == null) return null;
        // The floor of 1 keeps the image size valid after rounding. For example, 24 × 0.01 = 0.24
        // rounds to 0 and becomes 1.
        int width = Math.max((int)Math.rint(size.width * widthCoefficient), 1);
        int height = Math.max((int)Math.rint(size.height * heightCoefficient), 1);
        return createImage(component, format, foreground, background, width, height);
    }

    /**
     * 指定された大きさで画像を生成する
     *
     * {@code format} にアルファベットで {@code "JPEG"} を指定した場合は背景が不透明な画像、それ以外の場合は
     * 透過可能な画像が生成されます<br>
     * また、実際に生成される画像は生成した画像 {@code bufferedImage} を width と height に
     * 指定された大きさに拡大・縮小を行った画像になります
     *
     * @param  component ImageComponent オブジェクト
     * @param  format 画像形式
     * @param  foreground フォントの色
     * @param  background 背景色
     * @param  decidedWidth 作成される画像の横幅
     * @param  decidedHeight 作成される画像の縦幅
     * @return 生成した画像
     */
    public static BufferedImage createImage(ImageComponent component, String format, Color foreground, Color background, int decidedWidth, int decidedHeight) {
        BufferedImage image;
        if (format.equals(ImageManager.FORMAT_JPEG)) {
            image = createOpaqueImage(component, foreground, background);
        } else {
            image = createTransparentImage(component, foreground, background);
        }
        if (image == null) return null;
        // The image is always drawn at native size first and only then scaled to the requested
        // size.
        return ImageManager.createScaledImage(image, decidedWidth, decidedHeight);
    }

    /**
     * 「ドラクエ風フォントジェネレーター」 にて作成される画像の大きさを計算する
     *
     * @param  component ImageComponent オブジェクト
     * @return 画像の大きさ (テキストが空か改行のみの場合 {@code null})
     */
    public static Dimension calculateImageSize(ImageComponent component) {
        String contents = component.getText();
        if (contents == null || contents.length() == 0) return null;

        // split drops trailing empty strings, so a final newline adds no row, while leading and
        // inner empty lines still count. "AB\n" is one row and "\nAB" is two. Text of only
        // newlines splits to an empty array, which gives maxLength 0 and null.
        String[] splitted = contents.split("\n");
        int maxLength = 0;
        for (int i=0; i< splitted.length; i++) {
            maxLength = Math.max(maxLength, splitted[i].length());
        }
        if (maxLength == 0) return null;
        // Width comes from the longest line at 8 pixels per character. For example, "ABC\nD" gives
        // 24×16.
        return new Dimension(maxLength * FONT_SIZE, splitted.length * FONT_SIZE);
    }

    /**
     * 「ドラクエ風フォントジェネレーター」 の文字ごとの透過指定を反映した、透過可能な画像を生成します
     *
     * @param  component ImageComponent オブジェクト
     * @return 生成された <code>BufferedImage</code> オブジェクト
     */
    private static BufferedImage createTransparentImage(ImageComponent component, Color foreground, Color background) {
        String contents = component.getText();
        if (contents == null || contents.length() == 0) return null;

        // These are the same size rules as calculateImageSize, so the drawn image matches its
        // Dimension.
        String[] splitted = contents.split("\n");
        int maxLength = 0;
        for (int i=0; i< splitted.length; i++) {
            maxLength = Math.max(maxLength, splitted[i].length());
        }
        if (maxLength == 0) return null;
        int width = maxLength * FONT_SIZE;
        int height = splitted.length * FONT_SIZE;

        // A new TYPE_INT_ARGB image starts fully transparent, so cells to the right of short lines
        // stay transparent.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();

        int x = 0;
        int y = 0;
        // A newline draws nothing. It only resets x and moves y down one 8-pixel row.
        for (int i=0; i< contents.length(); i++) {
            char c = contents.charAt(i);
            if (c == '\n') {
                x = 0;
                y += FONT_SIZE;
            } else {
                // i indexes the whole text including newlines, so attributes stay aligned with
                // positions in the component.
                Map attributes = component.getAttributes(i);
                Color writeForeground = foreground;
                Color writeBackground = background;
                if (attributes != null) {
                    // The colour attribute is taken before the transparency flag, so the flag acts
                    // on the overridden colour.
                    Color color = (Color)attributes.get(StyleConstants.Foreground);
                    if (color != null) {
                        writeForeground = color;
                    }
                    Boolean transparent = (Boolean)attributes.get(DragonQuestFontEditorFrame.FOREGROUND_TRANSPARENT);
                    if (transparent != null) {
                        if (transparent.booleanValue()) {
                            // Alpha 0 keeps the RGB but makes these pixels invisible in the ARGB
                            // image.
                            writeForeground = new Color(writeForeground.getRed(), writeForeground.getGreen(), writeForeground.getBlue(), 0);
                        } else {
                            // Color(int) ignores the alpha byte, so a false flag forces full
                            // opacity even when the colour carried partial alpha.
                            writeForeground = new Color(writeForeground.getRGB());
                        }
                    }
                    color = (Color)attributes.get(StyleConstants.Background);
                    if (color != null) {
                        writeBackground = color;
                    }
                    transparent = (Boolean)attributes.get(DragonQuestFontEditorFrame.BACKGROUND_TRANSPARENT);
                    if (transparent != null) {
                        if (transparent.booleanValue()) {
                            writeBackground = new Color(writeBackground.getRed(), writeBackground.getGreen(), writeBackground.getBlue(), 0);
                        } else {
                            writeBackground = new Color(writeBackground.getRGB());
                        }
                    }
                }
                g.drawImage(DragonQuestFontImage.getFontImage(c, writeForeground, writeBackground), x, y, null);
                x += FONT_SIZE;
            }
        }
        g.dispose();
        return image;
    }

    /**
     * 「ドラクエ風フォントジェネレーター」 の画像を生成します<br>
     * 背景は透過されません
     *
     * @param  component ImageComponent オブジェクト
     * @return 生成された <code>BufferedImage</code> オブジェクト
     */
    private static BufferedImage createOpaqueImage(ImageComponent component, Color foreground, Color background) {
        String contents = component.getText();
        if (contents == null || contents.length() == 0) return null;

        String[] splitted = contents.split("\n");
        int maxLength = 0;
        for (int i=0; i< splitted.length; i++) {
            maxLength = Math.max(maxLength, splitted[i].length());
        }
        if (maxLength == 0) return null;
        int width = maxLength * FONT_SIZE;
        int height = splitted.length * FONT_SIZE;

        // TYPE_INT_RGB has no alpha, and the transparency attributes are never read here. Cells to
        // the right of short lines stay black, the initial raster value.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();

        int x = 0;
        int y = 0;
        for (int i=0; i< contents.length(); i++) {
            char c = contents.charAt(i);
            if (c == '\n') {
                x = 0;
                y += FONT_SIZE;
            } else {
                Map attributes = component.getAttributes(i);
                Color writeForeground = foreground;
                Color writeBackground = background;
                if (attributes != null) {
                    Color color = (Color)attributes.get(StyleConstants.Foreground);
                    if (color != null) {
                        writeForeground = color;
                    }
                    color = (Color)attributes.get(StyleConstants.Background);
                    if (color != null) {
                        writeBackground = color;
                    }
                }
                g.drawImage(DragonQuestFontImage.getFontImage(c, writeForeground, writeBackground), x, y, null);
                x += FONT_SIZE;
            }
        }
        g.dispose();
        return image;
    }
}
