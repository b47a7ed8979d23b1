package requirements;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/** The requirements each crew type offers, as the taxi service sends them with the crew types. */
public class RequirementsManager {

    private static final RequirementsManager INSTANCE = new RequirementsManager();

    public static RequirementsManager getInstance() {
        return INSTANCE;
    }

    /** The crew type's requirements; none without a crew type. */
    public List<Requirement> getRequirements(CrewType crewType) {
        return crewType == null || crewType.getRequirements() == null ? Collections.emptyList() : crewType.getRequirements();
    }

    /** The crew type's tips requirement, or null. */
    public Requirement getTipsRequirement(CrewType crewType) {
        for (Requirement requirement : getRequirements(crewType)) {
            if (Requirement.TIPS.equals(requirement.getKind())) return requirement;
        }
        return null;
    }
}
