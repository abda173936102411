/*
 * Builds MainActivity with Robolectric, points its httpurl at a ClinicServer on a loopback port,
 * and only then runs the activity's lifecycle. The launch test prints the text in textview1 and
 * the labels of the three buttons.
 */
package com.example.bestcase;

import android.widget.TextView;
import clinic.ClinicServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: does the host's part, starting MainActivity against the clinic stand-in, which takes the place of the
 * app's HTTPS address in plain HTTP on loopback. `mvn -q test -Dtest=Launch` */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static MainActivity start(HttpServer clinic) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        String loopback = "http://127.0.0.1:" + clinic.getAddress().getPort();
        // This must happen before setup(), because the board is already on screen once setup
        // returns, so the lifecycle needs the new address. Text without that exact prefix stays as
        // it is.
        controller.get().httpurl = controller.get().httpurl.replace("https://clinic.example", loopback);
        return controller.setup().get();
    }

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, and start reads the real one back from
        // getAddress().
        HttpServer clinic = ClinicServer.start(0);
        MainActivity activity = start(clinic);
        System.out.println(((TextView) activity.findViewById(R.id.textview1)).getText());
        for (int id : new int[] {R.id.buttonA, R.id.buttonB, R.id.buttonC})
            System.out.println("[" + ((TextView) activity.findViewById(id)).getText() + "]");
        clinic.stop(0);
    }
}
