package ru.zenrenix.taxophone.provider.auth_provider.internal;

/** Errors of the service's sign-in requests. */
public final class AuthApiErrors {

    private AuthApiErrors() {
    }

    /** The service refused a sign-in, e.g. for a wrong code. */
    public static class AuthException extends Exception {
        public AuthException(String message) {
            super(message);
        }
    }
}
