// Stands in for the host server's service registry: only its logging service.
package coldfusion.server;

import coldfusion.log.Logger;

public final class ServiceFactory {
    private static final LoggingService LOGGING_SERVICE = new LoggingService();

    public static LoggingService getLoggingService() {
        return LOGGING_SERVICE;
    }

    public static class LoggingService {
        public Logger getLogger(String name) {
            return new Logger(name);
        }
    }
}
