/*
 * Hands out a new FeedHandler for each feed tag and page context, typed as FeedInterface.
 */
package coldfusion.syndication;

import coldfusion.tagext.io.feed.FeedTag;

import jakarta.servlet.jsp.PageContext;

public class FeedHandlerFactory {
    public FeedInterface createFeedHandler(FeedTag feedtag,PageContext pageContextObj) {
        return new FeedHandler(feedtag,pageContextObj);
    }
}
