/*
 * Checks how ModelRouter picks endpoints in a group: unforced calls for one model rotate among its
 * candidates, a forced call takes the lowest priority value, and an alias-only endpoint answers
 * only to its aliases. It also checks that a ResponseId survives a round trip through its text
 * form, and that text the gateway did not mint is rejected.
 */
package com.mineza.reactor.llm_proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.commons.llm_proxy.EndpointKey;
import com.mineza.commons.llm_proxy.ResponseId;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.reactive.core.v4.endpoint.DefaultEndpointManager;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import java.util.List;
import org.junit.jupiter.api.Test;
import stubs.llm.LlmProxyEndpointConnector;

class ModelRoutingRulesTest {

    /**
     * The governance and models fragments are pasted into the JSON as raw text, so models must be
     * a comma-separated list of model objects written without the surrounding brackets.
     */
    private static Endpoint endpoint(String name, String governance, String models) {
        var endpoint = new Endpoint();
        endpoint.setName(name);
        endpoint.setConfiguration("""
            {"target": "http://localhost", "modelGovernance": %s, "models": [%s]}""".formatted(governance, models));
        return endpoint;
    }

    /**
     * Puts all endpoints in one group named grp of type llm-proxy, and registers a plugin for that
     * type that builds a stub connector per endpoint, passing an identity function as its last
     * argument.
     */
    private static ModelRouter router(Endpoint... endpoints) {
        var group = new EndpointGroup();
        group.setName("grp");
        group.setType("llm-proxy");
        group.setEndpoints(List.of(endpoints));
        var definition = new Api();
        definition.setEndpointGroups(List.of(group));
        var plugins = new EndpointConnectorPluginManager();
        plugins.register("llm-proxy", (groupName, name, configuration) -> new LlmProxyEndpointConnector(name, configuration, id -> id));
        return new ModelRouter(new DefaultEndpointManager(definition, plugins), DeclaredEndpointOrder.of(definition));
    }

    @Test
    void a_group_rotates_unless_the_next_endpoint_is_forced_and_alias_only_hides_model_names() {
        var router = router(
            endpoint("a", "{\"policy\": \"PREFIXED\"}", "{\"name\": \"m\", \"priority\": 2}"),
            endpoint("b", "{\"policy\": \"PREFIXED\"}", "{\"name\": \"m\", \"priority\": 1}"),
            endpoint("c", "{\"aliasOnly\": true}", "{\"name\": \"hidden\", \"aliases\": [\"shown\"]}")
        );

        // Two unforced calls for the same model return a and b once each, in either order, which
        // shows the group rotating between its candidates.
        assertThat(List.of(router.route("grp:", "m", false), router.route("grp:", "m", false)))
            .map(selection -> selection.orElseThrow().endpointName())
            .containsExactlyInAnyOrder("a", "b");
        // forced: the best-ordered candidate, the lowest priority value first
        assertThat(router.route("grp:", "m", true)).map(ModelRouter.Selection::endpointName).contains("b");
        assertThat(router.route("grp:", "m", false)).map(ModelRouter.Selection::repeatable).contains(false);

        // Endpoint c is alias-only, so its real model name is not addressable, while its alias,
        // shown, still routes to the model named hidden.
        assertThat(router.route("c:", "hidden", false)).isEmpty();
        assertThat(router.route("c:", "shown", false)).map(ModelRouter.Selection::model).contains("hidden");
    }

    @Test
    void only_ids_the_gateway_minted_parse_as_stored_response_ids() {
        // The endpoint name holds a slash and the upstream id holds a dot. Base64url keeps the
        // slash out of the key, and because the key pattern excludes '.', parsing splits at the
        // first dot and returns resp-42.v2 whole.
        String minted = new ResponseId(EndpointKey.of("ep/1"), "resp-42.v2").toString();

        assertThat(ResponseId.parse(minted)).contains(new ResponseId(EndpointKey.of("ep/1"), "resp-42.v2"));
        assertThat(minted).doesNotContain("/");
        // resp-42 lacks the resp_ prefix, and resp_abc has no dot between the key and the upstream
        // id, so neither one matches the format.
        assertThat(ResponseId.parse("resp-42")).isEmpty();
        assertThat(ResponseId.parse("resp_abc")).isEmpty();
    }
}
