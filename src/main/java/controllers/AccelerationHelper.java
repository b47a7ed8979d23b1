package controllers;

/** The client's last answer to the offer to raise the price and find a crew faster. */
public final class AccelerationHelper {

    private static AccelerationState state;

    private AccelerationHelper() {
    }

    public enum AccelerationState {
        ACCELERATION_USED, ACCELERATION_NOT_USED
    }

    /** The last answer, or null before the client answered. */
    public static AccelerationState getState() {
        return state;
    }

    public static void setState(AccelerationState answer) {
        state = answer;
    }
}
