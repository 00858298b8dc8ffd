/*
 * Base class for the manager tests. Before each test it starts an IMSServer on a loopback port,
 * loaded from a user list file, and initialises IMSSdk against that port. After each test it stops
 * the server. The await helper turns a listener-form call into a blocking one by idling the
 * Robolectric main looper until the listener fires.
 */
package cn.com.brivotia.mobile.android.managers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.server.IMSServer;

import java.io.File;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the IMS server stand-in on loopback and sets IMSSdk up against it, as the app does. */
public abstract class ImsTestBase {
    protected Context context;
    protected IMSServer server;

    @Before
    public void setUpSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new IMSServer("ims", new File("stubs/cn/com/brivotia/mobile/server/ims-users.txt"));
        // start returns the port, so the server must be running before IMSSdk.init can build the
        // loopback address.
        int port = server.start();
        IMSSdk.init(context, "ims", "", new IMSDefaultNetworkImpl(context, "127.0.0.1:" + port, null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs a listener form and waits (running the main looper) for its one Result. */
    protected static Result await(Consumer<Result.ResultListener> call) throws InterruptedException {
        final Result[] box = new Result[1];
        // A one-slot array lets the lambda store the result despite the effectively-final rule.
        call.accept(result -> box[0] = result);
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper runs callbacks posted to it. After 30 seconds the loop gives up,
        // and the assertion below then fails.
        while (box[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no result", box[0]);
        return box[0];
    }
}
