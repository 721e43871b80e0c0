package com.mineza.reactor.nativekafka.server.security;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

/**
 * The server-side login of the OAUTHBEARER mechanism. The gateway holds no credential of its own: tokens are
 * validated by the plans' security policies, so the login always succeeds. Loading the module registers the SASL
 * server provider of the mechanism.
 */
public class BearerTokenLoginModule implements LoginModule {

    static {
        BearerTokenSaslServerProvider.initialize();
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // Nothing to keep: no credential is loaded.
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public boolean abort() {
        return true;
    }

    @Override
    public boolean logout() {
        return true;
    }
}
