/*
 * Declares the feed operations the tag layer calls through Object-typed handles. A handle from
 * getFeedReader serves the metadata, struct, query, XML and enclosure calls. A handle from
 * getFeedGenerator serves setEscapeChars, both createFeed forms and getFeedGeneratorXML.
 */
package coldfusion.syndication;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.feed.FeedTag;

public interface FeedInterface {
    public Object getFeedReader(FeedTag feedTag,String tagName);
    public Object getFeedMetadataStruct(Object feedReader);
    public Object getFeedStruct(Object feedReader);
    public Object getFeedEntriesQuery(Object feedReader);
    public String getFeedXML(Object feedReader);
    public void saveEnclosures(Object feedReader, String enclosureDir, boolean overwriteEnclosure, boolean ignoreEnclosureError);
    public Object getFeedGenerator();
    public void setEscapeChars(Object feedGenerator,boolean escapeChars);
    public Object createFeed(Object feedGenerator, Struct feedStruct);
    public Object createFeed(Object feedGenerator, QueryTable feedQuery, Struct feedMetadata, Struct columnMap);
    public String getFeedGeneratorXML(Object feedGenerator);
}
