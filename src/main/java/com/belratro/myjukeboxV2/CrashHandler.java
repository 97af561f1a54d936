/*
 * Restarts the app after an uncaught exception instead of leaving it crashed. It logs the failure,
 * schedules the home activity to be launched about two seconds later through AlarmManager,
 * finishes the activity held by MapViewV2.appContext and then kills the process. The alarm has to
 * be registered before System.exit, because once the process ends only the pending intent held by
 * the system can bring the app back.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private final Context context;
    private final Class<?> activityClass;
    
    public CrashHandler(Context context, Class<?> activityClass) 
    {
            this.context = context;
            this.activityClass = activityClass;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable exception) 
    {
            Log.wtf(AppState.logTag, "Uncaught exception");
            
            {
                    try
                    {
                            Intent intent = new Intent(context, NSM_home.class);  //INITIATE MAIN ACTIVITY 
                            // NEW_TASK is required because the launch comes from an alarm rather
                            // than from a running activity, and CLEAR_TASK makes the relaunch
                            // start with an empty back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The home activity receives the failure text under the "exception"
                            // extra; a null message gives the literal text "null".
                            intent.putExtra("exception", "exception : excep msg: "+exception.getMessage());
                    
                            
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request
                            // code 0, so the newest exception message is the one delivered.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                            // RTC counts in wall-clock time and does not wake a sleeping device,
                            // so on a sleeping device the restart can come later than the delay.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent); //RESTART APPLICATION AFTER 2 SECONDS
                            
                            ((Activity) MapViewV2.appContext).finish();
                            
                            System.exit(0);  //CLOSE APPLICATION...
                    }
                    catch(Exception ex)
                    {
                    }
            }
    } 
}
