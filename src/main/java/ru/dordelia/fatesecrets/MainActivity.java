/*
 * Builds the navigation drawer from the menu.plist asset and stores the row list in the active
 * profile, which is where queryInventory later collects the products to ask the store about.
 * Server work goes out as intents: descriptions (command 12) and the push token (command 13) go to
 * FSServerRoutines, and paid commands go to FSPrivateServerRoutines. Every request answers to one
 * MyResultReceiver, and its callbacks arrive in onResultReceived. A paid command needs a Purchase
 * first: sendCommand takes one from the inventory or runs the purchase flow, and sendPaidCommand
 * remembers it in sentPurchases. A good result then consumes the purchase and refreshes the
 * inventory, and dialog answers come back through onStatus and onDialogResult.
 */
package ru.dordelia.fatesecrets;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.dordelia.fatesecrets.iab.IabHelper;
import ru.dordelia.fatesecrets.iab.IabResult;
import ru.dordelia.fatesecrets.iab.Inventory;
import ru.dordelia.fatesecrets.iab.Purchase;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.mainmenu.MenuPlistParser;
import ru.dordelia.fatesecrets.model.FSPrivateServerRoutines;
import ru.dordelia.fatesecrets.model.FSServerRoutines;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;
import ru.dordelia.fatesecrets.utils.ResultListener;

/**
 * The start: a drawer with the sections of the menu plist and the section's screen beside it.
 * It loads the descriptions, registers for push messages, keeps the store's inventory and runs
 * the paid commands.
 */
public class MainActivity extends BaseActivity {
	DrawerLayout drawerLayout;
	ListView drawerList;
	boolean drawerFixed = false;
	GoogleCloudMessaging gcm;
	/**
	 * Read from the default preferences under "registration_id"; when it is null, onCreate starts
	 * a RegistrationTask.
	 */
	String registrationId;
	String senderId;

	/**
	 * Holds the same row list that onCreate stores in the profile, and selectItemById maps section
	 * ids to drawer rows through it.
	 */
	private MainMenuAdapter menuAdapter;
	private View progressView;
	/**
	 * One receiver is shared by every service intent this activity sends, so all their answers
	 * reach onResultReceived.
	 */
	private MyResultReceiver resultReceiver;
	private IabHelper iabHelper;
	/**
	 * Stays null until the first inventory query succeeds, and sendCommand treats null as owning
	 * nothing, which starts a purchase flow.
	 */
	private Inventory inventory;
	/** Purchases sent with a command, by SKU, consumed after a good result. */
	private final HashMap<String, Purchase> sentPurchases = new HashMap<String, Purchase>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		progressView = findViewById(R.id.progress);

		// A raw list that holds both the MainMenu items and the header rows built from their
		// sections.
		ArrayList items = new ArrayList();
		// If the asset cannot be opened or parsed, the exception is only logged, and the drawer
		// keeps whatever rows were added before the failure, possibly none.
		try {
			ArrayList menus = MenuPlistParser.INSTANCE.parse(getAssets().open("menu.plist"));
			for (Object menu : menus) {
				MainMenu item = (MainMenu) menu;
				// A header row goes before the first item of each section.
				if (items.isEmpty() || ((MainMenu) items.get(items.size() - 1)).getSection() != item.getSection())
					items.add(new MainMenu(item.getSection(), item.getSection().toString()));
				// For items in sections A, A, B, the rows become header A, A, A, header B, B.
				items.add(item);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		// Stored even after a parse failure, in which case queryInventory finds no products to
		// query.
		FSApplication.getActiveProfile().setMenus(items);
		menuAdapter = new MainMenuAdapter(this, items);
		drawerList.setAdapter(menuAdapter);
		drawerList.setOnItemClickListener(new MenuItemClickListener(this));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// new Handler() binds to the looper of the thread running onCreate, which is the main
		// thread.
		resultReceiver = new MyResultReceiver(new Handler());
		resultReceiver.setListener(this);
		// Runs on every creation, recreation included, so the descriptions are fetched again each
		// time.
		loadDescriptions();

		senderId = getString(R.string.gcm_sender_id);
		registrationId = PreferenceManager.getDefaultSharedPreferences(this).getString("registration_id", null);
		// Registration starts only while no token is stored in the preferences.
		if (registrationId == null)
			new RegistrationTask(this).execute();

		iabHelper = new IabHelper(this);
		// The inventory can be queried only after setup succeeds. On failure dialog -9 is shown,
		// and onStatus retries the query when that dialog returns status 1.
		iabHelper.startSetup(result -> {
			if (result.isSuccess())
				queryInventory();
			else
				presentDialog(-9);
		});

		// Runs only on a fresh start, so a recreated activity keeps its restored screen. The "oi"
		// extra, a decimal string, selects the first section, and otherwise id 0 is selected.
		if (savedInstanceState == null) {
			String oi = getIntent().getStringExtra("oi");
			selectItemById(oi != null ? Integer.parseInt(oi) : 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home first pops the back stack (for example the compatibility screen), then closes an
		// open drawer, and otherwise opens it.
		if (item.getItemId() == android.R.id.home) {
			if (getFragmentManager().getBackStackEntryCount() > 0)
				getFragmentManager().popBackStack();
			else if (drawerLayout.isDrawerOpen(drawerList))
				drawerLayout.closeDrawer(drawerList);
			else
				drawerLayout.openDrawer(drawerList);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Opens the section with this identifier as a tap on its drawer row does.
	 */
	public void selectItemById(int id) {
		// -115 marks an id that has no row. performItemClick with a null view goes through
		// MenuItemClickListener just as a tap does.
		int position = menuAdapter.positionOfId(id);
		if (position != -115)
			drawerList.performItemClick(null, position, position);
	}

	private void loadDescriptions() {
		// Without a connected network no request is sent. Dialog -10 is shown instead, and
		// onStatus either retries or opens the wireless settings.
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			presentDialog(-10);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, FSServerRoutines.class);
		intent.putExtra("receiver", resultReceiver);
		intent.putExtra("command", 12);
		startService(intent);
	}

	void sendRegistrationIdToBackend(String registrationId) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, FSServerRoutines.class);
		intent.putExtra("receiver", resultReceiver);
		// Only the token is sent; onResultReceived ignores the answer to command 13.
		intent.putExtra("command", 13);
		intent.putExtra("token_id", registrationId);
		startService(intent);
	}

	void storeRegistrationId(Context context, String registrationId) {
		// commit() writes before returning, so the token is stored before a later onCreate reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registration_id", registrationId).commit();
	}

	private void queryInventory() {
		// Only items that carry a consumable identifier become SKUs, and duplicates are passed on
		// as they appear.
		List<String> skus = new ArrayList<String>();
		for (Object menu : FSApplication.getActiveProfile().getMenus()) {
			if (((MainMenu) menu).hasConsumableIdentifier())
				skus.add(((MainMenu) menu).getConsumableIdentifier());
		}
		try {
			// If the query cannot start, the IllegalStateException is only logged and inventory
			// keeps its previous value.
			iabHelper.queryInventoryAsync(skus, (result, inv) -> {
				if (result.isSuccess())
					inventory = inv;
				else
					presentDialog(-9);
			});
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Runs a paid command with the purchase of its product, buying it first when the inventory
	 * holds none.
	 */
	public void sendCommand(int command, String sku, String json) {
		// An owned purchase that has not been consumed is sent as it is, with no new purchase
		// flow.
		Purchase purchase = inventory != null ? inventory.getPurchase(sku) : null;
		if (purchase != null) {
			sendPaidCommand(command, json, purchase);
			return;
		}
		try {
			// 10001 is the request code for the flow. The callback first hides dialog 512, then
			// either sends the paid command or re-enables the section and shows dialog -7 with the
			// store's response code under "command".
			iabHelper.launchPurchaseFlow(this, sku, 10001, (info, result) -> {
				hideDialog(512);
				if (result.isSuccess()) {
					sendPaidCommand(command, json, info);
				} else {
					enableSection(command);
					presentDialogWithIntent(-7, new Intent().putExtra("command", result.getResponse()));
				}
			}, "");
			// The store answers later; the spinner is there at once, so that its answer finds it.
			presentDialogWithIntent(512, null);
			// Runs the pending fragment transactions at once instead of on a later pass of the
			// main loop.
			getFragmentManager().executePendingTransactions();
		} catch (IllegalStateException e) {
			// The flow could not start, so the section the caller disabled is enabled again and
			// dialog -1011 is shown.
			enableSection(command);
			presentDialog(-1011);
		}
	}

	private void sendPaidCommand(int command, String json, Purchase purchase) {
		// Keyed by SKU, so a second send of the same product before its result arrives replaces
		// the first entry.
		sentPurchases.put(purchase.getSku(), purchase);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, FSPrivateServerRoutines.class);
		intent.putExtra("receiver", resultReceiver);
		intent.putExtra("command", command);
		intent.putExtra("data", json);
		intent.putExtra("receipt", purchase.getOriginalJson());
		intent.putExtra("sku", purchase.getSku());
		intent.putExtra("token", purchase.getToken());
		intent.putExtra("order_id", purchase.getOrderId());
		intent.putExtra("item_type", purchase.getItemType());
		startService(intent);
	}

	private void enableSection(int command) {
		// Only a ProfileFragment in the content frame is re-enabled; any other screen is left as
		// it is.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof ProfileFragment)
			((ProfileFragment) fragment).setSectionsEnabled(command, true);
	}

	@Override
	public void onResultReceived(int resultCode, Bundle resultData) {
		// Falls back to the result code when "command" is missing. A bundle with command 8 and
		// result code 1000 still reaches the fragment, but it consumes nothing, because 1000 is
		// not 8.
		int command = resultData.getInt("command", resultCode);
		if (command == 12) {
			// Descriptions are parsed only for result code 12 with error_code 0; a missing
			// error_code reads as -3 and is ignored.
			if (resultCode == 12 && resultData.getInt("error_code", -3) == 0)
				FSApplication.getActiveProfile().parseDescriptionsJson(resultData.getString("response"));
		} else if (command != 13) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment instanceof ResultListener)
				((ResultListener) fragment).onResultReceived(resultCode, resultData);
			// The purchase leaves sentPurchases only when the result code equals the command, and
			// a missing "sku" looks up the empty key.
			Purchase purchase = resultCode == command ? sentPurchases.remove(resultData.getString("sku", "")) : null;
			if (purchase != null && resultData.getInt("error_code", -3) == 0) {
				// Consumed after a good result, so the next request buys again.
				try {
					// The callback queries the inventory again, which replaces the cached
					// Inventory. A failure to start consumption is only logged, and the purchase
					// stays owned.
					iabHelper.consumeAsync(Collections.singletonList(purchase), (purchases, results) -> queryInventory());
				} catch (IllegalStateException e) {
					AppUtils.logException(e);
				}
			}
		}
	}

	@Override
	public void onStatus(int id, int status) {
		// Dialog -10: status 1 retries loading and status 0 opens the wireless settings. Dialog
		// -9: status 1 retries the inventory query. Every other combination is ignored.
		if (id == -10 && status == 1)
			loadDescriptions();
		else if (id == -10 && status == 0)
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		else if (id == -9 && status == 1)
			queryInventory();
	}

	@Override
	public void onDialogResult(int id, int status, Intent data) {
		// Acts only on dialog 2000 confirmed with status 1 and carrying an intent.
		if (id != 2000 || status != 1 || data == null)
			return;
		// An intent that names a component is started as a service unchanged. The action
		// "compatibility_state" opens CompatibilityFragment on the back stack with the intent's
		// extras. Any other intent is read as a delayed paid command.
		if (data.getComponent() != null) {
			startService(data);
		} else if ("compatibility_state".equals(data.getAction())) {
			CompatibilityFragment fragment = new CompatibilityFragment();
			fragment.setArguments(data.getExtras());
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit,
							R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit)
					.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		} else {
			// A missing "command" extra gives -115, and product_id and delayed_command are passed
			// on as sendCommand's sku and json.
			sendCommand(data.getIntExtra("command", -115), data.getStringExtra("product_id"), data.getStringExtra("delayed_command"));
		}
	}
}
