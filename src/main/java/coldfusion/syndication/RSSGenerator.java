/*
 * Turns a feed struct or a query into an RSS channel by calling this Channel's own setters, so the
 * generator object is itself the finished feed once a createRSSChannel overload returns. Both
 * overloads set the feed type, fill channel fields through setChannelMetadata, then build one Item
 * per struct under "item" or per query row. All value reads and exceptions come from
 * FeedGenerator. iTunes data goes into an EntryInformationImpl per item and one
 * FeedInformationImpl for the channel, attached only when some iTunes value is present. The
 * trailing helpers split a row's comma lists and pair their slots by position.
 */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.rometools.modules.itunes.AbstractITunesObject;
import com.rometools.modules.itunes.EntryInformationImpl;
import com.rometools.modules.itunes.FeedInformationImpl;
import com.rometools.modules.itunes.types.Duration;
import com.rometools.modules.itunes.types.Subcategory;
import com.rometools.rome.feed.rss.Category;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.feed.rss.Cloud;
import com.rometools.rome.feed.rss.Description;
import com.rometools.rome.feed.rss.Enclosure;
import com.rometools.rome.feed.rss.Guid;
import com.rometools.rome.feed.rss.Image;
import com.rometools.rome.feed.rss.Item;
import com.rometools.rome.feed.rss.Source;
import com.rometools.rome.feed.rss.TextInput;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds an RSS feed by filling in this ROME Channel directly, either from a nested Struct or from a
 * query with one item per row: the RSS twin of AtomGenerator. It reads the keys and columns that
 * RSSParser writes, so a feed that was read can be created again.
 */
public class RSSGenerator extends Channel {

    /**
     * Struct form: the channel keys, and "item" as an Array of Structs. Any other shape throws an
     * exception naming the key and the expected type.
     */
    public void createRSSChannel(Struct feedStruct, String feedType) {
        // Stored as passed, with no check here on which versions are allowed.
        setFeedType(feedType);
        setChannelMetadata(feedStruct);
        // A missing "item" key leaves setItems uncalled, giving a channel with metadata only.
        Object itemObj = feedStruct.get("item");
        if (itemObj != null) {
            // Pattern matching binds itemsArray only when the check passes, so a Struct or a
            // string under "item" throws before any item is built.
            if (!(itemObj instanceof Array itemsArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("item", "Array");
            }
            List items = new ArrayList();
            Iterator itemIterator = itemsArray.iterator();

            while (itemIterator.hasNext()) {
                Object element = itemIterator.next();
                // Elements are checked as they are reached. A bad element after good ones still
                // aborts the call before setItems, though the channel metadata set above stays on
                // this object.
                if (!(element instanceof Struct itemStruct)) {
                    throw new FeedGenerator.InvalidAttributeTypeException("item", "Struct");
                }
                Item item = new Item();
                item.setTitle(FeedGenerator.getString(itemStruct, "title"));

                // An absent description leaves the item without one. A present one must be a
                // Struct with type and value keys, either of which may be missing.
                Object descriptionObj = itemStruct.get("description");
                if (descriptionObj != null) {
                    if (!(descriptionObj instanceof Struct descriptionStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("description", "Struct");
                    }
                    Description description = new Description();
                    description.setType(FeedGenerator.getString(descriptionStruct, "type"));
                    description.setValue(FeedGenerator.getString(descriptionStruct, "value"));
                    item.setDescription(description);
                }

                item.setLink(FeedGenerator.getString(itemStruct, "link"));

                Object sourceObj = itemStruct.get("source");
                if (sourceObj != null) {
                    if (!(sourceObj instanceof Struct sourceStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("source", "Struct");
                    }
                    Source source = new Source();
                    source.setValue(FeedGenerator.getString(sourceStruct, "value"));
                    source.setUrl(FeedGenerator.getString(sourceStruct, "url"));
                    item.setSource(source);
                }

                Object guidObj = itemStruct.get("guid");
                if (guidObj != null) {
                    if (!(guidObj instanceof Struct guidStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("guid", "Struct");
                    }
                    // isPermaLink is a boolean as read, and ROME's default of true stays when it
                    // is missing.
                    Object permaLink = guidStruct.get("isPermaLink");
                    // toString turns the Boolean false into "false", which createGuid parses back.
                    // A string value such as "no" would also parse as false.
                    item.setGuid(createGuid(FeedGenerator.getString(guidStruct, "value"),
                            permaLink == null ? null : permaLink.toString()));
                }

                Object enclosureObj = itemStruct.get("enclosure");
                if (enclosureObj != null) {
                    // enclosure must be an Array even for a single enclosure; a lone Struct throws
                    // with attribute "enclosure", as the tests check.
                    if (!(enclosureObj instanceof Array enclosuresArray)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("enclosure", "Array");
                    }
                    List enclosures = new ArrayList();
                    Iterator enclosureIterator = enclosuresArray.iterator();

                    while (enclosureIterator.hasNext()) {
                        // Each element must be a Struct, and the loop stops at the first one that
                        // is not.
                        if (!(enclosureIterator.next() instanceof Struct enclosureStruct)) {
                            throw new FeedGenerator.InvalidAttributeTypeException("enclosure", "Struct");
                        }
                        Enclosure enclosure = new Enclosure();
                        enclosure.setUrl(FeedGenerator.getString(enclosureStruct, "url"));
                        // A missing length keeps the Enclosure's own default rather than forcing a
                        // value.
                        Long length = FeedGenerator.getLong(enclosureStruct, "length");
                        if (length != null) {
                            enclosure.setLength(length);
                        }
                        enclosure.setType(FeedGenerator.getString(enclosureStruct, "type"));
                        enclosures.add(enclosure);
                    }
                    // An empty Array leaves the item's enclosure list untouched rather than
                    // setting an empty one.
                    if (enclosures.size() > 0) {
                        item.setEnclosures(enclosures);
                    }
                }

                // Items use the same "category" key and Struct shape as the channel, through the
                // shared getCategoriesList.
                List categories = getCategoriesList(itemStruct);
                if (categories.size() > 0) {
                    item.setCategories(categories);
                }
                item.setComments(FeedGenerator.getString(itemStruct, "comments"));
                item.setAuthor(FeedGenerator.getString(itemStruct, "author"));
                item.setPubDate(FeedGenerator.getDate(itemStruct, "pubDate"));
                item.setExpirationDate(FeedGenerator.getDate(itemStruct, "expirationDate"));

                EntryInformationImpl entryInfo = new EntryInformationImpl();
                // The duration is parsed first: "12:30" is 12 min 30 s, which is 750000 ms. A bad
                // duration throws before any other iTunes key is read.
                boolean duration = setDuration(entryInfo, FeedGenerator.getString(itemStruct, "itunes_duration"));
                // setItunesElements is on the left of ||, so it always runs and fills entryInfo.
                // The module is attached only when that call reports a value or a duration was
                // set.
                if (setItunesElements(entryInfo, FeedGenerator.getString(itemStruct, "itunes_author"),
                        FeedGenerator.getString(itemStruct, "itunes_block"),
                        FeedGenerator.getString(itemStruct, "itunes_explicit"),
                        FeedGenerator.getString(itemStruct, "itunes_keywords"),
                        FeedGenerator.getString(itemStruct, "itunes_subtitle"),
                        FeedGenerator.getString(itemStruct, "itunes_summary")) || duration) {
                    // Each item gets its own fresh EntryInformationImpl, so iTunes values never
                    // carry over from one item to the next.
                    item.getModules().add(entryInfo);
                }
                items.add(item);
            }
            // setItems runs once, after every element has passed its checks.
            setItems(items);
        }
    }

    /**
     * Query form: each row becomes one item, with columns looked up through columnMap. Enclosures
     * and categories are read as comma-separated lists within a single row. Channel-level data
     * still comes from the feedMetadata struct.
     */
    public void createRSSChannel(Struct feedMetadata, QueryTable feedQuery, Struct columnMap, String feedType) {
        setFeedType(feedType);
        setChannelMetadata(feedMetadata);
        // Zero rows build no items, and the guard at the end then leaves setItems uncalled.
        int numItems = feedQuery.getRowCount();
        List items = new ArrayList();
        for (int i = 0; i < numItems; i++) {
            Item item = new Item();

            // Query rows are 1-based, and the reads below take no row number.
            feedQuery.absolute(i + 1);
            // A columnMap entry renames a column. In the tests, {TITLE: "headline"} reads TITLE
            // from the HEADLINE column.
            item.setTitle(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "TITLE", columnMap)));

            String content = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "CONTENT", columnMap));
            String contentType = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "CONTENTTYPE", columnMap));
            // A description is made when either column has a value, so a row with only CONTENTTYPE
            // gets a description whose value is null.
            if (content != null || contentType != null) {
                Description description = new Description();
                description.setType(contentType);
                description.setValue(content);
                item.setDescription(description);
            }

            // The item link comes from RSSLINK, not LINKHREF, which holds the enclosure URLs
            // below.
            item.setLink(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "RSSLINK", columnMap)));

            String sourceValue = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "SOURCE", columnMap));
            String sourceUrl = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "SOURCEURL", columnMap));
            if (sourceValue != null || sourceUrl != null) {
                Source source = new Source();
                source.setValue(sourceValue);
                source.setUrl(sourceUrl);
                item.setSource(source);
            }

            // A guid is built only for a row with an ID, so IDPERMALINK alone is ignored. With
            // "false" there, parseBoolean makes the guid not a permalink.
            String id = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ID", columnMap));
            if (id != null) {
                item.setGuid(createGuid(id, FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "IDPERMALINK", columnMap))));
            }

            // These three columns skip checkBlankValue because blanks are handled per slot after
            // splitting, where a blank slot must keep its position.
            String href = FeedGenerator.getColumnValue(feedQuery, "LINKHREF", columnMap);
            String length = FeedGenerator.getColumnValue(feedQuery, "LINKLENGTH", columnMap);
            String type = FeedGenerator.getColumnValue(feedQuery, "LINKTYPE", columnMap);
            // For example, LINKHREF "a.mp3,b.ogg", LINKLENGTH " ,2048" and LINKTYPE "audio/mpeg, "
            // give two enclosures. The first has no length set and type audio/mpeg; the second has
            // length 2048 and no type.
            List enclosures = getEnclosuresList(href, length, type);
            if (enclosures.size() > 0) {
                item.setEnclosures(enclosures);
            }

            String label = FeedGenerator.getColumnValue(feedQuery, "CATEGORYLABEL", columnMap);
            String scheme = FeedGenerator.getColumnValue(feedQuery, "CATEGORYSCHEME", columnMap);
            // Categories pair CATEGORYLABEL with CATEGORYSCHEME by position; CATEGORYTERM is not
            // read here.
            List categories = getCategoriesList(label, scheme);
            if (categories.size() > 0) {
                item.setCategories(categories);
            }

            item.setComments(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "COMMENTS", columnMap)));
            // AUTHOREMAIL fills the RSS author element; AUTHORNAME is not used.
            item.setAuthor(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "AUTHOREMAIL", columnMap)));

            // Text that is not a date makes getDate throw UnparseableDateException, as the tests
            // show for "the day after".
            String publishedStr = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "PUBLISHEDDATE", columnMap, false), false);
            item.setPubDate(FeedGenerator.getDate(publishedStr, "PublishedDate Column"));

            String expirationStr = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "EXPIRATIONDATE", columnMap, false), false);
            item.setExpirationDate(FeedGenerator.getDate(expirationStr, "ExpirationDate Column"));

            // The ITUNES_ columns are in the column map only when the query has ITUNES_AUTHOR; a
            // column that is not mapped reads as null.
            EntryInformationImpl entryInfo = new EntryInformationImpl();
            boolean duration = setDuration(entryInfo, FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_DURATION", columnMap)));
            // As in the struct form, the iTunes call runs first, and the module is attached only
            // when some ITUNES_ value or a duration is present. A row where all of them are null
            // gets no module.
            if (setItunesElements(entryInfo,
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_AUTHOR", columnMap)),
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_BLOCK", columnMap)),
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_EXPLICIT", columnMap)),
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_KEYWORDS", columnMap)),
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_SUBTITLE", columnMap)),
                    FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ITUNES_SUMMARY", columnMap))) || duration) {
                item.getModules().add(entryInfo);
            }
            items.add(item);
        }

        // Guards an empty query so the channel's item list is not replaced by an empty one.
        if (numItems > 0) {
            setItems(items);
        }
    }

    /**
     * Applies channel-level fields from the struct. Cloud, image and textInput must be Structs;
     * category and itunes_category must be Arrays of Structs, and itunes_owner a Struct.
     */
    private void setChannelMetadata(Struct feedStruct) {
        setTitle(FeedGenerator.getString(feedStruct, "title"));
        setLink(FeedGenerator.getString(feedStruct, "link"));
        setDescription(FeedGenerator.getString(feedStruct, "description"));
        setLanguage(FeedGenerator.getString(feedStruct, "language"));
        setCopyright(FeedGenerator.getString(feedStruct, "copyright"));
        setManagingEditor(FeedGenerator.getString(feedStruct, "managingEditor"));
        setWebMaster(FeedGenerator.getString(feedStruct, "webMaster"));
        setPubDate(FeedGenerator.getDate(feedStruct, "pubDate"));
        setLastBuildDate(FeedGenerator.getDate(feedStruct, "lastBuildDate"));
        setGenerator(FeedGenerator.getString(feedStruct, "generator"));
        setDocs(FeedGenerator.getString(feedStruct, "docs"));
        setRating(FeedGenerator.getString(feedStruct, "rating"));
        // ttl goes through getInteger, so the string "30" in the tests becomes 30. When it is
        // absent, setTtl is not called and the Channel default stays.
        Integer ttl = FeedGenerator.getInteger(feedStruct, "ttl");
        if (ttl != null) {
            setTtl(ttl);
        }

        // Same "category" reader as for items. An empty result leaves the channel's categories as
        // they are.
        List categories = getCategoriesList(feedStruct);
        if (categories.size() > 0) {
            setCategories(categories);
        }

        Object cloudObj = feedStruct.get("cloud");
        if (cloudObj != null) {
            if (!(cloudObj instanceof Struct cloudStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("cloud", "Struct");
            }
            Cloud cloud = new Cloud();
            cloud.setDomain(FeedGenerator.getString(cloudStruct, "domain"));
            // A port is set only when present, leaving the Cloud's default otherwise.
            Integer port = FeedGenerator.getInteger(cloudStruct, "port");
            if (port != null) {
                cloud.setPort(port);
            }
            cloud.setPath(FeedGenerator.getString(cloudStruct, "path"));
            cloud.setProtocol(FeedGenerator.getString(cloudStruct, "protocol"));
            cloud.setRegisterProcedure(FeedGenerator.getString(cloudStruct, "registerProcedure"));
            setCloud(cloud);
        }

        Object imageObj = feedStruct.get("image");
        if (imageObj != null) {
            if (!(imageObj instanceof Struct imageStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("image", "Struct");
            }
            Image image = new Image();
            image.setUrl(FeedGenerator.getString(imageStruct, "url"));
            image.setTitle(FeedGenerator.getString(imageStruct, "title"));
            image.setLink(FeedGenerator.getString(imageStruct, "link"));
            // Width and height are passed on even when null. The tests give width as the string
            // "88" and read back 88.
            image.setWidth(FeedGenerator.getInteger(imageStruct, "width"));
            image.setHeight(FeedGenerator.getInteger(imageStruct, "height"));
            image.setDescription(FeedGenerator.getString(imageStruct, "description"));
            setImage(image);
        }

        Object textInputObj = feedStruct.get("textInput");
        if (textInputObj != null) {
            if (!(textInputObj instanceof Struct textInputStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("textInput", "Struct");
            }
            TextInput textInput = new TextInput();
            textInput.setTitle(FeedGenerator.getString(textInputStruct, "title"));
            textInput.setDescription(FeedGenerator.getString(textInputStruct, "description"));
            textInput.setName(FeedGenerator.getString(textInputStruct, "name"));
            textInput.setLink(FeedGenerator.getString(textInputStruct, "link"));
            setTextInput(textInput);
        }

        // skipHours and skipDays are comma lists, as RSSParser joins them.
        String skipHours = FeedGenerator.getString(feedStruct, "skipHours");
        if (skipHours != null) {
            List hours = new ArrayList();
            // skipHours "0,6,12" becomes the integers 0, 6 and 12. Any part that is not a number
            // throws InvalidAttributeTypeException for skipHours, and no hours are set.
            for (String hour : skipHours.split(",")) {
                try {
                    hours.add(Cast._int(hour));
                } catch (Cast.NumberConversionException e) {
                    throw new FeedGenerator.InvalidAttributeTypeException("skipHours", "Number");
                }
            }
            setSkipHours(hours);
        }
        String skipDays = FeedGenerator.getString(feedStruct, "skipDays");
        if (skipDays != null) {
            List days = new ArrayList();
            // Days are trimmed, so "Saturday, Sunday" gives Saturday and Sunday. Hours get no such
            // trim here.
            for (String day : skipDays.split(",")) {
                days.add(day.trim());
            }
            setSkipDays(days);
        }

        FeedInformationImpl feedInfo = new FeedInformationImpl();
        // itunes records whether any channel-level iTunes value was found, and each block below
        // that finds one sets it to true.
        boolean itunes = setItunesElements(feedInfo, FeedGenerator.getString(feedStruct, "itunes_author"),
                FeedGenerator.getString(feedStruct, "itunes_block"),
                FeedGenerator.getString(feedStruct, "itunes_explicit"),
                FeedGenerator.getString(feedStruct, "itunes_keywords"),
                FeedGenerator.getString(feedStruct, "itunes_subtitle"),
                FeedGenerator.getString(feedStruct, "itunes_summary"));

        String itunesImage = FeedGenerator.getString(feedStruct, "itunes_image");
        if (itunesImage != null) {
            try {
                // The image must parse as a java.net.URL; a MalformedURLException becomes
                // InvalidAttributeTypeException for itunes_image.
                feedInfo.setImage(new URL(itunesImage));
            } catch (MalformedURLException e) {
                throw new FeedGenerator.InvalidAttributeTypeException("itunes_image", "URL");
            }
            itunes = true;
        }

        Object ownerObj = feedStruct.get("itunes_owner");
        if (ownerObj != null) {
            if (!(ownerObj instanceof Struct ownerStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("itunes_owner", "Struct");
            }
            // Either key may be missing, since the presence of the owner struct alone marks iTunes
            // data.
            feedInfo.setOwnerName(FeedGenerator.getString(ownerStruct, "itunes_name"));
            feedInfo.setOwnerEmailAddress(FeedGenerator.getString(ownerStruct, "itunes_email"));
            itunes = true;
        }

        Object itunesCategoryObj = feedStruct.get("itunes_category");
        if (itunesCategoryObj != null) {
            if (!(itunesCategoryObj instanceof Array itunesCategoriesArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("itunes_category", "Array");
            }
            List itunesCategories = new ArrayList();
            Iterator categoryIterator = itunesCategoriesArray.iterator();

            while (categoryIterator.hasNext()) {
                if (!(categoryIterator.next() instanceof Struct categoryStruct)) {
                    throw new FeedGenerator.InvalidAttributeTypeException("itunes_category", "Struct");
                }
                com.rometools.modules.itunes.types.Category itunesCategory = new com.rometools.modules.itunes.types.Category(
                        FeedGenerator.getString(categoryStruct, "category"));
                // A category holds at most one subcategory; a missing key leaves the category
                // without one.
                String subcategory = FeedGenerator.getString(categoryStruct, "subcategory");
                if (subcategory != null) {
                    itunesCategory.setSubcategory(new Subcategory(subcategory));
                }
                itunesCategories.add(itunesCategory);
            }
            // An empty itunes_category Array still sets an empty list and still counts as iTunes
            // data.
            feedInfo.setCategories(itunesCategories);
            itunes = true;
        }

        // The iTunes module is added only when the struct holds any of its keys.
        if (itunes) {
            getModules().add(feedInfo);
        }
    }

    /**
     * Sets the iTunes elements that channels and items share; block and explicit are "yes" or
     * "no", keywords a comma list. Returns whether any of them was given.
     */
    private static boolean setItunesElements(AbstractITunesObject itunes, String author, String block,
            String explicit, String keywords, String subtitle, String summary) {
        itunes.setAuthor(author);
        // block and explicit become booleans: "YES" gives true, while null, "no" or "true" give
        // false.
        itunes.setBlock("yes".equalsIgnoreCase(block));
        itunes.setExplicit("yes".equalsIgnoreCase(explicit));
        if (keywords != null) {
            // Keywords are split on commas with no trimming. "tide,moon" gives two keywords, while
            // "tide, moon" keeps a leading space on the second.
            itunes.setKeywords(keywords.split(","));
        }
        itunes.setSubtitle(subtitle);
        itunes.setSummary(summary);
        // A value of "no" for block or explicit still counts as given, so it alone makes the
        // caller attach the module.
        return author != null || block != null || explicit != null || keywords != null || subtitle != null || summary != null;
    }

    private static boolean setDuration(EntryInformationImpl entryInfo, String duration) {
        // A null duration leaves entryInfo unchanged and returns false.
        if (duration == null) {
            return false;
        }
        try {
            // Any RuntimeException from parsing the Duration is reported as
            // InvalidAttributeTypeException for itunes_duration.
            entryInfo.setDuration(new Duration(duration));
        } catch (RuntimeException e) {
            throw new FeedGenerator.InvalidAttributeTypeException("itunes_duration", "Duration");
        }
        return true;
    }

    /**
     * A guid from its value and isPermaLink text; ROME's default of true stays when the text is
     * null.
     */
    private static Guid createGuid(String value, String permaLink) {
        Guid guid = new Guid();
        guid.setValue(value);
        if (permaLink != null) {
            // parseBoolean is true only for "true" in any case, so "yes" or "1" makes the guid not
            // a permalink.
            guid.setPermaLink(Boolean.parseBoolean(permaLink));
        }
        return guid;
    }

    /**
     * Builds categories from the "category" key, an Array of Structs with domain and value. It
     * returns an empty list when the key is missing.
     */
    private static List getCategoriesList(Struct struct) {
        List categories = new ArrayList();
        Object categoryObj = struct.get("category");
        if (categoryObj != null) {
            // Shared by the channel and its items. The exception names "category" in both cases,
            // so it does not say which level was wrong.
            if (!(categoryObj instanceof Array categoriesArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("category", "Array");
            }
            Iterator categoryIterator = categoriesArray.iterator();

            while (categoryIterator.hasNext()) {
                if (!(categoryIterator.next() instanceof Struct categoryStruct)) {
                    throw new FeedGenerator.InvalidAttributeTypeException("category", "Struct");
                }
                Category category = new Category();
                // domain and value may each be missing, and the Category is still added.
                category.setDomain(FeedGenerator.getString(categoryStruct, "domain"));
                category.setValue(FeedGenerator.getString(categoryStruct, "value"));
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Builds the categories for one query row from the comma-separated label and scheme columns.
     * The label column sets the count, and the scheme column must have as many values.
     */
    private static List getCategoriesList(String label, String scheme) {
        List categories = new ArrayList();
        if (label != null) {
            // The -1 limit keeps trailing empty parts, so "Sea," counts as two labels and stays
            // aligned with a scheme column such as "a,b".
            String[] labels = label.split(",", -1);
            // A scheme column with a different count throws UnequalColumnValuesException naming
            // CATEGORYSCHEME. A null column gives categories without a domain.
            String[] schemes = getColumnValues(scheme, labels.length, "CATEGORYSCHEME");
            for (int i = 0; i < labels.length; i++) {
                Category category = new Category();
                category.setValue(FeedGenerator.checkBlankValue(labels[i]));
                if (schemes != null) {
                    category.setDomain(FeedGenerator.checkBlankValue(schemes[i]));
                }
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Builds the enclosures for one query row from the comma-separated href, length and type
     * columns. The href column sets the count, and the others must have as many values.
     */
    private static List getEnclosuresList(String href, String length, String type) {
        List enclosures = new ArrayList();
        if (href != null) {
            // The href column sets the count: "a.mp3,b.ogg" makes two enclosures, and a trailing
            // comma would add a third slot.
            String[] hrefs = href.split(",", -1);
            // Lengths are checked before types, so a row wrong in both reports LINKLENGTH. In the
            // tests, two hrefs with the single length "1024" throw this way.
            String[] lengths = getColumnValues(length, hrefs.length, "LINKLENGTH");
            String[] types = getColumnValues(type, hrefs.length, "LINKTYPE");
            for (int i = 0; i < hrefs.length; i++) {
                Enclosure enclosure = new Enclosure();
                enclosure.setUrl(FeedGenerator.checkBlankValue(hrefs[i]));
                // A " " slot, RSSParser's blank for a missing length, leaves the length unset.
                if (lengths != null && lengths[i].trim().length() > 0) {
                    try {
                        // A non-blank slot that is not a number throws
                        // InvalidAttributeTypeException with attribute "length".
                        enclosure.setLength(Cast._long(lengths[i]));
                    } catch (Cast.NumberConversionException nce) {
                        throw new FeedGenerator.InvalidAttributeTypeException("length", "number");
                    }
                }
                if (types != null) {
                    // A blank type slot, such as the second in "audio/mpeg, ", ends up as a null
                    // type.
                    enclosure.setType(FeedGenerator.checkBlankValue(types[i]));
                }
                enclosures.add(enclosure);
            }
        }
        return enclosures;
    }

    /**
     * Splits a comma-separated column that pairs by position with another of count values. A null
     * column gives null.
     */
    private static String[] getColumnValues(String value, int count, String column) {
        if (value == null) {
            return null;
        }
        // Uses the same -1 split as the count column, so both count empty slots alike: "1024," has
        // two values.
        String[] values = value.split(",", -1);
        // Counts must match exactly. A shorter or longer list throws rather than being padded or
        // truncated.
        if (values.length != count) {
            throw new FeedGenerator.UnequalColumnValuesException(column);
        }
        return values;
    }
}
