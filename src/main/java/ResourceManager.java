public final class ResourceManager {
    public static int languageIndex;
    public static int[][] menuData;
    public static boolean[] messageEnabled;
    public static int unlockedCount;

    public static void init() {
    }

    public static void setLanguage(int lang) {
    }

    public static int stringCount() {
        return 0;
    }

    public static String getIndexedString(int lang) {
        return null;
    }

    public static boolean isTextEnabled() {
        return false;
    }

    public static String getMenuText(int id) {
        return null;
    }
}
