/*
 * Holds the fixed column layouts of the feed query: 38 base names, 16 Dublin Core names and 7
 * iTunes names, combined into four name arrays, each with a matching all-VARCHAR type array built
 * once in static initializers.
 */
package coldfusion.syndication;

import java.sql.Types;
import java.util.Arrays;

/**
 * The column sets of the query that AtomParser and RSSParser write and the generators read. The
 * Dublin Core and iTunes columns are added only when a feed's items carry those modules.
 */
public class FeedTable {
    /**
     * The base layout: every combined array starts with these 38 names in this order, so a base
     * column has the same index in all four layouts.
     */
    public static final String[] columnNames = {"AUTHOREMAIL", "AUTHORNAME", "AUTHORURI", "CATEGORYLABEL",
            "CATEGORYSCHEME", "CATEGORYTERM", "COMMENTS", "CONTENT", "CONTENTMODE", "CONTENTSRC", "CONTENTTYPE",
            "CONTRIBUTOREMAIL", "CONTRIBUTORNAME", "CONTRIBUTORURI", "CREATEDDATE", "EXPIRATIONDATE", "ID",
            "IDPERMALINK", "LINKHREF", "LINKHREFLANG", "LINKLENGTH", "LINKREL", "LINKTITLE", "LINKTYPE",
            "PUBLISHEDDATE", "RIGHTS", "RSSLINK", "SOURCE", "SOURCEURL", "SUMMARY", "SUMMARYMODE", "SUMMARYSRC",
            "SUMMARYTYPE", "TITLE", "TITLETYPE", "UPDATEDDATE", "URI", "XMLBASE"};

    private static final String[] dcColumnNames = {"DC_CONTRIBUTOR", "DC_COVERAGE", "DC_CREATOR", "DC_DATE",
            "DC_DESCRIPTION", "DC_FORMAT", "DC_IDENTIFIER", "DC_LANGUAGE", "DC_PUBLISHER", "DC_RELATION", "DC_RIGHT",
            "DC_SOURCE", "DC_SUBJECT_TAXONOMYURI", "DC_SUBJECT_VALUE", "DC_TITLE", "DC_TYPE"};

    private static final String[] itunesOnlyColumnNames = {"ITUNES_AUTHOR", "ITUNES_BLOCK", "ITUNES_DURATION",
            "ITUNES_EXPLICIT", "ITUNES_KEYWORDS", "ITUNES_SUBTITLE", "ITUNES_SUMMARY"};

    /**
     * These joins read the arrays declared above, and Java runs static initializers in text order.
     * Moved above dcColumnNames or itunesOnlyColumnNames, they would join against null and class
     * initialization would fail. The sizes are 38+16=54, 38+7=45 and 54+7=61.
     */
    public static final String[] columnNamesWithDCElements = join(columnNames, dcColumnNames);
    public static final String[] iTunesColumnNames = join(columnNames, itunesOnlyColumnNames);
    public static final String[] columnNamesWithDCAndItunesElements = join(columnNamesWithDCElements, itunesOnlyColumnNames);

    /**
     * Each type array is built from its name array, so the two are always equal in length and
     * every column is Types.VARCHAR.
     */
    public static final int[] columnTypes = varcharTypes(columnNames);
    public static final int[] columnTypesWithDCElements = varcharTypes(columnNamesWithDCElements);
    public static final int[] itunesColumnTypes = varcharTypes(iTunesColumnNames);
    public static final int[] columnTypesWithDCAndItunesElements = varcharTypes(columnNamesWithDCAndItunesElements);

    private static String[] join(String[] first, String[] second) {
        String[] names = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, names, first.length, second.length);
        return names;
    }

    private static int[] varcharTypes(String[] names) {
        int[] types = new int[names.length];
        Arrays.fill(types, Types.VARCHAR);
        return types;
    }
}
