package city;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** The city the app works in. */
public class CityManager {

    private static final CityManager INSTANCE = new CityManager();

    private CityInfo currentCity;

    public static CityManager getInstance() {
        return INSTANCE;
    }

    /** The chosen city, or null until one is chosen. */
    public CityInfo getCurrentCity() {
        return currentCity;
    }

    /** The chosen city's id on the service (its name), or null. */
    public String getCurrentCityId() {
        return currentCity != null ? currentCity.getName() : null;
    }

    public void setCurrentCity(CityInfo city) {
        currentCity = city;
    }
}
