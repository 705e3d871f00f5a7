import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Texts of the game. "languages.txt" lists the languages, one name per line in its own
 * spelling; language i has its strings in "lang<i>.txt", line N holding string id N. In a
 * string, a backslash followed by n stands for a line break. "messages.txt" holds the in-game
 * message scripts, line i for message index i: numbers split by spaces, text ids at the odd
 * positions.
 */
public final class ResourceManager {
    public static int languageIndex = -1;
    public static int[][] messageScripts;
    public static boolean[] messageEnabled;
    public static int unlockedCount;
    private static String[] languageNames;
    private static String[] texts;

    /** Reads the language list and the message scripts; no language is loaded yet. */
    public static void init() {
        languageIndex = -1;
        texts = null;
        languageNames = readLines("languages.txt");
        String[] scripts = readLines("messages.txt");
        messageScripts = new int[scripts.length][];
        for (int i = 0; i < scripts.length; i++) {
            messageScripts[i] = readNumbers(scripts[i]);
        }
        messageEnabled = new boolean[messageScripts.length];
        for (int i = 0; i < messageEnabled.length; i++) {
            messageEnabled[i] = true;
        }
    }

    public static void setLanguage(int lang) {
        System.out.println("ResourceManager.setLanguage(" + lang + ")");
        // The index is set only after the lines are read. A failed read leaves only the lines read
        // before the failure.
        texts = readLines("lang" + lang + ".txt");
        languageIndex = lang;
    }

    public static int languageCount() {
        return languageNames.length;
    }

    public static String getLanguageName(int lang) {
        return languageNames[lang];
    }

    public static boolean isLanguageLoaded() {
        return texts != null;
    }

    /**
     * Id N is line N of the language file; empty lines are kept as "", so ids stay aligned.
     */
    public static String getMenuText(int id) {
        return texts[id];
    }

    /** Reads a UTF-8 text resource into its lines, with each backslash-n made a line break. */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        DataInputStream in = ResourceStore.openResource(name);
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        } catch (Exception ex) {
            Main.alert("ResourceManager.readLines(" + name + "): " + ex, ex);
        }
        // Runs after a failure too.
        ResourceStore.closeResource(in);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits on spaces, so runs of spaces, leading spaces and trailing spaces make no empty
     * numbers. "3 12 4" gives {3, 12, 4}; an empty line gives {}. A token that is not a number
     * throws NumberFormatException.
     */
    private static int[] readNumbers(String line) {
        Vector numbers = new Vector();
        int start = -1;
        // i reaches line.length() so the last number is closed as well.
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ';
            if (!space && start < 0) {
                start = i;
            } else if (space && start >= 0) {
                numbers.addElement(line.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) numbers.elementAt(i));
        }
        return result;
    }
}
