/*
 * Plain holder with three public view fields and no behaviour of its own.
 */
package ru.dordelia.fatesecrets.utils;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one drawer row.
 */
public class Holder {
	public TextView titleView;
	public TextView subtitleView;
	public ImageView iconView;
}
