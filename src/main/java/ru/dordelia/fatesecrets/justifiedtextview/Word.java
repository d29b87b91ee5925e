/*
 * Pairs a word's text with its measured width and an advance, the horizontal step to the next
 * word, which starts equal to the width and changes only through setAdvance or incrementAdvance.
 */
package ru.dordelia.fatesecrets.justifiedtextview;

public class Word {

	private String text;
	private float width;
	private float advance;
	
	public Word(String text, float width) {
		this.text = text;
		this.width = width;
		this.advance = width;
	}

	public String getText() {
		return text;
	}

	public float getWidth() {
		return width;
	}

	public float getAdvance() {
		return advance;
	}

	public void setAdvance(float advance) {
		this.advance = advance;
	}

	public float incrementAdvance() {
		advance += 0.1f;
		return advance;
	}
}
