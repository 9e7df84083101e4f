/*
 * Starts the app the way the launcher does and follows it to the dashboard, checking the beta
 * notice on the way; each screen reached is printed.
 */
package com.dranoren.digitalwallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dranoren.Host;
import com.dranoren.digitalwallet.activity.BetaActivity;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher's SplashActivity as Android opens it, followed until the screen
 * settles; prints the screen reached. Run it alone with: mvn -B -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startReachesDashboard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Host.launch returns the screen the start settled on, which may be a later activity than
        // the SplashActivity launched.
        Activity screen = Host.launch(SplashActivity.class, launch);
        Host.print(screen);
        // The first start shows the beta notice once; the user goes on.
        assertEquals(BetaActivity.class, screen.getClass());
        // Continue on the beta notice starts the next screen, and Host.settle runs the app until
        // it comes to rest, returning the screen then on top.
        screen.findViewById(R.id.rlContinueButton).performClick();
        screen = Host.settle();
        Host.print(screen);
        assertEquals(DashboardActivity.class, screen.getClass());
    }
}
