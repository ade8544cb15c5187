package com.torlevia.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;

import stub.Run;
import stub.WalletServer;

/** What every screen test starts from: the server stand-in running, and the app's preferences new. */
public abstract class AppTest {
    static WalletServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WalletServer.start();
    }

    @Before
    public void freshPreferences() {
        // the app caches its preferences statically; each test has a new application
        TorleviaApp.prefs = null;
    }

    // Signs that seeded user in and opens the screen of Home's menu item
    static Activity open(String user, int menuItem) throws Exception {
        Activity home = Run.home(user);
        shadowOf(home).clickMenuItem(menuItem);
        return Run.next(home);
    }
}
