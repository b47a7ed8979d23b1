package referral;

/** The referral campaign the taxi service offers the client: whether it runs, and its code. */
public class ReferralSettings {

    private boolean enabled;
    private String code;

    public boolean isEnabled() {
        return enabled;
    }

    public String getCode() {
        return code;
    }
}
