/*
 * Holds the app-wide static state that open() sets up: the settings, the stock database and the
 * single socket connection. open() must run before getConfig, query, sendRequest or connection are
 * used, because those fields stay null until then. The database is filled from a raw resource only
 * when it is first created. sendRequest registers a request with RequestManager and sends its
 * body, and ReceiverThread later matches the answer to it by id.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

// The app's data: the local stock table, the settings and the connection to the quote server
public class DataCenter
{
    static final String SETTINGS = "stock_query";

    public static final String IP_KEY = "hq_ip";

    public static final String PORT_KEY = "hq_port";

    public static final String DEFAULT_IP = "127.0.0.1";

    public static final int DEFAULT_PORT = 9500;

    private static SQLiteDatabase database;

    private static SharedPreferences config;

    public static SocketConnection connection;

    static volatile String errorMessage;

    static void open(final Context context)
    {
        // StockSearchTest writes its port into this same file before launch, so the connection
        // opened below picks it up.
        config = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

        // getWritableDatabase creates the file on first call and runs onCreate then. A file
        // already at version 1 is opened as it is, so the raw data is loaded only once.
        database = new SQLiteOpenHelper(context, "stock.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                load(context, db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        }.getWritableDatabase();

        // Listener and callback are set before connect, so the first state change and any answer
        // already reach ConnectionState and RequestManager. false means there is no open socket to
        // close first.
        connection = new SocketConnection();
        connection.listener = new ConnectionState();
        connection.callback = new RequestManager();
        connection.connect(false);
    }

    // The data file's first line is the schema of hx_stocklist, each further line a row, values split by tabs
    private static void load(Context context, SQLiteDatabase db)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.hx_stocklist), StandardCharsets.UTF_8)))
        {
            // This first line is run as plain SQL, so it must create hx_stocklist with nine
            // columns to match the nine placeholders below.
            db.execSQL(reader.readLine());

            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // String.split drops trailing empty strings, so a line whose last fields are empty
                // yields fewer than nine values.
                db.execSQL("INSERT INTO hx_stocklist VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", line.split("\t"));
            }
        }
        catch (IOException e)
        {
            // onCreate cannot throw IOException, so the error is rethrown unchecked and propagates
            // out of getWritableDatabase instead of continuing with a partial table.
            throw new IllegalStateException(e);
        }
    }

    public static Cursor query(String sql)
    {
        // The SQL runs as given, with no bind arguments; the caller owns the returned Cursor and
        // must close it.
        return database.rawQuery(sql, null);
    }

    public static SharedPreferences getConfig()
    {
        return config;
    }

    // The last network error recorded
    public static String getErrorMessage()
    {
        return errorMessage;
    }

    // The body under each frame header is this project's own plain encoding: UTF-8 lines split by '\n'.
    // A request: its id, frameId, pageId, instanceId, then the text.
    // An answer: the request id, the column ids split by '\t', then one line a row, values split by '\t'.
    // The four flags are taken as the callers give them; this connection has no use for them.
    public static StockRequest sendRequest(int frameId, int pageId, int instanceId, String text,
            ResponseListener listener, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        // Registered before sending, so an answer that arrives at once already finds its request.
        StockRequest request = RequestManager.add(listener);

        // For example, id 7, frame 8001, page 8002, instance -1 and text "a" give the body
        // "7\n8001\n8002\n-1\na".
        String body = request.id + "\n" + frameId + "\n" + pageId + "\n" + instanceId + "\n" + text;

        connection.send(body.getBytes(StandardCharsets.UTF_8));

        return request;
    }
}
