package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-alone Server shutdown support. A thread running this class
 * will listen on an admin TCP port and wait for a "magic" input string
 * to come across.  If such a string is found, this class will call the
 * shutdown() method on the main server execution thread.
 * 
 */
class ServerShutdown extends Thread
{
    private static final String PASSPHRASE = "shutdown_sap_sqla_odata";

    private static final int RETRY_COUNT = 5;

    private ServerSocket socket;

    private ServerLauncher launcher;

    public ServerShutdown(final int adminPort, final ServerLauncher l)
        throws IOException
    {
        launcher = l;

        setDaemon(true);
        setName("Shutdown Listener");

        int retry = 0;
        while (retry < RETRY_COUNT)
        {
            boolean sleep = false;
            try
            {
                socket = new ServerSocket();
                // Lets the port be rebound while an earlier connection on it is still in
                // TIME_WAIT, on systems that allow it.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress
                        .getByName("127.0.0.1"), adminPort), 1);
                break;
                // continue with initialization
            } catch (IOException ex)
            {
                // Some systems allow a socket to be re-bound imediately after
                // having been closed, some do not. Retry after 1 second to
                // increase resilience
                retry++;
                if (retry < RETRY_COUNT)
                {
                    sleep = true;
                    try
                    {
                        sleep(1000);
                    } catch (InterruptedException ie)
                    {
                        // ignore
                    }
                } else
                {
                    throw ex;
                }
            } finally
            {
                // sleep is set only on a failed attempt that will be retried, and retry reaches
                // RETRY_COUNT only on the last failed one, so a successfully bound socket is never
                // closed here even though this block runs after break.
                if ((sleep || retry == RETRY_COUNT) && socket != null)
                {
                    try
                    {
                        socket.close();
                    } catch (IOException ig)
                    {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Loop until shutdown token is received via the 'admin port'
     */
    @Override
    public void run()
    {
        // The buffer holds exactly the passphrase, which is ASCII, so its character count equals
        // its UTF-8 byte count. Only one read is made, so a passphrase split across several TCP
        // segments is rejected as a mismatch.
        final byte[] received = new byte[PASSPHRASE.length()];
        Socket s = null;
        boolean shutdown = false;
        while (!shutdown)
        {
            shutdown = false;
            try
            {
                // block for connection
                s = socket.accept();

                // wait for client to pass a "magic" passphrase
                InputStream is = s.getInputStream();
                if (is.read(received) >= received.length
                        && PASSPHRASE.equals(new String(received, "UTF-8")))
                {
                    shutdown = true;
                    ProducerLogger.getMain().info(10024);
                } else
                {
                    ProducerLogger.getMain().warning(20002);
                }

            } catch (IOException ex)
            {
                // a listening socket closed by stopListening ends the thread
                if (socket.isClosed())
                {
                    return;
                }
                ProducerLogger.getMain().error(30123);

                // failure is non-fatal, retry in 2 seconds
                try
                {
                    Thread.sleep(2000);
                } catch (Exception ignore)
                {
                }

                // The finally block still runs on continue and closes the failed client
                // connection.
                continue;
            } finally
            {
                // on shutdown the client connection stays open until the
                // launcher has been shut down
                if (!shutdown && s != null)
                {
                    try
                    {
                        s.close();
                    } catch (Exception e)
                    {
                        // ignore
                    }
                    s = null;
                }
            }
        }

        try
        {
            launcher.shutdown();
        } finally
        {
            // The waiting client's connection is closed only after launcher.shutdown() returns or
            // throws.
            if (s != null)
            {
                try
                {
                    s.close();
                } catch (Exception e)
                {
                    // ignore
                }
                s = null;
            }
            if (socket != null)
            {
                try
                {
                    socket.close();
                } catch (Exception e)
                {
                    // ignore
                }
                socket = null;
            }
        }
    }

    /**
     * Closing the listening socket makes a pending accept() fail with an IOException, which ends
     * the listener thread. A close failure is rethrown unchecked.
     */
    public void stopListening()
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
