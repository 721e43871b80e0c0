package com.mineza.connector.nativekafka.endpoint.configuration;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration shared by the endpoints of a group: how the gateway secures its connections to the backend.
 */
@Getter
@Setter
public class NativeKafkaEndpointConnectorSharedConfiguration {

    private Security security;
}
