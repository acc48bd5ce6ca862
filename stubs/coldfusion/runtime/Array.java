// Stands in for the host server's runtime class: an array of values.
package coldfusion.runtime;

import java.util.ArrayList;

public class Array extends ArrayList<Object> {
}
