package javax.microedition.pim;

/** Stand-in of the JSR-75 contact (see PIM): the field ids the wallet uses. */
public interface Contact extends PIMItem {
    int BIRTHDAY = 101;
    int CLASS = 102;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
}
