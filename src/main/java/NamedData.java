/**
 * Pairs a name with a byte array, and logType prints a fixed line with the palette string for any
 * type of 76 or more.
 */
public class NamedData {
    public String name;
    public byte[] data;
    
    public NamedData(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public NamedData() {
    }
    
    public static void logType(int type, String palette) {
        if (76 == type || type > 75) {
            System.out.println("Type-->:76--" + palette);
        }
    }
}
