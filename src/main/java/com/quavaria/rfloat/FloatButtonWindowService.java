/*
 * Shows a square button that floats over other apps, which the user can drag around the screen or
 * tap to bring the host app back to the front. onCreate reads the screen size and status-bar
 * height, builds the window layout params and inflates the button view. onBind adds that view as
 * an overlay and applies the label texts, sizes and click threshold from the intent, then returns
 * a binder whose getService hands callers this instance for update_text. The touch listener and
 * onBind both change the shared wmParams and push them with updateViewLayout. The touch listener
 * moves the window on drags and treats short presses as clicks.
 */
package com.quavaria.rfloat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatButtonWindowService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private View mFloatingLayout;
    private TextView mActionText;
    private TextView mActionStateText;
    private LinearLayout mactionBt;
    private LayoutInflater inflater;
    /**
     * Set in onCreate and cleared in onDestroy; it is static, so it can be read without binding to
     * the service.
     */
    public static boolean isStarted = false;
    private boolean init_state = true;
    private boolean mWindowManagerInit = false;
    /**
     * Side length in pixels of the square button. onCreate defaults it to a sixth of the screen
     * width, for example 1080 / 6 = 180, and onBind replaces it with the boxSize extra.
     */
    private int nolmalW = 0;
    ScreenProperty screenProperty;
    /**
     * Smallest y the window may take while being dragged.
     */
    private int statusBarHeight = 0;
    private int mStartX, mStartY;


    /**
     * MainModule's connection casts the returned IBinder to this type to reach the service object
     * directly.
     */
    public class FloatButtonWindowServiceBinder extends Binder {
        public FloatButtonWindowService getService() {
            return FloatButtonWindowService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 初始化悬浮窗控制
        showFloatingWindow();
        // Without the window there is nothing to control, so no binder is handed out.
        if (!mWindowManagerInit) {
            return null;
        }
        if (intent != null) {
            String text = intent.getStringExtra("text");
            String subText = intent.getStringExtra("subText");
            // The defaults apply only when an extra is absent.
            nolmalW = intent.getIntExtra("boxSize", 180);
            int textSize = intent.getIntExtra("textSize", 18);
            int subTextSize = intent.getIntExtra("subTextSize", 18);
            CLICK_TIME_THRESHOLD = intent.getIntExtra("click_time_threshold", 300);
            // The box size from the intent replaces the screen-width default from onCreate, and the
            // box is centred again for it, as in getParam.
            wmParams.width = nolmalW;
            wmParams.height = nolmalW;
            // Example: on a 2400 px tall screen with a box of 180, y = (2400 - 180) / 2 = 1110.
            wmParams.y = (screenProperty.getScreenHeightPx() - wmParams.height) / 2;
            // The view is already attached at this point, so the new size goes through
            // updateViewLayout rather than through addView.
            mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
            mActionText.setText(text);
            mActionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            mActionStateText.setText(subText);
            mActionStateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextSize);
        }
        return new FloatButtonWindowServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        screenProperty = MainModule.getAndroiodScreenProperty(this);
        nolmalW = screenProperty.getScreenWidthPx() / 6;
        statusBarHeight = MainModule.stateBarHeight(this);
        initWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isStarted is cleared only here, together with removing the overlay if it was added.
        if (null != mWindowManager) {
            if (mWindowManagerInit) {
                mWindowManager.removeView(mFloatingLayout);
            }
            isStarted = false;
        }
    }

    /**
     * @param title    按钮主要文字
     * @param subTitle 按钮次要文字
     */
    public void update_text(String title, String subTitle) {
        // Both labels are looked up only after the overlay has been added. MainModule reaches this
        // method only through the binder, and onBind returns that binder only in that case.
        mActionText.setText(title);
        mActionStateText.setText(subTitle);
    }

    private void initWindow() {
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wmParams = getParam();
        inflater = LayoutInflater.from(getApplicationContext());
        // The view is inflated with no parent, so its window size and position come only from
        // wmParams when it is added.
        mFloatingLayout = inflater.inflate(R.layout.float_button_window, null);
    }

    /**
     * TYPE_APPLICATION_OVERLAY needs the overlay permission, which checkFloatPermission reports.
     * Without it, addView fails and showFloatingWindow leaves the window out.
     */
    private WindowManager.LayoutParams getParam() {
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        wmParams.format = PixelFormat.RGBA_8888;  //指示图片可以是透明的
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath. FLAG_NOT_TOUCH_MODAL passes
        // touches outside the button's bounds to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.width = nolmalW;  //宽
        wmParams.height = nolmalW;
        // With TOP | START, x and y are offsets from the screen's top-left corner, so x = 0 places
        // the button against the left edge.
        wmParams.gravity = Gravity.TOP | Gravity.START;
        wmParams.x = 0;
        // 垂直居中
        wmParams.y = (screenProperty.getScreenHeightPx() - wmParams.height) / 2;
        return wmParams;
    }

    private void showFloatingWindow() {
        try {
            mWindowManager.addView(mFloatingLayout, wmParams);
        } catch (WindowManager.BadTokenException e) {
            // The system refuses the overlay without the permission; mWindowManagerInit stays false.
            Log.e(TAG, "悬浮窗添加失败", e);
            return;
        }
        // The views are looked up only after addView succeeds, and mWindowManagerInit turns true
        // only after they are in place.
        mActionText = mFloatingLayout.findViewById(R.id.action_text);
        mActionStateText = mFloatingLayout.findViewById(R.id.action_state_text);
        mactionBt = mFloatingLayout.findViewById(R.id.action_bt);
        mWindowManagerInit = true;
        // 添加手指滑动事件
        mFloatingLayout.setOnTouchListener(new FloatingListener());
    }

    /**
     * Gesture state that persists between the touch events of a single press.
     */
    private int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY;
    private int mStopX, mStopY;
    private boolean isMove;
    private long mTouchDownTime;
    // 点击的响应时间阈值，因为手速有快有慢，保证悬浮窗口的可操作性，默认点击的响应时长为300ms。
    private long CLICK_TIME_THRESHOLD = 300;

    /**
     * 描述：悬浮框触摸监听器。
     */
    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 如果是悬浮窗口状态，则接管触屏移动
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录按下的时间，在Action-up中计算时长
                    mTouchDownTime = System.currentTimeMillis();
                    isMove = false;
                    //【相对于屏幕】在整个屏幕当中的位置
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    //【相对于悬浮窗】记录初始坐标
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //【相对于屏幕】在整个屏幕当中的位置
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    //【相对于原位置】偏移量
                    wmParams.x += mTouchCurrentX - mTouchStartX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    // Only the upper bound is enforced here, so the button cannot be dragged over
                    // the status bar. The x position and the bottom edge are not limited.
                    if (wmParams.y <= statusBarHeight) {
                        wmParams.y = statusBarHeight;
                    }
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
                    //【相对于屏幕】记录初始坐标
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getX();
                    mStopY = (int) event.getY();
                    // 按下时长短于阈值视为点击，把应用切回前台
                    if (System.currentTimeMillis() - mTouchDownTime < CLICK_TIME_THRESHOLD) {
                        MainModule.moveAppToFront(FloatButtonWindowService.this);
                    }
                    break;
            }
            //返回true拦截此事件
            return true;
        }
    }


}
