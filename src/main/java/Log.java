/**
 * Console output helpers inherited by screens and tile sets.
 */
public class Log {

        public final static void newLine() {
            System.out.println();
        }

        public static void log(String text) {
            System.out.println(text);

        }

    }
