/*
 * Contract through which a DatePicker reports each change of its date or chosen value to the code
 * that owns it.
 */
package ru.dordelia.fatesecrets.utils;

/**
 * Called when the user changes a DatePicker. month is zero-based, as in Calendar; position is the
 * index of the chosen value when the picker shows its own values.
 */
public interface DateSetListener {
	public void onDateSet(DatePicker picker, int year, int month, int day, int position);
}
