// Stand-in for the gateway host's node.
package io.gravitee.node.api;

public interface Node {}
