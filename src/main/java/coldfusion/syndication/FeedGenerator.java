/*
 * Builds an RSS 2.0 or Atom 1.0 feed from either a struct or a query plus metadata, then writes
 * the last built feed out as XML. createFeed picks RSSGenerator or AtomGenerator by the version
 * key and keeps the result in resultFeed, which getFeedXML serializes later, so getFeedXML returns
 * null until a createFeed call succeeds. The package-level static helpers read and convert struct
 * attributes and query columns, and they throw the nested exceptions on bad types, dates or column
 * mappings. Whether text is escaped depends on the static escapeChars flag, which every instance
 * shares.
 */
package coldfusion.syndication;

import coldfusion.log.Logger;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.wddx.SpecialCharInfo;
import coldfusion.wddx.UTF8Converter;

import com.rometools.rome.feed.WireFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedOutput;
import com.rometools.rome.io.impl.DateParser;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class FeedGenerator {
    /**
     * Holds the last feed built by createFeed; a createFeed that throws leaves the previous value
     * in place.
     */
    WireFeed resultFeed = null;
    /**
     * Because this flag is static, setting it through any handler changes escaping for every
     * FeedGenerator at once; each string helper below reads it.
     */
    public static boolean escapeChars = false;
    /**
     * Lists the keys a caller-supplied column map may use; the static block below fills it once
     * from FeedTable.columnNames.
     */
    static final Set validColumns = new HashSet(FeedTable.columnNames.length);
    private static Logger feedGeneratorLog = ServiceFactory.getLoggingService().getLogger("coldfusion.feed");

    static {
        for (int i = 0; i < FeedTable.columnNames.length; i++) {
            validColumns.add(FeedTable.columnNames[i]);
        }
    }

    /**
     * The version defaults to atom_1.0 when absent and is matched ignoring case, so "RSS_2.0" also
     * selects RSS; any other value throws UnsupportedFeedTypeException before resultFeed changes,
     * and a non-String version fails on the cast.
     */
    public WireFeed createFeed(Struct feedStruct) {
        String feedType = (String) feedStruct.get("version");
        if (feedType == null) {
            feedType = "atom_1.0";
        }
        long startTime = System.currentTimeMillis();
        if (feedType.equalsIgnoreCase("rss_2.0")) {
            feedGeneratorLog.info("Generating rss FEED");
            RSSGenerator rssFeed = new RSSGenerator();
            rssFeed.createRSSChannel(feedStruct, feedType);
            resultFeed = rssFeed;
            feedGeneratorLog.info("FEED generation completed " + "{Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
        } else if (feedType.equalsIgnoreCase("atom_1.0")) {
            feedGeneratorLog.info("Generating atom FEED");
            AtomGenerator atomFeed = new AtomGenerator();
            atomFeed.createATOMFeed(feedStruct, feedType);
            resultFeed = atomFeed;
            feedGeneratorLog.info("FEED generation completed " + "{Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
        } else {
            throw new UnsupportedFeedTypeException(feedType);
        }
        return resultFeed;
    }

    /**
     * The column map is normalized and validated before the version is checked, so a bad mapping
     * raises its own exception even when the version is unsupported.
     */
    public WireFeed createFeed(QueryTable feedQuery, Struct feedMetadata, Struct columnMap) {
        String feedType = (String) feedMetadata.get("version");
        long startTime = System.currentTimeMillis();
        columnMap = setupColumnMap(columnMap, feedQuery);
        if (feedType == null) {
            feedType = "atom_1.0";
        }
        if (feedType.equalsIgnoreCase("rss_2.0")) {
            feedGeneratorLog.info("Generating rss FEED");
            RSSGenerator rssFeed = new RSSGenerator();
            rssFeed.createRSSChannel(feedMetadata, feedQuery, columnMap, feedType);
            resultFeed = rssFeed;
            feedGeneratorLog.info("FEED generation completed " + "{Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
        } else if (feedType.equalsIgnoreCase("atom_1.0")) {
            feedGeneratorLog.info("Generating atom FEED");
            AtomGenerator atomFeed = new AtomGenerator();
            atomFeed.createATOMFeed(feedMetadata, feedQuery, columnMap, feedType);
            resultFeed = atomFeed;
            feedGeneratorLog.info("FEED generation completed " + "{Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
        } else {
            throw new UnsupportedFeedTypeException(feedType);
        }
        return resultFeed;
    }

    /**
     * Serializes resultFeed with the library's WireFeedOutput; both its argument errors and its
     * feed errors are rethrown as FeedCreationException carrying only the message.
     */
    public String getFeedXML() {
        if (resultFeed != null) {
            WireFeedOutput wfo = new WireFeedOutput();
            try {
                return wfo.outputString(resultFeed);
            } catch (IllegalArgumentException ex) {
                throw new FeedCreationException(ex.getMessage());
            } catch (FeedException ex) {
                throw new FeedCreationException(ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns a new map from feed column names to query column names: first an identity mapping,
     * then the caller's entries validated and laid over it. The caller's map itself is never
     * modified.
     */
    static Struct setupColumnMap(Struct columnMap, QueryTable feedQuery) {
        Struct newColumnMap = new Struct();
        int i;
        // A query that has an ITUNES_AUTHOR column gets the identity mapping over the iTunes
        // column set; any other query gets it over the standard set.
        if (feedQuery.getColumn("ITUNES_AUTHOR") != null) {
            for (i = 0; i < FeedTable.iTunesColumnNames.length; i++) {
                StructUtils.StructInsert(newColumnMap, FeedTable.iTunesColumnNames[i], FeedTable.iTunesColumnNames[i], false);
            }
        } else {
            for (i = 0; i < FeedTable.columnNames.length; ++i) {
                StructUtils.StructInsert(newColumnMap, FeedTable.columnNames[i], FeedTable.columnNames[i], false);
            }
        }
        // Each caller entry maps a feed column name (the key) to a query column name (the value).
        // The value is compared ignoring case, so a value of "headline" matches a query column
        // "HEADLINE".
        if (columnMap != null && columnMap.size() > 0) {
            String[] queryColumnNames = feedQuery.getColumnList();
            Set queryColumns = new HashSet(columnMap.size());
            for (i = 0; i < queryColumnNames.length; i++) {
                queryColumns.add(queryColumnNames[i]);
            }
            Iterator it = columnMap.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                if (!(validColumns.contains(key))) {
                    throw new InvalidColumnNameMapping((String) key);
                }
                Object value = columnMap.get(key);
                boolean containsKey = false;
                // A null value never matches, so it throws ColumnDoesNotExistInQueryException with
                // a null column name.
                if (value != null) {
                    Iterator itr = queryColumns.iterator();
                    while (itr.hasNext()) {
                        if (value.toString().equalsIgnoreCase(itr.next().toString())) {
                            containsKey = true;
                        }
                    }
                }
                if (!(containsKey)) {
                    throw new ColumnDoesNotExistInQueryException((String) value);
                }
            }
            // The caller's entries replace the matching identity defaults; any name they don't
            // mention keeps mapping to itself.
            newColumnMap.putAll(columnMap);
        }
        return newColumnMap;
    }

    static String checkBlankValue(String value) {
        return checkBlankValue(value, true);
    }

    /**
     * Treats null, the empty string and a single space as absent and returns null; anything else,
     * even two spaces, is returned, escaped only when escapeChars is set. isNotDate is passed to
     * escapeXML as escapeNewSet, so date text is copied unchanged.
     */
    static String checkBlankValue(String value, boolean isNotDate) {
        if (value == null) {
            return null;
        }
        if (value.length() == 0) {
            return null;
        }
        if (value.equals(" ")) {
            return null;
        }
        // A capacity of 1.5 times the input leaves room for encoded characters, for example 15 for
        // a 10-character value; the buffer grows if that is exceeded.
        StringBuffer out = new StringBuffer((int) (1.5 * value.length()));
        if (escapeChars) {
            escapeXML(value, out, isNotDate);
        } else {
            out.append(value);
        }
        return out.toString();
    }

    static String getColumnValue(QueryTable feedQuery, String colName, Struct columnMap) {
        return getColumnValue(feedQuery, colName, columnMap, true);
    }

    /**
     * Reads the query column that columnMap maps colName to, so colName must be a key produced by
     * setupColumnMap. A char[] cell becomes a String of its characters and any other cell uses
     * toString; unlike checkBlankValue, empty text is returned as it is rather than as null.
     */
    static String getColumnValue(QueryTable feedQuery, String colName, Struct columnMap, boolean isNotDate) {
        Object obj = feedQuery.getObject((String) columnMap.get(colName));
        if (obj == null) {
            return null;
        }
        String value = null;
        if (obj instanceof char[]) {
            value = new String((char[]) obj);
        } else {
            value = obj.toString();
        }
        StringBuffer out = new StringBuffer((int) (1.5 * value.length()));
        if (escapeChars) {
            escapeXML(value, out, isNotDate);
        } else {
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Only String attributes are accepted, and any other non-null type throws
     * InvalidAttributeTypeException naming "String". When escaping is on it always uses the full
     * set, and empty strings come back empty rather than null.
     */
    static String getString(Struct struct, String attributeName) {
        Object value = struct.get(attributeName);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            StringBuffer out = new StringBuffer((int) (1.5 * ((String) value).length()));
            if (escapeChars) {
                escapeXML((String) value, out, true);
            } else {
                out.append((String) value);
            }
            return out.toString();
        }
        throw new InvalidAttributeTypeException(attributeName, "String");
    }

    /**
     * Null means the attribute is absent. An OleDateTime is returned as it is, a String is parsed
     * by the overload below, and any other type, such as a number, throws
     * InvalidAttributeTypeException.
     */
    static Date getDate(Struct struct, String attributeName) {
        Date d;
        Object dateObj = struct.get(attributeName);
        if (dateObj == null) {
            return null;
        }
        if (dateObj instanceof OleDateTime) {
            d = (OleDateTime) dateObj;
        } else {
            if (dateObj instanceof String) {
                d = getDate((String) dateObj, attributeName);
            } else {
                throw new InvalidAttributeTypeException(attributeName, "Valid date");
            }
        }
        return d;
    }

    /**
     * Tries the feed library's DateParser with the US locale first and treats its
     * IllegalArgumentException like a null result. It then falls back to Cast._Date, whose runtime
     * errors become UnparseableDateException tagged with the attribute name.
     */
    static Date getDate(String value, String attributeName) {
        if (value == null) {
            return null;
        }
        Date parseDate = null;
        try {
            parseDate = DateParser.parseDate(value, Locale.US);
        } catch (IllegalArgumentException e) {
        }
        if (parseDate == null) {
            try {
                parseDate = Cast._Date(value);
            } catch (RuntimeException e) {
                throw new UnparseableDateException(e.getMessage(), attributeName);
            }
        }
        // This is reached only if Cast._Date returns null without throwing.
        if (parseDate == null) {
            throw new UnparseableDateException("Unable to convert " + attributeName + " to a date.", attributeName);
        }
        return parseDate;
    }

    /**
     * Converts through Cast._int. A NumberConversionException becomes
     * InvalidAttributeTypeException naming "Number", and other runtime errors pass through
     * unchanged.
     */
    static Integer getInteger(Struct struct, String attributeName) {
        Object value = struct.get(attributeName);
        if (value == null) {
            return null;
        }
        try {
            return new Integer(Cast._int(value));
        } catch (Cast.NumberConversionException e) {
            throw new InvalidAttributeTypeException(attributeName, "Number");
        }
    }

    /**
     * Has the same contract as getInteger but converts through Cast._long, so it accepts values
     * beyond the int range.
     */
    static Long getLong(Struct struct, String attributeName) {
        Object value = struct.get(attributeName);
        if (value == null) {
            return null;
        }
        try {
            return new Long(Cast._long(value));
        } catch (Cast.NumberConversionException e) {
            throw new InvalidAttributeTypeException(attributeName, "Number");
        }
    }

    // With escapeNewSet, characters from 0xA0 to 0xFF are written in their encoded form
    // and characters not allowed in XML are dropped; otherwise the text is copied unchanged.
    private static void escapeXML(String in, StringBuffer out, boolean escapeNewSet) {
        int length = in.length();
        SpecialCharInfo[] chars = null;
        // The attribute character table is loaded only when the extended set is escaped; with
        // escapeNewSet false, chars stays null and is never indexed.
        if (escapeNewSet) {
            chars = UTF8Converter.getAttrCharInfo();
        }
        for (int i = 0; i < length; i++) {
            char c = in.charAt(i);
            // Characters 160 to 255 index the table directly by their code, so the table must hold
            // at least 256 entries.
            if (escapeNewSet && (c > 159) && (c < 256)) {
                out.append(chars[c].encoding);
            } else if (!(escapeNewSet) || !((c < 9) || ((c == 11) || (c == 12)) || ((c > 13) && (c < 32)) || ((c > 126) && (c < 133)) || ((c > 133) && (c < 160)) || ((c > 64975) && (c < 65008)) || ((c > 65533) && (c < 65536)) || ((c > 131069) && (c < 131072)) || ((c > 196605) && (c < 196608)) || ((c > 262141) && (c < 262144)) || ((c > 327677) && (c < 327680)) || ((c > 393213) && (c < 393216)) || ((c > 458749) && (c < 458752)) || ((c > 524285) && (c < 524288)) || ((c > 589821) && (c < 589824)) || ((c > 655357) && (c < 655360)) || ((c > 720893) && (c < 720896)) || ((c > 786429) && (c < 786432)) || ((c > 851965) && (c < 851968)) || ((c > 917501) && (c < 917504)) || ((c > 983037) && (c < 983040)) || ((c > 1048573) && (c < 1048576)) || ((c > 1114109) && (c < 1114112)))) {
                out.append(c);
            }
        }
    }

    /**
     * This is an inner (non-static) class, so it can only be constructed with an enclosing
     * FeedGenerator, which createFeed supplies.
     */
    public class UnsupportedFeedTypeException extends FeedSyndicationException {
        public String feedType;

        public UnsupportedFeedTypeException(String feedType) {
            this.feedType = feedType;
        }
    }

    /**
     * Wraps serialization failures from getFeedXML; only the message is kept, not the original
     * exception type or stack.
     */
    public static class FeedCreationException extends FeedSyndicationException {
        public String message;

        public FeedCreationException(String message) {
            this.message = message;
        }
    }

    public static class UnequalColumnValuesException extends FeedSyndicationException {
        public String field;

        public UnequalColumnValuesException(String field) {
            this.field = field;
        }
    }

    public static class InvalidAttributeTypeException extends FeedSyndicationException {
        public String attribute;
        public String attributeType;

        public InvalidAttributeTypeException(String attribute, String attributeType) {
            this.attribute = attribute;
            this.attributeType = attributeType;
        }
    }

    public static class InvalidLinkAttributeTypeException extends FeedSyndicationException {
        public String attribute;

        public InvalidLinkAttributeTypeException(String attribute) {
            this.attribute = attribute;
        }
    }

    /**
     * Carries the failing attribute name so the caller can report which date could not be read.
     */
    public static class UnparseableDateException extends FeedSyndicationException {
        public String message;
        public String attributeName;

        public UnparseableDateException(String message, String attributeName) {
            this.message = message;
            this.attributeName = attributeName;
        }
    }

    /**
     * setupColumnMap throws this for a column-map key outside validColumns.
     */
    public static class InvalidColumnNameMapping extends FeedSyndicationException {
        public String columnName;

        public InvalidColumnNameMapping(String columnName) {
            this.columnName = columnName;
        }
    }

    /**
     * setupColumnMap throws this when a mapped value names no query column; columnName holds that
     * value and may be null.
     */
    public static class ColumnDoesNotExistInQueryException extends FeedSyndicationException {
        public String columnName;

        public ColumnDoesNotExistInQueryException(String columnName) {
            this.columnName = columnName;
        }
    }
}
