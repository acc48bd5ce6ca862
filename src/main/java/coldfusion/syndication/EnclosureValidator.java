package coldfusion.syndication;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Decides which enclosure URLs may be fetched at all: http, https and ftp. Any other scheme, such
 * as file or jar, would read from the server itself.
 */
public class EnclosureValidator {

    static void validateScheme(URL url) throws MalformedURLException {
        String protocol = url.getProtocol().toLowerCase();
        if (!(protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp"))) {
            throw new MalformedURLException("Enclosure URL scheme not allowed: " + protocol);
        }
    }
}
