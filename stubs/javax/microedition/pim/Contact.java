package javax.microedition.pim;

/** Stand-in of the JSR-75 contact (see PIM): the field ids the wallet uses. */
public interface Contact extends PIMItem {
    int BIRTHDAY = 101;
    int CLASS = 102;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    /** Indexes of the parts of the string-array field NAME. */
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
