package errors;

/** Reads the number that a taxi service error reason starts with ("122 Not enough funds" gives 122). */
public class ErrorCodeParser {

    /** The leading number of the text, or -1 when it starts with none. */
    public static int parse(String text) {
        String trimmed = text.trim();
        int end = 0;
        while (end < trimmed.length() && end < 9 && Character.isDigit(trimmed.charAt(end))) end++;
        return end == 0 ? -1 : Integer.parseInt(trimmed.substring(0, end));
    }
}
