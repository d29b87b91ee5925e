/*
 * Lists fifteen platform text-appearance attributes in a fixed order, so a TypedArray obtained
 * with this array is read by the positions 0 to 14.
 */
package ru.dordelia.fatesecrets;

/**
 * Attribute sets read with obtainStyledAttributes. The index of each attribute is the one that
 * JustifiedTextView switches on.
 */
public final class Styleable {
	/**
	 * Readers index the result by position, so the order must stay as it is, and a new attribute
	 * goes at the end.
	 */
	public static final int[] TextAppearance = {
		android.R.attr.shadowColor,        // 0
		android.R.attr.shadowDx,           // 1
		android.R.attr.shadowDy,           // 2
		android.R.attr.shadowRadius,       // 3
		android.R.attr.textAllCaps,        // 4 boolean
		android.R.attr.lineSpacingExtra,   // 5
		android.R.attr.letterSpacing,      // 6
		android.R.attr.textColor,          // 7
		android.R.attr.textColorHighlight, // 8
		android.R.attr.textColorHint,      // 9
		android.R.attr.textColorLink,      // 10
		android.R.attr.textSize,           // 11
		android.R.attr.textStyle,          // 12
		android.R.attr.typeface,           // 13
		android.R.attr.fontFamily,         // 14
	};
}
