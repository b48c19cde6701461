/*
 * Runs a line-based TCP server on port 1222: main wires the bindings-file callback and BLE actions
 * into WeaverSdk, then accepts connections forever, each served by its own thread. A thread reads
 * lines until "Bye." or end of stream, skips lines not starting with "{", and writes back
 * scanNetwork.handleCommand's answer for each JSON line. restTestCallbacks serves device bindings
 * from .bind files under ./bindings with comments stripped. The SDK fields are set before the
 * first accept so handlers already see them.
 */
package com.melrarix.eprServer;

import com.melrarix.frankie.bindingRepo;
import com.melrarix.frankie.iotService;
import com.melrarix.sdk.WeaverSdk;
import com.melrarix.weaverlinuxsdk.BleActions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class eprSocketServer extends Thread {
    protected Socket clientSocket;
    static class restTestCallbacks implements iotService.fetchBindings {
	private final static String BINDINGS_PATH = "./bindings/";
	public restTestCallbacks() {
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so a device like "../x" lands outside and is
	 * refused; requiring the separator after base also rejects sibling directories that merely
	 * share the prefix.
	 */
	private static boolean isInsideBindingsDir(String fileName) {
	    try {
		String base = new File(BINDINGS_PATH).getCanonicalPath();
		String path = new File(fileName).getCanonicalPath();
		return path.startsWith(base + File.separator);
	    } catch (IOException e) {
		return false;
	    }
	}

	public String onFetchBindings(String device) {
	    // Device "lamp" maps to ./bindings/lamp.bind.
	    String fileName = BINDINGS_PATH + device + ".bind";
	    String line;
	    StringBuilder sb = new StringBuilder();
	    BufferedReader br;

	    if (!isInsideBindingsDir(fileName)) {
		eprUtils.log("Invalid bindings file for device: " + device);
		return "";
	    }

	    try {
		br = new BufferedReader(new FileReader(fileName));
		eprUtils.log("Reading bindings for device: " + device + " from file " + fileName);
		try {
		    line = br.readLine();
		    while (line != null) {
			// Each line is stripped by bindingRepo.removeComments and rejoined with the platform
			// line separator.
			sb.append(bindingRepo.removeComments(line));
			sb.append(System.lineSeparator());
			line = br.readLine();
		    }
		    br.close();
		    return sb.toString();
		} catch (IOException e) {
		    eprUtils.log(e.toString());
		    try {
			br.close();
		    } catch (IOException e2) {
		    }
		}
	    } catch (FileNotFoundException e) {
		eprUtils.log(e.toString());
		return "";
	    }
	    // Rejected names, missing files and read errors all yield an empty string.
	    return "";
	}
    }

    /**
     * Starts empty and is passed along with every command.
     */
    protected String mAuthToken = "";
    public static int EPR_SERVER_DEFAULT_PORT = 1222;
    static restTestCallbacks mCallback = new restTestCallbacks();
    
    public static void main(String[] args) throws IOException 
    {
	ServerSocket serverSocket = null;
	
	/*
	 * Read bindings from local files.
	 */
	WeaverSdk.mSdkFetchBindings = mCallback;
	WeaverSdk.mBleActionCallbacks = new BleActions();
	
	eprServerVersion.printCopyright();
	
	try {
	    serverSocket = new ServerSocket(EPR_SERVER_DEFAULT_PORT);
	    eprUtils.log("Connection Socket Created");
	    try {
		// Only an accept failure leaves this loop, via eprUtils.abort.
		while (true)
		{
		    eprUtils.log ("Waiting for Connection");
		    // The constructor starts the thread itself, so the object is not kept.
		    new eprSocketServer (serverSocket.accept());
		}
	    } 
	    catch (IOException e)
	    {
		eprUtils.abort("Accept failed.");
	    }
	} catch (IOException e) {
	    eprUtils.abort("Could not listen on port: " + EPR_SERVER_DEFAULT_PORT);
	} finally {
	    try {
		if (serverSocket != null)
		    serverSocket.close();
	    } catch (IOException e) {
		eprUtils.abort("Could not close port: " + EPR_SERVER_DEFAULT_PORT);
	    }
	}
    }

	private eprSocketServer (Socket clientSoc)
	{
	    clientSocket = clientSoc;
	    start();
	}
	
    public void run() 
    {
	    eprUtils.log ("New Communication Thread Started");

	    try { 
	        // Autoflush sends each println reply at once.
	        PrintWriter out =
	            new PrintWriter(clientSocket.getOutputStream(), true);                  
	        BufferedReader in = new BufferedReader(
	            new InputStreamReader(clientSocket.getInputStream()));
	 
	        String inputLine;
	        // readLine returns null when the client closes, ending the session.
	        while ((inputLine = in.readLine()) != null)
	        {
		    eprUtils.log("Raw (" + inputLine.length() + "chars): " + inputLine);
	            if (inputLine.equals("Bye."))
	                break;
	            /*
	             * Only lines starting with a JSON object are handled.
	             */
	            if (!inputLine.startsWith("{"))
	        	continue;
	            
	            // One reply line per accepted request line.
	            out.println(scanNetwork.handleCommand(inputLine, mAuthToken));
	        }
	        
	        out.close();
	        in.close();
	        clientSocket.close();
	    } 
	    catch (IOException e) 
	    {
	        eprUtils.abort("Problem with Communication Server");
	        try {
	            clientSocket.close();
	        } catch (IOException e2) {
	        }
	    }
    }
}
