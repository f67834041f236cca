/*
 * Shows the apps on the device as a selectable list with sizes, update marks and storage usage,
 * and lets the user update, uninstall or open them. A load starts in getOrder: a
 * PackageManagerThread reports through a PackageManagerState, updatingChanged posts to mHandler,
 * and updateList then fills the shared mAppInfos list through setList. A successful load also
 * starts a size scan whose AppSizeGetState reaches updateAppSizeList the same way, and it starts a
 * bound service once; the service's AIDL callback also goes through mHandler and can start a new
 * load. Listeners are detached in onPause and reattached in onResume, while the state objects stay
 * in fields until their work reports FINISHED.
 */
package net.renvifen.hamiapps.am.pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.util.ArrayList;
import java.util.HashMap;

import net.renvifen.hamiapps.am.R;
import net.renvifen.hamiapps.am.download.DownloadReceiver;
import net.renvifen.hamiapps.am.update.UpdateAppResponse.AppInfo;
import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;

/**
 * Both listener interfaces are called with a state object. Each callback only checks it and posts
 * a runnable to mHandler, so list and view changes run on the thread that built the fragment.
 */
public class PackageManagerFragment extends SherlockFragment implements PackageManagerListener, AppSizeGetListener {

    private static final String TAG = "PackageManagerActivity";
    
    /**
     * The uninstall chain uses this request code. The redownload dialog uses code 2 as its request
     * code, as its dialog type and in its tag "dialog_2".
     */
    private static final int REQUEST_CODE_PACKAGE_MANAGER_UNINSTALLED = 1;
    private static final int REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD = 2;
    
    /**
     * The service callback puts each service result in a Message with this what value, under
     * RESULT_KEY in its data Bundle.
     */
    private static final int PACKAGE_MANAGER_SERVICE_NOTIFY_MSG = 1;
    private static final String RESULT_KEY = "result";
    
    /**
     * Created on the first setList and kept after that. It wraps the same list object as
     * mAppInfos.
     */
    private ListAdapter mListAdapter;
    private ListView mListView;
    private Button mUpdateButton;
    private Button mUninstallButton;

    private TextView mAlreadyInstallNum;
    private TextView mCanUpdateNum;
    
    /**
     * Shown instead of the list until the first successful load. On a failure during the first
     * load, its text shows the error.
     */
    private LinearLayout mEmptyView;
    private ProgressBar  mEmptyViewProgress;
    private TextView mEmptyViewText;
    
    /**
     * Null until onServiceConnected runs and again after a disconnect. Every use checks for null
     * first, so an early load simply skips starting the service.
     */
    private IPackageManagerService mPackageManagerService;
    /**
     * Storage bar. Its primary part is the share of internal memory taken by apps, its second part
     * the share in use overall.
     */
    private PackageManagerProgress mProgress;
    
    /**
     * Service results arrive on a binder thread, so they are turned into messages and handled
     * here. That keeps the casts to the host activity and the spinner calls off that thread.
     */
    private Handler mHandler = new Handler() {

        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg) {

            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "handleMessage()");
            }

            switch (msg.what) {
                case PACKAGE_MANAGER_SERVICE_NOTIFY_MSG:
                    Bundle data = msg.getData();

                    // A missing key gives 0. A code that none of the cases below match only hides
                    // the spinner.
                    int result = data.getInt(RESULT_KEY);
                    
                    // Result codes reported by the package manager service
                    switch (result) {
                        // The meaning of each code is set by the service. Here RESULT_STARTED shows
                        // the busy spinner and RESULT_CHANGED reloads the list in the current sort
                        // order. RESULT_CHANGED and RESULT_UNCHANGED set wasServiceRunned so
                        // updateList() never starts the service a second time.
                        case PackageManagerService.RESULT_STARTED:
                            ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                            break;
                            
                        case PackageManagerService.RESULT_CHANGED:
                            wasServiceRunned = true;
                            ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                            // Reloads the rows with the saved sort order. If a load is still
                            // running, getOrder detaches it and starts a fresh one.
                            getOrder(sortType);
                            break;
                            
                        case PackageManagerService.RESULT_UNCHANGED:
                            wasServiceRunned = true;
                            ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                            break;
                            
                        default:
                            ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                            break;
                    }
                    
                    break;
                    
                default:
                    // Messages with any other what value go to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
        
    };
    
    /**
     * notifyResult runs on a binder thread. It only copies the result code into a Message so that
     * mHandler handles it on its own thread.
     */
    private IPackageManagerServiceCallback mPackageManagerServiceCallback = new IPackageManagerServiceCallback.Stub() {

        private static final String TAG = "IPackageManagerServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException {
            
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "notifyResult()");
            }
            
            Message m = new Message();
            m.what = PACKAGE_MANAGER_SERVICE_NOTIFY_MSG;
            
            Bundle data = new Bundle();
            data.putInt(RESULT_KEY, result);
            m.setData(data);
            
            mHandler.sendMessage(m);
        }
        
    };
    
    /**
     * The binding completes asynchronously after bindService in onCreateView, so the proxy may
     * still be null when the first load finishes.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "ServiceConnection";
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "onServiceConnected()");
            }
            
            mPackageManagerService = IPackageManagerService.Stub.asInterface(service);
            try {
                // If registration fails, the error is only logged and no results from the service
                // will reach this fragment.
                mPackageManagerService.registerCallback(mPackageManagerServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    AMLog.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "onServiceDisconnected()");
            }
            
            // Clearing the proxy makes updateList and onDestroy skip their service calls.
            mPackageManagerService = null;
        }
    };

    /**
     * The null check covers a runnable that was queued earlier for a scan that onResume has since
     * handled and cleared on FINISHED.
     */
    private final Runnable mAppSizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "mAppSizeRunnable.run()");
            }
            
            if (mAppSizeGetState != null) {
                updateAppSizeList();
            }
        }
    };

    /**
     * Likewise, onResume or an earlier run may already have handled the FINISHED state and set the
     * field to null.
     */
    private final Runnable mPackageManagerRunnable = new Runnable() {
        @Override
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
     * While the fragment is started, a restart broadcast begins a new size scan. Because
     * mAppSizeGetState is replaced, callbacks from any earlier scan fail the identity check in
     * updatingAppSizeChanged.
     */
    private final BroadcastReceiver mProgressBarReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            mAppSizeGetState = new AppSizeGetState();
            mAppSizeGetState.setListener(PackageManagerFragment.this);
            new AppSizeGetThread(getActivity(), mAppSizeGetState).start();
        }
    };
    
    /**
     * The adapter and each PackageManagerThread get this same list object. setList refills it in
     * place, so the adapter never needs a new list.
     */
    private ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
    
    /**
     * Not null while a size scan is running or while its finished result is still waiting to be
     * handled. It is set to null once FINISHED is handled.
     */
    private AppSizeGetState mAppSizeGetState;
    /**
     * Follows the same lifecycle as mAppSizeGetState, but for list loads.
     */
    private PackageManagerState mPackageManagerState = null;
    /**
     * True until the first successful load. While true, the empty view's own progress stands in
     * for the action bar spinner, and a failure is written into the empty view instead of a toast.
     */
    private boolean isFirst = true;
    /**
     * The index just after the last app sent to the system uninstaller. The next scan for selected
     * rows starts here.
     */
    private int poolNum = 0;
    /**
     * Set when the service reports changed or unchanged. After that, updateList does not call
     * start() again.
     */
    private boolean wasServiceRunned = false;
    private IntentFilter intentFilter;
    /**
     * Package name to size, taken from the last successful size scan. It is applied to rows in
     * setList and updateAppSizeList and handed to every PackageManagerThread.
     */
    private HashMap<String, Long> mSizeMap = new HashMap<String, Long>();
    /**
     * The current sort choice. It is reset to the default in onCreateView and changed from the
     * options menu.
     */
    private int sortType;
    
    @Override
    public void updatingAppSizeChanged(AppSizeGetState appSizeState) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updatingChanged()");
        }
        
        // Ignores a missing state and any state that is not the current one. For example, if scan
        // A is running and a restart broadcast starts scan B, the later callback from A is dropped
        // because it is not mAppSizeGetState.
        if ((appSizeState == null)||(appSizeState != mAppSizeGetState)){
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "Previous");
            }
            return;
        }
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "Now");
        }
        
        // Posting moves the work to mHandler's thread, and onPause can cancel it with
        // removeCallbacks.
        mHandler.post(mAppSizeRunnable);
    }
    
    private void updateAppSizeList() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updateAppSizeList()");
        }
        
        // After the fragment is detached, getActivity() and getString() can't be used, so the
        // state is left as it is.
        if (!isAdded()) {
            return;
        }
        
        switch (mAppSizeGetState.getState()) {
            
            case RUNNING:
                
                // The first load already shows the empty view's progress, so the action bar
                // spinner only appears for later scans.
                if (!isFirst) {
                    ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                }
                
                break;
                
            case FINISHED:

                switch (mAppSizeGetState.getResult()) {
                    
                    case SUCCESS_GET_APPS_DATA:

                        // The sum that the scan reports across apps.
                        long appTotalSize = mAppSizeGetState.getTotalSize();
                        mSizeMap = mAppSizeGetState.getSizeMap();

                        long totalSize = PlatformUtility.getTotalInternalMemory();
                        long freeSize = PlatformUtility.getAvailableInternalMemory();

                        // The ratios are computed as float and then truncated by the int cast. For
                        // example, 2 GB of apps on 16 GB total gives 12, and 10 GB used gives 62
                        // (from 62.5).
                        mProgress.setPrimaryProgress((int)(((float)appTotalSize/totalSize)*100.0));
                        mProgress.setSecondProgress((int)(((float)(totalSize-freeSize)/totalSize)*100.0));
                        // The middle figure is memory used by anything other than apps: used minus
                        // apps, e.g. 10 GB - 2 GB = 8 GB.
                        mProgress.setText(getString(R.string.package_manager_size_bar, 
                                AMUtility.getWidgetUnitString(appTotalSize), 
                                AMUtility.getWidgetUnitString(totalSize-freeSize-appTotalSize), 
                                AMUtility.getWidgetUnitString(freeSize)));
                        
                        // Passes the same app total to any receiver of the update broadcast, under
                        // the extra "appTotalSize".
                        Intent progressIntent = new Intent(Constants.BROADCAST_PROGRESS_BAR_NEED_UPDATE);
                        progressIntent.putExtra("appTotalSize", appTotalSize);
                        getActivity().sendBroadcast(progressIntent);
                        
                        // Rows whose package is missing from the new map keep the size they
                        // already had.
                        for (AppInfo appInfo : mAppInfos) {
                            if (mSizeMap.get(appInfo.mPackageName) != null) {
                                appInfo.mSize = mSizeMap.get(appInfo.mPackageName).longValue();
                            }
                        }
                        // The adapter's override also recomputes the header buttons.
                        mListAdapter.notifyDataSetChanged();
                        
                        break;
                        
                    // When per-app sizes can't be read, the total falls back to the sizes already
                    // stored on the rows.
                    case FAILURE_NO_SUPPORT_GET_APPS_DATA:
                        
                        // A placeholder row from an empty list has a size of 0, so it adds nothing
                        // to the sum.
                        long appSize = 0;
                        for (AppInfo appInfo : mAppInfos) {
                            appSize += appInfo.mSize;
                        }

                        totalSize = PlatformUtility.getTotalInternalMemory();
                        freeSize = PlatformUtility.getAvailableInternalMemory();

                        mProgress.setPrimaryProgress((int)(((float)appSize/totalSize)*100.0));
                        mProgress.setSecondProgress((int)(((float)(totalSize-freeSize)/totalSize)*100.0));
                        mProgress.setText(getString(R.string.package_manager_size_bar, 
                                AMUtility.getWidgetUnitString(appSize), 
                                AMUtility.getWidgetUnitString(totalSize-freeSize-appSize), 
                                AMUtility.getWidgetUnitString(freeSize)));
                        
                        // The sum of the stored row sizes is broadcast under the same extra as on
                        // success.
                        Intent progressIntent2 = new Intent(Constants.BROADCAST_PROGRESS_BAR_NEED_UPDATE);
                        progressIntent2.putExtra("appTotalSize", appSize);
                        getActivity().sendBroadcast(progressIntent2);
                        
                        break;
                }

                // For every result, including ones not listed, the scan ends here. The listener is
                // detached and the field cleared, so queued runnables and onResume skip it.
                mAppSizeGetState.setListener(null);
                mAppSizeGetState = null;
                ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                
                break;
        }       
    }

    @Override
    public void updatingChanged(PackageManagerState updateState) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updatingChanged()");
        }
        
        // The same identity check as for sizes. getOrder replaces mPackageManagerState, so a
        // callback from an older thread is dropped.
        if ((updateState == null)||(updateState != mPackageManagerState)){
            if (Constants.LOG_DEBUG) {
                AMLog.d(TAG, "Previous");
            }
            return;
        }
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "Now");
        }
        
        mHandler.post(mPackageManagerRunnable);
    }
    
    private void updateList() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "updateList()");
        }

        // Leaves the state for onResume when the fragment is not attached.
        if (!isAdded()) {
            return;
        }
        
        switch (mPackageManagerState.getState()) {
            case RUNNING:

                if (!isFirst) {
                    ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                }

                break;

            case FINISHED:

                switch (mPackageManagerState.getResult()) {

                    case SUCCESS:

                        @SuppressWarnings("unchecked")
                        ArrayList<AppInfo> packages = (ArrayList<AppInfo>)mPackageManagerState.getResultData();

                        // A null result is treated as an empty list, so setList adds its
                        // placeholder row.
                        if (packages == null) {
                            packages = new ArrayList<AppInfo>();
                        }

                        // From the first success onward, the list replaces the empty view.
                        mListView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        
                        setList(packages);

                        // Runs only while the service is bound and before it has reported changed
                        // or unchanged. If it isn't bound yet, a later successful load tries
                        // again.
                        if ((mPackageManagerService != null)&&(!wasServiceRunned)) {
                            try {
                                mPackageManagerService.start();
                            } catch (RemoteException e) {
                                if (Constants.LOG_ERROR) {
                                    AMLog.e(TAG, e.toString());
                                }
                            }
                        }
                        
                        // Each successful load starts a fresh size scan. Replacing the field makes
                        // results from an older scan fail the identity check.
                        mAppSizeGetState = new AppSizeGetState();
                        mAppSizeGetState.setListener(this);
                        new AppSizeGetThread(getActivity(), mAppSizeGetState).start();
                        
                        // Clearing isFirst makes later RUNNING states show the action bar spinner
                        // and later failures show a toast. Both paths end the same way.
                        if (isFirst) {
                            isFirst = false;
                            break;
                        }

                        break;

                    case FAILURE:

                        // On FAILURE the result data is an error message. Without one, a generic
                        // request-failure string is used.
                        String msg = (String)mPackageManagerState.getResultData();
                        if (msg == null) {
                            msg = getString(R.string.update_am_http_request_failure);
                        }

                        if (isFirst) {
                            // The list is still hidden during the first load, so the message
                            // replaces the loading progress in the empty view.
                            mEmptyViewProgress.setVisibility(View.GONE);
                            mEmptyViewText.setText(msg);
                            
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    
                    case NO_LOGIN:
                        // Closes the host activity with RESULT_CANCELED, so its caller can tell
                        // the list was not shown.
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                        
                        break;
                        
                    default:
                        break;
                }

                // Detaching and clearing here lets onResume start a new load when no state is
                // pending.
                mPackageManagerState.setListener(null);
                mPackageManagerState = null;
                ((PackageMainActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                
                break;
        }
    }
    
    private void setList(ArrayList<AppInfo> apps) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "setList()");
        }

        // A null list is treated as empty, which gives one placeholder row and a count of 0.
        if (apps == null) {
            apps = new ArrayList<AppInfo>();
        }

        if (apps.size() <= 0) {

            // Placeholder row telling that there are no apps
            AppInfo appInfo = new AppInfo();
            appInfo.mTitle = getString(R.string.package_manager_no_purchase_app);
            // A negative version marks the placeholder. onItemClick rejects such rows, and getView
            // hides their version, icon and checkbox.
            appInfo.mVersion = -1;
            apps.add(appInfo);
            // The placeholder was just added to the list, so the count is set to 0 here instead of
            // using apps.size(), which would give 1.
            mAlreadyInstallNum.setText(getString(R.string.package_manager_already_install_apps, 0));
            
        } else {
            mAlreadyInstallNum.setText(getString(R.string.package_manager_already_install_apps, apps.size()));
        }
        
        int num = 0;
        
        // Counts updatable rows for the header. It also copies any known size onto each row, so a
        // reload keeps the sizes from the last scan.
        for (AppInfo appInfo : apps) {
            
            if (appInfo.canUpdate) {
                num++;
            }
            
            if (mSizeMap.get(appInfo.mPackageName) != null) {
                appInfo.mSize = mSizeMap.get(appInfo.mPackageName).longValue();
            }
        }
        
        mCanUpdateNum.setText(getString(R.string.package_manager_can_update_apps, num));
        
        // Refilling the same list object keeps the adapter's reference valid. The apps list itself
        // may have been extended with the placeholder above.
        mAppInfos.clear();
        mAppInfos.addAll(apps);
        
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter(getActivity(), mAppInfos);
            mListView.setAdapter(mListAdapter);
            
            // Draw the scroll bar over the content
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
        
        // Also refreshes the update and uninstall buttons through the adapter's override.
        mListAdapter.notifyDataSetChanged();
    }   
    
    /**
     * The parameter shadows the field of the same name. Callers pass the saved sortType, or the
     * value they just stored.
     */
    private void getOrder(int sortType) {
     
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "getOrder()");
        }
        
        if (mPackageManagerState != null) {
            // Detaching stops the superseded state from calling back into this fragment.
            mPackageManagerState.setListener(null);
        }
        
        mPackageManagerState = new PackageManagerState();
        mPackageManagerState.setListener(PackageManagerFragment.this);
        // The thread gets the current rows, sizes and sort order, and reports through the new
        // state.
        new PackageManagerThread(getActivity(), mPackageManagerState, mAppInfos, mSizeMap, sortType).start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreate()");
        }
        
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the sort menu does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreateView()");
        }

        View rootView = inflater.inflate(R.layout.package_manager_activity, container, false);

        // This view is shown while data is loading.
        mEmptyView = (LinearLayout)rootView.findViewById(R.id.package_empty_view);
        // The initial visibilities show the loading view. updateList swaps them on the first
        // success.
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyViewProgress = (ProgressBar)rootView.findViewById(R.id.package_loading_progress);
        mEmptyViewText = (TextView)rootView.findViewById(R.id.package_loading_textview);

        mListView = (ListView)rootView.findViewById(R.id.list);
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (Constants.LOG_DEBUG) {
                    AMLog.d(TAG, "onItemClick(), position=" + position + ", id=" + id);
                }
                
                // Row positions match mAppInfos indexes because the adapter uses this same list
                // with position ids.
                if (mAppInfos == null) {
                    return;
                }
                
                if (position >= mAppInfos.size()) {
                    return;
                }
                
                AppInfo appInfo = mAppInfos.get(position);
                // Placeholder rows, rows without a package and rows already downloading
                // (downloaded == 1) can't be selected.
                if (appInfo == null || appInfo.mPackageName == null ||
                        appInfo.mVersion < 0||appInfo.downloaded == 1) {
                    return;
                }
                
                // The checkbox of the clicked view is updated directly, so there is no need to
                // rebind the whole list.
                appInfo.selected = !appInfo.selected;
                CheckBox checked = (CheckBox)view.findViewById(R.id.list_item_checkbox);
                checked.setChecked(appInfo.selected);
                enableHeaderButton();
            }
            
        });
        
        // Clears the icon of a view that goes to the scrap heap, so it no longer holds the bitmap
        // and a reused row does not show the old icon.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                ((ImageView)view.findViewById(R.id.list_item_icon)).setImageBitmap(null);
            }
        });
        
        mAlreadyInstallNum = (TextView)rootView.findViewById(R.id.total_app);
        // Placeholder counts until setList replaces them with real values.
        mAlreadyInstallNum.setText(getString(R.string.package_manager_already_install_apps, "0"));

        mCanUpdateNum = (TextView)rootView.findViewById(R.id.total_update);
        mCanUpdateNum.setText(getString(R.string.package_manager_can_update_apps, "0"));

        mUpdateButton = (Button)rootView.findViewById(R.id.update);
        // Stays disabled until enableHeaderButton finds rows that can be updated.
        mUpdateButton.setEnabled(false);
        mUpdateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Three outcomes are possible. With no updatable row selected, every updatable row
                // is handled. With selected rows of which none is already downloaded (downloaded
                // == 2 with openUrl), the selected rows are downloaded. Otherwise a dialog asks
                // whether to download again or to install what is already downloaded. For example,
                // if A is selected and downloaded and B is selected and not downloaded, the dialog
                // opens.
                boolean selected = false;
                boolean existed = false;
                for (AppInfo updateAppInfo : mAppInfos) {
                    if (updateAppInfo.selected && updateAppInfo.canUpdate) {
                        selected = true;
                        break;
                    }
                }
                
                if (selected) {
                    for (AppInfo updateAppInfo : mAppInfos) {
                        if (updateAppInfo.selected && updateAppInfo.canUpdate &&
                                updateAppInfo.downloaded == 2 && updateAppInfo.openUrl != null) {
                            existed = true;
                            break;
                        }
                    }
                }
                
                if (!selected) {
                    for (int i = 0; i < mAppInfos.size(); i++) {
                        AppInfo updateAppInfo = mAppInfos.get(i);
                        if (updateAppInfo.canUpdate) {
                            if (updateAppInfo.downloaded == 2 && updateAppInfo.openUrl != null) {
                                // A finished download is handed to DownloadReceiver with the
                                // DOWNLOAD_OPEN action and the row's openUrl as data.
                                Intent intent = new Intent("net.renvifen.hamiapps.am.action.DOWNLOAD_OPEN");
                                intent.setClassName("net.renvifen.hamiapps.am", 
                                        DownloadReceiver.class.getName());
                                intent.setData(updateAppInfo.openUrl);
                                getActivity().sendBroadcast(intent);
                                
                            } else if (updateAppInfo.downloaded != 1) {
                                // Rows that are not downloading start a download. Rows already
                                // downloading are skipped.
                                String url = PackageManagerUtility.getApkUrl(getActivity(), updateAppInfo.mPackageName);
                                AMUtility.downloadApp(getActivity(),
                                        updateAppInfo.mPackageName,
                                        updateAppInfo.mVersion,
                                        url,
                                        updateAppInfo.mPackageName,
                                        updateAppInfo.mPackageName);
                                // Marking the row as downloading shows its progress bar, hides its
                                // checkbox and blocks selecting it. Clearing openUrl drops the old
                                // download.
                                updateAppInfo.downloaded = 1;
                                updateAppInfo.openUrl = null;
                            }
                        }
                        // Selection is cleared on every row, not only on updatable rows.
                        updateAppInfo.selected = false;
                    }
                    
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                   
                } else if (!existed) {
                    // Rows already downloading are skipped, but their selection is still cleared.
                    for (int i = 0; i < mAppInfos.size(); i++) {
                        AppInfo updateAppInfo = mAppInfos.get(i);
                        if (updateAppInfo.selected && updateAppInfo.canUpdate
                                && updateAppInfo.downloaded != 1) {
                            String url = PackageManagerUtility.getApkUrl(getActivity(), updateAppInfo.mPackageName);
                            AMUtility.downloadApp(getActivity(),
                                    updateAppInfo.mPackageName,
                                    updateAppInfo.mVersion,
                                    url,
                                    updateAppInfo.mPackageName,
                                    updateAppInfo.mPackageName);
                            updateAppInfo.downloaded = 1;
                            updateAppInfo.openUrl = null;
                        }
                        updateAppInfo.selected = false;
                    }

                    if (mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The choice comes back through onActivityResult with this request code, sent
                    // by the dialog's buttons.
                    showDialog(REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD);
                }
            }
        });

        mUninstallButton = (Button)rootView.findViewById(R.id.uninstall);
        mUninstallButton.setEnabled(false);
        mUninstallButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uninstall the first selected app; the rest follow in onActivityResult
                poolNum = 0;
                // Example: with rows 1 and 4 selected, this click starts the uninstall for row 1
                // and sets poolNum to 2. The result then launches row 4 and sets poolNum to 5, and
                // the next result finds none and refreshes the list.
                for (int i = poolNum; i < mAppInfos.size(); i++) {
                    if (mAppInfos.get(i).selected) {
                        poolNum = i + 1;
                        Uri packageURI = Uri.parse("package:" + mAppInfos.get(i).mPackageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivityForResult(uninstallIntent, REQUEST_CODE_PACKAGE_MANAGER_UNINSTALLED);
                        // Clearing the flag once the uninstall is launched keeps the next scan
                        // from choosing this row again.
                        mAppInfos.get(i).selected = false;
                        break;
                    }
                }
            }
        });

        mProgress = (PackageManagerProgress) rootView.findViewById(R.id.package_manager_progressbar);
        
        // The package on the Intent limits the bind to this app. BIND_AUTO_CREATE creates the
        // service if needed, and the proxy arrives later in onServiceConnected.
        getActivity().bindService(new Intent(IPackageManagerService.class.getName()).setPackage(getActivity().getPackageName()),
                mConnection, Context.BIND_AUTO_CREATE);
        
        // Each new view starts with the default update-first order. Any earlier menu choice is
        // lost.
        sortType = Constants.VALUE_SORT_BY_DEFAULT_UPDATE;
        
        return rootView;
    }

    @Override
    public void onStart() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStart()");
        }
        
        super.onStart();
        
        // Registered while the fragment is started and unregistered in onStop.
        intentFilter = new IntentFilter(Constants.BROADCAST_PROGRESS_BAR_NEED_RESTART);
        getActivity().registerReceiver(mProgressBarReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onResume()");
        }
        
        super.onResume();
        
        // Reattaches to work that ran while paused and handles any state it reached in the
        // meantime. A state that is already FINISHED is handled and cleared here.
        if (mPackageManagerState != null) {
            mPackageManagerState.setListener(this);
            updateList();
        }
        
        if (mAppSizeGetState != null) {
            mAppSizeGetState.setListener(this);
            updateAppSizeList();
        }
        
        // This starts a load on the first resume. It also starts one right after a finished state
        // was handled above, because updateList set the field to null.
        if (mPackageManagerState == null) {
            getOrder(sortType);
        }
    }

    @Override
    public void onPause() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onPause()");
        }
        
        // Detaching the listeners and removing queued runnables stops UI updates while paused. The
        // states stay so onResume can pick them up.
        if (mPackageManagerState != null) {
            mPackageManagerState.setListener(null);
        }
        mHandler.removeCallbacks(mPackageManagerRunnable);
        
        if (mAppSizeGetState != null) {
            mAppSizeGetState.setListener(null);
        }
        mHandler.removeCallbacks(mAppSizeRunnable);
        
        // Dismisses the redownload dialog, so its buttons can't call back while the fragment is
        // paused.
        removeDialog(REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD);
        
        super.onPause();
    }

    @Override
    public void onStop() {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onStop()");
        }
        
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch only logs that case.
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
        
        // Cancels the service's work and removes the callback before unbinding. A RemoteException
        // is only logged, and unbinding still follows.
        if (mPackageManagerService != null) {
            try {
                mPackageManagerService.cancel();
                mPackageManagerService.unregisterCallback(mPackageManagerServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR) {
                    AMLog.e(TAG, e.toString());
                }
            }
        }
        
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onActivityResult()");
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch (requestCode) {
        
            case REQUEST_CODE_PACKAGE_MANAGER_UNINSTALLED:
                // Continues the chain from poolNum. The result code is not checked, so cancelling
                // one uninstall still moves on to the next selected row.
                for (int i = poolNum; i < mAppInfos.size(); i++) {
                    if (mAppInfos.get(i).selected) {
                        poolNum = i + 1;
                        Uri packageURI = Uri.parse("package:" + mAppInfos.get(i).mPackageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivityForResult(uninstallIntent, REQUEST_CODE_PACKAGE_MANAGER_UNINSTALLED);
                        mAppInfos.get(i).selected = false;
                        return;
                    }
                }
                
                // Reached once no selected rows remain. The refresh also resets the header
                // buttons.
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                
                break;
            
            case REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD:
                // The positive button downloads every selected updatable row that is not
                // downloading, including ones already downloaded.
                if (resultCode == Activity.RESULT_OK) {
                    for (int i = 0; i < mAppInfos.size(); i++) {
                        AppInfo updateAppInfo = mAppInfos.get(i);
                        if (updateAppInfo.selected && updateAppInfo.canUpdate
                                && updateAppInfo.downloaded != 1) {
                            String url = PackageManagerUtility.getApkUrl(getActivity(), updateAppInfo.mPackageName);
                            AMUtility.downloadApp(getActivity(),
                                    updateAppInfo.mPackageName,
                                    updateAppInfo.mVersion,
                                    url,
                                    updateAppInfo.mPackageName,
                                    updateAppInfo.mPackageName);
                            updateAppInfo.downloaded = 1;
                            updateAppInfo.openUrl = null;
                        }
                        updateAppInfo.selected = false;
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // The negative button opens only selected rows that already have a download.
                    // Selected rows without a download are not started in this branch.
                    for (int i = 0; i < mAppInfos.size(); i++) {
                        AppInfo updateAppInfo = mAppInfos.get(i);
                        if (updateAppInfo.selected && updateAppInfo.canUpdate &&
                                updateAppInfo.downloaded == 2 && updateAppInfo.openUrl != null) {
                            Intent downloadIntent = new Intent("net.renvifen.hamiapps.am.action.DOWNLOAD_OPEN");
                            downloadIntent.setClassName("net.renvifen.hamiapps.am", 
                                    DownloadReceiver.class.getName());
                            downloadIntent.setData(updateAppInfo.openUrl);
                            getActivity().sendBroadcast(downloadIntent);
                        }
                        updateAppInfo.selected = false;
                    }
                }
                
                // The refresh makes cleared checkboxes and new progress states show, and it
                // recomputes the buttons.
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onSaveInstanceState()");
        }
        
        // Nothing extra is saved, so a recreated fragment rebuilds its list and states with a
        // fresh load.
        super.onSaveInstanceState(outState);
    }

    /**
     * Static with a no-argument constructor, so the framework can recreate it. The dialog type is
     * kept in its arguments Bundle.
     */
    public static class CustomizeDialogFragment extends DialogFragment {
        
        private static final String DIALOG_TYPE = "DIALOG_TYPE";

        public static CustomizeDialogFragment newInstance(int type) {
            CustomizeDialogFragment fg = new CustomizeDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(DIALOG_TYPE, type);
            fg.setArguments(bundle);
            
            return fg;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
            Dialog dialog = null;
            // The type is also the request code passed back. An unknown type returns a null
            // dialog.
            int id = getArguments().getInt(DIALOG_TYPE);

            switch (id) {
                case REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.package_manager_update_redownload_title);
                    builder.setMessage(R.string.package_manager_update_redownload_text);            
                    builder.setPositiveButton(R.string.package_manager_redownload_text,
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The buttons call the target fragment's onActivityResult directly.
                            // The activity Intent passed as data is not read there.
                            getTargetFragment().onActivityResult(REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD,
                                    Activity.RESULT_OK, getActivity().getIntent());
                        }
                    });
                    builder.setNegativeButton(R.string.package_manager_direct_install_text,
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getTargetFragment().onActivityResult(REQUEST_CODE_UPDATE_REDOWNLOAD_WIZARD,
                                    Activity.RESULT_CANCELED, getActivity().getIntent());
                        }
                    });

                    dialog = builder.create();
                    dialog.show();
                    break;
                default:
                    break;
            }
            
            return dialog;
        }
    }
    
    /**
     * Setting the target lets the dialog buttons reach this fragment. The tag "dialog_" + type is
     * the one removeDialog looks up.
     */
    private void showDialog(int type) {
        DialogFragment dialogFrag = CustomizeDialogFragment.newInstance(type);
        dialogFrag.setTargetFragment(this, type);
        dialogFrag.show(getFragmentManager().beginTransaction(), "dialog_" + type);
    }
    
    private void removeDialog(int type) {
        // Does nothing when no dialog with that tag is showing.
        DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog_" + type);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
    
    /**
     * Example: with 3 updatable rows and none selected, the update button is enabled with the
     * all-update text. If 2 rows are selected and 1 is updatable, it shows the selective text with
     * (1). If only non-updatable rows are selected, it is disabled.
     */
    private void enableHeaderButton() {
      int allUpdate = 0;
      int updateSelected = 0;
      int rowSelected = 0;
      for (AppInfo info : mAppInfos) {
          if (info.canUpdate) allUpdate++;
          if (info.selected) {
              rowSelected++;
              if (info.canUpdate) updateSelected++;
          }
      }
      
      if (allUpdate > 0) {
          mUpdateButton.setEnabled(true);
          mUpdateButton.setText(getString(R.string.package_manager_all_update));
          if (rowSelected > 0) {
              if (updateSelected > 0) {
                  mUpdateButton.setText(getString(R.string.package_manager_polling_update)+"("+updateSelected+")");
              } else {
                  mUpdateButton.setEnabled(false);
                  mUpdateButton.setText(getString(R.string.package_manager_polling_update));
              }
          }
      } else {
          mUpdateButton.setEnabled(false);
          mUpdateButton.setText(getString(R.string.package_manager_polling_update));
      }
      
      // Uninstall counts every selected row, whether or not it can be updated, e.g. text plus
      // "(2)".
      if (rowSelected > 0) {
          mUninstallButton.setEnabled(true);
          mUninstallButton.setText(getString(R.string.package_manager_polling_uninstall)+"("+rowSelected+")");
      } else {
          mUninstallButton.setEnabled(false);
          mUninstallButton.setText(getString(R.string.package_manager_polling_uninstall));
      }
      
    }
    
    /**
     * Its mAppInfos field hides the fragment's field, but it holds the same list. LoadAppIcon
     * reads rows through the fragment's field by position.
     */
    private class ListAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<AppInfo> mAppInfos;

        public ListAdapter(Context context, ArrayList<AppInfo> appInfos) {
            super();
            mContext = context;
            mAppInfos = appInfos;
        }

        @Override
        public int getCount() {
            return mAppInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which onItemClick relies on when it indexes mAppInfos.
            return position;
        }
        
        @Override
        public void notifyDataSetChanged() {
            // Every data change also refreshes the header buttons, so callers don't have to call
            // enableHeaderButton themselves.
            super.notifyDataSetChanged();
            enableHeaderButton();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the item layout's root layout parameters are not
                // applied.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.package_manager_item, null);
                holder.icon = (ImageView)convertView.findViewById(R.id.list_item_icon);

                // The icon is made square, with both sides taken from
                // PlatformUtility.getDensityWidth.
                holder.icon.setLayoutParams(new LinearLayout.LayoutParams(PlatformUtility.getDensityWidth(getActivity()), PlatformUtility.getDensityWidth(getActivity())));
                holder.name = (TextView)convertView.findViewById(R.id.list_item_name);
                holder.versionName = (TextView)convertView.findViewById(R.id.list_item_version);
                holder.progress = (ProgressBar)convertView.findViewById(R.id.list_item_progress);
                holder.canUpdate = (ImageView)convertView.findViewById(R.id.list_item_update_logo);
                holder.updateBt = (Button)convertView.findViewById(R.id.list_item_update_bt);
                holder.checkbox = (CheckBox)convertView.findViewById(R.id.list_item_checkbox);
                holder.installLocation = (ImageView)convertView.findViewById(R.id.list_item_install_location);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            AppInfo appInfo = mAppInfos.get(position);
            // Tagging the icon with the row's entry lets LoadAppIcon check whether the view still
            // shows that entry when the load ends.
            holder.icon.setTag(appInfo);

            try {
                // Only real apps without a cached icon are loaded. The view is cleared first so a
                // recycled row shows no stale icon meanwhile.
                if (appInfo.mIcon == null && appInfo.mVersion > 0)
                {
                    holder.icon.setImageBitmap(null);
                    new LoadAppIcon(holder.icon, appInfo.mPackageName, position).execute();
                } else {
                    holder.icon.setImageBitmap(appInfo.mIcon);
                }
            } catch (OutOfMemoryError e) {
            }
            
            holder.name.setText(appInfo.mTitle);
            holder.versionName.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.VISIBLE);
            
            // The size is shown in MiB with two decimals, e.g. 5242880 bytes gives "5.00M". The
            // placeholder (version <= 0) hides version, icon and checkbox.
            if (appInfo.mVersion > 0) {
                holder.versionName.setText(getString(R.string.package_manager_now_version,
                        appInfo.isHamiApp ? getString(R.string.package_manager_app_is_hami) : getString(R.string.package_manager_app_is_3thparty),
                        appInfo.mVersionName, String.format("%.02f", (double)appInfo.mSize/1024./1024.)
                        + "M"
                        ));
            } else {
                holder.versionName.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);
            }
            
            // Recycled views may carry another row's state, so these views are hidden before the
            // row's own state is applied.
            holder.progress.setVisibility(View.GONE);
            holder.canUpdate.setVisibility(View.GONE);
            holder.updateBt.setVisibility(View.GONE);
            
            // The listener reads holder1.openUrl when clicked. Because that is set further down on
            // each bind, it always uses the URL of the row that the view currently shows.
            if (appInfo.downloaded == 2 && appInfo.openUrl != null) {
                holder.updateBt.setVisibility(View.VISIBLE);
                final ViewHolder holder1 = holder;
                holder.updateBt.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("net.renvifen.hamiapps.am.action.DOWNLOAD_OPEN");
                        intent.setClassName("net.renvifen.hamiapps.am", 
                                DownloadReceiver.class.getName());
                        intent.setData(holder1.openUrl);
                        mContext.sendBroadcast(intent);
                    }
                });
                
            } else if (appInfo.downloaded == 1) {
                // A row that is downloading shows progress and hides its checkbox, which matches
                // onItemClick refusing to select it.
                holder.progress.setVisibility(View.VISIBLE);
                holder.checkbox.setVisibility(View.GONE);
            }
            
            if (appInfo.canUpdate) {
                holder.canUpdate.setVisibility(View.VISIBLE);
            }
            
            holder.checkbox.setChecked(appInfo.selected);
            // Copied on every bind, including null, for the install button listener above.
            holder.openUrl = appInfo.openUrl;
            
            final ViewHolder holder1 = holder;
            final String pkn = appInfo.mPackageName;
            holder.icon.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Launches the app if it has a launch intent. If it has none, the click is
                    // forwarded to the install-location view, which opens the app details screen.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(pkn);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    } else {
                        holder1.installLocation.performClick();
                    }
                }
            });
            
            // Reset on every bind because views are recycled. Only apps not limited to internal
            // storage get a move icon, chosen by whether they are on the SD card now.
            holder.installLocation.setImageResource(R.drawable.btn_none);
            
            if (appInfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY) {
                if (appInfo.inSDCard) {
                    holder.installLocation.setImageResource(R.drawable.btn_m2phone);
                } else {
                    holder.installLocation.setImageResource(R.drawable.btn_m2sd);
                }
            }
            
            holder.installLocation.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        final String settingsPackageNameKey = "com.android.settings.ApplicationPkgName";
                        // API 8 (FROYO) reads the package name from the "pkg" extra. Older
                        // releases read it from the settings key.
                        final String packageNameKey = Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : settingsPackageNameKey;

                        // API 9 and later open the app details settings screen with a package URI.
                        // Older releases launch the Settings class directly.
                        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.GINGERBREAD) {
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", pkn, null);
                            intent.setData(uri);

                        } else {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                            intent.putExtra(packageNameKey, pkn);
                        }
                        startActivity(intent);
                        
                    } catch (ActivityNotFoundException anfe) {
                    } catch (Exception e) {}
                }
            });

            return convertView;
        }
    }
    
    /**
     * Loads an app icon off the main thread. The row is captured when the task is created, so the
     * result is stored on that row even if the list changes.
     */
    class LoadAppIcon extends AsyncTask<Object, Void, Bitmap> {

        private ImageView mImageView;
        private String mPackageName;
        private AppInfo mAppInfo;

        public LoadAppIcon(ImageView imageView, String packageName, int position) {
            mImageView = imageView;
            mPackageName = packageName;
            // Uses the fragment's list, which the adapter shares. The position must be valid when
            // the task is created in getView.
            mAppInfo = mAppInfos.get(position);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Runs in the background, so fetching the icon does not block the main thread.
            Bitmap bitmap = AMUtility.getAppIcon(getActivity(), mPackageName);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            try {
                // Shown only while the row still shows this entry, and cached on the entry itself,
                // so a recycled row or a refilled list gets no wrong icon.
                if (mImageView.getTag() == mAppInfo) {
                    mImageView.setImageBitmap(result);
                }
                mAppInfo.mIcon = result;
            } catch (OutOfMemoryError e) {
            }
        }
    }
    
    /**
     * Caches the row's child views in the row's tag. openUrl is copied from the row on each bind.
     */
    static class ViewHolder {

        public ImageView icon;
        public TextView name;
        public TextView versionName;
        public LinearLayout layout;
        public ProgressBar progress;
        public ImageView canUpdate;
        public Button updateBt;
        public CheckBox checkbox;
        public Uri openUrl;
        public ImageView installLocation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onCreateOptionsMenu()");
        }
        
        super.onCreateOptionsMenu(menu, inflater);
        // Called only because onCreate set setHasOptionsMenu.
        inflater.inflate(R.menu.pm_package_activity, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (Constants.LOG_DEBUG) {
            AMLog.d(TAG, "onOptionsItemSelected()");
        }
        
        switch (item.getItemId()) {
            case R.id.menu_size_sort:
                // Each sort choice is saved in sortType and reloads the list with it. The service's
                // RESULT_CHANGED and onResume reuse the saved value.
                sortType = Constants.VALUE_SORT_BY_SIZE;
                getOrder(sortType);
                break;
            case R.id.menu_alphabetically_sort:
                sortType = Constants.VALUE_SORT_BY_NAME;
                getOrder(sortType);
                break;
            case R.id.menu_time_sort:
                sortType = Constants.VALUE_SORT_BY_TIME;
                getOrder(sortType);
                break;
            case R.id.menu_run_sort:
                sortType = Constants.VALUE_SORT_BY_RUN;
                getOrder(sortType);
                break;
            // Returning false leaves other menu items to the host activity or other fragments.
            default:
                return false;
        }
        return true;
    }
}
