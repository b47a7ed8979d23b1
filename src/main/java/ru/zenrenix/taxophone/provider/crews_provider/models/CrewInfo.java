package ru.zenrenix.taxophone.provider.crews_provider.models;

/** A crew (driver and car) as the taxi service reports it. */
public class CrewInfo {

    private long crewId;
}
