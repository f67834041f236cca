/*
 * Keeps a home-screen widget showing the device's free internal storage, refreshing it about every
 * ten seconds. Service creation and refresh start requests add tasks to a list queue. Only the
 * head task runs, on a single background executor; when it finishes it posts a message to the
 * service's handler, which drops the head and starts the next. Each refresh reads a stored
 * message-delivery string, rebuilds the widget views, pushes them to every WidgetSmallProvider
 * instance, and sets a one-shot alarm that restarts the service with the refresh action, closing
 * the loop. onDestroy clears the queue, stops the executor and cancels that alarm.
 */
package net.renvifen.hamiapps.am;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.AMUtility;
import net.renvifen.hamiapps.am.utility.PlatformUtility;
import net.renvifen.hamiapps.am.utility.SettingsUtility;

/** 
 * Widget Small Service 
 */
public class WidgetSmallService extends Service {
	private static final String TAG = WidgetSmallService.class.getSimpleName();

  /**
   * Low priority appends to the queue tail; high priority inserts right behind the head.
   */
  public static final int PRIORITY_LOW = 0;
  public static final int PRIORITY_HIGH = 1;
  private static final int FINISHED_MSG = 1;
  
  private ExecutorService mExecutorService;
  /**
   * Index 0 is the task running or about to run. The list is touched only inside the synchronized
   * enqueue and runFirst, or in onDestroy.
   */
  private ArrayList<WidgetTask> mQueue;
  /**
   * Written by the refresh task on the executor thread and read in setRemoteView on that same
   * thread; true selects the news background.
   */
  private boolean hasMsgDelivery = false;
 
  private PendingIntent getPendingIntent()
  {
      if ( Constants.LOG_DEBUG )
        AMLog.d( TAG,"getPendingIntent()" );
  		
    // Builds the same explicit service intent each time, so the alarm set in setRemoteView and the
    // cancel in onDestroy refer to one matching PendingIntent.
    Intent updateIntent = new Intent( Constants.ACTION_WIDGET_SMALL_REFRESH );
  	updateIntent.setClass( this,WidgetSmallService.class );
  	PendingIntent pi = PendingIntent.getService( this,0,updateIntent,0 );
  	return pi;		
  }
    
  /**
   * update remote view
   */
  private void setRemoteView()
  {
      if ( Constants.LOG_DEBUG )
          AMLog.d( TAG, "setRemoteView()" );
      
      RemoteViews updateViews = new RemoteViews( getPackageName(),R.layout.widget_small );
      // The whole view set is rebuilt on every refresh. A click opens MainActivity with the
      // list-update action, as a new task because a service has no activity stack.
      Intent openAMIntent = new Intent();
      openAMIntent.setClassName( getPackageName(),
                                  getPackageName() + ".MainActivity" );
      openAMIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      openAMIntent.setAction(Constants.ACTION_UPDATE_LIST_MSG);
      
      if( hasMsgDelivery ) {
    	  updateViews.setInt( R.id.widget_small_view,
                  "setBackgroundResource",R.drawable.widget_small_bg_news );
      } else {
    	  updateViews.setInt( R.id.widget_small_view,
                  "setBackgroundResource",R.drawable.widget_small_bg );
      }
      
      PendingIntent piActivity = PendingIntent.getActivity( this,0,openAMIntent,0 );
      updateViews.setOnClickPendingIntent( R.id.widget_small_view,piActivity );
      // Placeholder bar height and texts, replaced below in the same update once the storage
      // figures are read.
      updateViews.setInt( R.id.widget_small_progress,"setHeight",0);
      updateViews.setTextViewText( R.id.widget_small_percent,
                                    getString( R.string.widget_small_default_value ) );
      updateViews.setTextViewText( R.id.widget_small_summary_size,
                                    getString( R.string.widget_free_size,
                                    AMUtility.getWidgetUnitString( 0L ) ));

      long freeSize = PlatformUtility.getAvailableInternalMemory();
      long totalSize = PlatformUtility.getTotalInternalMemory();
      // Despite its name this is the free share of total storage; e.g. 3 GB free of 12 GB gives
      // 25.0, shown as 25.
      double usagePercentage = ( ( (float)freeSize / totalSize ) * 100.0 );
      updateViews.setTextViewText( R.id.widget_small_percent,
                                    String.valueOf( (int)( usagePercentage ) ) );
      updateViews.setTextViewText( R.id.widget_small_summary_size,
                                    getString( R.string.widget_free_size,
                                    AMUtility.getWidgetUnitString( freeSize ) ) );

      // 45 dp converted to pixels for this display, e.g. 90 px at density 2.0. The bar is that
      // height scaled by the free share, so 25% gives 22 px.
      int barMaxHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                                                           45, getResources().getDisplayMetrics() );
      updateViews.setInt( R.id.widget_small_progress, "setHeight",
                          (int)( ( ( (float) barMaxHeight ) * usagePercentage ) / 100 ) );
      
      // Colour bands on the free share: up to 20 is red, above 20 up to 50 is orange, above 50 is
      // green; 25 is orange.
      if( usagePercentage <= 20 ) {
          updateViews.setInt( R.id.widget_small_progress,
                                "setBackgroundResource",R.drawable.widget_small_red );
      } else if( usagePercentage <= 50 ) {
          updateViews.setInt( R.id.widget_small_progress, 
                                "setBackgroundResource",R.drawable.widget_small_orange );
      } else {
          updateViews.setInt( R.id.widget_small_progress, 
                                "setBackgroundResource",R.drawable.widget_small_green );
      }
      
      ComponentName cm = new ComponentName( this, WidgetSmallProvider.class );
      AppWidgetManager am = AppWidgetManager.getInstance( this );
      am.updateAppWidget( cm, updateViews);
  		
      // set alarm
      long currentTime = System.currentTimeMillis();
      currentTime += 10 * 1000; 	// 10 seconds
  		
      AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
      // RTC does not wake the device. The alarm fires the refresh action into onStart, so each
      // completed refresh schedules the next.
      alarmManager.set( AlarmManager.RTC,currentTime,getPendingIntent() );
  }
  
	/**
	 * Bound to the thread that constructs the service, so runFirst after a finished task runs
	 * there rather than on the executor thread.
	 */
	private final Handler mHandler = new Handler(){
	  public void handleMessage( Message msg ) {
          switch( msg.what ) {
              case FINISHED_MSG:
        	      runFirst(); 
        	      break;
              default:
                  super.handleMessage( msg );
          }
      }
	};
      
  private synchronized void enqueue( WidgetTask task,int priority ) {
      if ( Constants.LOG_DEBUG )
        AMLog.d( TAG,"enqueue()" );
      
      // With an empty queue or low priority, append. Otherwise insert at index 1 so the head
      // already handed to the executor keeps its place, e.g. [A running, B] plus high C gives [A,
      // C, B].
      if( mQueue.size() == 0 || priority == PRIORITY_LOW ) {
          mQueue.add( task );
      } else {
          mQueue.add( 1, task );		
      }
      // Acts only if the head is pending or already finished; a running head is left alone and its
      // finish message moves the queue on.
      runFirst();		
  }
  
  /**
   * A pending head is marked running and submitted. A finished head is removed and the check
   * repeats on the new head. A running head or an empty queue leaves everything as is.
   */
  private synchronized void runFirst()
  {
      if ( Constants.LOG_DEBUG )
      	AMLog.d( TAG,"runFirst()" );
  	
      if( mQueue.size() > 0 ) { 
      	WidgetTask task = mQueue.get( 0 );
      	if( task.getStatus() == WidgetTask.STATUS_PENDING  ) {
      		synchronized( task ) {
      			// Marked running before submit so a second runFirst call cannot submit the same
      			// task twice.
      			task.mStatus = WidgetTask.STATUS_RUNNING;
      		}
      		mExecutorService.submit( task );
      	} else if( task.getStatus() == WidgetTask.STATUS_FINISHED ) {
    	    mQueue.remove( 0 );
    	    runFirst();
    	}
      }        
  }
  
  @Override
  public IBinder onBind(Intent intent) {
  	if ( Constants.LOG_DEBUG )
      AMLog.d( TAG,"onBind()" );
    // The service is only started by intents and alarms; binding is refused.
    throw new UnsupportedOperationException();
  }

  /**
   * create Executors, queue, intent context
   */
  @Override
  public void onCreate()
  {
      if ( Constants.LOG_DEBUG )
          AMLog.d( TAG,"onCreate()");
      
      super.onCreate();		

      mQueue = new ArrayList<WidgetTask>();
      mExecutorService = Executors.newSingleThreadExecutor();

      // Initial refresh when the service first comes up; the queue is empty, so priority makes no
      // difference here.
      enqueue( new WidgetTask( getApplicationContext(), WidgetTask.REFRESH_ACTION ), PRIORITY_HIGH );      
  }
  
  /**
   * start service when is called
   */
  @Override
  public void onStart( Intent intent, int startId )
  {
      if ( Constants.LOG_DEBUG )
          AMLog.d(TAG, "onStart(), action=" + ( intent != null ? intent.getAction() : null ) );
      
      super.onStart( intent, startId );
      
      // Only the refresh action sent by the alarm queues work; other or null intents just keep the
      // service started.
      if ( (intent != null) && (intent.getAction()!= null) && 
          Constants.ACTION_WIDGET_SMALL_REFRESH.equals( intent.getAction() ) )
      {
          enqueue( new WidgetTask( getApplicationContext(), WidgetTask.REFRESH_ACTION ), PRIORITY_LOW );            
      }
  }  

  /**
   * release queue, executor and alarm
   */
  @Override
  public void onDestroy()
  {
    if (Constants.LOG_DEBUG)  
      AMLog.d( TAG,"onDestroy()" );
    
  	mQueue.clear();
  	// Interrupts any running task. If it still posts its finish message, runFirst finds an empty
  	// queue and does nothing.
  	mExecutorService.shutdownNow();

  	AlarmManager am = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
  	am.cancel( getPendingIntent() );	// Cancel Alarm Service

  	super.onDestroy();
  }
  
  /**
   * One unit of queued work. Its status moves pending, running, finished under the task's own
   * monitor, which the queue reads through getStatus.
   */
  private class WidgetTask implements Runnable {
    private static final String TAG = "WidgetSmallService." + "WidgetTask";

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int REFRESH_ACTION = 0;
    private Context mContext = null;
    private int mStatus = STATUS_PENDING;
    private int mAction = REFRESH_ACTION;
    
    public WidgetTask( Context context, int action )
    {
        mContext = context;
        mStatus = STATUS_PENDING;
        mAction = action;
    }
    
    public int getStatus()
    {
        if ( Constants.LOG_DEBUG )
            AMLog.d( TAG, "getStatus()" );
        synchronized( this ) { 
            return mStatus; 
        }
    }
    
  	public void run() {
  	    if ( Constants.LOG_DEBUG ) 
  	    	AMLog.d( TAG, "Run()");
  
        // Covers a task run without runFirst having marked it.
        if( getStatus() == STATUS_PENDING ) {
            synchronized( this ) {
                mStatus = STATUS_RUNNING;
            }
        }
  		
        if( this.mAction == REFRESH_ACTION ) {
            // Reset on each refresh, then set only when the stored info splits on ",,," into
            // exactly four parts.
            hasMsgDelivery = false;
            String info = SettingsUtility.getMsgDeliveryInfo( WidgetSmallService.this );
            if( info != null ) {
            	String[] s = info.split( ",,," );
  			  
	            if( s.length == 4 ) {
	            	hasMsgDelivery = true ;
	            }
            }
  	  
  			WidgetSmallService.this.setRemoteView();                        
        }
        
        synchronized( this ) {
            mStatus = STATUS_FINISHED;
        }	
      
        // Hands completion back to the handler so runFirst removes this task and starts the next
        // one.
        mHandler.sendEmptyMessage( FINISHED_MSG );
    }		
  }
}
