/*
 * Converts a ROME RSS Channel into ColdFusion runtime values, and also downloads the items'
 * enclosure files to a directory. The values are a Struct of channel metadata, an Array with one
 * Struct per item, or a QueryTable with one row per item. The struct builders add a key only when
 * the feed has a non-empty value, while the query builder writes null into most cells whose value
 * is absent. Dublin Core and iTunes module data is merged in beside the plain RSS fields.
 * Multi-valued elements are flattened to comma-joined strings whose single trailing comma is cut
 * using separator_length. The query's column layout is chosen once, before any row exists, from
 * whether any item carries a Dublin Core or iTunes module, and the per-row module writers run only
 * for items that carry one.
 */
package coldfusion.syndication;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructUtils;
import coldfusion.sql.QueryTable;

import com.rometools.rome.feed.module.DCModule;
import com.rometools.rome.feed.module.DCSubject;
import com.rometools.rome.feed.module.Module;
import com.rometools.modules.itunes.EntryInformation;
import com.rometools.modules.itunes.FeedInformation;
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
import com.rometools.rome.io.impl.DateParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Every member is static and the only field is a constant, so calls share no state and may be made
 * in any order.
 */
public final class RSSParser {

	/**
	 * Length of the comma separator, which is 1. Subtracting it from a buffer's length gives the
	 * index of the trailing comma, so "a,b," (length 4) deletes index 3 and leaves "a,b".
	 */
	private static final int separator_length = ",".length();
	
	/**
	 * Collects the channel level metadata of an RSS feed.
	 * 
	 * @return Struct
	 */
	public static Struct getMetadataAsStruct(Channel rssFeed) {

		// A key is added only when the feed supplies a non-empty value, so an absent element
		// leaves no entry at all. Callers must test for the key rather than expect an empty
		// string.
		Struct rssMetadataStruct	= new Struct();
		Array  categories		= null;

		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "version", 
				rssFeed.getFeedType());
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "encoding", 
				rssFeed.getEncoding());
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "title", 
				rssFeed.getTitle());
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "link", 
				rssFeed.getLink());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "description", 
				rssFeed.getDescription());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "language", 
				rssFeed.getLanguage());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "copyright", 
				rssFeed.getCopyright());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "managingEditor", 
				rssFeed.getManagingEditor());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "webMaster", 
				rssFeed.getWebMaster());

		// Dates are stored as RFC 822 strings formatted with Locale.US, so day and month names are
		// English whatever the server locale is.
		if(rssFeed.getPubDate() != null) {
			StructUtils.StructInsert(rssMetadataStruct, "pubDate", 
					DateParser.formatRFC822(rssFeed.getPubDate(), Locale.US), false);
		}
		
		if(rssFeed.getLastBuildDate() != null) {
			StructUtils.StructInsert(rssMetadataStruct, "lastBuildDate", 
					DateParser.formatRFC822(rssFeed.getLastBuildDate(), Locale.US),false );
		}
		
		// Each category becomes a struct of domain and value, and one with neither is dropped. If
		// every category is dropped, no category key is written rather than an empty array.
		categories = new Array();
		Category rssCategory = null;
		Struct category = null;
		List tempCategories = rssFeed.getCategories();
		if(tempCategories != null && tempCategories.size() > 0) {
			Iterator categoryHandler = tempCategories.iterator();
			while(categoryHandler.hasNext()) {
				category = new Struct();
				rssCategory = (Category)categoryHandler.next();
				insertNotNullAndNonZeroLengthValueInStruct(category, "domain", 
						rssCategory.getDomain());
				insertNotNullAndNonZeroLengthValueInStruct(category, "value", 
						rssCategory.getValue());
				if(!category.isEmpty()) {
					 categories.add(category);
				}
			}
			if(categories.size() > 0) {
				StructUtils.StructInsert(rssMetadataStruct, "category", categories, false);
			}
		}

		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "generator", 
				rssFeed.getGenerator());		
		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "docs", 
				rssFeed.getDocs());
		
		// The cloud struct is filled first and attached only if something landed in it. A port of
		// 0 counts as unset and is left out.
		Struct cloud = new Struct();
		Cloud rssCloud = rssFeed.getCloud();
		if(rssCloud != null) {
			insertNotNullAndNonZeroLengthValueInStruct(cloud, "domain", 
					rssCloud.getDomain());
			if(rssCloud.getPort() != 0) {
				StructUtils.StructInsert(cloud, "port", rssCloud.getPort(), false);
			}
			insertNotNullAndNonZeroLengthValueInStruct(cloud, "path", 
					rssCloud.getPath());
			insertNotNullAndNonZeroLengthValueInStruct(cloud, "protocol", 
					rssCloud.getProtocol());
			insertNotNullAndNonZeroLengthValueInStruct(cloud, "registerProcedure", 
					rssCloud.getRegisterProcedure());
			if(!cloud.isEmpty()) {
				StructUtils.StructInsert(rssMetadataStruct, "cloud", cloud, false);
			}
		}		

		// A ttl of -1 leaves the key out; any other value, including 0, is stored as a number.
		if(rssFeed.getTtl() != -1) {
			StructUtils.StructInsert(rssMetadataStruct, "ttl", rssFeed.getTtl(),false);
		}

		// Width and height are reference values tested for null rather than zero, so a declared 0
		// is still stored, unlike the cloud port.
		Struct image = new Struct();
		Image rssImage = rssFeed.getImage();
		if(rssImage != null) {
			insertNotNullAndNonZeroLengthValueInStruct(image, "url", 
					rssImage.getUrl());
			insertNotNullAndNonZeroLengthValueInStruct(image, "title", 
					rssImage.getTitle());
			insertNotNullAndNonZeroLengthValueInStruct(image, "link", 
					rssImage.getLink());
			if(rssImage.getWidth() != null) {
				StructUtils.StructInsert(image, "width", rssImage.getWidth(), false);
			}
			if(rssImage.getHeight() != null) {
				StructUtils.StructInsert(image, "height", rssImage.getHeight(), false);
			}
			insertNotNullAndNonZeroLengthValueInStruct(image, "description", 
					rssImage.getDescription());
			if(!image.isEmpty()) {
				StructUtils.StructInsert(rssMetadataStruct, "image", image, false);
			}
		}

		insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "rating", 
				rssFeed.getRating());		
		
		// Same fill-then-attach pattern as cloud and image: an input with no non-empty field adds
		// no textInput key.
		Struct textInput = new Struct();
		TextInput rssTextInput = rssFeed.getTextInput();
		if(rssTextInput != null) {
			insertNotNullAndNonZeroLengthValueInStruct(textInput, "title", 
					rssTextInput.getTitle());
			insertNotNullAndNonZeroLengthValueInStruct(textInput, "description", 
					rssTextInput.getDescription());
			insertNotNullAndNonZeroLengthValueInStruct(textInput, "name", 
					rssTextInput.getName());
			insertNotNullAndNonZeroLengthValueInStruct(textInput, "link", 
					rssTextInput.getLink());
			if(!textInput.isEmpty()) {
				StructUtils.StructInsert(rssMetadataStruct, "textInput", textInput, 
						false);
			}
		}

		// Each hour is cast to int and followed by a comma, then the one trailing comma is
		// removed; hours 0, 6 and 23 give "0,6,23".
		List skipHrs = rssFeed.getSkipHours();
		if(skipHrs != null && skipHrs.size() > 0) {
			StringBuffer skipHoursList = new StringBuffer();
			Iterator skipHandler = skipHrs.iterator();
			while(skipHandler.hasNext()) {
				skipHoursList.append(Cast._int(skipHandler.next()));
				skipHoursList.append(',');
			}
			if(skipHoursList.length() > 0) {
				skipHoursList.deleteCharAt(skipHoursList.length() - 1);
			}
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "skipHours", 
					skipHoursList.toString());
		}

		// Days are joined exactly as hours are, but taken as strings without a cast.
		List skipDays = rssFeed.getSkipDays();
		if(skipDays != null && skipDays.size() > 0) {
			StringBuffer skipDaysList = new StringBuffer();
			Iterator skipDaysHandler = skipDays.iterator();
			while(skipDaysHandler.hasNext()) {
				skipDaysList.append((String)skipDaysHandler.next());
				skipDaysList.append(',');
			}
			if(skipDaysList.length() > 0) {
				skipDaysList.deleteCharAt(skipDaysList.length() - 1);
			}
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "skipDays", 
					skipDaysList.toString());
		}

		// Channel-level Dublin Core elements are merged into this same struct under dc_ prefixed
		// keys, beside the plain RSS keys.
		DCModule dcMod = (DCModule) rssFeed.getModule("http://purl.org/dc/elements/1.1/");

				
		if (dcMod != null) {
			getDCElementsAsStruct(dcMod, rssMetadataStruct);
		}
		
		
		// The scan stops at the first item carrying a Dublin Core module. One such item is enough
		// to report the extension even when the channel itself has none.
		Iterator itemIterator = rssFeed.getItems().iterator();
		
		boolean dcModuleInChannelItems = false;
		
		while(itemIterator.hasNext()) {
		
			Item item = (Item) itemIterator.next();
			
			Module module = item.getModule("http://purl.org/dc/elements/1.1/");
		
			if(module != null) {
				dcModuleInChannelItems = true;
				break;
			}
		}
		
		// This lowercase feedextension key is read back below and replaced when iTunes data is
		// also present.
		if(dcModuleInChannelItems || dcMod != null) {
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "feedextension",
																	"DublinCore");
		}
		
		itemIterator = rssFeed.getItems().iterator();
		
		
		boolean itunesModuleInChannelItems = false;
		
        // A second pass over the items, with a fresh iterator, looking for the iTunes namespace
        // the same way.
        while(itemIterator.hasNext()) {
        
            Item item = (Item) itemIterator.next();
            
            Module module = item.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");
        
            if(module != null) {
                itunesModuleInChannelItems = true;
                break;
            }
        }		
        Module itunesModule = rssFeed.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");		
        
        // Combines the markers. If Dublin Core was already found, the old key is deleted and the
        // value becomes "DublinCore,itunes"; otherwise it is just "itunes". Either way the result
        // is written under feedExtension.
        if(itunesModuleInChannelItems || itunesModule != null) {
            String feedExtension = (String) rssMetadataStruct.get("feedextension");
            if( feedExtension == null )
            	feedExtension = "itunes";
            else {
            	StructUtils.StructDelete(rssMetadataStruct, "feedextension", false);
            	feedExtension += ",itunes";
            }
            insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, "feedExtension",
                                                                    feedExtension);        	
        }
        
        // Channel iTunes keys come only from the channel's own module. A feed whose iTunes data
        // sits only in its items gets the feedExtension marker but no itunes_ keys from this call.
        getItunesMetadata(rssMetadataStruct, rssFeed);		
		return rssMetadataStruct;
	}
	
	/**
	 * Adds the Dublin Core elements of the module to the given <code>Struct</code>.
	 * 
	 * @param dcMod
	 * @param dcElementsStruct
	 */
	private static void getDCElementsAsStruct(DCModule dcMod, Struct dcElementsStruct) {

		// Writes into whichever struct it is given: the channel metadata or one item struct. Each
		// string list becomes one comma-joined value under its dc_ key. A list that is null, empty
		// or holds only empty strings adds nothing.
		addListAsString(dcMod.getCreators(), dcElementsStruct, "dc_creator");
		addListAsString(dcMod.getContributors(), dcElementsStruct, "dc_contributor");
		addListAsString(dcMod.getCoverages(), dcElementsStruct, "dc_coverage");
		addListAsString(dcMod.getDescriptions(), dcElementsStruct, "dc_description");
		addListAsString(dcMod.getFormats(), dcElementsStruct, "dc_format");
		addListAsString(dcMod.getIdentifiers(), dcElementsStruct, "dc_identifier");
		addListAsString(dcMod.getLanguages(), dcElementsStruct, "dc_language");
		addListAsString(dcMod.getPublishers(), dcElementsStruct, "dc_publisher");
		addListAsString(dcMod.getRelations(), dcElementsStruct, "dc_relation");
		addListAsString(dcMod.getRightsList(), dcElementsStruct, "dc_right");
		addListAsString(dcMod.getSources(), dcElementsStruct, "dc_source");
		addListAsString(dcMod.getTitles(), dcElementsStruct, "dc_title");
		addListAsString(dcMod.getTypes(), dcElementsStruct, "dc_type");

		// Dates are joined with a comma written before every date but the first, so no trailing
		// comma needs trimming. Null dates are skipped, and if all are null the empty result adds
		// no key.
		List dates = dcMod.getDates();
		if(dates != null && dates.size() > 0) {

			StringBuffer dateBuf = new StringBuffer();
			Iterator dtHandler = dates.iterator();

			while(dtHandler.hasNext()) {

				Date dt = (Date)dtHandler.next();

				if(dt != null) {
					if(dateBuf.length() > 0) {
						dateBuf.append(",").append(DateParser.formatRFC822(dt, Locale.US));
					} else {
						dateBuf.append(DateParser.formatRFC822(dt, Locale.US));
					}
				}
			}
			insertNotNullAndNonZeroLengthValueInStruct(dcElementsStruct, "dc_date",
					dateBuf.toString());			
		}

		DCSubject content = null;
		Struct contentStruct = null;
		// Subjects stay structured as an array of structs with taxonomyuri and value. A subject
		// with neither is dropped, and with none left no dc_subject key is written.
		Array subjectsArray = new Array();
		List subjects = dcMod.getSubjects();
		if(subjects != null && subjects.size() > 0) {
			Iterator subHandler = subjects.iterator();

			while(subHandler.hasNext()) {

				contentStruct = new Struct();
				content = (DCSubject)subHandler.next();

				insertNotNullAndNonZeroLengthValueInStruct(contentStruct, "taxonomyuri",
						content.getTaxonomyUri());

				insertNotNullAndNonZeroLengthValueInStruct(contentStruct, "value",
						content.getValue());

				if (!contentStruct.isEmpty()) {
					subjectsArray.add(contentStruct);
				}
			}

			if(subjectsArray.size() > 0) {

				StructUtils.StructInsert(dcElementsStruct, "dc_subject", subjectsArray,
						false);
			}
		}
	}
	
	/**
	 * Helper method to insert <code>List</code> values as a comma seperated 
	 * <code>String</code>s in a <code>Struct</code>.
	 * 
	 * @param inList <code>List</code> representing the corresponding data element.
	 * @param elementsStruct <code>Struct</code> in which the data is to be added.
	 * @param key <code>String</code> representing the key in the <code>Struct</code>.
	 */
	private static void addListAsString(List inList, Struct elementsStruct, String key) {

		// Only non-empty strings are appended, each followed by a comma: ["a", "", "b"] builds
		// "a,b," and, after trimming, stores "a,b".
		if(inList != null && inList.size() > 0) {

			StringBuffer inBuf = new StringBuffer();
			Iterator handler = inList.iterator();
			String value	 = null;

			while(handler.hasNext()) {

				value = (String)handler.next();
				if(value != null && value.length() > 0) {
					inBuf.append(value).append(",");
				}
			}
			// True exactly when the buffer is non-empty. A non-empty buffer always ends in the
			// comma appended after its last value, so that comma is what gets deleted.
			if(inBuf.length() - separator_length > -1) {
				inBuf.deleteCharAt(inBuf.length() - separator_length);
			}

			insertNotNullAndNonZeroLengthValueInStruct(elementsStruct, key, inBuf.toString());
		}
	}
	
	/**
	 * Adds the channel level iTunes elements to the metadata <code>Struct</code>.
	 * 
	 * @param rssMetadataStruct
	 * @param rssFeed
	 */
	private static void getItunesMetadata(Struct rssMetadataStruct, Channel rssFeed) 
	{
		// Reads only the channel's own iTunes module, cast to FeedInformation. Without one, the
		// struct is left unchanged.
		Module itunesModule = rssFeed.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");
		if( itunesModule!= null ) 
		{
			FeedInformation feedInfo = (FeedInformation)itunesModule;
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
					"itunes_author",	feedInfo.getAuthor());
			// Once the module exists, block and explicit are always written as "yes" or "no". The
			// other iTunes keys appear only when non-empty.
			if( feedInfo.getBlock() ) {
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
					"itunes_block",	"yes");
			} else {
				insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
						"itunes_block",	"no");
			}
			
			if( feedInfo.getCategories() != null)
			{
				// Drops the first and last character, which are the brackets of a standard list's
				// string form, leaving the elements joined by ", ". An empty list gives "[]",
				// which becomes "" and then yields no category array.
				String categories = feedInfo.getCategories().toString();
				if(categories.length() > 0)
				{
					categories = categories.substring(1,categories.length()-1);
				}
				// A null array means no categories and the key is skipped. The array is stored
				// with put directly rather than through StructInsert.
				Array cat = getItunesCategoryStruct(categories);
				if(cat != null)
				  rssMetadataStruct.put("itunes_category", cat);
			}
			
			if( feedInfo.getExplicit() ) {
				insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
						"itunes_explicit",	"yes");
			} else {
				insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
						"itunes_explicit",	"no");				
			}
			if( feedInfo.getImage() != null ) {
				insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct,
						"itunes_image",	feedInfo.getImage().toString());
			}
			// Keywords are joined with commas and the trailing comma dropped, so {"a","b"} gives
			// "a,b". An empty array gives an empty string, which the insert then skips.
			String[] keywords = feedInfo.getKeywords();
			StringBuffer keywordsBuffer = null;
			if(keywords != null)
			{
				keywordsBuffer = new StringBuffer("");
				for(int i=0; i<keywords.length; i++)
				{
					keywordsBuffer.append(keywords[i]).append(",");
				}	
				if(keywordsBuffer.toString().endsWith(","))
				{
					keywordsBuffer.deleteCharAt(keywordsBuffer.length()-1);
				}
			}
			if(keywordsBuffer != null){
				insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
					"itunes_keywords",
						keywordsBuffer.toString());
			}
			// The owner struct is built when a name or an email exists. It is attached only if one
			// of them is non-empty, since empty strings are not inserted.
			if( (feedInfo.getOwnerName() != null) ||  (feedInfo.getOwnerEmailAddress() != null ) ){
				Struct ownerStruct = new Struct();
				insertNotNullAndNonZeroLengthValueInStruct(ownerStruct, 
						"itunes_name",	feedInfo.getOwnerName());
				insertNotNullAndNonZeroLengthValueInStruct(ownerStruct, 
						"itunes_email",	feedInfo.getOwnerEmailAddress());
				if( !ownerStruct.isEmpty() )
					StructUtils.StructInsert(rssMetadataStruct, 
							"itunes_owner", ownerStruct, false);
			}
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
					"itunes_subtitle",
					feedInfo.getSubtitle());
			insertNotNullAndNonZeroLengthValueInStruct(rssMetadataStruct, 
					"itunes_summary",
					feedInfo.getSummary());
		}
	}
	
	/**
	 * Turns a comma separated category string into an array of structs, one per comma token. It
	 * returns null, not an empty array, for a null or empty string, and then no itunes_category
	 * key is set. A token containing "->" is split on that pair into category and subcategory,
	 * so "Arts->Design" gives category "Arts" and subcategory "Design", and a '-' inside a name,
	 * as in "Sci-Fi", stays.
	 */
	private static Array getItunesCategoryStruct(String categoryString)
	{
		Array categories = null;
		if(!(categoryString == null || categoryString.equals("")))
		{
			// Splits on commas only and trims each token, so "Arts, Music" yields "Arts" and
			// "Music".
			StringTokenizer token = new StringTokenizer(categoryString,",");
			String categoryStr = null;
			Struct cat = null;
			categories = new Array();
			while(token.hasMoreElements()) {
				categoryStr = token.nextToken().trim();
				if(categoryStr.indexOf("->")!= -1)
				{
					// Parts are read in pairs, the first as category and the next, if any, as
					// subcategory. "Arts->" splits to just "Arts", because String.split drops
					// trailing empty strings, so it gets no subcategory.
					Iterator<String> categoryToken = Arrays.asList(categoryStr.split("->")).iterator();
					while (categoryToken.hasNext()) {
						cat = new Struct();
						cat.put("category", categoryToken.next().trim());
						String subCat = categoryToken.hasNext() ? categoryToken.next().trim() : null;
                        if(subCat != null) {
                          cat.put("subcategory", subCat);
                        }
					}
				  } else {
					cat = new Struct();
				    cat.put("category", categoryStr);
				  }
				  // One struct is added per comma token; cat holds the last pair built by the
				  // inner loop.
				  categories.add(cat);
			}
		}
		return categories;
	}

	/**
	 * Adds the item level iTunes elements to the item <code>Struct</code>.
	 * 
	 * @param itemStruct
	 * @param item
	 */
	private static void getItunesElementsAsStruct(Struct itemStruct, Item item) {

		// Item-level counterpart of getItunesMetadata: reads the item's module as EntryInformation
		// and adds its keys to the item struct. Items without the module are left unchanged.
		Module itunesModule = item.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");
		if(itunesModule != null) {

			EntryInformation entryInfo = (EntryInformation) itunesModule;
			
			insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
					"itunes_author",	entryInfo.getAuthor());
			if( entryInfo.getBlock() ) {
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_block",	"yes");
			} else {
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_block",	"no");
			}

			// Duration is stored in its toString form and only when the item declares one.
			if( entryInfo.getDuration() != null) {
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_duration",
						entryInfo.getDuration().toString());
			}
			if( entryInfo.getExplicit() ) {
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_explicit",	"yes");
			} else {
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_explicit",	"no");
			}
			
			// Same keyword joining as at channel level: trailing comma removed, and an empty array
			// gives an empty string that adds no key.
			String[] keywords = entryInfo.getKeywords();
			StringBuffer keywordsBuffer = null;
			if(keywords != null)
			{
				keywordsBuffer = new StringBuffer("");
				for(int i=0; i<keywords.length; i++)
				{
					keywordsBuffer.append(keywords[i]).append(",");
				}	
				if(keywordsBuffer.toString().endsWith(","))
				{
					keywordsBuffer.deleteCharAt(keywordsBuffer.length()-1);
				}
			}
			if(keywordsBuffer != null){
				insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
						"itunes_keywords",
						keywordsBuffer.toString());
			}
			insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
					"itunes_subtitle",
					entryInfo.getSubtitle());
			insertNotNullAndNonZeroLengthValueInStruct(itemStruct, 
					"itunes_summary",
					entryInfo.getSummary());
		}
		
	}
	
	/**
	 * Returns the items of the feed, one <code>Struct</code> per item.
	 * 
	 * @return Array
	 */
	public static Array getItemsAsArray(Channel rssFeed) {

		// Extracts the numeric version from the lowercased feed type, between the underscore and a
		// trailing 'u' or 'n' if there is one. "rss_0.91u" gives start 4 and end 8, so "0.91";
		// "rss_2.0" has neither letter, so end is its length and the result is "2.0".
		String version = rssFeed.getFeedType().toLowerCase();
		
		int start = version.indexOf('_') + 1;
		int end = version.indexOf('u');

		if(end == -1) {
			end = version.indexOf('n');
		}
		if(end == -1) {
			end = version.length();
		}
		
		// A substring that is not a number makes parseDouble throw NumberFormatException before
		// any item is read.
		double rssVersion = Double.parseDouble(version.substring(start, end));
	
		Description desc	  = null;
		Struct currentItem	  = null;
		Array rssItemsArray	  = new Array();

		List feedItems = rssFeed.getItems();
		Item item	   = null;
		Iterator it	   = feedItems.iterator();
		while(it.hasNext()) {

			item = (Item)it.next();
			
			
			currentItem = new Struct();
	
			insertNotNullAndNonZeroLengthValueInStruct(currentItem, "title", 
					item.getTitle());

			desc = item.getDescription();
			if(desc != null) {
				
				String value = desc.getValue();
				
				// The output shape depends on the version. Feeds below 0.94 get description as a
				// plain string, so a 0.93 feed yields a string. From 0.94 on, description is a
				// struct of type and value, so a 2.0 feed yields a struct.
				if(rssVersion < 0.94) {
					insertNotNullAndNonZeroLengthValueInStruct(currentItem, "description", 
							value);
				} else {
										
					Struct description = new Struct();
					insertNotNullAndNonZeroLengthValueInStruct(description, "type", 
							desc.getType());
					insertNotNullAndNonZeroLengthValueInStruct(description, "value", 
							value);
					// The description struct is attached only if its type or value was non-empty.
					if(!description.isEmpty()) {
						StructUtils.StructInsert(currentItem, "description", description,
								false);
					}
				}
			}		
			
			insertNotNullAndNonZeroLengthValueInStruct(currentItem, "link", 
					item.getLink());
			insertNotNullAndNonZeroLengthValueInStruct(currentItem, "uri", 
					item.getUri());
			
			Source source = item.getSource();
			if(source != null) {

				Struct sourceStruct = new Struct();
				insertNotNullAndNonZeroLengthValueInStruct(sourceStruct, "value", 
						source.getValue());
				insertNotNullAndNonZeroLengthValueInStruct(sourceStruct, "url", 
						source.getUrl());
				if(!sourceStruct.isEmpty()) {
					StructUtils.StructInsert(currentItem, "source", sourceStruct, false);
				}
			}

			// isPermaLink is always inserted, so a guid key is written whenever the item has a
			// guid, even one with an empty value.
			Guid guid = item.getGuid();
			if( guid != null ) {
				Struct guidStruct = new Struct();
				insertNotNullAndNonZeroLengthValueInStruct(guidStruct, "value", 
						guid.getValue());
				StructUtils.StructInsert(guidStruct, "isPermaLink", 
						guid.isPermaLink(),false);
				StructUtils.StructInsert(currentItem, "guid", guidStruct, false);
			}
		
			Struct enclosureStruct = null;
			Enclosure rssEnclosure = null;
			// Each enclosure becomes a struct of url, length and type, with a length of 0 treated
			// as unset. An enclosure with none of them is dropped, and if none remain no enclosure
			// key is written.
			Array enclosuresArray  = new Array();
			List  enclosures	   = item.getEnclosures();			
			if(enclosures != null && enclosures.size() > 0) {

				Iterator enclosureHandler = enclosures.iterator();
				while(enclosureHandler.hasNext()) {
				
					enclosureStruct	= new Struct();
					rssEnclosure	= (Enclosure)enclosureHandler.next();
					insertNotNullAndNonZeroLengthValueInStruct(enclosureStruct, "url", 
							rssEnclosure.getUrl());
					if(rssEnclosure.getLength() != 0) {
						StructUtils.StructInsert(enclosureStruct, "length", 
								rssEnclosure.getLength(), false);
					}
					insertNotNullAndNonZeroLengthValueInStruct(enclosureStruct, "type", 
							rssEnclosure.getType());
					if(!enclosureStruct.isEmpty()) {
						enclosuresArray.add(enclosureStruct);
					}
				}
				
				if(enclosuresArray.size() > 0) {
					StructUtils.StructInsert(currentItem, "enclosure", enclosuresArray, 
							false);
				}
			}
			
			// Item categories follow the same rules as channel categories: empty entries dropped,
			// and no key when none remain.
			Struct category = null;
			Category rssCategory = null;
			Array categoriesArray = new Array();
			List categories = item.getCategories();
			if(categories != null && categories.size() > 0) {
				Iterator categoryHandler = categories.iterator();
				while(categoryHandler.hasNext()) {
					category = new Struct();
					rssCategory = (Category)categoryHandler.next();
					insertNotNullAndNonZeroLengthValueInStruct(category, "domain", 
							rssCategory.getDomain());
					insertNotNullAndNonZeroLengthValueInStruct(category, "value", 
							rssCategory.getValue());
					if(!category.isEmpty()) {
						 categoriesArray.add(category);
					}
				}
				if(categoriesArray.size() > 0) {
					StructUtils.StructInsert(currentItem, "category", categoriesArray, false);
				}
			}
			
			insertNotNullAndNonZeroLengthValueInStruct(currentItem, "comments", 
					item.getComments());
			insertNotNullAndNonZeroLengthValueInStruct(currentItem, "author", 
					item.getAuthor());
			
			if(item.getPubDate() != null) {
				StructUtils.StructInsert(currentItem, "pubDate", 
						DateParser.formatRFC822(item.getPubDate(), Locale.US), false);
			}

			if(item.getExpirationDate() != null) {
				StructUtils.StructInsert(currentItem, "expirationDate", 
						DateParser.formatRFC822(item.getExpirationDate(), Locale.US), false);
			}

			// Item-level Dublin Core keys go into the item struct itself, alongside its RSS keys.
			DCModule dcMod = (DCModule)item.getModule("http://purl.org/dc/elements/1.1/");
						
			if(dcMod != null) {
				getDCElementsAsStruct(dcMod, currentItem);
			}
			
			// iTunes keys are added last, then the finished struct is appended, so the array keeps
			// the feed's item order.
			getItunesElementsAsStruct(currentItem, item);			
			rssItemsArray.add(currentItem);
		}
		return rssItemsArray;
	}

	/**
	 * Returns the items of the feed as a query, one row per item.
	 * 
	 * @param rssFeed
	 * @return QueryTable
	 */
	public static QueryTable getItemsAsQuery(Channel rssFeed) {

		// Same version parsing as getItemsAsArray. Here the 0.94 threshold only decides whether
		// CONTENTTYPE is written.
		String version = rssFeed.getFeedType().toLowerCase();

		int start = version.indexOf('_') + 1;
		int end = version.indexOf('u');

		if(end == -1) {
			end = version.indexOf('n');
		}
		if(end == -1) {
			end = version.length();
		}

		double rssVersion = Double.parseDouble(version.substring(start, end));
        
		Description desc   = null;
		QueryTable rssItemsTable = null;
	
        List feedItems = rssFeed.getItems();
	    // This iterator is kept for the row loop. The two module scans below use their own fresh
	    // iterators over the same list so they do not consume it.
	    Iterator it	   = feedItems.iterator();
        
	    boolean itunesModuleInChannelItems = false;
        
        Iterator itemIterator = feedItems.iterator();
        
        // The scan stops at the first item that carries an iTunes module.
        while(itunesModuleInChannelItems == false && itemIterator.hasNext()) {        
            Item item = (Item) itemIterator.next();            
            Module module = item.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");        
            if(module != null) {
                itunesModuleInChannelItems = true;
                break;
            }
        }		
        
        
        boolean dcModuleInChannelItems = false;        
        itemIterator = feedItems.iterator();    
        while(dcModuleInChannelItems == false && itemIterator.hasNext()) {        
            Item item = (Item) itemIterator.next();            
            Module module = item.getModule("http://purl.org/dc/elements/1.1/");        
            if(module != null) {
                dcModuleInChannelItems = true;
                break;
            }
        }    
        
        // The layout is chosen once from four column sets. The later Dublin Core and iTunes
        // writers run only for items carrying those modules, which can only happen when the
        // matching flag picked a layout with those elements.
        if( dcModuleInChannelItems && itunesModuleInChannelItems ) {
            rssItemsTable = new QueryTable(0, FeedTable.columnNamesWithDCAndItunesElements, 
                    FeedTable.columnTypesWithDCAndItunesElements);
        } else if( dcModuleInChannelItems ) {
            rssItemsTable = new QueryTable(0, FeedTable.columnNamesWithDCElements, 
                    FeedTable.columnTypesWithDCElements);
        } else if( itunesModuleInChannelItems ) {
            rssItemsTable = new QueryTable(0, FeedTable.iTunesColumnNames, 
                    FeedTable.itunesColumnTypes);
        } else {
            rssItemsTable = new QueryTable(0, FeedTable.columnNames, FeedTable.columnTypes);    
        }
       
		Item item	   = null;

		while(it.hasNext()) {

			item = (Item)it.next();

			// Adds an empty row. The QuerySetCell calls that follow pass no row number and fill
			// this new row, as ColdFusion's QuerySetCell defaults to the last row.
			QueryFunction.QueryAddRow(rssItemsTable);

			QueryFunction.QuerySetCell(rssItemsTable, "TITLE", item.getTitle());

			desc = item.getDescription();
			if(desc != null) {

				// CONTENTTYPE is written only for version 0.94 and later. For older feeds, and for
				// items with no description, the description cells are not set by this code.
				if(rssVersion >= 0.94) {
					QueryFunction.QuerySetCell(rssItemsTable, "CONTENTTYPE", 
							checkNotNullAndZeroLengthGetNull(desc.getType()));
				}

				QueryFunction.QuerySetCell(rssItemsTable, "CONTENT", 
						checkNotNullAndZeroLengthGetNull(desc.getValue()));
			}

			QueryFunction.QuerySetCell(rssItemsTable, "RSSLINK", item.getLink());
			QueryFunction.QuerySetCell(rssItemsTable, "URI", item.getUri());
		    // Source value and url are written as null when empty, and both cells are set to null
		    // when the item has no source.
		    Source source = item.getSource();
			if(source != null) {

				QueryFunction.QuerySetCell(rssItemsTable, "SOURCE", 
						checkNotNullAndZeroLengthGetNull(source.getValue()));
				QueryFunction.QuerySetCell(rssItemsTable, "SOURCEURL", 
						checkNotNullAndZeroLengthGetNull(source.getUrl()));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "SOURCE", null);
				QueryFunction.QuerySetCell(rssItemsTable, "SOURCEURL", null);
			}

			// IDPERMALINK holds the string "true" or "false", not a boolean.
			Guid guid = item.getGuid();
			if( guid != null ) {
				QueryFunction.QuerySetCell(rssItemsTable, "ID", guid.getValue());
				QueryFunction.QuerySetCell(rssItemsTable, "IDPERMALINK", 
						Boolean.toString(guid.isPermaLink()));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "ID", null);
				QueryFunction.QuerySetCell(rssItemsTable, "IDPERMALINK", null);
			}

			Enclosure rssEnclosure = null;
			List enclosures	= item.getEnclosures();
			if (enclosures != null && enclosures.size() > 0) {
				
				Iterator enclosureHandler = enclosures.iterator();

				// URLs, lengths and types are kept as three parallel comma lists. An empty entry
				// becomes a blank " " so positions stay aligned: two enclosures, the second
				// lacking a length, give LINKLENGTH "1234, ".
				StringBuffer url 	= new StringBuffer();
				StringBuffer length = new StringBuffer();
				StringBuffer type	= new StringBuffer();
				
				while (enclosureHandler.hasNext()) {
					
					rssEnclosure = (Enclosure)enclosureHandler.next();
					url.append(checkNotNullAndZeroLengthGetBlank(rssEnclosure.getUrl()))
						.append(",");
					// A length of 0 counts as missing and gets the same blank placeholder as a
					// missing url or type.
					if(rssEnclosure.getLength() == 0) {
						length.append(" ");
					} else {
						length.append(rssEnclosure.getLength());
					}
					length.append(",");
					type.append(checkNotNullAndZeroLengthGetBlank(rssEnclosure.getType())).
						append(",");
				}

				// At least one enclosure was seen, so each buffer ends in a comma, and that comma
				// is the character removed.
				url.deleteCharAt(url.length() - separator_length);
				length.deleteCharAt(length.length() - separator_length);
				type.deleteCharAt(type.length() - separator_length);
				
				// Because of the placeholders these buffers are never empty here.
				// checkZeroLengthGetNull would turn an empty one into null.
				QueryFunction.QuerySetCell(rssItemsTable, "LINKHREF", checkZeroLengthGetNull(url));
				QueryFunction.QuerySetCell(rssItemsTable, "LINKLENGTH", checkZeroLengthGetNull(length));
				QueryFunction.QuerySetCell(rssItemsTable, "LINKTYPE", checkZeroLengthGetNull(type));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "LINKHREF", null);
				QueryFunction.QuerySetCell(rssItemsTable, "LINKLENGTH", null);
				QueryFunction.QuerySetCell(rssItemsTable, "LINKTYPE", null);
			}
			
			Category rssCategory   = null;
			List categories = item.getCategories();
			// Labels and schemes form two parallel lists aligned by blank placeholders. A category
			// with a value but no domain gives " " at its position in CATEGORYSCHEME.
			if(categories != null && categories.size() > 0) {
				Iterator categoryHandler = categories.iterator();
				StringBuffer value = new StringBuffer();
				StringBuffer domain = new StringBuffer();

				while(categoryHandler.hasNext()) {
					rssCategory = (Category)categoryHandler.next();
					domain.append(checkNotNullAndZeroLengthGetBlank(rssCategory.getDomain()))
						.append(",");
					value.append(checkNotNullAndZeroLengthGetBlank(rssCategory.getValue()))
						.append(",");
				}

				value.deleteCharAt(value.length() - separator_length);
				domain.deleteCharAt(domain.length() - separator_length);
				
				QueryFunction.QuerySetCell(rssItemsTable, "CATEGORYLABEL", 
						checkZeroLengthGetNull(value));
				QueryFunction.QuerySetCell(rssItemsTable, "CATEGORYSCHEME", 
						checkZeroLengthGetNull(domain));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "CATEGORYLABEL", null);
				QueryFunction.QuerySetCell(rssItemsTable, "CATEGORYSCHEME", null);
			}					
			
			// Comments and author are written as returned, so a missing value leaves the cell
			// null.
			QueryFunction.QuerySetCell(rssItemsTable, "COMMENTS", item.getComments());
			QueryFunction.QuerySetCell(rssItemsTable, "AUTHOREMAIL", item.getAuthor());

			// Dates use the same RFC 822, Locale.US format as the struct output, and null when
			// absent.
			if(item.getPubDate() != null) {
				QueryFunction.QuerySetCell(rssItemsTable, "PUBLISHEDDATE", 
						DateParser.formatRFC822(item.getPubDate(), Locale.US));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "PUBLISHEDDATE", null);
			}
			
			if(item.getExpirationDate() != null) {
				QueryFunction.QuerySetCell(rssItemsTable, "EXPIRATIONDATE", 
						DateParser.formatRFC822(item.getExpirationDate(), Locale.US));
			} else {
				QueryFunction.QuerySetCell(rssItemsTable, "EXPIRATIONDATE", null);
			}
			
			// Dublin Core and iTunes columns are filled only for items carrying those modules.
			// Other rows do not have those cells written by this loop.
			DCModule dcMod = (DCModule) item.getModule("http://purl.org/dc/elements/1.1/");
		
			if (dcMod != null) {
				addDCElementsInQuery(dcMod, rssItemsTable);
			}
			
			Module itunesModule = item.getModule("http://www.itunes.com/dtds/podcast-1.0.dtd");
			if (itunesModule != null) {
				addItunesElementsInQuery(itunesModule, rssItemsTable);
			}			
		}
		return rssItemsTable;
	}

	private static void addItunesElementsInQuery(Module itunesModule, 
            QueryTable rssItemsTable) {
	    // Writes the iTunes columns of the current row. Block and explicit are always "yes" or
	    // "no", while ITUNES_DURATION and ITUNES_KEYWORDS are set only when the item has them.
	    EntryInformation entryInfo = (EntryInformation) itunesModule;
        QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_AUTHOR", entryInfo.getAuthor());
        if (entryInfo.getBlock()) {
            QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_BLOCK", "yes");
        } else {
            QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_BLOCK", "no");
        }
        if (entryInfo.getExplicit()) {
            QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_EXPLICIT", "yes");    
        }else {
            QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_EXPLICIT", "no");
        }
        if (entryInfo.getDuration() != null) {
            QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_DURATION", 
                    entryInfo.getDuration().toString());       
        }
        
        // Keywords are joined with commas and the trailing comma removed. An empty array writes an
        // empty string into the cell.
        String[] keywords = entryInfo.getKeywords();
        StringBuffer keywordsBuffer = null;
        if (keywords!=null) {
            keywordsBuffer = new StringBuffer("");
            for (int i = 0; i < keywords.length; i++) {
                keywordsBuffer.append(keywords[i]).append(",");
            }
            if (keywordsBuffer.toString().endsWith(",")) {
                keywordsBuffer.deleteCharAt(keywordsBuffer.length() - 1);
            }       
        }

        if (keywordsBuffer!=null) {
        	QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_KEYWORDS", 
                keywordsBuffer.toString());
        }
        QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_SUBTITLE", 
                entryInfo.getSubtitle());         
        QueryFunction.QuerySetCell(rssItemsTable, "ITUNES_SUMMARY", 
                entryInfo.getSummary());
        
    }	

	/**
	 * Sets the Dublin Core columns of the current row.
	 * 
	 * @param dcMod
	 * @param rssItemsTable
	 */
	private static void addDCElementsInQuery(DCModule dcMod, QueryTable rssItemsTable) {

		// Each list column gets its comma-joined values or null through insertInQuery, so every
		// one of these columns is written for this row.
		insertInQuery(dcMod.getCreators(), rssItemsTable, "DC_CREATOR");
		insertInQuery(dcMod.getContributors(), rssItemsTable, "DC_CONTRIBUTOR");
		insertInQuery(dcMod.getCoverages(), rssItemsTable, "DC_COVERAGE");
		insertInQuery(dcMod.getDescriptions(), rssItemsTable, "DC_DESCRIPTION");
		insertInQuery(dcMod.getFormats(), rssItemsTable, "DC_FORMAT");
		insertInQuery(dcMod.getIdentifiers(), rssItemsTable, "DC_IDENTIFIER");
		insertInQuery(dcMod.getLanguages(), rssItemsTable, "DC_LANGUAGE");
		insertInQuery(dcMod.getPublishers(), rssItemsTable, "DC_PUBLISHER");
		insertInQuery(dcMod.getRelations(), rssItemsTable, "DC_RELATION");
		insertInQuery(dcMod.getRightsList(), rssItemsTable, "DC_RIGHT");
		insertInQuery(dcMod.getSources(), rssItemsTable, "DC_SOURCE");
		insertInQuery(dcMod.getTitles(), rssItemsTable, "DC_TITLE");
		insertInQuery(dcMod.getTypes(), rssItemsTable, "DC_TYPE");

		// Null dates are skipped. Each written date is followed by a comma that is trimmed
		// afterwards, and if every date is null the cell becomes null.
		List dates = dcMod.getDates();
		Date value = null;
		if(dates != null && dates.size() > 0) {
			
			StringBuffer dateBuf = new StringBuffer();
			Iterator dateHandler = dates.iterator();
			
			while(dateHandler.hasNext()) {
				
				value = (Date)dateHandler.next();
				if(value != null) {
					dateBuf.append(DateParser.formatRFC822(value, Locale.US)).append(",");
				}
			}
			
			if(dateBuf.length() - separator_length > -1) {
				dateBuf.deleteCharAt(dateBuf.length() - separator_length);
			}

			QueryFunction.QuerySetCell(rssItemsTable, "DC_DATE", checkZeroLengthGetNull(dateBuf));
		} else {
			QueryFunction.QuerySetCell(rssItemsTable, "DC_DATE", null);
		}

		// Taxonomy URIs and values go into two separate lists, each skipping only its own empty
		// entries. This differs from the enclosure and category lists, which hold blank
		// placeholders.
		DCSubject content  = null;
		List subjects = dcMod.getSubjects();
		if(subjects != null && subjects.size() > 0) {
			Iterator subHandler = subjects.iterator();
			StringBuffer subUriBuf	 = new StringBuffer();
			StringBuffer subValueBuf = new StringBuffer();

			while(subHandler.hasNext()) {

				content = (DCSubject)subHandler.next();
				if(content.getTaxonomyUri() != null && content.getTaxonomyUri().length() > 0) {
					subUriBuf.append(content.getTaxonomyUri()).append(",");
				}

				if(content.getValue() != null && content.getValue().length() > 0) {
					subValueBuf.append(content.getValue()).append(",");
				}
			}
			if(subUriBuf.length() - separator_length > -1) {
				subUriBuf.deleteCharAt(subUriBuf.length() - separator_length);
			}
			if(subValueBuf.length() - separator_length > -1) {
				subValueBuf.deleteCharAt(subValueBuf.length() - separator_length);
			}
			QueryFunction.QuerySetCell(rssItemsTable, "DC_SUBJECT_TAXONOMYURI", 
					checkZeroLengthGetNull(subUriBuf));
			QueryFunction.QuerySetCell(rssItemsTable, "DC_SUBJECT_VALUE", 
					checkZeroLengthGetNull(subValueBuf));
		} else {
			QueryFunction.QuerySetCell(rssItemsTable, "DC_SUBJECT_TAXONOMYURI", null);
			QueryFunction.QuerySetCell(rssItemsTable, "DC_SUBJECT_VALUE", null);
		}
	}

	/**
	 * Helper method to insert <code>List</code> values as a comma seperated <code>String</code>s in
	 * a <code>QueryTable</code> column
	 * 
	 * @param inList <code>List</code> containing the data for a particular element.
	 * @param rssItemsTable <code>QueryTable</code> in which the data has to be inserted
	 * @param key <code>String</code> representation of the column 
	 */
	private static void insertInQuery(List inList, QueryTable rssItemsTable, String key) {

		// Unlike addListAsString, a null or empty list still writes the cell, as null. A list of
		// only empty strings also ends as null through checkZeroLengthGetNull.
		if(inList != null && inList.size() > 0) {

			StringBuffer inBuf = new StringBuffer();
			Iterator handler   = inList.iterator();
			String value = null;
			while(handler.hasNext()) {
				value = (String)handler.next();
				if(value != null && value.length() > 0) {
					inBuf.append(value).append(",");
				}
			}
			if(inBuf.length() - separator_length > -1) {
				inBuf.deleteCharAt(inBuf.length() - separator_length);
			}
			QueryFunction.QuerySetCell(rssItemsTable, key, checkZeroLengthGetNull(inBuf));
		} else {
			QueryFunction.QuerySetCell(rssItemsTable, key, null);
		}
	}

	/**
	 * This method retrieves the enclosure from the <code>channel</code> and stores
	 * it at the specified location.
	 * @param channel <code>Channel</code>
	 * @param enclosureDir <code>String</code> representing the directory where the 
	 * enclosureis to be stored
	 * @param overwrite <code>boolean</code> overwrite the enclosure if present at the given 
	 * location.
	 * @param ignoreEnclosureError <code>boolean</code> flag which specifies whether it will 
	 * ignore any errors while saving the enclosure.
	 * @param userAgent <code>String</code> specifying the User Agent to be used while making
	 * a URLConnection
	 */
    public static void saveEnclosures(Channel channel, String enclosureDir, 
            boolean overwrite, boolean ignoreEnclosureError, String userAgent) {

        // Walks every enclosure of every item. With ignoreEnclosureError set, each failure is
        // logged as a warning and the loop moves on. Otherwise the first failure is thrown and
        // later enclosures are not saved.
        List items = channel.getItems();
    
        String file, url;
    
        int idx;
    
        Iterator it = items.iterator();
        while(it.hasNext()) {
    
            Item item	= (Item)it.next();
            List enclosures = item.getEnclosures();
    
            if (enclosures != null && enclosures.size() > 0) {
    
                Iterator enclosureHandler = enclosures.iterator();
    
                while (enclosureHandler.hasNext()) {
    
                    Enclosure rssEnclosure = (Enclosure)enclosureHandler.next();
    
                    // An enclosure without a url names no file, as a url without a slash below.
                    url = rssEnclosure.getUrl() == null ? "" : rssEnclosure.getUrl();
                    
                    //Change backward slashes to forward slashes
                    url = url.replace("\\", "/"); 

                    //Get the file name from the url
                    idx = url.lastIndexOf('/');
    
                    // Backslashes were already turned into slashes, so "media\ep1.mp3" became
                    // "media/ep1.mp3" and names the file "ep1.mp3". Only a url with no slash of
                    // either kind reaches this branch.
                    if(idx == -1) {
                        
                        /* Unable to find the last forward slash in the Enclosure URL, to
                         * determine the Enclosure file name */
                        if (ignoreEnclosureError) {
                            CFLogs.APPLICATION_LOG.warn(new FeedReader.
                                    UnableToDetermineEnclosureFileNameException(url));
                        } else {
                            throw new FeedReader.UnableToDetermineEnclosureFileNameException(url);
                        }
                        continue;
                    }
                    // The file name is everything after the last slash. A url ending in a slash
                    // gives an empty name, which is passed on as it is.
                    file = url.substring(idx + 1);
                    
                    // MalformedURLException and FileNotFoundException are both subclasses of
                    // IOException. Their catch blocks must stay ahead of the IOException one to
                    // report their own exception types.
                    try {
                        // A url containing ".." is refused before any URL object is made. The
                        // thrown MalformedURLException lands in the handler below and is reported
                        // as an invalid enclosure url.
                        if (url.contains("..")) {
                            throw new MalformedURLException();
                        }
                        
                        URL enclosureURL = new URL(url);
                        // getLength returns a long, boxed here and unboxed for the comparison. A
                        // zero length is passed on as -1L, and any other length as given.
                        Long length = rssEnclosure.getLength();  
    
                        if(length == 0) {
                            FeedReader.getUrlContents(enclosureURL, enclosureDir, 
                                    -1L, file, overwrite, ignoreEnclosureError, userAgent);
                        } else {
                            FeedReader.getUrlContents(enclosureURL, enclosureDir,
                                    length, file, overwrite, ignoreEnclosureError, userAgent);
                        }
                    } catch (MalformedURLException e) {
                        if (ignoreEnclosureError) {
                            CFLogs.APPLICATION_LOG.warn(new FeedReader.
                                    InvalidURLEnclosureException(url));
                        } else {
                            throw new FeedReader.InvalidURLEnclosureException(url);
                        }
                    } catch (FileNotFoundException e) {    
                        if (ignoreEnclosureError) {
                            CFLogs.APPLICATION_LOG.warn(new FeedReader.
                                    EnclosureFileNotFoundException(url));
                        } else {
                            throw new FeedReader.EnclosureFileNotFoundException(url);
                        }
                    } catch (IOException e) {
                        if (ignoreEnclosureError) {
                            CFLogs.APPLICATION_LOG.warn(new FeedReader.
                                    UnableToSaveEnclosureException(url, e.getMessage()));
                        } else {
                            throw new FeedReader.UnableToSaveEnclosureException(url, 
                                e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns a single blank for a null or empty value, keeping the position of that entry in the
     * parallel comma lists of the query.
     */
    private static String checkNotNullAndZeroLengthGetBlank(String value) {
        if(value == null || value.length() == 0) {
            return " ";
        }
        return value;
    }
    
    /**
     * Maps empty strings to null so an empty description or source field gives a null cell rather
     * than "".
     */
    private static String checkNotNullAndZeroLengthGetNull(String value) {
        if(value == null || value.length() == 0) {
            return null;
        }
        return value;
    }    
    
    /**
     * Converts a joined buffer to its string, or to null when it is null or empty.
     */
    private static String checkZeroLengthGetNull(StringBuffer st){
        if(st == null || st.length() == 0)
            return null;
        return st.toString();
    }     
    
    /**
     * Central guard of the struct builders: a null key, null value or empty value adds nothing,
     * which is why absent elements leave no key.
     */
    private static void insertNotNullAndNonZeroLengthValueInStruct(Struct struct, String key, String value) {
        
        if(key != null && value != null && value.length() > 0) {
            StructUtils.StructInsert(struct, key, value, false);
        }
    }    
}
