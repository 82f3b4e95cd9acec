package lorlazo.bluetooth.MultiControl;

//LipuPref class holding a preference id, its value and the allowed range
public class LipuPref {
    /**
     * All fields are public and can be changed after construction.
     */
    public int id, value, min, max;

    public LipuPref(int pref_id, int pref_value, int pref_min, int pref_max){
        this.id = pref_id;
        this.value = pref_value;
        this.min = pref_min;
        this.max = pref_max;
    }
}
