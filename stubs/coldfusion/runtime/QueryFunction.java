// Stands in for the host server's runtime class: the query functions the feed code calls.
package coldfusion.runtime;

import coldfusion.sql.QueryTable;

public final class QueryFunction {
    public static void QueryAddRow(QueryTable query) {
        query.addRow();
    }

    /** Sets the column of the last row. */
    public static void QuerySetCell(QueryTable query, String column, Object value) {
        query.setCell(query.getRowCount(), column, value);
    }
}
