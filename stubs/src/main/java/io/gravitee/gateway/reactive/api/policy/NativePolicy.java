// Stand-in for the gateway host's policy of a native API.
package io.gravitee.gateway.reactive.api.policy;

import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.reactivex.rxjava3.core.Completable;

public interface NativePolicy extends BasePolicy {
    default Completable onEntrypointConnect(EntrypointConnectContext ctx) {
        return Completable.complete();
    }
}
