// Stands in for the host server's outbound URL allow-list, set by its administrator: here the
// system property outboundUrlAllowList, a comma-separated list of URL prefixes. Unset allows all.
package coldfusion.security;

public final class OutboundUrlAllowList {
    public static void check(String url) throws OutboundUrlNotAllowedException {
        String allowList = System.getProperty("outboundUrlAllowList");
        if (allowList == null)
            return;
        for (String prefix : allowList.split(","))
            if (!prefix.isBlank() && url.startsWith(prefix.trim()))
                return;
        throw new OutboundUrlNotAllowedException(url);
    }
}
