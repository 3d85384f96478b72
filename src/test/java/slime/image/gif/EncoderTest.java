/*
 * Round-trip tests for the GIF encoder. Images are built from seeded random palettes or gradients,
 * passed to Encoder, decoded again through ImageIO's GIF reader and compared pixel by pixel, with
 * fully transparent pixels treated as equal. Animation tests read delay, position and loop count
 * from the reader's native metadata tree. Other tests check that ImageUtility gives up when the
 * thread is interrupted, that sub-block data read back and set again serializes identically, and
 * that out-of-range sizes, positions, delays and loop counts raise IllegalArgumentException.
 */
package slime.image.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.ImageIcon;

import org.junit.Test;

import slime.image.util.ImageUtility;

public class EncoderTest {

	@Test
	public void stillGifKeepsPixelsAndTheTransparentColour() throws Exception {
		// Palette entry 0 is fully transparent, so the decoded image must give those pixels alpha
		// zero.
		BufferedImage image = randomImage(9, 11, new int[] {0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456}, 1);
		// Interlaced and non-interlaced output must both decode to the same pixels.
		for (boolean interlace : new boolean[] {false, true}) {
			assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(Encoder.encode(image, interlace))));
		}
	}

	@Test
	public void largeImageSurvivesTheDictionaryReset() throws Exception {
		int[] palette = new int[200];
		for (int i = 0; i < palette.length; i++) {
			// i * 0x010203 rises strictly and reaches 0xC89055 at i = 199, so all 200 entries are
			// distinct opaque colours within 24 bits.
			palette[i] = 0xFF000000 | i * 0x010203;
		}
		// 60,000 random indices add far more entries than a GIF LZW dictionary can hold (4096
		// codes), so the encoder must reset the dictionary partway.
		BufferedImage image = randomImage(300, 200, palette, 2);
		assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(Encoder.encode(image, false))));
	}

	@Test
	public void endCodeTakesTheWidthTheDecoderHasGrownTo() throws Exception {
		// With a one-entry palette every pixel has the same colour, so the seed has no effect.
		BufferedImage image = randomImage(60, 1, new int[] {0xFF123456}, 0);
		byte[] gif = Encoder.encode(image, false);
		// 1色60画素の符号はコード6～15を辞書に加えて終わり、復号側は最後のコードを読んで5ビットに広がる。
		// クリアコード3ビット、3ビット×3、4ビット×8、終了コード5ビットの49ビットで、7バイトのサブブロックになる。
		// サブブロックの大きさは、ヘッダから最小コードサイズまでの38バイトの次にある。
		assertEquals(7, gif[38]);
		assertSamePixels(image, ImageIO.read(new ByteArrayInputStream(gif)));
	}

	@Test
	public void interruptedPixelGrabKeepsTheInterruptAndGivesNoResult() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(gradient(20, 20), "png", png);
		// 画素を別のスレッドで読み込む画像
		Image image = new ImageIcon(png.toByteArray()).getImage();
		// The interrupt flag is set before the call. The call must return null and leave the flag
		// set.
		Thread.currentThread().interrupt();
		assertNull(ImageUtility.getColors(image));
		// Thread.interrupted() clears the flag as it checks it, so it must be set again before the
		// second call.
		assertTrue(Thread.interrupted());
		Thread.currentThread().interrupt();
		assertNull(ImageUtility.colorQuantizedImage(image));
		assertTrue(Thread.interrupted());
	}

	@Test
	public void moreThan256ColoursAreReducedKeepingTransparencyAndMostUsedColours() throws Exception {
		// Rows 0 to 2 are overwritten below, so only the remaining rows keep gradient colours.
		BufferedImage image = gradient(40, 40);
		for (int x = 0; x < 40; x++) {
			image.setRGB(x, 0, 0); // 透明
			image.setRGB(x, 1, 0xFF123457); // 最も多く使われるWebセーフでない色
			image.setRGB(x, 2, 0xFF3366CC); // Webセーフの色
		}
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(Encoder.encode(image, false)));
		Set<Integer> colours = new HashSet<>();
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				colours.add(decoded.getRGB(x, y));
			}
		}
		// A GIF colour table holds at most 256 entries, so no decoded image can show more colours.
		assertTrue(colours.size() <= 256);
		// Only the alpha byte is checked, because a transparent GIF pixel keeps no meaningful RGB.
		assertEquals(0, decoded.getRGB(5, 0) >>> 24);
		assertEquals(0xFF123457, decoded.getRGB(5, 1));
		assertEquals(0xFF3366CC, decoded.getRGB(5, 2));
	}

	@Test
	public void animatedGifKeepsFramesDelaysPositionsAndLoopCount() throws Exception {
		// Entry 0 is transparent, so both frame cases also carry a transparent index.
		int[] twoColours = {0, 0xFFFF0000};
		// 同じ色数の2枚はグローバルカラーテーブル、色数の違う2枚はローカルカラーテーブルで符号化される
		BufferedImage[][] cases = {
			{randomImage(5, 4, twoColours, 3), randomImage(3, 6, twoColours, 4)},
			{randomImage(5, 4, twoColours, 5), randomImage(20, 20, new int[] {0xFF00FF00, 0xFF0000FF, 0xFF808080}, 6)},
		};
		for (BufferedImage[] frames : cases) {
			ImageForAnimation[] images = new ImageForAnimation[frames.length];
			for (int i = 0; i < frames.length; i++) {
				images[i] = new ImageForAnimation(frames[i]);
				// Frame i gets delay 10(i+1), left i and top 2i, e.g. 20, 1 and 2 for the second
				// frame.
				images[i].setDelayTime(10 * (i + 1));
				images[i].setImageLeftPosition(i);
				images[i].setImageTopPosition(2 * i);
			}
			// A loop count of 3 is written and read back below.
			ImageReader reader = read(Encoder.encode(images, false, 3));
			assertEquals(2, reader.getNumImages(true));
			for (int i = 0; i < frames.length; i++) {
				assertSamePixels(frames[i], reader.read(i));
				// Frames are checked in the GIF reader's native image metadata format, not the
				// standard tree.
				IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				assertEquals(Integer.toString(10 * (i + 1)), attribute(tree, "GraphicControlExtension", "delayTime"));
				assertEquals(Integer.toString(i), attribute(tree, "ImageDescriptor", "imageLeftPosition"));
				assertEquals(Integer.toString(2 * i), attribute(tree, "ImageDescriptor", "imageTopPosition"));
			}
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			// The loop count sits in the first ApplicationExtension of frame 0. Its user object
			// stores the count little-endian in bytes 1 and 2, so 3 reads as 3 | 0 << 8.
			byte[] loop = (byte[]) ((IIOMetadataNode) tree.getElementsByTagName("ApplicationExtension").item(0)).getUserObject();
			assertEquals(3, loop[1] & 0xFF | (loop[2] & 0xFF) << 8);
		}

		// One frame from the gradient and one from a two-colour palette, encoded with loop count
		// 0.
		ImageForAnimation[] quantized = {
			new ImageForAnimation(gradient(30, 30)),
			new ImageForAnimation(randomImage(30, 30, twoColours, 8)),
		};
		ImageReader reader = read(Encoder.encode(quantized, false, 0));
		assertEquals(2, reader.getNumImages(true));
		assertEquals(30, reader.read(0).getWidth());
	}

	@Test
	public void dataReadBackAndSetAgainKeepsOneBlockTerminator() {
		// A single sub-block holding two bytes.
		GraphicsInterchangeFormat.DataSubBlocks[] blocks = {new GraphicsInterchangeFormat.DataSubBlocks(new byte[] {1, 2})};
		GraphicsInterchangeFormat.TableBasedImageData imageData = new GraphicsInterchangeFormat.TableBasedImageData();
		imageData.setLzwMinimumCodeSize(2);
		imageData.setImageData(blocks);
		byte[] expected = imageData.toBytes();
		// Passing the getter's result straight back must not change the serialized bytes, e.g. by
		// adding a second terminator.
		imageData.setImageData(imageData.getImageData());
		assertArrayEquals(expected, imageData.toBytes());

		GraphicsInterchangeFormat.CommentExtension comment = new GraphicsInterchangeFormat.CommentExtension(blocks);
		expected = comment.toBytes();
		comment.setCommentData(comment.getCommentData());
		assertArrayEquals(expected, comment.toBytes());
	}

	@Test
	public void outOfRangeValuesAreRefused() {
		ImageForAnimation image = new ImageForAnimation(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
		assertRefused(() -> image.setDelayTime(-1));
		assertRefused(() -> image.setDelayTime(0x10000));
		// 0xFFFE fits in 16 bits, yet it is still refused for this 2-pixel-wide image.
		assertRefused(() -> image.setImageLeftPosition(0xFFFE));
		assertRefused(() -> image.setImageTopPosition(-1));
		// Width and height 0x10000 exceed a 16-bit GIF field.
		assertRefused(() -> new ImageForAnimation(new BufferedImage(0x10000, 1, BufferedImage.TYPE_BYTE_GRAY)));
		assertRefused(() -> Encoder.encode(new BufferedImage(1, 0x10000, BufferedImage.TYPE_BYTE_GRAY), false));
		// An empty frame array and a loop count of 0x10000 are both refused.
		assertRefused(() -> Encoder.encode(new ImageForAnimation[0], false, 0));
		assertRefused(() -> Encoder.encode(new ImageForAnimation[] {image, image}, false, 0x10000));
	}

	private static BufferedImage randomImage(int width, int height, int[] palette, long seed) {
		// The fixed seed makes each image the same on every run.
		Random random = new Random(seed);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, palette[random.nextInt(palette.length)]);
			}
		}
		return image;
	}

	/** 画素ごとに異なる色の画像を生成します。 */
	private static BufferedImage gradient(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < width * height; i++) {
			// The row is i % width and the column i / width, so the colour index runs across each
			// row in turn.
			image.setRGB(i % width, i / width, 0xFF000000 | i * 0x0A0B07);
		}
		return image;
	}

	private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				int e = expected.getRGB(x, y);
				int a = actual.getRGB(x, y);
				// Any pixel with alpha 0 is compared as 0, since GIF transparency keeps only an
				// index and not the colour.
				assertEquals("(" + x + ", " + y + ")", e >>> 24 == 0 ? 0 : e, a >>> 24 == 0 ? 0 : a);
			}
		}
	}

	private static ImageReader read(byte[] gif) throws Exception {
		// The first registered GIF reader is used. Its input stream stays open for later
		// getNumImages and read calls.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
		return reader;
	}

	private static String attribute(IIOMetadataNode tree, String node, String name) {
		// Only the first element with that tag name is consulted.
		return ((IIOMetadataNode) tree.getElementsByTagName(node).item(0)).getAttribute(name);
	}

	private static void assertRefused(Runnable call) {
		try {
			// A call that returns normally fails the test. Any other exception type propagates out
			// of the test.
			call.run();
			fail("IllegalArgumentException が投げられていません");
		} catch (IllegalArgumentException expected) {
			// 範囲外
		}
	}
}
