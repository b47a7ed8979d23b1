package zones;

/** Whether the map's pin stands in the service zone; until a check tells, the caller's guess holds. */
public class ServiceZoneChecker {

    private static final ServiceZoneChecker INSTANCE = new ServiceZoneChecker();

    private Boolean inServiceZone;

    public static ServiceZoneChecker getInstance() {
        return INSTANCE;
    }

    public boolean isInServiceZone(boolean whenUnknown) {
        return inServiceZone == null ? whenUnknown : inServiceZone;
    }
}
