// Stands in for the host server's class of shared logs.
package coldfusion.log;

public final class CFLogs {
    public static final Logger APPLICATION_LOG = new Logger("application");
}
