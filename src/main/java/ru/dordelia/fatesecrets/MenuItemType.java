/*
 * Two row kinds; fromCode maps code 1 to HEADER_ITEM and every other code to LIST_ITEM.
 */
package ru.dordelia.fatesecrets;

public enum MenuItemType {
	LIST_ITEM, HEADER_ITEM;
	
	public static MenuItemType fromCode(int code) {
		switch (code) {
		case 1:
			return HEADER_ITEM;
		default:
			return LIST_ITEM;
		}
	}
}
