/*
 * Plugs the runtime's date parsing into the feed library. The single instance, created when the
 * class loads, registers itself with DateParser, so parseDate hands text to CFPage.ParseDateTime,
 * and finalize removes that registration.
 */
package coldfusion.syndication;

import coldfusion.runtime.CFPage;

import com.rometools.rome.io.impl.CFDateParser;
import com.rometools.rome.io.impl.DateParser;

import java.util.Date;

public class FeedDateParser implements CFDateParser {
    private static FeedDateParser ourInstance = new FeedDateParser();

    public static FeedDateParser getInstance() {
        return ourInstance;
    }

    private FeedDateParser() {
        DateParser.registerCFDateParser(this);
    }

    public Date parseDate(String date) {
        Date d = CFPage.ParseDateTime(date);
        return d;
    }

    protected void finalize() throws Throwable {
        DateParser.removeCFDateParser();
        super.finalize();
    }
}
