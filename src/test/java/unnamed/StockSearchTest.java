/*
 * Exercises the app end to end under Robolectric. Each test launches the real Activity with a port
 * written into the settings. The port belongs either to a Peer that plays the quote server on
 * loopback or to a refused port, leaving only local rows. Tests type into the field and use
 * Screen.await to wait for the suggestion list, toasts, dialogs or log lines that result. Peer
 * speaks the app's framing, a 13-byte header with the body length in hex, so tests can read each
 * request and send hand-made answers.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StockSearchTest
{
    private ActivityController<StockSearchActivity> controller;

    private StockSearchActivity activity;

    private StockListAdapter adapter;

    /**
     * Null in tests without a server; close() then skips it.
     */
    private Peer peer;

    // Starts the app with the quote server port in its settings
    private void launch(int port)
    {
        // Committed before the Activity starts, so DataCenter.open connects to this port.
        RuntimeEnvironment.getApplication().getSharedPreferences(DataCenter.SETTINGS, Context.MODE_PRIVATE)
                .edit().putInt(DataCenter.PORT_KEY, port).commit();

        controller = Robolectric.buildActivity(StockSearchActivity.class);
        activity = Screen.show(controller);
        adapter = (StockListAdapter) activity.field.getAdapter();
    }

    // Starts the app with a quote server that the test answers, once connected
    private void launchConnected() throws Exception
    {
        peer = new Peer();
        launch(peer.server.getLocalPort());
        // Fails unless the connection reports CONNECTED within five seconds.
        assertTrue(Screen.await(ConnectionState::isConnected, 5000));
    }

    private void launchWithoutServer() throws IOException
    {
        // Binding port 0 gets a free port. Closing it at once leaves a port where, as a rule,
        // nothing listens, so the app's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        launch(closed.getLocalPort());
    }

    @After
    public void close() throws IOException
    {
        if (controller != null)
        {
            controller.destroy();
        }

        if (peer != null)
        {
            peer.server.close();
        }
    }

    /**
     * The adapter's current codes, in the order the list shows them.
     */
    private List<String> shownCodes()
    {
        List<String> codes = new ArrayList<String>();

        for (int i = 0; i < adapter.getCount(); i++)
        {
            codes.add(adapter.getCodeAt(i));
        }

        return codes;
    }

    private void typeAndExpect(String text, String... codes) throws InterruptedException
    {
        activity.field.setText(text);

        // The await result is ignored; the assertion below fails with both lists in its message.
        Screen.await(() -> shownCodes().equals(Arrays.asList(codes)), 5000);

        assertEquals(Arrays.asList(codes), shownCodes());
    }

    @Test
    public void startOpensStockTableAndConnectsToServer() throws Exception
    {
        launchConnected();

        // accept returns the socket the app already opened, which the server queued before this
        // call.
        assertTrue(peer.server.accept().isConnected());
        // The raw data holds twelve rows, so this also shows that onCreate loaded it on first
        // open.
        assertEquals(12, DataCenter.query("SELECT * FROM hx_stocklist").getCount());
        assertTrue(DataCenter.getConfig().contains(DataCenter.PORT_KEY));
    }

    @Test
    public void localSearchShowsMatchingRows() throws Exception
    {
        launchWithoutServer();

        // Every local code starting with 60, in the order the search returns them.
        typeAndExpect("60", "600000", "600030", "600036", "600519", "601318", "601398");
        assertTrue(activity.field.isPopupShowing());
    }

    @Test
    public void eachKindOfInputTakesItsOwnQuery() throws Exception
    {
        launchWithoutServer();

        // 3 digits: 600 + digits or the digits anywhere, Shanghai first
        assertEquals("600000", codeOfFirstRow(adapter.buildCursor("000")));
        // letters: pinyin prefix; Chinese: name prefix, so not 中国平安
        assertEquals("601318", codeOfFirstRow(adapter.buildCursor("ZGP")));
        assertEquals(1, adapter.buildCursor("平安").getCount());
        assertEquals("000001", codeOfFirstRow(adapter.buildCursor("平安")));

        // grouped by code: digits as a code prefix
        adapter.setGroupByCode(true);
        assertEquals(5, adapter.buildCursor("00").getCount());
    }

    private static String codeOfFirstRow(android.database.Cursor cursor)
    {
        assertTrue(cursor.moveToFirst());

        return cursor.getString(1);
    }

    @Test
    public void serverAnswersTheSearchAndAnEmptyAnswerFallsBackToLocalRows() throws Exception
    {
        launchConnected();

        activity.field.setText("60");
        // The first read accepts the app's socket; index 0 of the body lines is the request id.
        String[] request = peer.read();
        assertEquals(Arrays.asList("8001", "8002", "-1", "match_stock=60", "startlimit=0", "endlimit=20"),
                Arrays.asList(request).subList(1, 7));
        // The leading newline starts a row after the column line that Peer adds, giving five
        // values to match the five column ids.
        peer.answer(request[0], "\n1\t600028\t中国石化\tZGSH\t17");
        // 600028 is not among the local results for 60 above, so seeing it shows the server's row
        // was used.
        assertTrue(Screen.await(() -> shownCodes().equals(Arrays.asList("600028")), 5000));

        activity.field.setText("WLY");
        // An empty rows string gives an answer with no rows, and the local match for WLY is shown
        // instead.
        peer.answer(peer.read()[0], "");
        assertTrue(Screen.await(() -> shownCodes().equals(Arrays.asList("000858")), 5000));
    }

    @Test
    public void silentServerGivesLocalRowsAfterThreeSecondsAndIsNotAskedAgain() throws Exception
    {
        launchConnected();

        activity.field.setText("PF");
        // Taken right after typing, so the check below measures the wait for the fallback.
        long sent = System.currentTimeMillis();
        peer.read();
        assertTrue(Screen.await(() -> shownCodes().equals(Arrays.asList("600000")), 5000));
        // At least three seconds pass before local rows replace a silent server's answer.
        assertTrue(System.currentTimeMillis() - sent >= 3000);

        typeAndExpect("WLY", "000858");
        // A short timeout makes the next read fail quickly when no further request arrives,
        // showing the server is not asked for WLY.
        peer.socket.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, peer::read);
    }

    @Test
    public void rowsShowCodeNamePinyinHighlightedAndATouchHidesTheKeyboard() throws Exception
    {
        launchWithoutServer();
        typeAndExpect("PF", "600000");

        // Builds row 0 directly with a fresh parent to inspect its text views.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        TextView pinyin = row.findViewById(R.id.pinyin_tv);
        assertEquals("600000", ((TextView) row.findViewById(R.id.code_tv)).getText().toString());
        assertEquals("浦发银行", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("PFYH", pinyin.getText().toString());
        Spanned highlighted = (Spanned) pinyin.getText();
        BackgroundColorSpan span = highlighted.getSpans(0, 4, BackgroundColorSpan.class)[0];
        // The highlight covers the two typed letters, PF, of PFYH.
        assertEquals(2, highlighted.getSpanEnd(span) - highlighted.getSpanStart(span));

        Cursor table = DataCenter.query("SELECT * FROM hx_stocklist");
        // An adapter on the whole table with nothing typed; getView moves the shared cursor to row
        // 0, so table.getString(1) reads that row's code.
        View unfiltered = new StockListAdapter(activity, table, false).getView(0, null, new FrameLayout(activity));
        assertEquals(table.getString(1), ((TextView) unfiltered.findViewById(R.id.code_tv)).getText().toString());

        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(activity.field, 0);
        // A down touch on a row is enough to make the adapter call hideSoftKeyboard.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void pickingARowPutsItsCodeIntoTheField() throws Exception
    {
        launchWithoutServer();
        typeAndExpect("平安", "000001");

        // Taps through the popup as a user would, so the field's own item-click handling fills the
        // text.
        Screen.tapSuggestion(activity, 0);

        assertEquals("000001", activity.field.getText().toString());
        StockInfo info = adapter.getStockInfoAt(0);
        assertEquals(Arrays.asList("000001", "平安银行", "PAYH", "33"),
                Arrays.asList(info.code, info.name, info.pinyin, info.market));
    }

    @Test
    public void oneCharacterShowsTheHintOnlyWhileHintsAreOn() throws Exception
    {
        launchWithoutServer();

        activity.field.setText("1");
        // A single character is not searched; it shows the must_enter_key hint as a toast instead.
        assertTrue(Screen.await(() -> ShadowToast.shownToastCount() == 1, 5000));
        assertEquals(activity.getString(R.string.must_enter_key),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        adapter.setShowHint(false);
        // A different character changes the text again, so a toast would appear here if hints were
        // still on.
        activity.field.setText("2");
        // Waits a fixed half second, since the check is that nothing happens.
        Screen.await(() -> false, 500);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void ipforSavesTheAddressAndTheNextSearchGoesThere() throws Exception
    {
        launchWithoutServer();
        // The server starts after launch, so only the address entered below can reach it.
        peer = new Peer();

        activity.field.setText("IPFOR");
        assertTrue(Screen.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup form = dialog.findViewById(R.id.app_setting_id);
        // The first child is the IP field, prefilled from the settings; only the port was written
        // to them, so it shows the default.
        assertEquals(DataCenter.DEFAULT_IP, ((EditText) form.getChildAt(0)).getText().toString());
        ((EditText) form.getChildAt(1)).setText(String.valueOf(peer.server.getLocalPort()));
        // Pressing OK must both save the port and reconnect, as the two checks below show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Screen.await(ConnectionState::isConnected, 5000));
        assertEquals(peer.server.getLocalPort(), DataCenter.getConfig().getInt(DataCenter.PORT_KEY, 0));
        activity.field.setText("PF");
        assertEquals("match_stock=PF", peer.read()[4]);
    }

    @Test
    public void errorCommandShowsTheLastNetworkError() throws Exception
    {
        // Cleared first because errorMessage is static and an earlier test may have set it.
        DataCenter.errorMessage = null;
        launchWithoutServer();
        // Waits for fail to record the refused connection.
        assertTrue(Screen.await(() -> DataCenter.getErrorMessage() != null, 5000));

        activity.field.setText((String) ReflectionHelpers.getField(adapter, "hexinCommand"));

        assertTrue(Screen.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The message is passed so a failure shows the actual text; Exception.toString starts with
        // the class name.
        assertTrue(message, message.startsWith("java.net.ConnectException"));
    }

    @Test
    public void setlogSwitchesDebugOutputOffAndOn() throws Exception
    {
        launchWithoutServer();

        activity.field.setText("setlog");
        // Logger logs one line under its own tag per toggle, so the count shows that each command
        // ran.
        assertTrue(Screen.await(() -> ShadowLog.getLogsForTag("Logger").size() == 1, 5000));
        // Logged while output is off, so it must not appear.
        Logger.debug("test", "hidden");
        activity.field.setText("SETLOG");
        assertTrue(Screen.await(() -> ShadowLog.getLogsForTag("Logger").size() == 2, 5000));
        Logger.debug("test", "shown");

        assertEquals(1, ShadowLog.getLogsForTag("test").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("test").get(0).type);
        assertEquals("shown", ShadowLog.getLogsForTag("test").get(0).msg);
    }

    @Test
    public void headerHoldsMarksAndTheLengthInHex()
    {
        // 10241 is 0x2801, written as eight ASCII hex digits after four 0xFD bytes, with a zero
        // byte as the thirteenth.
        byte[] expected = {(byte) 0xFD, (byte) 0xFD, (byte) 0xFD, (byte) 0xFD,
                '0', '0', '0', '0', '2', '8', '0', '1', 0};

        assertArrayEquals(expected, SocketConnection.buildHeader(10241));
    }

    @Test
    public void answerLongerThanTheBufferIsReadWhole() throws Exception
    {
        launchConnected();

        activity.field.setText("60");
        StringBuilder rows = new StringBuilder();
        // Each 1000-character name is 3000 UTF-8 bytes, so twenty rows make a body of over 60000
        // bytes, read as one frame.
        char[] longName = new char[1000];
        Arrays.fill(longName, '股');
        for (int i = 1; i <= 20; i++)
        {
            rows.append('\n').append(i).append('\t').append(600100 + i).append('\t').append(longName).append("\tX\t17");
        }
        peer.answer(peer.read()[0], rows.toString());

        // All twenty rows appear only if the whole body was read and parsed.
        assertTrue(Screen.await(() -> adapter.getCount() == 20, 5000));
        // The last row's code is 600100 + 20.
        assertEquals("600120", adapter.getCodeAt(19));
    }

    @Test
    public void cancelledRequestGetsNoAnswer() throws Exception
    {
        launchConnected();
        List<StockRequest> answered = new ArrayList<StockRequest>();
        ResponseListener listener = (data, request) -> answered.add(request);

        // Both requests are sent before either answer, and Peer reads them in the order sent.
        StockRequest cancelled = DataCenter.sendRequest(8001, 8002, -1, "a", listener, true, true, false, false);
        StockRequest kept = DataCenter.sendRequest(8001, 8002, -1, "b", listener, true, true, false, false);
        // Cancelled after sending, so the server still answers it, and RequestManager.take must
        // drop that answer.
        RequestManager.cancel(cancelled);
        peer.answer(peer.read()[0], "");
        peer.answer(peer.read()[0], "");

        assertTrue(Screen.await(() -> !answered.isEmpty(), 5000));
        // Only the kept request reached the listener.
        assertEquals(Arrays.asList(kept), answered);
    }

    // A quote server on a loopback port that the test drives
    private static class Peer
    {
        /**
         * Port 0 picks a free port, and binding to loopback keeps the server local.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        Socket socket;

        Peer() throws IOException
        {
            // accept gives up after five seconds, so a test whose app never connects fails instead
            // of hanging.
            server.setSoTimeout(5000);
        }

        // The next request's body lines
        String[] read() throws IOException
        {
            // The app's single socket is accepted on first use and reused for every later request.
            if (socket == null)
            {
                socket = server.accept();
                socket.setSoTimeout(5000);
            }

            // Reads one frame: 13 header bytes, then as many body bytes as the hex length in
            // header bytes 4 to 11.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[13];
            in.readFully(head);
            byte[] body = new byte[Integer.parseInt(new String(head, 4, 8, StandardCharsets.US_ASCII), 16)];
            in.readFully(body);

            return new String(body, StandardCharsets.UTF_8).split("\n");
        }

        void answer(String id, String rows) throws IOException
        {
            // The request id, a fixed five-column id line, then the rows, each of which the caller
            // must start with a newline.
            byte[] body = (id + "\n34065\t4\t55\t34064\t2" + rows).getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // The same header the app sends, so ReceiverThread reads this like any other answer.
            out.write(SocketConnection.buildHeader(body.length));
            out.write(body);
        }
    }
}
