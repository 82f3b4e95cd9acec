/*
 * Filters a current value of at most four characters built from digits and a dot. It rebuilds the
 * text as it would read after the edit and accepts only these shapes, where each digit position
 * must pass Globals.isNumber: one digit; two digits, or a digit then a dot; digit-dot-digit, or
 * two digits then a dot when the first is not '0'; two digits, a dot and a digit. Any other edit,
 * and any exception, returns "" and drops the insertion.
 */
package lorlazo.bluetooth.MultiControl;

import static lorlazo.bluetooth.MultiControl.Globals.isNumber;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

public class InputFilter_Current implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String numberChars = "0123456789.";
        StringBuilder inputStr;
        int good_char = 0;
        char[] input_char;
        try {
            input_char = source.toString().toCharArray();
            for (char inputChr : input_char) {
                // The length test does not depend on the character, so an insertion that pushes
                // the text past 4 characters makes good_char fall short and rejects all of it.
                if (numberChars.contains(String.valueOf(inputChr)) && (dest.length() - (dend - dstart) + (end - start)) <= 4) {
                    good_char = good_char + 1;
                }
            }
            // The check runs on the text as it will read: dest with dstart..dend replaced by source.
            // Returning "" cannot stop a deletion, as it only stands for the deleted part.
            if (good_char == source.length()) {
                inputStr = new StringBuilder();
                inputStr.append(dest.subSequence(0, dstart));
                inputStr.append(source.subSequence(start, end));
                inputStr.append(dest.subSequence(dend, dest.length()));
                // Example: "12" plus "." gives "12." (case 3, accepted), then "5" gives "12.5"
                // (case 4, accepted). An empty result has no case and falls through to return "".
                switch (inputStr.length()) {
                    case 1:
                        if(isNumber(inputStr.charAt(0)))
                        return null;
                        else return "";

                    case 2:
                        if((isNumber(inputStr.charAt(0))) && (inputStr.charAt(1)=='.'))
                            return null;
                        else if(isNumber(inputStr.charAt(0)) && isNumber(inputStr.charAt(1)))
                            return null;
                        else return "";

                    case 3:
                        if((isNumber(inputStr.charAt(0))) && (inputStr.charAt(1)=='.') && isNumber(inputStr.charAt(2)))
                            return null;
                        else if((inputStr.charAt(0)=='0') || !isNumber(inputStr.charAt(0)))
                            return "";
                        else if(isNumber(inputStr.charAt(0)) && isNumber(inputStr.charAt(1)) && (inputStr.charAt(2)=='.'))
                            return null;
                        else return "";

                    case 4:
                        if(isNumber(inputStr.charAt(0)) &&
                                isNumber(inputStr.charAt(1)) &&
                                (inputStr.charAt(2)=='.') &&
                                isNumber(inputStr.charAt(3)))
                            return null;
                        else return "";

                }
            }
        } catch (Exception e) {
            Log.e("LOGError", "et_maxP1 TextWatcher: " + e.toString());
        }
        return "";
    }
}
