/*
 * Handles taps on the drawer list by showing the content fragment for the tapped menu entry of the
 * active profile. showMenuItem empties the back stack, picks a fragment class from the entry's
 * section, and passes the MainMenu in its arguments under "main_menu_item". It then replaces the
 * content frame, tagged with the identifier name, checks the tapped row and closes the drawer
 * unless it is fixed.
 */
package ru.dordelia.fatesecrets;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.dordelia.fatesecrets.mainmenu.MainMenu;

class MenuItemClickListener implements AdapterView.OnItemClickListener {
	private int selectedPosition;
	final MainActivity activity;

	MenuItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
        showMenuItem(position);
    }
    
    private void showMenuItem(int position) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Pops synchronously until the count is zero, so the new fragment replaces a bare content
        // frame and is not stacked above earlier entries.
        int numFragments = fragmentManager.getBackStackEntryCount();
        while (numFragments > 0) {
            fragmentManager.popBackStackImmediate();
            numFragments = fragmentManager.getBackStackEntryCount();
        }

        // The adapter position indexes straight into the profile's menu list, and the same
        // position is used below to check the row. The two lists have to be in the same order.
        MainMenu menu = (MainMenu) FSApplication.getActiveProfile().getMenus().get(position);
        // Stores the item's identifier, not the list position.
        setSelectedPosition(menu.getIdentifier());

        // TODO It could be replaced with a polymorphic function
        // TODO make validation of the data
        switch (menu.getSection()) {
            case KEY_FEATURES: {
                KeyFeaturesFragment fragment = new KeyFeaturesFragment();
                Bundle args = new Bundle();
                args.putParcelable("main_menu_item", menu);
                fragment.setArguments(args);
                // Every branch uses this same argument key and tag. commit() is asynchronous, so
                // the fragment is attached after this method returns.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, menu.getIdentifierName())
                        .commit();
                break;
            }
            case COMPATIBILITY: {
                CompatibilityFragment fragment = new CompatibilityFragment();
                Bundle args = new Bundle();
                args.putParcelable("main_menu_item", menu);
                fragment.setArguments(args);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, menu.getIdentifierName())
                        .commit();
                break;
            }
            case REALESTATE: {
                RealEstateFragment fragment = new RealEstateFragment();
                Bundle args = new Bundle();
                args.putParcelable("main_menu_item", menu);
                fragment.setArguments(args);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, menu.getIdentifierName())
                        .commit();
                break;
            }
            case FORECASTS: {
                ForecastFragment fragment = new ForecastFragment();
                Bundle args = new Bundle();
                args.putParcelable("main_menu_item", menu);
                fragment.setArguments(args);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, menu.getIdentifierName())
                        .commit();
                break;
            }
        }

        activity.drawerList.setItemChecked(position, true);

        // In fixed-drawer mode the list stays open after a selection.
        if ( !activity.drawerFixed ) {
            activity.drawerLayout.closeDrawer(activity.drawerList);
        }
    }

	public void setSelectedPosition(int identifier) {
		selectedPosition = identifier;
	}
}
