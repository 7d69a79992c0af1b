import java.util.Vector;

public final class StringUtil {
    static byte[] gameFlags = new byte[300];
    /** Features that scripts unlock: 6 take-off ('9'), 9 recall ('7'), 21 the paid flight. */
    static byte[] unlocked = new byte[32];

    /** Splits on every separator; a trailing empty piece (text ending in the separator) is dropped. */
    static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0, end;
        // Adjacent separators still give empty pieces; only a trailing one is dropped, e.g.
        // "a\n\nb\n" gives a, "", b.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        // Empty text gives an empty array, not one empty piece.
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * No range check here; an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    static byte readFlag(short index, byte[] bools) {
        return bools[index];
    }

    static boolean readBool(short index, byte[] bools) {
        return readFlag(index, bools) != 0;
    }

    /** The pools share one index space per actor value; an int reads the int pool alone. */
    static int readInt(short index, byte[] bools, short[] ints) {
        return ints[index];
    }

    static short[] readArray(short index, short[][] arrays) {
        return arrays[index];
    }
}
