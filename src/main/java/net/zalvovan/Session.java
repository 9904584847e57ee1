/*
 * Singleton made lazily through a holder class. getPlayerID reads SessionImpl's value, which is
 * null until sign-in succeeds.
 */
package net.zalvovan;

import net.zalvovan.impl.SessionImpl;

/**
 * The public face of the session.
 */
public class Session {
    private static class SessionHolder {
        static final Session instance = new Session();
    }

    public static Session getInstance() {
        return SessionHolder.instance;
    }

    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }
}
