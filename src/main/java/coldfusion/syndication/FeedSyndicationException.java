package coldfusion.syndication;

/**
 * The base of every feed exception. Its subclasses carry their details in public fields.
 */
public class FeedSyndicationException extends RuntimeException {
}
