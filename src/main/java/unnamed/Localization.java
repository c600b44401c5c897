/*
 * Loads a properties-style message table from a classpath resource chosen by locale, and returns
 * messages by id with their {n} groups expanded. selectLocale turns a numeric choice into a
 * language code, or falls back to the microedition.locale system property, and hands it to
 * loadLocale. loadLocale opens the most specific resource it finds and feeds it to loadProperties.
 * loadProperties reads lines through readLine, joins continued lines using isLineContinued, and
 * decodes keys and values with unescape into the shared static table. translate reads that table,
 * loading the device locale itself on first use, and expands groups through formatArgument.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Localization
{
    /**
     * Shared table for the whole class. It stays null until loadLocale finds a resource, and a new
     * table replaces it on each such load.
     */
    private static Hashtable messages;
    /**
     * Last locale of two or more characters given to loadLocale, with '-' turned into '_'. It is
     * set before any lookup, so it holds the request even when only the base file loads.
     */
    public static String currentLocale = null;

    /**
     * Choices 0 to 3 map to fixed language codes. Any other value uses the device locale, which
     * may be null and then goes straight to the base file.
     */
    public static boolean selectLocale(int lang)
    {
        switch (lang)
        {
            case 0:
                return loadLocale("ru");

            case 1:
                return loadLocale("en");

            case 2:
                return loadLocale("zh");

            case 3:
                return loadLocale("uk");
        }

        return loadLocale(System.getProperty("microedition.locale"));
    }

    public static boolean loadLocale(String locale)
    {
        InputStream inner = null;
        Class c = Localization.class;

        try
        {
            // A null or one-character locale skips the localized lookups and leaves currentLocale
            // unchanged.
            if ((locale != null) && (locale.length() > 1))
            {
                String nameBase, nameExt;
                int fileNameDelim =
                    "/Languages/messages.properties".lastIndexOf('.');
                nameBase =
                    "/Languages/messages.properties".substring(0, fileNameDelim);
                nameExt =
                    "/Languages/messages.properties".substring(fileNameDelim);
                // Example: "en-US" becomes "en_US", so /Languages/messages_en_US.properties is
                // tried first, and /Languages/messages_en.properties, built from the first two
                // characters, second.
                currentLocale = locale.replace('-', '_');
                
                inner = c.getResourceAsStream(nameBase + '_' + currentLocale +
                        nameExt);
                if (inner == null)
                {
                    inner = c.getResourceAsStream(nameBase + '_' +
                                  currentLocale.substring(0, 2) + nameExt);
                }
            }
            // The unsuffixed file is the last resort; if it is absent too, false is returned and
            // the previous table stays in place.
            if (inner == null)
            {
                inner = c.getResourceAsStream
                        ("/Languages/messages.properties");
            }
            if (inner == null)
            {
                formatArgument("Error when initializing localization support, reason: {0}",
                               new Object[] {"No messages found"});
                return false;
            }

            // The old table is dropped before parsing, so a read error part way leaves only the
            // entries read so far, and false is returned.
            messages = new Hashtable();
            loadProperties(inner);
        }
        catch (Exception e)
        {
            formatArgument("Error when initializing localization support, reason: {0}",
                           new Object[] {e.getMessage()});
            return false;
        }
        finally
        {
            // Runs on every path, early returns included; errors from close are ignored.
            try
            {
                if (inner != null)
                {
                    inner.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return true;
    }

    /**
     * Copies the text for msgId with each top-level {...} group replaced by what formatArgument
     * returns for its contents. With no table yet it first loads the device locale; a failed load
     * or an unknown id both give "Not translated".
     */
    public static final String translate(String msgId)
    {
        Object args[] = null;

        if (messages == null && !loadLocale(System.getProperty("microedition.locale")))
        {
            return "Not translated";
        }

        // count is the brace depth, argStart the position of the open group's brace, and
        // sourceStart where the next literal run begins.
        int argStart = -1, i = 0;
        int count = 0;
        int sourceStart = 0;
        StringBuffer result = new StringBuffer();
        String msg = (String)messages.get(msgId);
        if (msg == null) return "Not translated";

        for (count = 0; i < msg.length(); ++i)
        {
            if (msg.charAt(i) == '{')
            {
                ++count;
                // Only an outermost brace ends a literal run; nested braces stay part of the
                // argument text.
                if (count == 1)
                {
                    argStart = i;
                    result.append(msg.substring(sourceStart, i));
                    sourceStart = i;
                }
            }

            if (msg.charAt(i) == '}')
            {
                // Example: for "Hi {0}!", "Hi " was appended at the opening brace,
                // formatArgument("0", args) is appended here, and "!" is appended from sourceStart
                // after the loop.
                if (count == 1)
                {
                    result.append(formatArgument(msg.substring(argStart + 1, i),
                                                 args));
                    argStart = -1;
                    sourceStart = i + 1;
                }

                --count;
            }
        }

        // A group that is never closed is still formatted, from everything after its brace.
        if (count > 0)
        {
            result.append(formatArgument(msg.substring(argStart + 1), args));
        }
        else
        {
            result.append(msg.substring(sourceStart));
        }

        return result.toString();
    }

    /**
     * Adds each key/value pair in the stream to messages, and a repeated key keeps its last value.
     * The reader uses the platform default encoding, so characters outside that encoding must be
     * written as escapes that unescape decodes.
     */
    private static synchronized void loadProperties(InputStream is) throws
        java.io.IOException
    {
        InputStreamReader stream = new InputStreamReader(is);
        String line = "";
        int len = 0;

        while ( (line = readLine(stream)) != null)
        {
            if (line.length() > 0)
            {
                int i = 0;
                len = line.length();

                for (; i < len; i++)
                {
                    //skip left Whitespaces
                    if ("\u0020\t\r\n\f".indexOf(line.charAt(i)) == -1)
                    {
                        break;
                    }
                }

                if (i == len)
                {
                    continue;    //the current line is a WhiteSpace line
                }

                char ch = line.charAt(i);
                if (ch == '#' || ch == '!')
                {
                    continue;    //the current line is a comment line
                }

                //support multi line properties
                while (isLineContinued(line))
                {
                    //support multi lines
                    //when current line ends with \
                    String nextLine = readLine(stream);

                    // At end of stream the continuation joins an empty string, which ends the
                    // loop.
                    if (nextLine == null)
                    {
                        nextLine = "";
                    }
                    // Drops the marking backslash and appends the next line without its leading
                    // blanks: "msg=one \" followed by "   two" gives "msg=one two".
                    String loppedLine = line.substring(0, len - 1);

                    int start = 0;

                    for (; start < nextLine.length(); ++start)
                    {
                        if ( ("\u0020\t\r\n\f").indexOf(nextLine.charAt(start))
                            == -1)
                        {
                            break;
                        }
                    }

                    nextLine = nextLine.substring(start, nextLine.length());

                    line = new String(loppedLine + nextLine);
                    len = line.length();
                }

                //Find end of key
                int keyLen = 0, valueStart = 0;

                // The key ends at the first '=', ':' or blank, and a backslash skips the character
                // after it. So in "a\=b=c" the raw key is "a\=b", which unescape turns into "a=b".
                for (keyLen = i; keyLen < len; keyLen++)
                {
                    char ch1 = line.charAt(keyLen);

                    if (ch1 == '\\')
                    {
                        keyLen++;
                    }
                    else if ("\u003d\u003a\u0020\t\r\n\f".indexOf(ch1) != -1)
                    {
                        break;
                    }
                }

                // Skips blanks, at most one '=' or ':', then blanks again, so "k = v", "k:v" and
                // "k v" all give key "k" and value "v".
                valueStart = keyLen;

                //skip the WhiteSpaces between key and value
                while (valueStart < len)
                {
                    if ("\u0020\t\r\n\f".indexOf(line.charAt(valueStart)) == -1)
                    {
                        break;
                    }
                    valueStart++;
                }

                //omitting the delimeter
                if (valueStart < len && "\u003d\u003a".indexOf(line.charAt(
                    valueStart)) !=
                    -1)
                {
                    valueStart++;
                }

                //skip from WhiteSpaces after the delimeter to the start of the value
                while (valueStart < len &&
                       "\u0020\t\r\n\f".indexOf(line.charAt(valueStart)) != -1)
                {
                    ++valueStart;
                }

                String key = line.substring(i, keyLen);
                // A key that runs to the end of the line gets an empty value.
                String value = (keyLen < len) ?
                    line.substring(valueStart, len) : ""; //empty string

                key = unescape(key);
                value = unescape(value);

                messages.put(key, value);
            }
        }
    }

    /**
     * Returns the characters before the next '\r' or '\n'. A CR-LF pair yields an extra empty
     * line, which loadProperties skips; null comes only at end of stream with nothing read.
     */
    private static String readLine(InputStreamReader buf) throws
        java.io.IOException
    {
        StringBuffer sb = new StringBuffer("");
        int ch = 0;
        while ( (ch = buf.read()) != -1)
        {
            if ( (char) ch == '\r' || (char) ch == '\n')
            {
                return sb.toString();
            }
            sb.append( (char) ch);
        }
        if (sb.length() > 0)
        {
            return sb.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * An odd number of trailing backslashes means the last one is unescaped: one backslash
     * continues the line, two do not.
     */
    private static boolean isLineContinued(String line)
    {
        int slashCount = 0;
        int index = line.length() - 1;

        while (index >= 0 && line.charAt(index--) == '\\')
        {
            slashCount++;
        }

        if (slashCount % 2 == 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Decodes properties escapes. A backslash, 'u' and four hex digits give that UTF-16 unit; \t
     * \r \n \f give control characters; any other escaped character, such as a colon or a
     * backslash, stands for itself.
     */
    private static String unescape(String raw)
    {
        int i = 0;
        int len = raw.length();
        StringBuffer ba = new StringBuffer(len);

        while (i < len)
        {
            char aChar = raw.charAt(i++);

            if (aChar == '\\')
            {
                aChar = raw.charAt(i++);

                if (aChar == 'u')
                {
                    // Read the xxxx
                    int value = 0;
                    // Takes one hex digit per pass: for "00e9" the value goes 0, 0, 14, then
                    // 14*16+9 = 233.
                    for (int j = 0; j < 4; j++)
                    {
                        aChar = raw.charAt(i++);
                        switch (aChar)
                        {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                // One bad digit replaces the whole key or value with "Not
                                // translated".
                                return "Not translated";
                        }
                    }
                    ba.append( (char) value);
                    continue;
                }
                else if (aChar == 't')
                {
                    aChar = '\t';
                }
                else if (aChar == 'r')
                {
                    aChar = '\r';
                }
                else if (aChar == 'n')
                {
                    aChar = '\n';
                }
                else if (aChar == 'f')
                {
                    aChar = '\f';
                }
                ba.append(aChar);
                continue;
            }
            ba.append(aChar);
        }
        return ba.toString();
    }

    /**
     * Treats the text between braces as a zero-based index into args. Null args, an index outside
     * the array, a null element, or non-numeric text such as "name" all give "Not translated".
     */
    private static String formatArgument(String indexString, Object args[])
    {
        try
        {
            int i = Integer.parseInt(indexString);

            if ( (args == null) || (i < 0) || (i >= args.length) ||
                (args[i] == null))
            {
                return "Not translated";
            }

            return args[i].toString();
        }
        catch (NumberFormatException nfe)
        {
            return "Not translated";
        }
    }
}
