package javax.microedition.pim;

/** Stand-in of a JSR-75 PIM item (see PIM): only the members the wallet calls. */
public interface PIMItem {
    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    byte[] getBinary(int field, int index);

    boolean getBoolean(int field, int index);

    long getDate(int field, int index);

    int getInt(int field, int index);

    String[] getStringArray(int field, int index);
}
