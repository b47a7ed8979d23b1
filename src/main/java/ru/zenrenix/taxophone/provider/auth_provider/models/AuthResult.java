package ru.zenrenix.taxophone.provider.auth_provider.models;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/** A sign-in's answer: the client and the token of its requests. */
public class AuthResult {

    private String token;
    private ClientInfo client;

    public String getToken() {
        return token;
    }

    public ClientInfo getClient() {
        return client;
    }
}
