package app.account.settings;

/**
 * The user's profile row (get_user_detailsn.php data[3], 28 entries read by position). Entries 0
 * to 8 are the user id, first, middle and last name, email, phone, PAN, last login and back office
 * id; the others are not read. filterText is set by AccountFragment, not by the server.
 */
public class AccountDetails {
    public String userId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String email;
    public String phone;
    public String pan;
    public String lastLogin;
    public String backOfficeId;
    public String filterText;

    public AccountDetails(String userId, String firstName, String middleName, String lastName, String email,
                          String phone, String pan, String lastLogin, String backOfficeId, String s9, String s10,
                          String s11, String s12, String s13, String s14, String s15, String s16, String s17,
                          String s18, String s19, String s20, String s21, String s22, String s23, String s24,
                          String s25, String s26, String s27) {
        this.userId = userId;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.pan = pan;
        this.lastLogin = lastLogin;
        this.backOfficeId = backOfficeId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return phone;
    }
}
