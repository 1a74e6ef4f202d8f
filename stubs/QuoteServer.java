// Stand-in for the quote server, which is outside code. It answers the app's framed match_stock= requests
// from the stock list in stocks.tsv (code, name, pinyin, market) in the app's own encoding (see DataCenter).
// Run: java stubs/QuoteServer.java PORT stubs/stocks.tsv
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteServer
{
    public static void main(String[] args) throws IOException
    {
        List<String> stocks = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());

        System.out.println("quote server stand-in on port " + server.getLocalPort());

        while (true)
        {
            Socket socket = server.accept();

            new Thread(() -> serve(socket, stocks)).start();
        }
    }

    static void serve(Socket socket, List<String> stocks)
    {
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[13];

            while (true)
            {
                // header: 4 bytes 0xFD, the body's length in 8 hex digits, one 0 byte
                in.readFully(head);
                byte[] body = new byte[Integer.parseInt(new String(head, 4, 8, StandardCharsets.US_ASCII), 16)];
                in.readFully(body);

                String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
                Map<String, String> fields = new HashMap<>();
                for (String line : lines)
                {
                    int equals = line.indexOf('=');
                    if (equals > 0)
                    {
                        fields.put(line.substring(0, equals), line.substring(equals + 1));
                    }
                }
                String text = fields.getOrDefault("match_stock", "").toUpperCase();
                int start = Integer.parseInt(fields.getOrDefault("startlimit", "0"));
                int end = Integer.parseInt(fields.getOrDefault("endlimit", "20"));

                StringBuilder answer = new StringBuilder(lines[0]).append("\n34065\t4\t55\t34064\t2");
                int found = 0;
                for (String stock : stocks)
                {
                    String[] values = stock.split("\t");
                    if (values[0].contains(text) || values[1].toUpperCase().startsWith(text)
                            || values[2].toUpperCase().startsWith(text))
                    {
                        if (found >= start && found < end)
                        {
                            answer.append('\n').append(found + 1).append('\t').append(stock);
                        }
                        found++;
                    }
                }

                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                out.write(new byte[] {(byte) 0xFD, (byte) 0xFD, (byte) 0xFD, (byte) 0xFD});
                out.write(String.format("%08x", bytes.length).getBytes(StandardCharsets.US_ASCII));
                out.write(0);
                out.write(bytes);
                out.flush();
            }
        }
        catch (IOException e)
        {
            System.out.println("connection ended: " + e);
        }
    }
}
