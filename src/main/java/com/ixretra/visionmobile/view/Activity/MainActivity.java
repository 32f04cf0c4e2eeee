/*
 * The main screen: a navigation drawer lists the pages, and openPage swaps the fragment in
 * R.id.main_content for the chosen one. The options menu, the dialog callbacks and the alarm
 * clicks all look up the current page with getPage and act by its type. On a fresh start and on
 * each new intent, showStartView opens the page named by the user's saved start view, or else an
 * empty screen with the drawer open. The typefaces loaded in onCreate serve the FontSetter methods
 * used by the pages and the drawer rows.
 */
package com.ixretra.visionmobile.view.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.HasInformetric;
import com.ixretra.visionmobile.model.NavigationItem;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.utility.TypefaceString;
import com.ixretra.visionmobile.view.fragment.BookFragment;
import com.ixretra.visionmobile.view.fragment.InfoFragment;
import com.ixretra.visionmobile.view.fragment.MyPageFragment;
import com.ixretra.visionmobile.view.fragment.PanoramaHomeFragment;
import com.ixretra.visionmobile.view.fragment.SettingsFragment;
import com.ixretra.visionmobile.view.fragment.StatusFragment;
import com.ixretra.visionmobile.view.utility.DialogAlarm;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.DialogMultipleChoice;
import com.ixretra.visionmobile.view.utility.RowStatus;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements FontSetter, DialogMultipleChoice.NoticeDialogListener,
		RowStatus.AlarmSetInterface {

	private static final String TAG = "MainActivity";
	private static final int MENU_REFRESH = 1;
	private static final int MENU_PRECHOICE = 2;

	private Typeface thin;
	private Typeface bold;
	private DrawerLayout drawerLayout;
	private ListView navList;
	private ProgressBar progressBar;
	private ArrayList<NavigationItem> navItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		Log.i(TAG, "onCreate:");

		// These must be loaded before any page opens, since pages and setActionBarName use them;
		// onCreate therefore calls showStartView only after this.
		thin = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
		bold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Bd.otf");

		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		navList = (ListView) findViewById(R.id.main_nav_list);
		progressBar = (ProgressBar) findViewById(R.id.main_progressbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The order here is the drawer order: onItemClick picks by position and getNavNames
		// returns the names in this same order.
		navItems = new ArrayList<NavigationItem>();
		navItems.add(new NavigationItem(getString(R.string.mypage), R.drawable.ic_mystatus, NavigationItem.Navigation.MyPage));
		navItems.add(new NavigationItem(getString(R.string.booking), R.drawable.symlaundry, NavigationItem.Navigation.Book));
		navItems.add(new NavigationItem(getString(R.string.status), R.drawable.symwash, NavigationItem.Navigation.Status));
		navItems.add(new NavigationItem(getString(R.string.info), R.drawable.symhouse, NavigationItem.Navigation.Information));
		navItems.add(new NavigationItem(getString(R.string.settings), R.drawable.symguest, NavigationItem.Navigation.Settings));
		// The Panorama entry exists only when HasInformetric().load() is true, so the list holds
		// five or six items; openPage's last branch builds its fragment.
		if (new HasInformetric().load()) {
			navItems.add(new NavigationItem(getString(R.string.main_panorama), R.drawable.symsun, NavigationItem.Navigation.PanoramaHome));
		}

		navList.setAdapter(new NavigationAdapter(this, navItems));
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(navItems.get(position));
			}
		});

		// After recreation the fragment manager restores the last page itself, so the start view
		// is opened only on a fresh start.
		if (savedInstanceState == null) {
			showStartView();
		}
	}

	// PanoramaHomeFragment starts this activity again (singleTop): leave Panorama for the start view
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showStartView();
	}

	private void showStartView() {
		User user = User.loadFromPreferences(this);
		// The match is on the display name, so startView must equal a name as shown in the drawer.
		// When nothing matches, for example a saved Panorama start without the Panorama entry, the
		// page is removed and the drawer is opened instead.
		for (int i = 0; i < navItems.size(); i++) {
			if (navItems.get(i).getName().compareTo(user.settings.startView) == 0) {
				openPage(navItems.get(i));
				return;
			}
		}
		Fragment page = getPage();
		if (page != null) {
			getSupportFragmentManager().beginTransaction().remove(page).commitNow();
		}
		setActionBarName(getString(R.string.menu));
		drawerLayout.openDrawer(navList);
		// This reruns onPrepareOptionsMenu, which hides both items when no page is shown.
		supportInvalidateOptionsMenu();
	}

	private void openPage(NavigationItem item) {
		Fragment page;
		// Any item that matches none of the first five checks becomes the Panorama page.
		if (item.isMyPage()) {
			page = new MyPageFragment();
		} else if (item.isBooking()) {
			page = new BookFragment();
		} else if (item.isStatus()) {
			page = new StatusFragment();
		} else if (item.isInfo()) {
			page = new InfoFragment();
		} else if (item.isSettings()) {
			page = new SettingsFragment();
		} else {
			page = new PanoramaHomeFragment();
		}
		// This hides a progress bar that the previous page may have left showing.
		setLoading(false);
		// the old page's views go first: the pages look their views up in the activity when they start
		Fragment old = getPage();
		if (old != null)
			getSupportFragmentManager().beginTransaction().remove(old).commitNow();
		// commitNow makes getPage return the new page at once, so supportInvalidateOptionsMenu
		// below sets the items for it.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commitNow();
		drawerLayout.closeDrawer(navList);
		supportInvalidateOptionsMenu();
	}

	private Fragment getPage() {
		return getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	public String[] getNavNames() {
		String[] names = new String[navItems.size()];
		for (int i = 0; i < navItems.size(); i++) {
			names[i] = navItems.get(i).getName();
		}
		return names;
	}

	public void setActionBarName(String name) {
		getSupportActionBar().setTitle(new TypefaceString(name, thin));
	}

	public void setLoading(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added once; onPrepareOptionsMenu decides per page which of them are
		// visible.
		menu.add(Menu.NONE, MENU_PRECHOICE, Menu.NONE, R.string.main_prechoice).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.main_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Fragment page = getPage();
		// instanceof is false for null, so both items are hidden while no page is shown.
		menu.findItem(MENU_PRECHOICE).setVisible(page instanceof BookFragment);
		menu.findItem(MENU_REFRESH).setVisible(page instanceof MyPageFragment || page instanceof StatusFragment
				|| page instanceof InfoFragment);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item is visible only for its page types, which the pre-choice cast relies on;
		// refresh on any other page does nothing but still consumes the click.
		Fragment page = getPage();
		// The home button toggles the drawer.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(navList)) {
				drawerLayout.closeDrawer(navList);
			} else {
				drawerLayout.openDrawer(navList);
			}
			return true;
		} else if (item.getItemId() == MENU_PRECHOICE) {
			((BookFragment) page).togglePreChoiceMenu();
			return true;
		} else if (item.getItemId() == MENU_REFRESH) {
			if (page instanceof MyPageFragment) {
				((MyPageFragment) page).refresh();
			} else if (page instanceof StatusFragment) {
				((StatusFragment) page).refresh();
			} else if (page instanceof InfoFragment) {
				((InfoFragment) page).refresh();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ************ Dialogs *****************
	 */
	public DialogFragment showDialogMessage(Bundle arg) {
		// The tag "MessageFragment" is the one that onDialogPositiveClick dismisses in OK-only
		// mode.
		DialogFragment dialog = new DialogMessage();
		dialog.setArguments(arg);
		dialog.show(getSupportFragmentManager(), "MessageFragment");
		return dialog;
	}

	private void dismissDialog(String tag) {
		// This is null when no dialog with the tag is showing, and then nothing is dismissed.
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f != null)
			((DialogFragment) f).dismiss();
	}

	@Override
	public void onDialogPositiveClick(int mode) {
		Fragment page = getPage();
		// In OK/cancel mode the page is cast to SettingsFragment and the app is reset. In OK-only
		// mode the message closes and the user is logged out if the page reports a forced logout.
		// Any other mode goes to a BookFragment, if that is the page.
		if (mode == DialogMultipleChoice.MODE_OK_CANCEL) {
			dismissDialog("DialogOkCancelFragment");
			((SettingsFragment) page).resetApp();
		} else if (mode == DialogMultipleChoice.MODE_OK_ONLY) {
			dismissDialog("MessageFragment");
			if (getForcedLoggOut(page))
				logOut();
		} else if (page instanceof BookFragment) {
			((BookFragment) page).onDialogPositiveClick();
		}
	}

	@Override
	public void onDialogNegativeClick() {
		// A BookFragment handles its own dialogs; on other pages the OK/cancel dialog is
		// dismissed.
		Fragment page = getPage();
		if (page instanceof BookFragment) {
			((BookFragment) page).onDialogNegativeClick();
		} else {
			dismissDialog("DialogOkCancelFragment");
		}
	}

	@Override
	public void onDialogItemClick(int index, int mode) {
		Fragment page = getPage();
		if (page instanceof BookFragment) {
			((BookFragment) page).onDialogItemClick(index, mode);
		}
	}

	@Override
	public void onDialogStatusCancelAlarm() {
	}

	@Override
	public void onDialogStatusOk(int index, int mode) {
	}

	/**
	 * Settings, Panorama and no page give false.
	 */
	private boolean getForcedLoggOut(Fragment page) {
		if (page instanceof BookFragment)
			return ((BookFragment) page).getForcedLoggOut();
		if (page instanceof MyPageFragment)
			return ((MyPageFragment) page).getForcedLoggOut();
		if (page instanceof StatusFragment)
			return ((StatusFragment) page).getForcedLoggOut();
		if (page instanceof InfoFragment)
			return ((InfoFragment) page).getForcedLoggOut();
		return false;
	}

	private void logOut() {
		// The steps run in order: the user is logged out, the local data is cleared, and the login
		// screen starts with the reason under "logoutReason". finish then stops the back button
		// from returning here.
		User user = User.loadFromPreferences(this);
		user.logOutUserWrongPassword(this);
		CacheController cc = new CacheController(this);
		cc.clearAllLocalData();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("logoutReason", SVar.FORCED_LOGOUT_USER_OR_PASSWORD);
		startActivity(intent);
		finish();
	}

	@Override
	public void clickOnAlarm(RowStatus row, StatusMachine machine) {
		// This cast assumes the current page implements DialogAlarmInterface. The page gets the
		// dialog together with its machine and row after show, so it can keep a reference to it.
		DialogAlarm.DialogAlarmInterface page = (DialogAlarm.DialogAlarmInterface) getPage();
		DialogAlarm dialog = new DialogAlarm();
		dialog.setAlarmInterface(page, machine);
		dialog.show(getSupportFragmentManager(), "AlarmDialog");
		page.setCurrentAlarmDialog(dialog, machine, row);
	}

	/**
	 * ************ Fonts *****************
	 */
	@Override
	public void setHelveticaNeueThin(TextView tv) {
		tv.setTypeface(thin);
	}

	@Override
	public void setHelveticaNeueThin(TextView[] list) {
		for (int i = 0; i < list.length; i++) {
			list[i].setTypeface(thin);
		}
	}

	@Override
	public void setHelveticaNeueBold(TextView tv) {
		tv.setTypeface(bold);
	}

	@Override
	public void setHelveticaNeueBold(TextView[] list) {
		for (int i = 0; i < list.length; i++) {
			list[i].setTypeface(bold);
		}
	}

	/**
	 * The resource id 0 is passed because getView inflates its own row layout, reusing convertView
	 * when the list recycles a row.
	 */
	private class NavigationAdapter extends ArrayAdapter<NavigationItem> {

		public NavigationAdapter(Context context, ArrayList<NavigationItem> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.navigation_item, parent, false);
			}
			NavigationItem item = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.nav_icon);
			icon.setImageResource(item.getIcon());
			TextView text = (TextView) convertView.findViewById(R.id.nav_text);
			text.setText(item.getName());
			// This uses the outer activity's thin typeface.
			setHelveticaNeueThin(text);
			return convertView;
		}
	}
}
