/*
 * A JSP tag that either reads a feed or builds one, driven by its action attribute. Setters run
 * before doStartTag and validate or resolve paths as each attribute arrives. doStartTag then gets
 * a handler from the shared factory, passing the tag itself. For "read", it gets one reader object
 * and turns it into page variables, an XML file and saved enclosures. For "create", it builds a
 * feed from a struct, or from a query plus properties, and exports the generator's XML. release
 * restores the defaults of part of the state before the instance is reused.
 */
package coldfusion.tagext.io.feed;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.syndication.FeedHandlerFactory;
import coldfusion.syndication.FeedInterface;
import coldfusion.syndication.FeedSyndicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.jsp.JspTagException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

public class FeedTag extends GenericTag {

	String action = null; // default value is "read"
	/**
	 * Typed Object because its meaning depends on action: a variable name String when reading, a
	 * Struct describing the feed when creating; query and properties follow the same split.
	 */
	Object name = null;
	String source = null;
	String enclosureDir = null;
	boolean overwrite = false;
	Object query = null;
	Object properties = null;
	Object feed = null;
	Struct columnMap = null;
	String xmlVar = null;
	/**
	 * Resolved and parent-checked in setOutputFile, but whether the file already exists is only
	 * checked in doStartTag against overwrite.
	 */
	File outputFile = null;
	boolean overwriteEnclosure = false;	//downloads enclosure even if same named file exists in directory
	boolean ignoreEnclosureError = false;	//ignores enclosure related errors

	private String userAgent;
	/**
	 * Stored in milliseconds, and -1 means no tag timeout; getTimeout merges it with the request
	 * timeout.
	 */
	private int timeout = -1;
	private String proxyserver;
	private final static int DEF_PORT = 80;
	private int proxyport = DEF_PORT;
	private String proxyUser;
	private String proxyPassword;
	boolean escapeChars = false;
	private String charset = "UTF-8";

	/**
	 * Static, so one factory serves every instance of this tag; each call to doStartTag still gets
	 * its own handler from it.
	 */
	private static FeedHandlerFactory factory = new FeedHandlerFactory();

	private FeedInterface feedInterface = null;

	@Override
	public int doStartTag() throws JspTagException {
		feedInterface = factory.createFeedHandler(this, pageContext);
		onTagStart(); 
		// Any action other than read or create matches neither branch below, so nothing is read or
		// written, but the attributes are still captured and the body skipped.
		if (action == null)
			action = "read";
		if (action.equalsIgnoreCase("read")) {
            // The single reader feeds every output below, so properties, name, query, xmlVar,
            // outputFile and enclosureDir can all be set in one tag call.
            Object fr = feedInterface.getFeedReader(this,tagNameFromClass());
			// Each output variable must be a String, a lexically valid CFML variable name and
			// non-empty, or a typed exception is thrown before any variable is set.
			if (properties != null) {
				if (!(properties instanceof String))
					throw new InvalidAttributeTypeException(action, "properties", "String");
				if (!CFVariableLexer.isValidVariableName((String)properties) || ((String)properties).length() == 0)
					throw new IllegalVariableNameException((String)properties, "properties");
				pageContext.setAttribute((String)properties, feedInterface.getFeedMetadataStruct(fr));
			}
			if (name != null) {
				if (!(name instanceof String))
					throw new InvalidAttributeTypeException(action, "name", "String");
				if (!CFVariableLexer.isValidVariableName((String)name) || ((String)name).length() == 0)
					throw new IllegalVariableNameException((String)name, "name");
				pageContext.setAttribute((String)name, feedInterface.getFeedStruct(fr));
            }
			if (query != null) { 
				if (!(query instanceof String))
					throw new InvalidAttributeTypeException(action, "query", "String");
				if (!CFVariableLexer.isValidVariableName((String)query) || ((String)query).length() == 0)
					throw new IllegalVariableNameException((String)query, "query");
				pageContext.setAttribute((String)query, feedInterface.getFeedEntriesQuery(fr));
            }
			
			if(xmlVar!=null){
				if (!CFVariableLexer.isValidVariableName(xmlVar) || xmlVar.length() == 0)
					throw new IllegalVariableNameException(xmlVar, "xmlVar");	
				String feedXML = feedInterface.getFeedXML(fr);		
				pageContext.setAttribute(xmlVar, feedXML);
			}
			// Checked here rather than in the setter, so the file's state at run time decides;
			// with overwrite false an existing file aborts before printToFile.
			if(outputFile!=null){
				if(outputFile.exists() && !overwrite){
					throw new FeedFileAlreadyExistsException(outputFile.getAbsolutePath());
				}
				printToFile(feedInterface.getFeedXML(fr));
			}
			if(enclosureDir!=null){
				feedInterface.saveEnclosures(fr,enclosureDir, overwriteEnclosure, ignoreEnclosureError); 	
			}
		} else if (action.equalsIgnoreCase("create")) {
			Object fg = feedInterface.getFeedGenerator();
			feedInterface.setEscapeChars(fg, this.escapeChars);
			// name takes precedence over query; when both are null no feed is built, yet xmlVar
			// and outputFile still read XML from the generator.
			if (name != null) {
				if (!(name instanceof Struct))
					throw new InvalidAttributeTypeException(action, "name", "Struct");
				feed = feedInterface.createFeed(fg, (Struct)name);
			} else if(query != null) {
				if (!(query instanceof QueryTable))
					throw new InvalidAttributeTypeException(action, "query", "CFML Query object");
				// A query alone is not enough; properties must be a Struct to supply feed-level
				// metadata.
				if (properties == null || !(properties instanceof Struct))
					throw new InvalidAttributeTypeException(action, "properties", "Struct");
				if(columnMap != null)
					feed = feedInterface.createFeed(fg, (QueryTable)query, (Struct)properties, columnMap);
				else
					feed = feedInterface.createFeed(fg, (QueryTable)query, (Struct)properties, null);
			}
			
			// The XML comes from the generator fg, not from the returned feed object.
			if(xmlVar!=null){
				if (!CFVariableLexer.isValidVariableName(xmlVar) || xmlVar.length() == 0)
					throw new IllegalVariableNameException(xmlVar, "xmlVar");				
				String feedXML = feedInterface.getFeedGeneratorXML(fg);		
				pageContext.setAttribute(xmlVar, feedXML);
			}			
			
			if(outputFile!=null){
				if(outputFile.exists() && !overwrite){
					throw new FeedFileAlreadyExistsException(outputFile.getAbsolutePath());
				}
				printToFile(feedInterface.getFeedGeneratorXML(fg));
			}
		}
        // Only action (upper-cased) and source are reported to onTagEnd; other attributes are not
        // captured.
        List<TagAttribute> tagAttributes = captureAttributes(
        		Arrays.asList(new String[]{"action", "source"}), 
        		Arrays.asList(new String[]{convertUpperCase(action), source}));
		onTagEnd(tagAttributes); 
		return SKIP_BODY;
	}

	/**
	 * Writes feedXML to outputFile in the charset field, which stays UTF-8 because no setter
	 * changes it. Any IOException becomes UnableToCreateFileException with the path and message.
	 * The finally block closes the raw stream even when building the writer fails, and it swallows
	 * errors from that close.
	 */
	private void printToFile(String feedXML){
		OutputStream out = null;
		try{
			out = VFSFileFactory.getOutputStream(outputFile.getAbsolutePath());
			BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(out, charset));
			outWriter.write(feedXML);
			outWriter.flush();
			outWriter.close();
		} catch(IOException iex){	
			throw new UnableToCreateFileException(outputFile.getAbsolutePath(), iex.getLocalizedMessage());
		} finally{
			try{
				if(out!=null)
					out.close();
			} catch(IOException e){}
		}
	}

	@Override
	public void release() {
		action = null;
		name = null;
		source = null;
		enclosureDir = null;
		overwrite = false;
		query = null;
		properties = null;
		proxyserver = null;
		proxyport = DEF_PORT;
		proxyUser = null;
		proxyPassword = null;
		userAgent = "ColdFusion";
		timeout = -1;
	}

	/**
	 * These nested exceptions are non-static inner classes, so they can only be constructed from
	 * code running on a tag instance; the static ones can be created anywhere.
	 */
	public class InvalidFeedActionException extends FeedSyndicationException {
		public String action;
		public InvalidFeedActionException (String action) {
			this.action = action;
		}
	}

	public static class InvalidAttributeTypeException extends FeedSyndicationException {
		public String action;
		public String attribute;
		public String attributeType;
		public InvalidAttributeTypeException(String action, String attribute, String attributeType) {
			this.action = action;
			this.attribute = attribute;
			this.attributeType = attributeType;
		}
		public String getAction() {
			return action;
		}
		public String getAttribute() {
			return attribute;
		}
		public String getAttributeType() {
			return attributeType;
		}
	}
	public class IllegalVariableNameException extends FeedSyndicationException {
		public String attrName;
		public String attribute;
		public IllegalVariableNameException(String attrName, String attribute) {
			this.attrName = attrName;
			this.attribute = attribute;
		}
	}

	public class FeedFileAlreadyExistsException extends FeedSyndicationException {
		public String file;
		public FeedFileAlreadyExistsException(String file){
			this.file = file;
		}
	}

	public class FeedFileParentException extends FeedSyndicationException {
		public String dir;
		public String attrName;
		public FeedFileParentException(String file, String attrName){
			dir = file;
			this.attrName = attrName;
		}
	}

	public class UnableToCreateFileException extends FeedSyndicationException{
		public String file;
		public String cause;
		public UnableToCreateFileException(String file, String cause){
			this.file = file;
			this.cause = cause;
		}
	}

	public class EmptySourceAttributeException extends FeedSyndicationException {
	}

	public static class BlankOutputFileNameException extends FeedSyndicationException{
	}

	public static class BlankEnclosureDirException extends FeedSyndicationException{
	}

	/**
	 * Only an exact empty string is rejected; a whitespace-only value passes on to path
	 * resolution, unlike setOutputFile, which trims.
	 */
	public void setEnclosureDir(String enclosureDir) {
		if (enclosureDir!=null && enclosureDir.length() == 0)
			throw new BlankEnclosureDirException();
		this.enclosureDir = Utils.getFileFullPath(enclosureDir,pageContext, true);
	}
	
	/**
	 * A blank or whitespace-only name is rejected. The path is resolved against the page, and its
	 * parent must already be a directory, so "feeds/out.xml" fails at set time if "feeds" does not
	 * exist.
	 */
	public void setOutputFile(String outputFile){
		if(outputFile == null || outputFile.trim().length() == 0)
			throw new BlankOutputFileNameException();
		File oFile = VFSFileFactory.getFileObject(Utils.getFileFullPath(outputFile,pageContext, true));
		if(!oFile.getParentFile().isDirectory())
			throw new FeedFileParentException(oFile.getParent(),"outputfile");
		this.outputFile = oFile;
	}
	
	public void setOverwrite(boolean overwrite){
		this.overwrite = overwrite;
	}

	public void setOverwriteEnclosure(boolean overwriteEnclosure) {
		this.overwriteEnclosure = overwriteEnclosure;
	}

	public void setIgnoreEnclosureError(boolean ignoreEnclosureError) {
		this.ignoreEnclosureError = ignoreEnclosureError;
	}

	public void setXmlVar(String xmlVar){
		this.xmlVar = xmlVar;
	}

	public void setColumnMap(Struct map){
		columnMap = map;
	}

	public void setAction(String action) {
		// Lower-cases the value, so a null action throws NullPointerException here instead of
		// defaulting to read.
		this.action = action.toLowerCase();
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		if (source == null || source.trim().equalsIgnoreCase("")) 
			throw new EmptySourceAttributeException();
		if(!(source.startsWith("http://") || source.startsWith("https://")))
			this.source = Utils.getFileFullPath(source.trim(),pageContext, true);
		else
			this.source = source.trim();
	}	

	public void setName(Object name) {
		this.name = name;
	}

	public void setQuery(Object query) {
		this.query = query;
	}

	public void setProperties(Object properties) {
		this.properties = properties;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public int getTimeout() {
		// Returns milliseconds: the smaller of the two timeouts when both are positive, else
		// whichever one is positive, else 0. Example: a tag timeout of 30 s (30000) and a request
		// timeout of 20 s (20000) give 20000. With no tag timeout, the request timeout alone gives
		// 20000.
		long ret = 0;
		// Multiplied by 1000 so it compares in the same millisecond unit as the timeout field.
		long requestTimeout = RequestMonitor.getRequestTimeout()*1000L;
		if(timeout > 0) {
			ret = timeout;
			if(requestTimeout > 0)
				ret = Math.min(timeout, requestTimeout);
		}
		else {
			if(requestTimeout > 0)
				ret = requestTimeout;
		}
		return (int)ret;
	}

	public void setTimeout(int timeout) {
		// Zero or negative input is ignored, keeping the previous value (-1 by default), so "no
		// timeout" cannot be set explicitly.
		if (timeout > 0) {
			this.timeout = timeout*1000; // seconds to milliseconds
		}
	}

	public void setProxyserver(String proxyserver) {
		this.proxyserver = proxyserver;
	}

	public String getProxyserver() {
		return this.proxyserver;
	}

	public void setProxyport(int proxyport) {
		// Defaults to 80 and is restored to 80 by release.
		this.proxyport = proxyport;
	}

	public void setEscapeChars(boolean escapeChars) {
		this.escapeChars = escapeChars;
	}

	public boolean isEscapeChars() {
		return this.escapeChars;
	}

	public int getProxyport() {
		return this.proxyport;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyUser() {
		return this.proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyPassword() {
		return this.proxyPassword;
	}
}
