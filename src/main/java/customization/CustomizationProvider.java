package customization;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.CachedParametersRepository;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import settings.SettingsProvider;

/** The company's customization of the app; the app settings that come with it go to SettingsProvider. */
public class CustomizationProvider {

    private static final CustomizationProvider INSTANCE = new CustomizationProvider();

    public static CustomizationProvider getInstance() {
        return INSTANCE;
    }

    /** The kept customization, then the service's. */
    public Flowable<Customization> observeCustomization() {
        return CachedParametersRepository.observe("/customization", Customization.class,
                answer -> SettingsProvider.getInstance().save(answer.getAsJsonObject("settings")));
    }
}
