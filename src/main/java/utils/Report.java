/*
 * Plain int codes for report results, actions and types; numbers repeat across groups, so a code
 * is read together with a type such as TYPECALL or TYPESMS.
 */
package utils;

/**
 * Result and type codes for reports
 */
public class Report {
    public static final int CALL_OK = 0;
    public static final int CALL_ERROR = 1;
    public static final int CALL_FAILED = 2;
    /**
     * SMS and update results share one range, 0 to 5, with no value repeated, unlike the call and
     * settings groups, which each restart at 0.
     */
    public static final int SMS_OK = 0;
    public static final int SMS_FAILED = 1;
    public static final int UPD_OK = 2;
    public static final int UPD_FAILED = 3;
    public static final int UPD_ERROR = 4;
    public static final int UPD_PASSERROR = 5;
    public static final int SETTINGS_OK = 0;
    public static final int SETTINGS_ERROR = 1;
    public static final int SETTINGS_FAILED = 2;
    public static final int SETTINGS_PASSERROR = 3;

    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;

    public static final int IP = 1;
    public static final int COM = 0;

    public static final int TYPECALL = 0;
    public static final int TYPESMS = 1;
    public static final int TYPEUPD = 2;
    public static final int TYPESET = 3;
}
