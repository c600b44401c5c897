package javax.microedition.pim;

/** One contact of the phone-book file (see PIM): a formatted name and its phone numbers. */
final class PhoneContact implements Contact {
    private final PIMList list;
    private final String name;
    private final String[] numbers;

    PhoneContact(PIMList list, String name, String[] numbers) {
        this.list = list;
        this.name = name;
        this.numbers = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            this.numbers[i] = numbers[i].trim();
        }
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        // Returns 0 for any field but TEL and FORMATTED_NAME, whereas JSR-75 throws
        // UnsupportedFieldException for a field its list does not support.
        return field == TEL ? numbers.length : field == FORMATTED_NAME ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == TEL) {
            return numbers[index];
        }
        if (field == FORMATTED_NAME && index == 0) {
            return name;
        }
        throw new IndexOutOfBoundsException("No value " + index + " of field " + field);
    }

    public byte[] getBinary(int field, int index) {
        throw new IllegalArgumentException("Unsupported field " + field);
    }

    public boolean getBoolean(int field, int index) {
        throw new IllegalArgumentException("Unsupported field " + field);
    }

    public long getDate(int field, int index) {
        throw new IllegalArgumentException("Unsupported field " + field);
    }

    public int getInt(int field, int index) {
        throw new IllegalArgumentException("Unsupported field " + field);
    }

    public String[] getStringArray(int field, int index) {
        throw new IllegalArgumentException("Unsupported field " + field);
    }
}
