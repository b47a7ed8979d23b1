package contacts;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

/** The phone numbers the client may call. */
public class ContactsProvider {

    private static final ContactsProvider INSTANCE = new ContactsProvider();

    public static ContactsProvider getInstance() {
        return INSTANCE;
    }

    /** The dispatch phone of the company group, or null. */
    public String getPhone(VtmInfo info) {
        return info == null ? null : info.getPhone();
    }
}
