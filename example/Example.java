import com.ellefen.util.UtilException;
import com.ellefen.util.UtilTransliterator;

/**
 * Encodes a text to a code page through UtilTransliterator, prints the bytes in hex,
 * then decodes them back and prints the text.
 *
 * java -cp 001_util/target/classes:003_util/target/classes:stubs/target/classes example/Example.java Cp037 "Hello"
 */
public class Example {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java Example.java <code page> <text>");
            System.exit(2);
        }
        try {
            UtilTransliterator transliterator = UtilTransliterator.GetNewTransliterator(args[0]);
            byte[] bytes = transliterator.encode(args[1]);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02X ", b & 0xff));
            }
            System.out.println(hex.toString().trim());
            System.out.println(transliterator.decode(bytes, 0, bytes.length));
        } catch (UtilException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
