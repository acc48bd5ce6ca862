// Plays the host server's part for one page: a FeedTag reads the feed named by the first argument
// (a file, a ram:// file or an http(s) URL) into page variables, and a second FeedTag creates a
// feed from that struct, of its own version or of the version given as the second argument.
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.feed.FeedTag;

import java.util.List;

import org.springframework.mock.web.MockPageContext;

public class FeedExample {
    public static void main(String[] args) throws Exception {
        MockPageContext page = new MockPageContext();
        FeedTag read = new FeedTag();
        read.setPageContext(page);
        read.setAction("read");
        read.setSource(args[0]);
        read.setProperties("meta");
        read.setName("feed");
        read.setQuery("items");
        read.doStartTag();
        read.release();

        Struct feed = (Struct) page.getAttribute("feed");
        QueryTable items = (QueryTable) page.getAttribute("items");
        System.out.println("Metadata: " + page.getAttribute("meta"));
        System.out.println("Items or entries: " + ((List<?>) (feed.containsKey("item") ? feed.get("item") : feed.get("entry"))).size());
        System.out.println("Query columns: " + String.join(",", items.getColumnList()));
        for (int row = 1; row <= items.getRowCount(); row++) {
            items.absolute(row);
            StringBuilder cells = new StringBuilder("Row " + row + ":");
            for (String column : items.getColumnList())
                if (items.getObject(column) != null)
                    cells.append(' ').append(column).append('=').append(items.getObject(column));
            System.out.println(cells);
        }

        if (args.length > 1)
            feed.put("version", args[1]);
        FeedTag create = new FeedTag();
        create.setPageContext(page);
        create.setAction("create");
        create.setName(feed);
        create.setXmlVar("xml");
        create.doStartTag();
        create.release();
        System.out.println(page.getAttribute("xml"));
    }
}
