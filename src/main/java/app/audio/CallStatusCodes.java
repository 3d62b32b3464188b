package app.audio;

/**
 * Numeric call status codes and their display texts.
 */
public class CallStatusCodes {

    /**************************************************************/
    /* Codes that describe the status of a call.                  */
    /**************************************************************/
    public static final int STATUS_ACK = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_RINGING = 3;
    public static final int STATUS_ANSWER = 5;
    /**
     * PENDING and PROCESSING share 49, as ACK and ACK_ALT share 1. Neither pair can be told apart,
     * and only one of each can be a switch case.
     */
    public static final int STATUS_PENDING = 49;
    public static final int STATUS_PROCESSING = 49;
    public static final int CALL_ENDED = 64;
    public static final int CANCELED = 65;
    public static final int NO_ANSWER = 66;
    public static final int BUSY = 67;
    public static final int NOT_REACHABLE = 68;
    public static final int INVALID_NUMBER = 70;

    public static final int STATUS_WARNING_80 = 80;

    public static final int NO_CREDITS = 81;
    public static final int ERROR = 96;
    public static final int HARDWARE_ERROR = 97;
    public static final int NETWORK_ERROR = 98;
    public static final int STATUS_UNKNOWN_99 = 99;
    public static final int STATUS_UNKNOWN_127 = 127;
    public static final int STATUS_ACK_ALT = 1;
    public static final int STATUS_UNKNOWN_8 = 8;

    // Returns a display text for a status code, or null if there is none
    public static String describeStatus(int status) {
        // Only the cases below have a text. Codes 49, 80, 99, 127 and 8 return null.
        String code;
        switch(status) {
            case STATUS_ACK: code= "ACK";break;
            case STATUS_IN_PROGRESS: code= "In Progress";break;
            case STATUS_RINGING: code= "Ringing";break;
            case STATUS_ANSWER: code= "Answer";break;
            case CALL_ENDED: code= "Call Ended";break;
            case CANCELED: code= "Canceled";break;
            case NO_ANSWER: code= "No Answer";break;
            case BUSY: code= "Busy";break;
            case NOT_REACHABLE: code= "Not Reachable";break;
            case INVALID_NUMBER: code= "Invalid Phone Number";break;
            case NO_CREDITS: code= "No Credits";break;
            case ERROR: code= "Error";break;
            case HARDWARE_ERROR: code= "Hardware Error";break;
            case NETWORK_ERROR: code= "Netwrok Error";break;
            default: code= null;
        }
        return code;
    }

}
