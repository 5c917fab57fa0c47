/*
 * Drives MainModule as the host does and checks the overlay it leaves in Robolectric's window
 * manager. Two shadows replace platform behaviour. One records the task ids passed to
 * moveTaskToFront, and the other throws from addView while its refuse flag is set. Both keep their
 * state in static fields, so setUp clears them before each test and gives the module an instance
 * around the application. Helpers open the overlay and wait for the main looper, read its params
 * and texts, send synthetic touches and fake the running task list.
 */
package com.quavaria.rfloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job started from MainModule as the host calls it; Robolectric binds the real service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainModuleTest.TaskMover.class, MainModuleTest.OverlayRefuser.class})
public class MainModuleTest {
    /** Robolectric leaves moveTaskToFront a no-op: this records the tasks it is asked to move. */
    @Implements(ActivityManager.class)
    public static class TaskMover extends ShadowActivityManager {
        /**
         * Static, so tests read it by class name. It would carry ids over from earlier tests if
         * setUp did not clear it.
         */
        static final List<Integer> moved = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            moved.add(taskId);
        }
    }

    /** As the system does for an app without the overlay permission, this refuses the window when told. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class OverlayRefuser extends ShadowWindowManagerImpl {
        /**
         * Static flag read on every addView. A test that sets it must reset it, and setUp also
         * resets it.
         */
        static boolean refuse;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (refuse) {
                // Throws the exception type the system uses for a refused window, so MainModule's
                // handling of a failed add is exercised. The message is only descriptive.
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            }
            // While not refusing, the view is recorded as usual so getViews can list it.
            super.addView(view, params);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MainModule module = new MainModule();

    @Before
    public void setUp() {
        module.mWXSDKInstance = new UniModule.Instance(app);
        TaskMover.moved.clear();
        OverlayRefuser.refuse = false;
    }

    private List<View> overlays() {
        // getViews lists the views added to the window manager and not yet removed.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private View open(int clickTimeThreshold) {
        module.openFloat("Back", "tap", 180, 18, 14, clickTimeThreshold);
        // The overlay appears only once the main looper's queued work has run, so this idle comes
        // before the count check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one view must be present, so a second overlay added by mistake fails here.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    private static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private static void touch(View overlay, int action, float x, float y) {
        // Sends one synthetic event straight to the overlay's root view. Both times and the meta
        // state are zero.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void setTasks(String... packages) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String pkg : packages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Ids are numbered from 1 in argument order, so setTasks("com.other.app", pkg) gives
            // this package's task id 2.
            task.id = tasks.size() + 1;
            task.topActivity = new ComponentName(pkg, pkg + ".Main");
            tasks.add(task);
        }
        // Gives the list to Robolectric's ActivityManager shadow and replaces any earlier list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    @Test
    public void openFloatShowsTheCentredBoxWithItsTexts() {
        View overlay = open(300);
        WindowManager.LayoutParams params = params(overlay);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
        assertEquals(180, params.width);
        assertEquals(180, params.height);
        assertEquals(0, params.x);
        // The box starts at x 0 and y (470 - 180) / 2 = 145. The drag test relies on that 145.
        assertEquals((470 - 180) / 2, params.y);
        assertEquals("Back", text(overlay, R.id.action_text));
        assertEquals("tap", text(overlay, R.id.action_state_text));
        // The 14 passed to openFloat must come back from getTextSize with no rounding allowed.
        assertEquals(14f, ((TextView) overlay.findViewById(R.id.action_state_text)).getTextSize(), 0f);
        assertTrue(FloatButtonWindowService.isStarted);
    }

    @Test
    public void updateTextChangesBothTexts() {
        View overlay = open(300);
        module.updateText("Home", "now");
        assertEquals("Home", text(overlay, R.id.action_text));
        assertEquals("now", text(overlay, R.id.action_state_text));
    }

    @Test
    public void closeFloatRemovesTheOverlayAndOpenFloatWorksAgain() {
        open(300);
        module.closeFloat();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        // isStarted is a static flag on the service, and it has to fall back to false when the
        // overlay closes.
        assertFalse(FloatButtonWindowService.isStarted);
        // A second open succeeds only if closing cleared whatever the first open left behind.
        open(300);
    }

    @Test
    public void updateTextAndCloseFloatDoNothingWhileNothingIsOpen() {
        // With nothing open, both calls must return without throwing and must add no window.
        module.updateText("Home", "now");
        module.closeFloat();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void openFloatWithoutThePermissionShowsNothingUntilClosedAndOpenedAgain() {
        // The refused add happens during the idle below, not inside openFloat itself.
        OverlayRefuser.refuse = true;
        module.openFloat("Back", "tap", 180, 18, 14, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        module.updateText("Home", "now");
        // The update and close calls after a failed open must not throw. The reopen further down
        // then shows the failure left no stale state.
        module.closeFloat();
        shadowOf(Looper.getMainLooper()).idle();
        OverlayRefuser.refuse = false;
        open(300);
    }

    @Test
    public void checkPermissionIsTrueOnlyWhenTheOverlayOpIsAllowed() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and MODE_IGNORED must both give
        // false.
        for (int mode : new int[] {AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_DEFAULT, AppOpsManager.MODE_IGNORED}) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, module.checkPermission());
        }
    }

    @Test
    public void requestPermissionOpensThisPackagesOverlaySettings() {
        module.requestPermission();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals(Uri.parse("package:com.quavaria.rfloat"), intent.getData());
        // The flags must be exactly NEW_TASK, which Android requires to start an activity from a
        // non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void dragMovesTheBoxByTheFingerButNeverAboveTheStatusBar() {
        View overlay = open(300);
        // Finger moves by (30, 30), so the box goes from (0, 145) to (30, 175).
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 40, 130);
        assertEquals(30, params(overlay).x);
        assertEquals(145 + 30, params(overlay).y);
        // A move far above the screen must clamp y to the status bar height rather than go
        // negative.
        touch(overlay, MotionEvent.ACTION_MOVE, 40, -1000);
        assertEquals(MainModule.stateBarHeight(app), params(overlay).y);
        // Guards the clamp check above, which would prove nothing if the height were zero.
        assertTrue(MainModule.stateBarHeight(app) > 0);
    }

    @Test
    public void tapBringsThisPackagesTaskToTheFront() {
        // This package's task is second, so it gets id 2.
        setTasks("com.other.app", app.getPackageName());
        View overlay = open(300);
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(TaskMover.moved.isEmpty());
        // Every recorded move must be task 2, so moving the other app's task 1 fails the test.
        assertTrue(TaskMover.moved.stream().allMatch(id -> id == 2));
    }

    @Test
    public void aLongPressOrNoTaskOfThisPackageBringsNothingForward() throws InterruptedException {
        setTasks(app.getPackageName());
        // A threshold of 5 ms with a 50 ms sleep between down and up turns the first press into a
        // long press.
        View overlay = open(5);
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        Thread.sleep(50);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        // Once the list holds no task of this package, even a quick tap must move nothing.
        setTasks("com.other.app");
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(TaskMover.moved.isEmpty());
    }
}
