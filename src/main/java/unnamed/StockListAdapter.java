/*
 * Turns text typed into a stock search box into a cursor of matching stocks.
 * runQueryOnBackgroundThread either acts on a command word, sends a server request, or builds SQL
 * against the local hx_stocklist table. A server reply goes through StockQueryCallback into
 * processResult, which rebuilds the rows as a UNION ALL query. If no reply comes within
 * timeoutMillis, QueryTimeoutTask runs the local query instead. Cursors from other threads reach
 * the list only through StockListHandler, which calls changeCursor. bindView and newView highlight
 * the typed text in the code, name and pinyin columns. searchText, cursor, pendingRequests,
 * timedOut and timeoutTask are shared between the filter thread, the timer thread, the response
 * thread and the handler thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StockListAdapter extends CursorAdapter
{
	/**
	 * Used for string resources, the toast and both dialogs.
	 */
	private Context context;

	public StockListAdapter(Context context, Cursor c, boolean compact)
	{
		super(context, c);
		this.context = context;
		cursor = c;
		this.compact = compact;
		// The Handler binds to the Looper of the constructing thread, so the adapter must be built
		// on a thread with one; every dialog and cursor swap runs there. If a string lookup
		// throws, the field defaults "setlog" and "IPFOR" stay.
		handler = new StockListHandler(this) ;
			
		try
		{
		    settingLogCommand = this.context.getString(R.string.set_log_command);
		    
			ipForCommand = this.context.getString(R.string.ipfor_command);
			
		} catch (Exception e)
		{

			e.printStackTrace();
		}
	}
 
	 
	/**
	 * Highlights displayText from start up to end with a background span, or returns the plain
	 * text when the range is invalid or runs past the end. Example: ("600519", 0, 2) marks "60",
	 * while ("ST", 0, 4) returns "ST" unchanged. Null text returns null.
	 */
	private CharSequence highlightRange(String displayText, int start, int end)
	{
	
	       CharSequence result = displayText;
	        
		if (displayText != null && start >= 0 && end > start && displayText.length() >= end) {
		    
		    SpannableStringBuilder sp = new SpannableStringBuilder(displayText);
        
                    sp.setSpan(new BackgroundColorSpan(0xFFFF8A00),
                            start, end, Spannable.SPAN_POINT_MARK);
                
                    result = sp;
		}
		
		return result;
	}
	

	/**
	 * Upper-cases both strings to find the first case-insensitive occurrence, then highlights it.
	 * Example: ("Abc", "b") gives start 1, end 2. If there is no match, indexOf gives -1 and the
	 * text comes back plain. An empty matchText gives end equal to start, so it also stays plain.
	 */
	private CharSequence highlightMatch(String displayText, String matchText)
	{
		
	        CharSequence result = displayText;
		
	        if ((matchText != null) && (displayText != null))
	        {
	 
                    int start = displayText.toUpperCase().indexOf(matchText.toUpperCase());
	        
	            int end = start + matchText.length();
	        
	            if (start >= 0 && end > start && displayText.length() >= end) {
	                
	                SpannableStringBuilder sp = new SpannableStringBuilder(displayText);
            
	                sp.setSpan(new BackgroundColorSpan(0xFFFF8A00),
	                        start, end, Spannable.SPAN_POINT_MARK);
                    
	                result = sp;
	            }
	            
	        }
    
		return result;
	}
 
	// True while the request was sent less than timeoutMillis ago
	boolean isRecent(StockRequest request)
	{
	    
	    boolean result = false;
	        
	    // Requests removed by cancelPendingRequests are no longer in the map, so late replies to
	    // older queries get false. Example: sent at 10000 ms, checked at 12500 ms: 2500 < 3000, so
	    // true.
	    Long millis = (Long) pendingRequests.get(request);
	    
	    if (millis != null) {

	        result = (System.currentTimeMillis() - millis.longValue() < timeoutMillis.longValue());	        
	    }
	    
	    return result;
	}
	
	/**
	 * Turns a server result table into a cursor and posts it to the handler. It returns false when
	 * no row could be built, and StockQueryCallback then falls back to the local query.
	 */
	boolean processResult(ResultTable resultTable, String code)
	{
	    boolean success = false;
         
            // These three values are read only for the debug log.
            Integer newVersion = (Integer) resultTable.getValue(34066);
        
            Integer marketType = (Integer) resultTable.getValue(34067);
        
            Long marketVersion = ((Long) resultTable.getValue(34068));
        
            int row = resultTable.getRowCount();
        
            Logger.debug("StockListSyncManager", "row=" + row + "|marketType=" + marketType + "|newVersion = " + newVersion);
        
            int stockListLen = 7;
        
            int column = resultTable.getColumnCount();
                
            // Each record has the table's columns plus three slots: index column holds the
            // toMarketType value, column+1 the keypad key of the pinyin, column+2 the keypad key
            // of the code.
            String[][] records = new String[row][column + 3];
        
            String columns[] = {"", "code", "name", "pinyin", "market", "market_order", "pinyin_key", "code_key"};
        
            // j picks both the result field and the record index, so code lands at 1, name at 2,
            // pinyin at 3 and market at 4.
            int[] keys = {34065, 4, 55, 34064, 2};
        
            for (int j = 0; j < keys.length; j++)
            {
                 
                // A field missing from the table leaves its record slot null.
                String[] array = (String[]) resultTable.getData(keys[j]);
                
                if (array != null) {
                            
                        for (int i = 0; i < row; i++) {  
                            
                            // Quotes are doubled because buildCursorFromList later puts these
                            // values inside quoted SQL literals without escaping them.
                            records[i][j] = array[i].replace("'", "''");
                            
                            switch (keys[j])
                            {
                                case 4:
                                
                                    records[i][column + 2] = toDigitKey(array[i]);
                                    break;
                                    
                                case 34064:
                                    
                                    records[i][column + 1] = toDigitKey(array[i]);

                                    break;
                                
                                case 2:
                                    
                                    records[i][column] = toMarketType(array[i]);
                                    break;
                            }                        
           
                        }
                }
            }
     
            ArrayList<StockInfo> list = new ArrayList<StockInfo>();
            
            for (int i = 0; i < records.length; i++) {
                
                if (null != records[i]) {
                    
                    // stockListLen+1 is 8 and a record has column+3 entries, so rows are used only
                    // when the table has at least five columns. With exactly five, index 5 is the
                    // toMarketType slot, so marketOrder becomes 0, 1 or 2.
                    if (records[i].length >= stockListLen+1)
                    {
                        StockInfo info = new StockInfo();
                        
                        info.code = records[i][1];
                        info.name = records[i][2];
                        info.pinyin = records[i][3];
                        info.market = records[i][4];
                        info.marketOrder = Integer.parseInt(records[i][5]);
                        
                        list.add(info);
                    }
                }
            }
            
            // An empty list posts nothing and returns false.
            if (list.size() > 0) {
                
                Cursor resultCursor = buildCursorFromList(list);
                
                dispatchData(resultCursor, code);
                success = true;
            }
            
            return success;
    }
	
	/**
	 * Order matters: the timeout is rescheduled, older requests are cancelled and cleared, then
	 * the new request is sent and its send time stored so isRecent accepts its reply. The rows
	 * arrive later through StockQueryCallback, not through this return value.
	 */
	private boolean sendQuery(String code)
	{
           boolean result = false;
           
           scheduleTimeout();
           
           cancelPendingRequests();
           
           String text = buildRequestText(code);
           
           ResponseListener listener = new StockQueryCallback(this, code); 
           
           StockRequest request = DataCenter.sendRequest(8001, 8002, -1, text, listener, true, true, false, false);
           
           pendingRequests.put(request, System.currentTimeMillis());
           
           return result;
	}
	
	/**
	 * Runs the local query on the calling thread (the timer thread or a response thread). It posts
	 * the cursor, even a null one, so that changeCursor happens on the handler's thread.
	 */
	Cursor queryCursor(String code)
    {
      Cursor cursor = buildCursor(code);
      
      Message msg = new Message();
      msg.what = HANDLER_SHOW_SERVICE_DATA;
      msg.obj = cursor;
      handler.sendMessage(msg);
      
      return cursor;
    }

	/**
	 * Example: code "60" gives "match_stock=60\nstartlimit=0\nendlimit=20", with no trailing
	 * newline.
	 */
	private String buildRequestText(String code)
    {
	        StringBuffer text = new StringBuffer();
	        
	        text.append("match_stock=" + code + "\n");
	        text.append("startlimit=0\n");
	        text.append("endlimit=20");	        
		
		return text.toString();
    }
    	
	/**
	 * Reached through HANDLER_SHOW_TOAST when the typed text is shorter than two characters and
	 * showHint is true.
	 */
	final void showToast()
	{
	    CustomToast toast = CustomToast.makeText(context, 
		        context.getString(R.string.must_enter_key), 
		        4000, 
		        0);
			        
		toast.setGravity(Gravity.CENTER);
				
		toast.show();
	}
	
	/**
	 * "17" maps to "2", "33" to "1", and anything else, including null, to "0". Calling equals on
	 * the constant keeps null from throwing.
	 */
	private String toMarketType(String mt)
    {
  
      String marketType = "0";
      
      if ("17".equals(mt))
      {
    	  marketType = "2";
      }
      else if ("33".equals(mt))
      {
    	  marketType = "1";
      }
      
      return marketType;
    }
	
	/**
	 * Cancels every in-flight request and empties the map, so any late reply to them fails
	 * isRecent. Runs before each server query and on timeout.
	 */
	final void cancelPendingRequests()
    {
        Set<StockRequest> keySet = pendingRequests.keySet();
        
        if (keySet != null) {
            
            Iterator<StockRequest> iter = keySet.iterator();
            
            while (iter.hasNext()) {
                
                RequestManager.cancel(iter.next());
            }
        }
        
        pendingRequests.clear(); 
    }
		
	// Maps letters to phone keypad digits
	private String toDigitKey(String key)
    {
        StringBuffer buffer = new StringBuffer();
        
        if (key != null)
        {
        	
        	// Lower-casing first makes case irrelevant; digits and other characters pass through
        	// unchanged. Example: "Pa1" gives "721". A null key gives an empty string.
        	String tempStr = key.toLowerCase();
        	
        	int keyLength = tempStr.length();
            
            for (int i = 0; i < keyLength; i++) 
            {
                      
            	char letter = tempStr.charAt(i);
            	       
                switch (letter)
                {
                    case 'a':
                    case 'b':
                    case 'c':
                        buffer.append("2");
                        break;
                    case 'd':
                    case 'e':
                    case 'f':
                        buffer.append("3");
                        break;
                    case 'g':
                    case 'h':
                    case 'i':
                        buffer.append("4");
                        break;
                    case 'j':
                    case 'k':
                    case 'l':
                        buffer.append("5");
                        break;
                    case 'm':
                    case 'n':
                    case 'o':
                        buffer.append("6");
                        break;
                    case 'p':
                    case 'q':
                    case 'r':
                    case 's':
                        buffer.append("7");
                        break;
                    case 't':
                    case 'u':
                    case 'v':
                        buffer.append("8");
                        break;
                    case 'w':
                    case 'x':
                    case 'y':
                    case 'z':
                        buffer.append("9");
                        break;
                    default:
                        buffer.append(tempStr.charAt(i));
                }
            }
        }
 
        return buffer.toString();
    }
	
	/**
	 * Reached through HANDLER_SHOW_ERROR_DIALOG, so it runs on the handler's thread; the OK button
	 * only dismisses the dialog.
	 */
	final void showErrorDialog()
	{
	
		String message = DataCenter.getErrorMessage();
 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.alert_dialog_tips);
		
		builder.setMessage(message);
		
		builder.setPositiveButton(R.string.alert_dialog_ok, null);
		
		builder.create().show();
		
	}
	
	/**
	 * The inflated view is handed to IpPortSaveClickListener so that, on OK, it can find the
	 * settings layout inside this same dialog. An exception from show() is printed and swallowed.
	 */
	final void showSettingsDialog()
    {
      
        LayoutInflater inflater = LayoutInflater.from(context);
        
        View settingsView = inflater.inflate(R.layout.stock_query_settings_dialog, null);
                
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
  
        builder.setTitle(context.getResources().getString(R.string.hq_service_address))
                       .setPositiveButton(R.string.alert_dialog_ok, new IpPortSaveClickListener(this, settingsView))
                       .setView(settingsView);
        
        Dialog dialog = builder.create();
        
        try
        {
            dialog.show();
            
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
       
    }
	
	/**
	 * matches() needs the whole string to be digits, and "+" needs at least one, so both the empty
	 * string and null give false.
	 */
	private boolean isDigits(String input)
    {
        boolean isSame = false;

        if (input != null)
        {
            Pattern pattern = Pattern.compile("[0-9]+");

            Matcher match = pattern.matcher(input);

            isSame = match.matches();
        }

        return isSame;
    }

    /**
     * Accepts only strings made entirely of ASCII letters and digits, such as "PA1" or "ab".
     */
    private boolean isAlphanumeric(String input)
    {
        boolean isSame = false;
        if (input != null)
        {
            Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");

            Matcher matcher = pattern.matcher(input);

            isSame = matcher.matches();
        }

        return isSame;
    }

    private boolean isAlpha(String input)
    {
        boolean isSame = false;
        if (input != null)
        {
            Pattern pattern = Pattern.compile("[a-zA-Z]+");

            Matcher match = pattern.matcher(input);

            isSame = match.matches();
        }

        return isSame;
    }

    /**
     * Unlike the checks above, this uses find(), so a single character from the range anywhere in
     * the input is enough, even when other characters are mixed in.
     */
    private boolean isChinese(String input)
    {
        boolean isSame = false;
        if (input != null)
        {
            Pattern pattern = Pattern.compile("[一-龥]+");

            Matcher match = pattern.matcher(input);

            isSame = match.find();
        }

        return isSame;
    }


    /**
     * Picks a query by the class of the upper-cased input, checked in this order: all digits,
     * letters and digits, letters only, or text containing a character in the isChinese range.
     * Anything else, and null or empty input, gives a null cursor. In the format strings %%
     * becomes a literal %, the LIKE wildcard.
     */
    public Cursor buildCursor(CharSequence input)
    {	    
        Cursor cursor = null;

        if ((input == null) || (input.length() == 0))
        {
            return null;
        }
        
        String oriInput = input.toString();
        
        String inputString = oriInput.toUpperCase();
        
        String selectCacheString = null;
        
        String fileds = "_id, code, name, pinyin, market, pinyin_key," 
                + " code_key, frequency, market_order";

        String table = "hx_stocklist";
   
        String group = "code";
 
        String sortString = "frequency DESC, length(pinyin_key) ASC, "
        	+ "length(code_key) ASC";
        
        boolean isDigits = isDigits(inputString);
        if (isDigits)
        {           
            // A 0 anywhere in the digits switches the order to frequency, then market_order, then
            // code.
            boolean hasZero = inputString.contains("0");
            
            if (hasZero)
            {
            	sortString = "frequency DESC , market_order  ASC , code ASC";	
            }
            
           // Prefix search; for example, "60" gives code LIKE '60%' or name LIKE '60%'.
           if (groupByCode) {
               
              selectCacheString = String.format(
                       "SELECT %s FROM %s WHERE code LIKE '%s%%' or name LIKE '%s%%' " 
                   + "GROUP BY %s ORDER BY %s", 
                    fileds, table, inputString, inputString, group, sortString);
               
           } else {
        	   
               // Three digits also match exactly the code formed by prefixing "600"; for example,
               // "519" matches '600519' as well as any code or name containing "519".
               if (inputString.length() == 3)
               {
                   StringBuffer sb = new StringBuffer();
                   
                   sb.append("600").append(inputString);
                                   
                   selectCacheString = String.format(
                         "SELECT * FROM %s WHERE code = '%s' or code LIKE '%%%s%%' or name LIKE '%%%s%%' "
                       + "order by frequency DESC, market_order DESC", 
                            table, sb.toString(), inputString, inputString);
               }
               else if (inputString.length() == 4)
               {
                   // Four digits get a "00" prefix; for example, "2594" matches '002594' exactly,
                   // besides substring matches.
                   StringBuffer sb = new StringBuffer();
                   
                   sb.append("00").append(inputString);
                    
                   selectCacheString = String.format(
                         "SELECT * FROM %s WHERE code = '%s' or CODE like  '%%%s%%' or name LIKE '%%%s%%' "
                       + "order by frequency DESC,CODE ASC",
                          table, sb.toString(), inputString, inputString);
               }
               else
               { 
                   // Other lengths use substring matches on code or name.
                   selectCacheString = String.format(
                        "SELECT %s FROM %s WHERE code LIKE '%%%s%%' or name LIKE '%%%s%%' GROUP BY %s ORDER BY %s", 
                          fileds, table, inputString, inputString, group, sortString);
               }
         }
            
        } else
        {
            // Input reaches these patterns unescaped; the regex checks allow only letters and
            // digits through, so it contains no quote.
            if (isAlphanumeric(inputString))
            {
                fileds = "_id, code, name, pinyin, market, pinyin_key, code_key, frequency, market_order";

                table = "hx_stocklist";

                group = "code";

                sortString = "length(pinyin) ASC, frequency DESC, market_order ASC, pinyin ASC";

                // Example: "PA" gives pinyin LIKE 'PA%' or code LIKE '%PA%', shortest pinyin
                // first.
                selectCacheString = String.format(
                        "SELECT %s FROM %s WHERE pinyin LIKE '%s%%' or code LIKE '%%%s%%' GROUP BY %s ORDER BY %s", 
                        fileds, table, inputString, inputString, group, sortString);

            }
            else if (isAlpha(inputString))
            {
                fileds = "_id, code, name, pinyin, market, pinyin_key, code_key, frequency, market_order";

                table = "hx_stocklist";

                group = "code";

                sortString = "length(name) ASC, frequency DESC, length(pinyin_key) ASC";

                selectCacheString = String.format(
                        "SELECT %s FROM %s WHERE pinyin LIKE '%s%%' or name LIKE '%s%%' " 
                            + "GROUP BY %s ORDER BY %s",
                            fileds, table, inputString,	group, sortString);
            }
            else if (isChinese(inputString))
            {
                // For this class only a name prefix is searched.
                fileds = "_id, code, name, pinyin, market, pinyin_key, code_key, frequency, market_order";

                table = "hx_stocklist";

                group = "code";

                sortString = "length(name) ASC, frequency DESC, length(pinyin_key) ASC";

                // Quotes are doubled so the input stays inside the SQL literal
                selectCacheString = String.format(
                    "SELECT %s FROM %s WHERE name LIKE '%s%%' GROUP BY %s ORDER BY %s", 
                        fileds, table, inputString.replace("'", "''"), group, sortString);
            }
           
        }

        if (selectCacheString != null)
        {
            // Only a String input equal to "45" gets the limit; every other query returns all
            // matching rows.
            if (input.equals("45"))
            {
                selectCacheString = selectCacheString + " LIMIT 200";
            }
            cursor = DataCenter.query(selectCacheString);
        }

        return cursor;
    }
    
    /**
     * Builds rows without reading the table. The first SELECT with where 1=0 returns nothing but
     * fixes the column names, and each StockInfo adds one literal row through UNION ALL. The
     * cursor therefore has the local queries' layout: code at 1, name at 2, pinyin at 3, market at
     * 4. _id, both keys, frequency and market_order are empty strings.
     */
    public Cursor buildCursorFromList(ArrayList<StockInfo> list)
    {
        Cursor cursor = null;

        if (null == list || list.size() < 0)
            ;
        else
        {
            int size = list.size();

            StockInfo info = null;

            StringBuffer sql = new StringBuffer();

            sql
                    .append(" SELECT _id, code, name, pinyin, market, pinyin_key, code_key, frequency, market_order from hx_stocklist where 1=0 ");

            sql.append(" UNION ALL ");

            for (int i = 0; i < size; i++)
            {
                info = list.get(i);

                sql.append(String.format(
                " SELECT '%s','%s','%s','%s','%s','%s','%s','%s','%s'",
                    "", info.code, info.name,
                    info.pinyin , info.market,
                    "", "", "", ""));

                sql.append(" UNION ALL "); 
            }
            
            // Cuts off the trailing UNION ALL. With an empty list that leaves only the header
            // SELECT, which returns no rows.
            int index = sql.lastIndexOf("UNION ALL");
            
            String selectSql = sql.substring(0, index);

            cursor = DataCenter.query(selectSql);
        }

        return cursor;

    }

	/**
	 * Moves the shared cursor to position and reads column 1. A null cursor, a position past the
	 * end or a one-column cursor gives null.
	 */
	public String getCodeAt(int position)
	{
		String code = null;
        
	    try
	    {
            if ((cursor != null) && (cursor.getCount() > position)
             && (cursor.moveToPosition(position)))
            {
    
                if (cursor.getColumnCount() > 1)
                {
                    code = cursor.getString(1);
                }
            }
	        
        }
	    catch(CursorIndexOutOfBoundsException e)
	    {
	        e.printStackTrace();
	    }
	    
		return code;
	}
	
	/**
	 * Same steps as getCodeAt but reads column 2 and doesn't catch cursor exceptions.
	 */
	public String getNameAt(int position) {
	        
	        String result = null;
	        
            if ((cursor != null) && (cursor.getCount() > position)
                  && (cursor.moveToPosition(position))) {

                if (cursor.getColumnCount() > 2) {
                    
                    result = cursor.getString(2);
                }
            }

	    return result;
	}
	
	/**
	 * Same steps as getNameAt, reading column 3.
	 */
	public String getPinyinAt(int position) {
	        
	        String result = null;
	         
	        if ((cursor != null) && (cursor.getCount() > position)
	            && (cursor.moveToPosition(position))) {

	            if (cursor.getColumnCount() > 3) {
                    
	                result = cursor.getString(3);
	            }
            }

            return result;
	}
	
	/**
	 * Reads column 1 of the cursor's current row, or returns an empty string for a one-column
	 * cursor. convertToString uses it, so a chosen row becomes its code as text.
	 */
	public String extractCode(Cursor cursor) {
		
		String result = "";
		
		if (cursor.getColumnCount() > 1) {
		    
	            result = cursor.getString(1);
		}
		
		return result;
	}
	
	/**
	 * StockListHandler created in the constructor; every UI change made from another thread goes
	 * through it.
	 */
	private Handler handler;

	/**
	 * Typing this exact word opens the service-address dialog instead of searching.
	 */
	private String ipForCommand = "IPFOR";
		
	/**
	 * Typing this exact word shows the DataCenter error dialog.
	 */
	private String hexinCommand = "HEXIN";
	
	/**
	 * Decides whether StockListHandler shows the short-input toast.
	 */
	boolean showHint = true;
	
	/**
	 * Set by local queries and by non-null cursors from the handler; the getXAt methods and
	 * getStockInfoAt move its position.
	 */
	Cursor cursor;

    /**
     * Compared with the lower-cased input; a match calls Logger.applyLogSetting instead of
     * searching.
     */
    private String settingLogCommand = "setlog";
    
    private boolean compact = false;
    
    /**
     * When true, digit input uses plain prefix matches instead of the three- and four-digit cases.
     */
    private boolean groupByCode = false;
    
    /**
     * Replaces any pending timeout, so only the latest query can time out. A new task is created
     * each time because a cancelled TimerTask cannot be scheduled again. It runs on this Timer's
     * thread after timeoutMillis.
     */
    public void scheduleTimeout()
    {
        if (timeoutTask != null) {
            
            timeoutTask.cancel();
            
            timeoutTask = null;
        }
                
        timeoutTask = new QueryTimeoutTask(this);      
        
        timer.schedule(timeoutTask, timeoutMillis.longValue()); 
    }
    
    /**
     * Posts the same message code as queryCursor, with the keyword under "bundle_key";
     * StockListHandler reads only msg.obj.
     */
    public void dispatchData(Cursor cursor, String keyword)
    {
        Logger.info("StockListAdapter",
            "StockListAdapter " + "dispatchShowServiceData");

        Message msg = new Message();

        msg.what = HANDLER_SHOW_SERVICE_DATA;

        msg.obj = cursor;
        
        Bundle bundle = new Bundle();
        
        bundle.putString("bundle_key", keyword);
        
        msg.setData(bundle);
        
        handler.sendMessage(msg);
    }

	public void setKeyboardListener(KeyboardListener listener)
	{
		this.keyboardListener = listener;
	}

	KeyboardListener keyboardListener;

	/**
	 * Message codes that StockListHandler dispatches on.
	 */
	static final int HANDLER_SHOW_ERROR_DIALOG = 0x01;

	static final int HANDLER_SHOW_TOAST = 0x02;

	static final int HANDLER_SHOW_SERVICE_DATA = 0x06;

    static final int HANDLER_SHOW_SETTING_DIALLOG = 0x03;
    
    /**
     * A single background thread runs every timeout task of this adapter.
     */
    final Timer timer = new Timer();
    
    TimerTask timeoutTask = null;
    
    /**
     * scheduleTimeout and isRecent share this value, so a reply is accepted only inside the same
     * 3000 ms window in which the timeout hasn't fired.
     */
    private Long timeoutMillis = 3000l;
    
    /**
     * Maps each in-flight StockRequest to its send time in milliseconds, stored as a Long.
     */
    HashMap pendingRequests = new HashMap();
    
    /**
     * Set by QueryTimeoutTask; while it is true, runQueryOnBackgroundThread skips the server.
     * Nothing in this adapter sets it back to false.
     */
    boolean timedOut = false;
    
    public void setCompact(boolean compact)
	{
		this.compact = compact;
	}
    
    /**
     * Closes the cursor field and clears it; does nothing when it is already null.
     */
    public void closeCursor()
	{
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}
    
    public void setGroupByCode(boolean groupByCode)
    {
        this.groupByCode = groupByCode;
    }
    
    public void setShowHint(boolean showHint)
    {
        this.showHint = showHint;
    }
	
    /**
     * Written on the filter thread by runQueryOnBackgroundThread; read by bindView, newView and
     * QueryTimeoutTask.
     */
    String searchText;
    
	/**
	 * Needs more than six columns so that pinyin_key (5) and code_key (6) exist. If the typed text
	 * appears in a key, the same character positions are highlighted in the displayed columns;
	 * otherwise highlightMatch marks a plain case-insensitive match.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	    TextView code_tv = (TextView) view.findViewById(R.id.code_tv);
        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView pinyin_tv = (TextView) view.findViewById(R.id.pinyin_tv);

		if (cursor.getColumnCount() > 6)
		{
			String hightLightKey = cursor.getString(5);
			String codeKey = cursor.getString(6);

			// Rows from buildCursorFromList have empty keys, so they always reach highlightMatch.
			if (codeKey != null && searchText != null)
			{
				// contains is case-sensitive while the index is found case-insensitively, and
				// highlightRange ignores a range past the text's end. Example: search "60" with
				// code_key "600519" gives start 0, end 2, marking "60" in the code.
				if (codeKey.contains(searchText))
				{
				    int start = codeKey.toUpperCase().indexOf(searchText.toUpperCase());
				        
				    int end = start + searchText.length();
				    
				    String displayText = cursor.getString(1);
				    
				    CharSequence charSequence = highlightRange(displayText, start, end);
				    
					code_tv.setText(charSequence);
				}
				else
				{
					code_tv.setText(highlightMatch(cursor.getString(1), searchText));
				}
			}
			else
			{
				code_tv.setText(highlightMatch(cursor.getString(1), searchText));
			}

			if (hightLightKey != null && searchText != null)
			{
				// Example: pinyin_key "7294" with search "72" marks positions 0 to 2 in both the
				// name and the pinyin.
				if (hightLightKey.contains(searchText))
				{
				    int start = hightLightKey.toUpperCase().indexOf(searchText.toUpperCase());
                        
				    int end = start + searchText.length();
                        
				    String displayText = cursor.getString(2);
                    
				    CharSequence charSequence = highlightRange(displayText, start, end);
                    
					name_tv.setText(charSequence);

					displayText = cursor.getString(3);
					
					charSequence = highlightRange(displayText, start, end);
					
					pinyin_tv.setText(charSequence);
					
				}
				else
				{
					name_tv.setText(highlightMatch(cursor.getString(2), searchText));

					pinyin_tv.setText(highlightMatch(cursor.getString(3), searchText));
				}
			}
			else
			{
				name_tv.setText(highlightMatch(cursor.getString(2), searchText));

				pinyin_tv.setText(highlightMatch(cursor.getString(3), searchText));
			}
		}
	}

	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		return extractCode(cursor);
	}

	
	
	/**
	 * Needs only four columns to fill the texts. CursorAdapter then calls bindView on the new
	 * view, which sets the texts again when there are more than six columns.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.stock_list_item, viewgroup, false);

		TextView code_tv = (TextView) view.findViewById(R.id.code_tv);
		TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
		TextView pinyin_tv = (TextView) view.findViewById(R.id.pinyin_tv);

		int columnCount = cursor.getColumnCount();

		if (columnCount > 3)
		{
			Resources resource = context.getResources();

			// 给TextView设置颜色
			code_tv.setTextColor(resource.getColor(R.color.content_text_color));
			name_tv.setTextColor(resource.getColor(R.color.content_text_color));
			pinyin_tv.setTextColor(resource.getColor(R.color.content_text_color));
			// 调用高亮的方法来设置text
			code_tv.setText(highlightMatch(cursor.getString(1), searchText));

			name_tv.setText(highlightMatch(cursor.getString(2), searchText));

			pinyin_tv.setText(highlightMatch(cursor.getString(3), searchText));
		}

		// Every row hides the soft keyboard when touched.
		view.setOnTouchListener(new StockListTouchListener(this));
		return view;
	}

	
	
	/**
	 * Needs at least six columns but reads only columns 1 to 4, so marketOrder keeps its default.
	 * Any exception is logged and null is returned.
	 */
	public StockInfo getStockInfoAt(int position) {
	    
	        StockInfo info = null;
	        
	    try
        {
            if ((cursor != null) && (cursor.getCount() > position)
                    && (cursor.moveToPosition(position))) {

                int colCount = cursor.getColumnCount();
                
                if (colCount >= 6) {
                    
                    info = new StockInfo();
                    
                    info.code = cursor.getString(1);
                    info.name = cursor.getString(2);
                    info.pinyin = cursor.getString(3);
                    info.market = cursor.getString(4);
                }
                
            }
            
        } catch (Exception e) {
            
            Logger.errorWithCause("StockListAdapter", "StockListAdapter getEQBasicStockInfo() error",  e);
        }
        
	    return info;
	}
	
	
	/**
	 * Runs on the filter's worker thread. Null, empty or one-character text clears the cursor
	 * field and posts the hint toast. Command words trigger a dialog or the log setting and return
	 * null.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
	 
	    this.searchText = (String) constraint;

		Cursor cursor = null;

		if ((searchText != null) && !"".equals(this.searchText) &&  (this.searchText.length() >= 2))
		{
			if (searchText.equals(hexinCommand))
			{
				handler.sendEmptyMessage(HANDLER_SHOW_ERROR_DIALOG);
			}
			else if (searchText.equals(ipForCommand) || searchText.equals(hexinCommand))
            {
                handler.sendEmptyMessage(HANDLER_SHOW_SETTING_DIALLOG);
            }
			else if (searchText.toLowerCase().equals(settingLogCommand))
			{
				Logger.applyLogSetting();
			}
			else
			{
			    
                // Only the config value 10000, which is also the default, allows server queries;
                // they also need no earlier timeout and a live connection.
                int needRequest = DataCenter.getConfig().getInt("stock_query_need_request_from_server", 10000);
                
                boolean isQueryStrategyUseOn = (10000 == needRequest);
                
				if (isQueryStrategyUseOn &&  !timedOut && ConnectionState.isConnected() && searchText.length() >= 2)
				{
				    
				    // Returns null here; the server rows, or the local fallback, arrive later
				    // through the handler.
				    sendQuery(searchText);
				
				} else if (getFilterQueryProvider() != null)
				{
				    
					cursor = getFilterQueryProvider().runQuery(constraint);
				
				} else
				{
				
					// Without a FilterQueryProvider, the local result is stored in the cursor
					// field as well as returned.
					this.cursor = buildCursor(this.searchText);

					cursor = this.cursor;
				}
			}
		}
		else
		{
			this.cursor = null;

			handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
		}

		
		return cursor;
	}
}
