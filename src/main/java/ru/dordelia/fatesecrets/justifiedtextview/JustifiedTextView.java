package ru.dordelia.fatesecrets.justifiedtextview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dordelia.fatesecrets.Styleable;

/**
 * TextView that draws its own text. onMeasure breaks the text into lines of words, and onDraw
 * paints them word by word, stepping by each word's widened advance.
 */
public class JustifiedTextView extends TextView {

	/**
	 * layoutLines and onDraw are both synchronized on the view, so a draw never walks the list
	 * while it is being rebuilt.
	 */
	private volatile ArrayList lines = new ArrayList();
	float line_spacing = 0.0f;

	/**
	 * Constructors.
	 */

	public JustifiedTextView(Context context) {
		super(context, null);
	}

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);

        // Defaults used when the style sets no value: 15 px text, the colour TextView resolved
        // from its style, and style -1 passed straight to Typeface.create.
        int textSize = 15;
        int textColor = getCurrentTextColor();
        int typefaceStyle = -1;
        int textColorHighlight = 0;
        String fontFamily = null;

		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.TextAppearance);
		if (a != null) {
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                // attribute indexes within the TextAppearance styleable
                switch (attr)
                {
                    case 4: { a.getBoolean(attr, false); break; }
                    // Extra gap added below every line, in both onMeasure and onDraw.
                    case 5: { line_spacing = a.getDimension(attr, 0f); break; }
                    case 7: { textColor = a.getColor(attr, 0xFF000000); break; }
                    case 8: { textColorHighlight = a.getColor(attr, textColorHighlight); break; }
                    case 9: { a.getColorStateList(attr); break; }
                    case 10: { a.getColorStateList(attr); break; }
                    case 11: { textSize = a.getDimensionPixelSize(attr, textSize); break; }
                    case 12: { typefaceStyle = a.getInt(attr, -1); break; }
                    case 13: { a.getInt(attr, -1); break; }
                    case 14: { fontFamily = a.getString(attr); break; }
                    default: break;
                }
            }
            // The array goes back to the pool here and must not be read afterwards.
            a.recycle();
        }

        TextPaint paint = getPaint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.create(fontFamily, typefaceStyle));
	}

	public JustifiedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);

		// text bounding box
		if (text != null) {
			TextPaint p = getPaint();
			Rect bounds = new Rect();
			p.getTextBounds(text.toString(), 0, text.length(), bounds);
			int h = bounds.bottom + bounds.height();
			int w = bounds.left + bounds.width();
			setHeight(h);
			setWidth(w);
		}

		// refresh
		requestLayout();
		invalidate();
	}

	@Override
	@SuppressLint("NewApi")
	protected synchronized void onDraw(Canvas canvas) {
		TextPaint tp = getPaint();
		float offsetX = getPaddingLeft();
		// Baseline of the first line, top padding included. Each later line moves down by text
		// size plus line_spacing, e.g. 15 + 4 = 19 px.
		float offsetY = getBaseline();

		for (TextLine l : (ArrayList<TextLine>) lines) {
			for (Word w : (ArrayList<Word>) l.getWords()) {
				canvas.drawText(w.getText(), offsetX, offsetY, tp);
				offsetX += w.getAdvance();
			}
			offsetX = getPaddingLeft();
			offsetY += tp.getTextSize() + line_spacing;
			// Drawing stops once the baseline passes the bottom of the content, so lines past the
			// measured height are dropped.
			if (offsetY > getHeight() - getPaddingBottom()) {
				return;
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Lines are laid out against the full width the parent offers. Height is then fixed to the
		// padding, the font's room above and below a line of text size, and one
		// text-size-plus-spacing per line, so the last line's baseline stays inside it.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		layoutLines(parentWidth);
		TextPaint tp = getPaint();
		float height = getPaddingTop() + getPaddingBottom() + tp.getFontMetrics().bottom - tp.getFontMetrics().top - tp.getTextSize();
		for (int i = 0; i < lines.size(); i++) {
			height += tp.getTextSize() + line_spacing;
		}
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height,
				MeasureSpec.EXACTLY);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private synchronized void layoutLines(int parentWidth) {
		// A fresh list is built on every call. It stays empty for empty text or a non-positive
		// width.
		lines = new ArrayList();

		// get text and parent width
		if ((getText() == null) || (getText().length() == 0)) {
			return;
		}
		TextPaint tp = getPaint();
		float maxWidth = parentWidth;
        if(maxWidth<=0)
            return;

		String s = String.valueOf(getText());

		// split text into array of words
		String words[] = s.split(" ");
		int num_words = words.length;

		TextLine line = new TextLine();

		for (int i = 0; i < num_words; i++) {
			// current word
			String text = words[i];

            // check if contains new line
            boolean newline = text.contains(LS);

            // create a new line for new line character
            if (newline) {
                // A word holding line separators is split at the first one, and both pieces are
                // spliced in where it stood. words and num_words change mid-loop; the first piece
                // ends its line, and the rest is split again when the loop reaches it.
                String[] pieces = text.split(LS, 2);
                String[] new_words = Arrays.copyOfRange(words, i + 1, num_words);
                words = concatArrays(concatArrays(Arrays.copyOfRange(words, 0, i),
                        pieces), new_words);
                num_words = words.length;
				text = words[i];
            }

			// measure the width of the current word and keep a padding of at
			// least one white space
			Word word = new Word(" " + text, tp.measureText(" " + text));

			// compare with parent's width
			if (line.getWidth() + word.getWidth() < maxWidth) {
				// append word to current line
				line.addWord(word);
			} else {
				// justify current line
				line.justify(maxWidth);
				// add current line to lines collections
				lines.add(line);
				// append word to a new line
				word = new Word(text, tp.measureText(text));
				// create a new line
				line = new TextLine();
				// append word to this line
				line.addWord(word);
			}

			// append current line
			if (newline) {
				// A line ended by a separator is closed without justifying, so paragraph ends stay
				// ragged.
				lines.add(line);
				// create a new line
				line = new TextLine();
			}
		}

		// append the last line
		lines.add(line);
	}

    private String[] concatArrays(String[] A, String[] B) {
        int aLen = A.length;
        int bLen = B.length;
        String[] C = new String[aLen + bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Also used as the regular expression passed to split.
     */
    private static final String LS = System.getProperty("line.separator");
}
