/*
 * Turns a parsed Atom feed into runtime Struct, Array and QueryTable values, and downloads the
 * feed's enclosures. getMetadataAsStruct maps the feed-level fields into one Struct.
 * getItemsAsArray builds one Struct per entry, and getItemsAsQuery flattens each entry into one
 * row whose list fields are joined with commas. saveEnclosures walks the other links of the feed
 * and then of each entry, and passes every enclosure URL to FeedReader. Values pass through the
 * null and empty-string helpers at the end, so missing strings are left out of structs, become
 * null query cells, or keep a one-blank slot inside comma lists.
 */
package coldfusion.syndication;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructUtils;
import coldfusion.sql.QueryTable;

import com.rometools.rome.feed.atom.Category;
import com.rometools.rome.feed.atom.Content;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Generator;
import com.rometools.rome.feed.atom.Link;
import com.rometools.rome.feed.atom.Person;
import com.rometools.rome.io.impl.DateParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so nothing is kept between calls, and the methods can
 * run in any order on the same Feed.
 */
public class AtomParser
{

	public static Struct getMetadataAsStruct(Feed atomFeed)
	{
		// Holds whole atom metadata in a struct
		Struct atomMetadataStruct = new Struct();

		// Feed type
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"version", atomFeed.getFeedType());

		// Feed encoding
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"encoding", atomFeed.getEncoding());

		// id
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct, "id",
				atomFeed.getId());

		// xmlbase
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"xmlbase", atomFeed.getXmlBase());
		
		// icon
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"icon", atomFeed.getIcon());

		// logo
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"logo", atomFeed.getLogo());

		// rights
		if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
		{
			insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
					"copyright", atomFeed.getRights());
		}
		else
		{
			insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
					"rights", atomFeed.getRights());
		}

		// generator
		Generator gen = atomFeed.getGenerator();
		// The generator sub-struct is built only when a Generator exists. It is added only if at
		// least one of its three fields is non-empty.
		if (gen != null)
		{
			Struct generatorStruct = new Struct();
			// The single getUrl() value goes under url for atom_0.3 and under uri for every other
			// feed type, so readers of this struct must check both names.
			if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
			{
				insertNotNullAndNonZeroLengthValueInStruct(generatorStruct,
						"url", gen.getUrl());
			}
			else
			{
				insertNotNullAndNonZeroLengthValueInStruct(generatorStruct,
						"uri", gen.getUrl());
			}
			insertNotNullAndNonZeroLengthValueInStruct(generatorStruct,
					"version", gen.getVersion());
			insertNotNullAndNonZeroLengthValueInStruct(generatorStruct,
					"value", gen.getValue());
			// A generator whose fields are all null or empty leaves no generator key at all,
			// rather than an empty struct.
			if (!generatorStruct.isEmpty())
			{
				StructUtils.StructInsert(atomMetadataStruct, "generator",
						generatorStruct, false);
			}
		}

		// title
		Content title = atomFeed.getTitleEx();
		// The title is a Content object, so it is stored as a struct of type, mode, src and value
		// rather than as a plain string. Info, subtitle, summary and content below use the same
		// four keys.
		if (title != null)
		{
			Struct titleStruct = new Struct();
			insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "type",
					title.getType());
			insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "mode",
					title.getMode());
			insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "src",
					title.getSrc());
			insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "value",
					title.getValue());
			if (!titleStruct.isEmpty())
			{
				StructUtils.StructInsert(atomMetadataStruct, "title",
						titleStruct, false);
			}
		}

		// language
		insertNotNullAndNonZeroLengthValueInStruct(atomMetadataStruct,
				"language", atomFeed.getLanguage());

		// date
		if (atomFeed.getUpdated() != null)
		{
			// The test for a date is on getUpdated(). The key is modified for atom_0.3 and updated
			// otherwise. Either value is written as a W3C date-time string from DateParser with
			// Locale.US, not as a date object.
			if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
			{
				// modified
				StructUtils.StructInsert(atomMetadataStruct, "modified",
						DateParser.formatW3CDateTime(atomFeed.getModified(),
								Locale.US), false);
			}
			else
			{
				// updated
				StructUtils.StructInsert(atomMetadataStruct, "updated",
						DateParser.formatW3CDateTime(atomFeed.getUpdated(),
								Locale.US), false);
			}
		}

		// category
		Array categoriesArray = new Array();
		// Each category becomes a struct of term, scheme and label. A category with all three
		// empty is dropped, and the category key appears only if at least one category remains.
		List categories = atomFeed.getCategories();
		if ((categories != null) && (categories.size() > 0))
		{
			for (Iterator it = categories.iterator(); it.hasNext();)
			{
				Struct categoryStruct = new Struct();
				Category atomCategory = (Category) it.next();
				insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
						"term", atomCategory.getTerm());
				insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
						"scheme", atomCategory.getScheme());
				insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
						"label", atomCategory.getLabel());
				if (!categoryStruct.isEmpty())
					categoriesArray.add(categoryStruct);
			}
			if (categoriesArray.size() > 0)
			{
				StructUtils.StructInsert(atomMetadataStruct, "category",
						categoriesArray, false);
			}
		}

		// author
		Array authorsArray = new Array();
		// Authors are Person objects mapped to name, a link key and email. The link key is url for
		// atom_0.3 and uri otherwise, and the type is checked again for each person.
		List authors = atomFeed.getAuthors();
		if ((authors != null) && (authors.size() > 0))
		{
			for (Iterator it = authors.iterator(); it.hasNext();)
			{
				Struct authorStruct = new Struct();
				Person author = (Person) it.next();
				insertNotNullAndNonZeroLengthValueInStruct(authorStruct, "name",
						author.getName());
				if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
				{
					insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
							"url", author.getUri());
				}
				else
				{
					insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
							"uri", author.getUri());
				}
				insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
						"email", author.getEmail());
				if (!authorStruct.isEmpty())
					authorsArray.add(authorStruct);
			}
			if (authorsArray.size() > 0)
			{
				StructUtils.StructInsert(atomMetadataStruct, "author",
						authorsArray, false);
			}
		}

		// contributor
		Array contributorsArray = new Array();
		// Contributors follow the same rules as authors but go into their own array under the
		// contributor key.
		List contributors = atomFeed.getContributors();
		if ((contributors != null) && (contributors.size() > 0))
		{
			for (Iterator it = contributors.iterator(); it.hasNext();)
			{
				Struct contributorStruct = new Struct();
				Person contributor = (Person) it.next();
				insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
						"name", contributor.getName());
				if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
				{
					insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
							"url", contributor.getUri());
				}
				else
				{
					insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
							"uri", contributor.getUri());
				}
				insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
						"email", contributor.getEmail());
				if (!contributorStruct.isEmpty())
					contributorsArray.add(contributorStruct);
			}
			if (contributorsArray.size() > 0)
			{
				StructUtils.StructInsert(atomMetadataStruct, "contributor",
						contributorsArray, false);
			}
		}

		// link
		Array linksArray = new Array();
		// Alternate links are mapped first and other links second, then both are merged into one
		// link array. For example, one alternate and two other links give three structs with the
		// alternate one at index 1.
		List links = atomFeed.getAlternateLinks();
		if ((links != null) && (links.size() > 0))
		{
			for (Iterator it = links.iterator(); it.hasNext();)
			{
				Struct linkStruct = new Struct();
				Link link = (Link) it.next();
				insertNotNullAndNonZeroLengthValueInStruct(linkStruct, "href",
						link.getHref());
				insertNotNullAndNonZeroLengthValueInStruct(linkStruct, "rel",
						link.getRel());
				insertNotNullAndNonZeroLengthValueInStruct(linkStruct, "type",
						link.getType());
				insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
						"hreflang", link.getHreflang());
				insertNotNullAndNonZeroLengthValueInStruct(linkStruct, "title",
						link.getTitle());
				// A length of 0 is taken as not given and adds no length key. Any other value is
				// stored as the number getLength() returns.
				if (link.getLength() != 0)
				{
					StructUtils.StructInsert(linkStruct, "length",
							link.getLength(), false);
				}
				if (!linkStruct.isEmpty())
					linksArray.add(linkStruct);
			}
		}
		// Other links use exactly the same keys as alternate links, so once merged only their
		// position tells the two kinds apart.
		Array olinksArray = new Array();
		List olinks = atomFeed.getOtherLinks();
		if ((olinks != null) && (olinks.size() > 0))
		{
			for (Iterator it = olinks.iterator(); it.hasNext();)
			{
				Struct olinkStruct = new Struct();
				Link olink = (Link) it.next();
				insertNotNullAndNonZeroLengthValueInStruct(olinkStruct, "href",
						olink.getHref());
				insertNotNullAndNonZeroLengthValueInStruct(olinkStruct, "rel",
						olink.getRel());
				insertNotNullAndNonZeroLengthValueInStruct(olinkStruct, "type",
						olink.getType());
				insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
						"hreflang", olink.getHreflang());
				insertNotNullAndNonZeroLengthValueInStruct(olinkStruct, "title",
						olink.getTitle());
				if (olink.getLength() != 0)
				{
					StructUtils.StructInsert(olinkStruct, "length",
							olink.getLength(), false);
				}
				if (!olinkStruct.isEmpty())
					olinksArray.add(olinkStruct);
			}
		}
		if (olinksArray.size() > 0)
		{
			// The other links are appended after the alternate ones, keeping alternate links first
			// in the merged array.
			linksArray.addAll(olinksArray);
		}
		// The link key is set only when the merged array has at least one struct. Links whose
		// fields are all empty therefore leave no key.
		if (linksArray.size() > 0)
		{
			StructUtils.StructInsert(atomMetadataStruct, "link", linksArray,
					false);
		}
		
		// info
		if(atomFeed.getInfo()!=null){
			// The info Content uses the same four keys as title and is added only when at least
			// one of them is non-empty.
			Content info = atomFeed.getInfo();
			Struct infoStruct = new Struct();
			insertNotNullAndNonZeroLengthValueInStruct(infoStruct, "type",
					info.getType());
			insertNotNullAndNonZeroLengthValueInStruct(infoStruct, "mode",
					info.getMode());
			insertNotNullAndNonZeroLengthValueInStruct(infoStruct, "src",
					info.getSrc());
			insertNotNullAndNonZeroLengthValueInStruct(infoStruct, "value",
					info.getValue());
			if (!infoStruct.isEmpty())
			{
				StructUtils.StructInsert(atomMetadataStruct, "info",
						infoStruct, false);
			}
		}

		// subtitle
		Content subtitle = atomFeed.getSubtitle();
		if (subtitle != null)
		{
			Struct subtitleStruct = new Struct();
			insertNotNullAndNonZeroLengthValueInStruct(subtitleStruct, "type",
					subtitle.getType());
			insertNotNullAndNonZeroLengthValueInStruct(subtitleStruct, "mode",
					subtitle.getMode());
			insertNotNullAndNonZeroLengthValueInStruct(subtitleStruct, "src",
					subtitle.getSrc());
			insertNotNullAndNonZeroLengthValueInStruct(subtitleStruct, "value",
					subtitle.getValue());
			if (!subtitleStruct.isEmpty())
			{
				// The subtitle struct is stored as tagline for atom_0.3 and as subtitle for any
				// other type. It is stored only after the empty check above.
				if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
				{
					// tagline
					StructUtils.StructInsert(atomMetadataStruct, "tagline",
							subtitleStruct, false);
				}
				else
				{
					// subtitle
					StructUtils.StructInsert(atomMetadataStruct, "subtitle",
							subtitleStruct, false);
				}
			}
		}
		return atomMetadataStruct;
	}

	/**
	 * Returns one Struct per entry, in the order getEntries() gives them. Every entry is added
	 * even when its struct is empty, so the array length equals the entry count. Within each
	 * struct, keys follow the same skip-if-empty rule as the feed metadata.
	 */
	public static Array getItemsAsArray(Feed atomFeed)
	{
		// Holds items in array
		Array entriesArray = new Array();

		List entries = atomFeed.getEntries();

		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			Entry entry = (Entry) it.next();
			Struct entryStruct = new Struct();

			// xmlbase
			insertNotNullAndNonZeroLengthValueInStruct(entryStruct, "xmlbase",
					entry.getXmlBase());

			// id
			insertNotNullAndNonZeroLengthValueInStruct(entryStruct, "id",
					entry.getId());

			// published
			if (entry.getPublished() != null)
			{
				// The published date is written as a W3C date-time string under the same key for
				// every feed type.
				StructUtils.StructInsert(entryStruct, "published",
						DateParser.formatW3CDateTime(entry.getPublished(),
								Locale.US), false);
			}

			// rights
			insertNotNullAndNonZeroLengthValueInStruct(entryStruct, "rights",
					entry.getRights());

			// title
			Content entryTitle = entry.getTitleEx();
			if (entryTitle != null)
			{
				Struct titleStruct = new Struct();
				insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "type",
						entryTitle.getType());
				insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "mode",
						entryTitle.getMode());
				insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "src",
						entryTitle.getSrc());
				insertNotNullAndNonZeroLengthValueInStruct(titleStruct, "value",
						entryTitle.getValue());
				if (!titleStruct.isEmpty())
				{
					StructUtils.StructInsert(entryStruct, "title", titleStruct,
							false);
				}
			}

			// updated
			if (entry.getUpdated() != null)
			{
				// As at feed level, the presence test is on getUpdated(). The key and getter
				// switch to modified and getModified() for atom_0.3.
				if (atomFeed.getFeedType().equalsIgnoreCase("atom_0.3"))
				{
					StructUtils.StructInsert(entryStruct, "modified",
							DateParser.formatW3CDateTime(entry.getModified(),
									Locale.US), false);
				}
				else
				{
					StructUtils.StructInsert(entryStruct, "updated",
							DateParser.formatW3CDateTime(entry.getUpdated(),
									Locale.US), false);
				}
			}

			// created has one key for every feed type and is formatted like the other dates.
			if (entry.getCreated() != null)
			{
				StructUtils.StructInsert(entryStruct, "created",
						DateParser.formatW3CDateTime(entry.getCreated(),
								Locale.US), false);
			}

			// category
			Array categoriesArray = new Array();
			List categories = entry.getCategories();
			if ((categories != null) && (categories.size() > 0))
			{
				for (Iterator it1 = categories.iterator(); it1.hasNext();)
				{
					Struct categoryStruct = new Struct();
					Category atomCategory = (Category) it1.next();
					insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
							"term", atomCategory.getTerm());
					insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
							"scheme", atomCategory.getScheme());
					insertNotNullAndNonZeroLengthValueInStruct(categoryStruct,
							"label", atomCategory.getLabel());
					if (!categoryStruct.isEmpty())
						categoriesArray.add(categoryStruct);
				}
				if (categoriesArray.size() > 0)
				{
					StructUtils.StructInsert(entryStruct, "category",
							categoriesArray, false);
				}
			}

			// author
			Array authorsArray = new Array();
			List authors = entry.getAuthors();
			if ((authors != null) && (authors.size() > 0))
			{
				for (Iterator it1 = authors.iterator(); it1.hasNext();)
				{
					Struct authorStruct = new Struct();
					Person author = (Person) it1.next();
					insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
							"name", author.getName());
					// Entry authors always use the key uri, whatever the feed type, unlike the
					// feed-level authors, which switch to url for atom_0.3.
					insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
							"uri", author.getUri());
					insertNotNullAndNonZeroLengthValueInStruct(authorStruct,
							"email", author.getEmail());
					if (!authorStruct.isEmpty())
						authorsArray.add(authorStruct);
				}
				if (authorsArray.size() > 0)
				{
					StructUtils.StructInsert(entryStruct, "author",
							authorsArray, false);
				}
			}

			// contributor
			Array contributorsArray = new Array();
			List contributors = entry.getContributors();
			if ((contributors != null) && (contributors.size() > 0))
			{
				for (Iterator it1 = contributors.iterator(); it1.hasNext();)
				{
					Struct contributorStruct = new Struct();
					Person contributor = (Person) it1.next();
					insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
							"name", contributor.getName());
					// Entry contributors likewise always use uri.
					insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
							"uri", contributor.getUri());
					insertNotNullAndNonZeroLengthValueInStruct(contributorStruct,
							"email", contributor.getEmail());
					if (!contributorStruct.isEmpty())
						contributorsArray.add(contributorStruct);
				}
				if (contributorsArray.size() > 0)
				{
					StructUtils.StructInsert(entryStruct, "contributor",
							contributorsArray, false);
				}
			}

			// link
			Array linksArray = new Array();
			// Alternate and other links of the entry are merged in that order into one link array,
			// just as for the feed.
			List links = entry.getAlternateLinks();
			if ((links != null) && (links.size() > 0))
			{
				for (Iterator it1 = links.iterator(); it1.hasNext();)
				{
					Struct linkStruct = new Struct();
					Link link = (Link) it1.next();
					insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
							"href", link.getHref());
					insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
							"rel", link.getRel());
					insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
							"type", link.getType());
					insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
							"hreflang", link.getHreflang());
					insertNotNullAndNonZeroLengthValueInStruct(linkStruct,
							"title", link.getTitle());
					// A zero length is treated as absent, so no length key is written for it.
					if (link.getLength() != 0)
					{

						StructUtils.StructInsert(linkStruct, "length",
								link.getLength(), false);
					}
					if (!linkStruct.isEmpty())
						linksArray.add(linkStruct);
				}
			}
			Array olinksArray = new Array();
			List olinks = entry.getOtherLinks();
			if ((olinks != null) && (olinks.size() > 0))
			{
				for (Iterator it1 = olinks.iterator(); it1.hasNext();)
				{
					Struct olinkStruct = new Struct();
					Link olink = (Link) it1.next();
					insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
							"href", olink.getHref());
					insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
							"rel", olink.getRel());
					insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
							"type", olink.getType());
					insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
							"hreflang", olink.getHreflang());
					insertNotNullAndNonZeroLengthValueInStruct(olinkStruct,
							"title", olink.getTitle());
					if (olink.getLength() != 0)
					{
						StructUtils.StructInsert(olinkStruct, "length",
								olink.getLength(), false);
					}
					if (!olinkStruct.isEmpty())
						olinksArray.add(olinkStruct);
				}
			}
			if (olinksArray.size() > 0)
			{
				linksArray.addAll(olinksArray);
			}
			if (linksArray.size() > 0)
			{
				StructUtils.StructInsert(entryStruct, "link", linksArray, false);
			}

			// summary
			if (entry.getSummary() != null)
			{
				// summary is a single Content and becomes one struct. content below is a list and
				// becomes an array of such structs.
				Content summary = entry.getSummary();
				Struct summaryStruct = new Struct();
				insertNotNullAndNonZeroLengthValueInStruct(summaryStruct,
						"type", summary.getType());
				insertNotNullAndNonZeroLengthValueInStruct(summaryStruct,
						"mode", summary.getMode());
				insertNotNullAndNonZeroLengthValueInStruct(summaryStruct,
						"src", summary.getSrc());
				insertNotNullAndNonZeroLengthValueInStruct(summaryStruct,
						"value", summary.getValue());
				if (!summaryStruct.isEmpty())
				{
					StructUtils.StructInsert(entryStruct, "summary",
							summaryStruct, false);
				}
			}

			// content
			Array contentsArray = new Array();
			// Each Content in the list becomes its own struct in list order. Structs whose four
			// fields are all empty are dropped, and the content key needs at least one survivor.
			List contents = entry.getContents();
			if ((contents != null) && (contents.size() > 0))
			{
				for (Iterator it1 = contents.iterator(); it1.hasNext();)
				{
					Content content = (Content) it1.next();
					Struct contentStruct = new Struct();
					insertNotNullAndNonZeroLengthValueInStruct(contentStruct,
							"type", content.getType());
					insertNotNullAndNonZeroLengthValueInStruct(contentStruct,
							"mode", content.getMode());
					insertNotNullAndNonZeroLengthValueInStruct(contentStruct,
							"src", content.getSrc());
					insertNotNullAndNonZeroLengthValueInStruct(contentStruct,
							"value", content.getValue());
					if (!contentStruct.isEmpty())
					{
						contentsArray.add(contentStruct);
					}
				}
				if (contentsArray.size() > 0)
				{
					StructUtils.StructInsert(entryStruct, "content",
							contentsArray, false);
				}
			}

			// Added unconditionally, so an entry with no usable fields still shows up as an empty
			// struct.
			entriesArray.add(entryStruct);
		}
		return entriesArray;
	}

	/**
	 * Builds a QueryTable from FeedTable.columnNames and columnTypes, starting with no rows and
	 * adding one row per entry. Single-valued fields go straight into a cell, with null or empty
	 * strings written as null. Categories, authors, contributors, links and contents are flattened
	 * into comma-joined strings, one per column. Position i in each of those columns belongs to
	 * the i-th list element, so an empty part is written as a single blank to keep the positions
	 * aligned across columns.
	 */
	public static QueryTable getItemsAsQuery(Feed atomFeed)
	{
		QueryTable atomEntriesTable;

		// Length of the separator added after every list value. Deleting the character at length
		// minus this value removes the trailing comma. Because deleteCharAt removes exactly one
		// character, this holds only while the separator is one character long.
		int separator_length = ",".length();

		atomEntriesTable = new QueryTable(0, FeedTable.columnNames,
				FeedTable.columnTypes);

		List feedItems = atomFeed.getEntries();

		for (Iterator it = feedItems.iterator(); it.hasNext();)
		{
			Content entry_title;
			Entry entry = (Entry) it.next();
			// Adds this entry's row; the QuerySetCell calls that follow pass no row index.
			QueryFunction.QueryAddRow(atomEntriesTable);

			QueryFunction.QuerySetCell(atomEntriesTable, "XMLBASE",
					checkNotNullAndZeroLengthGetNull(entry.getXmlBase()));

			QueryFunction.QuerySetCell(atomEntriesTable, "ID",
					checkNotNullAndZeroLengthGetNull(entry.getId()));

			// Missing dates are written as an explicit null so the column always gets a value for
			// this row.
			if (entry.getPublished() != null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "PUBLISHEDDATE",
						DateParser.formatW3CDateTime(entry.getPublished(),
								Locale.US));
			}
			else
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "PUBLISHEDDATE",
						null);
			}

			QueryFunction.QuerySetCell(atomEntriesTable, "RIGHTS",
					checkNotNullAndZeroLengthGetNull(entry.getRights()));

			entry_title = entry.getTitleEx();
			// When the entry has no title, TITLE and TITLETYPE are not set at all. The other
			// columns get an explicit null in that case.
			if (entry_title != null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "TITLE",
						checkNotNullAndZeroLengthGetNull(entry_title.getValue()));
				QueryFunction.QuerySetCell(atomEntriesTable, "TITLETYPE",
						checkNotNullAndZeroLengthGetNull(entry_title.getType()));
			}

			if (entry.getUpdated() != null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "UPDATEDDATE",
						DateParser.formatW3CDateTime(entry.getUpdated(),
								Locale.US));
			}
			else
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "UPDATEDDATE",
						null);
			}
			if (entry.getCreated() != null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "CREATEDDATE",
						DateParser.formatW3CDateTime(entry.getCreated(),
								Locale.US));
			}
			else
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "CREATEDDATE",
						null);
			}

			// Example: category terms "news" and null build "news, ," because the null term
			// becomes a blank. Deleting the trailing comma leaves "news, ", so the second category
			// still holds its slot in CATEGORYTERM.
			List categories = entry.getCategories();
			if ((categories != null) && (categories.size() > 0))
			{
				Iterator it1 = categories.iterator();
				StringBuffer term = new StringBuffer();
				StringBuffer scheme = new StringBuffer();
				StringBuffer label = new StringBuffer();
				for (; it1.hasNext();)
				{
					Category atomCategory = (Category) it1.next();
					term.append(checkNotNullAndZeroLengthGetBlank(atomCategory
							.getTerm()));
					term.append(",");
					scheme.append(checkNotNullAndZeroLengthGetBlank(atomCategory
							.getScheme()));
					scheme.append(",");
					label.append(checkNotNullAndZeroLengthGetBlank(atomCategory
							.getLabel()));
					label.append(",");
				}
				// Every element appends at least one character plus a comma, so after this trim a
				// non-empty list always leaves a non-empty buffer. checkZeroLengthGetNull then
				// returns a string, never null, even when every part was blank.
				term.deleteCharAt(term.length() - separator_length);
				scheme.deleteCharAt(scheme.length() - separator_length);
				label.deleteCharAt(label.length() - separator_length);

				QueryFunction.QuerySetCell(atomEntriesTable, "CATEGORYTERM",
						checkZeroLengthGetNull(term));
				QueryFunction.QuerySetCell(atomEntriesTable, "CATEGORYSCHEME",
						checkZeroLengthGetNull(scheme));
				QueryFunction.QuerySetCell(atomEntriesTable, "CATEGORYLABEL",
						checkZeroLengthGetNull(label));
			}
			else
			{
				// With no categories, all three columns are set to null explicitly rather than
				// left untouched.
				QueryFunction.QuerySetCell(atomEntriesTable, "CATEGORYTERM",
						null);
				QueryFunction
						.QuerySetCell(atomEntriesTable, "CATEGORYSCHEME", null);
				QueryFunction
						.QuerySetCell(atomEntriesTable, "CATEGORYLABEL", null);
			}

			// AUTHOR=============================================================
			List authors = entry.getAuthors();
			// Authors are flattened like categories. Name, uri and email each become a comma list,
			// with a blank for a missing part, so the three columns stay aligned by author.
			if ((authors != null) && (authors.size() > 0))
			{
				Iterator it1 = authors.iterator();
				StringBuffer name = new StringBuffer();
				StringBuffer uri = new StringBuffer();
				StringBuffer email = new StringBuffer();
				for (; it1.hasNext();)
				{
					Person author = (Person) it1.next();
					name.append(checkNotNullAndZeroLengthGetBlank(author
							.getName()));
					name.append(",");
					uri.append(checkNotNullAndZeroLengthGetBlank(author
							.getUri()));
					uri.append(",");
					email.append(checkNotNullAndZeroLengthGetBlank(author
							.getEmail()));
					email.append(",");
				}
				name.deleteCharAt(name.length() - separator_length);
				uri.deleteCharAt(uri.length() - separator_length);
				email.deleteCharAt(email.length() - separator_length);

				QueryFunction.QuerySetCell(atomEntriesTable, "AUTHORNAME",
						checkZeroLengthGetNull(name));
				QueryFunction.QuerySetCell(atomEntriesTable, "AUTHORURI",
						checkZeroLengthGetNull(uri));
				QueryFunction.QuerySetCell(atomEntriesTable, "AUTHOREMAIL",
						checkZeroLengthGetNull(email));
			}
			else
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "AUTHORNAME", null);
				QueryFunction.QuerySetCell(atomEntriesTable, "AUTHORURI", null);
				QueryFunction
						.QuerySetCell(atomEntriesTable, "AUTHOREMAIL", null);
			}

			// CONTRIBUTOR==============================================================================

			List contributors = entry.getContributors();
			// Contributors are flattened the same way into the three CONTRIBUTOR columns.
			if ((contributors != null) && (contributors.size() > 0))
			{
				Iterator it1 = contributors.iterator();
				StringBuffer name = new StringBuffer();
				StringBuffer uri = new StringBuffer();
				StringBuffer email = new StringBuffer();
				for (; it1.hasNext();)
				{
					Person contributor = (Person) it1.next();
					name.append(checkNotNullAndZeroLengthGetBlank(contributor
							.getName()));
					name.append(",");
					uri.append(checkNotNullAndZeroLengthGetBlank(contributor
							.getUri()));
					uri.append(",");
					email.append(checkNotNullAndZeroLengthGetBlank(contributor
							.getEmail()));
					email.append(",");
				}
				name.deleteCharAt(name.length() - separator_length);
				uri.deleteCharAt(uri.length() - separator_length);
				email.deleteCharAt(email.length() - separator_length);

				QueryFunction.QuerySetCell(atomEntriesTable, "CONTRIBUTORNAME",
						checkZeroLengthGetNull(name));
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTRIBUTORURI",
						checkZeroLengthGetNull(uri));
				QueryFunction
						.QuerySetCell(atomEntriesTable, "CONTRIBUTOREMAIL", checkZeroLengthGetNull(email));
			}
			else
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTRIBUTORNAME",
						null);
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTRIBUTORURI",
						null);
				QueryFunction.QuerySetCell(atomEntriesTable,
						"CONTRIBUTOREMAIL", null);
			}

			// LINK==============================================================================
			StringBuffer href = new StringBuffer();
			StringBuffer rel = new StringBuffer();
			StringBuffer type = new StringBuffer();
			StringBuffer hreflang = new StringBuffer();
			StringBuffer title = new StringBuffer();
			StringBuffer length = new StringBuffer();
			// The six alternate-link buffers are filled in step. Each is set to null below when
			// the entry has no alternate links, and the merge further down uses that null to tell
			// the two cases apart.
			List links = entry.getAlternateLinks();
			if ((links != null) && (links.size() > 0))
			{
				for (Iterator it1 = links.iterator(); it1.hasNext();)
				{
					Link link = (Link) it1.next();
					href.append(checkNotNullAndZeroLengthGetBlank(link
							.getHref()));
					href.append(",");
					rel.append(checkNotNullAndZeroLengthGetBlank(link.getRel()));
					rel.append(",");
					type.append(checkNotNullAndZeroLengthGetBlank(link
							.getType()));
					type.append(",");
					hreflang.append(checkNotNullAndZeroLengthGetBlank(link
							.getHreflang()));
					hreflang.append(",");
					title.append(checkNotNullAndZeroLengthGetBlank(link
							.getTitle()));
					title.append(",");
					// A zero length counts as missing and is written as a blank to keep LINKLENGTH
					// aligned with LINKHREF. For example, lengths 1200 and 0 build "1200, ," and
					// trim to "1200, ".
					if (link.getLength() != 0)
					{
						length.append(link.getLength());
					}
					else
					{
						length.append(" ");
					}
					length.append(",");
				}
				href.deleteCharAt(href.length() - separator_length);
				rel.deleteCharAt(rel.length() - separator_length);
				type.deleteCharAt(type.length() - separator_length);
				hreflang.deleteCharAt(hreflang.length() - separator_length);
				title.deleteCharAt(title.length() - separator_length);
				length.deleteCharAt(length.length() - separator_length);
				if (href.length() == 0)
				{
					href = null;
				}
				if (rel.length() == 0)
				{
					rel = null;
				}
				if (type.length() == 0)
				{
					type = null;
				}
				if (hreflang.length() == 0)
				{
					hreflang = null;
				}
				if (title.length() == 0)
				{
					title = null;
				}
				if (length.length() == 0)
				{
					length = null;
				}
			}
			else
			{
				// No alternate links: null marks each link column as having no alternate part, so
				// only the other links can fill it.
				href = null;
				rel = null;
				type = null;
				hreflang = null;
				title = null;
				length = null;
			}

			// OTHERLINK================================================================
			StringBuffer ohref = new StringBuffer();
			StringBuffer orel = new StringBuffer();
			StringBuffer otype = new StringBuffer();
			StringBuffer ohreflang = new StringBuffer();
			StringBuffer otitle = new StringBuffer();
			StringBuffer olength = new StringBuffer();
			// Other links fill a second set of six buffers with the same blank and trailing-comma
			// rules. They are nulled when the list is null or empty.
			List olinks = entry.getOtherLinks();
			if ((olinks != null) && (olinks.size() > 0))
			{
				for (Iterator it1 = olinks.iterator(); it1.hasNext();)
				{
					Link olink = (Link) it1.next();
					ohref
							.append(checkNotNullAndZeroLengthGetBlank(olink
									.getHref()));
					ohref.append(",");
					orel
							.append(checkNotNullAndZeroLengthGetBlank(olink
									.getRel()));
					orel.append(",");
					otype
							.append(checkNotNullAndZeroLengthGetBlank(olink
									.getType()));
					otype.append(",");
					ohreflang.append(checkNotNullAndZeroLengthGetBlank(olink
							.getHreflang()));
					ohreflang.append(",");
					otitle
							.append(checkNotNullAndZeroLengthGetBlank(olink
									.getTitle()));
					otitle.append(",");
					if (olink.getLength() != 0)
					{
						olength.append(olink.getLength());
					}
					else
					{
						olength.append(" ");
					}
					olength.append(",");
				}
				ohref.deleteCharAt(ohref.length() - separator_length);
				orel.deleteCharAt(orel.length() - separator_length);
				otype.deleteCharAt(otype.length() - separator_length);
				ohreflang.deleteCharAt(ohreflang.length() - separator_length);
				otitle.deleteCharAt(otitle.length() - separator_length);
				olength.deleteCharAt(olength.length() - separator_length);
				if (ohref.length() == 0)
				{
					ohref = null;
				}
				if (orel.length() == 0)
				{
					orel = null;
				}
				if (otype.length() == 0)
				{
					otype = null;
				}
				if (ohreflang.length() == 0)
				{
					ohreflang = null;
				}
				if (otitle.length() == 0)
				{
					otitle = null;
				}
				if (olength.length() == 0)
				{
					olength = null;
				}
			}
			else
			{
				ohref = null;
				orel = null;
				otype = null;
				ohreflang = null;
				otitle = null;
				olength = null;
			}
			// Each LINK column joins the two sets. With both present, for example hrefs "a" and
			// "b, c", the cell is "a,b, c". With only other links the cell holds those, or null
			// when there are none. With only alternate links it holds those alone.
			if (href == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKHREF",
						checkZeroLengthGetNull(ohref));
			}
			else
			{
				if (ohref != null)
				{
					href.append(",");
					href.append(ohref);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKHREF", href
						.toString());
			}
			if (rel == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKREL",
						checkZeroLengthGetNull(orel));
			}
			else
			{
				if (orel != null)
				{
					rel.append(",");
					rel.append(orel);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKREL", rel
						.toString());
			}
			if (type == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKTYPE",
						checkZeroLengthGetNull(otype));
			}
			else
			{
				if (otype != null)
				{
					type.append(",");
					type.append(otype);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKTYPE", type
						.toString());
			}
			if (hreflang == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKHREFLANG",
						checkZeroLengthGetNull(ohreflang));
			}
			else
			{
				if (ohreflang != null)
				{
					hreflang.append(",");
					hreflang.append(ohreflang);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKHREFLANG",
						hreflang.toString());
			}
			if (title == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKTITLE",
						checkZeroLengthGetNull(otitle));
			}
			else
			{
				if (otitle != null)
				{
					title.append(",");
					title.append(otitle);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKTITLE", title
						.toString());
			}

			// LINKLENGTH is merged like the other link columns, so its positions line up with
			// LINKHREF across both link sets.
			if (length == null)
			{
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKLENGTH",
						checkZeroLengthGetNull(olength));
			}
			else
			{
				if (olength != null)
				{
					length.append(",");
					length.append(olength);
				}
				QueryFunction.QuerySetCell(atomEntriesTable, "LINKLENGTH",
						length.toString());
			}

			// SUMMARY=============================================================
			if (entry.getSummary() != null)
			{
				// summary is a single Content, so its four parts go directly into four cells, each
				// null when empty.
				Content summary = entry.getSummary();
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARYTYPE",
						checkNotNullAndZeroLengthGetNull(summary.getType()));
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARYMODE",
						checkNotNullAndZeroLengthGetNull(summary.getMode()));
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARYSRC",
						checkNotNullAndZeroLengthGetNull(summary.getSrc()));
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARY",
						checkNotNullAndZeroLengthGetNull(summary.getValue()));
			}
			else
			{
				// With no summary, all four summary columns are nulled explicitly.
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARY", null);
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARYTYPE",
						null);
				QueryFunction
						.QuerySetCell(atomEntriesTable, "SUMMARYMODE", null);
				QueryFunction.QuerySetCell(atomEntriesTable, "SUMMARYSRC", null);
			}

			// CONTENT===============================================================
			List contents = entry.getContents();
			// Contents are joined like the other lists. Each CONTENT column holds one comma slot
			// per Content, in list order, with a blank for an empty part.
			if ((contents != null) && (contents.size() > 0))
			{
				StringBuffer ctype = new StringBuffer();
				StringBuffer mode = new StringBuffer();
				StringBuffer src = new StringBuffer();
				StringBuffer value = new StringBuffer();
				for (Iterator it1 = contents.iterator(); it1.hasNext();)
				{
					Content content = (Content) it1.next();
					ctype.append(checkNotNullAndZeroLengthGetBlank(content
							.getType()));
					ctype.append(",");
					mode.append(checkNotNullAndZeroLengthGetBlank(content
							.getMode()));
					mode.append(",");
					src.append(checkNotNullAndZeroLengthGetBlank(content
							.getSrc()));
					src.append(",");
					value.append(checkNotNullAndZeroLengthGetBlank(content
							.getValue()));
					value.append(",");
				}
				// The buffers are trimmed in a different order from the one they were filled in.
				// This has no effect, since each trim touches only its own buffer.
				ctype.deleteCharAt(ctype.length() - separator_length);
				src.deleteCharAt(src.length() - separator_length);
				mode.deleteCharAt(mode.length() - separator_length);
				value.deleteCharAt(value.length() - separator_length);
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENT",
						checkZeroLengthGetNull(value));
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTMODE",
						checkZeroLengthGetNull(mode));
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTSRC",
						checkZeroLengthGetNull(src));
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTTYPE",
						checkZeroLengthGetNull(ctype));
			}
			else
			{
				// No contents: all four content columns are set to null.
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENT", null);
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTMODE",
						null);
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTSRC", null);
				QueryFunction.QuerySetCell(atomEntriesTable, "CONTENTTYPE",
						null);
			}
		}
		return atomEntriesTable;
	}

	/**
	 * Downloads every link whose rel is "enclosure" into enclosureDir. It looks first at the
	 * feed's own other links, then at each entry's other links. With ignoreEnclosureError set,
	 * each failure is logged as a warning and the next link is tried. Without it, the first
	 * failure is thrown and no later link is fetched. A link without an href names no file and
	 * is reported like an href without a slash.
	 */
	public static void saveEnclosures(Feed atomFeed,
			String enclosureDir, boolean overwrite,
			boolean ignoreEnclosureError, String userAgent)
	{
		// Feed-level other links are checked first. Alternate links are never looked at for
		// enclosures.
		List links = atomFeed.getOtherLinks();
		if ((links != null) && (links.size() > 0))
		{
			Iterator it1 = links.iterator();
			for (; it1.hasNext();)
			{
				Link atomLink = (Link) it1.next();

				// Only links whose rel equals enclosure, in any letter case, are fetched. Links
				// with any other rel are passed over without a log entry.
				if (atomLink.getRel().equalsIgnoreCase("enclosure"))
				{
					// Backslashes become slashes before the file name is cut, so a
					// backslash-separated href still splits on its separators. A null href becomes
					// an empty string, which has no slash and is reported just below.
					String url = (atomLink.getHref() == null ? "" : atomLink.getHref()).replace("\\", "/");
					int idx = url.lastIndexOf('/');
					// Without a slash no file name can be cut from the href. This is checked
					// before any URL parsing, so such an href gives the file-name error rather
					// than the invalid-URL one.
					if (idx == -1)
					{
						if (ignoreEnclosureError)
						{
							CFLogs.APPLICATION_LOG
									.warn(new FeedReader.UnableToDetermineEnclosureFileNameException(
											url));
							// continue moves on to the next link in this same loop.
							continue;
						}

						throw new FeedReader.UnableToDetermineEnclosureFileNameException(
								url);
					}

					// The file name is everything after the last slash. For example, x\y\song.mp3
					// becomes x/y/song.mp3 and yields song.mp3, while an href ending in a slash
					// yields an empty name.
					String file = url.substring(idx + 1);
					// MalformedURLException and FileNotFoundException both extend IOException, so
					// they must be caught before the general IOException. Putting that catch first
					// would turn every failure into the save-failure error.
					try
					{
						// Relative path segments in the enclosure link are rejected
						if (url.contains(".."))
							throw new MalformedURLException();

						// new URL needs a protocol. The example href above has none, so it fails
						// here and is reported as an invalid enclosure URL.
						URL enclosureURL = new URL(url);
						
						// A link length of 0 counts as unknown and is passed on as -1; any other
						// length is passed as given.
						long length = -1;
						if(atomLink.getLength() != 0)
							length = atomLink.getLength();
						
						// The URL, target directory, length, cut file name and the three caller
						// settings all go to FeedReader.getUrlContents. The catches below turn its
						// I/O exceptions into the feed enclosure errors.
						FeedReader.getUrlContents(enclosureURL, enclosureDir,
								length, file,
								overwrite, ignoreEnclosureError, userAgent);
					}
					catch (MalformedURLException e)
					{
						// An href with ".." and an unparsable URL both end up here and are
						// reported as an invalid URL.
						if (ignoreEnclosureError)
						{
							CFLogs.APPLICATION_LOG
									.warn(new FeedReader.InvalidURLEnclosureException(
											url));
							continue;
						}
						throw new FeedReader.InvalidURLEnclosureException(url);
					}
					catch (FileNotFoundException e)
					{

						// A missing remote file is reported with its own error type, logged or
						// thrown under the same ignoreEnclosureError rule.
						if (ignoreEnclosureError)
						{
							CFLogs.APPLICATION_LOG
									.warn(new FeedReader.EnclosureFileNotFoundException(
											url));
							continue;
						}
						throw new FeedReader.EnclosureFileNotFoundException(url);
					}
					catch (IOException e)
					{

						// Any other I/O failure carries its message into the save error, which is
						// then logged or thrown like the rest.
						if (ignoreEnclosureError)
						{
							CFLogs.APPLICATION_LOG
									.warn(new FeedReader.UnableToSaveEnclosureException(
											url, e.getMessage()));
							continue;
						}
						throw new FeedReader.UnableToSaveEnclosureException(
								url, e.getMessage());
					}
				}
			}
		}

		// Each entry's other links are then handled under the same rules. Without
		// ignoreEnclosureError, a failure at feed level stops the method before any entry is
		// reached.
		List entries = atomFeed.getEntries();

		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			Entry entry = (Entry) it.next();

			// link
			links = entry.getOtherLinks();
			if ((links != null) && (links.size() > 0))
			{

				Iterator it1 = links.iterator();
				for (; it1.hasNext();)
				{
					Link atomLink = (Link) it1.next();

					// Same enclosure test as for the feed's links; the rel match ignores letter
					// case.
					if (atomLink.getRel().equalsIgnoreCase("enclosure"))
					{
						// Same href clean-up as above: a null href becomes empty and backslashes
						// become slashes before the last slash is found.
						String url = (atomLink.getHref() == null ? "" : atomLink.getHref()).replace("\\", "/");
						int idx = url.lastIndexOf('/');
						if (idx == -1)
						{
							if (ignoreEnclosureError)
							{
								CFLogs.APPLICATION_LOG
										.warn(new FeedReader.UnableToDetermineEnclosureFileNameException(
												url));
								// Inside the entry loop, continue skips only to this entry's next
								// link, not to the next entry.
								continue;
							}

							throw new FeedReader.UnableToDetermineEnclosureFileNameException(
									url);
						}

						// The file name is again the text after the last slash, so two entries
						// whose hrefs end in the same name hand the same file name to
						// getUrlContents.
						String file = url.substring(idx + 1);
						try
						{
							// Relative path segments in the enclosure link are rejected
							if (url.contains(".."))
								throw new MalformedURLException();

							URL enclosureURL = new URL(url);
							// As above, a zero link length is passed as -1 to mark the size as
							// unknown.
							long length = -1;
							if(atomLink.getLength() != 0)
								length = atomLink.getLength();
							
							FeedReader.getUrlContents(enclosureURL,
									enclosureDir, length, file,
									overwrite, ignoreEnclosureError, userAgent);
						}
						catch (MalformedURLException e)
						{
							if (ignoreEnclosureError)
							{
								CFLogs.APPLICATION_LOG
										.warn(new FeedReader.InvalidURLEnclosureException(
												url));
								continue;
							}
							throw new FeedReader.InvalidURLEnclosureException(
									url);
						}
						catch (FileNotFoundException e)
						{

							if (ignoreEnclosureError)
							{
								CFLogs.APPLICATION_LOG
										.warn(new FeedReader.EnclosureFileNotFoundException(
												url));
								continue;
							}
							throw new FeedReader.EnclosureFileNotFoundException(
									url);
						}
						catch (IOException e)
						{

							if (ignoreEnclosureError)
							{
								CFLogs.APPLICATION_LOG
										.warn(new FeedReader.UnableToSaveEnclosureException(
												url, e.getMessage()));
								continue;
							}
							throw new FeedReader.UnableToSaveEnclosureException(
									url, e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a single space for null or empty input, so comma-joined columns keep one slot per
	 * list element. Any other value is returned unchanged, including one made only of whitespace.
	 */
	public static String checkNotNullAndZeroLengthGetBlank(String value)
	{
		if ((value == null) || (value.length() == 0))
		{
			return " ";
		}
		return value;
	}

	/**
	 * Maps null and the empty string to null so query cells hold null rather than an empty string.
	 * Other strings pass through unchanged.
	 */
	public static String checkNotNullAndZeroLengthGetNull(String value)
	{
		if ((value == null) || (value.length() == 0))
		{
			return null;
		}
		return value;
	}

	/**
	 * Turns a joined buffer into its string, or returns null when the buffer is null or has no
	 * characters. A buffer holding only a blank comes back as that blank.
	 */
	public static String checkZeroLengthGetNull(StringBuffer st)
	{
		if ((st == null) || (st.length() == 0))
		{
			return null;
		}
		return st.toString();
	}

	/**
	 * Adds key to struct only when the key and value are both non-null and the value has at least
	 * one character; otherwise the struct is left unchanged. Every empty field is kept out of the
	 * structs above this way.
	 */
	public static void insertNotNullAndNonZeroLengthValueInStruct(
			Struct struct, String key, String value)
	{
		if (key != null && value != null && value.length() > 0)
			StructUtils.StructInsert(struct, key, value, false);
	}
}
