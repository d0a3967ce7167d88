/*
 * Runs the app as a launcher would: from the package's launch intent it builds each requested
 * activity, prints its class name, lets its main looper run for three simulated seconds, and
 * follows the next activity it started, stopping when one starts none. CheckVersionServer is
 * started first so version checks get an answer.
 */
package cn.ixvanex.qm;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would: the launcher activity, then each screen it asks for. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        appvendor.CheckVersionServer.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.ixvanex.qm");
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println(activity.getClass().getSimpleName());
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
