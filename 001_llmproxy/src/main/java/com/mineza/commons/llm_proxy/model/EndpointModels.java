package com.mineza.commons.llm_proxy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/** The models part of an LLM endpoint's configuration; the connector's other settings are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EndpointModels(List<Model> models, ModelGovernance modelGovernance) {}
