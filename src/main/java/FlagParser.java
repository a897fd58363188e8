/**
 * Parses the JAD's flag values and fills the "%0s".."%9s" place holders of the strings.
 */
public final class FlagParser {

    /**
     * Case-insensitive: "TRUE" and "True" give true; null or any other text gives false.
     */
    public static boolean parseBoolean(String value) {
        return value != null && value.toLowerCase().equals("true");
    }

    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) != -1) {
            sb.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    /**
     * Placeholders are replaced one index at a time in order, so text inserted by args[0] that
     * itself contains "%1s" is then replaced by args[1].
     */
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "%" + i + "s", args[i]);
        }
        return text;
    }
}
