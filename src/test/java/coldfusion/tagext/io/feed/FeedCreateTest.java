package coldfusion.tagext.io.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.syndication.FeedGenerator;

import com.rometools.modules.itunes.EntryInformation;
import com.rometools.modules.itunes.FeedInformation;
import com.rometools.rome.feed.WireFeed;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.feed.rss.Enclosure;
import com.rometools.rome.feed.rss.Item;
import com.rometools.rome.io.WireFeedInput;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockPageContext;

class FeedCreateTest {
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    final MockPageContext page = new MockPageContext();

    @TempDir
    Path dir;

    static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2)
            struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return struct;
    }

    static Array array(Object... values) {
        Array array = new Array();
        array.addAll(java.util.List.of(values));
        return array;
    }

    static QueryTable query(String[] columns, String[]... rows) {
        QueryTable query = new QueryTable(0, columns, new int[columns.length]);
        for (String[] row : rows) {
            QueryFunction.QueryAddRow(query);
            for (int i = 0; i < columns.length; i++)
                QueryFunction.QuerySetCell(query, columns[i], row[i]);
        }
        return query;
    }

    FeedTag tag() {
        FeedTag tag = new FeedTag();
        tag.setPageContext(page);
        tag.setAction("create");
        tag.setXmlVar("xml");
        return tag;
    }

    WireFeed create(Object name) throws Exception {
        FeedTag tag = tag();
        tag.setName(name);
        tag.doStartTag();
        return new WireFeedInput().build(new StringReader((String) page.getAttribute("xml")));
    }

    WireFeed create(QueryTable query, Struct properties, Struct columnMap) throws Exception {
        FeedTag tag = tag();
        tag.setQuery(query);
        tag.setProperties(properties);
        tag.setColumnMap(columnMap);
        tag.doStartTag();
        return new WireFeedInput().build(new StringReader((String) page.getAttribute("xml")));
    }

    static Struct rssChannel() {
        return struct("version", "rss_2.0", "title", "Harbour Radio", "link", "http://radio.example.org/",
                "description", "Weekly shows", "ttl", "30", "pubDate", new OleDateTime());
    }

    @Test
    void createsRssFromAStruct() throws Exception {
        Struct channel = rssChannel();
        channel.put("category", array(struct("domain", "http://t.example.org", "value", "Sea")));
        channel.put("image", struct("url", "http://radio.example.org/logo.png", "title", "Logo", "link", "http://radio.example.org/", "width", "88"));
        channel.put("itunes_author", "Ann Quay");
        channel.put("itunes_explicit", "yes");
        channel.put("itunes_owner", struct("itunes_name", "Ann", "itunes_email", "ann@radio.example.org"));
        channel.put("itunes_category", array(struct("category", "Arts", "subcategory", "Design")));
        channel.put("item", array(struct("title", "Tides",
                "description", struct("value", "All about tides."),
                "guid", struct("value", "tides-1", "isPermaLink", false),
                "enclosure", array(struct("url", "http://radio.example.org/tides.mp3", "length", 1024, "type", "audio/mpeg")),
                "category", array(struct("value", "Sea")),
                "pubDate", "Mon, 07 Sep 2026 10:00:00 GMT",
                "itunes_duration", "12:30", "itunes_keywords", "tide,moon")));

        Channel rss = (Channel) create(channel);
        assertEquals("rss_2.0", rss.getFeedType());
        assertEquals(30, rss.getTtl());
        assertEquals("Sea", rss.getCategories().get(0).getValue());
        assertEquals(88, rss.getImage().getWidth());
        FeedInformation feedInfo = (FeedInformation) rss.getModule(ITUNES);
        assertEquals("Ann Quay", feedInfo.getAuthor());
        assertTrue(feedInfo.getExplicit());
        assertEquals("ann@radio.example.org", feedInfo.getOwnerEmailAddress());
        assertEquals("Design", feedInfo.getCategories().get(0).getSubcategory().getName());

        Item item = rss.getItems().get(0);
        assertEquals("All about tides.", item.getDescription().getValue());
        assertEquals("tides-1", item.getGuid().getValue());
        assertTrue(!item.getGuid().isPermaLink());
        assertEquals(1024, item.getEnclosures().get(0).getLength());
        assertEquals("Sea", item.getCategories().get(0).getValue());
        assertEquals(1788775200000L, item.getPubDate().getTime());
        EntryInformation entryInfo = (EntryInformation) item.getModule(ITUNES);
        assertEquals(750000, entryInfo.getDuration().getMilliseconds());
        assertEquals(2, entryInfo.getKeywords().length);
    }

    @Test
    void createsRssFromAQueryWithItunesColumnsAndAColumnMap() throws Exception {
        String[] columns = {"HEADLINE", "LINKHREF", "LINKLENGTH", "LINKTYPE", "CATEGORYLABEL", "CATEGORYSCHEME",
                "ID", "IDPERMALINK", "PUBLISHEDDATE", "ITUNES_AUTHOR", "ITUNES_DURATION", "ITUNES_EXPLICIT"};
        QueryTable query = query(columns,
                new String[]{"Tides", "http://r.example.org/a.mp3,http://r.example.org/b.ogg", " ,2048", "audio/mpeg, ",
                        "Sea,Sky", "http://t.example.org, ", "tides-1", "false", "2026-09-07 10:00:00", "Ann", "1:00", "no"},
                new String[]{"Knots", null, null, null, null, null, null, null, null, null, null, null});

        Channel rss = (Channel) create(query, rssChannel(), struct("TITLE", "headline"));
        assertEquals(2, rss.getItems().size());
        Item tides = rss.getItems().get(0);
        assertEquals("Tides", tides.getTitle());
        Enclosure first = tides.getEnclosures().get(0), second = tides.getEnclosures().get(1);
        assertEquals("http://r.example.org/b.ogg", second.getUrl());
        assertEquals(0, first.getLength());
        assertEquals(2048, second.getLength());
        assertEquals("audio/mpeg", first.getType());
        assertNull(second.getType());
        assertEquals("http://t.example.org", tides.getCategories().get(0).getDomain());
        assertNull(tides.getCategories().get(1).getDomain());
        assertTrue(!tides.getGuid().isPermaLink());
        assertEquals("Ann", ((EntryInformation) tides.getModule(ITUNES)).getAuthor());
        Item knots = rss.getItems().get(1);
        assertEquals("Knots", knots.getTitle());
        assertTrue(knots.getEnclosures().isEmpty());
        assertNull(knots.getModule(ITUNES));
    }

    @Test
    void createsAtomFromAStructAndFromAQuery() throws Exception {
        Struct feed = struct("version", "atom_1.0", "id", "urn:feed", "title", struct("value", "Field Notes"),
                "updated", "2026-09-07T10:00:00Z", "author", array(struct("name", "Bo")),
                "entry", array(struct("id", "urn:moss", "title", struct("value", "Moss"), "updated", "2026-09-06T09:00:00Z",
                        "link", array(struct("href", "http://n.example.org/moss.jpg", "rel", "enclosure", "length", "4096")),
                        "content", array(struct("type", "html", "value", "<p>Moss</p>")))));
        Entry moss = ((Feed) create(feed)).getEntries().get(0);
        assertEquals("Moss", moss.getTitle());
        assertEquals(4096, moss.getOtherLinks().get(0).getLength());
        assertEquals("<p>Moss</p>", moss.getContents().get(0).getValue());

        QueryTable query = query(new String[]{"TITLE", "ID", "UPDATEDDATE", "CATEGORYTERM", "CATEGORYSCHEME"},
                new String[]{"Moss", "urn:moss", "2026-09-06T09:00:00Z", "plants,green", "tag:a, tag:b"});
        Entry row = ((Feed) create(query, struct("title", struct("value", "Field Notes"), "id", "urn:feed"), null)).getEntries().get(0);
        assertEquals("Moss", row.getTitle());
        assertEquals("tag:b", row.getCategories().get(1).getScheme());
    }

    @Test
    void writesTheCreatedFeedToOutputFile() throws Exception {
        Path out = dir.resolve("feed.xml");
        FeedTag tag = tag();
        tag.setName(rssChannel());
        tag.setOutputFile(out.toString());
        tag.doStartTag();
        assertEquals(page.getAttribute("xml"), Files.readString(out));
    }

    @Test
    void escapeCharsWritesLatinOneAsCharacterReferencesAndDropsControlCharacters() throws Exception {
        Struct channel = rssChannel();
        channel.put("title", "Caf\u00e9\u0001");
        FeedTag tag = tag();
        tag.setName(channel);
        tag.setEscapeChars(true);
        tag.doStartTag();
        Channel rss = (Channel) new WireFeedInput().build(new StringReader((String) page.getAttribute("xml")));
        assertEquals("Caf&#233;", rss.getTitle());
    }

    @Test
    void createsAReadRssFeedAgainFromItsStruct() throws Exception {
        FeedTag read = new FeedTag();
        read.setPageContext(page);
        read.setSource("src/test/resources/rss20.xml");
        read.setName("feed");
        read.doStartTag();

        Channel rss = (Channel) create(page.getAttribute("feed"));
        assertEquals("Harbour Radio", rss.getTitle());
        assertEquals(60, rss.getTtl());
        assertEquals(2, rss.getItems().size());
        Item tides = rss.getItems().get(0), knots = rss.getItems().get(1);
        assertEquals("tides-1", tides.getGuid().getValue());
        assertEquals(1024, tides.getEnclosures().get(0).getLength());
        assertEquals("00:12:30", ((EntryInformation) tides.getModule(ITUNES)).getDuration().toString());
        assertEquals(2048, knots.getEnclosures().get(1).getLength());
        assertEquals("ann@radio.example.org", ((FeedInformation) rss.getModule(ITUNES)).getOwnerEmailAddress());
    }

    @Test
    void rejectsUnsupportedVersionsAndValuesOfTheWrongShape() {
        assertThrows(FeedGenerator.UnsupportedFeedTypeException.class, () -> create(struct("version", "rss_0.91")));
        assertThrows(FeedTag.InvalidAttributeTypeException.class, () -> create("feed"));
        FeedTag noProperties = tag();
        noProperties.setQuery(query(new String[]{"TITLE"}));
        assertThrows(FeedTag.InvalidAttributeTypeException.class, noProperties::doStartTag);
        Struct channel = rssChannel();
        channel.put("item", array(struct("enclosure", struct("url", "http://r.example.org/a.mp3"))));
        FeedGenerator.InvalidAttributeTypeException e = assertThrows(FeedGenerator.InvalidAttributeTypeException.class, () -> create(channel));
        assertEquals("enclosure", e.attribute);
    }

    @Test
    void rejectsBadColumnMapsUnequalListsAndUnparseableDates() {
        QueryTable query = query(new String[]{"TITLE", "LINKHREF", "LINKLENGTH", "PUBLISHEDDATE"},
                new String[]{"Tides", "http://r.example.org/a.mp3,http://r.example.org/b.mp3", "1024", null});
        assertThrows(FeedGenerator.InvalidColumnNameMapping.class, () -> create(query, rssChannel(), struct("HEADLINE", "TITLE")));
        assertThrows(FeedGenerator.ColumnDoesNotExistInQueryException.class, () -> create(query, rssChannel(), struct("TITLE", "HEADLINE")));
        FeedGenerator.UnequalColumnValuesException unequal = assertThrows(FeedGenerator.UnequalColumnValuesException.class,
                () -> create(query, rssChannel(), null));
        assertEquals("LINKLENGTH", unequal.field);
        QueryTable badDate = query(new String[]{"TITLE", "PUBLISHEDDATE"}, new String[]{"Tides", "the day after"});
        assertThrows(FeedGenerator.UnparseableDateException.class, () -> create(badDate, rssChannel(), null));
        assertThrows(FeedGenerator.UnparseableDateException.class, () -> create(badDate, struct("title", struct("value", "x")), null));
    }
}
