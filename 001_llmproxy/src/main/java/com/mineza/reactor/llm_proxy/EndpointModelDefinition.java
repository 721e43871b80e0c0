package com.mineza.reactor.llm_proxy;

import com.mineza.commons.llm_proxy.model.Model;
import com.mineza.commons.llm_proxy.model.ModelGovernance;

import java.util.List;
import java.util.Set;

/**
 * Models and model governance declared on an api endpoint.
 */
record EndpointModelDefinition(Set<String> prefixes, ModelGovernance governance, List<Model> models) {}
