package com.melrarix.eprServer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;

/**
 * Static helpers for logging, byte packing, hex dumps and byte/string conversion shared by the
 * server classes.
 */
public class eprUtils
{
    private static final boolean    SYSTEM_DEBUG = false;
    private static long lastTimeStamp = 0L;

    public static int debugFlag = 0;

    private static boolean mLoggerInitialized = false;

    // Logger named after this class
    private final static Logger logger = Logger.getLogger(eprUtils.class.getName());

    private static FileHandler logFileHandler = null;

    //////////////////////
    // Set the root Logger level
    // If the name specified is an empty string (""), we get the
    // root logger, so the level applies to all of its handlers.
    //////////////////////
    private static void setLogLevel()
    {
        Logger globalLogger = Logger.getLogger("");

        // Maps debugFlag to a level: 0 or below gives INFO, 1 gives FINE, 2 and above gives ALL.
        if (debugFlag <= 0)
        {
            globalLogger.setLevel(Level.INFO);
        }
        else if (debugFlag == 1)
        {
            globalLogger.setLevel(Level.FINE);
        }
        else
        {
            globalLogger.setLevel(Level.ALL);    // List all messages
        }
    }

    /**
     * Attaches .epr.log in the working directory to the root logger once. The file is truncated on
     * each start because append is false. If the handler cannot be created, the flag stays false,
     * so the next call tries again.
     */
    private static void initLogger()
    {
        if (mLoggerInitialized) return;

        try
        {
            logFileHandler = new FileHandler(".epr.log", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        Logger globalLogger = Logger.getLogger("");

        // Set the handler so that the outputted logs are formatted in a 
        // simple and concise report style. 
        logFileHandler.setFormatter(new SimpleFormatter());

        globalLogger.addHandler(logFileHandler);

        setLogLevel();
        mLoggerInitialized = true;
    }

    /**
     * Also changes the root level at once, whether or not the log file is attached yet.
     */
    public static void setDebugFlag(int value)
    {
        debugFlag = value;
        setLogLevel();
    }

    /**
     * Logs at SEVERE only; execution continues after this returns.
     */
    public static void abort(String message)
    {
        initLogger();
        logger.log(Level.SEVERE, message);
    }

    public static boolean cAssert(boolean expression, String message)
    {
        if (expression == false)
        {
            abort(message);
        }

        // Returns true exactly when the assertion failed.
        return !expression;
    }

    public static void log(String message)
    {
        initLogger();
        logger.log(Level.INFO, message);
    }

    public static void debug(int level, String message)
    {
        // A message passes when debugFlag is at least level.
        if (debugFlag >= level)   log(message);
    }


    /**
     * Example: 0x1234 gives 0x12.
     */
    public static byte msb(short s)   // Return the most significant byte
    {
        return (byte) (( s & 0xFF00) >> 8);
    }

    public static byte lsb(short s)   // Return the least significant byte
    {
        return (byte) (s & 0xFF);
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending. pack16(0x12, (byte)0x80) is
     * 0x1280, where an unmasked -128 would set all upper bits.
     */
    public static short pack16(byte xmsb, byte xlsb)   // Pack 2 bytes into a short
    {
        int x = ((xmsb&0xFF) << 8) | (xlsb&0xFF);
        return (short) (x & 0xFFFF);
    }

    /**
     * Example: 0x12345678 gives 0x1234. The shift may fill the upper bits with ones, but the short
     * cast drops them.
     */
    public static short msb16(int s)   // Return the most significant short
    {
        return (short) (( s & 0xFFFF0000) >> 16);
    }

    public static short lsb16(int s)   // Return the least significant short
    {
        return (short) (s & 0xFFFF);
    }

    /**
     * Example: pack32(0x1234, (short)0xABCD) is 0x1234ABCD. The 0xFFFF mask keeps a negative low
     * half from overwriting the high half.
     */
    public static int pack32(short xmsb, short xlsb)   // Pack 2 short into an int
    {
        return ((xmsb&0xFFFF) << 16) | (xlsb&0xFFFF);
    }


    /**
     * Two lowercase hex digits per byte with no separator: {0x0A, (byte)0xFF} gives "0aff".
     * Formatter treats a negative Byte as unsigned, so no sign appears.
     */
    public static String dumpBytes(byte[] buf)
    {
        int i;
        int len = buf.length;
        StringBuilder sb = new StringBuilder();

        for (i=0; i<len; i++)
        {            
            sb.append(String.format("%02x", buf[i]));
        }

        return sb.toString();
    }

    public static void dumpBytes(byte[] buffer, int length)
    {
        String str = "";
        int i;

        for (i = 0; i < length; i++)
        {
            if (i > 0 && ((i & 15) == 0))
            {
                eprUtils.log("\n");
            }

            str = str + String.format("%02x ", buffer[i]);
        }

        eprUtils.log(str+ "\n");
    }

    /**
     * Anything outside letters, digits and printable ASCII 32..126 shows as '.', with a line break
     * every 64 chars.
     */
    public static void dumpChars(byte[] buffer, int length)
    {
        String str = "";

        for (int i = 0; i < length; i++)
        {
            // The signed byte cast turns bytes 0x80..0xFF into chars 0xFF80..0xFFFF, not
            // 0x80..0xFF.
            char ch = (char) buffer[i];

            if (i > 0 && ((i & 63) == 0))
            {
                str = str+ "\n";
            }

            if (! (Character.isLetterOrDigit(ch) || (ch >= 32 && ch <= 126)) )
            {
                str = str + ".";
            }
            else
            {
                str = str + String.format("%c", ch);
            }
        }

        eprUtils.log(str+ "\n");
    }


    //=====================================
    // isHexDigit:  Ensure that the char is a legal hex digit
    //=====================================
    public static boolean isHexDigit(char ch)
    {
        if (ch >= '0' && ch <= '9' ||
        ch >= 'a' && ch <= 'f' ||
        ch >= 'A' && ch <= 'F')
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    //=====================================
    // normEsc:  Normalize escape characters.  Converts \NN into a char stream
    //=====================================
    public static String normEsc(String s)
    {
        // Example: "A\41B" becomes "AAB". A backslash not followed by two hex digits is copied
        // through unchanged.
        int len = s.length();
        int index = 0;
        StringBuilder out = new StringBuilder();

        while(index < len)
        {
            // Find escape sequence
            int esc = s.indexOf('\\', index);
            if (esc < 0)
            {
                // None found, append remaing string
                out.append(s.substring(index, len));
                index = len;
                continue;
            }
            else if (esc >= (len-2) || !isHexDigit(s.charAt(esc+1)) || !isHexDigit(s.charAt(esc+2)))
            {
                // Invalid escape -- keep it as is and move past it
                out.append(s.substring(index, esc+1));
                index = esc+1;
                continue;
            }

            // Found escape -- convert value to char
            int val = Integer.parseInt("0"+s.substring(esc+1, esc+3), 16);
            // Text before the escape goes out first, then the decoded char; the backslash and the
            // two chars after it are consumed.
            out.append(s.substring(index, esc));
            out.append(Character.toString((char) val));
            index = esc+3;
        }

        // Replaced escape sequences
        return out.toString();
    }

    //=====================================
    // toByteArr:  Convert a string into a byte array
    //=====================================
    public static byte[] toByteArr(String s)
    {
        // First expand escape sequences
        s = normEsc(s);

        // Keeps only the low byte of each UTF-16 code unit, so chars 0x00..0xFF map one to one to
        // bytes, the inverse of toString(byte[]).
        byte[] wide = s.getBytes(Charset.forName("UTF-16BE"));
        byte[] out  = new byte[wide.length/2];

        for (int i=0; i<out.length; i++)
        {
            out[i] = wide[i*2+1];
        }

        return out;
    }



    //=====================================
    // toString:  Convert a byte array into an internal string
    //=====================================
    public static String toString(byte[] inStr)
    {
        // Each byte becomes the char with the same unsigned value, e.g. (byte)0xE9 gives U+00E9,
        // because the high byte of every UTF-16BE unit is 0.
        int     len = inStr.length;
        byte[]  expandArr = new byte[len * 2];

        // Convert to 2-byte UTF-16 sequence -- (essentially \x00 + '\xNN')
        for (int i=0; i<len; i++)
        {
            expandArr[2*i  ] = 0;
            expandArr[2*i+1] = inStr[i];
        }

        // Return the resulting "wide" string
        try
        {
            return new String(expandArr, "UTF-16BE");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java runtime must support UTF-16BE, so this branch is not expected to run.
            eprUtils.log("Raw action aborted. Unsupported encoding....");
            return "";
        }
    }


    //=====================================
    // byteToUint:  Converts the byte to an unsigned integer
    //=====================================
    public static int byteToUint(byte x)
    {
        // Example: (byte)0xFF, that is -1, gives 255.
        return (x >= 0? x : x + 256);
    }


    //============================================================
    // baseType:  Converts JSONObject data types into base types
    //============================================================
    public static Object baseType(Object val)
    {
        // Long values outside the int range wrap below, keeping only the low 32 bits.
        if (val instanceof Float)
        {
            return ((Float) val).doubleValue();    // Convert float to double
        }

        if (val instanceof Long)
        {
            return ((Long) val).intValue();        // Convert long to integer
        }

        if (val instanceof Byte)
        {
            return (((Byte) val).intValue() & 0xFF);   // Convert byte (unsigned) to integer
        }

        if (val instanceof Character)
        {
            // Only the low 8 bits of a char survive, so chars above 0xFF lose their high byte.
            return (((Character) val).charValue() & 0xFF);   // Convert byte (unsigned) to integer
        }

        return val;             // No conversion required
    }


    /**
     * Returns key names in the order the JSONObject iterator gives them; an empty object gives
     * null, not an empty array.
     */
    public static String[] getNames(JSONObject jo)
    {
        int length = jo.length();
        if (length == 0)
        {
            return null;
        }
        Iterator<String> iterator = jo.keys();
        String[] names = new String[length];
        int i = 0;
        while (iterator.hasNext())
        {
            names[i] = iterator.next();
            i += 1;
        }
        return names;
    }


    /**
     * Returns names of public fields only, inherited ones included; null for a null object or a
     * class with no public fields.
     */
    public static String[] getNames(Object object)
    {
        if (object == null)
        {
            return null;
        }
        Class klass = object.getClass();
        Field[] fields = klass.getFields();
        int length = fields.length;
        if (length == 0)
        {
            return null;
        }
        String[] names = new String[length];
        for (int i = 0; i < length; i += 1)
        {
            names[i] = fields[i].getName();
        }
        return names;
    }

}
