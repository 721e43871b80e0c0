package com.mineza.commons.llm_proxy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/** A model an LLM endpoint serves, as declared in its configuration. */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Model {

    private String name;
    private String entityId;
    private List<String> aliases = new ArrayList<>();

    public void setAliases(List<String> aliases) {
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }
}
