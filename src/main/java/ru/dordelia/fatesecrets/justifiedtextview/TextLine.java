/*
 * Holds the words of one laid-out line and stretches their advances so that the line spans a given
 * width. Widths stay as measured; only the advances change.
 */
package ru.dordelia.fatesecrets.justifiedtextview;

import java.util.ArrayList;

public class TextLine {

	private ArrayList words = new ArrayList();

    public TextLine() {
    }

    public ArrayList getWords() {
		return words;
	}

	public void addWord(Word word) {
		words.add(word);
	}

	public float getWidth() {
		float width = 0;
		for (Word w : (ArrayList<Word>) words) {
			width += w.getWidth();
		}
		return width;
	}

	public float getAdvance() {
		float advance = 0;
		for (Word w : (ArrayList<Word>) words) {
			advance += w.getAdvance();
		}
		return advance;
	}

	public void justify(float maxWidth) {
        if(maxWidth==0)
            return;

		int num_words = words.size();

		// A single word gets the whole width as its advance.
		if (num_words == 1) {
			Word word = (Word) words.get(0);
			word.setAdvance(maxWidth);
		} else if (num_words > 1) {
            // widen the gaps between words until the line fills the width
            while (getAdvance() <= maxWidth) {
                // Each pass adds 0.1 to every word but the last, until the total advance exceeds
                // maxWidth. For example, three words totalling 290 against 300 gain 0.2 a pass, so
                // about 51 passes are needed.
                for (int i = 0; i < (num_words - 1); i++) {
                    ((Word) words.get(i)).incrementAdvance();
                }
            }
		}
	}
}
