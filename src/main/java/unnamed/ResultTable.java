/*
 * Turns an answer's lines into columns keyed by numeric data id, each column an array holding one
 * value per row.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

// A table answer: one String[] column for each data id
public class ResultTable extends ResponseData
{
    private final Map<Integer, String[]> columns = new HashMap<Integer, String[]>();

    private final int rowCount;

    // lines: the request id, the column ids, then one line a row (DataCenter gives the encoding)
    ResultTable(String[] lines)
    {
        // Every column id must parse as an integer, or the constructor throws
        // NumberFormatException.
        String[] ids = lines[1].split("\t");

        // With only the id line and the column line, rowCount is 0 and every column is an empty
        // array; three further lines give 3.
        rowCount = lines.length - 2;

        String[][] data = new String[ids.length][rowCount];

        for (int c = 0; c < ids.length; c++)
        {
            // The arrays go into the map before they are filled. If an id appears twice, the later
            // column replaces the earlier one.
            columns.put(Integer.valueOf(ids[c]), data[c]);
        }

        for (int r = 0; r < rowCount; r++)
        {
            // The -1 limit keeps trailing empty values, so a row ending in a tab still has a value
            // for its last column. A row with fewer values than ids throws
            // ArrayIndexOutOfBoundsException.
            String[] values = lines[r + 2].split("\t", -1);

            for (int c = 0; c < ids.length; c++)
            {
                data[c][r] = values[c];
            }
        }
    }

    // The table-wide values (versions, market type) are not in this project's encoding
    public Object getValue(int id)
    {
        return null;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public Object getData(int id)
    {
        // Null for an id that is not in the answer.
        return columns.get(id);
    }
}
