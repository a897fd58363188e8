/*
 * Loads jar resources as byte arrays, keeps preloaded ones in a cache, and parses a language's
 * string table into an id-to-text map. setLocale reads its table through loadRaw; loadIndex reads
 * a count and that many resource ids, which loadAll can then preload into the cache while
 * advancing loadProgress once per item. getString returns null until setLocale has matched a
 * language code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Resource, string and language manager. A resource id names the file
 * /res/&lt;id in decimal&gt; of the jar; a language's strings are one such file
 * of "id=text" lines, where "\n" stands for a line break.
 */
public final class Strings {
    public static final int[] languageItems = {570359808};
    public static final String[] languageNames = {"English"};
    public static final String[] languageCodes = {"en"};
    public static int languageIndex = -1;

    /** Header, payload pairs of the multi-part resources: none ship. */
    public static final int[] resourceParts = {};

    public static boolean loading;
    public static boolean suspended;
    public static boolean testLocalisation;
    public static int loadProgress;

    private static Hashtable cache = new Hashtable();
    private static Hashtable strings = new Hashtable();

    /**
     * Resets the selected language and drops every cached resource; the string map filled by an
     * earlier setLocale is kept.
     */
    public static void init() {
        languageIndex = -1;
        cache = new Hashtable();
    }

    public static void setLocale(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
                languageIndex = i;
                strings = new Hashtable();
                String table;
                try {
                    table = new String(loadRaw(languageItems[i]), "UTF-8");
                } catch (IOException e) {
                    return;
                }
                int start = 0;
                while (start < table.length()) {
                    int end = table.indexOf('\n', start);
                    if (end == -1) {
                        end = table.length();
                    }
                    // Lines with no '=' before their end are skipped; the text before '=' must
                    // parse as an int, otherwise parseInt throws NumberFormatException.
                    int split = table.indexOf('=', start);
                    if (split != -1 && split < end) {
                        // Example: the file line "5=Hi\nthere", written with a backslash and an n,
                        // is stored under key 5 with a real line break between the two words.
                        strings.put(new Integer(Integer.parseInt(table.substring(start, split))), FlagParser.replace(table.substring(split + 1, end), "\\n", "\n"));
                    }
                    start = end + 1;
                }
            }
        }
    }

    public static String getString(int id) {
        return (String) strings.get(new Integer(id));
    }

    public static int[] loadIndex(int id) {
        try {
            DataInputStream in = openStream(id);
            // Layout: an unsigned 16-bit count, then that many big-endian 32-bit ids; an
            // IOException while reading yields an empty array.
            int[] ids = new int[in.readUnsignedShort()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readInt();
            }
            return ids;
        } catch (IOException e) {
            return new int[0];
        }
    }

    public static void loadAll(int[] ids) {
        loadProgress = 0;
        for (int i = 0; i < ids.length; i++) {
            // Each id is read once through loadRaw and kept, so later loadRaw calls for it return
            // the cached array without reading the jar again.
            cache.put(new Integer(ids[i]), loadRaw(ids[i]));
            loadProgress++;
        }
    }

    public static void freeResource(int id) {
        cache.remove(new Integer(id));
    }

    public static byte[] loadRaw(int id) {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data != null) {
            return data;
        }
        InputStream in = Strings.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at end of stream; a zero return also ends the copy.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadRaw(id)));
    }
}
