package callbacks;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * What a screen's side menu and city picker ask of the screen they cover. The main screen and
 * the order screen each answer their own part; the other part does nothing.
 */
public interface ScreenCallback {
    /** The client picked another city. */
    void onCityChanged(CityInfo city);

    default void onCityCleared() {}

    default void onShareRequested() {}

    default void openStoreListing() {}

    default void onCurrentOrders() {}

    default void onExitRequested() {}

    default void handleBack() {}

    default void finishOrderCreation() {}
}
