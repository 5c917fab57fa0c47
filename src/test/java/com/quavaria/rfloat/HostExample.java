/*
 * Calls MainModule's JS methods the way a uni-app page would and prints what each call leaves
 * behind, so its effects can be read rather than asserted. It first prints the permission check
 * and the settings intent that the permission request records, then opens and closes the overlay
 * twice. Only the first round updates the texts. The second round shows that a closed overlay can
 * be opened again. After each open or close it runs the main looper's queued work before it
 * inspects Robolectric's window manager, because the overlay's window is added and removed only
 * during that work.
 */
package com.quavaria.rfloat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: plays the uni-app host's part, as a page would call the module from JS, with Robolectric
 * as the Android host that binds, connects and destroys the service. Not part of the tests: run it
 * with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        MainModule module = new MainModule();
        // MainModule reaches the app's Context through this field, so it has to be set before the
        // first call.
        module.mWXSDKInstance = new UniModule.Instance(app);

        System.out.println("checkPermission() -> " + module.checkPermission());
        module.requestPermission();
        // Robolectric records activities started from the application, and this takes the next
        // recorded intent off that queue instead of launching a settings screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.printf("requestPermission() started %s %s, flags 0x%x%n", intent.getAction(), intent.getData(), intent.getFlags());

        // Two rounds show that closeFloat leaves the module able to open a fresh overlay.
        for (int round = 1; round <= 2; round++) {
            module.openFloat("Back", "tap to return", 180, 18, 14, 300);
            idle();
            System.out.println("openFloat(...) -> " + overlay());
            if (round == 1) {
                module.updateText("Home", "now");
                System.out.println("updateText(\"Home\", \"now\") -> " + overlay());
            }
            module.closeFloat();
            idle();
            System.out.println("closeFloat() -> " + overlay());
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now, so the overlay exists or is gone
        // before overlay() looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Describes the first view the window manager holds, its size and position from the layout
     * params and both texts, or reports that no view is present.
     */
    private String overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        if (views.isEmpty()) {
            return "no overlay";
        }
        View view = views.get(0);
        // MainModule adds the overlay with WindowManager.LayoutParams, so the cast gives access to
        // x and y.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        return String.format("overlay %dx%d at x=%d y=%d, text \"%s\", subText \"%s\"",
                params.width, params.height, params.x, params.y,
                ((TextView) view.findViewById(R.id.action_text)).getText(),
                ((TextView) view.findViewById(R.id.action_state_text)).getText());
    }
}
