/*
 * Edits text shown as a grid of square glyph images: each character of a StringBuffer is drawn
 * charSize pixels wide at its column and row inside a margin, and '\n' starts a new row. Typed
 * keys, committed input-method text and pasted text are filtered to characters DragonQuestFont
 * defines, converting half-width ones where it can, then pass through replaceSelection.
 * replaceSelection records undoable edits and shifts a per-position attribute map so colours stay
 * on their characters. The Caret keeps dot and mark, with the selection between them, plus a pixel
 * point recomputed after each move, and its own thread blinks it. Call destroy to stop that
 * thread.
 */
package slime.dqfont.editor.wof;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.text.StyleConstants;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import slime.dqfont.editor.DragonQuestFont;
import slime.util.StoppableThread;

public class ImageComponent extends JPanel implements Scrollable {
	/**
	 * dot is the end that moves and mark the end that stays; when they are equal nothing is
	 * selected. ImageComponent.paint does not draw the caret; BlinkThread draws it straight onto
	 * the component's graphics through paint here.
	 */
	protected class Caret {
		/**
		 * Each cycle draws the caret, sleeps, repaints the component (which erases the caret,
		 * since the component's paint leaves it out) and sleeps again, so it blinks with a period
		 * of twice blinkRate. An interrupt ends whichever sleep is running and the loop goes back
		 * to drawing, which is how Caret.repaint makes the caret show at once after a move. The
		 * loop runs while stopRequested is false.
		 */
		private class BlinkThread extends StoppableThread {
			public void run() {
				while (!stopRequested) {
					// getGraphics returns null while the component is not displayable, so nothing
					// is drawn until it is shown.
					Graphics g = ImageComponent.this.getGraphics();
					if (g != null) {
						Caret.this.paint(g);
						g.dispose();
					}
					try {
						sleep(blinkRate);
					}
					catch (InterruptedException ie) {
						// Skipping the erase here means an interrupt leads straight back to
						// drawing the caret instead of hiding it.
						continue;
					}
					ImageComponent.this.repaint();
					try {
						sleep(blinkRate);
					}
					catch (InterruptedException ie) {}
				}
			}
		}

		private int dot;
		private int mark; // Mark for selection.
		private Point magicCaretPosition; // Caret location in pixels, excluding the margin.
		private int blinkRate;
		private boolean isVisible;
		private Color color;
		private StoppableThread blinkThread;

		/**
		 * The blink thread starts here, so each Caret holds a running thread until destroy is
		 * called. The caret starts hidden; ListenerFocus shows it when focus is gained.
		 */
		public Caret() {
			setDot(0);
			setMark(0);
			setMagicCaretPosition(new Point(0, 0));
			setBlinkRate(500);
			setVisible(false); // Initial status.
			setColor(Color.BLACK);
			blinkThread = new BlinkThread();
			blinkThread.start();
		}

		public void destroy() {
			blinkThread.requestStop();
		}

		/**
		 * magicCaretPosition excludes the margin, hence the translate. The line is one cell,
		 * charSize pixels, tall. While composition text is shown, the caret moves right by its
		 * index within that text: with the caret at x 32, composition caret index 2 and charSize
		 * 16, it is drawn at x 64.
		 */
		public void paint(Graphics g) {
			if (isVisible) {
				g.translate(margin.left, margin.top);
				g.setColor(color);
				if (transferingText == null) {
					g.drawLine(magicCaretPosition.x, magicCaretPosition.y, magicCaretPosition.x, magicCaretPosition.y + charSize - 1);
				}
				else {
					int x = magicCaretPosition.x + transferingCaretPosition * charSize;
					g.drawLine(x, magicCaretPosition.y, x, magicCaretPosition.y + charSize - 1);
				}
			}
		}

		/**
		 * The interrupt wakes BlinkThread so the caret is redrawn at its new place without waiting
		 * out a blink.
		 */
		public void repaint() {
			ImageComponent.this.repaint();
			blinkThread.interrupt();
		}

		public int getDot() {
			return dot;
		}

		public void setDot(int dot) {
			this.dot = dot;
		}

		public int getMark() {
			return mark;
		}

		public void setMark(int mark) {
			this.mark = mark;
		}

		public Point getMagicCaretPosition() {
			return magicCaretPosition;
		}

		public void setMagicCaretPosition(Point magicCaretPosition) {
			this.magicCaretPosition = magicCaretPosition;
		}

		public int getBlinkRate() {
			return blinkRate;
		}

		public void setBlinkRate(int blinkRate) {
			this.blinkRate = blinkRate;
		}

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}
	}

	/**
	 * Stores only the inserted range [start, end); the characters and their attributes are
	 * captured when undone so redo can put both back.
	 */
	private class InsertEdit extends AbstractUndoableEdit {
		private int start;
		private int end;
		private String str;
		private Map attributes;

		public InsertEdit(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public void undo() throws CannotUndoException {
			super.undo();
			// Text and attributes are read before anything is shifted: the attribute keys still
			// sit at the removed positions until synchronizeAttributeMapByDelete drops them and
			// moves later keys down by end - start.
			str = text.substring(start, end);
			text.delete(start, end);
			setCaretPosition(start);
			revalidate();
			attributes = getAttributes(start, end);
			synchronizeAttributeMapByDelete(start, end - start);
		}

		public void redo() throws CannotRedoException {
			super.redo();
			text.insert(start, str);
			setCaretPosition(start + str.length());
			revalidate();
			// Later keys are shifted up first to open the gap; restoring the saved keys afterwards
			// puts them back at their original positions without being shifted again.
			synchronizeAttributeMapByInsert(start, end - start);
			attributeMap.putAll(attributes);
			str = null;
			attributes = null;
		}
	}

	/**
	 * Built by callers before they delete, from the removed string and the attributes at the
	 * removed positions; end is derived from the string, so start 5 with "ab" gives end 7. Undo
	 * reinserts, and redo deletes again and recaptures.
	 */
	private class DeleteEdit extends AbstractUndoableEdit {
		private int start;
		private int end;
		private String str;
		private Map attributes;

		public DeleteEdit(int start, String str, Map attributes) {
			this.start = start;
			this.str = str;
			this.attributes = attributes;
			end = start + str.length();
		}

		public void undo() throws CannotUndoException {
			super.undo();
			text.insert(start, str);
			setCaretPosition(start + str.length());
			revalidate();
			// Same order as InsertEdit.redo: shift later keys up, then restore the saved ones.
			synchronizeAttributeMapByInsert(start, end - start);
			attributeMap.putAll(attributes);
			str = null;
			attributes = null;
		}

		public void redo() throws CannotRedoException {
			super.redo();
			str = text.substring(start, end);
			text.delete(start, end);
			setCaretPosition(start);
			revalidate();
			attributes = getAttributes(start, end);
			synchronizeAttributeMapByDelete(start, end - start);
		}
	}

	/**
	 * Gives the input method the insert position and an on-screen spot for its window; the
	 * committed-text and location queries return null or zero.
	 */
	private class InputMethodRequestHandler implements InputMethodRequests {
		public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
			return null;
		}

		public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
			return null;
		}

		public int getCommittedTextLength() {
			return 0;
		}

		public int getInsertPositionOffset() {
			return caret.getDot();
		}

		public TextHitInfo getLocationOffset(int x, int y) {
			return null;
		}

		public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
			return null;
		}

		public Rectangle getTextLocation(TextHitInfo offset) {
			// offset is an index in the composed text, which is drawn from the caret.
			Point point = calculateCaretPoint(caret.getDot());
			if (offset != null) {
				point.x += offset.getCharIndex() * charSize;
			}
			// The point is converted to screen coordinates and moved down one cell so the window
			// opens below the line: caret at (32, 16), offset 1, charSize 16, component on screen
			// at (100, 200) and margin 3 give a zero-size rectangle at (151, 235).
			Point location = getLocationOnScreen();
			point.x += location.x + margin.left;
			point.y += location.y + charSize + margin.top;
			return new Rectangle(point);
		}
	}

	private class ListenerFocus implements FocusListener {
		/**
		 * The caret is shown only while the component has focus; Caret.paint draws nothing while
		 * it is hidden.
		 */
		public void focusGained(FocusEvent event) {
			caret.setVisible(true);
		}

		public void focusLost(FocusEvent event) {
			caret.setVisible(false);
		}
	}

	private class ListenerInputMethod implements InputMethodListener {
		/**
		 * Tracks where the input method's caret sits inside the composition text; Caret.paint
		 * offsets the drawn caret by this many cells.
		 */
		public void caretPositionChanged(InputMethodEvent event) {
			transferingCaretPosition = event.getCaret().getCharIndex();
			caret.repaint();
		}

		/**
		 * The event text holds the committed characters first and the still-composed ones after
		 * them. Committed characters are filtered and inserted; the rest becomes transferingText,
		 * which paint draws at the caret. An empty text clears the composition.
		 */
		public void inputMethodTextChanged(InputMethodEvent event) {
			CharacterIterator inputted = event.getText();
			if (inputted != null && inputted.getBeginIndex() != inputted.getEndIndex()) {
				if (event.getCommittedCharacterCount() > 0) {
					transferingText = null;
					StringBuffer committed = new StringBuffer(event.getCommittedCharacterCount());
					char c = inputted.first();
					// Walks only the committed prefix: for "ABcd" with two committed characters it
					// stops at 'c', which is not DONE, so "cd" is kept as composition.
					while (c != CharacterIterator.DONE && inputted.getIndex() < inputted.getBeginIndex() + event.getCommittedCharacterCount()) {
						if (DragonQuestFont.isDefinedCharacter(c)) {
							committed.append(c);
						}
						else {
							// Try to convert half-width to full-width.
							Character full = DragonQuestFont.convertToFullWidth(c);
							if (full != null) {
								committed.append(full.charValue());
							}
						}
						c = inputted.next();
					}
					if (c != CharacterIterator.DONE) {
						// The rest of the text is still being composed.
						transferingText = new AttributedString(event.getText(), inputted.getIndex(), inputted.getEndIndex()).getIterator();
						transferingCaretPosition = event.getCaret().getCharIndex();
					}
					if (committed.length() > 0) {
						// The return skips the caret.repaint below because replaceSelection
						// already moves and repaints the caret. If filtering left nothing, control
						// falls through to that repaint so the composition is still shown.
						replaceSelection(committed.toString());
						return;
					}
				}
				else {
					transferingText = event.getText();
					transferingCaretPosition = event.getCaret().getCharIndex();
				}
				caret.repaint();
			}
			else {
				transferingText = null;
			}
		}
	}

	private class ListenerKey extends KeyAdapter {
		/**
		 * Characters with no glyph and no full-width form are dropped without any change to the
		 * text.
		 */
		public void keyTyped(KeyEvent event) {
			char c = event.getKeyChar();
			if (DragonQuestFont.isDefinedCharacter(c)) {
				replaceSelection(c);
			}
			else {
				// Try to convert half-width to full-width.
				Character full = DragonQuestFont.convertToFullWidth(c);
				if (full != null) {
					replaceSelection(full.charValue());
				}
			}
		}
	}

	private class ListenerMouse extends MouseAdapter {
		public void mouseEntered(MouseEvent event) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}

		public void mouseExited(MouseEvent event) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		/**
		 * A press collapses any selection at the clicked gap and sets the mark there; dragging
		 * then moves only the dot, so the selection runs from the press point.
		 */
		public void mousePressed(MouseEvent event) {
			requestFocus();
			setCaretPosition(calculateCaretPosition(event.getPoint()));
		}
	}

	private class ListenerMouseMotion extends MouseMotionAdapter {
		public void mouseDragged(MouseEvent event) {
			moveCaretPosition(calculateCaretPosition(event.getPoint()));
		}
	}

	private class InsertBreakAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			// The line break is inserted without the DragonQuestFont check applied to typed
			// characters.
			replaceSelection('\n');
		}
	}

	private class DeletePrevCharAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() == caret.getMark()) {
				if (caret.getDot() > 0) {
					// The edit is recorded before the character is removed so it captures the
					// character and its attributes. The caret then moves back one, and the
					// attribute sync uses the new dot, which is the removed index: dot 5 removes
					// index 4 and drops key 4.
					undoManager.addEdit(new DeleteEdit(caret.getDot() - 1, Character.toString(text.charAt(caret.getDot() - 1)), getAttributes(caret.getDot() - 1, caret.getDot())));
					text.deleteCharAt(caret.getDot() - 1);
					setCaretPosition(caret.getDot() - 1);
					revalidate();
					synchronizeAttributeMapByDelete(caret.getDot(), 1);
				}
			}
			else {
				deleteSelectedText();
			}
		}
	}

	private class DeleteNextCharAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() == caret.getMark()) {
				if (caret.getDot() < text.length()) {
					undoManager.addEdit(new DeleteEdit(caret.getDot(), Character.toString(text.charAt(caret.getDot())), getAttributes(caret.getDot(), caret.getDot() + 1)));
					text.deleteCharAt(caret.getDot());
					// The caret's position is unchanged, so only a repaint is needed to keep it
					// drawn after the text shifts left.
					caret.repaint();
					revalidate();
					synchronizeAttributeMapByDelete(caret.getDot(), 1);
				}
			}
			else {
				deleteSelectedText();
			}
		}
	}

	/**
	 * Plain movement collapses the selection; where no move is possible, as at the start here, it
	 * only clears the selection.
	 */
	private class BackwardAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() == 0) {
				unselect();
			}
			else {
				setCaretPosition(caret.getDot() - 1);
			}
		}
	}

	private class ForwardAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() < text.length()) {
				setCaretPosition(caret.getDot() + 1);
			}
			else {
				unselect();
			}
		}
	}

	private class UpAction extends AbstractAction {
		/**
		 * calculateUpPosition returns -1 on the first line.
		 */
		public void actionPerformed(ActionEvent event) {
			int upPosition = calculateUpPosition();
			if (upPosition >= 0) {
				setCaretPosition(upPosition);
			}
			else {
				unselect();
			}
		}
	}

	private class DownAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			int downPosition = calculateDownPosition();
			if (downPosition >= 0) {
				setCaretPosition(downPosition);
			}
			else {
				unselect();
			}
		}
	}

	private class BeginLineAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() == 0) {
				unselect();
			}
			else {
				setCaretPosition(calculateBeginLinePosition());
			}
		}
	}

	private class EndLineAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			// setCaretPosition also collapses any selection, even when the caret is already at the
			// line end.
			setCaretPosition(calculateEndLinePosition());
		}
	}

	private class BeginAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() == 0) {
				unselect();
			}
			else {
				setCaretPosition(0);
			}
		}
	}

	private class EndAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() < text.length()) {
				setCaretPosition(text.length());
			}
			else {
				unselect();
			}
		}
	}

	/**
	 * Selection moves keep the mark and move only the dot, so repeated presses extend or shrink
	 * the selection; at a limit they do nothing and the selection stays.
	 */
	private class SelectionUpAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			int upPosition = calculateUpPosition();
			if (upPosition >= 0) {
				moveCaretPosition(upPosition);
			}
		}
	}

	private class SelectionDownAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			int downPosition = calculateDownPosition();
			if (downPosition >= 0) {
				moveCaretPosition(downPosition);
			}
		}
	}

	private class SelectionBackwardAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() > 0) {
				moveCaretPosition(caret.getDot() - 1);
			}
		}
	}

	private class SelectionForwardAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() < text.length()) {
				moveCaretPosition(caret.getDot() + 1);
			}
		}
	}

	private class SelectionBeginLineAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() > 0) {
				moveCaretPosition(calculateBeginLinePosition());
			}
		}
	}

	private class SelectionEndLineAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			moveCaretPosition(calculateEndLinePosition());
		}
	}

	private class SelectionBeginAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() > 0) {
				moveCaretPosition(0);
			}
		}
	}

	private class SelectionEndAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (caret.getDot() < text.length()) {
				moveCaretPosition(text.length());
			}
		}
	}

	private class SelectAllAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			selectAll();
		}
	}

	private class UnselectAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			unselect();
		}
	}

	private class CutAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			cut();
		}
	}

	private class CopyAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			copy();
		}
	}

	private class PasteAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			paste();
		}
	}

	private class UndoAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			// The canUndo check stops UndoManager from throwing CannotUndoException when there is
			// nothing to undo.
			if (undoManager.canUndo()) {
				undoManager.undo();
			}
		}
	}

	private class RedoAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			if (undoManager.canRedo()) {
				undoManager.redo();
			}
		}
	}

	protected Caret caret;
	/**
	 * Holds at most 256 edits, set in the constructor; insertion and deletion each count as one
	 * edit, so a replaced selection takes two undo steps.
	 */
	protected UndoManager undoManager;
	/**
	 * Lines are separated by '\n'; positions used throughout count the '\n' characters too.
	 */
	private StringBuffer text = new StringBuffer();
	/**
	 * Pixel padding around the grid; caret points exclude it, while mouse and screen coordinates
	 * include it.
	 */
	private Insets margin;
	/**
	 * Width and height of each character cell in pixels, 16 by default.
	 */
	private int charSize;
	private Color selectionColor;
	private Color selectedTextColor;
	/**
	 * Maps an Integer character position to a Map of attribute name to value; paint reads
	 * StyleConstants.Foreground and Background from it. Each insertion and deletion must shift the
	 * keys, or colours would stay on positions instead of following their characters.
	 */
	private Map attributeMap;
	private InputMethodRequests inputMethodRequestHandler;
	/**
	 * Text the input method is still composing, drawn at the caret with a dotted underline; null
	 * when nothing is being composed.
	 */
	private CharacterIterator transferingText; // Attention: Excluded from a undo action.
	private int transferingCaretPosition; // Attention: Excluded from a undo action.

	/**
	 * charSize is set before the Caret is built because the caret point is computed from it; the
	 * text buffer already exists, since field initialisers run before this body.
	 */
	public ImageComponent() {
		setMargin(new Insets(3, 3, 3, 3));
		setCharSize(16);
		setSelectionColor(new Color(0xCC, 0xCC, 0xFF));
		setSelectedTextColor(Color.BLACK);
		caret = new Caret();
		caret.setMagicCaretPosition(calculateCaretPoint());
		caret.setColor(getForeground());
		undoManager = new UndoManager();
		undoManager.setLimit(256);
		attributeMap = Collections.synchronizedMap(new HashMap());
		inputMethodRequestHandler = new InputMethodRequestHandler();
		addFocusListener(new ListenerFocus());
		addKeyListener(new ListenerKey());
		addInputMethodListener(new ListenerInputMethod());
		addMouseListener(new ListenerMouse());
		addMouseMotionListener(new ListenerMouseMotion());
		registerActions();
	}

	/**
	 * Returns null if the clipboard holds no string, cannot be read, or is busy; paste then does
	 * nothing.
	 */
	private static String getDataFromClipboard() {
		try {
			return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		}
		catch (UnsupportedFlavorException ue) {}
		catch (IOException ie) {}
		catch (IllegalStateException is) {
			// Do nothing if clipboard is locked.
		}
		return null;
	}

	private static void setDataToClipboard(String data) {
		StringSelection stringSelection = new StringSelection(data);
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
		}
		catch (IllegalStateException is) {
			// Do nothing if clipboard is locked.
		}
	}

	public String getText() {
		return text.toString();
	}

	/**
	 * The replacement is recorded as a DeleteEdit of the whole old text with its attributes
	 * followed by an InsertEdit, so restoring the old text takes two undo steps. The new text is
	 * not filtered and gets no attributes; the caret ends after it.
	 */
	public void setText(String text) {
		if (this.text.length() > 0) {
			undoManager.addEdit(new DeleteEdit(0, this.text.toString(), getAttributes(0, this.text.length())));
			this.text.setLength(0);
			attributeMap.clear();
		}
		// Here text is the parameter, not the buffer field.
		if (text.length() > 0) {
			undoManager.addEdit(new InsertEdit(0, text.length()));
			this.text.append(text);
		}
		setCaretPosition(text.length());
		revalidate();
	}

	public void replaceSelection(String str) {
		int start;
		// The start is the lower of dot and mark, taken before deleteSelectedText collapses the
		// caret. With dot 2, mark 5 and str "xy", characters 2 to 4 are removed, "xy" is inserted
		// at 2 with no attributes, later attribute keys shift up by 2, and the caret ends at 4.
		if (caret.getDot() > caret.getMark()) {
			start = caret.getMark();
		}
		else {
			start = caret.getDot();
		}
		deleteSelectedText();
		// An empty string only deletes the selection and adds no InsertEdit.
		if (str.length() > 0) {
			undoManager.addEdit(new InsertEdit(start, start + str.length()));
			text.insert(start, str);
			synchronizeAttributeMapByInsert(start, str.length());
		}
		setCaretPosition(start + str.length());
		revalidate();
	}

	public String getSelectedText() {
		// Returns null, not an empty string, when nothing is selected; otherwise the text between
		// the lower and higher of dot and mark.
		if (caret.getDot() == caret.getMark()) {
			return null;
		}
		else {
			int start;
			int end;
			if (caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			}
			else {
				start = caret.getDot();
				end = caret.getMark();
			}
			return text.substring(start, end);
		}
	}

	/**
	 * Collapses the selection and then, in order, recomputes the pixel point, redraws the caret,
	 * scrolls it into view and calls caretMoved; the scroll needs the new point. Callers pass a
	 * position from 0 to text.length().
	 */
	public void setCaretPosition(int position) {
		caret.setDot(position);
		caret.setMark(position);
		caret.setMagicCaretPosition(calculateCaretPoint());
		caret.repaint();
		adjustViewportPosition();
		caretMoved();
	}

	public void selectAll() {
		// The mark goes to 0 first so moving the dot to the end selects everything.
		caret.setMark(0);
		moveCaretPosition(text.length());
	}

	public void unselect() {
		// Keeps the caret where it is and only drops the selection.
		caret.setMark(caret.getDot());
		caret.repaint();
	}

	public void cut() {
		if (caret.getDot() != caret.getMark()) {
			// The selection is copied before it is deleted; the deletion is an undoable edit, but
			// the clipboard write is not undone.
			setDataToClipboard(getSelectedText());
			deleteSelectedText();
		}
	}

	public void copy() {
		if (caret.getDot() != caret.getMark()) {
			setDataToClipboard(getSelectedText());
		}
	}

	public void paste() {
		String data = getDataFromClipboard();
		if (data != null) {
			// Keeps defined characters and '\n', converts half-width ones where possible and drops
			// the rest. An empty result still reaches replaceSelection, which then only removes
			// the selection.
			StringBuffer corrected = new StringBuffer(data.length());
			for (int i = 0; i < data.length(); i++) {
				char c = data.charAt(i);
				if (DragonQuestFont.isDefinedCharacter(c) || c == '\n') {
					corrected.append(c);
				}
				else {
					// Try to convert half-width to full-width.
					Character full = DragonQuestFont.convertToFullWidth(c);
					if (full != null) {
						corrected.append(full.charValue());
					}
				}
			}
			replaceSelection(corrected.toString());
		}
	}

	/**
	 * Stops the caret's blink thread; call it when discarding the component.
	 */
	public void destroy() {
		caret.destroy();
	}

	/**
	 * Returns the map stored for that position, not a copy, so changing it changes the stored
	 * attributes; null when the position has none.
	 */
	public Map getAttributes(int position) {
		return (Map)attributeMap.get(new Integer(position));
	}

	/**
	 * Adds name and value to each position in [start, end), creating a map where none exists:
	 * addAttribute(2, 4, StyleConstants.Foreground, Color.RED) colours characters 2 and 3.
	 */
	public void addAttribute(int start, int end, Object name, Object attribute) {
		for (int i = start; i < end; i++) {
			Map attributes = getAttributes(i);
			if (attributes == null) {
				attributes = new HashMap();
			}
			attributes.put(name, attribute);
			attributeMap.put(new Integer(i), attributes);
		}
	}


	/**
	 * Called at the end of setCaretPosition and moveCaretPosition; empty here so subclasses can
	 * react to caret moves.
	 */
	protected void caretMoved() {}

	public Insets getMargin() {
		return margin;
	}

	public void setMargin(Insets margin) {
		this.margin = margin;
	}

	public int getCharSize() {
		return charSize;
	}

	public void setCharSize(int charSize) {
		this.charSize = charSize;
	}

	public Color getSelectionColor() {
		return selectionColor;
	}

	public void setSelectionColor(Color selectionColor) {
		// null restores the default selection colour used by the constructor.
		if (selectionColor == null) {
			this.selectionColor = new Color(0xCC, 0xCC, 0xFF);
		}
		else {
			this.selectionColor = selectionColor;
		}
	}

	public Color getSelectedTextColor() {
		return selectedTextColor;
	}

	public void setSelectedTextColor(Color selectedTextColor) {
		if (selectedTextColor == null) {
			this.selectedTextColor = Color.BLACK;
		}
		else {
			this.selectedTextColor = selectedTextColor;
		}
	}

	/**
	 * position counts every character including each '\n', so it matches text offsets for the
	 * selection and attribute lookups. Selected cells take the selection colours over any
	 * attributes.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		g.translate(margin.left, margin.top);
		// split drops trailing empty strings, so trailing newlines yield no rows here; those rows
		// hold no glyphs, so nothing is lost in drawing.
		String[] lines = text.toString().split("\n");
		int start;
		int end;
		if (caret.getDot() > caret.getMark()) {
			start = caret.getMark();
			end = caret.getDot();
		}
		else {
			start = caret.getDot();
			end = caret.getMark();
		}
		int position = 0;
		for (int i = 0; i < lines.length; i++) {
			int currentY = i * charSize;
			for (int j = 0; j < lines[i].length(); j++) {
				Color foreground;
				Color background;
				if (position >= start && position < end) {
					foreground = selectedTextColor;
					background = selectionColor;
				}
				else {
					foreground = getForeground();
					background = getBackground();
					Map attributes = getAttributes(position);
					if (attributes != null) {
						if (attributes.containsKey(StyleConstants.Foreground)) {
							foreground = (Color)attributes.get(StyleConstants.Foreground);
						}
						if (attributes.containsKey(StyleConstants.Background)) {
							background = (Color)attributes.get(StyleConstants.Background);
						}
					}
				}
				g.drawImage(DragonQuestFontImage.getFontImageForEditor(lines[i].charAt(j), foreground, background), j * charSize, currentY, this);
				position++;
			}
			// Count for '\n'.
			position++;
		}
		// The composition is drawn on top of the cells from the caret onward rather than pushing
		// the text right; characters with no glyph and no full-width form are skipped.
		if (transferingText != null) {
			Point point = calculateCaretPoint(caret.getDot());
			g.setColor(getForeground());
			char c = transferingText.first();
			while (c != CharacterIterator.DONE) {
				if (!DragonQuestFont.isDefinedCharacter(c)) {
					// Try to convert half-width to full-width.
					Character full = DragonQuestFont.convertToFullWidth(c);
					if (full == null) {
						c = transferingText.next();
						continue;
					}
					c = full.charValue();
				}
				g.drawImage(DragonQuestFontImage.getFontImageForEditor(c, getForeground(), getBackground()), point.x, point.y, this);
				// A dotted underline just below the cell, one dot every 2 pixels: with charSize 16
				// that is 8 dots at x offsets 0 to 14.
				int y = point.y + charSize + 2;
				for (int i = 0; i < charSize; i += 2) {
					int x = point.x + i;
					g.drawLine(x, y, x, y);
				}
				point.x += charSize;
				c = transferingText.next();
			}
		}
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		// This can run during the superclass constructor, before the caret exists.
		if (caret != null) {
			caret.setColor(color);
		}
	}

	public Dimension getPreferredSize() {
		// text is null while the superclass constructor runs, before field initialisers.
		if (text != null) {
			if (text.length() == 0) {
				return new Dimension(margin.left + margin.right, margin.top + margin.bottom);
			}
			String[] lines = text.toString().split("\n");
			int maxLength = 0;
			int position = 0;
			for (int i = 0; i < lines.length; i++) {
				maxLength = Math.max(maxLength, lines[i].length());
				position += lines[i].length() + 1;
			}
			// The second term adds one row for each trailing empty line split dropped: "ab\n\n"
			// gives lines ["ab"], position 3 and 4 - 3 + 1 = 2, so 3 rows; "ab" gives 2 - 3 + 1 =
			// 0, so 1 row.
			return new Dimension(maxLength * charSize + margin.left + margin.right, (lines.length + text.length() - position + 1) * charSize + margin.top + margin.bottom);
		}
		else {
			// Called from a constructor of super class.
			return super.getPreferredSize();
		}
	}

	public InputMethodRequests getInputMethodRequests() {
		return inputMethodRequestHandler;
	}

	/**
	 * Scrolls a tenth of the visible width or height per unit and the whole visible size per
	 * block.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL) {
			return visibleRect.width / 10;
		}
		else {
			return visibleRect.height / 10;
		}
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL) {
			return visibleRect.width;
		}
		else {
			return visibleRect.height;
		}
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Stretches to the viewport's width only when the viewport is wider than the text, so short
	 * text fills the view and long text scrolls.
	 */
	public boolean getScrollableTracksViewportWidth() {
		Container parent = getParent();
		if (parent instanceof JViewport) {
			if (parent.getWidth() > getPreferredSize().width) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public boolean getScrollableTracksViewportHeight() {
		Container parent = getParent();
		if (parent instanceof JViewport) {
			if (parent.getHeight() > getPreferredSize().height) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	private void replaceSelection(char c) {
		replaceSelection(Character.toString(c));
	}

	/**
	 * Like setCaretPosition but the mark stays, extending or shrinking the selection.
	 */
	private void moveCaretPosition(int position) {
		caret.setDot(position);
		caret.setMagicCaretPosition(calculateCaretPoint());
		caret.repaint();
		adjustViewportPosition();
		caretMoved();
	}

	private void deleteSelectedText() {
		if (caret.getDot() != caret.getMark()) {
			int start;
			int end;
			if (caret.getDot() > caret.getMark()) {
				start = caret.getMark();
				end = caret.getDot();
			}
			else {
				start = caret.getDot();
				end = caret.getMark();
			}
			// The edit is built before the delete so it captures the removed text and its
			// attributes at their old positions; the attribute sync runs last and drops those
			// keys.
			undoManager.addEdit(new DeleteEdit(start, text.substring(start, end), getAttributes(start, end)));
			text.delete(start, end);
			setCaretPosition(start);
			revalidate();
			synchronizeAttributeMapByDelete(start, end - start);
		}
	}

	/**
	 * Scrolls the least needed to show the caret's cell. Horizontally a caret past the right edge
	 * becomes the last visible column; vertically the cell's bottom row is aligned with the view's
	 * bottom: caret y 160, charSize 16, view y 0 and height 100 give view y 76, showing rows 76 to
	 * 175.
	 */
	private void adjustViewportPosition() {
		if (getParent() instanceof JViewport) {
			JViewport viewport = (JViewport)getParent();
			Point point = viewport.getViewPosition();
			Dimension size = viewport.getExtentSize();
			if (caret.getMagicCaretPosition().x < point.x) {
				point.x = caret.getMagicCaretPosition().x;
			}
			else if (caret.getMagicCaretPosition().x >= point.x + size.width) {
				point.x = caret.getMagicCaretPosition().x - size.width + 1;
			}
			if (caret.getMagicCaretPosition().y < point.y) {
				point.y = caret.getMagicCaretPosition().y;
			}
			else if (caret.getMagicCaretPosition().y + charSize - 1 >= point.y + size.height) {
				point.y = caret.getMagicCaretPosition().y + charSize - size.height;
			}
			viewport.setViewPosition(point);
		}
	}

	/**
	 * Keys at or after position move up by length and earlier keys stay: inserting 2 characters at
	 * 3 moves key 3 to 5 and leaves key 2. The copy is built under the map's lock, then swapped
	 * in.
	 */
	private void synchronizeAttributeMapByInsert(int position, int length) {
		Map synchronizedMap = new HashMap();
		Iterator keys = attributeMap.keySet().iterator();
		synchronized (attributeMap) {
			while (keys.hasNext()) {
				Integer key = (Integer)keys.next();
				if (key.intValue() < position) {
					synchronizedMap.put(key, attributeMap.get(key));
				}
				else {
					synchronizedMap.put(new Integer(key.intValue() + length), attributeMap.get(key));
				}
			}
		}
		attributeMap.clear();
		attributeMap.putAll(synchronizedMap);
	}

	/**
	 * Keys inside [position, position + length) are dropped and later ones move down: deleting 3
	 * characters at 2 drops keys 2 to 4 and moves key 6 to 3.
	 */
	private void synchronizeAttributeMapByDelete(int position, int length) {
		Map synchronizedMap = new HashMap();
		Iterator keys = attributeMap.keySet().iterator();
		synchronized (attributeMap) {
			while (keys.hasNext()) {
				Integer key = (Integer)keys.next();
				if (key.intValue() < position) {
					synchronizedMap.put(key, attributeMap.get(key));
				}
				else if (key.intValue() >= position + length) {
					synchronizedMap.put(new Integer(key.intValue() - length), attributeMap.get(key));
				}
			}
		}
		attributeMap.clear();
		attributeMap.putAll(synchronizedMap);
	}

	/**
	 * Returns a new map holding only positions in [start, end) that have attributes, keyed by
	 * their current positions, for an edit to restore later with putAll.
	 */
	private Map getAttributes(int start, int end) {
		Map partialAttributeMap = new HashMap();
		for (int i = start; i < end; i++) {
			Integer key = new Integer(i);
			Object attributes = attributeMap.get(key);
			if (attributes != null) {
				partialAttributeMap.put(key, attributes);
			}
		}
		return partialAttributeMap;
	}

	private Point calculateCaretPoint() {
		return calculateCaretPoint(caret.getDot());
	}

	/**
	 * A position at a line's end stays on that line rather than the next line's start. Positions
	 * past the last row split kept fall on trailing empty rows: in "ab\n\n", position 4 gives
	 * column 0, row 1 + 4 - 3 = 2.
	 */
	private Point calculateCaretPoint(int position) {
		String[] lines = text.toString().split("\n");
		int offset = 0;
		for (int i = 0; i < lines.length; i++) {
			if (position <= offset + lines[i].length()) {
				return new Point((position - offset) * charSize, i * charSize);
			}
			// Count for '\n'.
			offset += lines[i].length() + 1;
		}
		return new Point(0, (lines.length + position - offset) * charSize);
	}

	/**
	 * Rounds to the nearest gap between cells: a click in a character's left half puts the caret
	 * before it, in its right half after it. With margin 3 and charSize 16, x 20 gives (20 - 3 -
	 * 8) / 16 + 1 = 1 and x 10 gives 0. The column is clamped to the line length, and rows below
	 * the last kept line map to the end of text.
	 */
	private int calculateCaretPosition(Point point) {
		int x;
		if (point.x < margin.left + charSize / 2) {
			x = 0;
		}
		else {
			x = (point.x - margin.left - charSize / 2) / charSize + 1;
		}
		int y = (point.y - margin.top) / charSize;
		// Points above the text map to the first line.
		if (y < 0) {
			y = 0;
		}
		String[] lines = text.toString().split("\n");
		if (y < lines.length) {
			int beginPosition = 0;
			for (int i = 0; i < y; i++) {
				// Count for '\n'.
				beginPosition += lines[i].length() + 1;
			}
			return beginPosition + Math.min(x, lines[y].length());
		}
		else {
			return text.length();
		}
	}

	/**
	 * Returns the same column on the previous line, clamped to its length, or -1 on the first
	 * line: in "abc\nde" with dot 5 it returns 1. On trailing empty rows it steps back one '\n';
	 * on the first such row it returns the start of the last kept line.
	 */
	private int calculateUpPosition() {
		String[] lines = text.toString().split("\n");
		int prevPosition = 0;
		int position = 0;
		for (int i = 0; i < lines.length; i++) {
			if (caret.getDot() <= position + lines[i].length()) {
				if (i > 0) {
					return Math.min(prevPosition + caret.getDot() - position, prevPosition + lines[i - 1].length());
				}
				else {
					return -1;
				}
			}
			prevPosition = position;
			// Count for '\n'.
			position += lines[i].length() + 1;
		}
		if (caret.getDot() == position) {
			return prevPosition;
		}
		else {
			// If the last character is '\n'.
			return caret.getDot() - 1;
		}
	}

	/**
	 * Finds the caret's line on one pass and returns the same column on the next line, clamped to
	 * its length. From the last kept line it returns the start of the first trailing empty row, or
	 * the end of text when there is none; on trailing empty rows it steps forward one '\n'. It
	 * returns -1 only when the dot is at the end of text.
	 */
	private int calculateDownPosition() {
		String[] lines = text.toString().split("\n");
		int position = 0;
		int currentLine = -1;
		int currentPosition = 0;
		for (int i = 0; i < lines.length; i++) {
			if (currentLine != -1) {
				return Math.min(position + caret.getDot() - currentPosition, position + lines[i].length());
			}
			if (caret.getDot() <= position + lines[i].length()) {
				currentLine = i;
				currentPosition = position;
			}
			// Count for '\n'.
			position += lines[i].length() + 1;
		}
		if (currentLine != -1) {
			// If the current line is the last line.
			if (caret.getDot() < text.length()) {
				return Math.min(position, text.length());
			}
		}
		else if (caret.getDot() < text.length()) {
			return caret.getDot() + 1;
		}
		return -1;
	}

	private int calculateBeginLinePosition() {
		// Searching from dot - 1 lets a caret already at a line start stay there, since the '\n'
		// just before it is found; at dot 0 nothing is found and 0 is returned.
		int previousBreakLine = text.lastIndexOf("\n", caret.getDot() - 1);
		if (previousBreakLine == -1) {
			return 0;
		}
		else {
			return previousBreakLine + 1;
		}
	}

	private int calculateEndLinePosition() {
		// Stops before the next '\n', or at the end of text on the last line.
		int nextBreakLine = text.indexOf("\n", caret.getDot());
		if (nextBreakLine == -1) {
			return text.length();
		}
		else {
			return nextBreakLine;
		}
	}

	private void registerActions() {
		// getInputMap() gives the map used while this component has focus, so these keys act only
		// when it is focused.
		InputMap inputMap = getInputMap();
		ActionMap actionMap = getActionMap();
		// Editing.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "insertBreak");
		actionMap.put("insertBreak", new InsertBreakAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deletePrevChar");
		actionMap.put("deletePrevChar", new DeletePrevCharAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteNextChar");
		actionMap.put("deleteNextChar", new DeleteNextCharAction());
		// Movement.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "backward");
		actionMap.put("backward", new BackwardAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "forward");
		actionMap.put("forward", new ForwardAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		actionMap.put("up", new UpAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		actionMap.put("down", new DownAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "beginLine");
		actionMap.put("beginLine", new BeginLineAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "endLine");
		actionMap.put("endLine", new EndLineAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK), "begin");
		actionMap.put("begin", new BeginAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK), "end");
		actionMap.put("end", new EndAction());
		// Selection.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), "selectionUp");
		actionMap.put("selectionUp", new SelectionUpAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), "selectionDown");
		actionMap.put("selectionDown", new SelectionDownAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), "selectionBackward");
		actionMap.put("selectionBackward", new SelectionBackwardAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), "selectionForward");
		actionMap.put("selectionForward", new SelectionForwardAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK), "selectionBeginLine");
		actionMap.put("selectionBeginLine", new SelectionBeginLineAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK), "selectionEndLine");
		actionMap.put("selectionEndLine", new SelectionEndLineAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), "selectionBegin");
		actionMap.put("selectionBegin", new SelectionBeginAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), "selectionEnd");
		actionMap.put("selectionEnd", new SelectionEndAction());
		// Miscellaneous.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), "selectAll");
		actionMap.put("selectAll", new SelectAllAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_MASK), "unselect");
		actionMap.put("unselect", new UnselectAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), "cut");
		actionMap.put("cut", new CutAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "copy");
		actionMap.put("copy", new CopyAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), "paste");
		actionMap.put("paste", new PasteAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "undo");
		actionMap.put("undo", new UndoAction());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK), "redo");
		actionMap.put("redo", new RedoAction());
	}
}
