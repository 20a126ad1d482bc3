/*
 * Hosts the main screen: a navigation drawer whose positions map to fragments shown in one frame
 * container, plus action-bar menu actions for settings, account, log-out, changelog and adding
 * contacts. onCreate picks a tablet-landscape or phone layout, wires the drawer list and shows
 * position 1, the contact list. Fragments report back through onFragmentChanged, which makes the
 * current fragment the target for key-up and back-press events. Emoji and MAC-auth popups are
 * handled the same way, through components the fragments hand in. Contacts entered by hex ID are
 * stored in Settings and start a key send and a key exchange through BGService.
 */
package com.garvarix.red_messenger;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.garvarix.red_messenger.dialogs.LogOutDialog;
import com.garvarix.red_messenger.fragments.AboutFragment;
import com.garvarix.red_messenger.fragments.AccountFragment;
import com.garvarix.red_messenger.fragments.ChatViewFragmentComponents.EmojiComponent;
import com.garvarix.red_messenger.fragments.ContactListFragment;
import com.garvarix.red_messenger.fragments.HomeFragment;
import com.garvarix.red_messenger.fragments.HybridFragment;
import com.garvarix.red_messenger.fragments.SearchFragment;
import com.garvarix.red_messenger.fragments.SettingsFragment;
import com.garvarix.red_messenger.interfaces.ChatViewFragmentInterface;
import com.garvarix.red_messenger.interfaces.Listeners.BackPressListener;
import com.garvarix.red_messenger.interfaces.Listeners.OnFragmentChangedListener;
import com.garvarix.red_messenger.interfaces.MAC_AUTH_POPUP_INTERFACE;
import com.garvarix.red_messenger.interfaces.SwitchToLastFragment;
import com.garvarix.red_messenger.navbar.NavDrawerItem;
import com.garvarix.red_messenger.navbar.NavDrawerListAdapter;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Implements the emoji, chat-view, MAC-auth, fragment-switching and fragment-change callbacks, so
 * child fragments reach the activity through those interfaces.
 */
public class ContactList extends FragmentActivity implements
		EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener,
		ChatViewFragmentInterface, MAC_AUTH_POPUP_INTERFACE,
		SwitchToLastFragment, OnFragmentChangedListener {

	/**
	 * Set by both OnEmojiconVisible and OnEmojiconInvisible; emoji grid clicks and backspace are
	 * forwarded to it only while it is non-null.
	 */
	protected EmojiComponent emojiComponent;

	protected AlertDialog macAuthPopup;

	/**
	 * The current fragment as reported by onFragmentChanged; onKeyUp and setOnlineUsersCount
	 * consult it.
	 */
	protected HybridFragment hybridFragment;

	/**
	 * Drawer positions in display order; displayView appends to it and switchToLastFragment reads
	 * the last entry, and no code here removes entries.
	 */
	protected ArrayList<Integer> fragmentHistory = new ArrayList<Integer>();

	/**
	 * Taken from the current fragment in onFragmentChanged; when present it fully replaces the
	 * default back behaviour.
	 */
	protected BackPressListener backPressListener;

	private String[] navMenuTitles;
	private TypedArray navMenuIcons;
	NavDrawerListAdapter adapter;
	ArrayList<NavDrawerItem> navDrawerItems;

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Replaced each time position 1 is shown, so newMessage and addContactById always update the
	 * most recently created instance.
	 */
	ContactListFragment contactListFragment;
	Settings settings;

	/**
	 * The same object as this, kept so anonymous listeners can pass the activity to Comm.
	 */
	ContactList contactList;

	/**
	 * addContactById calls it to start the key exchange, so it must be set before a contact is
	 * added.
	 */
	public BGService myService;

	boolean isBound;
	boolean isDrawerLocked;
	/**
	 * Read from the isTablet boolean resource; together with landscape orientation it selects the
	 * tablet layout, and on its own it enables setTabletPadding.
	 */
	boolean tabletSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call comes before both
		// layout paths. The indeterminate progress feature requested here is what
		// onFragmentChanged later hides.
		requestFeatures();

		tabletSize = getResources().getBoolean(R.bool.isTablet);

		settings = new Settings(this);

		contactList = this;

		// The tablet layout never creates mDrawerLayout
		// or mDrawerToggle, so drawer calls elsewhere are guarded by mDrawerLayout != null.
		if (tabletSize && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			createTabletViews();
		} else {
			createViews();
		}

		// Both layouts are read through initDrawerList, which finds list_slidermenu, so the click
		// listener can be set after either path.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		actionBarSetup();

		// Position 1 is the contact list, so the screen opens on it and it becomes the first
		// history entry.
		displayView(1);
	}

	private void createTabletViews() {
		setContentView(R.layout.maintablet);
		initDrawerList();

	}

	private void createViews() {
		setContentView(R.layout.main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toggle redraws the options menu whenever the drawer finishes opening or closing,
		// which runs onPrepareOptionsMenu again to hide or show the settings item.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_action, R.string.app_name, R.string.app_name) {

			public void onDrawerClosed(View view) {

				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {

				invalidateOptionsMenu();
			}
		};
		// Slidermenu controls
		initDrawerList();
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Builds the seven drawer rows from two parallel resource arrays by index, so both arrays need
	 * at least seven entries; a missing icon gives resource id -1.
	 */
	private void initDrawerList() {
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// nav drawer icons from resources
		navMenuIcons = getResources()
				.obtainTypedArray(R.array.nav_drawer_icons);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons
				.getResourceId(0, -1)));
		// this item shows a counter
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons
				.getResourceId(1, -1), true, "0"));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons
				.getResourceId(2, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons
				.getResourceId(3, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons
				.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons
				.getResourceId(5, -1)));
		// log out
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons
				.getResourceId(6, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		// The icon ids were already copied into the items, so recycling the typed array before the
		// adapter is built does not affect them.
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);
	}

	/***
	 * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the phone layout has a drawer layout, so on the tablet path the settings item's
		// visibility is left as is.
		if (mDrawerLayout != null) {
			// if nav drawer is opened, hide the action items
			boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
			menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerLayout != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contactlistmenu, menu);
		return true;
	}

	public void newMessage(Message message) {
		if (contactListFragment != null) {
			contactListFragment.newMessage(message);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result here is discarded; the final return calls the superclass again for
		// items not handled below.
		super.onOptionsItemSelected(item);
		if (mDrawerLayout != null) {
			// The toggle takes the home button press to open or close the drawer.
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsView.class);
			startActivity(intent);
			return true;
		case R.id.action_account:
			Intent accountIntent = new Intent(this, AccountManager.class);
			startActivity(accountIntent);
			return true;
		case R.id.action_logout:
			logOUT();
			return true;
		case R.id.action_changelog:
			Intent changelogIntent = new Intent(getActivity(), Changelog.class);
			startActivity(changelogIntent);
			return true;
		case R.id.contactlist_add_contact_ID:
			addContactById();
			return true;

		case R.id.contactlist_add_contact_from_phone_book:
			Intent importIntent = new Intent(getActivity(), ImportFromContacts.class);
			startActivity(importIntent);
			return true;

		// This case has no return, so after starting the activity it continues into default and
		// ends with the superclass call.
		case R.id.action_outgoing:

			Intent outgoingIntent = new Intent(getActivity(), Ausstehend.class);
			startActivity(outgoingIntent);

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public Activity getActivity() {
		return this;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void actionBarSetup() {
		// The action bar calls need API 11 or later; on older versions the bar keeps its defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			ab.setIcon(null);
			ab.setLogo(null);
			ab.setIcon(android.R.color.transparent);
			ab.setBackgroundDrawable(new ColorDrawable(0xFF570909));
			ab.setDisplayShowCustomEnabled(false);

			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * The work is posted to the UI thread so callers on any thread can use it. The title changes
	 * only while the contact list fragment is current; for example, count 5 gives "Online: 5".
	 */
	public void setOnlineUsersCount(final long count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hybridFragment instanceof ContactListFragment) {
					ActionBar ab = getActionBar();
					ab.setTitle("Online: " + Long.valueOf(count).toString());
				}
			}
		});
	}

	/**
	 * The ID must be entered in hex. Empty or non-hex input, or a value above Long.MAX_VALUE (for
	 * example 8000000000000000), closes the dialog without any action.
	 */
	public void addContactById() {

		View dialoglayout = getLayoutInflater().inflate(
				R.layout.addcontactviaid, null);

		final EditText idView = (EditText) dialoglayout
				.findViewById(R.id.addcontactviaid_id);
		
		final EditText aliasView = (EditText) dialoglayout
				.findViewById(R.id.addcontactviaid_alias);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setView(dialoglayout);
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String id = idView.getText().toString();

						// The regex rejects empty and non-hex input, and a bit length below 64
						// keeps the value within a signed long, so parseLong cannot throw here.
						if (id.matches("^[0-9a-fA-F]+$") && new BigInteger(id, 16).bitLength() < 64) {
							long parseLong = Long.parseLong(id, 16);
							Contact contact = new Contact(Long.valueOf(parseLong));
							contact.setAlias(aliasView.getText().toString());
							boolean save = true;

							ArrayList<Contact> checkContacts = settings
									.getContacts();
							// Each stored contact is compared by ID with ==; any match clears
							// save, and the contact is then neither stored nor sent a key.
							for (Contact c : checkContacts) {
								if (c.getID() == contact.getID()) {
									save = false;
								}
							}
							if (save == true) {
								// The in-memory list and its adapter are updated only when a
								// contact list fragment exists; Settings is written in either
								// case.
								if (contactListFragment != null) {
									contactListFragment
											.getContactList()
											.add(contact);
									contactListFragment.getContactListAdapter().notifyDataSetChanged();
								}

								settings.addContact(contact);
								Comm comm = new Comm(getActivity());

								// The key goes out through Comm, and BGService receives the ID as
								// a decimal string; for example, hex 1a is parsed to 26 and passed
								// as "26".
								comm.getKeyExchange().sendKey(Long.valueOf(parseLong),
										contactList);
								
								myService.startDHKeyExchange(Long.valueOf(parseLong).toString());

							} else {
								// A duplicate gets a plain notice dialog whose OK button only
								// closes it.
								AlertDialog.Builder existsDialog = new AlertDialog.Builder(
										getActivity());
								existsDialog.setMessage("Kontakt schon vorhanden");
								existsDialog.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {

											}
										});
								existsDialog.show();
							}
						}
					}
				});
		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.show();
	}

	public void logOUT() {

		// The dialog is built around this activity and shown at once; this method does no log-out
		// work itself.
		LogOutDialog lod = new LogOutDialog(getActivity());
		
		AlertDialog ad = lod.create();

		ad.show();

	}

	/*** Called when a slidemenu item is selected */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// display view for selected nav drawer item
			displayView(position);

		}
	}

	/**
	 * Positions follow the drawer order. Only positions that show a fragment are appended to
	 * fragmentHistory. Position 6 only opens the log-out dialog and leaves fragment null, so it
	 * takes the error-log branch and the current fragment stays shown.
	 */
	private void displayView(int position) {
		// update the main content by replacing fragments
		HybridFragment fragment = null;

		switch (position) {
		case 0:
			fragment = new HomeFragment();
			break;
		case 1:

			contactListFragment = new ContactListFragment();
			contactListFragment.setContactList(this);
			
			fragment = contactListFragment;

			break;
		case 2:
			fragment = new SearchFragment();
			break;
		case 3:

			SettingsFragment settingsFragment = new SettingsFragment();
			settingsFragment.setContactList(this);
			fragment = settingsFragment;
			
			break;
		case 4:
			fragment = new AccountFragment();
			break;
		case 5:
			fragment = new AboutFragment();
			break;
		case 6:
			logOUT();
			break;
		default:
			break;
		}

		// Positions outside 0 to 6 also reach this point with fragment still null.
		if (fragment != null) {
			fragmentHistory.add(position);
			// update selected item and title, then close the drawer

			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			// navMenuTitles is indexed by position, so every position that creates a fragment must
			// be below the array's length.
			setTitle(navMenuTitles[position]);
			closeDrawer();
			FragmentManager fragmentManager = getSupportFragmentManager();
			// replace removes whatever fragment the frame held. The transaction is not added to
			// the back stack; earlier screens are reached through switchToLastFragment.
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
	}

	private void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Converts 240 density-independent pixels to pixels (density 2.0 gives 480) and applies the
	 * result only on tablets.
	 */
	private void setTabletPadding(HybridFragment fragment) {
		if (tabletSize) {
			final float scale = getResources().getDisplayMetrics().density;
			fragment.setTabletPadding((int) (240 * scale));
		}
	}

	@Override
	public void OnEmojiconVisible(EmojiComponent emojiComponent) {
		this.emojiComponent = emojiComponent;
	}

	@Override
	public void OnEmojiconInvisible(EmojiComponent emojiComponent) {
		this.emojiComponent = emojiComponent;
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		if (emojiComponent != null) {
			emojiComponent.onEmojiconClicked(emojicon);
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		if (emojiComponent != null) {
			emojiComponent.onEmojiconBackspaceClicked(v);
		}
	}

	@Override
	public void onMacAuthPopupVisible(AlertDialog macAuthPopup) {
		this.macAuthPopup = macAuthPopup;
	}

	@Override
	public void onMacAuthPopupCancelButtonPressed(AlertDialog macAuthPopup) {
		macAuthPopup.dismiss();
	}

	@Override
	public void onBackPressed() {
		// When a fragment has registered a listener, default back handling, including finishing
		// the activity, is skipped.
		if (backPressListener != null) {
			backPressListener.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void switchToLastFragment() {
		// Shows the last recorded position again. displayView appends it once more, so history [1,
		// 3] becomes [1, 3, 3] after position 3 is shown.
		int fHSize = fragmentHistory.size();
		if (fHSize > 0) {

			int fragmentType = fragmentHistory.get(fHSize - 1);
			displayView(fragmentType);
		}
	}

	@Override
	public void onFragmentChanged(HybridFragment hybridFragment) {
		this.hybridFragment = hybridFragment;
		// Every fragment reported here must implement BackPressListener; any other fragment throws
		// InvalidParameterException after hybridFragment has already been assigned.
		if (hybridFragment instanceof BackPressListener) {
			backPressListener = (BackPressListener) hybridFragment;
		} else {
			throw new InvalidParameterException(hybridFragment
					+ " has to implement BackPressListener");
		}
		// Hides the indeterminate progress spinner on the UI thread once a fragment reports
		// itself.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity()
						.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	private void requestFeatures() {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The current fragment sees each key-up first; when it consumes the key the method returns
		// false rather than the superclass result.
		boolean consumed = hybridFragment.onKeyUP(keyCode, event);

		if (!consumed) {
			return super.onKeyUp(keyCode, event);
		} else {
			return false;
		}
	}
	
	/**
	 * Derives orientation from the display's pixel size, not from the configuration: 1280x800
	 * gives landscape, 800x1280 gives portrait, and equal sides give square.
	 */
	public int getScreenOrientation()
	{
	    Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if(getOrient.getWidth()==getOrient.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } else{ 
	        if(getOrient.getWidth() < getOrient.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        }else { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
}
