/*
 * A socket connection. connect hands the work to a ConnectThread, and send queues byte arrays on
 * sendQueue and wakes a thread waiting on that queue's monitor. startSender and startReceiver run
 * separate threads for sending and receiving. close shuts the streams and socket, stops both
 * threads, moves to state 6 and drops the listener and callback. buildHeader builds a 13-byte
 * frame header that carries a length in hex.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

public class SocketConnection extends BaseConnection
{
	Socket socket;

	OutputStream output;

	InputStream input;

    Queue sendQueue = new LinkedList();

    private ReceiverThread receiver;

    private SenderThread sender;

    byte[] buffer = new byte[10240];
	
    static byte[] headBuffer = new byte[13];
    
	/**
	 * Four 0xFD bytes, eight ASCII '0' bytes, then a closing 0; the hex length is right-aligned to
	 * end at index 11. Example: 255 gives "ff", copied to indices 10 and 11, so bytes 4 to 11 read
	 * "000000ff".
	 */
	static byte[] buildHeader(int length)
	{
		byte[] bt=new byte[13];
		
		for(int i=0;i<4;i++)
			bt[i]=(byte)0xFD;
		for(int i=0;i<8;i++)
			bt[4+i]=(byte)0x30;
		String s=Integer.toHexString(length);
		System.arraycopy(s.getBytes(),0,bt,12-s.length(),s.length());
		bt[bt.length-1]=0x00;
		
		return bt;
	}

    /**
     * Each property is written only when it is missing or differs from "0".
     */
    final void disableDnsCache()
    {
        if (System.getProperty("networkaddress.cache.ttl") == null 
                || !System.getProperty("networkaddress.cache.ttl").equals("0")) 
        {
            System.setProperty("networkaddress.cache.ttl" , "0");
        }

        if (System.getProperty( "networkaddress.cache.negative.ttl") == null 
          || !System.getProperty("networkaddress.cache.negative.ttl").equals("0")) 
        {           
             System.setProperty("networkaddress.cache.negative.ttl" , "0");
        }
    }

	final void startReceiver()
    {
        receiver = new ReceiverThread(this);
        receiver.start();
    }

    final void startSender()
    {
        sender = new SenderThread(this);
        sender.start();
    }
	
	/**
	 * Only the sender is interrupted, and only if it is alive. The receiver is just flagged, which
	 * is why close() closes the socket first: a read blocked on a closed socket fails.
	 */
	private synchronized void stopThreads()
    {

        if (sender != null)
        {
            sender.setStopped(true);

            if (sender.isAlive())
                sender.interrupt();

            sender = null;
        }

        if (receiver != null)
        {
            receiver.setStopped(true);

            receiver = null;
        }
    }

	/**
	 * Output, then input, then the socket. Each finally sets its field to null, so a failed close
	 * still clears it and a second call does nothing. Errors are ignored, except the socket's,
	 * which is printed.
	 */
	private synchronized void closeSocket()
	{
		if (output != null)
			try
			{
				socket.shutdownOutput();
				output.close();

			}
			catch (IOException e)
			{
			}
			finally
			{
				output = null;
			}

		if (input != null)
			try
			{
				socket.shutdownInput();
				// close input stream
				input.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				input = null;
			}

		if (socket != null) try
		{
			socket.close();  
	    } 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			socket = null;
		}
	}
	
	@Override
	public void connect(boolean switchaddress)
    {
        new ConnectThread(this, switchaddress).start();
    }

    /**
     * A null command is ignored.
     */
    @Override
    public void send(byte[] command)
    {
        if (command != null) {
            
            synchronized (sendQueue) {
                
                sendQueue.offer(command);
                
                sendQueue.notify();
            }
        }     
    }
    
    protected int adjustLength(int length)
    {
        int result = length;
        
        if (getConnectionType() == 2) {
            
            result = 4;
        }
        
        return result;
    }
	
	/**
	 * The socket is closed before the threads are stopped. State 6 is set only when it isn't
	 * already, then listener and callback are dropped.
	 */
	@Override
	public synchronized void close()
	{	    
		closeSocket();

		stopThreads();

		if (state != 6)
		{
			setState(6);
		}
		
		listener = null;
		callback = null; 
	}
}
