package com.dalbelix.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StringUtils
{
    /**
     * Determines if a string is empty. A null string is also considered empty.
     * @param str the string
     * @return true if the string is null or empty, false otherwise
     */
    public static boolean isEmpty(final String str)
    {
        return null == str || str.isEmpty();
    }

    /**
     * Tests whether a string is a wildcard pattern. A string is a wildcard
     * pattern if it contains <code>*</code> and/or <code>?</code>.
     * @param str the string to be tested
     * @return <code>true</code> if <code>str</code> is a wildcard pattern,
     * <code>false</code> otherwise
     */
    public static boolean isWildcard(String str)
    {
        return str.indexOf('*') != -1 || str.indexOf('?') != -1;
    }

    /**
     * Matches a string against a wildcard pattern.
     * @param str the string to be matched
     * @param pattern the wildcard pattern
     * @return <code>true</code> if <code>str</code> matches
     * <code>pattern</code>, <code>false</code> otherwise
     */
    public static boolean matches(String str, String pattern)
    {
        // Only ? and * are translated, to "." and to a reluctant ".*?". Other regex characters
        // keep their meaning, and String.matches needs the whole string to match. Example: "a*b"
        // becomes "a.*?b".
        return str.matches(pattern.replace("?", ".").replace("*", ".*?"));
    }


    /**
     * Trims leading and trailing quotes from a string.
     * @param str
     * @return
     */
    public static String trimQuotes(final String str)
    {
        if (isEmpty(str))
        {
            return str;
        }

        // After trimming, at most one quote is removed from each end, each end on its own: "
        // \"ab\" " gives ab, and "\"ab" gives ab.
        String ret = str.trim();
        if (ret.startsWith("\""))
        {
            ret = ret.substring(1);
        }
        if (ret.endsWith("\""))
        {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * Concatenates a collection of strings using a separator.
     * @param col the collection of strings
     * @param separator the separator
     * @return the resulting string
     */
    public static String concat(
        final Collection<String> col,
        final String separator)
    {
        // An empty collection gives "".
        final StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String s : col)
        {
            if (!first)
            {
                sb.append(separator);
            }
            first = false;

            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Counts the number of occurrences <code>c</code> in <code>str</code>.
     * @param str the string
     * @param c the character to count
     * @return the number of characters
     */
    public static int count(final String str, final char c)
    {
        int count = 0;

        for (int i = 0; i < str.length(); i++)
        {
            if (c == str.charAt(i))
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Parses the lines of a string, separated by newline '\n'
     * @param string the string to parse
     * @return the lines in the string
     */
    public static String[] parseLines(final String string)
    {
        // A text ending in '\n' yields an empty last element: "a\nb\n" gives {"a", "b", ""}.
        return split(string, '\n');
    }

    /**
     * Reads characters from reader until terminator or end of stream is
     * reached.
     * @param reader
     * @param terminator
     * @return string up to terminator, or null if end of reader reached
     * without finding the terminator string
     */
    public static String upTo(StringReader reader, String terminator)
    {
        // The terminator is consumed but not returned. On a mismatch the partly matched prefix
        // goes back into the result, and matching restarts with the next character. Reaching the
        // end returns null and drops what was read.
        int matched = 0;
        final StringBuilder builder = new StringBuilder();
        for (;;)
        {
            final int ch = readChar(reader);
            if (-1 == ch)
            {
                return null;
            }
            else if (ch == terminator.charAt(matched))
            {
                matched++;
                if (matched >= terminator.length())
                {
                    break;
                }
            }
            else
            {
                if (matched > 0)
                {
                    builder.append(terminator.substring(0, matched));
                }
                builder.append((char)ch);
                matched = 0;
            }
        }
        return builder.toString();
    }

    /**
     * Reads the next character from the input string reader.
     * @param reader a string reader
     * @return the integer corresponding to the character read, or -1 if no
     *         character is read.
     */
    public static int readChar(StringReader reader)
    {
        try
        {
            // StringReader.read only throws once the reader is closed, and that case is reported
            // as end of input.
            return reader.read();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Return the reminder of <code>reader</code>.
     * @param reader a string reader
     * @return the content of the input reader, or the empty string if the end
     *         of the reader is reached.
     */
    public static String remainder(StringReader reader)
    {
        final StringBuilder builder = new StringBuilder();
        int ch;
        while (-1 != (ch = readChar(reader)))
        {
            builder.append((char)ch);
        }
        return builder.toString();
    }

    /**
     * Returns the token before the next whitespace or before any character of delim. Whitespace
     * after the token is skipped. A delimiter is consumed and flagged in foundDelim[0], which must
     * have length at least one. End of input returns null even when characters were read.
     */
    public static String upToWhitespaceOrDelim(
        StringReader reader,
        final String delim,
        final boolean[] foundDelim)
    {
        foundDelim[0] = false;
        final StringBuilder builder = new StringBuilder();
        for (;;)
        {
            final int ch = readChar(reader);
            if (-1 == ch)
            {
                return null;
            }
            else if (Character.isWhitespace(ch))
            {
                skipWhitespace(reader);
                break;
            }
            else if (null != delim && -1 != delim.indexOf(ch))
            {
                foundDelim[0] = true;
                break;
            }
            builder.append((char)ch);
        }
        return builder.toString();
    }

    /**
     * Works like upToWhitespaceOrDelim without delimiters, and end of input returns null.
     */
    public static String upToWhitespace(StringReader reader)
    {
        final StringBuilder builder = new StringBuilder();
        for (;;)
        {
            final int ch = readChar(reader);
            if (-1 == ch)
            {
                return null;
            }
            else if (Character.isWhitespace(ch))
            {
                skipWhitespace(reader);
                break;
            }
            builder.append((char)ch);
        }
        return builder.toString();
    }

    public static void skipWhitespace(StringReader reader)
    {
        for (;;)
        {
            final int ch = readChar(reader);
            if (-1 == ch)
            {
                break;
            }
            else if (Character.isWhitespace(ch))
            {
                continue;
            }
            else
            {
                try
                {
                    // StringReader accepts a negative skip, so this steps back one and the first
                    // non-whitespace character is read next.
                    reader.skip(-1);
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Splits a string based on a character <code>seperator</code>.
     *
     * <p>Examples:</p>
     *
     * <ul>
     *   <li><tt>split("/abc/def", '/')</tt> returns new String[] { "", "abc",
     *   "def" }</li>
     *   <li><tt>split("abc/def", '/')</tt> returns new String[] { "abc", "def"
     *   }</li>
     *   <li><tt>split("/abc/def/", '/')</tt> returns new String[] { "", "abc",
     *   "def", "" }</li>
     *   <li><tt>split("", '/')</tt> returns new String[] { }</li>
     *   <li><tt>split("/", '/')</tt> returns new String[] { "", "" }</li>
     *   <li><tt>split("///", '/')</tt> returns new String[] { "", "", "", ""
     *   }</li>
     * </ul>
     *
     * @param str a string
     * @param separator the separator character
     * @return an array of the substrings of <code>str</code>
     */
    public static String[] split(final String str, final char separator)
    {
        final ArrayList<String> ret = new ArrayList<String>();
        split(str, separator, ret);

        final String[] strret = new String[ret.size()];
        for (int i = 0; i < ret.size(); i++)
        {
            strret[i] = ret.get(i);
        }
        return strret;
    }

    /**
     * Splits a string based on a character <code>seperator</code>.
     * @param str a string
     * @param separator the separator chard
     * @param ret the <code>Collection</code> in which to put the substrings
     */
    public static void split(
        final String str,
        final char separator,
        final Collection<String> ret)
    {
        // The collection is cleared first, so afterwards it holds only this call's pieces.
        ret.clear();

        int index = 0, prev;
        while (index < str.length())
        {
            prev = index;
            index = str.indexOf(separator, index);
            if (index == -1)
            {
                ret.add(str.substring(prev));
                break;
            }

            if (index == prev)
            {
                ret.add("");
            }
            else
            {
                ret.add(str.substring(prev, index));
            }

            index++;

            if (index < str.length())
                continue;

            // the separator was the last character
            if (index == str.length())
            {
                ret.add("");
            }

            break;
        }
    }

    /**
     * Seperates the string into the list of arguments taking into account
     * quoting and escaping.
     * @param str the string to be tokenized
     * @return the list of arguments
     */
    public static List<String> splitAtWhitespace(final String str)
    {
        // Quotes are removed and whitespace inside them is kept. A backslash escapes the listed
        // characters inside or outside quotes, and any other escape throws. Example: echo "a b" c\
        // d gives [echo, a b, c d]. Leading whitespace gives an empty first argument.
        final List<String> ret = new ArrayList<String>();
        boolean escaped = false;
        boolean skipWS = false;
        char inQuote = '\0';
        StringBuilder curarg = new StringBuilder();

        for (int i = 0; i < str.length(); i++)
        {
            final char c = str.charAt(i);
            if (escaped)
            {
                switch (c)
                {
                case '"':
                    curarg.append('"');
                    break;
                case '\'':
                    curarg.append('\'');
                    break;
                case '\\':
                    curarg.append('\\');
                    break;
                case 'n':
                    curarg.append('\n');
                    break;
                case 'r':
                    curarg.append('\r');
                    break;
                case 't':
                    curarg.append('\t');
                    break;
                case ' ':
                    curarg.append(' ');
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Illegal escape sequence \\" + c);
                }
                escaped = false;
            }
            else if (c == '\\')
            {
                escaped = true;
            }
            else if (c == '\'' || c == '\"')
            {
                // Either quote character closes an open quote, so 'a" is a complete quoted a.
                if (inQuote == '\0')
                {
                    inQuote = c;
                }
                else
                {
                    inQuote = '\0';
                }
            }
            else
            {
                if (inQuote != '\0')
                {
                    curarg.append(c);
                }
                else
                {
                    // A run of whitespace splits only once, because skipWS consumes the rest of
                    // the run.
                    if (Character.isWhitespace(c))
                    {
                        ret.add(curarg.toString());
                        curarg = new StringBuilder();
                        skipWS = true;
                    }
                    else
                    {
                        curarg.append(c);
                    }
                }
            }

            if (skipWS)
            {
                // stop on the last whitespace; the loop increment moves past it
                while (i + 1 < str.length() && Character.isWhitespace(str.charAt(i + 1)))
                {
                    i++;
                }
                skipWS = false;
            }
        }

        final String arg = curarg.toString();
        // An empty trailing argument is dropped, so a final "" adds nothing.
        if (!arg.isEmpty())
        {
            ret.add(arg);
        }

        return ret;
    }

    public static String replaceAll(String str, String in, String out)
    {
        // indexOf finds an empty string at every position, so without this check the loop below
        // would never advance.
        if (in.length() == 0)
        {
            return str;
        }

        int idx;
        int prevend = 0;
        final StringBuilder sb = new StringBuilder();
        // Replaces literally, left to right, without rescanning inserted text: replaceAll("aaa",
        // "aa", "b") gives "ba".
        while (-1 != (idx = str.indexOf(in, prevend)))
        {
            sb.append(str.substring(prevend, idx));
            sb.append(out);

            prevend = idx + in.length();
        }
        sb.append(str.substring(prevend));
        return sb.toString();
    }

    /**
     * Returns the distinct names between open and close: "$(a)/$(b)/$(a)" gives {a, b}. Every open
     * needs a later close, otherwise substring gets -1 and throws.
     */
    public static Set<String> findAllVars(
        String str,
        String open,
        String close)
    {
        final Set<String> ret = new HashSet<String>();
        int idx;
        int prevend = 0;
        while (prevend < str.length())
        {
            idx = str.indexOf(open, prevend);
            if (idx != -1)
            {
                final int closeidx = str.indexOf(close, idx + open.length());
                ret.add(str.substring(idx+open.length(), closeidx));
                prevend = closeidx + 1;
            }
            else
            {
                prevend = str.length();
            }
        }
        return ret;
    }

}
