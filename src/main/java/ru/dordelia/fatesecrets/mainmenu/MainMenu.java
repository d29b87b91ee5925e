/*
 * Models one menu entry, either a list item built from a plist dictionary or a section header, and
 * carries it between components as a Parcelable. The map constructor takes the string values that
 * MenuPlistParser collects. writeToParcel and the Parcel constructor must handle the fields in the
 * same order. getLocalizedTitle looks up a string resource named after the entry.
 */
package ru.dordelia.fatesecrets.mainmenu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import ru.dordelia.fatesecrets.MenuItemType;

/**
 * This class is a data model for menu item properties
 *
 */
public class MainMenu implements Parcelable {

    private Section section; // section enumeration
    private String identifierName;
    /**
     * Stored as given; getConsumableIdentifier lowercases it on read.
     */
    private String consumableIdentifier; 
    private String sectionName;
    /**
     * Stays -1 for headers; plist entries get their position in the list.
     */
    private int identifier = -1;
    private MenuItemType itemType;
    private String extraData;

	private MainMenu(Parcel in) {
		// section travels as its ordinal, so both ends need the same Section constant order. -1
		// stands for no section.
		int ordinal = in.readInt();
		section = ordinal < 0 ? null : Section.values()[ordinal];
		identifierName = in.readString();
		consumableIdentifier = in.readString();
		sectionName = in.readString();
        identifier = in.readInt();
        itemType = MenuItemType.fromCode(in.readInt());
        extraData = in.readString();
	}

	/**
	 * Unknown keys are ignored, and any item built here is a list item. sectionId and identifier
	 * go through Integer.valueOf, so an empty or non-numeric value throws NumberFormatException. A
	 * sectionId outside -1..3 maps to KEY_FEATURES.
	 */
	public MainMenu (HashMap<String, String> map) {
		Set<String> keys = map.keySet();
		for (String key : keys) {
			String value = map.get(key);
			if("sectionId".equals(key)) {
                setSection(Section.fromValue(Integer.valueOf(value)));
			} else if("identifierName".equals(key)) {
                setIdentifierName(value);
			} else if("consumableIdentifier".equals(key)) {
                setConsumableIdentifier(value);
			} else if("sectionName".equals(key)) {
                setSectionName(value);
			} else if("identifier".equals(key)) {
                setIdentifier(Integer.valueOf(value));
			}
		}
        setItemType(MenuItemType.LIST_ITEM);
	}
	
	/**
	 * Header entries keep identifier -1 and set no identifier name.
	 */
	public MainMenu(Section section, String sectionName) {
        this.section = section;
        this.sectionName = sectionName;
        setItemType(MenuItemType.HEADER_ITEM);
	}
	
	public CharSequence getLocalizedTitle(Context context) {
		String pkgname = context.getPackageName();
		// List items look up a string resource named by identifierName, and headers one named by
		// sectionName. getIdentifier returns 0 when no such resource exists, and then
		// identifierName is returned unchanged.
		int resourceId = context.getResources().getIdentifier(itemType == MenuItemType.LIST_ITEM ? identifierName : sectionName, "string", pkgname);
		if (resourceId != 0) {
			return context.getString(resourceId);
		} else {
			return identifierName;
		}
	}
	
	public Section getSection() {
		return section;
	}


    public void setSection(Section sect) {
        this.section = sect;
    }


    public String getIdentifierName() {
		return identifierName;
	}

	public void setIdentifierName(String identifierName) {
		this.identifierName = identifierName;
	}

	public String getConsumableIdentifier() {
        // Lowercased with Locale.US so the result does not depend on the device locale; for
        // example, "Pack_A" becomes "pack_a".
        return consumableIdentifier != null ? consumableIdentifier.toLowerCase(Locale.US) : consumableIdentifier;
	}

    public boolean hasConsumableIdentifier() {
        return getConsumableIdentifier() != null && getConsumableIdentifier().length() > 0;
    }

	public void setConsumableIdentifier(String consumableIdentifier) {
		this.consumableIdentifier = consumableIdentifier;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

    public MenuItemType getItemType() {
        return itemType;
    }

    public void setItemType(MenuItemType itemType) {
        this.itemType = itemType;
    }
    
    public void setExtraData(String data) {
        extraData = data;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order that the Parcel constructor reads them, so adding a
		// field means changing both.
		dest.writeInt(section != null ? section.ordinal() : -1);
		dest.writeString(identifierName);
        dest.writeString(consumableIdentifier);
        dest.writeString(sectionName);
        dest.writeInt(identifier);
        dest.writeInt(itemType.ordinal());
        dest.writeString(extraData);
	}

	public static final Parcelable.Creator<MainMenu> CREATOR = new Parcelable.Creator<MainMenu>() {
		public MainMenu createFromParcel(Parcel in) {
			return new MainMenu(in);
		}

		public MainMenu[] newArray(int size) {
			return new MainMenu[size];
		}
	};
}
