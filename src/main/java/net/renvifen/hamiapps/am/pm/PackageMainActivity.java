/*
 * Hosts a two-page pager for package and APK management, and runs a background cache scan and
 * cache clear from the action bar. Choosing menu_get_cache creates a fresh PackageManagerState,
 * registers the activity as its listener and starts CacheGetThread. Each updatingChanged call for
 * that current state posts a runnable to the UI-thread handler, and updateList then shows a
 * spinner, a progress dialog or the result. A non-zero cache total leads to a dialog whose confirm
 * button starts CacheClearThread with another new state, which reports back through the same path.
 * The listener is detached in onPause and reattached in onResume, where updateList shows the state
 * reached meanwhile, while a ShowcaseView tour advances one step per dismissal and stores that
 * step in settings.
 */
package net.renvifen.hamiapps.am.pm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnovia.showcaseview.OnShowcaseEventListener;
import com.jalnovia.showcaseview.ShowcaseView;
import com.jalnovia.showcaseview.targets.ActionItemTarget;
import com.jalnovia.showcaseview.targets.ActionViewTarget;
import com.jalnovia.showcaseview.targets.ViewTarget;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

public class PackageMainActivity extends SherlockFragmentActivity implements PackageManagerListener {
	private static final String TAG = PackageMainActivity.class.getSimpleName();

	/**
	 * Ids for the managed dialogs built in onCreateDialog; the same ids go to showDialog and
	 * removeDialog.
	 */
	private static final int DIALOG_CACHE_SIZE_RUNNING = 2;
	private static final int DIALOG_CACHE_SIZE_WIZARD = 3;
	private static final int DIALOG_NO_ANY_CACHE_WIZARD = 4;
	/**
	 * Pager indexes; they must match the order in SectionsPagerAdapter.getItem.
	 */
	private static final int PACKAGE_MANAGER_POSITION = 0;
	private static final int APK_MANAGER_POSITION = 1;
	
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

    /**
     * The run the activity is following, or null when idle; it is replaced on each new scan or
     * clear, and set to null when a run finishes or its progress dialog is cancelled.
     */
    private PackageManagerState mPackageManagerState;
    
    /**
     * Runs on the handler's thread so that updateList touches views from the UI thread; the null
     * check skips the work if the run was dropped between posting and running.
     */
    private final Runnable mPackageManagerRunnable = new Runnable() {
        public void run() {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "mPackageManagerRunnable.run()");
			}
			if (mPackageManagerState != null) {
	        	updateList();
			}
        }
    };

    /**
     * Created along with the activity, so it is bound to the UI thread's looper; onPause removes
     * any queued runnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Total reported by the last successful scan; the clear run does not reset it, so the
     * clear-success toast reports the size that the scan found.
     */
    private long totalClearCacheSize = 0;

	/**
	 * Only updates from the state the activity currently follows are acted on; calls for an older
	 * or dropped state are only logged. The work is posted rather than done here so that it runs
	 * on the UI thread.
	 */
	@Override
	public void updatingChanged(PackageManagerState state) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "updatingChanged()");
		}
		if (state != null && state == mPackageManagerState) {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "Now");
			}
			mHandler.post(mPackageManagerRunnable);
		} else {
			if (Constants.LOG_DEBUG) {
				AMLog.d(TAG, "Previous");
			}
		}
	}

    /**
     * Maps the current state to UI and requires mPackageManagerState to be non-null; states other
     * than the three listed change nothing. Sizes are divided by 1024 twice and shown with two
     * decimals, e.g. 5242880 becomes "5.00".
     */
    private void updateList() {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "updateList()");
		}
    	switch (mPackageManagerState.getState()) {
    	case RUNNING:
            setSupportProgressBarIndeterminateVisibility(true);
    		break;
    	case RUNNING_PROGRESS:
    		// A managed dialog is created only once and then reused, so repeated progress updates
    		// keep a single dialog.
    		showDialog(DIALOG_CACHE_SIZE_RUNNING);
    		break;
    	case FINISHED:
			switch (mPackageManagerState.getResult()) {
			case SUCCESS_GET_CACHE:
				totalClearCacheSize = mPackageManagerState.getTotalSize();
                if (totalClearCacheSize > 0) {
        			// Built anew each time, since its message holds this scan's size.
        			removeDialog(DIALOG_CACHE_SIZE_WIZARD);
        			showDialog(DIALOG_CACHE_SIZE_WIZARD);
                } else {
        			// A zero total offers no clear step and shows the nothing-to-clear dialog
        			// instead.
        			showDialog(DIALOG_NO_ANY_CACHE_WIZARD);
                }
				break;
			case FAILURE_NO_SUPPORT_GET_CACHE:
			// Both unsupported cases show the same toast.
			case FAILURE_NO_SUPPORT_CLEAR_CACHE:
                Toast.makeText(this, getString(R.string.package_manager_no_support_get_cache), Toast.LENGTH_LONG).show();
                break;
			case SUCCESS_CLEAR_CACHE:
                Toast.makeText(this, getString(R.string.package_manager_already_all_cache, String.format("%.2f", ((float) totalClearCacheSize / 1024.0 / 1024.0))), Toast.LENGTH_LONG).show();
                break;
			}
	        // Detaching and dropping the finished run stops later callbacks, and keeps onResume
	        // from showing its result a second time.
	        mPackageManagerState.setListener(null);
	        mPackageManagerState = null;
            setSupportProgressBarIndeterminateVisibility(false);
            removeDialog(DIALOG_CACHE_SIZE_RUNNING);
            break;
    	}    		
    }
    
	/**
	 * mSv is the showcase currently on screen; co is the shared config whose showcaseId serves as
	 * the tour's step counter.
	 */
	private ShowcaseView mSv;
	private ShowcaseView.ConfigOptions co;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) {
            AMLog.e(TAG, "onCreate()");
        }
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content; the spinner starts
		// hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);

		setContentView(R.layout.package_main_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return the fragment
		// for each of the two sections
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter and setting up a listener
		// that keeps the ViewPager synconized when
		// the user pages across.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Keeps the action bar title matched to the visible page, whether the user reached it by
		// swiping or through the menu.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case PACKAGE_MANAGER_POSITION:
						getSupportActionBar().setTitle(getString(R.string.main_menu_package_manager_text));
						break;
					case APK_MANAGER_POSITION:
						getSupportActionBar().setTitle(getString(R.string.main_menu_apk_manager_text));
						break;
				}
			}
		});

		final Intent intent = getIntent();
		// When the activity is started with the update-message action, the pending message saved
		// in settings is forwarded to MsgDeliveryActivity.
		if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals(net.renvifen.hamiapps.am.Constants.ACTION_UPDATE_LIST_MSG)) {
	    	String msgSettingInfo = SettingsUtility.getMsgDeliveryInfo(this);
	    	if (msgSettingInfo != null) {
	    		// Stored as title,,,content,,,url,,,notifyId
	    		String[] value = msgSettingInfo.split(",,,");
		    	// Example: "T,,,C,,,U,,,7" yields title T, content C, url U and notifyId 7; a
		    	// record with any other number of parts is left in settings untouched.
		    	if (value.length == 4) {
		    		try {
			    		final Intent i = new Intent();
			    		i.setClassName(this, getPackageName() + ".update.MsgDeliveryActivity");
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra(net.renvifen.hamiapps.am.update.Constants.INTENT_EXTRA_STRING_TITLE, value[0]);
						i.putExtra(net.renvifen.hamiapps.am.update.Constants.INTENT_EXTRA_STRING_CONTENT, value[1]);
						i.putExtra(net.renvifen.hamiapps.am.update.Constants.INTENT_EXTRA_STRING_URL, value[2]);
						// A non-numeric id throws here, before startActivity runs, and the
						// exception is swallowed, so the message is simply not shown.
						int notifyId = Integer.parseInt(value[3]);
						i.putExtra(net.renvifen.hamiapps.am.update.Constants.INTENT_EXTRA_INT_NOTIFY_ID, notifyId);
						startActivity(i);
		    		} catch (Exception e) {
		    		}
		    		// Cleared once a four-part record has been tried, whether or not the launch
		    		// worked, so it is not offered again.
		    		SettingsUtility.setMsgDeliveryInfo(this, null);
		    	}
	    	}
		}		
	}

	@Override
    protected void onResume() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onResume()");
        }
        super.onResume();
        // Reattaches to a run started before the pause and calls updateList at once, because
        // updates posted while paused were removed and never ran.
        if (mPackageManagerState != null) {
            mPackageManagerState.setListener(this);
            updateList();
        }
    }

	@Override
    protected void onPause() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onPause()");
        }
        // Detaches before pausing but keeps the state object, so onResume can follow the same run
        // again.
        if (mPackageManagerState != null) {
        	mPackageManagerState.setListener(null);
        }
        mHandler.removeCallbacks(mPackageManagerRunnable);
        super.onPause();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onKeyDown()");
        }
		// Back behaves like the home button: it returns RESULT_OK and finishes without passing the
		// key on.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onSaveInstanceState()");		
        }
		// All three dialogs are removed before saving so the system does not restore them; the
		// scan state they depend on is not written to the bundle.
		removeDialog(DIALOG_CACHE_SIZE_RUNNING);
		removeDialog(DIALOG_CACHE_SIZE_WIZARD);
		removeDialog(DIALOG_NO_ANY_CACHE_WIZARD);
		super.onSaveInstanceState(outState);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreateDialog()");
        }
        // Stays null for an id not handled below.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CACHE_SIZE_RUNNING :
                dialog = new ProgressDialog(PackageMainActivity.this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.package_manager_loading_cache_size));
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling abandons the run: the listener is detached, so the
                            // worker's later updates are ignored, and the spinner stops here.
                            mPackageManagerState.setListener(null);
                            mPackageManagerState = null;
                            setSupportProgressBarIndeterminateVisibility(false);
                        }
                    }
                );
                break;
        case DIALOG_CACHE_SIZE_WIZARD :
        		AlertDialog.Builder cacheSizebuilder = new AlertDialog.Builder(this);
            	cacheSizebuilder.setTitle(R.string.package_manager_clear_cache_title);
            	cacheSizebuilder.setMessage(getString(R.string.package_manager_clear_cache_summary, String.format("%.2f", ((float) totalClearCacheSize / 1024.0 / 1024.0))));
            	cacheSizebuilder.setPositiveButton(R.string.package_manager_one_key_clear, 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				// Replaces the finished scan state with a fresh one for the clear run,
            				// whose updates arrive through the same updatingChanged path.
            				mPackageManagerState = new PackageManagerState();
            				mPackageManagerState.setListener(PackageMainActivity.this);
            				new CacheClearThread(PackageMainActivity.this, mPackageManagerState).start();
            			}
            	});
        		cacheSizebuilder.setNegativeButton(R.string.main_cancel_text, 
        			new DialogInterface.OnClickListener() {
        				// The button only dismisses the dialog.
        				public void onClick(DialogInterface dialog, int whichButton) {
        				}
        		});
        		dialog = cacheSizebuilder.create();
        		dialog.show();
                break;
        case DIALOG_NO_ANY_CACHE_WIZARD :
        		AlertDialog.Builder noCacheSizebuilder = new AlertDialog.Builder(this);
            	noCacheSizebuilder.setTitle(R.string.package_manager_clear_cache_title);
            	noCacheSizebuilder.setMessage(R.string.package_manager_no_any_cache_summary);
            	noCacheSizebuilder.setPositiveButton(R.string.main_ok_text, 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            			}
            	});
        		dialog = noCacheSizebuilder.create();
        		dialog.show();
	            break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onCreateOptionsMenu()");
		}
		getSupportMenuInflater().inflate(R.menu.pm_main_activity, menu);
		// The tour starts only on API level 7 and up, only from the package page, and only once
		// per activity instance, since mSv stays set afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && mViewPager.getCurrentItem() == PACKAGE_MANAGER_POSITION && mSv == null) {
			showShowcase();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onPrepareOptionsMenu()");
		}
		
		// Both switch items are hidden first, so that only the one leading to the other page ends
		// up visible.
		menu.findItem(R.id.menu_package_manager).setVisible(false);
		menu.findItem(R.id.menu_apk_manager).setVisible(false);
		
		// next tab
		switch (mViewPager.getCurrentItem()) {
			case APK_MANAGER_POSITION:
				menu.findItem(R.id.menu_package_manager).setVisible(true);
				break;
			case PACKAGE_MANAGER_POSITION:
			default:
				menu.findItem(R.id.menu_apk_manager).setVisible(true);
				break;
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.LOG_DEBUG) {
			AMLog.d(TAG, "onOptionsItemSelected()");
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			return true;
		case R.id.menu_package_manager:
			mViewPager.setCurrentItem(PACKAGE_MANAGER_POSITION);
			// Rebuilds the menu so that onPrepareOptionsMenu swaps which switch item is shown.
			invalidateOptionsMenu();
			return true;
		case R.id.menu_apk_manager:
			mViewPager.setCurrentItem(APK_MANAGER_POSITION);
			invalidateOptionsMenu();
			return true;
		case R.id.menu_get_cache:
            // Any run in progress is detached so that only the new scan reports to this activity,
            // and the old total is reset before it starts.
            if (mPackageManagerState != null) {
                mPackageManagerState.setListener(null);
            }
			totalClearCacheSize = 0;
			mPackageManagerState = new PackageManagerState();
			mPackageManagerState.setListener(PackageMainActivity.this);
			new CacheGetThread(PackageMainActivity.this, mPackageManagerState).start();
			return true;
		}
		// Unhandled items return false so that other handlers may process them.
		return false;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the two sections of the app.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions other than 0 and 1 yield null; getCount keeps the pager to those two
		 * positions.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
				case PACKAGE_MANAGER_POSITION:
					fragment = new PackageManagerFragment();
					break;
				case APK_MANAGER_POSITION:
					fragment = new ApkManagerFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Does nothing instead of calling FragmentPagerAdapter's version, so a page's fragment is
		 * never detached when it leaves the pager's range.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
		}
	}

	/**
	 * Reads the saved tour step into co.showcaseId; if the step is below 4, the first view shown
	 * targets the overflow button. The hide listener then advances the shared co and saves the
	 * step after every dismissal.
	 */
	private void showShowcase() {
		co = new ShowcaseView.ConfigOptions();
		co.block = true;
		co.hideOnClickOutside = false;
		co.showcaseId = SettingsUtility.getShowcaseViewId(this);
		if (co.showcaseId < 4) {
			ActionViewTarget target = new ActionViewTarget(this, ActionViewTarget.Type.OVERFLOW);
			mSv = ShowcaseView.insertShowcaseView(target, this, R.string.showcase_menu_option_title, R.string.showcase_menu_option_message, co);
			mSv.setScaleMultiplier(0.5f);
			// Each hide advances to the next showcase step and persists the step reached
		    OnShowcaseEventListener showcaseListener = new OnShowcaseEventListener() {
				
				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {
				}
				
				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {
					// Example: at step 2 on the APK page, the next hint targets the whole pager at
					// full scale, because the APK menu item is hidden there, and step 3 is saved.
					switch (co.showcaseId) {
					case 1:
						co.showcaseId = 2;
						ActionItemTarget target_2 = new ActionItemTarget(PackageMainActivity.this, R.id.menu_get_cache);
						mSv = ShowcaseView.insertShowcaseView(target_2, PackageMainActivity.this, R.string.showcase_get_cache_title, R.string.showcase_get_cache_message, co);
						mSv.setScaleMultiplier(0.5f);
						mSv.setOnShowcaseEventListener(this);
						break;
					case 2:
						co.showcaseId = 3;
						if (mViewPager.getCurrentItem() == PACKAGE_MANAGER_POSITION) {
							ActionItemTarget target_3 = new ActionItemTarget(PackageMainActivity.this, R.id.menu_apk_manager);
							mSv = ShowcaseView.insertShowcaseView(target_3, PackageMainActivity.this, R.string.showcase_apk_manager_title, R.string.showcase_apk_manager_message, co);
							mSv.setScaleMultiplier(0.5f);
						} else {
							ViewTarget target_3 = new ViewTarget(R.id.pager, PackageMainActivity.this); 
							mSv = ShowcaseView.insertShowcaseView(target_3, PackageMainActivity.this, R.string.showcase_apk_manager_title, R.string.showcase_apk_manager_message, co);
							mSv.setScaleMultiplier(1.0f);
						}
						mSv.setOnShowcaseEventListener(this);
						break;
					case 3:
						co.showcaseId = 4;
						ViewTarget target_4 = new ViewTarget(R.id.pager, PackageMainActivity.this); 
						mSv = ShowcaseView.insertShowcaseView(target_4, PackageMainActivity.this, R.string.showcase_pager_title, R.string.showcase_pager_message, co);
						mSv.setScaleMultiplier(1.0f);
						// Swipe hint from the screen centre, 300 to the left on the package page
						// or to the right on the APK page; for example, a width of 720 animates x
						// from 360 to 60.
						int offset = -300;
						if (mViewPager.getCurrentItem() == APK_MANAGER_POSITION) {
							offset = 300;
						}
						mSv.animateGesture(PlatformUtility.getDisplayWidth(PackageMainActivity.this) / 2, PlatformUtility.getDisplayHeight(PackageMainActivity.this) / 2, 
										   PlatformUtility.getDisplayWidth(PackageMainActivity.this) / 2 + offset, PlatformUtility.getDisplayHeight(PackageMainActivity.this) / 2);
						break;
					}
					// Saved after every hide, so a later launch resumes from the step reached.
					SettingsUtility.setShowcaseViewId(PackageMainActivity.this, co.showcaseId);
				}
				
				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				}
			};
			mSv.setOnShowcaseEventListener(showcaseListener);
			SettingsUtility.setShowcaseViewId(this, co.showcaseId);
			// A user already past step 1 has the overflow hint dismissed at once instead of seeing
			// it again.
			if (co.showcaseId > 1 && mSv.hasShowcaseView()) {
				mSv.hide();
			}
		}
	}

}
