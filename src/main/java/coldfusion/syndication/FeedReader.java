package coldfusion.syndication;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructUtils;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.security.SsrfValidatingRedirectStrategy;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.feed.FeedTag;
import coldfusion.util.BlockedExtensions;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import com.rometools.rome.feed.WireFeed;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.rss.Channel;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.WireFeedInput;
import com.rometools.rome.io.WireFeedOutput;
import com.rometools.rome.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Use this class to convert a feed source URL into a Feed object
 * 
 */
public class FeedReader {
	private static final int MAX_ENCLOSURE_REDIRECTS = 5;
	FeedTag feedTag;
	String source;
    private String userAgent;
	/**
	 * feedStruct, feedMetadata and feedQuery are filled on first use and never reset.
	 */
	Struct feedStruct = null;
	WireFeed feed = null;
	Struct feedMetadata = null;
	QueryTable feedQuery = null;
	String feedXML = null;
	private CloseableHttpClient httpClient = null;
	private static String tagName;
	private static Logger feedReadLog = ServiceFactory.getLoggingService().getLogger("coldfusion.feed");

	/**
	 * creates a FeedReader object
	 * 
	 * @param feedTag
	 *            tag that supplies the source and connection settings
	 * @param tagName
	 *            name of the tag, used when the request times out
	 */
	public FeedReader(FeedTag feedTag, String tagName) {
		this.feedTag = feedTag;
		// tagName is static, so checkTimeout reports the tag name of the most recently constructed
		// FeedReader, whichever request created it.
		FeedReader.tagName = tagName;
		this.source = feedTag.getSource();
        this.userAgent = feedTag.getUserAgent() == null ? "ColdFusion" : feedTag.getUserAgent();
		// The feed is read eagerly, so read and parse errors are thrown from the constructor.
		readFeed();
	}

	/**
	 * read a feed from a source
	 */
	public WireFeed readFeed() {
		WireFeedInput input = new WireFeedInput();

		// Once read, the feed is kept; later calls return it without reading again but still run
		// the timeout check.
		if (feed == null) {
			// read the feed
            long startTime = System.currentTimeMillis();
			try {
				if (!source.startsWith("http://") && !source.startsWith("https://")) {

					if (VFSFileFactory.checkIfVFile(source)) {
				 		feedReadLog.info("Reading FEED {source='"+source+"'}");
				 		try (InputStream is = VFSFileFactory.getInputStream(source)) {
					    	String cType = getContentType(source, is);
						    XmlReader xmlreader = new XmlReader(is, cType);
						    feed = input.build(xmlreader);
						    feed.setEncoding(xmlreader.getEncoding());
				 			feedReadLog.info("FEED reading completed {Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
				 		} catch(IOException e){
						    feedReadLog.info("FEED reading completed with error {Error message= " + e.getMessage() + "}");
						    // A VFS read failure reports the error message, whereas the local-file
						    // branch reports the file path.
						    throw new UnableToReadSourceURLException(e.getMessage());
				 		}						
					} else {
					    // read from local disk
					    File feedFile = VFSFileFactory.getFileObject(source);
						try {
							feedReadLog.info("Reading FEED {source='"+source+"'}");
							XmlReader xmlreader = new XmlReader(feedFile);
						    feed = input.build(xmlreader);
						    feed.setEncoding(xmlreader.getEncoding()); //need to set the correct encoding, in case of atom feeds.
				 			feedReadLog.info("FEED reading completed {Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
			 			} catch(IOException e){
						    feedReadLog.info("FEED reading completed with error {Error message= " + e.getMessage() + "}");
						    throw new UnableToReadSourceFileException(feedFile.getAbsolutePath());
				 		}
					}
				} else {
				    // read from url
						try {
							feedReadLog.info("Reading FEED {source='"+source+"'}");
					    	InputStream is = getInputStream(source);					    	
					    	String cType = getContentType(source, is);
						    XmlReader xmlreader = new XmlReader(is, cType);
						    feed = input.build(xmlreader);
						    feed.setEncoding(xmlreader.getEncoding()); //need to set the correct encoding, in case of atom feeds.
				 			feedReadLog.info("FEED reading completed {Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
			 			} catch(IOException e){
						    feedReadLog.info("FEED reading completed with error {Error message= " + e.getMessage() + "}");
						    throw new UnableToReadSourceURLException(e.getMessage());
						} finally {
						    // closing the client also closes the connection the response was read from
						    HttpClientUtils.closeQuietly(httpClient);
						}
				}
			} catch(IllegalArgumentException e) {
				throw new FeedParseException(e.getMessage());
			} catch (FeedException e){
			    throw new FeedParseSourceException(e.getMessage());
			}
			
		}
		checkTimeout();
		return feed;
	}

	/**
	 * get the contents of the feed in the form of a Struct
	 * 
	 * @return feed contents as a Struct
	 */
	public Struct getFeedStruct() {
		// get contents from feed

		if (feedStruct == null) {
			// check if metadata is stored in cache
			if (feedMetadata == null) {
				feedMetadata = getFeedMetadataStruct();
			}

			Array feedEntries = null;
			// read all the feed elements and put it in a struct
			if (feed.getFeedType().toLowerCase().startsWith("rss")) {
				feedEntries = RSSParser.getItemsAsArray((Channel) feed);
			} else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
				feedEntries = AtomParser.getItemsAsArray((Feed) feed);
			}

			// Entries go into a clone so the cached feedMetadata, returned by
			// getFeedMetadataStruct, does not gain the item or entry key.
			feedStruct = (Struct) feedMetadata.clone();
			if (feed.getFeedType().toLowerCase().startsWith("rss")) {
				StructUtils.StructInsert(feedStruct, "item", feedEntries,
						false); // an RSS feed element name is item
			} else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
				StructUtils.StructInsert(feedStruct, "entry", feedEntries,
						false); // an Atom element name is entry
			}
		}
		return feedStruct;
	}

	/**
	 * get the metadata of the feed in the form of a Struct
	 * 
	 * @return feedMetaData metadata of the feed in a Struct
	 */
	public Struct getFeedMetadataStruct() {
		if (feedMetadata == null) {
			if (feed.getFeedType().toLowerCase().startsWith("rss")) {
				feedMetadata = RSSParser.getMetadataAsStruct((Channel) feed);
			} else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
				feedMetadata = AtomParser.getMetadataAsStruct((Feed) feed);
			}
		}

		return feedMetadata;
	}

	/**
	 * get only the feed elements in the form of a Query object
	 * 
	 * @return feedQuery feed elements as a Query object
	 */
	public QueryTable getFeedEntriesQuery() {
		if (feedQuery == null) {
			if (feed.getFeedType().toLowerCase().startsWith("rss")) {
				feedQuery = RSSParser.getItemsAsQuery((Channel) feed);
			} else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
				feedQuery = AtomParser.getItemsAsQuery((Feed) feed);
			}
		}

		return feedQuery;
	}

	/**
	 * get the contents of the feed as XML according to the feed's
	 * specification
	 * 
	 * @return feed contents in XML format
	 */
	public String getFeedXML() {
		// Serialized on every call; feedXML keeps only the latest result and stays null while feed
		// is null.
		if (feed != null) {
			WireFeedOutput wfo = new WireFeedOutput();
			try
			{
				feedXML = wfo.outputString(feed);
			}
			catch(IllegalArgumentException e) {
				throw new InvalidFeedException(e.getMessage());

			}
			catch (FeedException e)
			{
				throw new InvalidFeedException(e.getMessage());
			}
		}
		return feedXML;
	}

	/**
	 * get all the enclosures and save it in the specified directory
	 * 
	 * @param enclosureDir
	 *            directory to store enclosures
	 */
	public void saveEnclosures(String enclosureDir, boolean overwriteEnclosure,
			boolean ignoreEnclosureError) {
		File enclosureDirectory = VFSFileFactory
				.getFileObject(enclosureDir);
		
		// if the enclosure directory does not exist
		if (!enclosureDirectory.exists()) {
			throw new EnclosureDirectoryDoesNotExistException(enclosureDirectory
					.getAbsolutePath());
		}

		// if enclosure directory cannot be written to by the sever
		if (!enclosureDirectory.canWrite()) {
			throw new NoWritePermissionEnclosureDirectoryException(enclosureDirectory
					.getAbsolutePath());
		}

		if (feed != null) {
			if (feed.getFeedType().toLowerCase().startsWith("rss")) {
				RSSParser.saveEnclosures((Channel) feed, enclosureDir,
						overwriteEnclosure, ignoreEnclosureError, this.userAgent);
			} else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
				AtomParser.saveEnclosures((Feed) feed, enclosureDir,
						overwriteEnclosure, ignoreEnclosureError, this.userAgent);
			}
		}
	}

	/**
	 * Validates the scheme of an enclosure URL before it is fetched.
	 */
	static void validateEnclosureScheme(URL url) throws MalformedURLException {
		EnclosureValidator.validateScheme(url);
	}

	/**
	 * Downloads file content from the given URL and saves it to the specified directory with the file name passed.
	 *
	 * @param url the URL of the file to download
	 * @param path the directory path where the file should be saved
	 * @param length the expected length of the content, or -1 if unknown
	 * @param file the name of the file to save
	 * @param overwrite true if an existing file can be overwrite, false otherwise
	 * @param ignoreEnclosureError true if errors during a single download should
	 *                             be logged and the read should continue, false to throw immediately
	 * @param userAgent the User-Agent header sent with the request
	 * @throws IOException if an I/O error occurs during the download process
	 * @throws EnclosureFileAlreadyExistsException if the target file already exists and overwrite is false
	 */
	protected static void getUrlContents(URL url, String path, long length, String file, boolean overwrite,
	                                     boolean ignoreEnclosureError, String userAgent) throws IOException {

		validateEnclosureScheme(url);

		// Query and fragment are cut at whichever of '?' or '#' comes first: "a.mp3?x=1#t" becomes
		// "a.mp3", "b.ogg#t" becomes "b.ogg".
		int queryIdx = file.indexOf('?');
		int fragmentIdx = file.indexOf('#');
		int cutIdx = (queryIdx == -1) ? fragmentIdx : ((fragmentIdx == -1) ? queryIdx : Math.min(queryIdx, fragmentIdx));
		if (cutIdx != -1) {
			file = file.substring(0, cutIdx);
		}

		// A name with a path separator, or "." or "..", would not name a single file inside path,
		// so it counts as an undeterminable name.
		if (!isPlainFileName(file)) {
			// With ignoreEnclosureError the problem is only logged and this enclosure is skipped;
			// the same rule applies to the checks below.
			if (ignoreEnclosureError) {
				CFLogs.APPLICATION_LOG.warn(new UnableToDetermineEnclosureFileNameException(url.toString()));
				return;
			}
			throw new UnableToDetermineEnclosureFileNameException(url.toString());
		}

		// Checked after the cut, so "x.exe?y=1" is judged as "x.exe".
		if (BlockedExtensions.isBlocked(file)) {
			if (ignoreEnclosureError) {
				CFLogs.APPLICATION_LOG.warn(new BlockedEnclosureExtensionException(file));
				return;
			}
			throw new BlockedEnclosureExtensionException(file);
		}
		
		try
		{ 
			// The first URL is checked before any connection is opened; each redirect target is
			// checked again inside the loop.
			OutboundUrlAllowList.check(url.toString()); 
		}
		catch (OutboundUrlNotAllowedException e)
		{ 
			throw new OutboundUrlBlockedException(); 
		}

		// ----- manually follow redirects with SSRF protection -------------
		URLConnection urlConnection = url.openConnection();

		urlConnection.addRequestProperty("User-Agent", userAgent);

		int redirectCount = 0;

		// Only HTTP and HTTPS connections go through this loop; other schemes accepted by
		// validateEnclosureScheme are read directly.
		while (urlConnection instanceof HttpURLConnection httpConn)
		{
			// Must be set before getResponseCode, which sends the request; otherwise
			// HttpURLConnection would follow redirects itself and no hop would pass the allow-list
			// check below.
			httpConn.setInstanceFollowRedirects(false); // we handle it ourselves
			int code = httpConn.getResponseCode();

			// Any non-3xx status leaves the loop; for 4xx and 5xx the later getInputStream call
			// throws an IOException.
			if (code < 300 || code >= 400) break;        // not a redirect
			// Five redirects are followed; the sixth 3xx response in a row, on the sixth request,
			// is refused.
			if (++redirectCount > MAX_ENCLOSURE_REDIRECTS)
			{
				httpConn.disconnect();
				throw new OutboundUrlBlockedException();
			}

			String location = httpConn.getHeaderField("Location");

			// A 3xx without a Location header is not followed, and its body is what gets saved.
			if (location == null || location.isEmpty()) break;

			// The previous connection is released before the next URL is checked or opened.
			httpConn.disconnect();

			URL next = new URL(url, location);
			// A redirect target must pass the same scheme check as the first URL, so a file: or
			// jar: target is refused and nothing from the server itself is read.
			validateEnclosureScheme(next);

			try
			{
				OutboundUrlAllowList.check(next.toString());
			} 
			catch (OutboundUrlNotAllowedException e)
			{
				throw new OutboundUrlBlockedException();
			}

			// follow to trusted target
			url = next;

			urlConnection = url.openConnection();
			// Request properties belong to one connection, so the header is set again on every
			// hop.
			urlConnection.addRequestProperty("User-Agent", userAgent);
		}
		// ------------------------------------------------------------------

		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
		File enclosureFile = VFSFileFactory.getFileObject(path, file);
		
		// if the file exists and overwrite is false then return error
		if(enclosureFile.exists() && !overwrite) {
			in.close();
			if (ignoreEnclosureError) {
				CFLogs.APPLICATION_LOG.warn(new EnclosureFileAlreadyExistsException(enclosureFile.getAbsolutePath()));
				return;
			}
			throw new EnclosureFileAlreadyExistsException(enclosureFile.getAbsolutePath());
		} else {
			// Both streams are closed however the copy ends, also when a read fails or the request
			// times out partway.
			try (in; BufferedOutputStream out = new BufferedOutputStream(VFSFileFactory.getOutputStream(enclosureFile))) {
			
				byte[] buffer;

				// read the contents in 4k chunks; if the size of the file is
				// available, stop once more than that many bytes have been read
				if(length == -1) { // file size is not available
					buffer = new byte[4096];
					int num;
				
					while ((num = in.read(buffer, 0, 4096)) != -1) {
						// Checked per chunk so a request timeout can stop a long download partway.
						checkTimeout();
						out.write(buffer, 0, num);
					}
				} else {
					buffer = new byte[4096];
					int num;
					int count = 0;
					while ((num = in.read(buffer, 0, 4096)) != -1) {
						// The limit is tested before a chunk is counted, so writing stops only after
						// the count has passed length. With length 10000 and full 4096-byte reads,
						// three chunks (12288 bytes) are written and the fourth read is dropped.
						if(count > length) {
							break;
						}
						count+=num;
						checkTimeout();
						out.write(buffer, 0, num);
					}
				}
			}
		}
	}

	/**
	 * true if the name denotes a single file directly inside a directory
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * obtains an input stream from the source
	 * 
	 * @throws IOException
	 */
	private InputStream getInputStream(String source) throws IOException {
		try {
			// Built only to check the syntax; a malformed source becomes InvalidURLException
			// before any allow-list check or connection.
			new URL(source);
		} catch (MalformedURLException e) {
			throw new InvalidURLException();
		}
		
		try
		{
			OutboundUrlAllowList.check(source);
		}
		catch (OutboundUrlNotAllowedException e)
		{
			throw new OutboundUrlBlockedException();
		}
		
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		// Passed unchanged to setSocketTimeout, which takes milliseconds; zero or less leaves the
		// client default.
		int timeout = feedTag.getTimeout();
		if(timeout > 0) { 
			requestBuilder.setSocketTimeout(timeout);
		}
		
		checkTimeout();

		HttpResponse response = null;

		Map<String, String> headersMap = new HashMap<String, String>(2);

		if (feedTag.getProxyserver() != null) {
			HttpHost proxy = new HttpHost(feedTag.getProxyserver(), feedTag.getProxyport());
			requestBuilder.setProxy(proxy);
			if(feedTag.getProxyUser() != null) {
				String auth;
				// Without a password only the user name is encoded, with no trailing colon; with
				// both, user "u" and password "p" are sent as "u:p" in Basic form. getBytes uses
				// the platform default charset.
				if(feedTag.getProxyPassword() == null) auth = feedTag.getProxyUser();
				else auth = feedTag.getProxyUser() + ":" + feedTag.getProxyPassword();			
				headersMap.put("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
			}
		}

        headersMap.put("User-Agent", userAgent);
		// ask the server not to send deflate-encoded content
		headersMap.put("Accept-Encoding", "deflate;q=0");
		headersMap.put("TE", "deflate;q=0");

		try {
			HttpGet httpget = new HttpGet(source);
			
			// The map holds each header once; its iteration order, and so the header order on the
			// request, is not fixed.
			Iterator<String> itr = headersMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = headersMap.get(key);
				httpget.addHeader(key, value);
			}

			httpClient = clientBuilder
				.setDefaultRequestConfig(requestBuilder.build())
				.setRedirectStrategy(new SsrfValidatingRedirectStrategy())
				.build();
			response = httpClient.execute(httpget);
			
			checkResponseStatus(response);
	
			return response.getEntity().getContent();					
		} 
		catch (InterruptedIOException ioe)
		{
		   // SocketTimeoutException is an InterruptedIOException, so a socket timeout lands here;
		   // other IOExceptions go back to readFeed and become UnableToReadSourceURLException.
		   throw new FeedReadTimeoutException();
		} 
		catch (ConnectException ioe)
		{
			throw new ConnectionRefusedException();
		}
	}

	/**
	 * checks the response header for any problems
	 * 
	 * @param response
	 *            response to the feed request
	 * @throws IOException
	 */
	private void checkResponseStatus(HttpResponse response) throws IOException {
		/* Check the responses code */
		try
		{
			int statusCode = response.getStatusLine().getStatusCode();

			// Only the listed codes are rejected; any other status, including 2xx, 307, 405, 408
			// or 504, passes and its body is parsed as the feed.
			switch (statusCode) {
			case HttpURLConnection.HTTP_MULT_CHOICE:
				// '300, 'Multiple Choices'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_MOVED_PERM:
				// '301, 'Moved Permenantly'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_MOVED_TEMP:
				// '302, 'Moved Temporarily'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_SEE_OTHER:
				// '303, 'See Other'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				// '304, 'Not Modified'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_USE_PROXY:
				// '305, 'Use Proxy'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_BAD_REQUEST:
				// '400, 'Bad Request'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				// '401, 'Unauthorized'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
				// '402, 'Payment Required'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_FORBIDDEN:
				// '403, 'Forbidden'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_NOT_FOUND:
				// '404, 'Not Found'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
				// '406, 'Not Acceptable'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_PROXY_AUTH:
				// '407, 'Proxy Authentication Required'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_CONFLICT:
				// '409, 'Conflict'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_GONE:
				// '410, 'Gone'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_LENGTH_REQUIRED:
				// '411, 'Length Required'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_PRECON_FAILED:
				// '412, 'Precondition Failed'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
				// '413, 'Request Entity Too Large'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_REQ_TOO_LONG:
				// '414, 'Request-URI Too Long'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
				// '415, 'Unsupported Media Type'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				// '500, 'Internal Server Error'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				// '501, 'Not Implemented'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				// '502, 'Bad Gateway'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_UNAVAILABLE:
				// '503, 'Service Unavailable'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			case HttpURLConnection.HTTP_VERSION:
				// '505, 'Version Not Supported'
				throw new IOException(RB.getString(this,
						"FeedTag.readStatus.message", new Integer(statusCode)));
			}
		}catch(Exception e)
		{
			// Every failure above, including the IOExceptions just thrown, is rethrown as a new
			// IOException carrying only the localized message.
			throw new IOException(e.getLocalizedMessage());
		}
	}
	
	private String getContentType(String name, InputStream is)
	{
		// The name's extension is tried first; the stream is examined only when the name gives no
		// type.
		String cType = MimeTypeUtils.guessMimeType(name);
		
		if (cType == null) {
			try
			{
				// This peeks at the stream only when it supports mark and returns null otherwise;
				// a read error also leaves the type null.
				cType = URLConnection.guessContentTypeFromStream(is);
			}
			catch (IOException ioe)
			{
			}
		}
		return cType;
	}

	/**
	 * Check if the request is timed out
	 * 
	 * @throws RequestTimedOutException
	 *             if (@feedtag) request is timed out
	 */
	public static void checkTimeout() throws RequestTimedOutException {
		if (RequestMonitor.isRequestTimedOut()) {
			// Uses the shared static tagName set by the latest constructor call.
			throw new RequestTimedOutException(tagName);
		}
	}
	
	/**
	 * Exception if the source URL cannot be read
	 * 
	 *
	 */
	public class UnableToReadSourceURLException extends FeedSyndicationException {

		public String message;
		
		public UnableToReadSourceURLException(String message) {
			this.message = message;
		}

	}
	
	//	 Exception if the source URL provided is not valid
	public class InvalidURLException extends FeedSyndicationException {
	}

	// Exception if the enclosure URL provided is not valid
	public static class InvalidURLEnclosureException extends FeedSyndicationException { 
		public String url;
		
		public InvalidURLEnclosureException(String url) {
			this.url = url;
		}
	}

	// Exception if the connection is refused for the given URL
	public static class ConnectionRefusedException extends FeedSyndicationException {
	}

	public static class OutboundUrlBlockedException extends FeedSyndicationException
	{}

	/**
	 * Not static, so it can only be created with an enclosing FeedReader, as readFeed does; the
	 * same holds for FeedParseSourceException, InvalidURLException and
	 * UnableToReadSourceURLException.
	 */
	public class FeedParseException extends FeedSyndicationException {
		//Exception if there is an exception during the parsing of the feed.
		public String msg;
		
		public FeedParseException(String msg) {
			this.msg = msg;
		}
	}
	
	public class FeedParseSourceException extends FeedSyndicationException {
		//Exception if there is an exception during the parsing of the feed source.
		public String msg;
		
		public FeedParseSourceException(String msg) {
			this.msg = msg;
		}
	}

	// Exception if the filename of the enclosure cannot be detemined
	public static class UnableToDetermineEnclosureFileNameException extends FeedSyndicationException {
		public String url;
		
		public UnableToDetermineEnclosureFileNameException(String url) {
			this.url = url;
		}
	}

	// Exception if the enclosure file cannot be found
	public static class EnclosureFileNotFoundException extends FeedSyndicationException {
		public String url;
		
		public EnclosureFileNotFoundException(String url) {
			this.url = url;
		}
	}

	// Exception if an enclosure cannot be saved
	public static class UnableToSaveEnclosureException extends FeedSyndicationException {
		public String url;
		public String message;
		
		public UnableToSaveEnclosureException(String url, String message) {
			this.url = url;
			this.message = message;
		}
	}

	// Exception if the directory in which the enclosures are to be saved does not exist
	public static class EnclosureDirectoryDoesNotExistException extends FeedSyndicationException {
		public String dir;
		
		public EnclosureDirectoryDoesNotExistException(String dir) {
			this.dir = dir;
		}

	}

	// Exception if the server does not have permission to write to the given directory
	public static class NoWritePermissionEnclosureDirectoryException extends FeedSyndicationException {
		public String dir;
		
		public NoWritePermissionEnclosureDirectoryException(String dir) {
			this.dir = dir;
		}
	}

	// Exception if the enclosure file already exists and may not be overwritten
	public static class EnclosureFileAlreadyExistsException extends FeedSyndicationException {
		public String file;
		
		public EnclosureFileAlreadyExistsException(String file) {
			this.file = file;
		}
	}

	// Exception if an enclosure is downloaded for a blocked file extension
	public static class BlockedEnclosureExtensionException extends FeedSyndicationException {
		public String file;

		public BlockedEnclosureExtensionException(String file) {
			this.file = file;
		}
	}

	// Exception if the File Source provided is not valid
	public static class UnableToReadSourceFileException extends FeedSyndicationException {

		public String file;
		
		public UnableToReadSourceFileException(String file) {
			this.file = file;
		}

	}
	
	// Exception if the feed cannot be written as XML
	public static class InvalidFeedException extends FeedSyndicationException {

		public String message;
		
		public InvalidFeedException(String message) {
			this.message = message;
		}

	}

	// Exception if reading source timed-out
	public static class FeedReadTimeoutException extends FeedSyndicationException {

		public FeedReadTimeoutException() {

		}

	}
}
