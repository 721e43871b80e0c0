// Stand-in for the gateway host's plan of a v4 HTTP API.
package io.gravitee.definition.model.v4.plan;

public class Plan extends AbstractPlan {}
