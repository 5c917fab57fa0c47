/*
 * Exposes the floating button to uni-app JavaScript: opening and closing it, updating its text,
 * and checking or requesting the overlay permission. It also provides static helpers that the
 * service calls. openFloat binds FloatButtonWindowService with the settings as intent extras. The
 * connection callback then stores the service instance, which updateText uses. closeFloat unbinds
 * the service and drops the stored instance.
 */
package com.quavaria.rfloat;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class MainModule extends UniModule {
    private final String TAG = "MainModule";
    /**
     * Set only in onServiceConnected and cleared in closeFloat. It stays null between bindService
     * and the connection callback.
     */
    private FloatButtonWindowService mFloatButtonWindowService;
    // Set while bound, even before onServiceConnected or when the service hands out no binder.
    private boolean mBound;

    @UniJSMethod(uiThread = false)
    public void openFloat(String text, String subText, int boxSize, int textSize, int subTextSize, int click_time_threshold) {
        if (mFloatButtonWindowService == null) {
            // The extras added below are read by the service's onBind.
            Intent mServiceIntent = new Intent(mWXSDKInstance.getContext(), FloatButtonWindowService.class);
            // 传递参数
            mServiceIntent.putExtra("text", text);
            mServiceIntent.putExtra("subText", subText);
            mServiceIntent.putExtra("boxSize", boxSize);
            mServiceIntent.putExtra("textSize", textSize);
            mServiceIntent.putExtra("subTextSize", subTextSize);
            mServiceIntent.putExtra("click_time_threshold", click_time_threshold);

            // BIND_AUTO_CREATE creates the service if it is not running, so its onCreate and then
            // onBind run. The service is never started with startService, so this binding is what
            // keeps it alive.
            boolean bindService = mWXSDKInstance.getContext().bindService(mServiceIntent, mFloatButtonWindowConnection, Context.BIND_AUTO_CREATE);
            mBound = bindService;
            if (bindService) {
                Log.e(TAG, "悬浮窗服务开启成功！");
            } else {
                Log.e(TAG, "悬浮窗服务开启失败！");
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void closeFloat() {
        if (mBound) {
            try {
                // Unbinding the only connection lets the system destroy the service, and its
                // onDestroy removes the overlay view.
                mWXSDKInstance.getContext().unbindService(mFloatButtonWindowConnection);
            } catch (Exception e) {
            }
            mFloatButtonWindowService = null;
            mBound = false;
        }
    }

    /**
     * Runs on the UI thread because update_text changes TextViews, which Android allows only on
     * the main thread.
     */
    @UniJSMethod(uiThread = true)
    public void updateText(String text, String subtext) {
        if (mFloatButtonWindowService != null) {
            mFloatButtonWindowService.update_text(text, subtext);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean checkPermission() {
        return checkFloatPermission(mWXSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public void requestPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI opens the overlay settings page for this app specifically.
        intent.setData(Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    private final ServiceConnection mFloatButtonWindowConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only because the service returns its own Binder subclass within the
            // same process.
            mFloatButtonWindowService = ((FloatButtonWindowService.FloatButtonWindowServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("mFloatButtonConnection", "服务关闭了");
        }
    };


    /**
     * 判断浮窗权限
     *
     * @param context :
     * @return : boolean
     */
    public boolean checkFloatPermission(Context context) {
        AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsMgr == null)
            return false;
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as granted,
        // so MODE_DEFAULT or MODE_IGNORED gives false.
        int mode = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW
                , android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 获取手机屏幕参数
     *
     * @param context :
     * @return : ScreenProperty
     */
    public static ScreenProperty getAndroiodScreenProperty(Context context) {
        // The returned width and height are the default display's pixel metrics.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;  // 屏幕宽度（像素）
        int height = dm.heightPixels; // 屏幕高度（像素）
        float density = dm.density;   // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDpi = dm.densityDpi; // 屏幕密度DPI（120 / 160 / 240）

        return new ScreenProperty(width, height);

    }

    /**
     * 获取android手机状态的高度
     *
     * @param context :
     * @return : int
     */
    public static int stateBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        //获取statusBarHeight resource下/dimen目录中
        result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Looks through up to 100 running tasks for the first one whose top activity belongs to this
     * package, and brings that task to the front. moveTaskToFront requires the REORDER_TASKS
     * permission.
     */
    public static void moveAppToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {
            if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                activityManager.moveTaskToFront(taskInfo.id, 0);
                activityManager.moveTaskToFront(taskInfo.id, 0);
                break;
            }
        }
    }
}
