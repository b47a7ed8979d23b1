package taxicompany;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.CachedParametersRepository;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

/** The taxi company the app works for. */
public class TaxiCompanyProvider {

    private static final TaxiCompanyProvider INSTANCE = new TaxiCompanyProvider();

    public static TaxiCompanyProvider getInstance() {
        return INSTANCE;
    }

    /** The kept company, then the service's. */
    public Flowable<TaxiCompanyTimestamped> observeTaxiCompany() {
        return CachedParametersRepository.observe("/company", TaxiCompanyTimestamped.class, answer -> { });
    }
}
