package ru.zenrenix.taxophone.provider.customization_provider.models;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/** How the taxi company sets the app up, stamped with the time the service sent it. */
public class Customization extends CacheableData {

    /** Whether the company takes orders now. */
    public enum WorkStatus { Ok, Suspended, Closed }

    private WorkStatus workStatus;

    public WorkStatus getWorkStatus() {
        return workStatus;
    }
}
