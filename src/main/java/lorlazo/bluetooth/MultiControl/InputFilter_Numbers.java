package lorlazo.bluetooth.MultiControl;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Digits-only filter. The whole insertion is rejected if any character is not a digit or the
 * resulting text would exceed maxChars. Deletions always pass.
 */
public class InputFilter_Numbers implements InputFilter {
    private int maxChars;

    InputFilter_Numbers(int maxChars){
        this.maxChars = maxChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String numberChars = "0123456789";
        int good_char = 0;
        char[] input_char;

        input_char = source.toString().toCharArray();
        for (char inputChr : input_char) {
            if (numberChars.contains(String.valueOf(inputChr)) && (dest.length() - (dend - dstart) + (end - start)) <= maxChars) {
                good_char = good_char + 1;
            }
        }
        if (good_char == source.length()) return null;

        return "";
    }
}
