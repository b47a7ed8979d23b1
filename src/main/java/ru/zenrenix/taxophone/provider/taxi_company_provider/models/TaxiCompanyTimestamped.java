package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/** The taxi company the app works for, stamped with the time the service sent it. */
public class TaxiCompanyTimestamped extends CacheableData {

    private String name;
    private String phone;
}
