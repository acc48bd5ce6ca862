// Stands in for the host server's runtime class: the request timeout, in seconds, read from the
// system property requestTimeout (0, no timeout, when unset), counted from class load.
package coldfusion.runtime;

public final class RequestMonitor {
    private static final long START = System.currentTimeMillis();

    public static long getRequestTimeout() {
        return Long.getLong("requestTimeout", 0);
    }

    public static boolean isRequestTimedOut() {
        long timeout = getRequestTimeout();
        return timeout > 0 && System.currentTimeMillis() - START > timeout * 1000;
    }
}
