/*
 * Loads, copies and layers java.util.Properties, and expands $(name) references inside values.
 * References resolve against other properties first and environment variables second, and
 * expansion repeats until nothing is left to substitute.
 */
package com.dalbelix.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropUtils
{
    /**
     * Properties.load(InputStream) reads the file as ISO-8859-1; the stream is closed even when
     * loading fails.
     */
    public static Properties fromFile(String path)
    throws FileNotFoundException, IOException
    {
        final Properties ret = new Properties();
        final FileInputStream istream = new FileInputStream(path);
        try
        {
            ret.load(istream);
        }
        finally
        {
            istream.close();
        }
        return ret;
    }

    /**
     * Rewrites values in place. A reference is substituted only once the property it names has no
     * pending references, so chains resolve over several passes. Example: a=x, b=$(a)/y, c=$(b)/z:
     * pass one sets b to x/y while c waits because b is still pending; pass two sets c to x/y/z. A
     * cycle such as a=$(b), b=$(a) produces a pass with no substitution and ends in the
     * RuntimeException.
     */
    public static void resolvePropertyReferences(Properties props)
    {
        final Map<String, Set<String>> vars =
            new HashMap<String, Set<String>>();

        final Enumeration iter = props.propertyNames();
        while (iter.hasMoreElements())
        {
            final String prop = (String) iter.nextElement();
            final String val = props.getProperty(prop);

            final Set<String> varlist = findAllVars(val);
            if (!varlist.isEmpty())
            {
                vars.put(prop, varlist);
            }
        }

        // apply recursive rule to expand the variable references.
        boolean sat = !vars.isEmpty();
        while (sat == true)
        {
            sat = false;
            final Set<String> remset = new HashSet<String>();

            for (Map.Entry<String, Set<String>> entry : vars.entrySet())
            {
                final String propToRemove = entry.getKey();
                final Set<String> set = new HashSet<String>();
                for (String var : entry.getValue())
                {
                    if (vars.containsKey(var))
                    {
                        // The named property still has unresolved references, so it is left for a
                        // later pass.
                        continue;
                    }

                    sat = true;
                    set.add(var);
                    // perform substitution of var with val in
                    // props for propToRemove

                    final String val =
                        StringUtils.replaceAll(
                            props.getProperty(propToRemove),
                            "$(" + var + ")",
                            getPropValue(props, var));
                    props.setProperty(propToRemove, val);
                }

                entry.getValue().removeAll(set);
                if (entry.getValue().isEmpty())
                    remset.add(entry.getKey());
            }

            // Removal waits until the pass ends, so a property resolved in this pass unblocks
            // others only in the next one.
            for (String rem : remset)
            {
                vars.remove(rem);
            }
        }

        if (!vars.isEmpty())
        {
            throw new RuntimeException(
                "Recursive variables references in properties file");
        }
    }

    public static Set<String> findAllVars(String str)
    {
        return StringUtils.findAllVars(str, "$(", ")");
    }

    /**
     * Keys and values are stored through toString(); entries held only in the source's defaults
     * are not in entrySet and are not copied.
     */
    public static Properties copy(Properties props)
    {
        if (null == props)
            return null;

        final Properties ret = new Properties();

        final Iterator<Map.Entry<Object,Object>> iter =
            props.entrySet().iterator();
        while (iter.hasNext())
        {
            final Map.Entry<Object,Object> e = iter.next();

            ret.setProperty(e.getKey().toString(), e.getValue().toString());
        }

        return ret;
    }

    /**
     * Returns a new object in which overlay's entries replace base's; neither input is modified. A
     * null base gives copy(overlay), which is null when overlay is null too.
     */
    public static Properties overlay(Properties base, Properties overlay)
    {
        if (null == base)
        {
            return copy(overlay);
        }
        else
        {
            final Properties ret = copy(base);
            if (null != overlay)
            {
                final Iterator<Map.Entry<Object,Object>> iter =
                    overlay.entrySet().iterator();
                while (iter.hasNext())
                {
                    final Map.Entry<Object,Object> e = iter.next();

                    ret.setProperty(
                        e.getKey().toString(),
                        e.getValue().toString());
                }
            }
            return ret;
        }
    }

    /**
     * Looks the variable up in the properties, falling back to the
     * environment.
     */
    private static String getPropValue(Properties props, String var)
    {
        String ret = props.getProperty(var);
        if (null == ret)
        {
            ret = System.getenv(var);
        }
        return ret;
    }
}
