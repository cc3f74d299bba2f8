/*
 * Starts MarketServer once per test class, before Robolectric builds the Application, and stops it
 * after the last test of the class. It also gives subclasses a polling wait for work that finishes
 * on background threads.
 */
package com.ralderex.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralderex.app.common.utils.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.market.MarketServer;

/**
 * Base of the test classes that reach the market stand-in server. It is up before Robolectric
 * creates the Application, whose onCreate starts the market refresh and the configuration fetch.
 */
public abstract class WithMarketServer extends TestDevice {
    @BeforeClass
    public static void startServer() throws IOException {
        MarketServer.start();
    }

    @AfterClass
    public static void stopServer() {
        MarketServer.stop();
    }

    /** The server up again (a test may have stopped it) and the start-up market refresh done. */
    protected static void awaitStartupRefresh(Context app) throws Exception {
        // The refresh can only complete against a running server, so the server is started before
        // waiting.
        MarketServer.start();
        awaitServerWork(() -> PreferenceUtils.getLocalStatShared(app).getLong("last_market_update_time", 0) != 0);
    }

    /** Waits (at most 10 s) for work on other threads; the main thread does not run meanwhile. */
    protected static void awaitServerWork(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each wait. An exception it throws stops the wait and
        // reaches the caller. Past 10 s the assertion fails with "timed out". Because the main
        // looper is never idled here, the condition must depend only on work done on background
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
