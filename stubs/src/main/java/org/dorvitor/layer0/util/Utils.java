/* Stand-in for the kernel's general utilities (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{
    /** Class, message and stack trace (with causes) as text. */
    public static String throwableToString(Throwable aThrowable)
    {
        StringWriter sw = new StringWriter();
        aThrowable.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /** A period such as "2 days 3 hours 4 minutes 5 seconds", leading zero units left out; aMillis adds milliseconds. */
    public static String formatPeriod(long aPeriod, boolean aMillis)
    {
        long[] sizes = { 86400000L, 3600000L, 60000L, 1000L, 1L };
        String[] names = { "day", "hour", "minute", "second", "millisecond" };
        int units = aMillis ? 5 : 4;
        long rest = Math.max(0, aPeriod);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units; i++)
        {
            long n = rest / sizes[i];
            rest -= n * sizes[i];
            if (n > 0 || sb.length() > 0 || i == units - 1)
            {
                sb.append(sb.length() > 0 ? " " : "").append(n).append(' ').append(names[i]).append(n == 1 ? "" : "s");
            }
        }
        return sb.toString();
    }
}
