package lorlazo.bluetooth.MultiControl;

//LipuCMD class holding a command id and its value
public class LipuCMD {
    /**
     * Both fields are public and can be changed after construction.
     */
    public int id, value;

    public LipuCMD(int cmd_id, int cmd_value){
        this.id = cmd_id;
        this.value = cmd_value;
    }
}
