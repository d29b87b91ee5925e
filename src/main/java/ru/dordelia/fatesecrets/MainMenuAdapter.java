/*
 * Binds a list of MainMenu entries to rows of a navigation list, which come in two row layouts:
 * header rows and selectable list rows. Each entry's MenuItemType decides how it is handled: only
 * list rows can be clicked, the type's ordinal serves as the view type for recycling, and the
 * layout and icon are chosen from it. getView caches child views in a Holder kept as the row's
 * tag. getMenuItem and positionOfId convert between list positions and section identifiers.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.Holder;

public class MainMenuAdapter extends ArrayAdapter {

	final private Activity activity;
	final private List items; 
	
	public MainMenuAdapter(Activity activity, List items) {
		super(activity, R.layout.drawer_list_item, items);
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected; only LIST_ITEM entries respond to clicks.
		return ((MainMenu) items.get(position)).getItemType() == MenuItemType.LIST_ITEM;
	}
	
	/**
	 * @param position
	 * @return Returns NULL if position is not less than items size
	 */
	public MainMenu getMenuItem(int position) {
		if (position < items.size()) {
			return  (MainMenu) items.get(position);
		}
		
		return null;
	}
	
	/**
	 * @param sectionId
	 * @return Integer which represents position of sectionId, or -115 if it is not found
	 */
	public int positionOfId(int sectionId) {
		// Linear scan that returns the first match, so with duplicate identifiers the earliest
		// position wins.
		for(int i = 0; i < items.size(); i++) {
			MainMenu menuItem = (MainMenu) items.get(i);
			if (menuItem.getIdentifier() == sectionId)
				return i;
		}
		return -115;
	}
	
	@Override
	public int getViewTypeCount() {
		// One view type per enum constant, matching the ordinals that getItemViewType returns.
		return MenuItemType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The ordinal always falls in 0..getViewTypeCount()-1, as the list requires of view types.
		return ((MainMenu) items.get(position)).getItemType().ordinal();
	}

	@Override
      public View getView(int position, View convertView, ViewGroup parent) {

		MainMenu menuItem = (MainMenu) items.get(position);
		final MenuItemType type = menuItem.getItemType();
		
		Holder holder;
		View row = convertView;
      	// The list hands back only a convertView of the same view type, so a recycled row already
      	// has the layout for this item's type.
      	if(row == null) {
      		LayoutInflater inflater = activity.getLayoutInflater();
      		row = inflater.inflate(type == MenuItemType.HEADER_ITEM ? R.layout.header_list_item : R.layout.drawer_list_item, null, true);
      		
      		holder = new Holder();
      		holder.titleView = (TextView) row.findViewById(android.R.id.text1);
      		// Header rows skip the subtitle lookup, so subtitleView is read only for list rows
      		// below.
      		if (type == MenuItemType.LIST_ITEM)
      			holder.subtitleView = (TextView) row.findViewById(R.id.price);
      		holder.iconView = (ImageView) row.findViewById(R.id.image1);
      		row.setTag(holder);
      	} else {
      		// Reuses the cached Holder, so findViewById is not repeated on each bind.
      		holder = (Holder) row.getTag();
      	}
      	
      	holder.titleView.setText(menuItem.getLocalizedTitle(activity));
      	if (type == MenuItemType.LIST_ITEM) {
				// The price subtitle is hidden for every list row.
				holder.subtitleView.setVisibility(View.GONE);
	          	// Identifiers 0 to 11 choose the icon, and any other identifier sets none; for
	          	// example, identifier 9 shows forecast_year_icon.
	          	switch (menuItem.getIdentifier()) {
					case 0:
						holder.iconView.setImageResource(R.drawable.life_way_icon);
						break;
					case 1:
						holder.iconView.setImageResource(R.drawable.expression_icon);
						break;
					case 2:
						holder.iconView.setImageResource(R.drawable.soul_motive_icon);
						break;
					case 3:
						holder.iconView.setImageResource(R.drawable.brain_icon);
						break;
					case 4:
						holder.iconView.setImageResource(R.drawable.lesson_icon);
						break;
					case 5:
						holder.iconView.setImageResource(R.drawable.compatibility_common_icon);
						break;
					case 6:
						holder.iconView.setImageResource(R.drawable.compatibility_business_icon);
						break;
					case 7:
						holder.iconView.setImageResource(R.drawable.realestate_floor_icon);
						break;
					case 8:
						holder.iconView.setImageResource(R.drawable.realestate_address_icon);
						break;
					case 9:
						holder.iconView.setImageResource(R.drawable.forecast_year_icon);
						break;
					case 10:
						holder.iconView.setImageResource(R.drawable.forecast_month_icon);
						break;
					case 11:
						holder.iconView.setImageResource(R.drawable.forecast_day_icon);
						break;
				}
      	}
      	
          return row;
      }
}
