package onsite.issues.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Class holds the user credentials
 */
public class UserContext implements Parcelable {

    /**
     * Constant for logging
     */
    public static final String TAG = UserContext.class.getSimpleName();

    /**
     * Username for login
     */
    private String userName;

    /**
     * Password for login
     */
    private String password;

    /**
     * Either to save the password or not
     */
    private boolean savePassword;

    /**
     * Server url for login
     */
    private String serverUrl;

    /**
     * Staff id of the logged in user
     */
    private int staffID;

    /**
     * Logged in database
     */
    private String databaseName;

    /**
     * Constructor
     */
    public UserContext() {
    }

    /**
     * Constructor for creating from parcel
     *
     * @param source
     */
    public UserContext(Parcel source) {
        // Fields are read in exactly the order writeToParcel writes them: four strings, the
        // savePassword byte, then staffID. Reordering either side shifts every later field.
        userName = source.readString();
        password = source.readString();
        serverUrl = source.readString();
        databaseName = source.readString();
        // The flag travels as the character byte '1' or '0'. Any other byte reads as false.
        savePassword = source.readByte() == '1';
        staffID = source.readInt();
    }

    /**
     * Helper method to check whether user is logged in
     *
     * @return
     */
    public boolean isUserLoggedIn() {
        // Counts as logged in only when all four strings are non-empty (TextUtils.isEmpty treats
        // null as empty), savePassword is true and staffID is non-zero. A user who chose not to
        // save the password is never reported as logged in.
        return !TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(serverUrl)
                && !TextUtils.isEmpty(databaseName)
                && isSavePassword()
                && staffID != 0;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Setter
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Setter
     *
     * @param serverUrl
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /**
     * Getter
     *
     * @return
     */
    public int getStaffID() {
        return staffID;
    }

    /**
     * Setter
     *
     * @param staffID
     */
    public void setStaffID(int staffID) {
        this.staffID = staffID;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Setter
     *
     * @param databaseName
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Flatten this object
     *
     * @param parcel
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must stay in step with UserContext(Parcel).
        parcel.writeString(userName);
        parcel.writeString(password);
        parcel.writeString(serverUrl);
        parcel.writeString(databaseName);
        // Stored as '1' or '0' to match the comparison in the parcel constructor.
        parcel.writeByte(savePassword ? (byte)'1' : (byte)'0');
        parcel.writeInt(staffID);
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     *
     * @return
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator object that reconstruct the UserContext object from the parcel
     */
    public static final Creator CREATOR = new Parcelable.Creator() {
        public UserContext createFromParcel(Parcel in) {
            return new UserContext(in);
        }

        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };

}
