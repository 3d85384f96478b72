/*
 * Reads and writes line-based template text files. Reading runs each line through
 * convertDefinedString, which keeps the characters DragonQuestFont accepts, swaps others for their
 * full-width equivalent, or drops them, and then joins the lines with '\n'. Writing splits text on
 * '\n' and ends each piece with the platform line separator.
 */
package slime.dqfont.editor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TemplateManager {

	/**
	 * Private constructor blocks instantiation, since every member is static.
	 */
	private TemplateManager() {

	}

	/**
	 * テンプレートファイルを読み込む。
	 * ドラクエ定義外文字のうち全角半角変換用に定義されたもの以外の文字があった場合、その文字は読み込まれない。
	 *
	 * @param file 読み込むファイル
	 * @return テンプレートファイルの内容
	 * @throws IOException 入出力エラー
	 * @see #writeTemplate(File, String)
	 */
	public static String readTemplate(File file) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			StringBuffer text = new StringBuffer();
			String readLine;
			while ((readLine = reader.readLine()) != null) {
				readLine = convertDefinedString(readLine);
				text.append(readLine);
				text.append('\n');
			}

			// Drops the '\n' appended after the final line, so a two-line file gives "A\nB"; an
			// empty file gives "".
			if (text.length() > 0)
				text.deleteCharAt(text.length() - 1); // 最後の改行を削除

			return text.toString();
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * テンプレートファイルを書き出す。
	 *
	 * @param file 書き出すファイル
	 * @param text 書き出す文章
	 * @return 書き出した場合はtrue、文章が空の場合はfalse
	 * @throws IOException 入出力エラー
	 * @see #readTemplate(File)
	 */
	public static boolean writeTemplate(File file, String text) throws IOException {
		// Null or empty text returns before the file is opened, so nothing is created or
		// overwritten.
		if (text == null || text.length() == 0)
			return false;

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));

			// split discards trailing empty strings, so "A\n\n" writes only "A" and one separator.
			String[] element = text.split("\n");
			for (int i = 0; i < element.length; i++) {
				writer.write(element[i]);
				writer.newLine();
			}

			return true;
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * 文字列に含まれるドラクエ定義文字以外の文字を、ドラクエ定義文字を用いて全角に変換する。<br>
	 * 変換できない文字は取り除く。ドラクエ定義文字に対しての置換は行わない。
	 *
	 * @param text 変換対象の文字列
	 * @return 変換後の文字列
	 */
	private static String convertDefinedString(String text) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (DragonQuestFont.isDefinedCharacter(c))
				buffer.append(c);
			else {
				// A null result means there is no full-width form, so the character is removed.
				Character converted = DragonQuestFont.convertToFullWidth(c);
				if (converted != null)
					buffer.append(converted);
			}
		}

		return buffer.toString();
	}
}
