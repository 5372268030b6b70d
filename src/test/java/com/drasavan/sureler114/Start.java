/*
 * Finds the launcher activity through the package manager's launch intent, builds it under
 * Robolectric and prints each row of its sehirList. It relies on the manifest declaring a launcher
 * activity, on that screen having a list with that id, and on each row view being a TextView.
 */
package com.drasavan.sureler114;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity and prints the
 * rows its first screen shows. Outside the default test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the list's adapter is
        // filled before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.sehirList);
        System.out.println("Started " + launcher.getSimpleName() + ", its list shows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
    }
}
