package slime.image.gif;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * グラフィック・インターチェンジ・フォーマット（GraphicsInterchangeFormat）を作成するためのクラス群を集めたクラス。
 */
public class GraphicsInterchangeFormat {

	/**
	 * バージョンを表す列挙型。
	 */
	public static enum Version
	{
		/**
		 * toString supplies the three characters Header appends to the signature. V89a produces
		 * the six header bytes "GIF89a".
		 */
		V87a("87a")
		,V89a("89a")
		;
		
		private String name;
		private Version(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}
	
	/**
	 * {@link GraphicsInterchangeFormat} を構成するグラフィック・コントロール拡張（{@link GraphicControlExtension}）を表すクラス。
	 */
	public static class GraphicControlExtension extends ExtensionBlock
	{
		//Public Constant
		/**
		 * グラフィック・コントロール拡張のグラフィック・コントロール・ラベルを表す定数。
		 */
		public static final byte GRAPHIC_CONTROL_LABEL = (byte)0xF9;
		
		/**
		 * グラフィック・コントロール拡張のブロック・サイズの値を表す定数。
		 */
		public static final byte BLOCK_SIZE = (byte)0x04;
		
		//Private Field
		private DisposalMethod disposalMethod;
		private boolean userInputFlag;
		private boolean transparentColorFlag;
		private int delayTime;
		private int transparentColorIndex;
		
		//Public Field
		/**
		 * グラフィック・コントロール拡張のディスポーザル・メソッドを表す列挙型。
		 */
		public enum DisposalMethod {
			/**
			 * Values 0 to 3 land in bits 2 to 4 after the shift in toBytes. RESTORE_TO_PREVIOUS
			 * gives 3 << 2 = 0x0C.
			 */
			NO_DISPOSAL_SPECIFIED(0x00)
			,DO_NOT_DISPOSE(0x01)
			,RESTORE_TO_BACKGROUND_COLOR(0x02)
			,RESTORE_TO_PREVIOUS(0x03)
		;
			private int value;
			private DisposalMethod(int value)
			{
				this.value = value;
			}
			
			/**
			 * ディスポーザル・メソッドが表す値を取得する。
			 * 
			 * @return ディスポーザル・メソッドが表す値
			 */
			public int getValue()
			{
				return value;
			}
		}
		
		//Public Method
		public byte[] toBytes() throws IllegalStateException
		{
			// disposalMethod has no default value. Without this check, getValue below would throw
			// a NullPointerException, so an unset method is reported as an IllegalStateException
			// instead.
			if (this.disposalMethod == null)
			{
				throw new IllegalStateException("Disposal Method を設定してください");
			}
			
			// The output is eight bytes: introducer, label, block size 4, packed byte, two delay
			// bytes, transparent index and terminator. The packed byte for
			// RESTORE_TO_BACKGROUND_COLOR with only the transparent flag set is (2 << 2) | 0 | 1 =
			// 0x09.
			byte[] ret = new byte[8];
			
			//1バイト目はエクステンションのマーカーなのでリテラル 0x21
			ret[0] = EXTENSION_INTRODUCER;
			//2バイト目はグラフィック・コントロールのラベルなのでリテラル 0xF9
			ret[1] = GRAPHIC_CONTROL_LABEL;
			//3バイト目はブロックサイズで、リテラル 0x04
			ret[2] = BLOCK_SIZE;
			//4バイト目は以下の構成
			//ビット： 7 6 5 4 3 2 1 0
			// 値　　： x x x 4 3 2 1 0
			//x はリザーブビット
			//4～2は Disposal Method が占める
			//1 が Use Input Flag
			//0 が Transparent Color Flag
			//
			//つまり、 DisposalMethod << 2 | Use Input Flag << 1 | Transparent Color Flag を行えば、値ができる
			ret[3] = 
					(byte)(
							(this.disposalMethod.getValue() << 2)
							| ((this.userInputFlag ? 1 : 0) << 1)
							| (this.transparentColorFlag ? 1 : 0)
					);
			//5～6バイト目が遅延時間。
			//遅延時間は10/1,000で1とみなす。
			//ゆえに、逆に100/1,000の間隔にするには 0x000A にすればよい。
			//リトルエンディアンなので、5バイト目に下位、6バイト目に上位
			ret[4] = (byte)(this.delayTime & 0xFF);
			// A delay of 300 (three seconds) is written as 0x2C then 0x01. setDelayTime caps the
			// value at 0xFFFF, so no bits are lost above the high byte.
			ret[5] = (byte)((this.delayTime >> 8) & 0xFF);
			//7バイト目は透明色のカラーテーブルのインデックス
			ret[6] = (byte)this.transparentColorIndex;
			//末尾はブロック・ターミネータ
			ret[7] = BlockTerminator.getBlockTerminator().toBytes()[0];
			
			return ret;
		}
		
		/**
		 * 画像の描画エリアをどのように処理するかを示す、ディスポーザル・メソッドを取得する。
		 * 
		 * @return ディスポーザル・メソッド
		 */
		public DisposalMethod getDisposalMethod()
		{
			return disposalMethod;
		}
		
		/**
		 * 画像の描画エリアをどのように処理するかを示す、ディスポーザル・メソッドを設定する。
		 * 
		 * @param disposalMethod ディスポーザル・メソッド
		 */
		public void setDisposalMethod(DisposalMethod disposalMethod)
		{
			this.disposalMethod = disposalMethod;
		}
		
		/**
		 * 入力による後のレンダリングを一時停止するかを示すユーザー・インプット・フラグを取得する。
		 * 
		 * @return ユーザー・インプット・フラグ
		 */
		public boolean getUserInputFlag()
		{
			return userInputFlag;
		}
		
		/**
		 * 入力による後のレンダリングを一時停止するかを示すユーザー・インプット・フラグを設定する。
		 * 
		 * @param userInputFlag ユーザー・インプット・フラグ
		 */
		public void setUserInputFlag(boolean userInputFlag)
		{
			this.userInputFlag = userInputFlag;
		}
		
		/**
		 * 透明な色指定の有無を示す、トランスパレント・カラー・フラグを取得する。
		 *  
		 * @return トランスパレント・カラー・フラグ
		 */
		public boolean getTransparentColorFlag()
		{
			return transparentColorFlag;
		}
		
		/**
		 * 透明な色指定の有無を示す、トランスパレント・カラー・フラグを設定する。
		 * 
		 * @param transparentColorFlag トランスパレント・カラー・フラグ
		 */
		public void setTransparentColorFlag(boolean transparentColorFlag)
		{
			this.transparentColorFlag = transparentColorFlag;
		}
		
		/**
		 * 入力、またはCPUクロック、または次のレンダリングまでの待機時間を 1/100s の間隔での数字で表す、ディレイ・タイムを取得する。
		 * 
		 * @return ディレイ・タイム
		 */
		public int getDelayTime()
		{
			return delayTime;
		}
		
		/**
		 * 入力、またはCPUクロック、または次のレンダリングまでの待機時間を 1/100s の間隔での数字で表す、ディレイ・タイムを設定する。
		 * 引数には0xFFFFよりも大きな値は入れないでください。
		 * 
		 * @param delayTime ディレイ・タイム
		 * @throws IllegalArgumentException 引数がアンシャインドショートのレンジを超えた場合
		 */
		public void setDelayTime(int delayTime) throws IllegalArgumentException
		{
			// Two little-endian bytes hold the delay, so the range is 0 to 0xFFFF in hundredths of
			// a second.
			if (delayTime < 0 || delayTime > 0xFFFF)
			{
				throw new IllegalArgumentException("Delay Time は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.delayTime = delayTime;
		}
		
		/**
		 * トランスパレント・インデックスを取得する。
		 * 
		 * @return トランスパレント・インデックス
		 */
		public int getTransparentColorIndex()
		{
			return transparentColorIndex;
		}
		
		/**
		 * トランスパレント・インデックスを設定する。
		 * 
		 * @param transparentColorIndex トランスパレント・インデックス
		 * @throws IllegalArgumentException 引数がバイトのレンジを超えた場合
		 */
		public void setTransparentColorIndex(int transparentColorIndex) throws IllegalArgumentException
		{
			// The index is written as one byte, so only 0 to 0xFF is accepted.
			if (transparentColorIndex < 0 || transparentColorIndex > 0xFF)
			{
				throw new IllegalArgumentException("Transparent Color Index は 0x00 ～ 0xFF の範囲で指定してください");
			}
			this.transparentColorIndex = transparentColorIndex;
		}		
	}

	/**
	 * {@link GraphicsInterchangeFormat} を構成するヘッダ（{@link Header}）を表すクラス。
	 */
	public static class Header
	{
		//Public Constant
		/**
		 * ヘッダーのシグニチャを表す文字列。
		 */
		public static final String SIGNATURE = "GIF";
		
		//Private Field
		private Version version;
		
		//Constructor
		/**
		 * GIFのバージョンを指定し、構築する。
		 * 
		 * @param version GIFのバージョン
		 */
		public Header(Version version)
		{
			this.version = version;
		}		
		
		//Public Method
		/**
		 * ヘッダのシグニチャとバージョンの書式に従って{@link GraphicsInterchangeFormat} のヘッダの形に変換する。
		 * 
		 * @return {@link GraphicsInterchangeFormat} のヘッダの形に変換したバイト配列
		 */
		public byte[] toBytes()
		{
			//ヘッダーは3バイトのシグニチャと3バイトのバージョンの計6バイトから構成される。
			return (SIGNATURE + this.version).getBytes();
		}
		
		/**
		 * {@link GraphicsInterchangeFormat} のバージョンを取得する。
		 * 
		 * @return GIFのバージョン
		 */
		public Version getVersion()
		{
			return this.version;
		}
		
	}

	/**
	 * {@link GraphicsInterchangeFormat} を構成する論理スクリーン・ディスクリプタ（{@link LogicalScreenDescriptor}）を表すクラス。
	 */
	public static class LogicalScreenDescriptor
	{
		//Private Field
		private int logicalScreenWidth;
		private int logicalScreenHeight;
		private boolean globalColorTableFlag;
		private int colorResolution;
		private boolean sortFlag;
		private int sizeOfGlobalColorTable;
		private int backgroundColorIndex;
		private int pixelAspectRatio;
		
		//Public Method
		@SuppressWarnings("javadoc")
		public byte[] toBytes()
		{
			// The descriptor is seven bytes and has no introducer. Global table on,
			// colorResolution 7, sort off and size 7 pack to 0x80 | 0x70 | 0x07 = 0xF7.
			byte[] ret = new byte[7];
			// 1と2が論理スクリーンの幅で、リトルエンディアン（下位８ビット・上位８ビット）方式
			// 3と4が論理スクリーンの高さで、リトルエンディアン（下位８ビット・上位８ビット）方式
			ret[0] = (byte)(this.logicalScreenWidth & 0xFF);
			// A width of 640 (0x0280) is written as 0x80 then 0x02. The setter keeps the value
			// within 16 bits.
			ret[1] = (byte)((this.logicalScreenWidth >> 8) & 0xFF);
			ret[2] = (byte)(this.logicalScreenHeight & 0xFF);
			ret[3] = (byte)((this.logicalScreenHeight >> 8) & 0xFF);
			//5バイト目はパックされたデータ
			//ビット：  7  6  5  4  3  2  1  0
			// 値　　： x _ _ _ _ _ _ _
			// 　　　： _ x x x _ _ _ _
			// 　　　： _ _ _ _ x _ _ _
			// 　　　： _ _ _ _ _ x x x
			//x ～ : Global Color Table Flag
			//_ ～ : Color Resolution
			//_ ～ : Sort Flag
			//_ ～ : Size of Global Color Table
			ret[4] = (byte)(
							((this.globalColorTableFlag ? 1 << 7 : 0))
							| (this.colorResolution << 4)
							| ((this.sortFlag ? 1 << 3 : 0))
							| (this.sizeOfGlobalColorTable)
					);
			//6バイト目は、Background Color Index のグローバル・カラーテーブルのインデックス値を表す
			ret[5] = (byte)this.backgroundColorIndex;
			//7バイト目は、Pixel Aspect Ratio を表す
			ret[6] = (byte)this.pixelAspectRatio;
			
			return ret;
		}
		
		/**
		 * 論理スクリーンの幅を取得する。
		 * 
		 * @return 論理スクリーンの幅
		 */
		public int getLogicalScreenWidth()
		{
			return logicalScreenWidth;
		}
		
		/**
		 * 論理スクリーンの幅を設定する。
		 * 
		 * @param logicalScreenWidth 論理スクリーンの幅
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setLogicalScreenWidth(int logicalScreenWidth) throws IllegalArgumentException
		{
			if (logicalScreenWidth < 0 || logicalScreenWidth > 0xFFFF)
			{
				throw new IllegalArgumentException("Logical Screen Width は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.logicalScreenWidth = logicalScreenWidth;
		}
		
		/**
		 * 論理スクリーンの高さを取得する。
		 * 
		 * @return 論理スクリーンの高さ
		 */
		public int getLogicalScreenHeight()
		{
			return logicalScreenHeight;
		}
		
		/**
		 * 論理スクリーンの高さを設定する。
		 * 
		 * @param logicalScreenHeight 論理スクリーンの高さ
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setLogicalScreenHeight(int logicalScreenHeight) throws IllegalArgumentException
		{
			if (logicalScreenHeight < 0 || logicalScreenHeight > 0xFFFF)
			{
				throw new IllegalArgumentException("Logical Screen Height は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.logicalScreenHeight = logicalScreenHeight;
		}
		
		/**
		 * グローバルのカラーテーブルの有無を示すGlobal Color Table Flagを取得する。
		 * 
		 * @return グローバルのカラーテーブルフラグ
		 */
		public boolean getGlobalColorTableFlag()
		{
			return globalColorTableFlag;
		}
		
		/**
		 * グローバルのカラーテーブルの有無を示すGlobal Color Table Flagを設定する。
		 * <p>
		 * falseが設定された場合は、ソートフラグとバックグラウンドカラーインデックスがリセットされる。
		 * </p>
		 * 
		 * @param globalColorTableFlag グローバルのカラーテーブルフラグ
		 */
		public void setGlobalColorTableFlag(boolean globalColorTableFlag)
		{
			this.globalColorTableFlag = globalColorTableFlag;
			// Turning the global table off clears the sort flag and the background index.
			// colorResolution and sizeOfGlobalColorTable keep their values.
			if (globalColorTableFlag == false)
			{
				this.setSortFlag(false);
				this.setBackgroundColorIndex(0);
			}
		}
				
		/**
		 * Original Systemのカラー解像度を取得する。
		 * 
		 * @return Original Systemのカラー解像度
		 */
		public int getColorResolution()
		{
			return colorResolution;
		}
		
		/**
		 * Original Systemのカラー解像度を設定する。
		 * 
		 * @param colorResolution Original Systemのカラー解像度
		 * @throws IllegalArgumentException 7よりも大きい値が指定された場合
		 */
		public void setColorResolution(int colorResolution) throws IllegalArgumentException
		{
			// Color resolution fills bits 4 to 6. Accepting only 0 to 7 keeps the shifted value
			// from reaching the flag in bit 7.
			if (colorResolution < 0 || colorResolution > 0x07)
			{
				throw new IllegalArgumentException("Color Resolution は 0 ～ 7 の範囲で指定してください");
			}
			this.colorResolution = colorResolution;
		}
		
		/**
		 * Global Color Table内のカラーがソートされているかをあらわすSort Flagを取得する。
		 * 
		 * @return Sort Flag
		 */
		public boolean getSortFlag()
		{
			return sortFlag;
		}
		
		/**
		 * Global Color Table内のカラーがソートされているかをあらわすSort Flagを設定する。
		 * 
		 * @param sortFlag Sort Flag
		 */
		public void setSortFlag(boolean sortFlag)
		{
			this.sortFlag = sortFlag;
		}
		
		/**
		 * Global Color Tableのサイズを取得する。
		 * 
		 * @return Global Color Tableのサイズ
		 */
		public int getSizeOfGlobalColorTable()
		{
			return sizeOfGlobalColorTable;
		}
		
		/**
		 * Global Color Tableのサイズを設定する。
		 * 
		 * @param sizeOfGlobalColorTable Global Color Tableのサイズ
		 * @throws IllegalArgumentException 7よりも大きい値が指定された場合
		 */
		public void setSizeOfGlobalColorTable(int sizeOfGlobalColorTable) throws IllegalArgumentException
		{
			// These three bits encode a table of 2^(n+1) entries. 0 means 2 colors and 7 means
			// 256.
			if (sizeOfGlobalColorTable < 0 || sizeOfGlobalColorTable > 0x07)
			{
				throw new IllegalArgumentException("Size of Global Color Table は 0 ～ 7 の範囲で指定してください");
			}
			this.sizeOfGlobalColorTable = sizeOfGlobalColorTable;
		} 
		
		/**
		 * バックグランドカラーインデックスを取得する。
		 * 
		 * @return バックグランドカラーインデックス
		 */
		public int getBackgroundColorIndex()
		{
			return backgroundColorIndex;
		}
		
		/**
		 * バックグランドカラーインデックスを設定する。
		 * 
		 * @param backgroundColorIndex バックグランドカラーインデックス
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setBackgroundColorIndex(int backgroundColorIndex) throws IllegalArgumentException
		{
			// The background index is one byte, so values above 0xFF would not fit.
			if (backgroundColorIndex < 0 || backgroundColorIndex > 0xFF)
			{
				throw new IllegalArgumentException("Background Color Index は 0x00 ～ 0xFF の範囲で指定してください");
			}
			this.backgroundColorIndex = backgroundColorIndex;
		}
		
		/**
		 * ラスター内のピクセルの比率を取得する。
		 * 
		 * @return ラスター内のピクセルの比率
		 */
		public int getPixelAspectRatio()
		{
			return pixelAspectRatio;
		}
		
		/**
		 * ラスター内のピクセルの比率を設定する。
		 * 
		 * @param pixelAspectRatio ラスター内のピクセルの比率
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setPixelAspectRatio(int pixelAspectRatio) throws IllegalArgumentException
		{
			if (pixelAspectRatio < 0 || pixelAspectRatio > 0xFF)
			{
				throw new IllegalArgumentException("Pixel Aspect Ratio は 0x00 ～ 0xFF の範囲で指定してください");
			}
			this.pixelAspectRatio = pixelAspectRatio;
		} 
	}

	/**
	 * {@link GraphicsInterchangeFormat} を構成するイメージ・ディスクリプタを表すクラス。
	 */
	public static class ImageDescriptor
	{
		//Public Constant
		/**
		 * イメージ・ディスクリプタのイメージ・セパレータを表す定数
		 */
		public static final byte IMAGE_SEPARATOR	= (byte)0x2C;
		
		//Private Field
		private int imageLeftPosition;
		private int imageTopPosition;
		private int imageWidth;
		private int imageHeight;
		private boolean localColorTableFlag;
		private boolean interlaceFlag;
		private boolean sortFlag;
		private int sizeOfLocalColorTable;
		
		//Public Method
		@SuppressWarnings("javadoc")
		public byte[] toBytes()
		{
			// The output is ten bytes, starting with the separator. The packed byte for local
			// table on, interlace off, sort off and size 3 is 0x80 | 0x03 = 0x83.
			byte[] ret = new byte[10];
			//１バイト目はイメージ・セパレータで、リテラルの 0x2C
			ret[0] = IMAGE_SEPARATOR;
			//２・３バイト目は Image Left Position を表す
			ret[1] = (byte)(this.imageLeftPosition & 0xFF);
			// Masking with 0xFF00 and then shifting gives the same result as (v >> 8) & 0xFF for
			// the setter's range. Left position 300 becomes 0x2C then 0x01.
			ret[2] = (byte)((this.imageLeftPosition & 0xFF00) >> 8);
			//４・５バイト目は Image Top Position を表す
			ret[3] = (byte)(this.imageTopPosition & 0xFF);
			ret[4] = (byte)((this.imageTopPosition & 0xFF00) >> 8);
			//６・７バイト目は Image Width を表す
			ret[5] = (byte)(this.imageWidth & 0xFF);
			ret[6] = (byte)((this.imageWidth & 0xFF00) >> 8);
			//８・９バイト目は Image Height を表す
			ret[7] = (byte)(this.imageHeight & 0xFF);
			ret[8] = (byte)((this.imageHeight & 0xFF00) >> 8);
			//１０バイト目はPacked Fields
			//		7   6   5   4   3   2   1   0
			//		Local Color Table Flag
			//			Interlace Flag
			//				Sort Flag
			//					Reserved
			//						Size of Local Color Table 
			ret[9] = (byte)
					(
							((this.localColorTableFlag ? 1 << 7 : 0)
							| (this.interlaceFlag ? 1 << 6 : 0))
							| (this.sortFlag ? 1 << 5 : 0)
							| this.sizeOfLocalColorTable
					);
			
			return ret;
		}
		
		/**
		 * Image Left Positionを取得する。
		 * 
		 * @return Image Left Position
		 */
		public int getImageLeftPosition()
		{
			return imageLeftPosition;
		}
		
		/**
		 * Image Left Positionを設定する。
		 * 
		 * @param imageLeftPosition Image Left Position
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setImageLeftPosition(int imageLeftPosition) throws IllegalArgumentException
		{
			if (imageLeftPosition < 0 || imageLeftPosition > 0xFFFF)
			{
				throw new IllegalArgumentException("Image Left Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.imageLeftPosition = imageLeftPosition;
		}
		
		/**
		 * Image Top Positionを取得する。
		 * 
		 * @return Image Top Position
		 */
		public int getImageTopPosition()
		{
			return imageTopPosition;
		}
		
		/**
		 * Image Top Positionを設定する。
		 * 
		 * @param imageTopPosition Image Top Position
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setImageTopPosition(int imageTopPosition) throws IllegalArgumentException
		{
			if (imageTopPosition < 0 || imageTopPosition > 0xFFFF)
			{
				throw new IllegalArgumentException("Image Top Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.imageTopPosition = imageTopPosition;
		}
		
		/**
		 * Image Widthを取得する。
		 * 
		 * @return Image Width
		 */
		public int getImageWidth()
		{
			return imageWidth;
		}
		
		/**
		 * Image Widthを設定する。
		 * 
		 * @param imageWidth Image Width
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setImageWidth(int imageWidth) throws IllegalArgumentException
		{
			if (imageWidth < 0 || imageWidth > 0xFFFF)
			{
				throw new IllegalArgumentException("Image Width は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.imageWidth = imageWidth;
		}
		
		/**
		 * Image Heightを取得する。
		 * 
		 * @return Image Height
		 */
		public int getImageHeight()
		{
			return imageHeight;
		}
		
		/**
		 * Image Heightを設定する。
		 * 
		 * @param imageHeight Image Height
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setImageHeight(int imageHeight) throws IllegalArgumentException
		{
			if (imageHeight < 0 || imageHeight > 0xFFFF)
			{
				throw new IllegalArgumentException("Image Height は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.imageHeight = imageHeight;
		}
		
		/**
		 * Local Color Table Flagの値を取得する。
		 * 
		 * @return Local Color Table Flagの値
		 */
		public boolean getLocalColorTableFlag()
		{
			return localColorTableFlag;
		}
		
		/**
		 * Local Color Table Flagの値を設定する。
		 * <p>
		 * falseが設定された場合は、ローカルカラーテーブルのソートフラグとサイズがリセットされる。
		 * </p>
		 * 
		 * @param localColorTableFlag Local Color Table Flag
		 */
		public void setLocalColorTableFlag(boolean localColorTableFlag)
		{
			this.localColorTableFlag = localColorTableFlag;
			// Turning the local table off clears the sort flag and resets the size to 0. The
			// interlace flag is left unchanged.
			if (localColorTableFlag == false)
			{
				this.setSortFlag(false);
				this.setSizeOfLocalColorTable(0);
			}
		}
		
		/**
		 * Interlace Flagの値を取得する。
		 * 
		 * @return Interlace Flag
		 */
		public boolean getInterlaceFlag()
		{
			return interlaceFlag;
		}
		
		/**
		 * Interlace Flagを設定する。
		 * 
		 * @param interlaceFlag Interlace Flag
		 */
		public void setInterlaceFlag(boolean interlaceFlag)
		{
			this.interlaceFlag = interlaceFlag;
		}
		
		/**
		 * Sort Flagの値を取得する。
		 * 
		 * @return Sort Flag
		 */
		public boolean getSortFlag()
		{
			return sortFlag;
		}
		
		/**
		 * Sort Flagの値を設定する。
		 * 
		 * @param sortFlag Sort Flag
		 */
		public void setSortFlag(boolean sortFlag)
		{
			this.sortFlag = sortFlag;
		}
		
		/**
		 * ローカルカラーテーブルのサイズを取得する。
		 * 
		 * @return ローカルカラーテーブルのサイズ
		 */
		public int getSizeOfLocalColorTable()
		{
			return sizeOfLocalColorTable;
		}
		
		/**
		 * ローカルカラーテーブルのサイズを設定する。
		 * 
		 * @param sizeOfLocalColorTable ローカルカラーテーブルのサイズ
		 * @throws IllegalArgumentException 0 ～ 7 の範囲外の値が指定された場合
		 */
		public void setSizeOfLocalColorTable(int sizeOfLocalColorTable) throws IllegalArgumentException
		{
			// The size fills bits 0 to 2. Reserved bits 3 and 4 stay zero because only 0 to 7 is
			// accepted.
			if (sizeOfLocalColorTable < 0 || sizeOfLocalColorTable > 0x07)
			{
				throw new IllegalArgumentException("Size of Local Color Table は 0 ～ 7 の範囲で指定してください");
			}
			this.sizeOfLocalColorTable = sizeOfLocalColorTable;
		} 
	}

	/**
	 * {@link GraphicsInterchangeFormat} を構成するテーブル・ベースド・イメージ・データを表すクラス。
	 */
	public static class TableBasedImageData
	{
		//Private Field
		private int lzwMinimumCodeSize;
		private List<DataSubBlocks> imageData;
		
		//Constructor
		public TableBasedImageData()
		{
			// This list always ends with the shared terminator. The constructor and the setter
			// append it, and addImageData inserts before it.
			this.imageData = new ArrayList<DataSubBlocks>();
			this.imageData.add(BlockTerminator.getBlockTerminator());
		}
		
		//Public Method
		public byte[] toBytes() throws IllegalStateException
		{
			// A size below 2 means the list holds only the terminator. Serializing with no
			// sub-block is rejected.
			if (this.imageData.size() < 2)
			{
				throw new IllegalStateException("データがありません");
			}
			
			//変換
			byte[][] imageDataBytes = new byte[this.imageData.size()][];
			for (int i = 0;i < this.imageData.size();i++)
			{
				imageDataBytes[i] = this.imageData.get(i).toBytes();
			}
			
			//サイズ計算
			int size = 1;
			// The size starts at 1 for the LZW code size byte. One sub-block of 10 values gives 1
			// + 11 + 1 = 13 bytes.
			for (int i = 0;i < imageDataBytes.length;i++)
			{
				size += imageDataBytes[i].length;
			}
			
			//Byte配列に変換
			byte[] bytes = new byte[size];
			
			//1バイト目はLZW Minimum Code Size
			bytes[0] = (byte)this.lzwMinimumCodeSize;
			
			//Image Dataを構成
			int pos = 1;
			for (byte[] tmp : imageDataBytes)
			{
				System.arraycopy(tmp, 0, bytes, pos, tmp.length);
				pos += tmp.length;
			}
			
			return bytes;
		}
		
		public int getLzwMinimumCodeSize()
		{
			return lzwMinimumCodeSize;
		}
		
		public void setLzwMinimumCodeSize(int lzwMinimumCodeSize) throws IllegalArgumentException
		{
			// The setter accepts only 2 to 8. toBytes writes the field as is, so the range is kept
			// here.
			if (lzwMinimumCodeSize < 2 || lzwMinimumCodeSize > 8)
			{
				throw new IllegalArgumentException("LZW Minimum Code Size は 2 ～ 8 の範囲で指定してください");
			}
			this.lzwMinimumCodeSize = lzwMinimumCodeSize;
		}
		
		public DataSubBlocks[] getImageData()
		{
			// subList leaves out the trailing terminator. The returned array is new, but the
			// DataSubBlocks objects in it are shared with this list.
			return this.imageData.subList(0, this.imageData.size() - 1).toArray(new DataSubBlocks[this.imageData.size() - 1]);
		}
		
		public void setImageData(DataSubBlocks[] imageData)
		{
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// the terminator is appended. Otherwise add would throw UnsupportedOperationException.
			this.imageData = new ArrayList<DataSubBlocks>(Arrays.asList(imageData));
			this.imageData.add(BlockTerminator.getBlockTerminator());
		}
		
		/**
		 * ブロック・ターミネータの直前にイメージ・データを追加する。
		 * 
		 * @param imageData 追加するイメージ・データ
		 */
		public void addImageData(DataSubBlocks imageData)
		{
			// Inserting at size - 1 keeps the terminator as the last element.
			this.imageData.add(this.imageData.size() - 1,imageData);
		}
		
	}
	
	/**
	 * {@link GraphicsInterchangeFormat} を構成するコメント拡張（{@link CommentExtension}）を表すクラス。
	 */
	public static class CommentExtension extends ExtensionBlock
	{
		//Public Const
		/**
		 * コメント・ラベルを表す定数値
		 */
		public static final byte COMMENT_LABEL = (byte)0xFE;
		
		//Private Field
		private List<DataSubBlocks> commentData;
		
		//Constructor
		/**
		 * コメント拡張のオブジェクトを構築する。
		 * デフォルトではコメント・データが空として扱われる。
		 */
		public CommentExtension()
		{
			// A fresh instance holds only the terminator, so toBytes throws until at least one
			// block is added.
			this.commentData = new ArrayList<DataSubBlocks>();
			this.commentData.add(BlockTerminator.getBlockTerminator());
		}
		
		/**
		 * コメント拡張のオブジェクトを構築する。
		 * コメント・データを指定する。
		 * 
		 * @param commentData コメント・データ
		 */
		public CommentExtension(DataSubBlocks[] commentData)
		{
			// This goes through the setter so the trailing terminator is appended here as well.
			this.setCommentData(commentData);
		}
		
		//Public Method
		public byte[] toBytes() throws IllegalStateException
		{
			// As with the other lists, a size below 2 means no comment sub-block exists.
			if (this.commentData.size() < 2)
			{
				throw new IllegalStateException("データがありません");
			}
			
			//変換
			byte[][] commentDataBytes = new byte[this.commentData.size()][];
			for (int i = 0;i < this.commentData.size();i++)
			{
				commentDataBytes[i] = this.commentData.get(i).toBytes();
			}
			
			//サイズ計算
			int size = 2;
			// Two header bytes are counted: introducer and label. A comment extension has no block
			// size byte.
			for (int i = 0;i < commentDataBytes.length;i++)
			{
				size += commentDataBytes[i].length;
			}
			
			//Byte配列に変換
			byte[] bytes = new byte[size];
			bytes[0] = EXTENSION_INTRODUCER;
			bytes[1] = COMMENT_LABEL;
			
			//Comment Dataを構成
			int pos = 2;
			for (byte[] tmp : commentDataBytes)
			{
				System.arraycopy(tmp, 0, bytes, pos, tmp.length);
				pos += tmp.length;
			}
			
			return bytes;
		}
		
		/**
		 * コメント・データを取得する。
		 * 
		 * @return コメント・データ
		 */
		public DataSubBlocks[] getCommentData()
		{
			return this.commentData.subList(0, this.commentData.size() - 1).toArray(new DataSubBlocks[this.commentData.size() - 1]);
		}
		
		/**
		 * コメント・データを設定する。
		 * 
		 * @param commentData コメント・データ
		 */
		public void setCommentData(DataSubBlocks[] commentData)
		{
			this.commentData = new ArrayList<DataSubBlocks>(Arrays.asList(commentData));
			this.commentData.add(BlockTerminator.getBlockTerminator());
		}
		
		/**
		 * ブロック・ターミネータの直前にコメント・データを追加する。
		 * 
		 * @param commentData 追加するコメント・データ
		 */
		public void addCommentData(DataSubBlocks commentData)
		{
			this.commentData.add(this.commentData.size() - 1, commentData);
		}
		
	}

	/**
	 * {@link GraphicsInterchangeFormat} を構成するプレイン・テキスト拡張を表すクラス。
	 */
	public static class PlainTextExtension extends ExtensionBlock
	{
		//Public Constant
		/**
		 * プレイン・テキスト・ラベルの値を表す定数
		 */
		public static final byte PLAIN_TEXT_LABEL = (byte)0x01;
		
		/**
		 * ブロック・サイズの値を表す定数
		 */
		public static final byte BLOCK_SIZE = 0x0C;
		
		//Private Field
		private int textGridLeftPosition;
		private int textGridTopPosition;
		private int textGridWidth;
		private int textGridHeight;
		private int characterCellWidth;
		private int characterCellHeight;
		private int textForegroundColorIndex;
		private int textBackgroundColorIndex;
		private List<DataSubBlocks> plainTextData;
		
		//Constructor
		public PlainTextExtension()
		{
			this.plainTextData = new ArrayList<DataSubBlocks>();
			this.plainTextData.add(BlockTerminator.getBlockTerminator());
		}

		//Public Method
		public byte[] toBytes() throws IllegalStateException
		{
			// A size below 2 means no text sub-block exists besides the terminator.
			if (this.plainTextData.size() < 2)
			{
				throw new IllegalStateException("データがありません");
			}
			
			//変換
			byte[][] plainTextDataBytes = new byte[this.plainTextData.size()][];
			for (int i = 0;i < this.plainTextData.size();i++)
			{
				plainTextDataBytes[i] = this.plainTextData.get(i).toBytes();
			}
			
			//サイズ計算
			int size = 15;
			// 15 = introducer + label + block size byte + the 12 bytes that byte counts. Those 12
			// are four 16-bit grid values and four one-byte values.
			for (int i = 0;i < plainTextDataBytes.length;i++)
			{
				size += plainTextDataBytes[i].length;
			}
			
			//Byte配列に変換
			byte[] bytes = new byte[size];
			bytes[0] = EXTENSION_INTRODUCER;
			bytes[1] = PLAIN_TEXT_LABEL;
			//リテラル 0x0C （もしくは 12 ）
			bytes[2] = BLOCK_SIZE;
			//3～4バイト目はText Grid Left Position（リトルエンディアン）
			bytes[3] = (byte)(this.textGridLeftPosition & 0xFF);
			// A grid left position of 300 is written as 0x2C then 0x01. Every 16-bit field here is
			// little-endian.
			bytes[4] = (byte)((this.textGridLeftPosition >> 8) & 0xFF);
			//5～6バイト目はText Grid Top Position（リトルエンディアン）
			bytes[5] = (byte)(this.textGridTopPosition & 0xFF);
			bytes[6] = (byte)((this.textGridTopPosition >> 8) & 0xFF);
			//7～8バイト目はText Grid Width（リトルエンディアン）
			bytes[7] = (byte)(this.textGridWidth & 0xFF);
			bytes[8] = (byte)((this.textGridWidth >> 8) & 0xFF);
			//9～10バイト目はText Grid Height（リトルエンディアン）
			bytes[9] = (byte)(this.textGridHeight & 0xFF);
			bytes[10] = (byte)((this.textGridHeight >> 8) & 0xFF);
			//11 のバイトはcharacter Cell Width
			bytes[11] = (byte)(this.characterCellWidth & 0xFF);
			//12 のバイトは characte Cell Height
			bytes[12] = (byte)(this.characterCellHeight & 0xFF);
			//13 のバイトは Text Foreground Color Index
			bytes[13] = (byte)(this.textForegroundColorIndex & 0xFF);
			//14 のバイトは Text Background Color Index
			bytes[14] = (byte)(this.textBackgroundColorIndex & 0xFF);

			//Plain Text Dataを構成
			int pos = 15;
			for (byte[] tmp : plainTextDataBytes)
			{
				System.arraycopy(tmp, 0, bytes, pos, tmp.length);
				pos += tmp.length;
			}
			
			return bytes;
		}
		
		/**
		 * テキスト・グリッドの左端と、テキストが表現されるグローバル画像の左端の間の X 軸上の距離を取得する。
		 * 
		 * @return テキスト・グリッドの左端とテキストが表現されるグローバル画像の左端の間の X 軸上の距離
		 */
		public int getTextGridLeftPosition()
		{
			return textGridLeftPosition;
		}
		
		/**
		 * テキスト・グリッドの左端と、テキストが表現されるグローバル画像の左端の間の X 軸上の距離を設定する。
		 * 
		 * @param textGridLeftPosition テキスト・グリッドの左端と、テキストが表現されるグローバル画像の左端の間のX 軸上の距離
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		@SuppressWarnings("javadoc")
		public void setTextGridLeftPosition(int textGridLeftPosition) throws IllegalArgumentException
		{
			if (textGridLeftPosition < 0 || textGridLeftPosition > 0xFFFF)
			{
				throw new IllegalArgumentException("Text Grid Left Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.textGridLeftPosition = textGridLeftPosition;
		}
		
		/**
		 * テキスト・グリッドの上端と、テキストが表現されるグローバル画像の上端の間の Y 軸上の距離を取得する。
		 * 
		 * @return テキスト・グリッドの上端と、テキストが表現されるグローバル画像の上端の間の Y軸上の距離
		 */
		@SuppressWarnings("javadoc")
		public int getTextGridTopPosition()
		{
			return textGridTopPosition;
		}
		
		/**
		 * テキスト・グリッドの上端と、テキストが表現されるグローバル画像の上端の間の Y 軸上の距離を設定する。
		 * 
		 * @param textGridTopPosition テキスト・グリッドの上端と、テキストが表現されるグローバル画像の上端の間の Y 軸上の距離
		 * @throws IllegalArgumentException　0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setTextGridTopPosition(int textGridTopPosition) throws IllegalArgumentException
		{
			if (textGridTopPosition < 0 || textGridTopPosition > 0xFFFF)
			{
				throw new IllegalArgumentException("Text Grid Top Position は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.textGridTopPosition = textGridTopPosition;
		}
		
		/**
		 * テキスト・グリッドの幅を取得する。
		 * 
		 * @return テキスト・グリッドの幅
		 */
		@SuppressWarnings("javadoc")
		public int getTextGridWidth()
		{
			return textGridWidth;
		}
		
		/**
		 * テキスト・グリッドの幅を設定する。
		 * 
		 * @param textGridWidth テキスト・グリッドの幅
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setTextGridWidth(int textGridWidth) throws IllegalArgumentException
		{
			if (textGridWidth < 0 || textGridWidth > 0xFFFF)
			{
				throw new IllegalArgumentException("Text Grid Width は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.textGridWidth = textGridWidth;
		}
		
		/**
		 * テキスト・グリッドの高さを取得する。
		 * 
		 * @return テキスト・グリッドの高さ
		 */
		@SuppressWarnings("javadoc")
		public int getTextGridHeight()
		{
			return textGridHeight;
		}
		
		/**
		 * テキスト・グリッドの高さを設定する。
		 * 
		 * @param textGridHeight テキスト・グリッドの高さ
		 * @throws IllegalArgumentException 0x0000 ～ 0xFFFF の範囲外の数字が指定された場合
		 */
		public void setTextGridHeight(int textGridHeight) throws IllegalArgumentException
		{
			if (textGridHeight < 0 || textGridHeight > 0xFFFF)
			{
				throw new IllegalArgumentException("Text Grid Height は 0x0000 ～ 0xFFFF の範囲で指定してください");
			}
			this.textGridHeight = textGridHeight;
		}
		
		/**
		 * 文字を表現するボックスの幅を取得する。
		 * 
		 * @return 文字を表現するボックスの幅
		 */
		@SuppressWarnings("javadoc")
		public int getCharacterCellWidth()
		{
			return characterCellWidth;
		}
		
		/**
		 * 文字を表現するボックスの幅を設定する。
		 * 
		 * @param characterCellWidth 文字を表現するボックスの幅
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setCharacterCellWidth(int characterCellWidth) throws IllegalArgumentException
		{
			if (characterCellWidth < 0 || characterCellWidth > 0xFF)
			{
				throw new IllegalArgumentException("Character Cell Width は 0x00 ～ 0xFF の範囲で指定してください");
			}
			this.characterCellWidth = characterCellWidth;
		}
		
		/**
		 * 文字を表現するボックスの高さを取得する。
		 * 
		 * @return 文字を表現するボックスの高さ
		 */
		@SuppressWarnings("javadoc")
		public int getCharacterCellHeight()
		{
			return characterCellHeight;
		}
		
		/**
		 * 文字を表現するボックスの高さを設定する。
		 * 
		 * @param characterCellHeight 文字を表現するボックスの高さ
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setCharacterCellHeight(int characterCellHeight) throws IllegalArgumentException
		{
			if (characterCellHeight < 0 || characterCellHeight > 0xFF)
			{
				throw new IllegalArgumentException("Character Cell Height は 0x00 ～ 0xFF の範囲で指定してください");
			}
			this.characterCellHeight = characterCellHeight;
		}
		
		/**
		 * テキストを描画する色を取得する
		 * 
		 * @return テキストを描画する色
		 */
		@SuppressWarnings("javadoc")
		public int getTextForegroundColorIndex()
		{
			return textForegroundColorIndex;
		}
		
		/**
		 * テキストを描画する色を設定する
		 * 
		 * @param textForegroundColorIndex テキストを描画する色
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setTextForegroundColorIndex(int textForegroundColorIndex) throws IllegalArgumentException
		{
			if (textForegroundColorIndex < 0 || textForegroundColorIndex > 0xFF)
			{
				throw new IllegalArgumentException("Text Foreground Color Index は 0x00 ～ 0xFF の範囲で指定してください");
			}

			this.textForegroundColorIndex = textForegroundColorIndex;
		}
		
		/**
		 * テキストを描画する背景の色を取得する
		 * 
		 * @return テキストを描画する背景の色
		 */
		@SuppressWarnings("javadoc")
		public int getTextBackgroundColorIndex()
		{
			return textBackgroundColorIndex;
		}
		
		/**
		 * テキストを描画する背景の色を設定する
		 * 
		 * @param textBackgroundColorIndex テキストを描画する背景の色
		 * @throws IllegalArgumentException 0xFFよりも大きい数字が指定された場合
		 */
		public void setTextBackgroundColorIndex(int textBackgroundColorIndex) throws IllegalArgumentException
		{
			if (textBackgroundColorIndex < 0 || textBackgroundColorIndex > 0xFF)
			{
				throw new IllegalArgumentException("Text Background Color Index は 0x00 ～ 0xFF の範囲で指定してください");
			}

			this.textBackgroundColorIndex = textBackgroundColorIndex;
		}
		
		public DataSubBlocks[] getPlainTextData()
		{
			return this.plainTextData.subList(0, this.plainTextData.size() - 1).toArray(new DataSubBlocks[this.plainTextData.size() - 1]);
		}
		
		public void setPlainTextData(DataSubBlocks[] plainTextData)
		{
			this.plainTextData = new ArrayList<DataSubBlocks>(Arrays.asList(plainTextData));
			this.plainTextData.add(BlockTerminator.getBlockTerminator());
		}
		
		/**
		 * ブロック・ターミネータの直前にプレイン・テキスト・データを追加する。
		 * 
		 * @param plainTextData 追加するプレイン・テキスト・データ
		 */
		public void addPlainTextData(DataSubBlocks plainTextData)
		{
			this.plainTextData.add(this.plainTextData.size() - 1, plainTextData);
		}
		
	}
	
	/**
	 * {@link GraphicsInterchangeFormat} を構成するアプリケーション拡張を表すクラス。
	 */
	public static class ApplicationExtension extends ExtensionBlock
	{
		//Public Const
		/**
		 * アプリケーション・ラベルを表す定数。
		 */
		public static final byte APPLICATION_LABEL = (byte)0xFF;
		
		/**
		 * ブロック・サイズの値を表す定数。
		 */
		public static final byte BLOCK_SIZE = 0x0B;
		
		//Private Field
		private String applicationIdentifier;
		private String applicationAuthenticationCode;
		private List<DataSubBlocks> applicationData;
		
		//Constructor
		public ApplicationExtension()
		{
			this.applicationData = new ArrayList<DataSubBlocks>();
			this.applicationData.add(BlockTerminator.getBlockTerminator());
		}
		
		//Public Method
		public byte[] toBytes() throws IllegalStateException
		{	
			// Both strings must be set before serializing. getBytes is called on them below.
			if (this.applicationIdentifier == null)
			{
				throw new IllegalStateException("Application Identifier を設定してください");
			}
			if (this.applicationAuthenticationCode == null)
			{
				throw new IllegalStateException("Application Authentication Code を設定してください");
			}
			
			//変換
			byte[][] applicationDataBytes = new byte[this.applicationData.size()][];
			// There is no size check here. With no data, only the terminator 0x00 follows the 14
			// header bytes.
			for (int i = 0;i < this.applicationData.size();i++)
			{
				applicationDataBytes[i] = this.applicationData.get(i).toBytes();
			}
			
			//サイズ計算
			int size = 14;
			// 14 = introducer + label + block size + 8 identifier bytes + 3 authentication code
			// bytes.
			for (int i = 0;i < applicationDataBytes.length;i++)
			{
				size += applicationDataBytes[i].length;
			}
			
			//Byte配列に変換
			byte[] bytes = new byte[size];
			bytes[0] = EXTENSION_INTRODUCER;
			bytes[1] = APPLICATION_LABEL;
			//リテラル 0x0B
			bytes[2] = BLOCK_SIZE;
			//そのあと8バイト分のアプリケーションの名前
			byte[] applicationIdentifierBytes = this.applicationIdentifier.getBytes();
			// An identifier shorter than 8 bytes leaves the rest of the field zero, because new
			// arrays start zeroed. The setter's 8-byte limit keeps this copy clear of offset 11.
			System.arraycopy(applicationIdentifierBytes, 0, bytes, 3, applicationIdentifierBytes.length);
			//そのあと3バイト分のアプリケーションの認証コード
			byte[] applicationAuthenticationCodeBytes = this.applicationAuthenticationCode.getBytes();
			// Offset 11 = 3 header bytes + 8 identifier bytes.
			System.arraycopy(applicationAuthenticationCodeBytes, 0, bytes, 11, applicationAuthenticationCodeBytes.length);
			
			//Application Dataを構成
			int pos = 14;
			for (byte[] tmp : applicationDataBytes)
			{
				System.arraycopy(tmp, 0, bytes, pos, tmp.length);
				pos += tmp.length;
			}
			
			return bytes;
		}
		
		public String getApplicationIdentifier()
		{
			return applicationIdentifier;
		}
		
		public void setApplicationIdentifier(String applicationIdentifier) throws IllegalArgumentException
		{
			// getBytes uses the platform default charset, the same one toBytes uses, so the
			// counted length matches what gets written. A non-ASCII character can count as several
			// bytes.
			if (applicationIdentifier.getBytes().length > 8)
			{
				throw new IllegalArgumentException("Application Identifier は 8 バイト以内で指定してください");
			}
			
			this.applicationIdentifier = applicationIdentifier;
		}
		
		public String getApplicationAuthenticationCode()
		{
			return applicationAuthenticationCode;
		}
		
		public void setApplicationAuthenticationCode(String applicationAuthenticationCode) throws IllegalArgumentException
		{
			// The same charset rule applies. At most 3 bytes fit between offset 11 and the data at
			// 14.
			if (applicationAuthenticationCode.getBytes().length > 3)
			{
				throw new IllegalArgumentException("Application Authentication Code は 3 バイト以内で指定してください");
			}
			
			this.applicationAuthenticationCode = applicationAuthenticationCode;
		}
		
		public DataSubBlocks[] getApplicationData()
		{
			return this.applicationData.subList(0, this.applicationData.size() - 1).toArray(new DataSubBlocks[this.applicationData.size() - 1]);
		}
		
		public void setApplicationData(DataSubBlocks[] applicationData)
		{
			this.applicationData = new ArrayList<DataSubBlocks>(Arrays.asList(applicationData));
			this.applicationData.add(BlockTerminator.getBlockTerminator());
		}
		
		/**
		 * ブロック・ターミネータの直前にアプリケーション・データを追加する。
		 * 
		 * @param applicationData 追加するアプリケーション・データ
		 */
		public void addApplicationData(DataSubBlocks applicationData)
		{
			this.applicationData.add(this.applicationData.size() - 1, applicationData);
		}
		
	}
	
	/**
	 * {@link GraphicsInterchangeFormat} を構成するトレイラーを表すクラス。
	 */
	public static class Trailer
	{
		//Public Const
		/**
		 * {@link GraphicsInterchangeFormat} のトレイラーの値を表す定数。
		 */
		public static final byte GIF_TRAILER = (byte)0x3B;
		
		//Private Field
		private static final Trailer SINGLETON = new Trailer(); 
		
		//Constructor
		private Trailer()
		{
		}
		
		//Public Method
		/**
		 * Trailerのシングルトンオブジェクトを取得する。
		 * 
		 * @return Trailerのシングルトン
		 */
		public static Trailer getTrailer()
		{
			// The trailer has no state, so one shared instance serves every caller.
			return SINGLETON;
		}
		
		/**
		 * Trailerをバイト配列に変換する。
		 *  
		 * @return Trailerの値
		 */
		public byte[] toBytes()
		{
			// A new array is returned on every call, so a caller that changes it does not affect
			// later results.
			return new byte[]{GIF_TRAILER};
		}
	}
	
	/**
	 * カラーテーブルを構成するオブジェクトを表すクラス。
	 * {@link LogicalScreenDescriptor}のGlobal Color Table、また、イメージ・ディスクリプタのLocal Color Table内に作用する。
	 */
	public static class ColorTable
	{
		//Private Field
		private List<Color> colors;
		
		//Constructor
		/**
		 * カラーテーブルのオブジェクトを構築する。
		 */
		public ColorTable()
		{
			this.colors = new ArrayList<Color>();
		}
		
		/**
		 * カラーテーブルのオブジェクトを構築する。
		 * カラーテーブルがどのカラーを持つか指定する。
		 * 
		 * @param colors カラーテーブルを構成するカラー
		 * @throws IllegalArgumentException カラーテーブルが最大色数を超えた場合
		 */
		public ColorTable(Color[] colors) throws IllegalArgumentException
		{
			this.setColors(colors);
		}

		//Public Method
		/**
		 * カラーテーブルをバイト配列に変換する。
		 * 
		 * @return カラーテーブル
		 */
		public byte[] toBytes()
		{
			// Each color takes exactly three bytes with no padding. Four colors give 12 bytes.
			byte[] bytes = new byte[this.colors.size() * 3];
			
			Color tmp;
			for (int i = 0;i < this.colors.size();i++)
			{
				tmp = this.colors.get(i);
				// getRed returns 0 to 255, and the byte cast keeps the bit pattern, so 255 is
				// stored as 0xFF. Alpha is not written.
				bytes[i * 3] = (byte)tmp.getRed();
				bytes[i * 3 + 1] = (byte)tmp.getGreen();
				bytes[i * 3 + 2] = (byte)tmp.getBlue();
			}
			
			return bytes;
		}
		
		/**
		 * カラーテーブルの色数を取得する。
		 * 
		 * @return テーブルの色数
		 */
		public int size()
		{
			return this.colors.size();
		}
		
		/**
		 * カラーテーブルが持つカラーの配列を取得する。
		 * 
		 * @return カラーテーブルが持つカラーの配列
		 */
		public Color[] getColors()
		{
			return this.colors.toArray(new Color[this.colors.size()]);
		}
		
		/**
		 * カラーテーブルが持つカラーの配列を設定する。
		 * 
		 * @param colors カラーテーブルが持つカラーの配列
		 * @throws IllegalArgumentException カラーテーブルが最大色数を超えた場合
		 */
		public void setColors(Color[] colors) throws IllegalArgumentException
		{
			// 256 is the largest table that the 3-bit size field can describe, since 2^(7+1) =
			// 256.
			if (colors.length > 256)
			{
				throw new IllegalArgumentException("Color Table が 256 色を超えています");
			}
			
			// The colors are copied into an ArrayList so that addColor can grow the list. A list
			// from Arrays.asList is fixed-size.
			this.colors = new ArrayList<Color>(Arrays.asList(colors));
		}
		
		/**
		 * カラーをカラーテーブルの後ろに追加する。
		 * 
		 * @param color カラーテーブルに追加するカラー
		 * @throws IllegalStateException カラーテーブルが最大色数を超えた場合
		 */
		public void addColor(Color color) throws IllegalStateException
		{
			// Comparing with == suffices because setColors and addColor never let the list go past
			// 256.
			if (this.colors.size() == 256)
			{
				throw new IllegalStateException("Color Table が 256 色を超えています");
			}
			
			this.colors.add(color);
		}
	}
	
	/**
	 * エクステンション・ブロックを構成する抽象クラス。
	 */
	public static abstract class ExtensionBlock
	{
		/**
		 * エクステンション・イントロデューサーを表す定数
		 */
		public static final byte EXTENSION_INTRODUCER = (byte)0x21;
		
		/**
		 * サブクラス以外からのインスタンス生成を制限するコンストラクタ。
		 */
		protected ExtensionBlock()
		{
		}
	}
	
	/**
	 * データ・サブ・ブロックを構成するクラス。
	 */
	public static class DataSubBlocks
	{
		//Private Field
		private byte[] dataValues;
		
		//Public Method
		/**
		 * データ・サブ・ブロックのオブジェクトを構築する。
		 * データ・バリューを設定する。
		 * 
		 * @param dataValues データ・バリュー
		 * @throws IllegalArgumentException データがバイトの最大値を超えた場合
		 */
		public DataSubBlocks(byte[] dataValues) throws IllegalArgumentException
		{
			// The length is written into a single count byte, so at most 255 values fit.
			if (dataValues.length > 255)
			{
				throw new IllegalArgumentException("Data Values は 0xFF 個以内で指定してください");
			}

			// The array is stored without copying. Changes the caller makes to it later show up in
			// toBytes.
			this.dataValues = dataValues;
		}
		
		/**
		 * データ・サブ・ブロックをバイト配列に変換する。
		 * 
		 * @return データ・サブ・ブロック
		 */
		public byte[] toBytes()
		{
			// The count byte comes first. {7, 8, 9} becomes 0x03 0x07 0x08 0x09, and an empty
			// array becomes the single byte 0x00.
			byte[] bytes = new byte[this.dataValues.length + 1];
			bytes[0] = (byte)this.dataValues.length;
			System.arraycopy(this.dataValues, 0, bytes, 1, this.dataValues.length);
			
			return bytes;
		}
	}
	
	/**
	 * ブロック・ターミネータを表すクラス。
	 */
	public static class BlockTerminator extends DataSubBlocks
	{
		//Private Const
		private static final BlockTerminator SINGLETON = new BlockTerminator();

		//Constructor
		private BlockTerminator()
		{
			// An empty payload makes toBytes return {0x00}. One instance is shared by every data
			// list, and the shown code never writes to its array.
			super(new byte[]{});
		}
		
		//Public Method
		/**
		 * ブロック・ターミネータのシングルトン・オブジェクトを取得する。
		 * 
		 * @return ブロック・ターミネータのシングルトン・オブジェクト
		 */
		public static BlockTerminator getBlockTerminator()
		{
			return SINGLETON;
		}
	}
	
	//Constructor
	private GraphicsInterchangeFormat()
	{	
	}

}
