/*
 * Lists the APK files found by a background scan, lets the user select rows to install or delete,
 * and draws a storage bar from broadcasts. Each scan gets a new ApkManagerState with this fragment
 * as its listener, and is run by an ApkManagerThread. updatingApkChanged posts mApkManagerRunnable
 * to the handler, so updateApkList reads that state's RUNNING or FINISHED result on the handler's
 * thread. The adapter, the click handlers, the icon tasks and each scan thread all share the one
 * mApkInfos list. The listener is detached in onPause and reattached in onResume, which also
 * starts a scan whenever none is pending.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.ApkInfo;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

public class ApkManagerFragment extends SherlockFragment implements
                            ApkManagerListener {
    private static final String TAG = "ApkManagerActivity";

    private IntentFilter intentFilter;
    /**
     * Sort order passed to every scan. onCreateView resets it to the default-update order, and the
     * options menu changes it.
     */
    private int sortType;
       
    /**
     * The appTotalSize extra becomes the primary segment and used internal memory the secondary
     * segment, each as a whole percentage of total internal memory.
     */
    private final BroadcastReceiver mProgressBarReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            long appTotalSize = 0;
            if (intent != null) {
                appTotalSize = intent.getLongExtra("appTotalSize", 0);
            }
            long totalSize = PlatformUtility.getTotalInternalMemory();
            long freeSize = PlatformUtility.getAvailableInternalMemory();
            // The float division keeps small ratios from becoming 0. For example, appTotalSize 500
            // MB with 4000 MB total gives 500/4000*100 = 12.5, which the int cast makes 12.
            mProgress.setPrimaryProgress((int) ((float) appTotalSize / totalSize * 100.0));
            mProgress.setSecondProgress((int) ((float) (totalSize - freeSize) / totalSize * 100.0));
            // The label shows three parts: the app total, the rest of the used space (used minus
            // app total), and the free space.
            mProgress.setText(getString(R.string.package_manager_size_bar, 
                    AMUtility.getWidgetUnitString(appTotalSize), 
                    AMUtility.getWidgetUnitString((totalSize - freeSize - appTotalSize)),
                    AMUtility.getWidgetUnitString(freeSize)));
        }
    };
    
    private final Runnable mApkManagerRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "mApkManagerRunnable.run()");
            }
            // updateApkList may already have nulled the state by the time a runnable posted
            // earlier runs; without this check its switch would throw.
            if (mApkManagerState != null) { // Make sure it's still valid
                updateApkList();
            }
        }
    };
    
    /**
     * The adapter and the scan thread hold this same list object, so setList changes its contents
     * and never replaces it.
     */
    private ArrayList<ApkInfo> mApkInfos = new ArrayList<ApkInfo>();
    private ListAdapter mListAdapter;
    /**
     * The state of the pending scan, or null when no scan is pending. onResume decides from this
     * whether to start a new scan.
     */
    private ApkManagerState mApkManagerState = null;
    
    /**
     * Stays true until the first successful result. While true, failures show in the empty view
     * and the action-bar spinner stays hidden.
     */
    private boolean isFirst = true;

    private ListView mListView;
    private TextView mCanInstallNum;
    private Button mInstallButton;
    private Button mRemoveButton;
    private PackageManagerProgress mProgress;
    private LinearLayout mEmptyView;
    private ProgressBar mEmptyViewProgress;
    private TextView mEmptyViewText;
    
    /**
     * Bound to the thread that creates the fragment; it moves scan callbacks onto that thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * May be called off the UI thread; the list update is posted to the handler.
     */
    public void updatingApkChanged(ApkManagerState state) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updatingApkChanged()");
        }
        // The identity check drops callbacks from a state that scanApks has since replaced or that
        // has already finished.
        if ((state != null) && (state == mApkManagerState)) { // Still current
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "Now");
            }
            mHandler.post(mApkManagerRunnable);
        } else {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "Previous");
            }
        }
    }
    
    private void updateApkList() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updateApkList()");
        }
        // getString, the views and getActivity need the fragment to be attached.
        if (!isAdded()) {
            return;
        }
        switch (mApkManagerState.getState()) {
        case RUNNING:
            // On the first scan, the empty view's own progress bar already shows loading.
            if (!isFirst) {
                ((PackageMainActivity) getActivity())
                .setSupportProgressBarIndeterminateVisibility(true);
            }
            break;
        case FINISHED:
            switch (mApkManagerState.getResult()) {
            case SUCCESS:
                // On success, the result data is read as the list of entries; on failure, as a
                // message string.
                ArrayList<ApkInfo> apkInfos = (ArrayList<ApkInfo>)mApkManagerState.getResultData();
                if (apkInfos == null)
                {
                    apkInfos = new ArrayList<ApkInfo>();
                }
                // Swaps the loading view for the list on every success.
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                setList(apkInfos);
                isFirst = false;
                break;
            case FAILURE:
                String msg = (String) mApkManagerState.getResultData();
                if (null == msg) {
                    msg = getString(R.string.apk_manager_sdcard_failure);
                }
                // Before any list has been shown, the message replaces the loading text. Later
                // failures keep the current list and show a toast.
                if (isFirst) {
                    mEmptyViewProgress.setVisibility(View.GONE);
                    mEmptyViewText.setText(msg);
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // No longer need callbacks
            mApkManagerState.setListener(null);
            // Null marks "no scan pending", so the next onResume starts a new scan. A runnable
            // that was already posted then does nothing.
            mApkManagerState = null;
            // Clear the updating status so user can do more actions.
            ((PackageMainActivity) getActivity())
            .setSupportProgressBarIndeterminateVisibility(false);
            break;
        }
    }

    private void setList(ArrayList<ApkInfo> apkInfos) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "setList()");
        }
        if (apkInfos == null)
        {
            apkInfos = new ArrayList<ApkInfo>();
        }
        // An empty result becomes one placeholder row with version -1. getView hides its icon,
        // version and checkbox, and the click handler ignores it. The count label shows 0.
        if (apkInfos.size() <= 0){
            ApkInfo info = new ApkInfo();
            info.mTitle = getString(R.string.apk_manager_no_any_apk_achieve);
            info.mVersion = -1;
            apkInfos.add(info);
            mCanInstallNum.setText(getString(
                          R.string.apk_manager_can_install_apks, 0));
        } else {
            mCanInstallNum.setText(getString(
                                          R.string.apk_manager_can_install_apks, apkInfos.size()));
        }
        // Copying into the shared list keeps the adapter's reference valid.
        mApkInfos.clear();
        mApkInfos.addAll(apkInfos);
        
        // The adapter is created once; later calls only notify it, which also refreshes the
        // buttons.
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter(getActivity(), mApkInfos);
            mListView.setAdapter(mListAdapter);
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void scanApks(int sortType) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "scanApks()");
        }

        // The old state loses its listener, so it can no longer call back into this fragment.
        if (mApkManagerState != null) {
            mApkManagerState.setListener(null); // Detach the previous scan
        }
        mApkManagerState = new ApkManagerState();
        mApkManagerState.setListener(this);

        // The thread gets the new state, the shared list and the sort order.
        new ApkManagerThread(getActivity(), mApkManagerState, mApkInfos, sortType).start();
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreate()");
        }
        super.onCreate(savedInstanceState);
        // Needed so the sort menu from onCreateOptionsMenu is shown.
        setHasOptionsMenu(true); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreateView()");
        }
        View rootView = inflater.inflate(R.layout.apk_manager_activity,
                container, false);

        // The empty view shows loading and the list stays hidden until the first successful scan.
        mEmptyView = (LinearLayout) rootView.findViewById(R.id.apk_empty_view);
        mEmptyView.setVisibility(View.VISIBLE);
        
        mEmptyViewProgress = (ProgressBar) rootView.findViewById(R.id.apk_loading_progress); 
        mEmptyViewText = (TextView) rootView.findViewById(R.id.apk_loading_textview);
        
        mListView = (ListView) rootView.findViewById(R.id.apk_list);
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                if (Constants.LOG_DEBUG) {
                    AMLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
                }
                if (mApkInfos == null || position >= mApkInfos.size()) {
                    return;
                }
                ApkInfo apkInfo = mApkInfos.get(position);
                // Entries without a package name and the placeholder row (negative version) cannot
                // be selected.
                if (apkInfo == null || apkInfo.mPackageName == null || apkInfo.mVersion < 0) {
                    return;
                }
                // Toggles the entry and updates only the clicked row's checkbox, without redrawing
                // the list, then recounts the buttons.
                apkInfo.selected = !apkInfo.selected;
                CheckBox checked = (CheckBox) view.findViewById(R.id.apk_list_item_checkbox);
                checked.setChecked(apkInfo.selected);
                enableHeaderButton();
            }
        });
        
        // Clears the icon of each row that goes to the scrap heap, so a reused row does not show
        // the previous entry's bitmap.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            public void onMovedToScrapHeap(View view) {
                ImageView iv = (ImageView)view.findViewById(R.id.apk_list_item_icon);
                iv.setImageBitmap(null);
            }
        });
        
        mCanInstallNum = (TextView) rootView.findViewById(R.id.apk_total_app);
        mCanInstallNum.setText(getString(
                R.string.apk_manager_can_install_apks,"0"));
        
        mInstallButton = (Button) rootView.findViewById(R.id.apk_install);
        // Both buttons stay disabled until enableHeaderButton counts at least one selected row.
        mInstallButton.setEnabled(false);
        mInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the installer once per selected file and clears each selection, then
                // redraws the rows and buttons.
                for (int i=0; i<mApkInfos.size(); i++) {
                    if (mApkInfos.get(i).selected) {
                        launchApkViewer(mApkInfos.get(i).mFilePath);
                        mApkInfos.get(i).selected = false;
                    }
                }
                // This call also runs enableHeaderButton, which now finds no selection and resets
                // both buttons.
                mListAdapter.notifyDataSetChanged();
            }

        });
        
        mRemoveButton = (Button) rootView.findViewById(R.id.apk_remove);
        mRemoveButton.setEnabled(false);
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes each selected file. At the first selected file that cannot be written,
                // it shows a toast and stops; files already deleted stay deleted and later
                // selections stay set.
                for (int i=0; i<mApkInfos.size(); i++) {
                	if (mApkInfos.get(i).selected) {
                	    File file = new File(mApkInfos.get(i).mFilePath);
                	    if (file == null || !file.canWrite()) {
                	        Toast.makeText(getActivity(), getString(R.string.apk_manager_file_not_permission), Toast.LENGTH_SHORT).show();
                	        break;
                	    }
                	    AMUtility.deleteFileOrDir(file);
                	    mApkInfos.get(i).selected = false;
                	}
                }
                // The list is only refreshed when this rescan finishes. The broadcast then asks
                // for the storage bar to restart.
                scanApks(sortType);
                Intent progressIntent = new Intent(Constants.BROADCAST_PROGRESS_BAR_NEED_RESTART);
                getActivity().sendBroadcast(progressIntent);
            }
        });
        
        mProgress = (PackageManagerProgress)rootView.findViewById(R.id.apk_manager_progressbar);  
        // Set here, so each new view starts from the default order again.
        sortType = Constants.VALUE_SORT_BY_DEFAULT_UPDATE;
        return rootView;
    }

                    
    @Override
    public void onStart() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStart()");
        }
        super.onStart();

        // Registered in onStart and unregistered in onStop, so the bar only updates while the
        // fragment is started.
        intentFilter = new IntentFilter(Constants.BROADCAST_PROGRESS_BAR_NEED_UPDATE);
        getActivity().registerReceiver(mProgressBarReceiver, intentFilter);

    }
    @Override
    public void onResume() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onResume()");
        }
        super.onResume();
        
        // Callbacks that arrived while paused were dropped because the listener was null, so the
        // current state is applied at once.
        if (mApkManagerState != null) { // Restore listener
            mApkManagerState.setListener(this);
            updateApkList();
        }
        // If the state was FINISHED, updateApkList has just nulled it, so a new scan starts on
        // this same resume. The same happens when no state remained from before.
        if (mApkManagerState == null) { // No scan in progress, start one
            scanApks(sortType);
        }
    }

    @Override
    public void onPause() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onPause()");
        }
        if (mApkManagerState != null) { // Release listener
            mApkManagerState.setListener(null);
        }
        // Stops a queued list update from touching the views while paused.
        mHandler.removeCallbacks(mApkManagerRunnable);
        
        super.onPause();
    }

    @Override
    public void onStop() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStop()");
        }
        try{
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // logged rather than passed on.
            getActivity().unregisterReceiver(mProgressBarReceiver);
        } catch (Exception e) {
            if (Constants.LOG_ERROR) {
                AMLog.e(TAG, e.toString());
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onDestroy()");
        }
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onSaveInstanceState()");
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Both labels carry the selected count; for example, 3 selected rows give the install text
     * followed by "(3)".
     */
    private void enableHeaderButton() {
        int rowSelected = 0;
        for (ApkInfo apkInfo : mApkInfos) {
            if (apkInfo.selected) {
                rowSelected++;
            }
        }
        if (rowSelected > 0) {
            mInstallButton.setEnabled(true);
            mInstallButton.setText(getString(R.string.package_manager_install_text) + "(" + rowSelected + ")");
            mRemoveButton.setEnabled(true);
            mRemoveButton.setText(getString(R.string.apk_manager_polling_delete) + "(" + rowSelected + ")");
        } else {
            mInstallButton.setEnabled(false);
            mInstallButton.setText(getString(R.string.package_manager_install_text));
            mRemoveButton.setEnabled(false);
            mRemoveButton.setText(getString(R.string.apk_manager_polling_delete));
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreateOptionsMenu()");
        }
        super.onCreateOptionsMenu(menu, inflater);
        
        inflater.inflate(R.menu.pm_apk_activity, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onOptionsItemSelected()");
        }
        // Each sort item stores its order and rescans. Unknown items return false so other
        // handlers can take them.
        switch (item.getItemId()) {
        case R.id.menu_size_sort:
            sortType = Constants.VALUE_SORT_BY_SIZE;
            scanApks(sortType);
            return true;
        case R.id.menu_alphabetically_sort:
            sortType = Constants.VALUE_SORT_BY_NAME;
            scanApks(sortType);
            return true;
        case R.id.menu_time_sort:
            sortType = Constants.VALUE_SORT_BY_TIME;
            scanApks(sortType);
            return true;
        }
        return false;
    }
    
    private void launchApkViewer(String file_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(file_path);
        // A file missing since the scan only gets a toast.
        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.apk_manager_file_not_found), Toast.LENGTH_LONG).show();
        } else {
            intent.setDataAndType(Uri
                    .fromFile(file),
                    "application/vnd.android.package-archive");
            try{
                startActivity(intent);
            } catch (ActivityNotFoundException e){
				intent.setDataAndType(Uri
            	        .fromFile(file),"application/*");
            	startActivity(intent);
            }

        }
    }
    
    // APK list adapter
    private class ListAdapter extends BaseAdapter {
        /**
         * Refers to the same list object as the fragment's mApkInfos, so setList changes appear
         * after a notify.
         */
        private Context mContext;
        private ArrayList<ApkInfo> mApkInfos;

        public ListAdapter(Context context, ArrayList<ApkInfo> apkInfos) {
            mContext = context;
            mApkInfos = apkInfos;
        }

        public int getCount() {
            return mApkInfos.size();
        }

        public Object getItem(int position) {
            return mApkInfos.get(position);
        }

        /**
         * Item ids are just the positions.
         */
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Every redraw also recounts the buttons, keeping their labels in step with the
         * selections.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            enableHeaderButton();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // check the convertView
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.apk_manager_item, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.apk_list_item_icon);
                // The icon is made square, with each side set to the width returned by
                // PlatformUtility.getDensityWidth.
                holder.icon.setLayoutParams(new LinearLayout.LayoutParams(
                        PlatformUtility.getDensityWidth(getActivity()), 
                        PlatformUtility.getDensityWidth(getActivity())));
                holder.name = (TextView) convertView
                        .findViewById(R.id.apk_list_item_name);
                holder.installed = (TextView) convertView
                        .findViewById(R.id.apk_list_item_installed);
                holder.versionName = (TextView) convertView
                        .findViewById(R.id.apk_list_item_version);
                holder.checkbox = (CheckBox) convertView
                        .findViewById(R.id.apk_list_item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            ApkInfo apkInfo = mApkInfos.get(position);
            // LoadApkIcon compares this tag with its entry before it sets the bitmap.
            holder.icon.setTag(apkInfo);
            try {
                // A load starts only for real entries (version above 0) that have no cached icon.
                // The view is cleared first, so a reused row does not show an old icon.
                if (apkInfo.mIcon == null && apkInfo.mVersion > 0) {
                    holder.icon.setImageBitmap(null);
                    // The task holds the row's ImageView and entry; the view's tag tells whether
                    // the row still shows that entry when the task ends.
                    new LoadApkIcon(holder.icon, apkInfo.mFilePath, position).execute();
                } else {
                    holder.icon.setImageBitmap(apkInfo.mIcon);
                }
            } catch (OutOfMemoryError e) {
            }
            holder.name.setText(apkInfo.mTitle);
            // Rows are reused, so visibility and the icon click listener are reset for every entry
            // before it is shown.
            holder.installed.setVisibility(View.GONE);
            holder.versionName.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setOnClickListener(null);
            holder.checkbox.setVisibility(View.VISIBLE);
            // Size is in bytes; for example, 5242880 gives 5242880/1024/1024 = 5.00, shown as
            // "5.00M". Entries with version 0 or below lose the version, icon and checkbox.
            if (apkInfo.mVersion > 0) {
                holder.versionName.setText(
                        getString(R.string.apk_manager_now_version,
                                apkInfo.mVersionName, 
                                String.format("%.02f", (apkInfo.mSize/1024.0/1024.0)) + "M"));
            } else {
                holder.versionName.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);
            }
            
            // For an installed entry, a tap on the icon opens that package's launch activity.
            // Nothing happens when the package has no launch intent.
            if (apkInfo.isInstalled) {
                holder.installed.setVisibility(View.VISIBLE);
                holder.installed.setText(getString(R.string.apk_manager_installed));
                final String pkn = apkInfo.mPackageName;
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(
                                pkn);
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    }
                });
            }
            // This runs after the installed check, so an updatable entry shows the update text
            // instead.
            if (apkInfo.canUpdate) {
                holder.installed.setVisibility(View.VISIBLE);
                holder.installed.setText(getString(R.string.apk_manager_can_updated));
            }
            // Reapplied on every bind, because the click handler only changes the checkbox of the
            // row it touches.
            holder.checkbox.setChecked(apkInfo.selected);
            return convertView;
        }

    }
    
    /**
     * Stored as each row's tag, so reused rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView installed;
        public TextView versionName;
        public CheckBox  checkbox;
        public LinearLayout layout;
    }
    
    /**
     * Reads an archive's icon on a background thread and binds it when the result comes back.
     */
    class LoadApkIcon extends AsyncTask<Object, Void, Bitmap> {
        private ImageView mImageView;
        private String mFilePath;
        private ApkInfo mApkInfo;

        public LoadApkIcon(ImageView imageView, String filePath, int position) {
            mImageView = imageView;
            mFilePath = filePath;
            // Takes the entry by position from the shared list when the task is created.
            mApkInfo = mApkInfos.get(position);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            try {
                // Parses the APK file itself; a null result, or any exception here, leaves the
                // bitmap null.
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageArchiveInfo(mFilePath,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {

                    final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Icons that are not a BitmapDrawable throw ClassCastException, which the
                    // catch turns into a null bitmap.
                    bitmap = ((BitmapDrawable) getActivity().getPackageManager().getApplicationIcon(
                            applicationInfo)).getBitmap();
                }
            } catch (Exception e) {
            }
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // Rows are reused, so the bitmap is set only if the view's tag is still this
                // entry.
                if (mImageView.getTag() == mApkInfo) {
                    mImageView.setImageBitmap(result);
                }
                // Caches the icon on its own entry so getView does not load it again.
                mApkInfo.mIcon = result;
            } catch (OutOfMemoryError e) {
            }

            return;
        }

    }
}
