// Stands in for the host server's query class: named columns, matched case-insensitively, and
// rows read at a 1-based cursor.
package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

public class QueryTable {
    private final String[] names;
    private final List<Object[]> rows = new ArrayList<>();
    private int cursor;

    public QueryTable(int rows, String[] names, int[] types) {
        this.names = names.clone();
        for (int i = 0; i < rows; i++)
            addRow();
    }

    private int indexOf(String column) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(column))
                return i;
        return -1;
    }

    /** The column's name as the query holds it, or null when the query has no such column. */
    public String getColumn(String column) {
        int index = indexOf(column);
        return index == -1 ? null : names[index];
    }

    public String[] getColumnList() {
        return names.clone();
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean absolute(int row) {
        cursor = row;
        return row >= 1 && row <= rows.size();
    }

    /** The value at the cursor, or null for a column the query does not have. */
    public Object getObject(String column) {
        int index = indexOf(column);
        return index == -1 ? null : rows.get(cursor - 1)[index];
    }

    public void addRow() {
        rows.add(new Object[names.length]);
    }

    public void setCell(int row, String column, Object value) {
        int index = indexOf(column);
        if (index == -1)
            throw new IllegalArgumentException("The query has no column " + column);
        rows.get(row - 1)[index] = value;
    }
}
