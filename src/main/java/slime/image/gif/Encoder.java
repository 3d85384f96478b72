/*
 * Turns AWT images into complete GIF89a byte streams, either one still picture or an animation of
 * positioned, timed frames. Each public encode first gathers the distinct colours through
 * ImageUtility and quantizes any image that has more than 256 of them. It then derives a
 * colour-table exponent n, where the table holds 2^(n+1) entries, and n fixes both the padded
 * table size and the LZW minimum code size. Pixels pass through getIndexData into palette indices,
 * in interlaced row order if asked, and lzwCompress turns those into variable-width codes packed
 * into sub-blocks of at most 255 bytes. The create helpers fill the GraphicsInterchangeFormat
 * block objects, whose toBytes outputs are joined in stream order ending with the trailer.
 * Transparency is only signalled through palette index 0.
 */
package slime.image.gif;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import slime.image.gif.GraphicsInterchangeFormat.ApplicationExtension;
import slime.image.gif.GraphicsInterchangeFormat.ColorTable;
import slime.image.gif.GraphicsInterchangeFormat.DataSubBlocks;
import slime.image.gif.GraphicsInterchangeFormat.GraphicControlExtension;
import slime.image.gif.GraphicsInterchangeFormat.Header;
import slime.image.gif.GraphicsInterchangeFormat.ImageDescriptor;
import slime.image.gif.GraphicsInterchangeFormat.LogicalScreenDescriptor;
import slime.image.gif.GraphicsInterchangeFormat.TableBasedImageData;
import slime.image.gif.GraphicsInterchangeFormat.Trailer;
import slime.image.gif.GraphicsInterchangeFormat.Version;
import slime.image.util.ImageUtility;

/**
 * GIF のエンコードを行います。
 *
 */
public class Encoder {

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private Encoder() {}

    /**
     * 静止画の GIF のデータを生成します。
     *
     * @param image エンコードする画像
     * @param interlaceFlag インターレースか否か
     * @return 画像をエンコードしたデータ
     * @throws IllegalArgumentException 画像の幅または高さが範囲外の場合
     * @throws NullPointerException image が null の場合
     */
    public static byte[] encode (Image image, boolean interlaceFlag) throws IllegalArgumentException, NullPointerException {
        // Both sides must lie in 1..65535 because GIF stores them as 16-bit fields; getWidth(null)
        // returns -1 while an image is still loading, which fails the first check.
        int width = image.getWidth(null);
        if (width <= 0)
            throw new IllegalArgumentException("画像の幅が 0 以下です");
        if (width > 65535)
            throw new IllegalArgumentException("画像の幅が大きすぎます");
        int height = image.getHeight(null);
        if (height <= 0)
            throw new IllegalArgumentException("画像の高さが 0 以下です");
        if (height > 65535)
            throw new IllegalArgumentException("画像の高さが大きすぎます");
        Header header = createHeader(Version.V89a);
        Color[] colors = ImageUtility.getColors(image);

        // 色数が 256 を超えている場合は色要素を量子化する
        if (colors.length > 256) {
            // Quantizing replaces the image itself, so the colour list and the pixels grabbed
            // later both come from the reduced image.
            image = ImageUtility.colorQuantizedImage(image);
            colors = ImageUtility.getColors(image);
        }

        // Exponent n is ceil(log2(count) - 1), the smallest n whose 2^(n+1) entries hold every
        // colour: 5 colours give log2 5 ≈ 2.32, so n = 2 and an 8-entry table; 2 colours give 0, 3
        // give 1 and 256 give 7. One colour is forced to 0, since log2 1 - 1 would be -1.
        int sizeOfGlobalColorTable = colors.length == 1 ? 0 : (int) Math.ceil(Math.log(colors.length) / Math.log(2.0) - 1);
        // The same exponent is passed both as colour resolution and as global table size.
        LogicalScreenDescriptor logicalScreenDescriptor = createLogicalScreenDescriptor(
                width, height,
                true, sizeOfGlobalColorTable, sizeOfGlobalColorTable);
        ColorTable globalColorTable = createColorTable(colors, sizeOfGlobalColorTable);
        // Index 0 is declared transparent only when the first listed colour has zero alpha;
        // getIndexData applies the same test to send every fully transparent pixel to index 0.
        GraphicControlExtension graphicControlExtension = createGraphicControlExtension(colors[0].getAlpha() == 0, 0, 0);
        ImageDescriptor imageDescriptor = createImageDescriptor(0, 0, width, height, false, interlaceFlag, 0);
        // The LZW code size is n + 1 but never below 2: exponents 0 and 1 both use 2, exponent 2
        // uses 3 and exponent 7 uses 8.
        int lzwMinimumCodeSize = sizeOfGlobalColorTable == 0 ? 2 : sizeOfGlobalColorTable + 1;
        TableBasedImageData tableBasedImageData = createTableBasedImageData(
                lzwMinimumCodeSize,
                lzwCompress(getIndexData(image, colors, interlaceFlag), lzwMinimumCodeSize));
        Trailer trailer = Trailer.getTrailer();

        // Every block is serialized first so the output array can be allocated once at its exact
        // total length.
        byte[] headerBytes = header.toBytes();
        byte[] logicalScreenDescriptorBytes = logicalScreenDescriptor.toBytes();
        byte[] globalColorTableBytes = globalColorTable.toBytes();
        byte[] graphicControlExtensionBytes = graphicControlExtension.toBytes();
        byte[] imageDescriptorBytes = imageDescriptor.toBytes();
        byte[] tableBasedImageDataBytes = tableBasedImageData.toBytes();
        byte[] trailerBytes = trailer.toBytes();

        byte[] gifStream = new byte[
            headerBytes.length
            + logicalScreenDescriptorBytes.length
            + globalColorTableBytes.length
            + graphicControlExtensionBytes.length
            + imageDescriptorBytes.length
            + tableBasedImageDataBytes.length
            + trailerBytes.length];
        int index = 0;
        // The copy order is the GIF stream order (header, logical screen, global table, control
        // extension, descriptor, image data, trailer), which readers expect.
        System.arraycopy(headerBytes, 0, gifStream, index, headerBytes.length);
        index += headerBytes.length;
        System.arraycopy(logicalScreenDescriptorBytes, 0, gifStream, index, logicalScreenDescriptorBytes.length);
        index += logicalScreenDescriptorBytes.length;
        System.arraycopy(globalColorTableBytes, 0, gifStream, index, globalColorTableBytes.length);
        index += globalColorTableBytes.length;
        System.arraycopy(graphicControlExtensionBytes, 0, gifStream, index, graphicControlExtensionBytes.length);
        index += graphicControlExtensionBytes.length;
        System.arraycopy(imageDescriptorBytes, 0, gifStream, index, imageDescriptorBytes.length);
        index += imageDescriptorBytes.length;
        System.arraycopy(tableBasedImageDataBytes, 0, gifStream, index, tableBasedImageDataBytes.length);
        index += tableBasedImageDataBytes.length;
        System.arraycopy(trailerBytes, 0, gifStream, index, trailerBytes.length);
        return gifStream;
    }

    /**
     * アニメーションの GIF のデータを生成します。
     *
     * @param images エンコードする画像
     * @param interlaceFlag インターレースか否か
     * @param loopCount ループ回数
     * @return 画像をエンコードしたデータ
     * @throws IllegalArgumentException 画像がない場合、または loopCount が範囲外の場合
     * @throws NullPointerException images が null の場合
     */
    public static byte[] encode (ImageForAnimation[] images, boolean interlaceFlag, int loopCount) throws IllegalArgumentException, NullPointerException {
        // A single frame goes to the still-image encoder, so its delay, its position and the loop
        // count are not written, and loopCount is not range-checked then.
        if (images.length == 0)
            throw new IllegalArgumentException("画像がありません");
        else if (images.length == 1)
            return encode(images[0].getImage(), interlaceFlag);
        Header header = createHeader(Version.V89a);

        // The logical screen must enclose every frame at its offset, so each side is the largest
        // position plus size over all frames: a 100-wide frame at left 20 needs a screen at least
        // 120 wide.
        int logicalScreenWidth = 0;
        int logicalScreenHeight = 0;
        Color[][] colors = new Color[images.length][];
        int[] sizeOfColorTables = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            logicalScreenWidth = Math.max(images[i].getImage().getWidth(null) + images[i].getImageLeftPosition(), logicalScreenWidth);
            logicalScreenHeight = Math.max(images[i].getImage().getHeight(null) + images[i].getImageTopPosition(), logicalScreenHeight);
            colors[i] = ImageUtility.getColors(images[i].getImage());
            if (colors[i].length > 256) {
                // The quantized frame keeps the original delay and position and is stored back
                // into the caller's array, so images is changed in place.
                ImageForAnimation colorQuantized = new ImageForAnimation(ImageUtility.colorQuantizedImage(images[i].getImage()));
                colorQuantized.setDelayTime(images[i].getDelayTime());
                colorQuantized.setImageLeftPosition(images[i].getImageLeftPosition());
                colorQuantized.setImageTopPosition(images[i].getImageTopPosition());
                images[i] = colorQuantized;
                colors[i] = ImageUtility.getColors(images[i].getImage());
            }
            // Same exponent formula as the still-image path, kept per frame for the local-table
            // case.
            sizeOfColorTables[i] = colors[i].length == 1 ? 0 : (int) Math.ceil(Math.log(colors[i].length) / Math.log(2.0) - 1);
        }

        boolean globalColorTableFlag = true;
        for (int i = 0; i < images.length - 1; i++) {
            // A shared table is ruled out when two adjacent frames have different exponents and
            // the smaller one is not 0: exponents 0 and 3 still allow one table, exponents 1 and 3
            // do not.
            if (sizeOfColorTables[i] != sizeOfColorTables[i + 1]
                    && Math.min(sizeOfColorTables[i], sizeOfColorTables[i + 1]) != 0
                    && Math.max(sizeOfColorTables[i], sizeOfColorTables[i + 1]) != 1) {
                globalColorTableFlag = false;
                break;
            }
        }

        Set<Color> colorSet;
        if (globalColorTableFlag) {
            // The union of all frame colours may reach 2^max(n0 + 1, 2) entries, n0 being the
            // first frame's exponent: n0 = 0 allows 4 colours, n0 = 3 allows 16. As n0 is at most
            // 7 the shared table never exceeds 256; passing the limit after any frame switches to
            // local tables.
            int limit = (int) Math.pow(2, Math.max(sizeOfColorTables[0] + 1, 2));
            colorSet = new HashSet<>();
            for (Color[] imageColors : colors) {
                Collections.addAll(colorSet, imageColors);
                if (colorSet.size() > limit) {
                    globalColorTableFlag = false;
                    colorSet = null;
                    break;
                }
            }
        } else
            colorSet = null;

        int sizeOfColorTable;
        // Without a shared table the logical screen still records the largest frame exponent; with
        // one, the exponent is recomputed from the union size by the same formula.
        if (!globalColorTableFlag) {
            sizeOfColorTable = 0;
            for (int size : sizeOfColorTables)
                sizeOfColorTable = Math.max(size, sizeOfColorTable);
        } else
            sizeOfColorTable = colorSet.size() == 1 ? 0 : (int) Math.ceil(Math.log(colorSet.size()) / Math.log(2.0) - 1);
        LogicalScreenDescriptor logicalScreenDescriptor = createLogicalScreenDescriptor(
                logicalScreenWidth, logicalScreenHeight,
                globalColorTableFlag, sizeOfColorTable, sizeOfColorTable);
        ColorTable globalColorTable;

        if (globalColorTableFlag) {
            // Color.equals compares the full ARGB value, so only this exact transparent white is
            // moved to index 0; any other zero-alpha colour keeps its place in set iteration
            // order.
            Color transparent = new Color(255, 255, 255, 0);
            Color[] globalColors = new Color[colorSet.size()];
            if (colorSet.contains(transparent)) {
                colorSet.remove(transparent);
                globalColors[0] = transparent;
                int index = 1;
                for (Color color : colorSet)
                    globalColors[index++] = color;
            } else
                colorSet.toArray(globalColors);
            globalColorTable = createColorTable(globalColors, sizeOfColorTable);
        } else {
            globalColorTable = null;
        }

        // The loop count is validated only here, after frames have been quantized and written back
        // into images.
        ApplicationExtension applicationExtension = createAnimationApplicationExtension(loopCount);

        GraphicControlExtension[] graphicControlExtensions = new GraphicControlExtension[images.length];
        ImageDescriptor[] imageDescriptors = new ImageDescriptor[images.length];
        TableBasedImageData[] tableBasedImageData = new TableBasedImageData[images.length];
        ColorTable[] localColorTables;
        if (globalColorTableFlag) {
            localColorTables = null;
            Color[] globalColors = globalColorTable.getColors();
            // With a shared table every frame uses the same transparency flag, code size and
            // palette, all taken from the global colours.
            boolean transparentColorFlag = globalColors[0].getAlpha() == 0;
            int lzwMinimumCodeSize = sizeOfColorTable == 0 ? 2 : sizeOfColorTable + 1;
            for (int i = 0; i < images.length; i++) {
                graphicControlExtensions[i] = createGraphicControlExtension(transparentColorFlag, images[i].getDelayTime(), 0);
                imageDescriptors[i] = createImageDescriptor(
                        images[i].getImageLeftPosition(), images[i].getImageTopPosition(),
                        images[i].getImage().getWidth(null), images[i].getImage().getHeight(null),
                        false, interlaceFlag, 0);
                tableBasedImageData[i] = createTableBasedImageData(
                        lzwMinimumCodeSize,
                        lzwCompress(getIndexData(images[i].getImage(), globalColors, interlaceFlag), lzwMinimumCodeSize));
            }
        } else {
            // Each frame gets its own table at its own exponent, flagged in its image descriptor,
            // and its LZW code size follows that exponent.
            localColorTables = new ColorTable[images.length];
            for (int i = 0;i < images.length; i++) {
                // Transparency is decided per frame from the first colour of that frame's own
                // list.
                graphicControlExtensions[i] = createGraphicControlExtension(colors[i][0].getAlpha() == 0, images[i].getDelayTime(), 0);
                imageDescriptors[i] = createImageDescriptor(
                        images[i].getImageLeftPosition(), images[i].getImageTopPosition(),
                        images[i].getImage().getWidth(null), images[i].getImage().getHeight(null),
                        true, interlaceFlag, sizeOfColorTables[i]);
                localColorTables[i] = createColorTable(colors[i], sizeOfColorTables[i]);
                int lzwMinimumCodeSize = sizeOfColorTables[i] == 0 ? 2 : sizeOfColorTables[i] + 1;
                tableBasedImageData[i] = createTableBasedImageData(
                        lzwMinimumCodeSize,
                        lzwCompress(getIndexData(images[i].getImage(), colors[i], interlaceFlag), lzwMinimumCodeSize));
            }
        }

        Trailer trailer = Trailer.getTrailer();

        byte[] headerBytes = header.toBytes();
        byte[] logicalScreenDescriptorBytes = logicalScreenDescriptor.toBytes();
        byte[] applicationExtensionBytes = applicationExtension.toBytes();
        byte[][] graphicControlExtensionBytes = new byte[images.length][];
        byte[][] imageDescriptorBytes = new byte[images.length][];
        byte[][] localColorTableBytes = new byte[images.length][];
        byte[][] tableBasedImageDataBytes = new byte[images.length][];
        byte[] trailerBytes = trailer.toBytes();

        byte[] globalColorTableBytes;
        if (!globalColorTableFlag) {
            globalColorTableBytes = new byte[0];
            for (int i = 0; i < images.length; i++)
                localColorTableBytes[i] = localColorTables[i].toBytes();
        } else {
            globalColorTableBytes = globalColorTable.toBytes();
            // Frames using the shared table get an empty local-table array so the length sum and
            // copy loop below treat both cases alike.
            Arrays.fill(localColorTableBytes, new byte[0]);
        }

        for (int i = 0; i < images.length; i++) {
            graphicControlExtensionBytes[i] = graphicControlExtensions[i].toBytes();
            imageDescriptorBytes[i] = imageDescriptors[i].toBytes();
            tableBasedImageDataBytes[i] = tableBasedImageData[i].toBytes();
        }

        // The exact stream length is summed before allocation; any block added to the copy
        // sequence must be counted here too.
        int length = headerBytes.length
                + logicalScreenDescriptorBytes.length
                + globalColorTableBytes.length
                + applicationExtensionBytes.length;
        for (int i = 0; i < images.length; i++)
            length += graphicControlExtensionBytes[i].length
                    + imageDescriptorBytes[i].length
                    + localColorTableBytes[i].length
                    + tableBasedImageDataBytes[i].length;
        length += trailerBytes.length;
        byte[] gifStream = new byte[length];

        int index = 0;
        System.arraycopy(headerBytes, 0, gifStream, index, headerBytes.length);
        index += headerBytes.length;
        System.arraycopy(logicalScreenDescriptorBytes, 0, gifStream, index, logicalScreenDescriptorBytes.length);
        index += logicalScreenDescriptorBytes.length;
        System.arraycopy(globalColorTableBytes, 0, gifStream, index, globalColorTableBytes.length);
        index += globalColorTableBytes.length;
        // The looping application extension sits after the global table and before the first
        // frame.
        System.arraycopy(applicationExtensionBytes, 0, gifStream, index, applicationExtensionBytes.length);
        index += applicationExtensionBytes.length;
        // Each frame is written as control extension, image descriptor, local table (possibly
        // empty) and image data.
        for (int i = 0; i < images.length; i++) {
            System.arraycopy(graphicControlExtensionBytes[i], 0, gifStream, index, graphicControlExtensionBytes[i].length);
            index += graphicControlExtensionBytes[i].length;
            System.arraycopy(imageDescriptorBytes[i], 0, gifStream, index, imageDescriptorBytes[i].length);
            index += imageDescriptorBytes[i].length;
            System.arraycopy(localColorTableBytes[i], 0, gifStream, index, localColorTableBytes[i].length);
            index += localColorTableBytes[i].length;
            System.arraycopy(tableBasedImageDataBytes[i], 0, gifStream, index, tableBasedImageDataBytes[i].length);
            index += tableBasedImageDataBytes[i].length;
        }
        System.arraycopy(trailerBytes, 0, gifStream, index, trailerBytes.length);
        return gifStream;
    }

    /**
     * LZW 方式でデータを圧縮します。
     *
     * @param data 圧縮するデータ
     * @param lzwMinimumCodeSize 圧縮するデータのビット数（最小コードサイズ）
     * @return 圧縮データ
     */
    private static DataSubBlocks[] lzwCompress (byte[] data, int lzwMinimumCodeSize) {
        // Codes start one bit wider than the minimum size because the two control codes follow the
        // literals: with minimum size 2 the literals are 0..3, clear is 4, end is 5 and the first
        // new string gets 6, all within 3 bits.
        int codeSize = lzwMinimumCodeSize + 1;
        int clearCode = (int) Math.pow(2, lzwMinimumCodeSize);
        int endCode = clearCode + 1;

        // Wraps a byte sequence with content-based equals and hashCode so index strings can be
        // HashMap keys; concat builds a new array and leaves both operands unchanged.
        class ByteArray {
            byte[] bytes;

            ByteArray (byte[] bytes) {
                this.bytes = bytes;
            }

            ByteArray (byte b) {
                this.bytes = new byte[] {b};
            }

            ByteArray concat (ByteArray byteArray) {
                byte[] bytes = new byte[this.bytes.length + byteArray.bytes.length];
                System.arraycopy(this.bytes, 0, bytes, 0, this.bytes.length);
                System.arraycopy(byteArray.bytes, 0, bytes, this.bytes.length, byteArray.bytes.length);
                return new ByteArray(bytes);
            }

            @Override
            public boolean equals (Object obj) {
                return Arrays.equals(this.bytes, ((ByteArray) obj).bytes);
            }

            @Override
            public int hashCode () {
                return Arrays.hashCode(this.bytes);
            }
        }

        // 辞書初期化
        Map<ByteArray, Integer> initialDictionary = new HashMap<>();
        // Literals are keyed by (byte) i to match index data, which holds values above 127 as
        // negative bytes: index 255 is stored as -1.
        for (int i = 0; i < clearCode; i++)
            initialDictionary.put(new ByteArray((byte) i), i);
        // The working dictionary is a copy so the literal-only map can be restored after each
        // clear code.
        Map<ByteArray, Integer> dictionary = new HashMap<>(initialDictionary);
        int currentCode = endCode + 1;

        // Pairs a code with the bit width it is written at; the packing loop below consumes and
        // changes both fields.
        class IntHavingLength {
            int code;
            int length;

            IntHavingLength (int code, int length) {
                this.code = code;
                this.length = length;
            }
        }

        List<IntHavingLength> encoded = new ArrayList<>();
        // The code stream opens with a clear code at the initial width.
        encoded.add(new IntHavingLength(clearCode, codeSize));

        // At least one index is required, since data[0] is read unconditionally.
        ByteArray prefix = new ByteArray(data[0]);
        for (int i = 1; i < data.length; i++) {
            ByteArray next = new ByteArray(data[i]);
            ByteArray combined = prefix.concat(next);

            // Greedy matching: the current string grows while its extension is known; on a miss
            // the longest known prefix is emitted, the extension is registered and matching
            // restarts from the unmatched index.
            if (dictionary.containsKey(combined))
                prefix = combined;
            else {
                encoded.add(new IntHavingLength(dictionary.get(prefix), codeSize));
                // Width grows when the next code to assign is a power of two, and only after the
                // current code is written at the old width: with minimum size 2, the miss that
                // would assign code 8 still writes at 3 bits and then switches to 4.
                double currentCodeLength = Math.log(currentCode) / Math.log(2);
                if (currentCodeLength == Math.rint(currentCodeLength))
                    codeSize++;
                // Once the width would pass 12 bits (next code 4096), a clear code is written at
                // 12 bits and the dictionary, next code and width are reset instead of adding the
                // new string.
                if (codeSize > 12) {
                    encoded.add(new IntHavingLength(clearCode, 12));
                    dictionary.clear();
                    dictionary.putAll(initialDictionary);
                    currentCode = endCode + 1;
                    codeSize = lzwMinimumCodeSize + 1;
                } else
                    dictionary.put(combined, currentCode++);
                prefix = next;
            }
        }
        // The pending prefix is flushed here because the loop only emits on a miss.
        encoded.add(new IntHavingLength(dictionary.get(prefix), codeSize));
        // 復号側は最後のコードを読んだときにも辞書に加えるので、終了コードはそのビット数で書く
        double currentCodeLength = Math.log(currentCode) / Math.log(2);
        if (currentCodeLength == Math.rint(currentCodeLength) && codeSize < 12)
            codeSize++;
        encoded.add(new IntHavingLength(endCode, codeSize));

        List<Byte> compressed = new ArrayList<>();
        byte work = 0;
        int offset = 0;
        for (IntHavingLength encodedData : encoded) {
            // Codes are packed least significant bit first: offset counts bits already used in
            // work. Clear 4 at 3 bits gives work 4, offset 3; code 1 gives 4 | 1 << 3 = 12, offset
            // 6; code 2 gives 12 | 2 << 6 = 140, which fills the byte.
            work = (byte) ((work & ((int) Math.pow(2, offset) - 1)) | (encodedData.code << offset));
            // Each time the byte fills it is stored and the bits already used are shifted out of
            // the code; a 12-bit code entering at offset 7 touches three bytes.
            while (offset + encodedData.length >= 8) {
                compressed.add(work);
                encodedData.code >>>= 8 - offset;
                work = (byte) encodedData.code;
                encodedData.length -= 8 - offset;
                offset = 0;
            }
            offset += encodedData.length;
        }
        // The last, partly filled byte is still written.
        if (offset > 0)
            compressed.add(work);

        // The packed bytes are cut into sub-blocks of up to 255: 600 bytes give 599 / 255 + 1 = 3
        // blocks of 255, 255 and 90. The list is never empty, since it holds at least a clear and
        // an end code.
        DataSubBlocks[] dataSubBlocks = new DataSubBlocks[(compressed.size() - 1) / 255 + 1];
        for (int i = 0; i < dataSubBlocks.length; i++) {
            int from = i * 255;
            int to = Math.min((i + 1) * 255, compressed.size());
            byte[] bytes = new byte[to - from];
            for (int j = 0; j < bytes.length; j++)
                bytes[j] = compressed.get(j + from);
            dataSubBlocks[i] = new DataSubBlocks(bytes);
        }
        return dataSubBlocks;
    }

    /**
     * 色コード列（各色要素によるビット列ではなく、グローバルカラーテーブル、またはローカルカラーテーブルにおいての
     * インデックス列）を取得します。
     *
     * @param image 画像
     * @param colors 色の配列
     * @param interlaceFlag インターレースか否か
     * @return 色コード列（画素の取得が中断された場合は null）
     */
    private static byte[] getIndexData (Image image, Color[] colors, boolean interlaceFlag) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int[] pixels = new int[width * height];
        // PixelGrabber copies ARGB values row by row into pixels, one row per width entries, so
        // pixel (x, y) sits at y * width + x.
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            // On interruption the thread's interrupt flag is set again before null is returned; an
            // aborted grab also yields null.
            Thread.currentThread().interrupt();
            return null;
        }
        if ((pixelGrabber.getStatus() & ImageObserver.ABORT) != 0)
            return null;

        // Every non-transparent pixel's RGB must appear in colors, otherwise unboxing the missing
        // map entry throws NullPointerException.
        Map<Color, Byte> indexMap = new HashMap<>();
        for (int i = 0; i < colors.length; i++)
            indexMap.put(colors[i], (byte) i);

        byte[] indexData = new byte[pixels.length];

        if (interlaceFlag) {
            int index = 0;
            // The four GIF interlace passes take every 8th row from 0, every 8th from 4, every 4th
            // from 2 and every 2nd from 1; for height 5 the rows come as 0, 4, 2, 1, 3, so each
            // row is written once and indexData fills exactly.
            int[] starts = new int[] {0, 4, 2, 1};
            int[] increments = new int[] {8, 8, 4, 2};
            // When index 0 is transparent, any pixel whose alpha byte is 0 maps to it whatever its
            // RGB; new Color(int) ignores alpha, so other pixels are matched by RGB as opaque
            // colours.
            if (colors[0].getAlpha() == 0) {
                for (int i = 0; i < starts.length; i++)
                    for (int j = starts[i]; j < height; j += increments[i]) {
                        int column = j * width;
                        for (int k = 0; k < width; k++) {
                            int current = column + k;
                            if (((pixels[current] >> 24) & 0xff) == 0)
                                indexData[index++] = 0;
                            else
                                indexData[index++] = indexMap.get(new Color(pixels[current]));
                        }
                    }
            } else {
                for (int i = 0; i < starts.length; i++)
                    for (int j = starts[i]; j < height; j += increments[i]) {
                        int column = j * width;
                        for (int k = 0; k < width; k++)
                            indexData[index++] = indexMap.get(new Color(pixels[column + k]));
                    }
            }
        } else {
            if (colors[0].getAlpha() == 0) {
                for (int i = 0; i < indexData.length; i++) {
                    if (((pixels[i] >> 24) & 0xff) == 0)
                        indexData[i] = 0;
                    else
                        indexData[i] = indexMap.get(new Color(pixels[i]));
                }
            } else {
                for (int i = 0; i < indexData.length; i++)
                    indexData[i] = indexMap.get(new Color(pixels[i]));
            }
        }
        return indexData;
    }

    /**
     * ヘッダブロックを生成します。
     *
     * @param version GIF のバージョン
     * @return ヘッダブロック
     */
    private static Header createHeader (Version version) {
        return new Header(version);
    }

    /**
     * ロジカルスクリーンブロックを生成します。
     *
     * @param logicalScreenWidth 画面上の幅
     * @param logicalScreenHeight 画面上の高さ
     * @param globalColorTableFlag グローバルカラーテーブルの利用の有無
     * @param colorResolution 色深度
     * @param sizeOfGlobalColorTable グローバルカラーテーブルのサイズ（テーブルサイズのビット数 - 1）
     * @return ロジカルスクリーンブロック
     */
    private static LogicalScreenDescriptor createLogicalScreenDescriptor (int logicalScreenWidth, int logicalScreenHeight, boolean globalColorTableFlag, int colorResolution, int sizeOfGlobalColorTable) {
        LogicalScreenDescriptor logicalScreenDescriptor = new LogicalScreenDescriptor();
        logicalScreenDescriptor.setLogicalScreenWidth(logicalScreenWidth);
        logicalScreenDescriptor.setLogicalScreenHeight(logicalScreenHeight);
        logicalScreenDescriptor.setGlobalColorTableFlag(globalColorTableFlag);
        logicalScreenDescriptor.setColorResolution(colorResolution);
        logicalScreenDescriptor.setSizeOfGlobalColorTable(sizeOfGlobalColorTable);
        return logicalScreenDescriptor;
    }

    /**
     * グラフィックコントロール拡張を生成します。
     *
     * @param transparentColorFlag 透明色の有無
     * @param delayTime 表示してから次の画像を表示するまでの時間（1/100 秒単位）
     * @param transparentColorIndex 透明色のインデックス
     * @return グラフィックコントロール拡張
     */
    private static GraphicControlExtension createGraphicControlExtension (boolean transparentColorFlag, int delayTime, int transparentColorIndex) {
        // Disposal is left unspecified and the delay is in hundredths of a second; every caller
        // here passes 0 as the transparent index.
        GraphicControlExtension graphicControlExtension = new GraphicControlExtension();
        graphicControlExtension.setDisposalMethod(GraphicControlExtension.DisposalMethod.NO_DISPOSAL_SPECIFIED);
        graphicControlExtension.setTransparentColorFlag(transparentColorFlag);
        graphicControlExtension.setDelayTime(delayTime);
        graphicControlExtension.setTransparentColorIndex(transparentColorIndex);
        return graphicControlExtension;
    }

    /**
     * イメージディスクリプタを生成します。
     *
     * @param imageLeftPosition 左からの位置
     * @param imageTopPosition 上からの位置
     * @param imageWidth 画像の幅
     * @param imageHeight 画像の高さ
     * @param localColorTableFlag ローカルカラーテーブルの有無
     * @param interlaceFlag インターレース
     * @param sizeOfLocalColorTable ローカルカラーテーブルのサイズ（テーブルサイズのビット数 - 1）
     * @return イメージディスクリプタ
     */
    private static ImageDescriptor createImageDescriptor (int imageLeftPosition, int imageTopPosition, int imageWidth, int imageHeight, boolean localColorTableFlag, boolean interlaceFlag, int sizeOfLocalColorTable) {
        ImageDescriptor imageDescriptor = new ImageDescriptor();
        imageDescriptor.setImageLeftPosition(imageLeftPosition);
        imageDescriptor.setImageTopPosition(imageTopPosition);
        imageDescriptor.setImageWidth(imageWidth);
        imageDescriptor.setImageHeight(imageHeight);
        imageDescriptor.setLocalColorTableFlag(localColorTableFlag);
        imageDescriptor.setInterlaceFlag(interlaceFlag);
        imageDescriptor.setSizeOfLocalColorTable(sizeOfLocalColorTable);
        return imageDescriptor;
    }

    /**
     * テーブルベースイメージデータを生成します。
     *
     * @param lzwMinimumCodeSize 画像データのビット数（最小コードサイズ）
     * @param imageData 画像データの圧縮データ
     * @return テーブルベースイメージデータ
     */
    private static TableBasedImageData createTableBasedImageData (int lzwMinimumCodeSize, DataSubBlocks[] imageData) {
        TableBasedImageData tableBasedImageData = new TableBasedImageData();
        tableBasedImageData.setLzwMinimumCodeSize(lzwMinimumCodeSize);
        tableBasedImageData.setImageData(imageData);
        return tableBasedImageData;
    }

    /**
     * カラーテーブルを生成します。
     *
     * @param colors 色の配列
     * @param sizeOfColorTable テーブルサイズのビット数 - 1
     * @return カラーテーブル
     */
    private static ColorTable createColorTable (Color[] colors, int sizeOfColorTable) {
        // Pads the table with black up to 2^(n+1) entries, so 5 colours at n = 2 become 8 with 3
        // black; a longer list is passed on without trimming.
        int size = (int) Math.pow(2, sizeOfColorTable + 1);
        if (colors.length < size) {
            Color[] rightSizeColors = new Color[size];
            System.arraycopy(colors, 0, rightSizeColors, 0, colors.length);
            for (int i = colors.length; i < size; i++)
                rightSizeColors[i] = Color.BLACK;
            colors = rightSizeColors;
        }
        return new ColorTable(colors);
    }

    /**
     * アプリケーション拡張を生成します。
     *
     * @param loopCount ループ回数（0 の場合は無限ループ）
     * @return アプリケーション拡張
     * @throws IllegalArgumentException loopCount が 0x0000 ～ 0xFFFF の範囲にない場合
     */
    private static ApplicationExtension createAnimationApplicationExtension (int loopCount) throws IllegalArgumentException {
        // The loop count must fit the 16-bit field; per the Javadoc, 0 means endless looping.
        if (loopCount < 0 || loopCount > 65535)
            throw new IllegalArgumentException("ループ回数は 0x0000 ～ 0xFFFF の範囲で指定してください");
        ApplicationExtension applicationExtension = new ApplicationExtension();
        // NETSCAPE with code 2.0 is the widely recognised identifier for the animation looping
        // extension.
        applicationExtension.setApplicationIdentifier("NETSCAPE");
        applicationExtension.setApplicationAuthenticationCode("2.0");
        // The sub-block is id 1 followed by the count in little-endian order: 300 (0x012C) becomes
        // 1, 0x2C, 0x01.
        applicationExtension.addApplicationData(new DataSubBlocks(new byte[] {1, (byte) (loopCount & 0xff), (byte) ((loopCount >> 8) & 0xff)}));
        return applicationExtension;
    }
}
