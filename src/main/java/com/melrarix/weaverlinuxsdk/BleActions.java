/*
 * Runs BLE operations through the gatttool and hcitool command-line programs as child processes,
 * and turns their text output into byte arrays or string lists for the eprNetBle callback
 * interface. Every gatttool call goes through execCommand, which polls the child for an exit code
 * and returns its output lines only on success. getServices and getChars pack chosen fields of
 * each output line as ASCII bytes, and getValue parses hex pairs. setValue first reads a
 * characteristic to learn its handle, then writes to that handle, while discovery runs a scan for
 * a fixed time before interrupting it.
 */
package com.melrarix.weaverlinuxsdk;

import com.melrarix.eprServer.eprNetBle;
import com.melrarix.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class BleActions implements eprNetBle.eprBleActionCallbacks {
    private static final int BLE_OP_DEFAULT_RETRIES = 2;

    /**
     * Splits args on whitespace, so an argument holding a space cannot be passed through this
     * form; it then delegates to the array form.
     */
    private List<String> execCommand(String args, int timeout) {
        StringTokenizer st = new StringTokenizer(args);
        String[] cmd = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmd[i] = st.nextToken();
        return execCommand(cmd, timeout);
    }

    private List<String> execCommand(String[] cmd, int timeout) {
        Process p;
        eprUtils.debug(2, "Executing: " + String.join(" ", cmd));
        List<String> comOutput = new ArrayList<String>();

        // With 2 retries and a timeout of 500 ms, the child gets at most about 1000 ms to finish
        // before it is destroyed.
        int timeoutRetries = BLE_OP_DEFAULT_RETRIES;
        try {
            Runtime r = Runtime.getRuntime();
            p = r.exec(cmd);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            int returnCode = 0;

            /* Wait for process to finish and check return code, wait at least */
            /* timeout before trying again */
            while (timeoutRetries > 0) {
                eprUtils.debug(2, "EXEC: Waiting for process to complete.... ("
                        + timeoutRetries + "*" + timeout + ")");

                try {
                    // The sleep comes before each check, so even a process that exits at once
                    // costs one full timeout.
                    Thread.sleep(timeout);
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and the catch below counts that as a spent retry.
                    returnCode = p.exitValue();
                    /* Process completed! */
                    break;
                } catch (IllegalThreadStateException e) {
                    timeoutRetries--;
                    eprUtils.debug(2, "EXEC: Waiting...");
                    continue;
                } catch (InterruptedException e) {
                    timeoutRetries--;
                    continue;
                }
            }

            /* Destroy process if too many timeouts */
            if (timeoutRetries == 0) {
                eprUtils.debug(2, "EXEC: Timeout! Aborting process...");
                p.destroy();
                returnCode = 1;
            }

            eprUtils.debug(2, "Return Code: " + Integer.toString(returnCode));
            // ready() only reports data already buffered, so the loop stops at the first moment
            // nothing is waiting rather than at end of stream.
            while (br.ready()) {
                String str = br.readLine();
                if (returnCode == 0)
                    comOutput.add(str);
                eprUtils.debug(2, str);
            }

        } catch (IOException e) {
            eprUtils.log("BLE " + e.toString());
        }
        return comOutput;
    }

    @Override
    public byte[] getServices(String bleMac, int timeout) {

        List<String> output;
        output = execCommand(new String[] {"gatttool", "-b", bleMac,
                "-t", "random", "--primary"}, timeout);
        byte[] buf = new byte[1024];
        int index = 0;
        for (String line : output) {
            String[] frags = line.split(" ");
            // Only lines with at least 11 space-separated fields count, and field 10 is copied
            // character by character; entries are joined with no separator and capped at 1024
            // bytes in total.
            if (frags.length > 10) {
                String entry = frags[10];
                for (int i = 0; i < entry.length() && index < 1024; i++)
                    buf[index++] = (byte) entry.charAt(i);
            }
        }
        return Arrays.copyOf(buf, index);
    }

    @Override
    public byte[] getChars(String bleMac, String serviceId, int timeout) {

        List<String> output;
        output = execCommand(new String[] {"gatttool", "-b", bleMac,
                "-t", "random", "--characteristics"}, timeout);
        byte[] buf = new byte[1024];
        int index = 0;
        // A hex parse failure stops the scan, and whatever was packed before it is still returned.
        try {
            /* Go through list of handles returned for each characteristic */
            int handleLow = Integer.parseInt(serviceId.substring(0, 4), 16);
            int handleHigh = Integer.parseInt(serviceId.substring(4, 8), 16);

            for (String line : output) {
                String[] frags = line.split(" ");
                /* There are 15 fragments in a Handle GATT tool output line */
                if (frags.length > 14) {
                    // Skips the first two characters of field 2 and reads the next four as the hex
                    // handle that is tested against the range.
                    int handle = Integer.parseInt(frags[2].substring(2, 6), 16);
                    /* Only care for entries of characteristics of this service */
                    if (handle >= handleLow && handle <= handleHigh) {
                        // Each packed entry is two characters from field 6, four from field 11,
                        // then all of field 14.
                        String entry = frags[6].substring(2, 4) + /* props */
                                frags[11].substring(2, 6) + /* valueHandle */
                                frags[14]; /* value */
                            for (int i = 0; i < entry.length() && index < 1024; i++)
                                buf[index++] = (byte) entry.charAt(i);
                    }
                }
            }
        } catch (NumberFormatException e) {

        }
        return Arrays.copyOf(buf, index);
    }

    @Override
    public byte[] getValue(String bleMac, String charId, int timeout) {

        // charId.substring(4) drops the first four characters, and the rest is passed as the hex
        // UUID.
        List<String> output;
        /* uuid 16 bit +0 */
        output = execCommand(new String[] {"gatttool", "-b", bleMac, "-t", "random",
                "--char-read", "--uuid=0x" + charId.substring(4)}, timeout);
        Iterator<String> itr = output.iterator();
        if (itr.hasNext()) {
            String line = itr.next();
            // Only the first output line is used; from character 24 on it is read as hex pairs,
            // each followed by one separator, so "0a 1b " (length 6) yields the two bytes 0x0a and
            // 0x1b.
            String s = line.substring(24);
            int len = s.length();
            byte[] data = new byte[len / 3];
            for (int i = 0; i < len; i += 3) {
                data[i / 3] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }
        // Reached when the read failed or timed out, because execCommand then returns an empty
        // list.
        return null;
    }

    @Override
    public void setValue(String bleMac, String charId, byte[] data, int timeout) {

        List<String> output;
        String handleId = null;
        final char[] hexArray = "0123456789abcdef".toCharArray();
        int len = data.length * 2;
        char[] hexChars = new char[len];

        output = execCommand(new String[] {"gatttool", "-b", bleMac, "-t", "random",
                "--char-read", "--uuid=0x" + charId.substring(4)}, timeout);
        // The handle comes from field 1 of the last output line of the read.
        for (String line : output) {
            String[] frags = line.split(" ");
            handleId = frags[1];
        }
        if (handleId != null) {
            // Each byte becomes two lowercase hex digits; 0x1F becomes "1f".
            for ( int j = 0; j < len / 2; j++ ) {
                int v = data[j] & 0xFF;
                hexChars[j*2] = hexArray[v >>> 4];
                hexChars[j*2 + 1] = hexArray[v & 0x0F];
            }
            String valueStr = new String(hexChars);

            output = execCommand(new String[] {"gatttool", "-b", bleMac, "-t", "random",
                    "--char-write", "--handle=" + handleId, "--value=" + valueStr}, timeout);
            try { Thread.sleep(100); } catch(Exception e) {}
        }
    }

    @Override
    public List<String> bleDiscover(int timeout) {
        Process p;
        int returnCode;
        List<String> comOutput = new ArrayList<String>();
        try {

            // The scan runs for timeout milliseconds and is then stopped by sending SIGINT through
            // pkill to any process named hcitool.
            p = Runtime.getRuntime().exec("hcitool lescan &");
            Thread.sleep(timeout);
            Process p2 = Runtime.getRuntime().exec("pkill --signal SIGINT hcitool");
            p2.waitFor();
            // Output is only collected if the scan exits with code 0 after the signal.
            returnCode = p.waitFor();
            eprUtils.debug(2, "return code=" + returnCode);

            if(returnCode == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = reader.readLine();
                while (line != null) {
                    eprUtils.debug(2, line);
                    comOutput.add(line);
                    line = reader.readLine();
                }
            }
        } catch (IOException e1) {
            eprUtils.log(e1.toString());

        } catch (InterruptedException e2) {
            eprUtils.log(e2.toString());
        }
        return comOutput;
    }
}
