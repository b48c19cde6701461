/*
 * Holds the server's name and version, and prints them as one line to standard output.
 */
package com.melrarix.eprServer;

/**
 * Name and version of the server
 * 
 */
public class eprServerVersion {

    static final String EPR_SERVER_NAME = "eprServer";
    static final String EPR_SERVER_VERSION = "1.0";

    public static void printCopyright() {
	System.out.println(EPR_SERVER_NAME + " version " + EPR_SERVER_VERSION);
    }
}
