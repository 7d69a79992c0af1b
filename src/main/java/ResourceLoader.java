import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads text resources from the jar, and holds the value pools of the current map that
 * SpriteActor.loadStats reads through StringUtil.
 */
public final class ResourceLoader {
    static boolean inputEnabled = true;
    static byte[] boolBit;
    static short[] intBits;
    static short[][] arrayBits;

    /** The whole UTF-8 resource as a String, or null when it is missing. */
    static String load(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Stops at end of stream (-1); read returns 0 only for an empty buffer, so 0 never
            // appears here.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
