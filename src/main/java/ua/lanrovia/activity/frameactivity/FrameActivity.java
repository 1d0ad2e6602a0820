/*
 * Hosts five content fragments (schedule, students, materials, plans, payments) in one container.
 * It routes toolbar, search, bottom-bar and drawer actions to whichever fragment fragmentsState
 * names. The schedule fragment is added once and stays in the container; the other fragments are
 * added on top of it and removed when another is chosen, and a blocker view on the schedule is
 * shown or hidden to match. Each switch resets the title and rebuilds the options menu, whose
 * items depend on fragmentsState and on delete-selection mode. Child activities are started for
 * results under the request codes declared here, and onActivityResult passes their outcomes back
 * to the fragments after the billing helper has seen each result.
 */
package ua.lanrovia.activity.frameactivity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.florent37.tutoshowcase.TutoShowcase;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.bendik.simplerangeview.SimpleRangeView;

import org.jetbrains.annotations.NotNull;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.activity.TextToScheduleParserActivity;
import ua.lanrovia.activity.introactivity.IntroActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.activity.planviewactivity.PlanViewActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoFragment;
import ua.lanrovia.activity.studentpickeractivity.StudentPickerActivity;
import ua.lanrovia.activity.studentpickeractivity.StudentPickerFragment;
import ua.lanrovia.customListeners.SelectableItemsFragmentListener;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.Billing.BillingHelper;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.Settings;
import ua.lanrovia.utils.TutoShowcaseUtils;

/**
 * Serves as a frame for all primary app's fragments.
 * Contains drawer and bottom navigation bars.
 * Also - search, add, timeline rangeselect, today buttons.
 */

public class FrameActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener,
		ScheduleFragment.ScheduleFragmentListener,
		StudentPickerFragment.StudentPickerFragmentListener,
		MaterialsFragment.MaterialsFragmentListener,
		PlansFragment.PlansFragmentListener, PaymentsFragment.PaymentsFragmentListener, SelectableItemsFragmentListener, BillingHelper.BillingHelperCallback {
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which child activity returned.
	 */
	public static final int REQUEST_CODE_LESSON_INFO_ACTIVITY = 0;
	private static final int REQUEST_CODE_STUDENT_INFO_ACTIVITY = 1;
	private static final int REQUEST_CODE_STUDENT_PICKER_ACTIVITY = 2;
	private static final int REQUEST_CODE_PLAN_VIEW_ACTIVITY = 3;
	private static final int REQUEST_CODE_PARSE_SCHEDULE_ACTIVITY = 5;
	/**
	 * Matched in onRequestPermissionsResult, where a first result that is not granted finishes the
	 * activity.
	 */
	private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 8;
	/**
	 * Delays in milliseconds for Handler.postDelayed: one second before the search tutorial, plus
	 * a slow and a fast tutorial delay, the fast one used when a tutorial follows a dismissed
	 * showcase.
	 */
	private static final int ONE_SECOND_DELAY = 1000;
	private static final int DISPLAY_TUTORIAL_DEFAULT_DELAY = 2000;
	private static final int DISPLAY_TUTORIAL_FAST_DELAY = 300;
	private static final boolean SHOW_SHOWCASE_TUTORIALS = false;
	/**
	 * The focused fragment; search, add, delete and menu building all switch on it. showFragment
	 * sets it before any transaction runs, so it can lead currentShownFragment while a
	 * drawer-deferred swap is pending.
	 */
	private FragmentsState fragmentsState;
	private MaterialSearchView searchView;
	private Toolbar toolbar;
	private StudentPickerFragment studentPickerFragment;
	private MaterialsFragment materialsFragment;
	private PlansFragment plansFragment;
	private ScheduleFragment scheduleFragment;
	private PaymentsFragment paymentsFragment;
	/**
	 * True while a fragment reports an active item selection; it makes onCreateOptionsMenu build
	 * the delete menu and makes back leave selection instead of the activity.
	 */
	private boolean isInDeleteSelectionMode = false;
	/**
	 * Kept from the last onCreateOptionsMenu call so the today button can be toggled later; null
	 * until the first menu is built.
	 */
	private Menu menu;
	private Gson gson;
	/**
	 * Created in onCreate on the main thread and used for delayed UI work and retries.
	 */
	private Handler handler;
	private Settings settings;
	private BillingHelper billingHelper;
	private BottomNavigationView bottomNavigationBar;
	/**
	 * When true, the fragment transaction is left to the drawer's onDrawerClosed callback instead
	 * of running inside showFragment.
	 */
	private boolean addFragmentAfterDrawerClose;
	/**
	 * Fragment last committed to the container by showFragment; compared with the requested one so
	 * a repeat request does nothing.
	 */
	private Fragment currentShownFragment;
	
	
	/**
	 * Search is only wired for materials, students and plans; schedule and payments ignore it.
	 */
	private void clearSearchFromFocusedFragment() {
		switch (fragmentsState) {
			case STATE_MATERIALS_FRAGMENT:
				materialsFragment.clearSearch();
				break;
			case STATE_STUDENTS_FRAGMENT:
				studentPickerFragment.clearSearch();
				break;
			case STATE_PLANS_FRAGMENT:
				plansFragment.clearSearch();
				break;
			case STATE_SCHEDULE_FRAGMENT:
			case STATE_PAYMENTS_FRAGMENT:
				break;
		}
	}
	
	private void disableSearchMenuItem(Menu menu) {
		menu.findItem(R.id.action_search).setEnabled(false);
		
		// mutate() gives this drawable its own state so lowering its alpha does not dim other
		// users of the same resource; an alpha of 100 out of 255 shows the icon at about 39
		// percent.
		Drawable drawable = getResources().getDrawable(R.drawable.ic_action_action_search).mutate();
		drawable.setAlpha(100);
		menu.findItem(R.id.action_search).setIcon(drawable);
	}
	
	@Override
	public void disableTodayButton() {
		// Fragments may call this before onCreateOptionsMenu has run, so the method reposts itself
		// every 10 ms until the menu exists. Exceptions from a missing item are printed and
		// ignored.
		if (menu == null) {
			//Menu is not created yet, retrying shortly
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					disableTodayButton();
				}
			}, 10);
		} else {
			try {
				menu.findItem(R.id.action_today).setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void enableTodayButton() {
		// Mirror of disableTodayButton, with the same 10 ms retry while the menu is still null.
		if (menu == null) {
			//Menu is not created yet, retrying shortly
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					enableTodayButton();
				}
			}, 10);
		} else {
			try {
				menu.findItem(R.id.action_today).setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The billing helper sees every result first, and super runs only when billing does not
		// claim it; the switch below runs in both cases.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		switch (requestCode) {
			case REQUEST_CODE_LESSON_INFO_ACTIVITY:
				
				// The schedule fragment receives every lesson-info result, cancels included. Only
				// RESULT_OK also marks the adding-lessons showcase as shown, returns to the day
				// pager, queues the schedule tutorial after two seconds and rebuilds the menu.
				scheduleFragment.onLessonInfoActivityResult(resultCode, data);
				if (resultCode == Activity.RESULT_OK) {
					settings.setShowCaseShown("key_adding_lessons_shown", true);
					scheduleFragment.showDayPager();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_FAST_DELAY);
						}
					}, DISPLAY_TUTORIAL_DEFAULT_DELAY);
					invalidateOptionsMenu();
				}
				break;
			
			case REQUEST_CODE_STUDENT_INFO_ACTIVITY:
				
				// A changed student reloads the student list, the menu (whose search item depends
				// on the student count) and the visible schedule. Otherwise, only a lesson change
				// flagged in the extras refreshes the schedule, keeping its current date.
				if (resultCode == StudentInfoFragment.RESULT_STUDENT_INFO_CHANGED) {
					studentPickerFragment.retrieveDataAndUpdate();
					invalidateOptionsMenu();
					refreshScheduleFragment();
				} else if (data != null && data.getBooleanExtra("key_lesson_changed", false)) {
					scheduleFragment.refreshSavingCurrentDate();
				}
				break;
			
			case REQUEST_CODE_STUDENT_PICKER_ACTIVITY:
				
				if (resultCode == Activity.RESULT_OK) {
					// The picked id defaults to -1 when the extra is missing; result code 481
					// starts the purchase flow instead.
					scheduleFragment.onStudentFromActivityPicked(data.getIntExtra("key_result_picked_student_id", -1));
					invalidateOptionsMenu();
				} else if (resultCode == 481) {
					billingHelper.launchPurchaseFlow();
				}
				break;
			
			case REQUEST_CODE_PLAN_VIEW_ACTIVITY:
				
				// Result code 111 refreshes the plans just like RESULT_PLAN_CHANGED and also
				// starts the purchase flow.
				if (resultCode == PlanViewActivity.RESULT_PLAN_CHANGED) {
					plansFragment.onSomePlanDataChanged();
					invalidateOptionsMenu();
				} else if (resultCode == 111) {
					plansFragment.onSomePlanDataChanged();
					invalidateOptionsMenu();
					billingHelper.launchPurchaseFlow();
				}
				break;
			
			case REQUEST_CODE_PARSE_SCHEDULE_ACTIVITY:
				if (resultCode == Activity.RESULT_OK) {
					//Need to refresh day pager view due to changes
					scheduleFragment.getDayPagerView().refresh();
				}
			case 234:
				// Only the first path in the SELECTED_DOCS list is passed to the materials
				// fragment; an empty list does nothing.
				if (resultCode == Activity.RESULT_OK && data != null) {
					List<String> pickedFiles = new ArrayList<String>();
					pickedFiles.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
					if (pickedFiles.size() > 0) {
						materialsFragment.onFilePicked(pickedFiles.get(0));
					}
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is consumed in priority order: close the search, then leave selection mode, and
		// only then fall back to the default behaviour.
		if (searchView.isSearchOpen()) {
			//If search is open - search simply closes
			searchView.closeSearch();
		} else if (isInDeleteSelectionMode) {
			//Exiting selection mode if we're in it
			switch (fragmentsState) {
				case STATE_MATERIALS_FRAGMENT:
					materialsFragment.exitSelectionMode();
					break;
				case STATE_STUDENTS_FRAGMENT:
					studentPickerFragment.exitSelectionMode();
					break;
				case STATE_PLANS_FRAGMENT:
					plansFragment.exitSelectionMode();
					break;
				case STATE_SCHEDULE_FRAGMENT:
				case STATE_PAYMENTS_FRAGMENT:
					break;
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.AppTheme_NoActionBar);
		
		// The fragments are made anew below, so none is restored from a saved state.
		super.onCreate(null);
		setContentView(R.layout.activity_frame);
		
		// Settings must be loaded before launchIntroActivityIfNeeded reads the tutorial flag.
		settings = LanroViaApplication.getInstance().getSettings();
		billingHelper = new BillingHelper(this, this);
		
		// finish() does not stop onCreate, so the setup below still runs when the intro is
		// launched.
		launchIntroActivityIfNeeded();
		initSearchView();
		initToolbar();
		initDrawerLayout();
		initBottomNavigation();
		// The drawer stays locked closed, so it cannot be swiped open.
		lockDrawer();
		initTutoShowcaseUtils();
		
		// Schedule is the starting state; with currentShownFragment still null, showFragment below
		// adds the schedule fragment to the empty container.
		fragmentsState = FragmentsState.STATE_SCHEDULE_FRAGMENT;
		gson = new Gson();
		handler = new Handler();
		addFragmentAfterDrawerClose = false;
		
		// Recomputes the stored paid values of lessons before any fragment is created to read
		// them.
		LanroViaApplication.getInstance().getDataBaseHelper().updatePaidValuesOfPassedAndFutureLessons();
		
		materialsFragment = MaterialsFragment.newInstance(true, true);
		scheduleFragment = ScheduleFragment.newInstance();
		studentPickerFragment = StudentPickerFragment.newInstance(true);
		plansFragment = PlansFragment.newInstance();
		paymentsFragment = PaymentsFragment.newInstance();

		// Depends on the five fragment fields assigned just above; showFragment reads them.
		showFragment(FragmentsState.STATE_SCHEDULE_FRAGMENT, false);
		
		displayInitialBottomBarTutorial(DISPLAY_TUTORIAL_DEFAULT_DELAY);
		
		// Unless storage access ends up granted, the activity finishes or shows the settings
		// dialog; see requestPermissionForExternalStorage.
		requestPermissionForExternalStorage();
	}
	
	private void initBottomNavigation() {
		bottomNavigationBar = (BottomNavigationView) findViewById(R.id.bottom_navigation_bar);
		bottomNavigationBar.setOnNavigationItemSelectedListener(
				new BottomNavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
						
						// The switch runs 200 ms later. Closing the search first lets
						// onSearchViewClosed clear the query from the fragment that is still
						// focused, before fragmentsState changes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								searchView.closeSearch();
								
								switch (item.getItemId()) {
									case R.id.nav_payments:
										showFragment(FragmentsState.STATE_PAYMENTS_FRAGMENT, false);
										break;
									
									case R.id.nav_schedule:
										showFragment(FragmentsState.STATE_SCHEDULE_FRAGMENT, false);
										break;
									
									case R.id.nav_students:
										showFragment(FragmentsState.STATE_STUDENTS_FRAGMENT, false);
										break;
									
									case R.id.nav_materials:
										showFragment(FragmentsState.STATE_MATERIALS_FRAGMENT, false);
										break;
									
									case R.id.nav_plans:
										showFragment(FragmentsState.STATE_PLANS_FRAGMENT, false);
										break;
								}
							}
						}, 200);
						
						// Returning true lets the bar mark the item as selected at once, before
						// the delayed switch runs.
						return true;
					}
				});
	}
	
	private void initDrawerLayout() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				// Runs only a swap that the drawer deferred, and only for materials and schedule,
				// using replace; the other states leave the container as it is.
				// currentShownFragment is not updated on this path.
				if (addFragmentAfterDrawerClose) {
					switch (fragmentsState) {
						case STATE_MATERIALS_FRAGMENT:
							if (!materialsFragment.isVisible()) {
								getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_root, materialsFragment).commit();
							}
							break;
						case STATE_STUDENTS_FRAGMENT:
							break;
						case STATE_PLANS_FRAGMENT:
							break;
						case STATE_SCHEDULE_FRAGMENT:
							if (!scheduleFragment.isVisible()) {
								getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_root, scheduleFragment).commit();
							}
							break;
						case STATE_PAYMENTS_FRAGMENT:
							break;
					}
				}
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
		};
		
		drawer.addDrawerListener(drawerListener);
	}
	
	/**
	 * Links the toolbar's navigation icon to the drawer and syncs the icon with the drawer's open
	 * or closed state.
	 */
	private void initDrawerToggle() {
		//Getting drawer layout
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		//Creating drawer toggle
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		//Setting drawer listener
		drawer.setDrawerListener(toggle);
		//Synchronising state
		toggle.syncState();
	}
	
	private void initNavigationView() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}
	
	private void initSearchView() {
		searchView = (MaterialSearchView) findViewById(R.id.search_view);
		
		searchView.setHint("");
		searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
			@Override
			public void onSearchViewClosed() {
				// Clearing uses the state that was focused while searching; the bottom bar and
				// blur then return.
				clearSearchFromFocusedFragment();
				bottomNavigationBar.setVisibility(View.VISIBLE);
				findViewById(R.id.frame_activity_blur).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSearchViewShown() {
				// The bar and blur are hidden only if the bar is showing, so they are left as they
				// are otherwise.
				if (bottomNavigationBar.isShown()) {
					bottomNavigationBar.setVisibility(View.GONE);
					findViewById(R.id.frame_activity_blur).setVisibility(View.GONE);
				}
			}
		});
		
		searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Whitespace-only text counts as empty and clears the fragment's filter; returning
				// false then leaves the event to the search view. Example: "  ann " reaches the
				// fragment as "ann".
				if (!newText.trim().isEmpty()) {
					setSearchForFocusedFragment(newText);
					return true;
				} else {
					clearSearchFromFocusedFragment();
					return false;
				}
			}
		});
	}
	
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	private void initTutoShowcaseUtils() {
		// Both showcase callbacks are forwarded to this activity's handlers, which chain tutorials
		// and click through to the highlighted area.
		tutoShocaseUtils = new TutoShowcaseUtils(this, new TutoShowcaseUtils.ShowcaseListener() {
			@Override
			public void onDismissed(String showcaseId) {
				onShowcaseDismissed(showcaseId);
			}
			
			@Override
			public void onShowcaseItemCLick(String showcaseAreaId, TutoShowcase showcase) {
				onShowcaseAreaClick(showcaseAreaId, showcase);
			}
		});
	}
	
	private void launchIntroActivityIfNeeded() {
		// After starting the intro, this activity finishes, so the intro replaces it until the
		// tutorial flag is set.
		if (!settings.isTutorialShown()) {
			Intent intent = new Intent(this, IntroActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	private void launchStudentInfoActivity(Student student) {
		// A null student opens the creation form; otherwise the student is sent as Gson JSON under
		// serialized_student, in view mode.
		String launchMode = "mode_create_new";
		
		Intent intent = new Intent(FrameActivity.this, StudentInfoActivity.class);
		if (student != null) {
			intent.putExtra("serialized_student", gson.toJson(student));
			launchMode = "mode_view";
		}
		intent.putExtra("launch_mode", launchMode);
		startActivityForResult(intent, REQUEST_CODE_STUDENT_INFO_ACTIVITY);
	}
	
	private void lockDrawer() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	
	private void onShowcaseAreaClick(String showcaseAreaId, TutoShowcase showcase) {
		// A click on a highlighted area performs the click on the matching toolbar view. The
		// showcase is then dismissed in every case, unknown ids included.
		switch (showcaseAreaId) {
			case "key_content_searching":
				findViewById(R.id.action_search).performClick();
				break;
			case "key_adding_lessons_shown":
				findViewById(R.id.action_add).performClick();
				break;
			case "key_regulating_timeline_shown":
				findViewById(R.id.action_change_timeline).performClick();
				break;
		}
		showcase.dismiss();
	}
	
	private void onShowcaseDismissed(String showcaseId) {
		//Need to find out what tutorial (id) comes after showcaseId and launch it.
		
		settings.setShowCaseShown(showcaseId, true);
		// Clearing the flag lets displayTutoShowcaseDelayed show the next showcase.
		isShowingTutoShowcase = false;
		
		// Ids map to a fixed order from 0 to 9; an unknown id stays at -1 and starts nothing.
		// Example: dismissing key_bottom_bar_payments gives index 4, which marks
		// key_bottom_bar_elements as shown and moves on to the schedule tutorial.
		int showcaseIdIndex = -1;
		switch (showcaseId) {
			case "key_bottom_bar_schedule":
				showcaseIdIndex = 0;
				break;
			case "key_bottom_bar_students":
				showcaseIdIndex = 1;
				break;
			case "key_bottom_bar_materials":
				showcaseIdIndex = 2;
				break;
			case "key_bottom_bar_plans":
				showcaseIdIndex = 3;
				break;
			case "key_bottom_bar_payments":
				showcaseIdIndex = 4;
				break;
			case "key_daypager_swiping_left_right":
				showcaseIdIndex = 5;
				break;
			case "key_daypager_swiping_down":
				showcaseIdIndex = 6;
				break;
			case "key_adding_lessons_shown":
				showcaseIdIndex = 7;
				break;
			case "key_regulating_timeline_shown":
				showcaseIdIndex = 8;
				break;
			case "key_lesson_dragging":
				showcaseIdIndex = 9;
				break;
		}
		
		switch (showcaseIdIndex) {
			// The first four bottom-bar steps all rerun the bottom-bar tutorial with the fast
			// delay; indexes 5 to 7 start nothing.
			case 0:
				displayInitialBottomBarTutorial(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 1:
				displayInitialBottomBarTutorial(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 2:
				displayInitialBottomBarTutorial(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 3:
				displayInitialBottomBarTutorial(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 4:
				settings.setShowCaseShown("key_bottom_bar_elements", true);
				displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
			case 9:
				displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_FAST_DELAY);
				break;
		}
	}
	
	private void refreshScheduleFragment() {
		// Only a schedule fragment that is on screen is refreshed, and it keeps its current date.
		if (scheduleFragment != null && scheduleFragment.isVisible()) {
			scheduleFragment.refreshSavingCurrentDate();
		}
	}
	
	private void setSearchForFocusedFragment(String query) {
		switch (fragmentsState) {
			case STATE_MATERIALS_FRAGMENT:
				// Queries are trimmed before they reach a fragment.
				materialsFragment.onSearch(query.trim());
				break;
			case STATE_STUDENTS_FRAGMENT:
				studentPickerFragment.onSearch(query.trim());
				break;
			case STATE_PLANS_FRAGMENT:
				plansFragment.onSearch(query.trim());
				break;
			case STATE_SCHEDULE_FRAGMENT:
			case STATE_PAYMENTS_FRAGMENT:
				break;
		}
	}
	
	private void showAppPermissionSettingsAlert() {
		// The dialog cannot be cancelled, so its button is the only way out. The button opens this
		// app's system details page and finishes the activity whether or not that page could be
		// opened.
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_storage_permission)
				.setMessage(R.string.storage_permission_text)
				.setCancelable(false)
				.setPositiveButton(R.string.button_open_app_info_page, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				})
				.create()
				.show();
	}
	
	private void showCurrencyEditAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FrameActivity.this);
		// Declared final so the OK handler can read the edited text from the same inflated view.
		final LinearLayout view = (LinearLayout) View.inflate(FrameActivity.this, R.layout.alert_view_input_currency, null);
		
		EditText currencyEditText = (EditText) view.findViewById(R.id.edit_text_enter_currency);
		// Prefills the current currency name, shows the default name as a hint and places the
		// cursor at the end of the text.
		currencyEditText.setText(LanroViaApplication.getInstance().getCurrencyDisplayName());
		currencyEditText.setHint(LanroViaApplication.getInstance().getDefaultCurrencyDisplayName());
		currencyEditText.setSelection(currencyEditText.getText().toString().length());
		
		AlertDialog alertDialog = builder.setView(view).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText currencyEditText = (EditText) view.findViewById(R.id.edit_text_enter_currency);
				String currencyString = currencyEditText.getText().toString().trim();
				
				// Stores the trimmed text and drops the cached lesson views before the schedule
				// and payments refresh. The menu is rebuilt so the payments currency item shows
				// the new name.
				LanroViaApplication.getInstance().getSettings().setCurrencyString(currencyString);
				LanroViaApplication.getInstance().getLessonViewCache().clearAllLessonViews();
				
				if (scheduleFragment != null) {
					scheduleFragment.refreshSavingCurrentDate();
				}
				paymentsFragment.refresh();
				invalidateOptionsMenu();
			}
		}).setNegativeButton(R.string.button_cancel, null).create();
		
		alertDialog.show();
		
	}
	
	/**
	 * Picks the fragment for the requested state and does nothing if it is already current. Trace:
	 * with schedule shown, choosing students keeps schedule in the container, adds students over
	 * it and shows the blocker; choosing materials next removes students and adds materials;
	 * choosing schedule then removes materials and hides the blocker.
	 */
	private void showFragment(final FragmentsState fragmentsState, boolean waitForDrawerClose) {
		Fragment fragmentToShow = null;
		
		switch (fragmentsState) {
			case STATE_MATERIALS_FRAGMENT:
				fragmentToShow = materialsFragment;
				break;
			case STATE_STUDENTS_FRAGMENT:
				fragmentToShow = studentPickerFragment;
				break;
			case STATE_PLANS_FRAGMENT:
				fragmentToShow = plansFragment;
				break;
			case STATE_SCHEDULE_FRAGMENT:
				fragmentToShow = scheduleFragment;
				// Selecting schedule queues its tutorial even when schedule is already shown,
				// because this runs before the no-op check below.
				if (settings.isShowcaseShown("key_bottom_bar_elements")) {
					displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_DEFAULT_DELAY);
				}
				break;
			case STATE_PAYMENTS_FRAGMENT:
				fragmentToShow = paymentsFragment;
				break;
		}
		
		if (fragmentToShow != null && fragmentToShow != currentShownFragment) {
			// With waitForDrawerClose true, only the state is recorded here and onDrawerClosed
			// performs the transaction; currentShownFragment keeps its old value.
			addFragmentAfterDrawerClose = waitForDrawerClose;
			this.fragmentsState = fragmentsState;
			
			if (!waitForDrawerClose) {
				try {
					if (this.fragmentsState.equals(FragmentsState.STATE_SCHEDULE_FRAGMENT)) {
						// Schedule fragment is never removed, so only the current one goes away
						if (currentShownFragment != null) {
							getSupportFragmentManager().beginTransaction().remove(currentShownFragment).commit();
						} else {
							getSupportFragmentManager().beginTransaction().add(R.id.content_frame_root, fragmentToShow).commit();
						}
					} else {
						// A non-schedule fragment being left is removed first; the schedule
						// fragment stays in place beneath the new one.
						if (!(currentShownFragment instanceof ScheduleFragment)) {
							getSupportFragmentManager().beginTransaction().remove(currentShownFragment).commit();
						}
						getSupportFragmentManager().beginTransaction().add(R.id.content_frame_root, fragmentToShow).commit();
					}
					
					// Updated only after the commits succeed, so a failed transaction keeps the
					// previous value.
					currentShownFragment = fragmentToShow;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The blocker covers the schedule whenever another fragment sits on top of it.
			if (!(currentShownFragment instanceof ScheduleFragment)) {
				scheduleFragment.showBlockerView();
			}else {
				scheduleFragment.hideBlockerView();
			}
			
			switchTitle();
			switchMenu();
		}
	}
	

	
	/**
	 * Settings hold whole hours and the labels append ":00", so 9 shows as "9:00". The range is
	 * saved only on OK, and the schedule is notified only when it is the focused state.
	 */
	private void showTimelineRangeSelectionAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FrameActivity.this);
		View view = View.inflate(FrameActivity.this, R.layout.time_range_input_alert_layout, null);
		final TextView rangeStart = (TextView) view.findViewById(R.id.text_view_range_start);
		final TextView rangeEnd = (TextView) view.findViewById(R.id.text_view_range_end);
		final SimpleRangeView rangeView = (SimpleRangeView) view.findViewById(R.id.fixed_rangeview);
		
		int initialStart = LanroViaApplication.getInstance().getSettings().getDayStartHour();
		int initialEnd = LanroViaApplication.getInstance().getSettings().getDayEndHour();
		
		rangeView.setStart(initialStart);
		rangeView.setEnd(initialEnd);
		rangeStart.setText(initialStart + ":00");
		rangeEnd.setText(initialEnd + ":00");
		
		rangeView.setOnTrackRangeListener(new SimpleRangeView.OnTrackRangeListener() {
			@Override
			public void onStartRangeChanged(@NotNull SimpleRangeView simpleRangeView, int i) {
				rangeStart.setText(i + ":00");
			}
			
			@Override
			public void onEndRangeChanged(@NotNull SimpleRangeView simpleRangeView, int i) {
				rangeEnd.setText(i + ":00");
			}
		});
		
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LanroViaApplication.getInstance().getSettings().setDayStartHour(rangeView.getStart());
				LanroViaApplication.getInstance().getSettings().setDayEndHour(rangeView.getEnd());
				if (fragmentsState ==FragmentsState.STATE_SCHEDULE_FRAGMENT) {
					scheduleFragment.onTimelineRangeChanged();
				}
				
			}
		});
		
		builder.setView(view);
		
		final AlertDialog alertDialog = builder.create();
		// AlertDialog.getButton returns the button only after the dialog is shown, hence the show
		// listener.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				//Sets the positive button text to the accent color
				Button okButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setTextColor(getResources().getColor(R.color.colorAccent));
			}
		});
		alertDialog.show();
	}
	
	
	
	private void switchMenu() {
		// Clearing the toolbar menu and invalidating it makes onCreateOptionsMenu rebuild the menu
		// for the new fragmentsState.
		toolbar.getMenu().clear();
		invalidateOptionsMenu();
	}
	
	private void switchTitle() {
		String title = "";
		switch (fragmentsState) {
			case STATE_MATERIALS_FRAGMENT:
				title = getString(R.string.menu_title_materials);
				break;
			case STATE_STUDENTS_FRAGMENT:
				title = getString(R.string.menu_title_students);
				break;
			case STATE_PLANS_FRAGMENT:
				title = getString(R.string.menu_title_plans);
				break;
			case STATE_SCHEDULE_FRAGMENT:
				title = getString(R.string.menu_title_schedule);
				break;
			case STATE_PAYMENTS_FRAGMENT:
				title = getString(R.string.menu_title_payments);
				break;
		}
		setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu depends on the state: schedule gets its own item set, the three searchable
		// states share search-and-add with search bound to searchView, and payments shows the
		// currency name as an item title.
		this.menu = menu;
		
		if (!isInDeleteSelectionMode) {
			//If not in deletion mode
			switch (fragmentsState) {
				
				case STATE_SCHEDULE_FRAGMENT:
					getMenuInflater().inflate(R.menu.menu_schedule_fragment, menu);
					
					// The upgrade item is hidden for pro users; the billing callbacks invalidate
					// the menu so this is applied again.
					menu.findItem(R.id.action_upgrade).setVisible(!settings.isProVersion());
					
					//Disabling "today" button if today's date is focused
					if (scheduleFragment != null) {
						try {
							// If the focused day's view is not ready, the exception is printed and
							// the today button is left untouched.
							if (DateUtils.isToaday(scheduleFragment.getDayPagerView().getFocusedDayView().getDayViewDate())) {
								disableTodayButton();
							} else {
								enableTodayButton();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				
				case STATE_STUDENTS_FRAGMENT:
					getMenuInflater().inflate(R.menu.menu_search_add, menu);
					MenuItem searchMenuItem = menu.findItem(R.id.action_search);
					searchView.setMenuItem(searchMenuItem);
					// Search is dimmed and disabled while the table behind the fragment has no
					// rows.
					if (LanroViaApplication.getInstance().getDataBaseHelper().getTableElementsCount("students") <= 0) {
						disableSearchMenuItem(menu);
					}
					// The search tutorial is queued one second after the students or materials
					// menu is built; plans has no such step.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayTutorialForSearching(DISPLAY_TUTORIAL_FAST_DELAY);
						}
					}, ONE_SECOND_DELAY);
					break;
				
				case STATE_MATERIALS_FRAGMENT:
					getMenuInflater().inflate(R.menu.menu_search_add, menu);
					searchMenuItem = menu.findItem(R.id.action_search);
					searchView.setMenuItem(searchMenuItem);
					if (LanroViaApplication.getInstance().getDataBaseHelper().getTableElementsCount("materials") <= 0) {
						disableSearchMenuItem(menu);
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							displayTutorialForSearching(DISPLAY_TUTORIAL_FAST_DELAY);
						}
					}, ONE_SECOND_DELAY);
					break;
				
				case STATE_PLANS_FRAGMENT:
					getMenuInflater().inflate(R.menu.menu_search_add, menu);
					searchMenuItem = menu.findItem(R.id.action_search);
					searchView.setMenuItem(searchMenuItem);
					if (LanroViaApplication.getInstance().getDataBaseHelper().getTableElementsCount("lesson_plans") <= 0) {
						disableSearchMenuItem(menu);
					}
					break;
				
				case STATE_PAYMENTS_FRAGMENT:
					getMenuInflater().inflate(R.menu.menu_payments, menu);
					menu.findItem(R.id.action_configure_currency).setTitle(LanroViaApplication.getInstance().getCurrencyDisplayName());
					break;
			}
		} else {
			//If in delete selection mode
			getMenuInflater().inflate(R.menu.menu_delete_selection, menu);
			
			// In selection mode the whole menu is replaced by the delete menu, which forwards
			// delete presses to the focused fragment; schedule and payments have no branch here.
			menu.findItem(R.id.action_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (fragmentsState) {
						case STATE_MATERIALS_FRAGMENT:
							materialsFragment.onDeletingMenuPressed();
							break;
						case STATE_STUDENTS_FRAGMENT:
							studentPickerFragment.onDeletingMenuPressed();
							break;
						case STATE_PLANS_FRAGMENT:
							plansFragment.onDeletingMenuPressed();
							break;
					}
					
					return true;
				}
			});
			
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingHelper.onActivityDestroy();
	}
	
	@Override
	public void onFileExplorerLaunchRequest() {
		// The picker allows a single file of PDF, PNG, JPG or MP3 type, sorted by name.
		FilePickerBuilder.getInstance().setMaxCount(1)
				.setActivityTheme(R.style.AppTheme)
				.addFileSupport("PDF", new String[]{".pdf"},R.drawable.ic_pdf)
				.addFileSupport("Image", new String[]{".png", ".jpg"})
				.addFileSupport("audio", new String[]{".mp3"})
				.sortDocumentsBy(SortingTypes.name)
				.pickFile(this);
		
	}
	
	@Override
	public void onIabPurchaseFinishedSuccess() {
		// Rebuilding the menu hides the upgrade item after a purchase; the students fragment is
		// told only when it is the focused one.
		invalidateOptionsMenu();
		
		if (fragmentsState.equals(FragmentsState.STATE_STUDENTS_FRAGMENT)) {
			Log.d("ua.lanrovia.bill", "Making warning text view disappear");
			studentPickerFragment.onProVersionPurchased();
		}
	}
	
	@Override
	public void onInventoryQuerySuccess() {
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
		// Drawer selections defer the swap to onDrawerClosed, which fires when the drawer is
		// closed below.
		if (item.getItemId() == R.id.nav_schedule) {
			showFragment(FragmentsState.STATE_SCHEDULE_FRAGMENT, true);
		} else if (item.getItemId() == R.id.nav_students) {
			showFragment(FragmentsState.STATE_STUDENTS_FRAGMENT, true);
		} else if (item.getItemId() == R.id.nav_payments) {
			//Payments entry opens nothing from the drawer
		} else if (item.getItemId() == R.id.nav_materials) {
			showFragment(FragmentsState.STATE_MATERIALS_FRAGMENT, true);
		} else if (item.getItemId() == R.id.nav_plans) {
			showFragment(FragmentsState.STATE_PLANS_FRAGMENT, true);
		}
		
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only today is reported as handled here; every other item, even one acted on, is also
		// passed to super, and super's result is returned.
		boolean handled = false;
		
		if (item.getItemId() == R.id.action_today) {
			handled = true;
			scheduleFragment.onTodayInToolbarPressed();
		} else if (item.getItemId() == R.id.action_search) {
			bottomNavigationBar.setVisibility(View.GONE);
			findViewById(R.id.frame_activity_blur).setVisibility(View.GONE);
		} else if (item.getItemId() == R.id.action_add) {
			switch (fragmentsState) {
				case STATE_MATERIALS_FRAGMENT:
					materialsFragment.onAddButtonClick();
					break;
				case STATE_STUDENTS_FRAGMENT:
					// Users without pro may add students until two exist: with 1 student the form
					// opens, with 2 the purchase flow starts instead.
					if (!settings.isProVersion() && LanroViaApplication.getInstance().getDataBaseHelper().getStudents("", null, null, null).size() >= 2) {
						//If user has 2 or more students and has no pro version
						billingHelper.launchPurchaseFlow();
					} else {
						launchStudentInfoActivity(null);
					}
					break;
				case STATE_SCHEDULE_FRAGMENT:
					Intent intent = new Intent(FrameActivity.this, LessonInfoActivity.class);
					intent.putExtra("key_lesson_info_activity_mode", "mode_create_new");
					// The new lesson starts on the day focused in the schedule, passed as a
					// yyyy-MM-dd string.
					intent.putExtra("key_launched_from_date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(scheduleFragment.getCurrentFocusedDate()));
					startLessonInfoActivity(intent);
					break;
				case STATE_PLANS_FRAGMENT:
					intent = new Intent(FrameActivity.this, PlanViewActivity.class);
					// The add action passes -1 as the plan id, while onPlanInPickerClicked passes
					// the clicked plan's id.
					intent.putExtra("plan_id_to_show", -1);
					startActivityForResult(intent, REQUEST_CODE_PLAN_VIEW_ACTIVITY);
					break;
				case STATE_PAYMENTS_FRAGMENT:
					break;
			}
		} else if (item.getItemId() == R.id.action_change_timeline) {
			showTimelineRangeSelectionAlert();
		} else if (item.getItemId() == R.id.action_configure_currency) {
			showCurrencyEditAlert();
		} else if (item.getItemId() == R.id.action_upgrade) {
			billingHelper.launchPurchaseFlow();
		} else if (item.getItemId() == R.id.action_parse_schedule_text) {
			startActivityForResult(new Intent(this, TextToScheduleParserActivity.class), REQUEST_CODE_PARSE_SCHEDULE_ACTIVITY);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onPlanInPickerClicked(int planId) {
		Intent intent = new Intent(this, PlanViewActivity.class);
		intent.putExtra("plan_id_to_show", planId);
		startActivityForResult(intent, REQUEST_CODE_PLAN_VIEW_ACTIVITY);
	}
	
	@Override
	public void onPurchaseFlowLaunchRequest() {
		billingHelper.launchPurchaseFlow();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case READ_STORAGE_PERMISSION_REQUEST_CODE:
				// Only the first result is read; anything other than granted finishes the
				// activity.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					finish();
				}
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On return to this activity, selects the bottom-bar tab that matches the focused
		// fragment; showFragment ignores a request for the fragment already shown.
		if (fragmentsState != null) {
			switch (fragmentsState) {
				case STATE_MATERIALS_FRAGMENT:
					bottomNavigationBar.setSelectedItemId(R.id.nav_materials);
					break;
				case STATE_STUDENTS_FRAGMENT:
					bottomNavigationBar.setSelectedItemId(R.id.nav_students);
					break;
				case STATE_PLANS_FRAGMENT:
					bottomNavigationBar.setSelectedItemId(R.id.nav_plans);
					break;
				case STATE_SCHEDULE_FRAGMENT:
					bottomNavigationBar.setSelectedItemId(R.id.nav_schedule);
					break;
				case STATE_PAYMENTS_FRAGMENT:
					bottomNavigationBar.setSelectedItemId(R.id.nav_payments);
					break;
			}
		}
	}
	
	@Override
	public void onSelectionActivated() {
		// The menu is rebuilt so the delete menu replaces the normal one.
		isInDeleteSelectionMode = true;
		invalidateOptionsMenu();
	}
	
	@Override
	public void onSelectionDeactivated() {
		isInDeleteSelectionMode = false;
		invalidateOptionsMenu();
	}
	
	@Override
	public void onShowTutorialRequest() {
		displayTutorialForScheduleFragment(DISPLAY_TUTORIAL_DEFAULT_DELAY);
	}
	
	@Override
	public void onStudentDeleted() {
		refreshScheduleFragment();
	}
	
	@Override
	public void onStudentPicked(Student student) {
		launchStudentInfoActivity(student);
	}

	public void requestPermissionForExternalStorage() {
		// If every permission is granted, a data backup runs if needed. A permanent denial shows
		// the settings dialog, and any other denial finishes the activity. The rationale step
		// continues the request without an explanation.
		Dexter.withActivity(this)
				.withPermissions(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				)
				.withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						// Check if all permissions are granted
						if (report.areAllPermissionsGranted()) {
							LanroViaApplication.getInstance().backupDataIfNeeded();
						} else if (report.isAnyPermissionPermanentlyDenied()) {
							// User denied permission permanently, show dialog with
							// redirection to app's application info page
							showAppPermissionSettingsAlert();
						} else {
							finish();
						}
					}
					
					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						token.continuePermissionRequest();
					}
				})
				.check();
	}
	
	@Override
	public void startLessonInfoActivity(Intent startLessonInfoActivityIntent) {
		// Uses the lesson-info request code so onActivityResult routes the result to the schedule
		// fragment.
		startActivityForResult(startLessonInfoActivityIntent, REQUEST_CODE_LESSON_INFO_ACTIVITY);
	}
	
	
	@Override
	public void startStudentPickerActivity() {
		Intent intent = new Intent(this, StudentPickerActivity.class);
		// Passes result mode 1 to the picker; the picked id comes back under
		// key_result_picked_student_id.
		intent.putExtra("key_result_mode", 1);
		startActivityForResult(intent, REQUEST_CODE_STUDENT_PICKER_ACTIVITY);
	}
	
	
	private void displayInitialBottomBarTutorial(int delay) {
	}

	
	private void displayTutorialForScheduleFragment(int delay) {
	}
	
	
	private void displayTutorialForSearching(int delay) {
	}
	
	
	private void displayTutoShowcaseDelayed(final TutoShowcase tutoShowcase, int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The flag keeps a second showcase from appearing over one still on screen;
				// onShowcaseDismissed clears it.
				if (tutoShowcase != null && !isShowingTutoShowcase) {
					tutoShowcase.show();
					isShowingTutoShowcase = true;
				}
			}
		}, delay);
	}
	
	
	private View getBottomNavigationTabAt(int pos) {
		View view;
		
		if (pos <= 5 && bottomNavigationBar != null) {
			view = bottomNavigationBar.getMenu().getItem(0).getActionView();
		} else {
			view = new View(this);
		}
		
		return view;
	}
	
	/**
	 * Built in initTutoShowcaseUtils; its listener forwards dismissals and area clicks to this
	 * activity.
	 */
	private TutoShowcaseUtils tutoShocaseUtils;
	/**
	 * True while a showcase is on screen.
	 */
	private boolean isShowingTutoShowcase;

	/**
	 * One constant per hosted fragment; each switch on fragmentsState in this class handles all
	 * five.
	 */
	private enum FragmentsState {STATE_SCHEDULE_FRAGMENT, STATE_MATERIALS_FRAGMENT, STATE_STUDENTS_FRAGMENT, STATE_PLANS_FRAGMENT, STATE_PAYMENTS_FRAGMENT}
	
}
