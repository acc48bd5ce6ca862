// Stands in for the host server's class: an HTTP client redirect strategy that refuses a
// redirect target that the outbound allow-list refuses.
package coldfusion.security;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class SsrfValidatingRedirectStrategy extends DefaultRedirectStrategy {
    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        URI location = super.getLocationURI(request, response, context);
        try {
            OutboundUrlAllowList.check(location.toString());
        } catch (OutboundUrlNotAllowedException e) {
            throw new ProtocolException(e.getMessage());
        }
        return location;
    }
}
