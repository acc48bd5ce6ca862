// Stands in for the host server's class: a URL outside the outbound allow-list.
package coldfusion.security;

public class OutboundUrlNotAllowedException extends Exception {
    public OutboundUrlNotAllowedException(String url) {
        super("The URL " + url + " is not on the outbound allow-list");
    }
}
