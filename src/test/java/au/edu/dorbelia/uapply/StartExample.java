/*
 * Rather than naming a class, it resolves the LAUNCHER activity from the manifest and builds it
 * with the launch intent. It then waits until that activity starts another one and builds
 * MainActivityMat from the recorded intent, reaching the Home screen the way a device would.
 * Everything is printed to standard out and nothing is asserted, so the method fails only when a
 * step throws.
 */
package au.edu.dorbelia.uapply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The app's start, as the phone's launcher does it: the LAUNCHER activity of the manifest runs
 * its course update against the admissions stand-in, then hands on to the Home screen, whose
 * contents are printed. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Called before any activity is built, so the course update that the launch screen runs
        // has a server to answer it.
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first LAUNCHER match, which is the app's start screen as long as the manifest
        // declares one launcher activity.
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        System.out.println("Launching " + launcher.getName());

        @SuppressWarnings("unchecked")
        ActivityController<?> launchScreen = Robolectric.buildActivity(
                (Class<android.app.Activity>) launcher, launch).setup();
        final android.app.Activity launchActivity = launchScreen.get();
        // `peekNextStartedActivity` leaves the recorded intent in place, so
        // `getNextStartedActivity` below can still take it.
        AppTestSupport.waitFor(() -> shadowOf(launchActivity).peekNextStartedActivity() != null);
        Intent next = shadowOf(launchActivity).getNextStartedActivity();
        // Read after the hand-off has been seen, so the printed date is the one stored by the
        // update the launch screen ran.
        System.out.println("Course data updated on " + new au.edu.dorbelia.uapply.util.SharedPrefUtility(app)
                .getDateLastUpdated());

        MainActivityMat main = Robolectric.buildActivity(MainActivityMat.class, next).setup().get();
        AppTestSupport.idleFor(500);
        System.out.println("Screen: " + main.getTitle());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        // Joins the drawer titles with " | " and puts no separator before the first, so three
        // items print as "A | B | C".
        for (int i = 0; i < drawer.size(); i++) {
            items.append(i == 0 ? "" : " | ").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        // Only child 0 of `home_container` is searched for rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.home_container)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only visible LinearLayout rows are printed, and each is assumed to hold its label as
            // child 1; hidden rows and rows of other view types are skipped rather than cast.
            if (row.getVisibility() == View.VISIBLE && row instanceof LinearLayout) {
                TextView label = (TextView) ((LinearLayout) row).getChildAt(1);
                System.out.println("Home row: " + label.getText());
            }
        }
        launchScreen.destroy();
    }
}
