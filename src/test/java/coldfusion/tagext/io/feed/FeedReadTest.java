package coldfusion.tagext.io.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.syndication.FeedReader;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockPageContext;

class FeedReadTest {
    /**
     * Absolute paths, so the source is read as a filesystem path whatever the working directory.
     */
    static final String RSS = Paths.get("src/test/resources/rss20.xml").toAbsolutePath().toString();
    static final String ATOM = Paths.get("src/test/resources/atom10.xml").toAbsolutePath().toString();

    final MockPageContext page = new MockPageContext();

    @TempDir
    Path dir;

    FeedTag tag(String source) {
        FeedTag tag = new FeedTag();
        tag.setPageContext(page);
        tag.setAction("read");
        tag.setSource(source);
        return tag;
    }

    @Test
    void readsRssWithDublinCoreAndItunesIntoPropertiesNameAndQuery() throws Exception {
        FeedTag tag = tag(RSS);
        tag.setProperties("meta");
        tag.setName("feed");
        tag.setQuery("items");
        tag.doStartTag();

        Struct meta = (Struct) page.getAttribute("meta");
        assertEquals("rss_2.0", meta.get("version"));
        assertEquals("Harbour Radio", meta.get("title"));
        assertEquals(60, meta.get("ttl"));
        assertEquals(80, ((Struct) meta.get("cloud")).get("port"));
        // Several skip hours come back as one comma-joined string.
        assertEquals("0,23", meta.get("skipHours"));
        assertEquals("DublinCore,itunes", meta.get("feedExtension"));
        assertEquals("Harbour Media", meta.get("dc_publisher"));
        assertEquals("Ann Quay", meta.get("itunes_author"));
        assertEquals("sea,boats", meta.get("itunes_keywords"));
        assertEquals("ann@radio.example.org", ((Struct) meta.get("itunes_owner")).get("itunes_email"));
        Struct itunesCategory = (Struct) ((Array) meta.get("itunes_category")).get(0);
        assertEquals("Arts", itunesCategory.get("category"));
        assertEquals("Design", itunesCategory.get("subcategory"));
        // The second category checks that a hyphen in the category name keeps it whole.
        Struct hyphenated = (Struct) ((Array) meta.get("itunes_category")).get(1);
        assertEquals("Sci-Fi", hyphenated.get("category"));
        assertEquals("Films", hyphenated.get("subcategory"));
        assertTrue(!meta.containsKey("item"), "the metadata struct holds no items");

        Array items = (Array) ((Struct) page.getAttribute("feed")).get("item");
        assertEquals(2, items.size());
        Struct tides = (Struct) items.get(0);
        assertEquals("All about tides.", ((Struct) tides.get("description")).get("value"));
        assertEquals(false, ((Struct) tides.get("guid")).get("isPermaLink"));
        // Enclosure lengths are stored as Long, so the expected value needs the L suffix.
        assertEquals(1024L, ((Struct) ((Array) tides.get("enclosure")).get(0)).get("length"));
        assertEquals("Ann Quay", tides.get("dc_creator"));
        assertEquals("00:12:30", tides.get("itunes_duration"));
        Array knotsEnclosures = (Array) ((Struct) items.get(1)).get("enclosure");
        assertTrue(!((Struct) knotsEnclosures.get(0)).containsKey("length"), "an enclosure without a length has no length key");

        QueryTable query = (QueryTable) page.getAttribute("items");
        List<String> columns = Arrays.asList(query.getColumnList());
        assertTrue(columns.containsAll(List.of("TITLE", "DC_CREATOR", "ITUNES_DURATION")));
        assertEquals(2, query.getRowCount());
        query.absolute(2);
        assertEquals("Knots", query.getObject("TITLE"));
        // Fields with several values are joined with commas, here the two enclosure URLs of the
        // second item.
        assertEquals("http://radio.example.org/media/knots.mp3,http://radio.example.org/media/knots.pdf", query.getObject("LINKHREF"));
        // The first enclosure has no length and shows as a single space, so two enclosures give "
        // ,2048".
        assertEquals(" ,2048", query.getObject("LINKLENGTH"));
        assertEquals(null, query.getObject("IDPERMALINK"));
    }

    @Test
    void readsAtomEntriesIntoNameAndQuery() throws Exception {
        FeedTag tag = tag(ATOM);
        tag.setName("feed");
        tag.setQuery("entries");
        tag.doStartTag();

        Struct feed = (Struct) page.getAttribute("feed");
        assertEquals("atom_1.0", feed.get("version"));
        assertEquals("Field Notes", ((Struct) feed.get("title")).get("value"));
        Struct moss = (Struct) ((Array) feed.get("entry")).get(0);
        Array links = (Array) moss.get("link");
        assertEquals(4096L, ((Struct) links.get(1)).get("length"));

        QueryTable query = (QueryTable) page.getAttribute("entries");
        // The Atom query has exactly the fixed column list, in its order.
        assertEquals(Arrays.asList(coldfusion.syndication.FeedTable.columnNames), Arrays.asList(query.getColumnList()));
        query.absolute(1);
        assertEquals("alternate,enclosure", query.getObject("LINKREL"));
        // The alternate link has no length, so it shows as a space before the enclosure's 4096.
        assertEquals(" ,4096", query.getObject("LINKLENGTH"));
        assertEquals("plants", query.getObject("CATEGORYTERM"));
        query.absolute(2);
        assertEquals("Lichen", query.getObject("TITLE"));
        // The second entry has no links, so its link columns are null, not empty strings.
        assertEquals(null, query.getObject("LINKHREF"));
    }

    @Test
    void writesTheFeedToXmlVarAndOutputFile() throws Exception {
        Path out = dir.resolve("copy.xml");
        FeedTag tag = tag(RSS);
        tag.setXmlVar("xml");
        tag.setOutputFile(out.toString());
        tag.doStartTag();
        assertTrue(((String) page.getAttribute("xml")).contains("<title>Knots</title>"));
        // The output file holds exactly the text placed in the xmlVar variable.
        assertEquals(page.getAttribute("xml"), Files.readString(out));

        FeedTag again = tag(ATOM);
        again.setOutputFile(out.toString());
        // The file from the first write already exists, so the second tag is refused until
        // overwrite is set on that same tag.
        assertThrows(FeedTag.FeedFileAlreadyExistsException.class, again::doStartTag);
        again.setOverwrite(true);
        again.doStartTag();
        assertTrue(Files.readString(out).contains("<title>Lichen</title>"));
    }

    @Test
    void readsFromAnInMemoryRamFile() throws Exception {
        try (OutputStream out = VFS.getManager().resolveFile("ram://feeds/notes.xml").getContent().getOutputStream()) {
            out.write(Files.readAllBytes(Paths.get(ATOM)));
        }
        FeedTag tag = tag("ram://feeds/notes.xml");
        tag.setName("feed");
        tag.doStartTag();
        assertEquals(2, ((Array) ((Struct) page.getAttribute("feed")).get("entry")).size());

        try (OutputStream out = VFS.getManager().resolveFile("ram://feeds/broken.xml").getContent().getOutputStream()) {
            // The declared encoding is unknown, so the read fails after the content has been
            // opened.
            out.write("<?xml version=\"1.0\" encoding=\"x-unknown\"?><rss/>".getBytes());
        }
        assertThrows(FeedReader.UnableToReadSourceURLException.class, () -> tag("ram://feeds/broken.xml").doStartTag());
        // Checks that the failed read did not leave the VFS content open.
        assertFalse(VFS.getManager().resolveFile("ram://feeds/broken.xml").getContent().isOpen(), "the stream is closed");
    }

    @Test
    void rejectsBadVariableNamesAndBlankSources() {
        FeedTag tag = tag(RSS);
        // A name starting with a digit is refused when the tag runs.
        tag.setName("1feed");
        assertThrows(FeedTag.IllegalVariableNameException.class, tag::doStartTag);
        FeedTag notString = tag(RSS);
        // The query attribute is given a Struct instead of a String.
        notString.setQuery(new Struct());
        assertThrows(FeedTag.InvalidAttributeTypeException.class, notString::doStartTag);
        // A blank source is refused by setSource itself, inside tag(), before doStartTag is ever
        // called.
        assertThrows(FeedTag.EmptySourceAttributeException.class, () -> tag("  "));
    }

    @Test
    void failsOnAMissingFileAndOnAFileThatIsNoFeed() throws Exception {
        assertThrows(FeedReader.UnableToReadSourceFileException.class, () -> tag(dir.resolve("none.xml").toString()).doStartTag());
        Path html = Files.writeString(dir.resolve("page.xml"), "<html><body>no feed</body></html>");
        // Well-formed XML that is not a feed fails with FeedParseException, while text that is not
        // XML at all fails with FeedParseSourceException.
        assertThrows(FeedReader.FeedParseException.class, () -> tag(html.toString()).doStartTag());
        Path text = Files.writeString(dir.resolve("notes.xml"), "not xml at all");
        assertThrows(FeedReader.FeedParseSourceException.class, () -> tag(text.toString()).doStartTag());
    }
}
