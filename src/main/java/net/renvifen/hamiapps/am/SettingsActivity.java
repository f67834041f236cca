/*
 * Shows the app's settings screen and drives the PIN lock and content filtering through a chain of
 * dialogs. One shared click listener records which preference was clicked, then either broadcasts
 * a cache-clear request or opens a dialog by id through showDialog. onCreateDialog builds that
 * dialog and stores it in the shared dialog field. Setting a PIN takes two steps: the first entry
 * is kept in tmpPIN and the confirm dialog compares against it, while a mismatch or a wrong unlock
 * PIN goes through the incorrect-PIN notice back to the step named by forwardRetype. While the
 * lock is on, the purchase, filtering and PIN preferences are disabled.
 */
package net.renvifen.hamiapps.am;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

public class SettingsActivity extends PreferenceActivity {
    
    private static final String TAG = SettingsActivity.class.getSimpleName();
    
    /**
     * Dialog ids for showDialog/onCreateDialog.
     */
    private static final int CONTENT_FILTERING_WIZARD = 1;
    private static final int SET_PIN_WIZARD = 2;
    private static final int CONFIRM_PIN_WIZARD = 3;
    private static final int TYPE_PIN_UNLOCK_WIZARD = 4;
    private static final int INCORRENT_PIN_WIZARD = 5;
    
    /**
     * Keys looked up with findPreference in the screen loaded from R.xml.preferences; the click
     * listener also compares against them to pick a branch.
     */
    private final String RESET_CACHE_KEY = "clear_cache_preference";
    private final String PURCHASE_RECONFIRM_KEY = "purchase_reconfirm_preference";
    private final String CONTENT_FILTERING_KEY = "content_filtering_preference";
    private final String USE_PIN_LOCK_KEY = "use_pin_preference";
    private final String SET_CHANGE_PIN_KEY = "set_change_pin_preference";
    
    private Preference mResetCache;
    private CheckBoxPreference mPurchaseReconfirm;
    private Preference mContentFiltering;
    private CheckBoxPreference mUsePinLock;
    private Preference mSetChangePIN;
    
    private LayoutInflater inflater;
    /**
     * Number of entries in content_filtering_items; it sizes checkItems and sets how many flags
     * the stored category string holds.
     */
    private int contentFilteringSize;
    /**
     * Initial checked state handed to the multi-choice dialog; it is refilled from the stored
     * category each time that dialog is built.
     */
    private boolean[] checkItems;
    
    /**
     * The dialog most recently built by onCreateDialog; the PIN text watchers toggle its OK
     * button, so it must point at the dialog being shown.
     */
    private AlertDialog dialog = null;
    private ListView contentListView = null;
    /**
     * First PIN entry, held between the set and confirm dialogs; it is cleared on cancel and after
     * a successful confirm.
     */
    private String tmpPIN = null;
    
    // Dialog to show again after the incorrect PIN notice: 1 = confirm PIN, 2 = unlock PIN
    private int forwardRetype = -1;
    
    /**
     * Key of the last clicked preference; the confirm dialog checks it to decide whether a saved
     * PIN also turns the lock on.
     */
    private String typePreferenceKeyString = "";
    
	protected void onCreate(Bundle savedInstanceState) {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onCreate()");
        
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        mResetCache = getPreferenceScreen().findPreference(RESET_CACHE_KEY);
        mResetCache.setOnPreferenceClickListener(mPreferenceListener);
        
        mPurchaseReconfirm = (CheckBoxPreference)getPreferenceScreen().findPreference(PURCHASE_RECONFIRM_KEY);
        
        mContentFiltering = getPreferenceScreen().findPreference(CONTENT_FILTERING_KEY);
        mContentFiltering.setOnPreferenceClickListener(mPreferenceListener);
        
        mUsePinLock = (CheckBoxPreference)getPreferenceScreen().findPreference(USE_PIN_LOCK_KEY);
        mUsePinLock.setOnPreferenceClickListener(mPreferenceListener);
        
        mSetChangePIN = getPreferenceScreen().findPreference(SET_CHANGE_PIN_KEY);
        mSetChangePIN.setOnPreferenceClickListener(mPreferenceListener);
        
        // When the lock is already on at start, the same three preferences that the lock flow
        // disables are disabled here, so the screen matches the stored state.
        if(SettingsUtility.isPINLock(this)) {
        	mPurchaseReconfirm.setEnabled(false);
        	mContentFiltering.setEnabled(false);
        	mSetChangePIN.setEnabled(false);
        }
        
        inflater = LayoutInflater.from(this);
        contentFilteringSize = getResources().getStringArray(R.array.content_filtering_items).length;
        checkItems = new boolean[contentFilteringSize];
	}
	
	@Override
	protected void onResume() {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onResume()");
		
		super.onResume();
		
	    // Restores the normal summary so the "done" text from an earlier cache clear does not
	    // carry over.
	    mResetCache.setSummary(getString(R.string.main_settings_clear_cache_summary));
	}

	@Override
	protected void onPause() {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onPause()");
		
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onDestroy()");
		
	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onKeyDown()");
		
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back finishes with RESULT_OK instead of the default back handling.
	        	setResult(RESULT_OK);
	        	finish();
	        	return true;
	        default:
	        	return super.onKeyDown(keyCode, event);
        }
    }
	
	protected void onSaveInstanceState(Bundle outState) {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onSaveInstanceState()");
		
		// Removing every managed dialog before state is saved keeps the framework from restoring
		// them after recreation; the fields tmpPIN and forwardRetype are not saved either.
		removeDialog(CONTENT_FILTERING_WIZARD);
		removeDialog(SET_PIN_WIZARD);
		removeDialog(CONFIRM_PIN_WIZARD);
		removeDialog(TYPE_PIN_UNLOCK_WIZARD);
		removeDialog(INCORRENT_PIN_WIZARD);
		
		super.onSaveInstanceState(outState);	
	}
	
	Preference.OnPreferenceClickListener mPreferenceListener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {       	
        	if(Constants.LOG_DEBUG)
        		AMLog.d(TAG, "OnPreferenceClickListener()");
        	
        	boolean status = true;
        	
        	// Stored before branching because the confirm dialog reads it later, after the click
        	// has returned.
        	typePreferenceKeyString = preference.getKey();
        	
        	if(preference.getKey().equals(RESET_CACHE_KEY)) {
        		// The clearing itself happens wherever this broadcast is received; the summary
        		// changes at once without waiting for it.
        		Intent i = new Intent(Constants.ACTION_CLEAR_CACHE);
                sendBroadcast(i);
        		
        		mResetCache.setSummary(getString(R.string.main_settings_clear_cache_done_summary));
        		
        	}
        	else if(preference.getKey().equals(CONTENT_FILTERING_KEY)){
        		showDialog(CONTENT_FILTERING_WIZARD);
    		}
        	else if(preference.getKey().equals(USE_PIN_LOCK_KEY)){   
        		// The branch follows SettingsUtility.isPINLock. When it reports the lock on, a
        		// stored PIN applies the lock. When it reports the lock off, the user must type
        		// the stored PIN before the box may stay unchecked.
        		if(SettingsUtility.isPINLock(SettingsActivity.this)) {
        			String pin = SettingsUtility.getLockPIN(SettingsActivity.this);
        			// A PIN of four or more characters counts as set; otherwise the user is sent
        			// to create one and the box is unchecked until that succeeds.
        			if(pin != null && pin.length() >= 4) {
        	        	mPurchaseReconfirm.setEnabled(false);
        	        	mContentFiltering.setEnabled(false);
        	        	mSetChangePIN.setEnabled(false);
        	        	mUsePinLock.setChecked(true);
        			}
        			else{
        				showDialog(SET_PIN_WIZARD);
        				mUsePinLock.setChecked(false);
        			}
        				
        		}
        		else {
        			showDialog(TYPE_PIN_UNLOCK_WIZARD);
        			// The box is forced back to checked and only becomes unchecked when the unlock
        			// dialog's PIN matches.
        			mUsePinLock.setChecked(true);
        		}
    		}
        	else if(preference.getKey().equals(SET_CHANGE_PIN_KEY)){     		
        			// Reuses the set-PIN dialog; because the recorded key is not USE_PIN_LOCK_KEY,
        			// a confirmed PIN is only saved and the lock is not switched on.
        			showDialog(SET_PIN_WIZARD);
    		}
        	else {
        		// Returning false for any other key lets the preference's default click handling
        		// run.
        		status = false;
        	}
        	
        	return status;
        }
    };
	
	/**
	 * Runs each time a managed dialog is shown. The dismiss listener removes the dialog, so the
	 * next showDialog calls onCreateDialog again and rereads the stored category and PIN. The
	 * incorrect-PIN notice is not in the switch, so it is kept and reused.
	 */
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if(Constants.LOG_DEBUG)
			AMLog.d(TAG, "onPrepareDialog()");
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				switch(id) {
				case CONTENT_FILTERING_WIZARD:
					removeDialog(CONTENT_FILTERING_WIZARD);
					break;
				case SET_PIN_WIZARD:
					removeDialog(SET_PIN_WIZARD);
					break;
				case CONFIRM_PIN_WIZARD:
					removeDialog(CONFIRM_PIN_WIZARD);
					break;
				case TYPE_PIN_UNLOCK_WIZARD:
					removeDialog(TYPE_PIN_UNLOCK_WIZARD);
					break;
				default:
					break;
				}
			}
		});
	}
	
    protected Dialog onCreateDialog(int id) {
    	if(Constants.LOG_DEBUG)
    		AMLog.d(TAG, "onCreateDialog()");
    	
        switch (id) {
        case CONTENT_FILTERING_WIZARD:{
        	// The stored category is a comma-separated list of flags where "1" means checked. For
        	// example, "1,1,0" with three items checks the first two.
        	String[] category = SettingsUtility.getContentFilteringCategory(this).split(",");
        	
        	// Cleared first so that any entry that is not "1" ends up unchecked.
        	for (int i=0; i<contentFilteringSize; i++) {
        		checkItems[i] = false;
        	}
        	for (int i=0; i<contentFilteringSize; i++) {
        		if(category[i] != null)
        			if(category[i].equals("1"))
            			checkItems[i] = true;
        	}
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_settings_allow_browse_apps);
            builder.setMultiChoiceItems(R.array.content_filtering_items, checkItems, new DialogInterface.OnMultiChoiceClickListener() {    
            	public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
            		// Selecting an item checks it and every item above it, and unchecks the rest
            		contentListView.clearChoices();
        	
            		// Example: with four items and which = 1, items 0 and 1 become checked and
            		// items 2 and 3 unchecked in both checkItems and the visible list.
            		for (int i=0; i<contentFilteringSize; i++) {    		
		    				checkItems[i] = false;
		    				if (i <= which) {
		    					checkItems[i] = true;
		    					((AlertDialog) dialogInterface).getListView().setItemChecked(i, true);
		    				}
		    				else
		    					((AlertDialog) dialogInterface).getListView().setItemChecked(i, false);
            		}               		
                } 
            });
            builder.setPositiveButton(R.string.main_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The result is read from the list view's checked positions rather than
                	// checkItems. It yields one flag per item, so the first two of three checked
                	// gives "1,1,0".
                	SparseBooleanArray checkedItems = contentListView.getCheckedItemPositions();
                	StringBuilder category = new StringBuilder();
                	
                	for(int i=0; i<contentFilteringSize; i++) {
                		if(checkedItems.get(i))
                			category.append("1");
                		else
                			category.append("0");
                		
                		// The comma goes only between entries, so the string has no trailing
                		// separator.
                		if(i + 1 != contentFilteringSize)
                    		category.append(",");
                	}
                	SettingsUtility.setContentFilteringCategory(SettingsActivity.this, category.toString());
                }
            });
            // Cancel writes nothing, so the stored category stays as it was.
            builder.setNegativeButton(R.string.main_cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            
            dialog = builder.create();
            // Kept so the item and OK handlers can reach the list without a handle to the dialog.
            contentListView = dialog.getListView();
       
            break;
        }
        case SET_PIN_WIZARD:{
	   		// The type_pin layout is shared by all three PIN dialogs, each with its own title
	   		// label.
	   		final View setPINView = inflater.inflate(R.layout.type_pin, null);
            ((TextView)setPINView.findViewById(R.id.type_pin_title)).setText(R.string.main_settings_type_your_pin_label);
            final EditText setEditor = (EditText)setPINView.findViewById(R.id.type_pin_edit);
            
            setEditor.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					// OK is enabled only at four or more characters, the same length the click
					// listener and confirm step treat as a set PIN.
					if(setEditor.getText().toString().length() >= 4)
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	            	else
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
   
            });
            
            // The remove button appears only when a PIN is stored. It clears the PIN with null and
            // dismisses, and the dismiss listener then removes the dialog.
            String pin = SettingsUtility.getLockPIN(this);
            if(pin != null) {
            	Button removeBt = (Button)setPINView.findViewById(R.id.remove_pin_bt);
            	removeBt.setVisibility(View.VISIBLE);
            	removeBt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						SettingsUtility.setLockPIN(SettingsActivity.this, null);
						dismissDialog(SET_PIN_WIZARD);
					}
            	});     	
            }
 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_settings_type_your_pin_title);
            builder.setView(setPINView);
            
            builder.setPositiveButton(R.string.main_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The first entry waits in tmpPIN until the confirm dialog compares the second
                	// entry against it.
                	tmpPIN = setEditor.getText().toString();
                	showDialog(CONFIRM_PIN_WIZARD);
                }
            });
            builder.setNegativeButton(R.string.main_cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	tmpPIN = null;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					tmpPIN = null;
				}
            });
            
            dialog = builder.create();
            
            // Shown here inside onCreateDialog so getButton returns the positive button, which
            // starts disabled until four characters are typed.
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        
            break;
        }
        case CONFIRM_PIN_WIZARD:{
        	final View confirmPINView = inflater.inflate(R.layout.type_pin, null);
            ((TextView)confirmPINView.findViewById(R.id.type_pin_title)).setText(R.string.main_settings_retype_your_pin_label);
            final EditText confirmEditor = (EditText)confirmPINView.findViewById(R.id.type_pin_edit);
            
            confirmEditor.addTextChangedListener(new TextWatcher() {
          
				public void afterTextChanged(Editable s) {
					if(confirmEditor.getText().toString().length() >= 4)
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	            	else
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

   
            });
 
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_settings_type_your_pin_title);
            builder.setView(confirmPINView);
            builder.setPositiveButton(R.string.main_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// On a match the PIN is saved whichever entry started the flow, but the lock
                	// is applied only when it came from the lock checkbox and the PIN has at least
                	// four characters.
                	if(confirmEditor.getText().toString().equals(tmpPIN)) {
                		SettingsUtility.setLockPIN(SettingsActivity.this, tmpPIN);
                		
                		if(typePreferenceKeyString.equals(USE_PIN_LOCK_KEY)) {
                			
                			if(tmpPIN != null && tmpPIN.length() >= 4) {
        	                	mPurchaseReconfirm.setEnabled(false);
        	                	mContentFiltering.setEnabled(false);
        	                	mSetChangePIN.setEnabled(false);
        	                	mUsePinLock.setChecked(true);
                			}
                		
                		}
                		
                		// Cleared only after a match; on a mismatch it is kept so the retried
                		// confirm compares against the same first entry.
                		tmpPIN = null;
                	}
                	else {
                		// 1 tells the incorrect-PIN notice to reopen the confirm dialog.
                		forwardRetype = 1;
                		showDialog(INCORRENT_PIN_WIZARD);
                	}
                }
            });
            builder.setNegativeButton(R.string.main_cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	tmpPIN = null;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					tmpPIN = null;
				}
            });
            
            dialog = builder.create();
            
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        }
        case TYPE_PIN_UNLOCK_WIZARD:{
        	final View unlockPINView = inflater.inflate(R.layout.type_pin, null);
            ((TextView)unlockPINView.findViewById(R.id.type_pin_title)).setText(R.string.main_settings_type_your_pin_unlock_label);
            final EditText unlockEditor = (EditText)unlockPINView.findViewById(R.id.type_pin_edit);
            
            unlockEditor.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if(unlockEditor.getText().toString().length() >= 4)
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	            	else
	            		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
   
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_settings_type_your_pin_title);
            builder.setView(unlockPINView);
            
            builder.setPositiveButton(R.string.main_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The typed PIN is compared with the stored one; on a match the three
                	// preferences are re-enabled and the box is unchecked.
                	if(SettingsUtility.getLockPIN(SettingsActivity.this).equals(unlockEditor.getText().toString())) {
                    	mPurchaseReconfirm.setEnabled(true);
                    	mContentFiltering.setEnabled(true);
                    	mSetChangePIN.setEnabled(true);
                    	mUsePinLock.setChecked(false);
                	}
                	else{
                		// 2 tells the incorrect-PIN notice to reopen the unlock dialog.
                		forwardRetype = 2;
                		showDialog(INCORRENT_PIN_WIZARD);
                	}
                }
            });
            // Cancel leaves the box checked, as the click listener set it, so the lock stays on.
            builder.setNegativeButton(R.string.main_cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
				}
            });
            
            dialog = builder.create();
            
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        }
        // Not shown here; showDialog shows it. Its OK reopens the step named by forwardRetype, and
        // any other value does nothing.
        case INCORRENT_PIN_WIZARD:{
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_settings_type_your_pin_title);
            builder.setMessage(R.string.main_settings_incorrent_pin);
            builder.setPositiveButton(R.string.main_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	switch(forwardRetype) {
                	case 1:
                		showDialog(CONFIRM_PIN_WIZARD);
                		break;
                	case 2:
                		showDialog(TYPE_PIN_UNLOCK_WIZARD);
                		break;
                	default:
                		break;
                	}
                }
            });
     
            dialog = builder.create();
            break;
        }
        default:
        	// An unknown id yields no dialog.
        	dialog = null;
            break;
        }
        return dialog;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        if(Constants.LOG_DEBUG)
        	AMLog.d(TAG, "onOptionsItemSelected()");
    	
        // The home button in the action bar finishes with RESULT_OK, as the back key does.
        if (item.getItemId() == android.R.id.home) { 
        	setResult(RESULT_OK);
        	finish();
        	return true;
        }
        return false;
    }
	
}
