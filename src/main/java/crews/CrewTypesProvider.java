package crews;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/** The crew types and the one the client chose. */
public class CrewTypesProvider {

    private static final CrewTypesProvider INSTANCE = new CrewTypesProvider();

    private CrewType selectedCrewType;

    public static CrewTypesProvider getInstance() {
        return INSTANCE;
    }

    /** The chosen crew type, or null. */
    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }
}
