/*
 * Holds the font's fixed character set as one ordered string and checks characters against it.
 * convertToFullWidth first maps a half-width character to a full-width candidate, then keeps it
 * only if isDefinedCharacter finds it in CHARACTERS.
 */
package slime.dqfont.editor;

/**
 * ドラゴンクエストフォントが定義している文字。
 */
public class DragonQuestFont {

	/** 記号（全角空白を含む）。 */
	public static final String SYMBOLS = "　ー゛゜＜＞、。．？！「＊：…；＋＠￥｛｝→■ＳＴＯＷＲ＾”＃＄％＆’（）＝";

	/**
	 * 定義されているすべての文字。
	 * <p>
	 * 記号、ひらがな（ぁ～ん）、カタカナ（ァ～ヶ）、数字（０～９）の順です。
	 * WOFのフォント画像もこの順に並びます。
	 * </p>
	 */
	public static final String CHARACTERS = SYMBOLS + range('ぁ', 'ん') + range('ァ', 'ヶ') + range('０', '９');

	private DragonQuestFont() {
	}

	/**
	 * 指定された文字がドラゴンクエストフォントで定義されているかを返します。
	 *
	 * @param c 調べる文字
	 * @return 定義されている場合は{@code true}、さもなくば{@code false}
	 */
	public static boolean isDefinedCharacter(char c) {
		return CHARACTERS.indexOf(c) >= 0;
	}

	/**
	 * 半角文字を、ドラゴンクエストフォントで定義されている全角文字に変換します。
	 *
	 * @param c 変換する文字
	 * @return 変換後の文字、定義されている全角文字がない場合は{@code null}
	 */
	public static Character convertToFullWidth(char c) {
		char full;
		if (c == ' ') {
			full = '　';
		} else if (c == '"') {
			full = '”';
		} else if (c == '\'') {
			full = '’';
		} else if (c == '\\') {
			full = '￥';
		} else if (c >= '!' && c <= '~') {
			// Printable ASCII moves by one fixed offset into the full-width block. For example,
			// 'S' becomes 'Ｓ', which is kept, while 'A' becomes 'Ａ', which is not in CHARACTERS,
			// so the method returns null. Space, the quotes and backslash are handled above
			// because the font uses different characters for them.
			full = (char) (c - '!' + '！');
		} else {
			return null;
		}
		return isDefinedCharacter(full) ? full : null;
	}

	private static String range(char first, char last) {
		StringBuilder builder = new StringBuilder();
		// Both ends are inclusive, so range('０', '９') yields ten characters.
		for (char c = first; c <= last; c++) {
			builder.append(c);
		}
		return builder.toString();
	}
}
