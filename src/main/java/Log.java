/**
 * Console output helpers inherited by screens and tile sets.
 */
public class Log {

        public final static void newLine() {
            System.out.println();
        }

        // Starts a new section of the log.
        public static void init() {
            newLine();
        }

        public static void print(String text) {
            System.out.println(text);

        }

    }
