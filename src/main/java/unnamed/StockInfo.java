/*
 * Plain holder for one suggestion row's fields, as the suggestion adapter returns them.
 */
package unnamed;

// One stock of the search results
public class StockInfo
{
    public String code;

    public String name;

    public String pinyin;

    public String market;

    public int marketOrder;
}
