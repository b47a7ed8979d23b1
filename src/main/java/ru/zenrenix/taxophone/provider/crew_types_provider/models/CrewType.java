package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/** A type of crew (tariff class) the client can order in a city. */
public class CrewType {

    private Integer crewTypeId;
    private String name;
    private boolean busType;
    private boolean deliveryType;
    private boolean partnerType;
    private boolean specialTransport;
    private boolean hidden;
    private boolean inSuperGroup;
    private boolean canUseAuctionOrders;
    private boolean useClientAgreement;
    private String agreementOfferUrl;
    private boolean estimateIsFinal;
    private boolean needToShowEstimate;
    /** The client may pick a crew of this type himself. */
    private boolean crewSelection;
    /** The type chosen when the client has chosen none. */
    private boolean isDefault;
    private List<Requirement> requirements;

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    /** The requirements an order of this type may have. */
    public List<Requirement> getRequirements() {
        return requirements;
    }

    public String getName() {
        return name;
    }

    /** Route transport (buses): chosen on routes and stops, not ordered. */
    public boolean isBusType() {
        return busType;
    }

    public boolean isDeliveryType() {
        return deliveryType;
    }

    public boolean isPartnerType() {
        return partnerType;
    }

    public boolean isSpecialTransport() {
        return specialTransport;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInSuperGroup() {
        return inSuperGroup;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }

    /** The estimate is the trip's cost, not an approximation. */
    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public boolean needToShowEstimate() {
        return needToShowEstimate;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /** The client may pick a crew of this type himself. */
    public boolean isCrewSelectionAllowed() {
        return crewSelection;
    }
}
