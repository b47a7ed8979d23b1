/*
 * Keeps one process-wide map from crew type id to the attribute list chosen for that type, written
 * only under the instance's lock.
 */
package crewattributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/** The order attributes chosen for each crew type. */
public class CrewAttributesManager {

    private static final CrewAttributesManager INSTANCE = new CrewAttributesManager();

    /**
     * Keyed by crew type id, so a second call for the same id replaces the earlier list.
     */
    private final Map<Integer, List<?>> attributes = new HashMap<>();

    public static CrewAttributesManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setAttributes(CrewType crewType, List<?> chosen) {
        // A null crew type is ignored and leaves the map unchanged.
        if (crewType != null) attributes.put(crewType.getCrewTypeId(), chosen);
    }
}
