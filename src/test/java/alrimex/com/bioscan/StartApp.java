package alrimex.com.bioscan;

import static alrimex.com.bioscan.Fixtures.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's start on this machine (README): Robolectric is the host. Each launcher activity of the
 * manifest is launched through the launcher's intent, with both stand-in readers plugged in and
 * two users on the phone, and a screenshot of each screen goes to target/screens/. Then the
 * report's grid icon leads to SelectDateActivity and on to ViewMonthlyReport. Run it with
 * mvn -B test -Dtest=StartApp (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        attach(SECUGEN_VENDOR);
        attach(FP07_VENDOR);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        write("bioscan.csv", HEADER + user("1", "Asha", "Rao", "Engineer", secugenTemplate(secugenFinger(1)))
                + user("2", "Omar", "Khan", "Accountant", secugenTemplate(secugenFinger(2))));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        write(today + ".csv", "id,time,fullname\n1,-,Asha Rao\n2,-,Omar Khan\n1,09:02:11,Asha Rao\n1,17:45:03,Asha Rao\n");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> entries = app().getPackageManager().queryIntentActivities(launcher, 0);
        Activity report = null;
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(launcher).setClassName(app(), entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = show(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent);
            if (activity instanceof ViewReport) report = activity;
        }

        report.findViewById(R.id.gridView).performClick();
        Activity select = show(SelectDateActivity.class, shadowOf(report).getNextStartedActivity());
        select.findViewById(R.id.btnShowReport).performClick();
        show(ViewMonthlyReport.class, shadowOf(select).getNextStartedActivity());
    }

    private static Activity show(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        System.out.println("screen " + screen.getName() + ": " + screenshot(activity, screen.getSimpleName()));
        return activity;
    }
}
