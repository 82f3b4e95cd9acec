package lorlazo.bluetooth.MultiControl;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilter_AllChars implements InputFilter {
    public static final String CharacterSet = "A...Z 0..9 ! # $ % & () - @ _ {}";


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&()-@_{}";

        // Every inserted character must be in allowedChars, so "BA" passes while lowercase fails.
        // The limit counts the text as it will read after the insertion.
        boolean allowed = true;
        for (int i = start; i < end; i++) {
            if (allowedChars.indexOf(source.charAt(i)) < 0) allowed = false;
        }
        if (allowed && (dest.length() - (dend - dstart) + (end - start)) <= 18) {
            return null;
        }
        return "";

    }
}
