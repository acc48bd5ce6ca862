/*
 * Builds an Atom feed model from ColdFusion data by filling this object, which is itself a Rome
 * Feed, through its inherited setters. One createATOMFeed overload reads nested Structs and
 * Arrays. The other reads query rows, where one cell may hold several values as a comma-separated
 * list that the private list helpers split. Both overloads set the feed type first, then copy
 * feed-level fields through setFeedMetadata, then build entries and pass them to setEntries last.
 * A type mismatch throws at once, so a failed call can leave metadata already set while the
 * entries stay as they were.
 */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.rometools.rome.feed.atom.Category;
import com.rometools.rome.feed.atom.Content;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Generator;
import com.rometools.rome.feed.atom.Link;
import com.rometools.rome.feed.atom.Person;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds no fields of its own, so all state lives in the inherited Feed. List fields such as
 * categories, authors and links are set only when the input supplies them. Values left by an
 * earlier call on the same instance can therefore survive a later call.
 */
public class AtomGenerator extends Feed {

    /**
     * Builds the feed from a Struct whose "entry" key, when present, must be an Array of Structs,
     * each turned into one Entry in array order. Every nested list (category, author, contributor,
     * link, content) follows the same pattern: the value must be an Array, each element must be a
     * Struct, and the list is attached only if it ends up non-empty.
     */
    public void createATOMFeed(Struct feedStruct, String feedType) {
        // Set before anything else, so the feed type stays set even when a later type check
        // throws.
        setFeedType(feedType);
        // Feed-level fields are copied before entries are read, so a type error in the metadata
        // stops the call before any entry is built.
        setFeedMetadata(feedStruct);
        Object entryObj = feedStruct.get("entry");
        if (entryObj != null) {
            // A non-Array value is rejected here. A missing "entry" key skips this whole block, so
            // setEntries is not called and the feed's existing entry list is left untouched.
            if (!(entryObj instanceof Array entriesArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("entry", "Array");
            }
            if (entriesArray != null) {
            	List entries = new ArrayList();
                Iterator entryIterator = entriesArray.iterator();

                while (entryIterator.hasNext()) {
                    Entry entry = new Entry();
                    Object item = entryIterator.next();
                    // The first element that is not a Struct aborts the whole call. Entries built
                    // before it are dropped, because they sit only in the local list until
                    // setEntries runs at the end.
                    if (!(item instanceof Struct entryStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("entry", "Struct");
                    } else {
                        entry.setXmlBase(FeedGenerator.getString(entryStruct, "xmlbase"));
                        entry.setId(FeedGenerator.getString(entryStruct, "id"));
                        entry.setRights(FeedGenerator.getString(entryStruct, "rights"));
                        // The entry title is attached whenever the key holds a Struct, even if
                        // src, type and value all come back null. The summary below is handled
                        // differently.
                        Object titleObj = entryStruct.get("title");
                        if (titleObj != null) {
                            if (!(titleObj instanceof Struct titleStruct)) {
                                throw new FeedGenerator.InvalidAttributeTypeException("title", "Struct");
                            }
                            Content title = new Content();
                            title.setSrc(FeedGenerator.getString(titleStruct, "src"));
                            title.setType(FeedGenerator.getString(titleStruct, "type"));
                            title.setValue(FeedGenerator.getString(titleStruct, "value"));
                            entry.setTitleEx(title);
                        }

                        // Each date is looked up by its key through FeedGenerator.getDate and set
                        // unconditionally, so a missing key stores whatever getDate returns for
                        // it.
                        entry.setUpdated(FeedGenerator.getDate(entryStruct, "updated"));
                        entry.setCreated(FeedGenerator.getDate(entryStruct, "created"));
                        entry.setPublished(FeedGenerator.getDate(entryStruct, "published"));
                        Object categoryObj = entryStruct.get("category");
                        if (categoryObj != null) {
                            // A category value that is present but not an Array throws, naming
                            // "Array" as the expected type. Non-Struct elements throw naming
                            // "Struct".
                            if (!(categoryObj instanceof Array categoriesArray)) {
                                throw new FeedGenerator.InvalidAttributeTypeException("category", "Array");
                            }
                            if (categoriesArray != null) {
                            	List categories = new ArrayList();
                                Iterator categoryIterator = categoriesArray.iterator();

                                while (categoryIterator.hasNext()) {
                                    Object categoryItem = categoryIterator.next();
                                    if (!(categoryItem instanceof Struct categoryStruct)) {
                                        throw new FeedGenerator.InvalidAttributeTypeException("category", "Struct");
                                    } else {
                                        Category atomCategory = new Category();

                                        atomCategory.setLabel(FeedGenerator.getString(categoryStruct, "label"));
                                        String scheme = FeedGenerator.getString(categoryStruct, "scheme");
                                        // The scheme is trimmed before it is stored, so " urn:x "
                                        // becomes "urn:x". Feed-level categories in
                                        // setFeedMetadata store the scheme untrimmed.
                                        atomCategory.setScheme(scheme != null ? scheme.trim() : null);
                                        atomCategory.setTerm(FeedGenerator.getString(categoryStruct, "term"));
                                        categories.add(atomCategory);
                                    }
                                }

                                // An empty Array leaves the entry's categories unset rather than
                                // set to an empty list.
                                if (categories.size() > 0) {
                                    entry.setCategories(categories);
                                }
                            }
                        }

                        // Authors and contributors are read the same way: each Struct becomes a
                        // Person built from its email, name and uri keys, kept in array order.
                        Object authorObj = entryStruct.get("author");
                        if (authorObj != null) {
                            if (!(authorObj instanceof Array authorsArray)) {
                                throw new FeedGenerator.InvalidAttributeTypeException("author", "Array");
                            }
                            if (authorsArray != null) {
                            	List authors = new ArrayList();
                                Iterator authorIterator = authorsArray.iterator();

                                while (authorIterator.hasNext()) {
                                    Object authorItem = authorIterator.next();
                                    if (!(authorItem instanceof Struct authorStruct)) {
                                        throw new FeedGenerator.InvalidAttributeTypeException("author", "Struct");
                                    } else {
                                        Person author = new Person();

                                        author.setEmail(FeedGenerator.getString(authorStruct, "email"));
                                        author.setName(FeedGenerator.getString(authorStruct, "name"));
                                        author.setUri(FeedGenerator.getString(authorStruct, "uri"));
                                        authors.add(author);
                                    }
                                }
                                if (authors.size() > 0) {
                                    entry.setAuthors(authors);
                                }
                            }
                        }

                        Object contributorObj = entryStruct.get("contributor");
                        if (contributorObj != null) {
                            if (!(contributorObj instanceof Array contributorsArray)) {
                                throw new FeedGenerator.InvalidAttributeTypeException("contributor", "Array");
                            }
                            if (contributorsArray != null) {
                            	List contributors = new ArrayList();
                                Iterator contributorIterator = contributorsArray.iterator();

                                while (contributorIterator.hasNext()) {
                                    Object contributorItem = contributorIterator.next();
                                    if (!(contributorItem instanceof Struct contributorStruct)) {
                                        throw new FeedGenerator.InvalidAttributeTypeException("contributor", "Struct");
                                    } else {
                                        Person contributor = new Person();

                                        contributor.setEmail(FeedGenerator.getString(contributorStruct, "email"));
                                        contributor.setName(FeedGenerator.getString(contributorStruct, "name"));
                                        contributor.setUri(FeedGenerator.getString(contributorStruct, "uri"));
                                        contributors.add(contributor);
                                    }
                                }

                                if (contributors.size() > 0) {
                                    entry.setContributors(contributors);
                                }
                            }
                        }

                        Object linkObj = entryStruct.get("link");
                        if (linkObj != null) {
                            // Link errors use InvalidLinkAttributeTypeException for both a
                            // non-Array value and a non-Struct element. The other lists name the
                            // expected type in their exception instead.
                            if (!(linkObj instanceof Array linkArray)) {
                                throw new FeedGenerator.InvalidLinkAttributeTypeException("link");
                            }
                            if (linkArray != null) {
                            	List links = new ArrayList();
                                Iterator linkIterator = linkArray.iterator();

                                while (linkIterator.hasNext()) {
                                    Object linkItem = linkIterator.next();
                                    if (!(linkItem instanceof Struct linkStruct)) {
                                        throw new FeedGenerator.InvalidLinkAttributeTypeException("link");
                                    } else {
                                        Link link = new Link();

                                        link.setHref(FeedGenerator.getString(linkStruct, "href"));
                                        link.setHreflang(FeedGenerator.getString(linkStruct, "hreflang"));

                                        // Only a present length is converted. An absent key leaves
                                        // the link's length as the Link was constructed.
                                        Object lengthObj = linkStruct.get("length");

                                        if (lengthObj != null) {
                                            try {
                                                // A length that Cast._long cannot convert aborts the
                                                // whole build with an InvalidAttributeTypeException
                                                // naming "length". An accepted value is stored as a
                                                // long.
                                                link.setLength(Cast._long(lengthObj));
                                            } catch (Cast.NumberConversionException nce) {
                                                throw new FeedGenerator.InvalidAttributeTypeException("length", "number");
                                            }
                                        }
                                        // rel, title and type are copied as getString returns
                                        // them. No link is treated specially based on its rel.
                                        link.setRel(FeedGenerator.getString(linkStruct, "rel"));
                                        link.setTitle(FeedGenerator.getString(linkStruct, "title"));
                                        link.setType(FeedGenerator.getString(linkStruct, "type"));
                                        links.add(link);
                                    }
                                }

                                if (links.size() > 0) {
                                    // All links go into the other-links list, and none is promoted
                                    // to an alternate link.
                                    entry.setOtherLinks(links);
                                }
                            }
                        }
                        
                        // Unlike the entry title, the summary is attached only when at least one
                        // of src, type and value is non-null. If getString returns null for all
                        // three, the entry gets no summary.
                        Object summaryObj = entryStruct.get("summary");
                        if (summaryObj != null) {
                            Content summary = new Content();
                            if (!(summaryObj instanceof Struct summaryStruct)) {
								throw new FeedGenerator.InvalidAttributeTypeException("summary", "Struct");
							}
							String src = FeedGenerator.getString(summaryStruct, "src");
	                        String type = FeedGenerator.getString(summaryStruct, "type");
	                        String value = FeedGenerator.getString(summaryStruct, "value");
	                        summary.setSrc(src);
	                        summary.setType(type);
	                        summary.setValue(value);
	                        if (src != null || type != null || value != null) {
	                            entry.setSummary(summary);
	                        }
	                    }
                        
                        // Content is an Array of Structs, so one entry can carry several Content
                        // blocks in array order. An empty Array leaves the entry's contents unset.
                        Object contentsObj = entryStruct.get("content");
                        if(contentsObj != null) {
                        	if (!(contentsObj instanceof Array contentsArray)) {
                                throw new FeedGenerator.InvalidAttributeTypeException("content", "Array");
                            }
                            if (contentsArray != null) {
                            	List contents = new ArrayList();
                                Iterator contentIterator = contentsArray.iterator();

                                while (contentIterator.hasNext()) {
                                	Content content = new Content();
                                    Object contentItem = contentIterator.next();
                                    if (!(contentItem instanceof Struct contentStruct)) {
                                        throw new FeedGenerator.InvalidAttributeTypeException("content", "Struct");
                                    }
                                    content.setSrc(FeedGenerator.getString(contentStruct, "src"));
                                    content.setType(FeedGenerator.getString(contentStruct, "type"));
                                    content.setValue(FeedGenerator.getString(contentStruct, "value"));
                                    contents.add(content);
                                }

                                if (contents.size() > 0) {
                                    entry.setContents(contents);
                                }
                            }
                        }
                        // The entry is added only after all of its parts succeed, so a failure
                        // partway through never leaves a half-built entry in the list.
                        entries.add(entry);
                    }
                }
                // Replaces the feed's entries even when the list is empty, which clears any
                // entries from an earlier call.
                setEntries(entries);
            }
        }
    }

    /**
     * Builds one Entry per query row. Each Atom field is read from the column that getColumnValue
     * resolves, through columnMap, for a logical name such as "TITLE". Multi-valued fields
     * (categories, authors, contributors, links, contents) come from comma-separated cells split
     * by the list helpers below. Feed-level data still comes from feedMetadata, not from the
     * query.
     */
    public void createATOMFeed(Struct feedMetadata, QueryTable feedQuery, Struct columnMap, String feedType) {
        int numEntries;
        int i;

        setFeedType(feedType);
        setFeedMetadata(feedMetadata);
        // The row count is read once. The cursor is then positioned explicitly for each row, so
        // its position before the call does not matter.
        numEntries = feedQuery.getRowCount();
        List entries = new ArrayList();
        for (i = 0; i < numEntries; i++) {
            Entry currentEntry = new Entry();

            // absolute takes 1-based row numbers, hence i + 1: with three rows the loop visits
            // rows 1, 2 and 3. Every getColumnValue call below reads from this current row, so
            // this move must come first.
            feedQuery.absolute(i + 1);
            currentEntry.setXmlBase(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "XMLBASE", columnMap)));
            currentEntry.setId(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "ID", columnMap)));
            currentEntry.setRights(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "RIGHTS", columnMap)));

            // The query path reads no title src. The title Content is attached for every row, even
            // when both value and type are null.
            String title_value = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "TITLE", columnMap));
            String title_type = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "TITLETYPE", columnMap));
            
            Content currentTitle = new Content();
            currentTitle.setValue(title_value);
            currentTitle.setType(title_type);
            currentEntry.setTitleEx(currentTitle);
            
            // The date columns pass an extra false to both getColumnValue and checkBlankValue.
            // getDate then receives the resulting string together with a column label, rather than
            // a Struct and key.
            String publishedStr = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "PUBLISHEDDATE", columnMap, false), false);
            currentEntry.setPublished(FeedGenerator.getDate(publishedStr, "PublishedDate Column"));

            String updatedStr = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "UPDATEDDATE", columnMap, false), false);
            currentEntry.setUpdated(FeedGenerator.getDate(updatedStr, "UpdatedDate Column"));

            String createdStr = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "CREATEDDATE", columnMap, false), false);
            currentEntry.setCreated(FeedGenerator.getDate(createdStr, "CreatedDate Column"));

            // These raw values are not passed through checkBlankValue here. getCategoriesList
            // splits them on commas and applies checkBlankValue per token. Example: term
            // "news,tech" with label "News" yields two categories; the first is labelled "News"
            // and the second has no label.
            String term = FeedGenerator.getColumnValue(feedQuery, "CATEGORYTERM", columnMap);
            String scheme = FeedGenerator.getColumnValue(feedQuery, "CATEGORYSCHEME", columnMap);
            String label = FeedGenerator.getColumnValue(feedQuery, "CATEGORYLABEL", columnMap);
            List categories = getCategoriesList(term, scheme, label);
            if (categories.size() > 0) {
                currentEntry.setCategories(categories);
            }

            // The name column decides how many persons are built. Email and uri tokens pair with
            // names by position, and any extra email or uri tokens are ignored.
            String name = FeedGenerator.getColumnValue(feedQuery, "AUTHORNAME", columnMap);
            String email = FeedGenerator.getColumnValue(feedQuery, "AUTHOREMAIL", columnMap);
            String uri = FeedGenerator.getColumnValue(feedQuery, "AUTHORURI", columnMap);
            List authors = getPersonsList(name, email, uri);
            if (authors.size() > 0) {
                currentEntry.setAuthors(authors);
            }

            // Contributors use the same splitting as authors, read from their own three columns.
            String cname = FeedGenerator.getColumnValue(feedQuery, "CONTRIBUTORNAME", columnMap);
            String cemail = FeedGenerator.getColumnValue(feedQuery, "CONTRIBUTOREMAIL", columnMap);
            String curi = FeedGenerator.getColumnValue(feedQuery, "CONTRIBUTORURI", columnMap);
            List contributors = getPersonsList(cname, cemail, curi);
            if (contributors.size() > 0) {
                currentEntry.setContributors(contributors);
            }

            String href = FeedGenerator.getColumnValue(feedQuery, "LINKHREF", columnMap);
            String rel = FeedGenerator.getColumnValue(feedQuery, "LINKREL", columnMap);
            String type = FeedGenerator.getColumnValue(feedQuery, "LINKTYPE", columnMap);
            String hreflang = FeedGenerator.getColumnValue(feedQuery, "LINKHREFLANG", columnMap);
            String title = FeedGenerator.getColumnValue(feedQuery, "LINKTITLE", columnMap);
            String length = FeedGenerator.getColumnValue(feedQuery, "LINKLENGTH", columnMap);
            // Six parallel comma lists, where the href column decides how many links are built.
            // Length tokens must be numeric or blank, otherwise the whole call throws.
            List links = getLinksList(href, rel, type, hreflang, title, length);
            if (links.size() > 0) {
                currentEntry.setOtherLinks(links);
            }

            //check summary
            Content summary = new Content();
            // The summary is built only when at least one of its three columns comes out of
            // checkBlankValue non-null. Otherwise the entry has no summary at all.
            String summary_src = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "SUMMARYSRC", columnMap));
            String summary_type = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "SUMMARYTYPE", columnMap));
            String summary_value = FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(feedQuery, "SUMMARY", columnMap));
            
            if (summary_src != null || summary_type != null || summary_value != null) {
            	summary.setSrc(summary_src);
                summary.setType(summary_type);
                summary.setValue(summary_value);
            	currentEntry.setSummary(summary);
            }
            
            //check contents
            String contentType = FeedGenerator.getColumnValue(feedQuery, "CONTENTTYPE", columnMap);
            String contentSrc = FeedGenerator.getColumnValue(feedQuery, "CONTENTSRC", columnMap);
            String contentValue = FeedGenerator.getColumnValue(feedQuery, "CONTENT", columnMap);
            // The value tokens decide the count, so a CONTENT cell that itself contains a comma is
            // split into several Content blocks. For example, "Hello, world" becomes "Hello" and "
            // world".
            List contents = getContentsList(contentType, contentSrc, contentValue);
            if (contents.size() > 0) {
                currentEntry.setContents(contents);
            }

            // Every row yields an entry, even one whose columns are all empty.
            entries.add(currentEntry);
        }

        // Entries are replaced only when the query has rows, so an empty query leaves any entries
        // this object already held. The Struct overload, by contrast, sets an empty list.
        if (numEntries > 0) {
            setEntries(entries);
        }
	}

    /**
     * Copies feed-level keys onto this Feed. Scalar fields are set unconditionally from getString.
     * Nested values (generator, title, categories, authors, contributors, links, subtitle) are
     * applied only when their key is present and holds the expected type, and a wrong type throws.
     */
    private void setFeedMetadata(Struct feedStruct) {
        setXmlBase(FeedGenerator.getString(feedStruct, "xmlbase"));
        setIcon(FeedGenerator.getString(feedStruct, "icon"));
        setLogo(FeedGenerator.getString(feedStruct, "logo"));
        setId(FeedGenerator.getString(feedStruct, "id"));
        setRights(FeedGenerator.getString(feedStruct, "rights"));

        Object generatorObj = feedStruct.get("generator");
        if (generatorObj != null) {
            // A generator that is present but not a Struct throws before any Generator is built.
            if (!(generatorObj instanceof Struct generatorStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("generator", "Struct");
            }
            Generator generator = new Generator();
           
            // The Struct's "uri" key is what feeds the Generator's url.
            generator.setUrl(FeedGenerator.getString(generatorStruct, "uri"));
            generator.setValue(FeedGenerator.getString(generatorStruct, "value"));
            generator.setVersion(FeedGenerator.getString(generatorStruct, "version"));
            setGenerator(generator);
        }

        Object titleObj = feedStruct.get("title");
        if (titleObj != null) {
            if (!(titleObj instanceof Struct titleStruct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("title", "Struct");
            }
            // As with entries, the feed title is set whenever the key holds a Struct, even if all
            // three parts are null.
            Content title = new Content();
            title.setSrc(FeedGenerator.getString(titleStruct, "src"));
            title.setType(FeedGenerator.getString(titleStruct, "type"));
            title.setValue(FeedGenerator.getString(titleStruct, "value"));
            setTitleEx(title);
        }

        // Only the updated date is read at feed level. No published or created date is taken for
        // the feed itself.
        setUpdated(FeedGenerator.getDate(feedStruct, "updated"));

        Object categoryObj = feedStruct.get("category");
        if (categoryObj != null) {
            if (!(categoryObj instanceof Array categoriesArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("category", "Array");
            }
            if (categoriesArray != null) {
            	List categories = new ArrayList();

                Iterator categoryIterator = categoriesArray.iterator();
                while (categoryIterator.hasNext()) {
                    Object item = categoryIterator.next();
                    if (!(item instanceof Struct categoryStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("category", "Struct");
                    }
                    Category atomCategory = new Category();
                    atomCategory.setLabel(FeedGenerator.getString(categoryStruct, "label"));
                    // The scheme is stored as given, without the trim applied to entry categories.
                    atomCategory.setScheme(FeedGenerator.getString(categoryStruct, "scheme"));
                    atomCategory.setTerm(FeedGenerator.getString(categoryStruct, "term"));
                    categories.add(atomCategory);
                }

                // An empty category Array leaves the feed's categories as they were.
                if (categories.size() > 0) {
                    setCategories(categories);
                }
            }
        }

        Object authorObj = feedStruct.get("author");
        if (authorObj != null) {
            if (!(authorObj instanceof Array authorsArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("author", "Array");
            }
            if (authorsArray != null) {
            	List authors = new ArrayList();
                Iterator authorIterator = authorsArray.iterator();

                while (authorIterator.hasNext()) {
                    Object item = authorIterator.next();
                    if (!(item instanceof Struct authorStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("author", "Struct");
                    } else {
                        Person author = new Person();
                        author.setEmail(FeedGenerator.getString(authorStruct, "email"));
                        author.setName(FeedGenerator.getString(authorStruct, "name"));
                        author.setUri(FeedGenerator.getString(authorStruct, "uri"));
                        authors.add(author);
                    }
                }
                // Authors are replaced only when at least one Struct was read.
                if (authors.size() > 0) {
                    setAuthors(authors);
                }
            }
        }

        Object contributorObj = feedStruct.get("contributor");
        if (contributorObj != null) {
            if (!(contributorObj instanceof Array contributorsArray)) {
                throw new FeedGenerator.InvalidAttributeTypeException("contributor", "Array");
            }
            if (contributorsArray != null) {
            	List contributors = new ArrayList();
                Iterator contributorIterator = contributorsArray.iterator();

                while (contributorIterator.hasNext()) {
                    Object item = contributorIterator.next();
                    if (!(item instanceof Struct contributorStruct)) {
                        throw new FeedGenerator.InvalidAttributeTypeException("contributor", "Struct");
                    } else {
                        Person contributor = new Person();
                        contributor.setEmail(FeedGenerator.getString(contributorStruct, "email"));
                        contributor.setName(FeedGenerator.getString(contributorStruct, "name"));
                        contributor.setUri(FeedGenerator.getString(contributorStruct, "uri"));
                        contributors.add(contributor);
                    }
                }
                if (contributors.size() > 0) {
                    setContributors(contributors);
                }
            }
        }

        Object linkObj = feedStruct.get("link");
        if (linkObj != null) {

            // Both a non-Array link value and a non-Struct element raise
            // InvalidLinkAttributeTypeException, matching the entry-level handling.
            if (!(linkObj instanceof Array linkArray)) {
                throw new FeedGenerator.InvalidLinkAttributeTypeException("link");
            }

            if (linkArray != null) {
            	List links = new ArrayList();
                Iterator linkIterator = linkArray.iterator();

                while (linkIterator.hasNext()) {
                    Object item = linkIterator.next();

                    if (!(item instanceof Struct linkStruct)) {
                        throw new FeedGenerator.InvalidLinkAttributeTypeException("link");
                    } else {
                        Link link = new Link();
                        link.setHref(FeedGenerator.getString(linkStruct, "href"));
                        link.setHreflang(FeedGenerator.getString(linkStruct, "hreflang"));

                        Object lengthObj = linkStruct.get("length");

                        if (lengthObj != null) {
                            try {
                                // The same conversion rule as entry links applies: a value
                                // Cast._long rejects aborts the build as an
                                // InvalidAttributeTypeException naming "length".
                                link.setLength(Cast._long(lengthObj));
                            } catch (Cast.NumberConversionException nce) {
                                throw new FeedGenerator.InvalidAttributeTypeException("length", "number");
                            }
                        }
                        link.setRel(FeedGenerator.getString(linkStruct, "rel"));
                        link.setTitle(FeedGenerator.getString(linkStruct, "title"));
                        link.setType(FeedGenerator.getString(linkStruct, "type"));
                        links.add(link);
                    }
                }
                // Feed links also go only into the other-links list.
                if (links.size() > 0) {
                    setOtherLinks(links);
                }
            }
        }

        Object subtitleObj = feedStruct.get("subtitle");
        if (subtitleObj != null) {
            // Only the type is checked here. The cast below turns an absent key into null, and the
            // next test uses that null to skip the subtitle.
            if (!(subtitleObj instanceof Struct)) {
                throw new FeedGenerator.InvalidAttributeTypeException("subtitle", "Struct");
            }
        }
        Struct subtitleStruct = (Struct) subtitleObj;

        if (subtitleStruct != null) {
            Content subtitle = new Content();
            String subtitle_src = FeedGenerator.getString(subtitleStruct, "src");
            String subtitle_type = FeedGenerator.getString(subtitleStruct, "type");
            String subtitle_value = FeedGenerator.getString(subtitleStruct, "value");
            subtitle.setSrc(subtitle_src);
            subtitle.setType(subtitle_type);
            subtitle.setValue(subtitle_value);
            // As with summaries, the subtitle is attached only if at least one part is non-null.
            if (subtitle_src != null || subtitle_type != null || subtitle_value != null) {
            	setSubtitle(subtitle);
            }
        }
    }
    
    /**
     * Splits three comma-separated strings in parallel and builds one Content per token of
     * contentValue. Src and type tokens are matched by position and simply stop being applied once
     * their own tokens run out. A null contentValue returns an empty list rather than null, which
     * the caller's size check relies on.
     */
    private List getContentsList(String contentType, String contentSrc, String contentValue) {
	   List contents = new ArrayList();
       if (contentValue != null) {
           // StringTokenizer drops empty tokens, so a blank slot shifts later tokens forward
           // instead of leaving a gap. Example: type "text,,html" with values "x,y,z" gives x as
           // text, y as html, and z with no type.
           StringTokenizer contentValueSt = new StringTokenizer(contentValue, ",");
           StringTokenizer contentTypeSt = null;
           StringTokenizer contentSrcSt = null;

           if (contentType != null) {
               contentTypeSt = new StringTokenizer(contentType, ",");
           }
           if (contentSrc != null) {
               contentSrcSt = new StringTokenizer(contentSrc, ",");
           }

           while (contentValueSt.hasMoreTokens()) {
               Content content = new Content();

               if (contentSrcSt != null) {
                   if (contentSrcSt.hasMoreTokens()) {
                       content.setSrc(FeedGenerator.checkBlankValue(contentSrcSt.nextToken()));
                   }
               }

               if (contentTypeSt != null) {
                   if (contentTypeSt.hasMoreTokens()) {
                       content.setType(FeedGenerator.checkBlankValue(contentTypeSt.nextToken()));
                   }
               }
               // Each tokenizer advances independently, so the order of these calls within one
               // pass does not change which tokens pair up.
               content.setValue(FeedGenerator.checkBlankValue(contentValueSt.nextToken()));
               contents.add(content);
           }
       }
        return contents;
    }

    /**
     * Uses the same parallel split as getContentsList, with term deciding the count. Example: term
     * "a,b,c", scheme "s1" and label "L1,L2" give a with s1 and L1, b with only L2, and c with
     * neither. A null term returns an empty list even if scheme or label are given.
     */
    private List getCategoriesList(String term, String scheme, String label) {
        List categories = new ArrayList();

        if (term != null) {
            StringTokenizer termSt = new StringTokenizer(term, ",");
            StringTokenizer schemeSt = null;
            StringTokenizer labelSt = null;

            if (scheme != null) {
                schemeSt = new StringTokenizer(scheme, ",");
            }
            if (label != null) {
                labelSt = new StringTokenizer(label, ",");
            }

            while (termSt.hasMoreTokens()) {
                Category atomCategory = new Category();

                if (labelSt != null) {
                    if (labelSt.hasMoreTokens()) {
                        atomCategory.setLabel(FeedGenerator.checkBlankValue(labelSt.nextToken()));
                    }
                }

                if (schemeSt != null) {
                    if (schemeSt.hasMoreTokens()) {
                        // Scheme tokens are trimmed before checkBlankValue, so " s2" from "s1, s2"
                        // is stored as "s2". Label and term tokens are not trimmed.
                        atomCategory.setScheme(FeedGenerator.checkBlankValue(schemeSt.nextToken().trim()));
                    }
                }
                atomCategory.setTerm(FeedGenerator.checkBlankValue(termSt.nextToken()));
                categories.add(atomCategory);
            }
        }
        return categories;
    }

    /**
     * Builds one Person per comma-separated name, pairing email and uri tokens by position. It
     * serves both authors and contributors. A null name returns an empty list even when email or
     * uri are given.
     */
    private List getPersonsList(String name, String email, String uri) {
        List persons = new ArrayList();

        if (name != null) {
            StringTokenizer nameSt = new StringTokenizer(name, ",");
            StringTokenizer emailSt = null;
            StringTokenizer uriSt = null;

            if (email != null) {
                emailSt = new StringTokenizer(email, ",");
            }
            if (uri != null) {
                uriSt = new StringTokenizer(uri, ",");
            }

            while (nameSt.hasMoreTokens()) {
                Person person = new Person();

                if (emailSt != null) {
                    if (emailSt.hasMoreTokens()) {
                        person.setEmail(FeedGenerator.checkBlankValue(emailSt.nextToken()));
                    }
                }

                // The name token is consumed on every pass, which is what ends the loop. Email and
                // uri are consumed only while they still have tokens.
                person.setName(FeedGenerator.checkBlankValue(nameSt.nextToken()));

                if (uriSt != null) {
                    if (uriSt.hasMoreTokens()) {
                        person.setUri(FeedGenerator.checkBlankValue(uriSt.nextToken()));
                    }
                }
                persons.add(person);
            }
        }
        return persons;
    }

    /**
     * Builds one Link per href token. rel, type, hreflang, title and length are paired by
     * position, and each stops applying once its own tokens run out. A null href yields an empty
     * list whatever the other columns hold.
     */
    private List getLinksList(String href, String rel, String type, String hreflang, String title, String length) {
    	List links = new ArrayList();

        if (href != null) {
            StringTokenizer hrefSt = new StringTokenizer(href, ",");
            StringTokenizer relSt = null;
            StringTokenizer typeSt = null;
            StringTokenizer hreflangSt = null;
            StringTokenizer titleSt = null;
            StringTokenizer lengthSt = null;

            if (rel != null) {
                relSt = new StringTokenizer(rel, ",");
            }
            if (type != null) {
                typeSt = new StringTokenizer(type, ",");
            }
            if (hreflang != null) {
                hreflangSt = new StringTokenizer(hreflang, ",");
            }
            if (title != null) {
                titleSt = new StringTokenizer(title, ",");
            }
            if (length != null) {
                lengthSt = new StringTokenizer(length, ",");
            }

            while (hrefSt.hasMoreTokens()) {
                Link link = new Link();

                // The href token is consumed first on every pass and alone controls the loop, so
                // extra tokens in the other columns are never read.
                link.setHref(FeedGenerator.checkBlankValue(hrefSt.nextToken()));

                if (hreflangSt != null) {
                    if (hreflangSt.hasMoreTokens()) {
                        link.setHreflang(FeedGenerator.checkBlankValue(hreflangSt.nextToken()));
                    }
                }

                if (lengthSt != null) {
                    if (lengthSt.hasMoreTokens()) {
                        // A whitespace-only token is skipped rather than converted, leaving that
                        // link's length unset. For example, "100, ,300" gives the tokens "100", "
                        // " and "300", and the middle one is skipped. Any other token must convert
                        // through Cast._long, or the whole build throws naming "length".
                        String lengthObj = lengthSt.nextToken();
                        if (lengthObj != null && lengthObj.trim().length() > 0) {

                            try {
                                link.setLength(Cast._long(lengthObj));
                            } catch (Cast.NumberConversionException nce) {
                                throw new FeedGenerator.InvalidAttributeTypeException("length", "number");
                            }
                        }
                    }
                }

                if (relSt != null) {
                    if (relSt.hasMoreTokens()) {
                        link.setRel(FeedGenerator.checkBlankValue(relSt.nextToken()));
                    }
                }

                if (titleSt != null) {
                    if (titleSt.hasMoreTokens()) {
                        link.setTitle(FeedGenerator.checkBlankValue(titleSt.nextToken()));
                    }
                }

                if (typeSt != null) {
                    if (typeSt.hasMoreTokens()) {
                        link.setType(FeedGenerator.checkBlankValue(typeSt.nextToken()));
                    }
                }
                // Each link is kept even if only its href was set.
                links.add(link);
            }
        }
        return links;
    }
}
