/*
 * Shows a booking calendar for one selected prechoice, in a week or a month layout, and leads the
 * user through a chain of dialogs to book a pass. BgLoadTask fetches panels, prechoices and the
 * server time from CacheController, then picks the last used prechoice. switchWeekMonth is the
 * central dispatch: it moves the shared showingCal cursor and has Week or Month rebuild its views.
 * Each view then starts a load task that fills its day views with day offsets counted from
 * systemDate. A booking runs clickedPass, GetMachineGroupTypesTask, a type dialog,
 * GetMachineGroupsTask, a group dialog and BookPassTask, each step resumed through
 * onDialogItemClick.
 */
package com.ixretra.visionmobile.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookDayMultiple;
import com.ixretra.visionmobile.model.BookPass;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.MachineGroupList;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.utility.TimeHandling;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.BookDayOneDayView;
import com.ixretra.visionmobile.view.utility.BookDayTimeLine;
import com.ixretra.visionmobile.view.utility.BookDayTimeTable;
import com.ixretra.visionmobile.view.utility.ClickablePassInterface;
import com.ixretra.visionmobile.view.utility.DialogBookConfirmation;
import com.ixretra.visionmobile.view.utility.DialogMachineGroup;
import com.ixretra.visionmobile.view.utility.DialogMachineGroupType;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.DialogMultipleChoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens for clicks on the three navigation buttons and is the ClickablePassInterface target of
 * every BookDayOneDayView, so pass taps and swipes that start on a day view arrive here.
 */
public class BookFragment extends Fragment implements View.OnClickListener, ClickablePassInterface {
	/**
	 * Selects which layout is visible; month cells also receive it through
	 * BookDayOneDayView.setMode.
	 */
	public enum Mode {
		WEEK,
		MONTH
	}

	/**
	 * Changed by the week and month buttons, by a prechoice's stored viewMode in preChoiceClick
	 * and by switchMonthToWeek.
	 */
	private Mode currentMode = Mode.WEEK;
	/**
	 * True only between setLoading(true) and setLoading(false) of BgLoadTask or a booking-chain
	 * task; clickedPass and preChoiceClick ignore input while it is set. Week and month loads use
	 * setLoadingSoft and leave this flag alone.
	 */
	private boolean loading = false;

	private CacheController cacheController;
	/**
	 * Assigned on BgLoadTask's background thread and read later by onPostExecute and by the
	 * booking sync tasks.
	 */
	private ArrayList<Panel> panelList;

	/**
	 * Flattened list of every panel's prechoices, filled in BgLoadTask.onPostExecute; the same
	 * list instance backs the drawer adapter.
	 */
	private ArrayList<PreChoice> preChoices;
	/**
	 * Stays null until setLastSelectedPreChoice picks an entry; while it is null the load tasks
	 * clear the day views but fetch nothing.
	 */
	private PreChoice selectedPreChoice;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Set from background tasks when the cache reports NotLoggedInException and read through
	 * getForcedLoggOut.
	 */
	private boolean forcedLogOut;

	/**
	 * Shared date cursor that Week and Month move while they build. After switchWeek it rests on a
	 * Monday, and after switchMonth it rests on a day inside the shown month. Every day offset
	 * compares it with systemDate.
	 */
	private Calendar showingCal;
	/**
	 * Anchor for "today": device time at first, replaced by server time in BgLoadTask, and kept at
	 * midnight by setToSystemDate.
	 */
	private Date systemDate;

	/**
	 * Day of year of the Monday of the last week shown; Month.setDateToClosestWeek uses it to keep
	 * the cursor near that week.
	 */
	private int lastWatchedWeek_dayOfYear = 0;

	/**
	 * Day view holding the pass being booked; UpdateSingleDayTask refreshes it once the booking
	 * succeeds.
	 */
	private BookDayOneDayView lastClickedDay;

	private Week week;
	private Month month;

	private Button weekBtn;
	private Button monthBtn;
	private MainActivity host;
	private TextView weekField;
	private ImageView prevBtn;
	private Button todayBtn;
	private ImageView nextBtn;

	/**
	 * Touch-down position recorded by swipeDown and compared in swipeUp.
	 */
	private float swipeSwitchDownX;
	private float swipeSwitchDownY;

	/**
	 * The dialog shown most recently, kept so that the dialog callbacks can dismiss it.
	 */
	private DialogFragment currentDialog;

	/**
	 * Pass chosen for booking, set on GetMachineGroupTypesTask's background thread and read later
	 * for the machine group dialog header.
	 */
	private BookPass selectedBp;
	/**
	 * Stored by GetMachineGroupsTask so that BookPassTask can print the remaining bookings after a
	 * success.
	 */
	private MachineGroupList lastMachineGroupList;
	private static final String TAG = "BookFragment";

	/**
	 * ************ Life cicle *****************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view lookup, dialog and loading indicator goes through this MainActivity cast.
		host = ((MainActivity) getActivity());

		preChoices = new ArrayList<PreChoice>();

		showingCal = Calendar.getInstance();
		// With Monday as the first day, WEEK_OF_YEAR and set(DAY_OF_WEEK, MONDAY) in
		// Week.switchWeek follow Monday-start weeks.
		showingCal.setFirstDayOfWeek(Calendar.MONDAY);

		systemDate = new Date();

		week = new Week();
		// Week allocates its arrays and TaskCollector here, while Month builds its TaskCollector
		// only in Month.onStart. Calls that reach isWeekOrMonthTaskRunning therefore need onStart
		// to have run.
		week.onCreate();

		month = new Month();

		cacheController = new CacheController(host);

		// Started before any view exists; its onPostExecute later fills the drawer, selects a
		// prechoice and builds the calendar on the main thread.
		new BgLoadTask().execute();
	}

	/**
	 * Turns the rendered heights of the top panel rows into the space left for month rows and for
	 * the week's day area.
	 */
	private void setInitialViewHeight() {
		final float scale = getResources().getDisplayMetrics().density;

		LinearLayout topLay = (LinearLayout) host.findViewById(R.id.book_top);
		int top_top = topLay.getHeight();

		RelativeLayout rl = (RelativeLayout) host.findViewById(R.id.book_buttonLay);
		int top_mid = rl.getHeight();

		LinearLayout topll2 = (LinearLayout) host.findViewById(R.id.book_daysLay);
		int top_bot = topll2.getHeight();

		LinearLayout ll = (LinearLayout) host.findViewById(R.id.book_week_datesLay);
		int diff = ll.getHeight();

		// Example: with density 2, a top area of 1000 px, a button row of 100 px and a day-name
		// row of 60 px, the month gets 1000 - 100 - 60 - 60 = 780 px. The week also subtracts the
		// height of its date row.
		month.topLaySizeMin = top_top - top_mid - top_bot - (int) (30 * scale);
		week.weekTopLaySizeMin = top_top - top_mid - top_bot - diff - (int) (30 * scale);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_book, container, false);
		/*
		 * We would like to correct the layout according to the views rendered by the OS. To be able to do this we need
		 * to make a listener to find andextract the rendered view heights.
		 */
		final LinearLayout measure = (LinearLayout) v.findViewById(R.id.book_top);
		// Heights are only known after the first layout pass, so the listener measures then and
		// removes itself, and later layouts do not overwrite the values.
		measure.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// collect render sizes
				setInitialViewHeight();
				// remove listener
				ViewTreeObserver obs = measure.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists from Jelly Bean on; older platforms only
				// offer the deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});

		return (v);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get and set programs title name.
		SharedPreferences pref = getActivity().getSharedPreferences("PERF", Context.MODE_PRIVATE);
		// Reads the name that preChoiceClick stores under "PERF"/"BOOKING"; before any choice the
		// title ends in an empty name.
		String bookings = pref.getString("BOOKING", "");
		host.setActionBarName(getString(R.string.booking) + " " + bookings);

		// Databases opened here stay open until onDestroy.
		cacheController.openDatabases();

		// Order matters: setupTopPanel binds weekField and the mode buttons, and week and month
		// bind their layouts, before switchWeekMonth uses all of them. navDrawerSetup binds
		// drawerList before setDrawerItems gives it an adapter.
		setupTopPanel();
		week.onStart();
		month.onStart();

		navDrawerSetup();
		setDrawerItems();
		switchWeekMonth();
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop the running load tasks
		month.stopLoadDataTask();
		week.stopLoadDataTask();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		cacheController.closeDatabases();
	}

	/**
	 * ************ Loading logic *****************
	 */

	private void setLoading(boolean load) {
		// Records the flag, sets the activity indicator and enables the navigation buttons only
		// when not loading.
		loading = load;
		try {
			// When the flag turns off, the indicator stays on if a week or month load is still
			// running.
			if (load == false) {
				host.setLoading(isWeekOrMonthTaskRunning());
			} else {
				host.setLoading(load);
			}

			prevBtn.setEnabled(!load);
			nextBtn.setEnabled(!load);
			todayBtn.setEnabled(!load);
			weekBtn.setEnabled(!load);
			monthBtn.setEnabled(!load);
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Changes only the activity indicator; the loading flag and the buttons stay as they are.
	 */
	private void setLoadingSoft() {
		host.setLoading(isWeekOrMonthTaskRunning());
	}

	private boolean isWeekOrMonthTaskRunning() {
		// A task counts until its TaskCollector drops it in onPostExecute, including while it is
		// still pending.
		boolean weekTaskRunning = week.taskCollector.activeThreads() > 0;
		boolean monthTaskRunning = month.taskCollector.activeThreads() > 0;
		return weekTaskRunning || monthTaskRunning;
	}

	/**
	 * ************ Top control panel *****************
	 */
	private void setupTopPanel() {
		// Views are looked up through the activity, so the fragment's layout must already be
		// attached, which holds by onStart.
		prevBtn = (ImageView) host.findViewById(R.id.book_prevBtn);
		prevBtn.setOnClickListener(this);

		nextBtn = (ImageView) host.findViewById(R.id.book_nextBtn);
		nextBtn.setOnClickListener(this);

		todayBtn = (Button) host.findViewById(R.id.book_todayBtn);
		todayBtn.setOnClickListener(this);
		host.setHelveticaNeueThin(todayBtn);

		weekField = (TextView) host.findViewById(R.id.book_weekField);
		host.setHelveticaNeueThin(weekField);

		// week day names
		TextView[] tviews = new TextView[7];
		tviews[0] = (TextView) host.findViewById(R.id.book_mon);
		tviews[1] = (TextView) host.findViewById(R.id.book_tue);
		tviews[2] = (TextView) host.findViewById(R.id.book_wed);
		tviews[3] = (TextView) host.findViewById(R.id.book_thu);
		tviews[4] = (TextView) host.findViewById(R.id.book_fri);
		tviews[5] = (TextView) host.findViewById(R.id.book_sat);
		tviews[6] = (TextView) host.findViewById(R.id.book_sun);

		host.setHelveticaNeueThin(tviews);

		spinnerSetup();
	}

	/**
	 * week or month selection button
	 */
	private void spinnerSetup() {
		weekBtn = (Button) host.findViewById(R.id.book_weekBtn);
		weekBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen mode is stored on the prechoice and saved, so preChoiceClick restores
				// it next time.
				currentMode = Mode.WEEK;
				if (selectedPreChoice != null) {
					selectedPreChoice.viewMode = PreChoice.WEEK_VIEW;
					cacheController.updatePreChoiceInDb(selectedPreChoice);
				}
				switchWeekMonth();
			}
		});

		monthBtn = (Button) host.findViewById(R.id.book_monthBtn);
		monthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMode = Mode.MONTH;
				if (selectedPreChoice != null) {
					selectedPreChoice.viewMode = PreChoice.MONTH_VIEW;
					cacheController.updatePreChoiceInDb(selectedPreChoice);
				}
				switchWeekMonth();
			}
		});
		setBtnNames();
	}

	private void setBtnNames() {
		// Both labels come from showingCal, so this runs after Week or Month has positioned the
		// cursor.
		String[] title = getBtnNames();
		weekBtn.setText(title[0]);
		monthBtn.setText(title[1]);

		// Exactly one button gets the selected style, the one matching currentMode.
		if (currentMode == Mode.WEEK) {
			weekBtn.setTextColor(SVar.white);
			weekBtn.setBackgroundResource(R.drawable.btn_blueborder_selected);
			monthBtn.setTextColor(SVar.blue);
			monthBtn.setBackgroundResource(R.drawable.btn_blueborder_unselected);
		} else {
			weekBtn.setTextColor(SVar.blue);
			weekBtn.setBackgroundResource(R.drawable.btn_blueborder_unselected);
			monthBtn.setTextColor(SVar.white);
			monthBtn.setBackgroundResource(R.drawable.btn_blueborder_selected);
		}
	}

	private String[] getBtnNames() {
		String[] title = new String[2];
		title[0] = host.getString(R.string.week) + " " + showingCal.get(Calendar.WEEK_OF_YEAR);
		int month = showingCal.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so MONTH 0 becomes 1 and selects the january string;
		// title[0] reads, for example, "week 27".
		month++;
		if (month == 1) {
			title[1] = host.getString(R.string.january);
		} else if (month == 2) {
			title[1] = host.getString(R.string.february);
		} else if (month == 3) {
			title[1] = host.getString(R.string.march);
		} else if (month == 4) {
			title[1] = host.getString(R.string.april);
		} else if (month == 5) {
			title[1] = host.getString(R.string.may);
		} else if (month == 6) {
			title[1] = host.getString(R.string.june);
		} else if (month == 7) {
			title[1] = host.getString(R.string.july);
		} else if (month == 8) {
			title[1] = host.getString(R.string.august);
		} else if (month == 9) {
			title[1] = host.getString(R.string.september);
		} else if (month == 10) {
			title[1] = host.getString(R.string.october);
		} else if (month == 11) {
			title[1] = host.getString(R.string.november);
		} else if (month == 12) {
			title[1] = host.getString(R.string.december);
		}
		return title;
	}

	/**
	 * Click on a pass callback from untilty view
	 * 
	 * @param bp
	 *            clicked pass
	 * @param clickedDay
	 *            the day view the pass belongs to
	 */
	@Override
	public void clickedPass(BookPass bp, BookDayOneDayView clickedDay) {
		// Ignored while the booking chain or the initial load holds the loading flag.
		if (bp != null && loading == false) {
			if (currentMode == Mode.WEEK) {
				Log.e(TAG, "offset: " + bp.getBookDay().dayOffset + " index: " + bp.index);
				if (bp.bookable) {
					lastClickedDay = clickedDay;
					new GetMachineGroupTypesTask().execute(bp);
				}
			} else {
				// In month mode a day with exactly one pass books it directly; a day with more
				// passes switches to the week view around that day.
				if (bp.getBookDay().amountOfPasses() == 1) {
					if (bp.bookable) {
						lastClickedDay = clickedDay;
						new GetMachineGroupTypesTask().execute(bp);
					}
				} else {
					switchMonthToWeek((int) bp.getBookDay().dayOffset);
				}

			}
		}
	}

	@Override
	public void switchMonthToWeek(int dayOffset) {
		// The offset counts from systemDate, not from the current cursor, so the cursor is reset
		// first. Offset 10 becomes today plus 10 days, and switchWeek then snaps to that week's
		// Monday.
		currentMode = Mode.WEEK;
		setToSystemDate();
		showingCal.add(Calendar.DAY_OF_YEAR, dayOffset);
		switchWeekMonth();
	}

	/**
	 * ************ Navigation Drawer *****************
	 */
	private void navDrawerSetup() {
		// The drawer opens at start unless exactly one prechoice is available locally.
		drawerLayout = (DrawerLayout) host.findViewById(R.id.book_drawer_layout);
		drawerList = (ListView) host.findViewById(R.id.book_prechoice_drawer);
		openDrawer();
	}

	private void setDrawerItems() {
		if (drawerList != null || drawerLayout != null) {
			// A new adapter is built over the shared preChoices list on every call; it runs from
			// onStart and again after BgLoadTask fills the list.
			PreChoiceAdapter adapter = new PreChoiceAdapter(host, preChoices);
			drawerList.setAdapter(adapter);

			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT); // tell drawer its shadow
		}
	}

	/**
	 * Change preciose on click on prechoice menu drawer.
	 * 
	 * @param choosenChoice
	 *            Selected prechoice from menu.
	 */
	private void preChoiceClick(PreChoice choosenChoice) {
		// Also runs from setLastSelectedPreChoice after BgLoadTask has cleared the loading flag,
		// so the guard lets that first selection through.
		if (!loading) {
			selectedPreChoice = choosenChoice;
			// The name goes into two stores: the SVar preferences for reselection and
			// "PERF"/"BOOKING" for the title.
			saveLastSelectedPreChoice();
			if (selectedPreChoice.viewMode == PreChoice.WEEK_VIEW) {
				currentMode = Mode.WEEK;
			} else {
				currentMode = Mode.MONTH;
			}

			// switchWeekMonth rebuilds the calendar and starts a load for the new prechoice.
			switchWeekMonth();
			drawerLayout.closeDrawer(drawerList);
			
			// Save last selected option.
			SharedPreferences prefs = getActivity().getSharedPreferences("PERF", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("BOOKING", choosenChoice.name);
			editor.commit();
			// Set title.
			host.setActionBarName(getString(R.string.booking) + " " + choosenChoice.name);
		}
	}

	private void saveLastSelectedPreChoice() {
		SharedPreferences pr = host.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pr.edit();
		// Saved by name, so a renamed prechoice no longer matches and falls back to the first
		// entry.
		ed.putString(SVar.PREF_SELECTED_PRECHOICE, selectedPreChoice.name);
		ed.commit();
	}

	private String loadLastSelectedPreChoice() {
		SharedPreferences pr = host.getSharedPreferences(SVar.PREF_SHARED, Context.MODE_PRIVATE);
		String lastPc = pr.getString(SVar.PREF_SELECTED_PRECHOICE, "");
		return lastPc;
	}

	/**
	 * Example: with stored "A" and list [B, A], A is clicked. With "C" or an empty stored value, B
	 * is clicked. With an empty list nothing is clicked and selectedPreChoice stays null.
	 */
	private void setLastSelectedPreChoice() {
		String lastPc = loadLastSelectedPreChoice();
		if (lastPc.length() != 0) {
			boolean found = false;
			for (int k = 0; k < preChoices.size(); k++) {
				// Matching is exact and case sensitive.
				if (lastPc.compareTo(preChoices.get(k).name) == 0) {
					preChoiceClick(preChoices.get(k));
					found = true;
					break;
				}
			}
			if (!found) {
				if (preChoices.size() > 0) {
					preChoiceClick(preChoices.get(0));
				}
			}
		} else {
			if (preChoices.size() > 0) {
				preChoiceClick(preChoices.get(0));
			}
		}
	}

	private class PreChoiceAdapter extends ArrayAdapter<PreChoice> {
		private Context context;
		private ArrayList<PreChoice> items;

		public PreChoiceAdapter(Context context, ArrayList<PreChoice> items) {
			// Resource id 0 is enough, because getView inflates its own row layout.
			super(context, 0, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final PreChoice pChoice = items.get(position);
			if (pChoice != null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A row is inflated anew for every position rather than reusing convertView.
				convertView = vi.inflate(R.layout.navigation_item, null);

				TextView nameText = (TextView) convertView.findViewById(R.id.nav_text);
				host.setHelveticaNeueThin(nameText);

				nameText.setText(pChoice.name);

				ImageView icon = (ImageView) convertView.findViewById(R.id.nav_icon);

				// forward the item click to the fragment
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preChoiceClick(pChoice);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Open or close prechoice drawer
	 */
	public void togglePreChoiceMenu() {
		// isShown serves as the open state of the drawer list.
		if (drawerList.isShown()) {
			drawerLayout.closeDrawer(drawerList);
		} else {
			openDrawer();
		}
	}
	
	private void openDrawer() {
		// A count of zero, or of two or more, opens the drawer; exactly one leaves it closed.
		if (cacheController.getAvailableLocalPreChoices() != 1) {
			drawerLayout.openDrawer(drawerList);
		}
	}

	/**
	 * ************ Start month or week logic *****************
	 */
	private void switchWeekMonth() {
		// Stops the other mode's load tasks, swaps which layout is visible, then rebuilds the
		// chosen mode from the current cursor.
		if (currentMode == Mode.WEEK) {
			weekField.setText("");
			month.stopLoadDataTask();

			week.weekLay.setVisibility(View.VISIBLE);
			month.monthLay.setVisibility(View.GONE);

			week.switchWeek();
		} else {
			weekField.setText("v");
			week.stopLoadDataTask();

			week.weekLay.setVisibility(View.GONE);
			month.monthLay.setVisibility(View.VISIBLE);

			month.switchMonth();
		}
	}

	/**
	 * Get the offset
	 * 
	 * @return offset, where 0 is today, - past days and + future days
	 */
	private int getDayOffsetBetweenCalenders() {
		int counter = 0;

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(systemDate.getTime());
		Log.d(TAG, "getDayOffsetBetweenCalenders - systemDate:"+systemDate.getTime()+" showingcal: "+showingCal.getTimeInMillis());
		
		while (now.before(showingCal)) {
			now.add(Calendar.DAY_OF_MONTH, 1);
			counter++;
			Log.i(TAG, "getDayOffsetBetweenCalenders ++ Get new date " + now.getTimeInMillis());
		}
		// Reset before the backward loop; at most one of the two loops advances, and equal dates
		// give 0.
		now.setTimeInMillis(systemDate.getTime());
		while (now.after(showingCal)) {
			Log.i(TAG, "getDayOffsetBetweenCalenders:  check  " + now.getTime() + "  " + showingCal.getTime());
			now.add(Calendar.DAY_OF_MONTH, -1);
			counter--;
			Log.i(TAG, "getDayOffsetBetweenCalenders -- Get new date " + now.getTimeInMillis());
		}
		Log.d(TAG, "getDayOffsetBetweenCalenders: return days between current date. " + counter);
		return counter;
	}

	/**
	 * Tracks the load tasks one view has started. Its methods are synchronized because background
	 * threads poll activeThreads while the main thread adds and removes tasks.
	 */
	private class TaskCollector {
		ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();

		synchronized int activeThreads() {
			int runningThreadCounter = 0;
			// Every task that is not FINISHED counts, including pending ones.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				if (tasks.get(i).getStatus() != AsyncTask.Status.FINISHED) {
					runningThreadCounter++;
				}
			}
			return runningThreadCounter;
		}

		synchronized void removeTask(AsyncTask task) {
			tasks.remove(task);
		}

		synchronized void addTask(AsyncTask task) {
			tasks.add(task);
		}

		/**
		 * Flags every listed task to stop. startLoadData calls this before adding the new task, so
		 * only the new one keeps run set to true.
		 */
		synchronized void stopAlltasks() {
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i) instanceof Month.LoadMonthTask) {
					((Month.LoadMonthTask) (tasks.get(i))).run = false;
				}
				if (tasks.get(i) instanceof Week.LoadWeekTask) {
					((Week.LoadWeekTask) (tasks.get(i))).run = false;
				}
			}
		}

		/**
		 * Left unsynchronized so that sleeping does not hold the lock. The caller counts itself,
		 * so the loop waits while any other tracked task is active, polling every 500 ms, and ends
		 * early once the caller itself has been flagged to stop.
		 */
		void waitUntilOtherThreadsFinish(AsyncTask task) {
			while (activeThreads() > 1) {
				boolean stillRunning = true;
				if (task instanceof Week.LoadWeekTask) {
					stillRunning = ((Week.LoadWeekTask) task).run;
				}
				if (task instanceof Month.LoadMonthTask) {
					stillRunning = ((Month.LoadMonthTask) task).run;
				}
				if (!stillRunning) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class Month {
		private LinearLayout monthLay;
		/**
		 * One row per calendar week and one column per weekday from Monday to Sunday; cells for
		 * days outside the month stay null.
		 */
		private DayInMonth[][] daysInMonth;
		private int[] weekNr;

		/**
		 * Set by setInitialViewHeight and shared among the month rows in createMonthUi.
		 */
		private int topLaySizeMin = 0;

		private TaskCollector taskCollector;

		private void onStart() {
			// Each start makes a fresh TaskCollector whose list begins empty.
			taskCollector = new TaskCollector();
			setupMonth();
		}

		private void setupMonth() {
			monthLay = (LinearLayout) host.findViewById(R.id.book_monthLay);
		}

		private void switchMonth() {
			// Order matters: snap to the 1st, count rows (weeksInMonth returns the cursor to the
			// 1st), fill cells (which leaves the cursor on the next month's 1st), build the UI,
			// then move back inside the month.
			setDateToFirstOfMonth();

			// For example, 31 for July or 28 for February in a common year.
			int dayAmountInMonth = showingCal.getActualMaximum(Calendar.DAY_OF_MONTH);

			int weeksInMonth = weeksInMonth();
			daysInMonth = new DayInMonth[weeksInMonth][7];

			weekNr = new int[weeksInMonth];

			createDaysInMonthArray(dayAmountInMonth);

			createMonthUi();

			setDateToClosestWeek();
			setBtnNames();

			startLoadDataForCurrenMonth();
		}

		/**
		 * The calendar mode should keep on the selected week of year if it is possible.
		 */
		private void setDateToClosestWeek() {
			// The cursor starts on the next month's 1st, so one day back is the last day of the
			// shown month. Example: July with the last watched Monday at day 190 (9 July in a
			// common year) steps back from day 212 to 190. A Monday in June walks back to the 1st,
			// leaves July, and is moved forward again to 1 July.
			showingCal.add(Calendar.DAY_OF_YEAR, -1);
			int startMonth = showingCal.get(Calendar.MONTH);
			// have to decrement time if season week is not part of month.
			while (lastWatchedWeek_dayOfYear < showingCal.get(Calendar.DAY_OF_YEAR)) {
				showingCal.add(Calendar.DAY_OF_YEAR, -1);
				if (showingCal.get(Calendar.MONTH) != startMonth) {
					showingCal.add(Calendar.DAY_OF_YEAR, 1);
					break;
				}
			}
		}

		private void setDateToFirstOfMonth() {
			// Example: on day 17 the cursor moves back 16 days to the 1st.
			int dayInMonth = showingCal.get(Calendar.DAY_OF_MONTH);
			showingCal.add(Calendar.DAY_OF_YEAR, -(dayInMonth - 1));
		}

		/**
		 * Holds a cell's day of the month, its day view and its offset from systemDate.
		 */
		private class DayInMonth {
			private int day;
			private BookDayOneDayView bdv;
			private int offset;
		}

		private void createDaysInMonthArray(int dayAmountInMonth) {
			// The cursor starts on the 1st. The row counter rises on every Monday, so it starts at
			// -1 when the 1st is itself a Monday and the first day lands in row 0.
			int dayOfWeek = convertCalendarDateToIndex(showingCal.get(Calendar.DAY_OF_WEEK));

			int week = 0;
			if (dayOfWeek == 0) {
				week--;
			}

			weekNr[0] = showingCal.get(Calendar.WEEK_OF_YEAR);
			for (int i = 0; i < dayAmountInMonth; i++) {
				// Example: for a month that starts on a Wednesday, days 1-5 fill row 0 at columns
				// 2-6, and Monday the 6th begins row 1.
				dayOfWeek = convertCalendarDateToIndex(showingCal.get(Calendar.DAY_OF_WEEK));
				if (dayOfWeek == 0) {
					week++;
					weekNr[week] = showingCal.get(Calendar.WEEK_OF_YEAR);
				}
				DayInMonth day = new DayInMonth();
				day.day = showingCal.get(Calendar.DAY_OF_MONTH);
				// Each cell runs the day-by-day offset count afresh.
				day.offset = getDayOffsetBetweenCalenders();

				day.bdv = new BookDayOneDayView(host);
				day.bdv.setDayOffset(day.offset);
				day.bdv.setMode(Mode.MONTH);
				day.bdv.setClickablePassInterface(BookFragment.this);

				daysInMonth[week][dayOfWeek] = day;

				showingCal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		private void createMonthUi() {
			LayoutInflater vi = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			monthLay.removeAllViews();

			// Each row gets an equal share of topLaySizeMin minus 6 px, matching the 3 px top and
			// bottom margins; 780 px over 5 rows gives 150 px rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					topLaySizeMin / weekNr.length - 6);
			params.setMargins(0, 3, 0, 3);
			LinearLayout.LayoutParams midParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					topLaySizeMin / weekNr.length - 6, 1);
			for (int w = 0; w < daysInMonth.length; w++) {
				LinearLayout ll = new LinearLayout(host);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				// Column 0 holds the week number, and columns 1-7 map to daysInMonth[w][d - 1].
				for (int d = 0; d < 8; d++) {
					if (d == 0) {
						// week nummer
						RelativeLayout rl = (RelativeLayout) vi.inflate(R.layout.book_month_single_weeknr, null);
						TextView dateTV = (TextView) rl.findViewById(R.id.book_month_single_weekNr);
						dateTV.setText(weekNr[w] + "");
						dateTV.setGravity(Gravity.CENTER);
						host.setHelveticaNeueThin(dateTV);
						ll.addView(rl, midParams);
					} else {
						DayInMonth md = daysInMonth[w][d - 1];
						// A null cell, a day outside the month, gets an empty placeholder layout.
						if (md == null) {
							RelativeLayout rl = (RelativeLayout) vi.inflate(R.layout.book_month_single_null, null);
							ll.addView(rl, midParams);
						} else {
							RelativeLayout rl = (RelativeLayout) vi.inflate(R.layout.book_month_single_day, null);
							TextView dateTV = (TextView) rl.findViewById(R.id.book_month_single_date);
							dateTV.setText(md.day + "");
							host.setHelveticaNeueThin(dateTV);

							// Offset 0 is today and gets the circle background.
							if (md.bdv.getDayOffset() == 0) {
								rl.findViewById(R.id.book_month_single_dateBg).setBackgroundResource(
										R.drawable.circle_today);
								dateTV.setTextColor(SVar.white);
							}

							LinearLayout bdv = (LinearLayout) rl.findViewById(R.id.book_month_single_addBd);
							bdv.addView(md.bdv);

							ll.addView(rl, midParams);
						}
					}
				}
				monthLay.addView(ll, params);
			}
		}

		/**
		 * Counts the calendar rows by walking every day of the month. It starts at 1 and adds one
		 * per Monday, and starts at 0 when the 1st is a Monday because the loop counts that Monday
		 * too. A 31-day month starting on a Wednesday has Mondays on the 6th, 13th, 20th and 27th,
		 * which makes 5 rows.
		 */
		private int weeksInMonth() {
			int dayAmountInMonth = showingCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int dayOfWeek = convertCalendarDateToIndex(showingCal.get(Calendar.DAY_OF_WEEK));

			int week = 1;
			if (dayOfWeek == 0) {
				week--;
			}

			for (int i = 0; i < dayAmountInMonth; i++) {
				dayOfWeek = convertCalendarDateToIndex(showingCal.get(Calendar.DAY_OF_WEEK));
				if (dayOfWeek == 0) {
					week++;
				}
				showingCal.add(Calendar.DAY_OF_YEAR, 1);
			}
			// The loop ends on the next month's 1st; one day back lands inside the month before
			// snapping to the 1st again.
			showingCal.add(Calendar.DAY_OF_YEAR, -1);
			setDateToFirstOfMonth();

			return week;
		}

		/**
		 * Starts a task that loads the pass data for the shown month.
		 */
		private void startLoadDataForCurrenMonth() {
			// Stopping before adding keeps run true on the new task only.
			stopLoadDataTask();

			LoadMonthTask loadPassData = new LoadMonthTask();
			taskCollector.addTask(loadPassData);
			loadPassData.execute();
		}

		private void stopLoadDataTask() {
			taskCollector.stopAlltasks();
		}

		private class LoadMonthTask extends AsyncTask<Void, Void, Void> {
			/**
			 * Set false from the main thread by stopAlltasks and checked on the background thread
			 * between steps.
			 */
			private boolean run = true;
			private Exception e;

			@Override
			protected void onPreExecute() {
				setLoadingSoft();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Waits until older load tasks of this view have finished or this task has
					// been stopped.
					taskCollector.waitUntilOtherThreadsFinish(this);
					if (run) {
						// Cells are cleared before fetching, so the previous data does not stay
						// visible; postInvalidate is needed off the main thread.
						for (int w = 0; w < daysInMonth.length; w++) {
							for (int d = 0; d < daysInMonth[w].length; d++) {
								DayInMonth day = daysInMonth[w][d];
								if (day != null) {
									day.bdv.setBookDay(null);
									day.bdv.postInvalidate();
								}
							}
						}
					}
					if (run) {
						if (selectedPreChoice != null) {
							try {
								getCalendarNewWay();
							} catch (GatheredException e1) {
								e = e1;
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (run) // a stopped task's failure is no error of the page shown
						this.e = e;
				}
				return null;
			}

			/**
			 * For each row, finds the first and last non-null columns (100 and -1 are the starting
			 * values) and asks the cache for the days between their offsets. The result is matched
			 * to columns from startDay on: for a month starting Wednesday, startDay 2 and endDay
			 * 6, and dayList[0] goes to column 2.
			 */
			private void getCalendarNewWay() throws GatheredException {
				for (int weekI = 0; weekI < daysInMonth.length; weekI++) {
					if (run == false) {
						break;
					}
					int startDay = 100;
					int endDay = -1;
					for (int i = 0; i < daysInMonth[weekI].length; i++) {
						if (daysInMonth[weekI][i] != null) {
							startDay = Math.min(startDay, i);
							endDay = Math.max(endDay, i);
						}
					}

					Log.d(TAG, " getCalendarNewWay- startDateOffset:"+daysInMonth[weekI][startDay].bdv.getDayOffset()+" endDateOffset"+daysInMonth[weekI][endDay].bdv.getDayOffset());
					ArrayList<BookDay> dayList = cacheController.getCalendarDates(selectedPreChoice,
							daysInMonth[weekI][startDay].bdv.getDayOffset(), daysInMonth[weekI][endDay].bdv.getDayOffset());

					// Results fetched after a stop are not written.
					if (run) {
						for (int i = startDay; i <= endDay; i++) {
							try {
								daysInMonth[weekI][i].bdv.setBookDay(dayList.get(i - startDay));
								daysInMonth[weekI][i].bdv.postInvalidate();
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				// Removed first so that setLoadingSoft no longer counts it; AsyncTask marks a task
				// FINISHED only after onPostExecute returns.
				taskCollector.removeTask(this);

				setLoadingSoft();

				if (e != null) {
					Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
					currentDialog = host.showDialogMessage(bundle);
				}
			}
		}

		private int convertCalendarDateToIndex(int cday) {
			cday -= 2; // minus 1 day as the first day should be Monday and not Sunday. Then minus one as the index is
						// adjusted to 0.
			if (cday == -1) {
				cday = 6;
			}
			return cday;
		}
	}

	private class Week {
		private int daysInWeek = 7;
		private SimpleDateFormat formatter;
		private TextView[] weekDay;
		/**
		 * Inside Week, month names this TextView, not the fragment's Month instance.
		 */
		private TextView month;
		private LinearLayout weekLay;
		private TaskCollector taskCollector;

		private int weekTopLaySizeMin = 0;
		private RelativeLayout weekTopLay;
		private BookDayOneDayView[] weekBdView;
		/**
		 * Collects the week's days to derive the start and end times that all seven columns share.
		 */
		private BookDayMultiple bookDayWeek;

		private BookDayTimeTable dayTimeTable;
		private BookDayTimeLine dayTimeLine;

		/**
		 * Ensures overrideClickedDown is sent only once per scroll gesture.
		 */
		private boolean scrollViewWeekDbInvalidated = false;

		private void onCreate() {
			Log.i(TAG, "onCreate:");

			taskCollector = new TaskCollector();

			bookDayWeek = new BookDayMultiple();

			weekBdView = new BookDayOneDayView[daysInWeek];
			weekDay = new TextView[daysInWeek];

			// Formats the short month name in the default locale.
			formatter = new SimpleDateFormat("MMM");
		}

		private void onStart() {
			setupWeek();
		}

		private void setupWeek() {
			weekLay = (LinearLayout) host.findViewById(R.id.book_weekLay);
			dayTimeTable = (BookDayTimeTable) host.findViewById(R.id.book_week_timeTable);
			dayTimeLine = (BookDayTimeLine) host.findViewById(R.id.book_week_timeLine);

			setupWeekBd();
			setupWeekDaysText();
			setupScrollOveridingWeekBdView();

			weekTopLay = (RelativeLayout) host.findViewById(R.id.book_week_topDayLay);

			host.setHelveticaNeueThin(weekDay);
			host.setHelveticaNeueThin(month);
		}

		private void setupWeekDaysText() {
			weekDay[0] = (TextView) host.findViewById(R.id.book_mon_date);
			weekDay[1] = (TextView) host.findViewById(R.id.book_tue_date);
			weekDay[2] = (TextView) host.findViewById(R.id.book_wed_date);
			weekDay[3] = (TextView) host.findViewById(R.id.book_thu_date);
			weekDay[4] = (TextView) host.findViewById(R.id.book_fri_date);
			weekDay[5] = (TextView) host.findViewById(R.id.book_sat_date);
			weekDay[6] = (TextView) host.findViewById(R.id.book_sun_date);

			month = (TextView) host.findViewById(R.id.book_monthText);
		}

		private void setupWeekBd() {
			weekBdView[0] = (BookDayOneDayView) host.findViewById(R.id.book_week_monView);
			weekBdView[1] = (BookDayOneDayView) host.findViewById(R.id.book_week_tueView);
			weekBdView[2] = (BookDayOneDayView) host.findViewById(R.id.book_week_wedView);
			weekBdView[3] = (BookDayOneDayView) host.findViewById(R.id.book_week_thuView);
			weekBdView[4] = (BookDayOneDayView) host.findViewById(R.id.book_week_friView);
			weekBdView[5] = (BookDayOneDayView) host.findViewById(R.id.book_week_satView);
			weekBdView[6] = (BookDayOneDayView) host.findViewById(R.id.book_week_sunView);

			for (int i = 0; i < weekBdView.length; i++) {
				weekBdView[i].setClickablePassInterface(BookFragment.this);
			}
		}

		private void setupScrollOveridingWeekBdView() {
			final ScrollView sv = (ScrollView) host.findViewById(R.id.book_week_scroll);

			// Returning false lets the ScrollView keep scrolling. Down records the swipe start,
			// the first move marks the day views through overrideClickedDown, and up resets the
			// mark and checks for a swipe.
			sv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						swipeDown(event.getX(), event.getY());
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// mark the day view to be clickable down but not clickable up. - the Scrollview have overtaken
						// touch event.
						if (scrollViewWeekDbInvalidated == false) {
							for (int i = 0; i < weekBdView.length; i++) {
								weekBdView[i].overrideClickedDown();
								weekBdView[i].invalidate();
							}
							scrollViewWeekDbInvalidated = true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// scroller stopped event. mark clikable down and clickable up bool
						scrollViewWeekDbInvalidated = false;
						swipeUp(event.getX(), event.getY());
					}
					return false;
				}
			});
		}

		private void switchWeek() {
			// weekDay is filled only in onStart, so the view is not built before then.
			if (weekDay[0] != null) {
				// Snaps to this week's Monday; each pass of the loop labels a day, sets its offset
				// and today marker, then advances one day.
				showingCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				Log.d(TAG, "switchWeek - today: " + showingCal.get(Calendar.DAY_OF_WEEK));
				for (int i = 0; i < weekDay.length; i++) {
					weekDay[i].setText(showingCal.get(Calendar.DAY_OF_MONTH) + "");
					int offsetDay = getDayOffsetBetweenCalenders();
					weekBdView[i].setDayOffset(offsetDay);
					Log.d(TAG, "switchWeek :" + offsetDay);
					setTodayIndicator(i, offsetDay);
					showingCal.add(Calendar.DAY_OF_YEAR, 1);
				}
				// After the loop the cursor is on the next Monday; one day back stays inside the
				// week, so the snap returns to the same Monday. The month label therefore follows
				// Monday's month.
				showingCal.add(Calendar.DAY_OF_YEAR, -1);
				showingCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				month.setText(formatter.format(showingCal.getTime()));

				setBtnNames();

				startLoadDataForCurrentWeek();
				// Month.setDateToClosestWeek reads this to stay near this week.
				lastWatchedWeek_dayOfYear = showingCal.get(Calendar.DAY_OF_YEAR);
			}
		}

		private void setTodayIndicator(int i, int offsetDay) {
			// Label views are reused across weeks, so the today style is reset before it is
			// applied to offset 0.
			weekDay[i].setTextColor(SVar.black);
			weekDay[i].setBackgroundDrawable(null);
			if (offsetDay == 0) {
				weekDay[i].setBackgroundResource(R.drawable.blue_rectangle);
				weekDay[i].setTextColor(SVar.white);
			}
		}

		private void startLoadDataForCurrentWeek() {
			stopLoadDataTask();

			LoadWeekTask loadPassData = new LoadWeekTask();
			taskCollector.addTask(loadPassData);
			loadPassData.execute();
		}

		private void stopLoadDataTask() {
			taskCollector.stopAlltasks();
		}

		private class LoadWeekTask extends AsyncTask<Void, Void, Void> {
			private boolean run = true;
			private Exception e;

			@Override
			protected void onPreExecute() {
				setLoadingSoft();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					taskCollector.waitUntilOtherThreadsFinish(this);
					for (int i = 0; i < weekBdView.length; i++) {
						weekBdView[i].setBookDay(null);
						weekBdView[i].postInvalidate();
					}
					if (run) {
						// The aggregate is cleared before it is refilled for the new week.
						bookDayWeek.clear();
						if (selectedPreChoice != null) {
							try {
								if (run) {
									getCalendarNewWay();
									if (run) {
										setStartAndEndTimesWeek();
									}
								}
							} catch (GatheredException e1) {
								e = e1;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (run) // a stopped task's failure is no error of the page shown
						this.e = e;
				}
				return null;
			}

			/**
			 * Requests the range from Monday's offset to Sunday's; list index i fills column i.
			 */
			private void getCalendarNewWay() throws GatheredException {
				ArrayList<BookDay> lst = cacheController.getCalendarDates(selectedPreChoice,
						weekBdView[0].getDayOffset(), weekBdView[6].getDayOffset());

				for (int i = 0; i < lst.size(); i++) {
					bookDayWeek.addDay(lst.get(i));
					weekBdView[i].setBookDay(lst.get(i));
				}
			}

			private void setStartAndEndTimesWeek() {
				// Pads the week's range by 2 percent of its span on each side; a span of 12 hours
				// gives 14.4 minutes before the start and after the end.
				long extraMax = (long) ((bookDayWeek.getEndTime() - bookDayWeek.getStartTime()) * 0.02);

				long weekEarlist = bookDayWeek.getStartTime() - extraMax;
				long weekLatist = bookDayWeek.getEndTime() + extraMax;

				for (int i = 0; i < weekBdView.length; i++) {
					// Only days that received data are given the shared bounds, converted for each
					// day through bookDayWeek.normalizeTimePos.
					if (weekBdView[i].isSet()) {
						weekBdView[i].setStart(bookDayWeek.normalizeTimePos(weekEarlist, weekBdView[i].getBookDay()));
						weekBdView[i].setEnd(bookDayWeek.normalizeTimePos(weekLatist, weekBdView[i].getBookDay()));
						weekBdView[i].postInvalidate();
					}
				}

				// The time table and time line get the same padded range as the day columns, so
				// the labels line up with the bars.
				dayTimeTable.setStart(weekEarlist);
				dayTimeTable.setEnd(weekLatist);
				dayTimeTable.setStartTimes(bookDayWeek.getAllStartTimes());
				dayTimeTable.postInvalidate();

				dayTimeLine.setStart(weekEarlist);
				dayTimeLine.setEnd(weekLatist);
				dayTimeLine.postInvalidate();
			}

			@Override
			protected void onPostExecute(Void result) {
				taskCollector.removeTask(this);

				setLoadingSoft();

				// A stopped task leaves the layout alone. Otherwise the height is the larger of
				// the measured minimum and what each day view needs.
				if (run) {
					int viewHeight = weekTopLaySizeMin;
					for (int i = 0; i < weekBdView.length; i++) {
						viewHeight = Math.max(viewHeight, (int) weekBdView[i].getMinimumHeightBd());
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, viewHeight);
					weekTopLay.setLayoutParams(params);
				}
				if (e != null) {
					Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
					currentDialog = host.showDialogMessage(bundle);
				}
			}
		}
	}

	/**
	 * ************ On clicks *****************
	 */
	@Override
	public void onClick(View button) {
		// Previous and next follow the current mode. Today resets the cursor and rebuilds the
		// current mode without switching layouts.
		if (button == prevBtn) {
			if (currentMode == Mode.WEEK) {
				switchPreviousWeek();
			} else {
				switchPreviousMonth();
			}
		} else if (button == nextBtn) {
			if (currentMode == Mode.WEEK) {
				switchNextWeek();
			} else {
				switchNextMonth();
			}
		} else if (button == todayBtn) {
			setToSystemDate();
			if (currentMode == Mode.WEEK) {
				week.switchWeek();
			} else {
				month.switchMonth();
			}
		}
	}

	private void switchPreviousWeek() {
		// Moves 7 days; switchWeek snaps back to Monday.
		showingCal.add(Calendar.WEEK_OF_YEAR, -1);
		week.switchWeek();
	}

	private void switchPreviousMonth() {
		// Calendar clamps the day, so 31 January becomes 28 February, and switchMonth then snaps
		// to the 1st.
		showingCal.add(Calendar.MONTH, -1);
		month.switchMonth();
	}

	private void switchNextWeek() {
		showingCal.add(Calendar.WEEK_OF_YEAR, 1);
		week.switchWeek();
	}

	private void switchNextMonth() {
		showingCal.add(Calendar.MONTH, 1);
		month.switchMonth();
	}

	/**
	 * Swipe logic for switch in calender
	 */
	@Override
	public void actionDown(float x, float y) {
		// Day views report touches through the interface, so swipes that start on a pass also
		// switch pages.
		swipeDown(x, y);
	}

	@Override
	public void actionUp(float x, float y) {
		swipeUp(x, y);
	}

	/** User has pressed down. Check only for x movement on up movement. */
	private void swipeDown(float x, float y) {
		swipeSwitchDownX = x;
		swipeSwitchDownY = y;
	}

	private void swipeUp(float x, float y) {
		// A swipe needs horizontal travel above SWIPE_MIN_X and vertical travel below SWIPE_MAX_Y.
		// Moving left goes forward, for example down at x 400 and up at x 100; moving right goes
		// back.
		float y_up = Math.abs(y - swipeSwitchDownY);
		float x_up = Math.abs(x - swipeSwitchDownX);
		if (y_up < SVar.SWIPE_MAX_Y && x_up > SVar.SWIPE_MIN_X) {
			if (x < swipeSwitchDownX) {
				if (currentMode == Mode.WEEK) {
					switchNextWeek();
				} else {
					switchNextMonth();
				}
			} else {
				if (currentMode == Mode.WEEK) {
					switchPreviousWeek();
				} else {
					switchPreviousMonth();
				}
			}
		}
	}

	/**
	 * ************ Popups *****************
	 */
	private void showMachineGroupTypeDialog(Bundle bundle) {
		DialogMachineGroupType dialog = new DialogMachineGroupType();
		dialog.setArguments(bundle);
		// Stored so that onDialogItemClick and the button callbacks can dismiss it.
		currentDialog = dialog;
		dialog.show(host.getSupportFragmentManager(), "MachineGroupDialogFragment");
	}

	private void showMachineGroupDialog(Bundle bundle) {
		DialogMachineGroup dialog = new DialogMachineGroup();
		dialog.setArguments(bundle);
		currentDialog = dialog;
		dialog.show(host.getSupportFragmentManager(), "MachineGroupDialogFragment");
	}

	private void showBookConfirmationDialog(Bundle bundle) {
		DialogBookConfirmation dialog = new DialogBookConfirmation();
		dialog.setArguments(bundle);
		currentDialog = dialog;
		dialog.show(host.getSupportFragmentManager(), "DialogBookConfirmationFragment");
	}

	public void onDialogNegativeClick() {
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}

	public void onDialogPositiveClick() {
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}

	/**
	 * on item click callback
	 * 
	 * @param index
	 *            clicked list item index
	 * @param requestCode
	 *            50 for a machine group type choice, 52 for a machine group choice
	 */
	public void onDialogItemClick(int index, int requestCode) {
		// A machine group type index leads to GetMachineGroupsTask, and a machine group index
		// leads to BookPassTask; other codes are ignored.
		switch (requestCode) {
		case DialogMultipleChoice.MODE_MACHINEGROUPTYPE:
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
			new GetMachineGroupsTask().execute(index);
			break;
		case DialogMultipleChoice.MODE_MACHINEGROUP:
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
			new BookPassTask().execute(index);
			break;
		}
	}

	/**
	 * ************ Booking popups *****************
	 */
	private class GetMachineGroupTypesTask extends AsyncTask<BookPass, Void, String[]> {
		private BookPass bp;
		private Exception e;

		@Override
		protected void onPreExecute() {
			// Sets the loading flag and disables navigation, so further taps are ignored until the
			// chain step ends.
			setLoading(true);
		}

		@Override
		protected String[] doInBackground(BookPass... bpIn) {
			bp = bpIn[0];
			// Shared with GetMachineGroupsTask, which builds its header from it.
			selectedBp = bpIn[0];
			try {
				return cacheController.getMachineGroupTypes(bp);
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				// The forced-logout flag is set, and the error message is still shown in
				// onPostExecute.
				BookFragment.this.setForcedLoggOut(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] types) {
			setLoading(false);
			if (e == null) {
				// Zero types shows the no-booking message. A single type skips the dialog and
				// loads groups for index 0. More types open a choice dialog.
				if (types.length == 0) {
					Bundle bundle = DialogMessage.createArguments(host
							.getString(R.string.errNoBookingOnThisPassPossible), "");
					currentDialog = host.showDialogMessage(bundle);
				} else if (types.length == 1) {
					new GetMachineGroupsTask().execute(0);
				} else {
					Bundle bundle = DialogMachineGroupType.createArguments(types,
							getString(R.string.choice_machinegrouptype) + System.getProperty("line.separator")
									+ createHeaderFromBookPass(bp));
					showMachineGroupTypeDialog(bundle);
				}
			} else {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				currentDialog = host.showDialogMessage(bundle);
			}
		}
	}

	private class GetMachineGroupsTask extends AsyncTask<Integer, Void, MachineGroupList> {
		private Exception e;

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected MachineGroupList doInBackground(Integer... index) {
			try {
				MachineGroupList mgl = cacheController.getMachineGroups(index[0]);
				// Kept for BookPassTask's remaining-bookings line.
				lastMachineGroupList = mgl;
				return mgl;
			} catch (GatheredException e1) {
				e = e1;
			} catch (NotLoggedInException e1) {
				e = e1;
				BookFragment.this.setForcedLoggOut(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(MachineGroupList mgl) {
			setLoading(false);
			if (e == null) {
				// Both counters must be nonzero, or the no-more-bookings message is shown; an
				// empty group list shows the no-booking message.
				if (mgl.bookingsLeft != 0 && mgl.bookingTotalLeft != 0) {
					if (mgl.machineGroupList.size() > 0) {
						String header = getString(R.string.choice_machinegroup) + System.getProperty("line.separator")
								+ createHeaderFromBookPass(selectedBp);
						Bundle bundle = DialogMachineGroup.createArguments(mgl, header);
						showMachineGroupDialog(bundle);
					} else {
						Bundle bundle = DialogMessage.createArguments(host
								.getString(R.string.errNoBookingOnThisPassPossible), "");
						currentDialog = host.showDialogMessage(bundle);
					}
				} else {
					Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errNoMoreBookings), "");
					currentDialog = host.showDialogMessage(bundle);
				}
			} else {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				currentDialog = host.showDialogMessage(bundle);
			}
		}
	}

	private class BookPassTask extends AsyncTask<Integer, Void, BookedPass> {
		private Exception e;

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected BookedPass doInBackground(Integer... index) {
			try {
				BookedPass bookedPass = cacheController.bookPass(index[0]);
				// After a successful booking the cached bookings are invalidated, the clicked day
				// is refetched and the user's bookings are synced in two further tasks.
				cacheController.invalidateLocalBookings(panelList);
				new UpdateSingleDayTask().execute(lastClickedDay);
				new BgSyncMyBookings().execute();
				return bookedPass;
			} catch (GatheredException e1) {
				e = e1;
			} catch (NotLoggedInException e1) {
				e = e1;
				BookFragment.this.setForcedLoggOut(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(BookedPass book) {
			setLoading(false);
			if (e == null) {
				StringBuilder sb = new StringBuilder();
				// The remaining-bookings line is left out when bookingsLeft equals 9999. Otherwise
				// it shows bookingTotalLeft minus the booking just made, so 3 becomes "2 " in
				// place of "%%".
				if (lastMachineGroupList.bookingsLeft != 9999) {
					sb.append(getString(R.string.bookingsleft).replace("%%",
							(lastMachineGroupList.bookingTotalLeft - 1) + " "));
				}
				Bundle bundle = DialogBookConfirmation.createArguments(getString(R.string.bookingSuccess),
						createMessageFromBookedPass(book), sb.toString());
				showBookConfirmationDialog(bundle);
			} else {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(bundle);
			}
		}
	}

	private class BgSyncMyBookings extends AsyncTask<Void, Void, Void> {
		Exception e;

		@Override
		protected Void doInBackground(Void... p) {
			try {
				// Only NotLoggedInException is reported; a GatheredException ends the sync without
				// a message.
				cacheController.getMyBookings(panelList, true);
			} catch (NotLoggedInException e1) {
				e = e1;
				setForcedLoggOut(true);
			} catch (GatheredException e1) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			setLoading(false);
			if (e != null) {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				currentDialog = host.showDialogMessage(bundle);
			}
		}

	}

	private class UpdateSingleDayTask extends AsyncTask<BookDayOneDayView, Void, Void> {
		private Exception e;

		@Override
		protected Void doInBackground(BookDayOneDayView... bdv) {
			Log.d("UpdateSingleDayTask", "updating a single day");
			try {
				// The week is recorded before the fetch, and the view is only updated if the shown
				// week is still the same afterwards.
				int weekOfYear = showingCal.get(Calendar.WEEK_OF_YEAR);
				BookDay bookDay = cacheController.getSingleBookDayAndOverwriteDb(selectedPreChoice, bdv[0].getDayOffset());
				if (weekOfYear == showingCal.get(Calendar.WEEK_OF_YEAR)) {
					bdv[0].setBookDay(bookDay);
					bdv[0].postInvalidate();
				}
			} catch (GatheredException e1) {
				e = e1;
			} catch (Exception e1) {
				e = e1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// isAdded avoids showing a dialog once the fragment has left its activity.
			if (e != null && isAdded()) {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				currentDialog = host.showDialogMessage(bundle);
			}
		}
	}

	/**
	 * Format date and time as a header: a line break, then 'Monday 8 July 2013', a line break and '14:45-16:09'.
	 */
	private String createHeaderFromBookPass(BookPass bp) {
		// Weekday and month names come from TimeHandling using Date's local-time fields, where
		// getDay is 0 for Sunday and getMonth starts at 0. The year and times are formatted in the
		// default time zone.
		Date startT = new Date(bp.start);
		Date endT = new Date(bp.end);

		SimpleDateFormat sdfY = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm");
		return System.getProperty("line.separator") + TimeHandling.getWeekday(startT.getDay(), host) + " "
				+ startT.getDate() + " " + TimeHandling.getMonth(startT.getMonth(), host)
				+ " " + sdfY.format(startT) + System.getProperty("line.separator") + sdfT.format(startT) + "-"
				+ sdfT.format(endT);
	}

	/** Format date. To make it look like 'Monday 8 July 2013', a line break, '14:45 - 16:09' and the pass name. */
	private String createMessageFromBookedPass(BookedPass bp) {
		// Same date fields as the header, but without the leading line break and with the pass
		// name plus a trailing line break.
		Date startT = new Date(bp.start);
		Date endT = new Date(bp.end);

		SimpleDateFormat sdfY = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm");
		return TimeHandling.getWeekday(startT.getDay(), host) + " " + startT.getDate() + " "
				+ TimeHandling.getMonth(startT.getMonth(), host) + " " + sdfY.format(startT)
				+ System.getProperty("line.separator") + sdfT.format(startT) + " - " + sdfT.format(endT)
				+ System.getProperty("line.separator") + bp.name + System.getProperty("line.separator");
	}

	/**
	 * ********** Background businnes logic ************
	 */

	private class BgLoadTask extends AsyncTask<Void, Void, Void> {
		Exception e;

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected Void doInBackground(Void... p) {
			try {
				panelList = cacheController.getPanels();
				cacheController.loadPreChoices(panelList);
				// From here on "today" follows the server clock rather than the device's.
				systemDate = new Date(cacheController.getSystemTime());
			} catch (GatheredException e1) {
				e = e1;
			} catch (NotLoggedInException e2) {
				e = e2;
				setForcedLoggOut(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Order matters: the list fills, the drawer adapter refreshes and the date resets
			// before setLoading(false). The loading flag must be clear before
			// setLastSelectedPreChoice, because preChoiceClick ignores clicks while loading.
			for (int i = 0; i < panelList.size(); i++) {
				for (int j = 0; j < panelList.get(i).getPreChoices().size(); j++) {
					preChoices.add(panelList.get(i).getPreChoices().get(j));
				}
			}
			setDrawerItems();
			setToSystemDate();
			truncateCalendars();
			setLoading(false);
			setLastSelectedPreChoice();
			if (drawerLayout != null){
				openDrawer();
			}	
				
			if (e == null) {
				// Rebuilds the calendar again even after preChoiceClick has already done so.
				switchWeekMonth();
			} else {
				Bundle bundle = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				currentDialog = host.showDialogMessage(bundle);
			}
		}
	}

	/**
	 * Moves the cursor to systemDate at midnight and writes the truncated time back, so both sit
	 * at 00:00 as the offset count needs; 14:30 becomes 00:00 of the same day.
	 */
	private void setToSystemDate() {
		showingCal.setTime(systemDate);
		truncateCalendars();
		systemDate = showingCal.getTime();
	}

	private void truncateCalendars() {
		showingCal.set(Calendar.HOUR_OF_DAY, 0);
		showingCal.set(Calendar.MINUTE, 0);
		showingCal.set(Calendar.SECOND, 0);
		showingCal.set(Calendar.MILLISECOND, 0);
	}

	public boolean getForcedLoggOut() {
		return forcedLogOut;
	}

	/**
	 * The Boolean argument is unboxed into the primitive field.
	 */
	public void setForcedLoggOut(Boolean forcedLoggOut) {
		this.forcedLogOut = forcedLoggOut;
	}
}
