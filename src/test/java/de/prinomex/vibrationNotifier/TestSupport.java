/*
 * Shared setup for the Robolectric tests. It clears the app's static database and receiver fields
 * left over from earlier tests, and registers fake installed packages with the shadow package
 * manager. It also wires a PlayStoreStandIn as the binder the app receives when it binds the Play
 * Store billing intent.
 */
package de.prinomex.vibrationNotifier;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStoreStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What each test needs: a fresh database, an installed app, and the Play Store's billing side */
final class TestSupport {

    private TestSupport() {
    }

    /** Robolectric gives each test a new app, but the app's statics outlive it */
    static void resetStatics() throws Exception {
        // The fields are private, so reflection is used. Clearing the static instance stops a
        // value cached under an earlier test's application from carrying over, and the open
        // counter goes back to zero with it.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field count = AppDatabase.class.getDeclaredField("openCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
        // A receiver held in this static field by an earlier test would otherwise still be set
        // when the next test starts.
        Field receiver = VibrationService.class.getDeclaredField("screenReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel gives the package a fixed label without any string resource, so
        // label lookups return this text.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Hands the stand-in to the app's bindService, as the Play Store would */
    static PlayStoreStandIn playStore() {
        PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                null, store);
        return store;
    }
}
