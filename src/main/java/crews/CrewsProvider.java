package crews;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/** The crews the taxi service offers for the order being made. */
public class CrewsProvider {

    private static final CrewsProvider INSTANCE = new CrewsProvider();

    private List<CrewInfo> crews = new ArrayList<>();

    public static CrewsProvider getInstance() {
        return INSTANCE;
    }

    /** The crews last loaded, nearest first; null before any load. */
    public List<CrewInfo> getCrews() {
        return crews;
    }
}
