/*
 * Adapts the FeedInterface calls made by the feed tag onto FeedReader and FeedGenerator. Readers
 * and generators travel as plain Objects, and each method casts its handle back, so passing the
 * wrong kind of handle fails with ClassCastException.
 */
package coldfusion.syndication;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.feed.FeedTag;

import jakarta.servlet.jsp.PageContext;

public class FeedHandler implements FeedInterface {
    private FeedTag feedTag;
    private PageContext pageContext = null;

    public FeedHandler(FeedTag feedTagObj, PageContext pageContextObj) {
        this.feedTag = feedTagObj;
        this.pageContext = pageContextObj;
    }

    /**
     * Each call builds a new FeedReader from its own arguments.
     */
    @Override
    public Object getFeedReader(FeedTag feedTag, String tagName) {
        return new FeedReader(feedTag, tagName);
    }

    @Override
    public Object getFeedMetadataStruct(Object feedReader) {
        return ((FeedReader) feedReader).getFeedMetadataStruct();
    }

    @Override
    public Object getFeedStruct(Object feedReader) {
        return ((FeedReader) feedReader).getFeedStruct();
    }

    @Override
    public Object getFeedEntriesQuery(Object feedReader) {
        return ((FeedReader) feedReader).getFeedEntriesQuery();
    }

    @Override
    public String getFeedXML(Object feedReader) {
        return ((FeedReader) feedReader).getFeedXML();
    }

    @Override
    public void saveEnclosures(Object feedReader, String enclosureDir, boolean overwriteEnclosure, boolean ignoreEnclosureError) {
        ((FeedReader) feedReader).saveEnclosures(enclosureDir, overwriteEnclosure, ignoreEnclosureError);
    }

    /**
     * Each call returns a fresh generator with no feed built yet.
     */
    @Override
    public Object getFeedGenerator() {
        return new FeedGenerator();
    }

    /**
     * Sets the static FeedGenerator.escapeChars, so the change applies to every generator, not
     * only the one passed in.
     */
    @Override
    public void setEscapeChars(Object feedGenerator, boolean escapeChars) {
        FeedGenerator generator = (FeedGenerator) feedGenerator;
        FeedGenerator.escapeChars = escapeChars;
    }

    public Object createFeed(Object feedGenerator, Struct feedStruct) {
        return ((FeedGenerator) feedGenerator).createFeed(feedStruct);
    }

    public Object createFeed(Object feedGenerator, QueryTable feedQuery, Struct feedMetadata, Struct columnMap) {
        return ((FeedGenerator) feedGenerator).createFeed(feedQuery, feedMetadata, columnMap);
    }

    /**
     * Returns null if createFeed has not yet succeeded on this generator.
     */
    public String getFeedGeneratorXML(Object feedGenerator) {
        return ((FeedGenerator) feedGenerator).getFeedXML();
    }
}
