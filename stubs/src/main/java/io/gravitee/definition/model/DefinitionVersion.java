// Stand-in for the gateway host's API definition version.
package io.gravitee.definition.model;

public enum DefinitionVersion {
    V2,
    V4,
}
