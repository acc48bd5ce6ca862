// Stands in for the host server's runtime class: thrown when a tag outlives the request timeout.
package coldfusion.runtime;

public class RequestTimedOutException extends RuntimeException {
    public RequestTimedOutException(String tagName) {
        super("The request has exceeded the allowable time limit in tag " + tagName);
    }
}
