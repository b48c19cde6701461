package com.melrarix.eprServer;

import com.melrarix.sdk.WeaverSdk;
import com.melrarix.weaverlinuxsdk.BleActions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.Selector;
import java.util.Collection;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

// =======================================
// Java WebSocket server app
// Listens on EPR_SERVER_DEFAULT_PORT for connections.
// Each received message is passed to
//  scanNetwork.handleCommand and the
//  resulting reply string is sent back.
// =======================================

public class eprWebSockServer extends WebSocketServer
{
    /**
     * Public and non-final, so the port can be reassigned before main builds the server.
     */
    public static int EPR_SERVER_DEFAULT_PORT = 1222;
    /**
     * Passed unchanged to handleCommand with every message; empty unless set after construction.
     */
    public String mAuthToken = "";

    //=============================================
    // eprWebSockServer - Constructor
    //=============================================
    public eprWebSockServer( int port ) throws UnknownHostException
    {
        super( new InetSocketAddress( port ) );
    }

    //=============================================
    // eprWebSockServer - Constructor
    //=============================================
    public eprWebSockServer( InetSocketAddress address )
    {
        super( address );
    }

    //=============================================
    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake )
    {
        eprUtils.log(conn.getRemoteSocketAddress().getAddress().getHostAddress()+" connected!");
    }


    //=============================================
    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote )
    {
        eprUtils.log( conn + " closed!" );
    }


    //=============================================
    // onMessage:  Entry point for executing a 
    //      network command
    //=============================================
    @Override
    public void onMessage( WebSocket conn, String message )
    {
        // Handle the command, returning a string result
        eprUtils.log("Raw "+ message.length() +"chars): "+ message);
        // The reply goes back only to the connection the command came from; sendToAll reaches
        // every client.
        String reply = scanNetwork.handleCommand(message, mAuthToken);

        // Send message
        conn.send(reply);
    }


    //=============================================
    // main: starts the server, then waits for an
    //  exit or restart request
    //=============================================
    public static void main( String[] args ) throws InterruptedException , IOException
    {
        WeaverSdk.mSdkFetchBindings = eprSocketServer.mCallback;
        WeaverSdk.mBleActionCallbacks = new BleActions();
        eprServerVersion.printCopyright();

        eprWebSockServer s = new eprWebSockServer( EPR_SERVER_DEFAULT_PORT );
        s.start();
        eprUtils.log("WebSocketServer started on port: " + s.getPort() );


        // Read commands from the console
        BufferedReader sysin = new BufferedReader( new InputStreamReader( System.in ) );


        // Loop until exit is received
        String in;
        // Console commands: "exit" stops the server and leaves main, "restart" stops it and starts
        // a new instance on the same port (an instance starts only once), and any other line is
        // ignored. At the end of the console input main leaves and the server keeps running.
        do
        {
            in = sysin.readLine();

            if (in == null)
                return;
            if (in.equals("exit"))
            {
                s.stop();
                return;
            }
            if (in.equals("restart"))
            {
                s.stop();
                s = new eprWebSockServer( EPR_SERVER_DEFAULT_PORT );
                s.start();
            }
        } while (true);
    }
    
    //=============================================
    // stop: Java-WebSocket 1.3.0 closes the listening
    //  channel after its selector thread has ended; a
    //  channel still registered with a selector keeps
    //  its socket until that selector closes, so the
    //  selector is closed to free the port.
    //=============================================
    @Override
    public void stop() throws IOException, InterruptedException
    {
        super.stop();
        try
        {
            Field field = WebSocketServer.class.getDeclaredField( "selector" );
            field.setAccessible( true );
            Selector selector = (Selector) field.get( this );
            if (selector != null)
                selector.close();
        }
        catch (ReflectiveOperationException e)
        {
            eprUtils.log(e.toString());
        }
    }

    @Override
    public void onError( WebSocket conn, Exception ex )
    {
        ex.printStackTrace();
    }

    // Send text to all connected clients
    public void sendToAll( String text )
    {
        Collection<WebSocket> con = connections();
        
        synchronized ( con )
        {
            for( WebSocket c : con )
            {
                c.send( text );
            }
        }
    }
}
