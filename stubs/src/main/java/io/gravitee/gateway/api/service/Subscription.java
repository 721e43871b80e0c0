// Stand-in for the gateway host's subscription of an application to a plan.
package io.gravitee.gateway.api.service;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Subscription {

    private String id;
    private String api;
    private String plan;
    private String application;
    private String clientId;
}
