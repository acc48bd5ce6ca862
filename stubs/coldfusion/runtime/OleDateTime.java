// Stands in for the host server's runtime class: a date-time value of the page.
package coldfusion.runtime;

import java.util.Date;

public class OleDateTime extends Date {
}
