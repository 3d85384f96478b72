package slime.image.gif;

import java.awt.Image;

/**
 * <p>アニメーション GIF の各フレームの画像に関する情報、画像そのものを保持するクラスです</p>
 */
public class ImageForAnimation {
    /** 各フレームの Image オブジェクト */
    private Image image;
    /** Delay Time */
    private int delayTime;
    /** Image Left Position */
    private int imageLeftPosition;
    /** Image Top Position */
    private int imageTopPosition;

    /**
     * 画像に関する情報を保持する ImageForAnimation オブジェクトを作成します
     *
     * @param  image アニメーションの各フレームの Image オブジェクト
     * @throws IllegalArgumentException
     *            {@code image} の幅または高さが 1 以上 65535 以下でない場合
     */
    public ImageForAnimation(Image image) throws IllegalArgumentException {
        int width = image.getWidth(null);
        if (width <= 0) throw new IllegalArgumentException("画像の幅が 0 以下です");
        if (width > 0xFFFF) throw new IllegalArgumentException("画像の幅が大きすぎます");
        int height = image.getHeight(null);
        if (height <= 0) throw new IllegalArgumentException("画像の高さが 0 以下です");
        if (height > 0xFFFF) throw new IllegalArgumentException("画像の高さが大きすぎます");
        this.image = image;
    }

    /**
     * 各フレームの Image オブジェクトを返します
     *
     * @return 各フレームの Image オブジェクト
     */
    public Image getImage() {
        return image;
    }

    /**
     * Delay Time を取得します
     *
     * @return Delay Time
     */
    public int getDelayTime() {
        return delayTime;
    }

    /**
     * Delay Time を指定します
     *
     * @param  delayTime Delay Time ( 0x0 ～ 0xFFFF )
     * @throws IllegalArgumentException delayTime が 0x0 ～ 0xFFFF の範囲でない場合
     */
    public void setDelayTime(int delayTime) throws IllegalArgumentException {
        // 0x0000 ～ 0xFFFF
        if (delayTime < 0 || delayTime > 0xFFFF) throw new IllegalArgumentException("Delay Time は 0x0000 ～ 0xFFFF の範囲で指定してください");
        this.delayTime = delayTime;
    }

    /**
     * Image Left Position を返します
     *
     * @return Image Left Position
     */
    public int getImageLeftPosition() {
        return imageLeftPosition;
    }

    /**
     * Image Left Position を指定します
     *
     * @param  imageLeftPosition Image Left Position ( 0x0 ～ 0xFFFF )
     * @throws IllegalArgumentException
     *           <dl>
     *             <dt>・imageLeftPosition が 0x0 ～ 0xFFFF の範囲でない場合</dt>
     *             <dt>・{@code imageLeftPosition} + 画像の幅 {@code image.getWidth(null)} が 0xFFFF を超えている場合</dt>
     *           </dl>
     */
    public void setImageLeftPosition(int imageLeftPosition) throws IllegalArgumentException {
        if (imageLeftPosition < 0 || imageLeftPosition > 0xFFFF) throw new IllegalArgumentException("Image Left Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
        if (image.getWidth(null) + imageLeftPosition > 0xFFFF) throw new IllegalArgumentException("画像の幅と Image Left Position を足した値が 0xFFFF を超えています");
        this.imageLeftPosition = imageLeftPosition;
    }

    /**
     * Image Top Position を取得します
     *
     * @return Image Top Position
     */
    public int getImageTopPosition() {
        return imageTopPosition;
    }

    /**
     * Image Top Position を指定します
     *
     * @param  imageTopPosition Image Top Position ( 0x0 ～ 0xFFFF )
     * @throws IllegalArgumentException
     *           <dl>
     *             <dt>・imageTopPosition が 0x0 ～ 0xFFFF の範囲でない場合</dt>
     *             <dt>・{@code imageTopPosition} + 画像の高さ {@code image.getHeight(null)} が 0xFFFF を超えている場合</dt>
     *           </dl>
     */
    public void setImageTopPosition(int imageTopPosition) throws IllegalArgumentException {
        if (imageTopPosition < 0 || imageTopPosition > 0xFFFF) throw new IllegalArgumentException("Image Top Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
        if (image.getHeight(null) + imageTopPosition > 0xFFFF) throw new IllegalArgumentException("画像の高さと Image Top Position を足した値が 0xFFFF を超えています");
        this.imageTopPosition = imageTopPosition;
    }
}
