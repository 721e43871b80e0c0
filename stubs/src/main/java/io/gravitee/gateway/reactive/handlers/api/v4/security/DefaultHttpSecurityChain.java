// Stand-in for the gateway host's security chain of an HTTP API: the first of its plans that applies lets the request in and sets who calls; none gives 401.
package io.gravitee.gateway.reactive.handlers.api.v4.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import io.gravitee.definition.model.v4.plan.AbstractPlan;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import java.text.ParseException;
import java.util.List;

/**
 * Plans: "key-less" lets anyone in; "jwt" applies to a request whose Authorization header carries a
 * signed JWT, checks it with the HMAC secret of its configuration ({"secret": "..."}) and sets the
 * user (the subject) and the OAuth client (client_id or azp). An API without plans is open.
 */
public class DefaultHttpSecurityChain implements HttpSecurityChain {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<? extends AbstractPlan> plans;

    public DefaultHttpSecurityChain(List<? extends AbstractPlan> plans) {
        this.plans = plans;
    }

    @Override
    public Completable execute(HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            if (plans.isEmpty() || Boolean.TRUE.equals(ctx.getInternalAttribute("securityChain.skip"))) {
                return Completable.complete();
            }
            for (AbstractPlan plan : plans) {
                String type = plan.getSecurity() == null ? null : plan.getSecurity().getType();
                if ("key-less".equals(type)) {
                    ctx.setAttribute("gravitee.attribute.plan", plan.getId());
                    return Completable.complete();
                }
                SignedJWT jwt = "jwt".equals(type) ? bearerJwt(ctx) : null;
                if (jwt != null) {
                    String secret = MAPPER.readTree(plan.getSecurity().getConfiguration()).path("secret").asText();
                    if (!jwt.verify(new MACVerifier(secret))) {
                        return unauthorized(ctx);
                    }
                    var claims = jwt.getJWTClaimsSet();
                    ctx.setAttribute("gravitee.attribute.plan", plan.getId());
                    ctx.setAttribute("gravitee.attribute.user", claims.getSubject());
                    String clientId = claims.getStringClaim("client_id");
                    ctx.setAttribute("oauth.client_id", clientId != null ? clientId : claims.getStringClaim("azp"));
                    return Completable.complete();
                }
            }
            return unauthorized(ctx);
        });
    }

    private static SignedJWT bearerJwt(HttpExecutionContext ctx) {
        String authorization = ctx.request().headers().get("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        try {
            return SignedJWT.parse(authorization.substring("Bearer ".length()));
        } catch (ParseException e) {
            return null;
        }
    }

    private static Completable unauthorized(HttpExecutionContext ctx) {
        return ctx.interruptWith(new ExecutionFailure(401).key("GATEWAY_PLAN_UNRESOLVABLE").message("Unauthorized"));
    }
}
