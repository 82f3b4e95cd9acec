package lorlazo.bluetooth.MultiControl;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilter_AllChars implements InputFilter {
    public static final String CharacterSet = "A...Z 0..9 ! # $ % & () - @ _ {}";


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String numberChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&()-@_{}";

        // The inserted text must be one contiguous run of numberChars, so "AB" passes while "BA"
        // and lowercase fail.
        if (numberChars.contains(source) && (end + dend) <= 18) {
            return null;
        }
        return "";

    }
}
