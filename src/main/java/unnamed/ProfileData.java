package unnamed;

public final class ProfileData {
    public String title = null;
    public String description = null;

    public String firstName = null;

    public String middleName = null;

    public String lastName = null;

    public String gender = null;

    public String birthDate = null;

    public String culture = null;

    public String location = null;

    public ProfileData() {
    }

    /**
     * The parameter order differs from the field order, so callers must pass location before
     * culture.
     */
    public ProfileData(String title, String description, String firstName, String middleName, String lastName, String gender, String birthDate, String location, String culture) {
        this.firstName = firstName;
        this.description = description;
        this.title = title;
        this.middleName = middleName;
        this.birthDate = birthDate;
        this.location = location;
        this.culture = culture;
        this.gender = gender;
        this.lastName = lastName;
    }
}
