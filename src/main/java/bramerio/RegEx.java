package bramerio;

/**
 * This is a collection of commonly used (and hard to repeat :) ) regular expressions
 */
public class RegEx {
    /**
     * Matches 0, 7 or -42; rejects leading zeros and -0.
     */
    public static final String number = "(0|-?[1-9][0-9]*)";
    public static final String id = "[a-zA-Z][a-zA-Z_0-9]*";
    public static final String InputId = "I" + "[a-zA-Z_0-9]*";
    public static final String OutputId = "O" + "[a-zA-Z_0-9]*";
}
