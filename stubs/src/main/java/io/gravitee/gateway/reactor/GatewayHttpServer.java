// Stand-in for the gateway host's HTTP server: hands each request to the reactor of the first registered acceptor whose path starts the request path.
package io.gravitee.gateway.reactor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.DefaultHttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpResponse;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactor;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactorFactory;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.handler.HttpAcceptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayHttpServer implements AutoCloseable {

    private final List<HttpAcceptor> acceptors = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    /** Listens on localhost; port 0 picks a free one. */
    public GatewayHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Deploys an API as the host does: the factory must accept it, then its reactor is built, started and served. */
    public ApiReactor<Api> deploy(DefaultApiReactorFactory factory, io.gravitee.definition.model.v4.Api definition) throws Exception {
        var api = new Api(definition);
        if (!factory.canCreate(api)) {
            throw new IllegalArgumentException("No reactor for the API " + definition.getId());
        }
        var reactor = factory.create(api);
        reactor.start();
        register(((DefaultApiReactor) reactor).httpAcceptors());
        return reactor;
    }

    /** Acceptors are tried in the order they were registered. */
    public void register(List<HttpAcceptor> reactorAcceptors) {
        acceptors.addAll(reactorAcceptors);
    }

    /** The acceptor's path without a trailing slash. */
    private static String contextPath(HttpAcceptor acceptor) {
        return acceptor.path().endsWith("/") ? acceptor.path().substring(0, acceptor.path().length() - 1) : acceptor.path();
    }

    private static boolean accepts(HttpAcceptor acceptor, String host, String path) {
        String prefix = contextPath(acceptor);
        return (acceptor.host() == null || acceptor.host().equals(host)) && (path.equals(prefix) || path.startsWith(prefix + "/"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            var route = acceptors.stream().filter(acceptor -> accepts(acceptor, host == null ? null : host.split(":")[0], path)).findFirst();
            if (route.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            HttpHeaders headers = new HttpHeaders();
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.add(name, value)));
            // This stub reads the whole request body into memory before the reactor runs, whereas
            // the host's Vert.x server streams the body through the request.
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contextPath = contextPath(route.get());
            var request = new DefaultHttpRequest(exchange.getRequestMethod(), path, path.substring(contextPath.length()), headers, Buffer.buffer(body));
            request.host(host);
            // query parameters are kept as sent, still URL-encoded
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                request.parameters().add(pair[0], pair.length > 1 ? pair[1] : "");
            }
            var response = new DefaultHttpResponse();
            var ctx = new DefaultExecutionContext(request, response);
            ctx.setAttribute("gravitee.attribute.request.original-url", request.scheme() + "://" + host + path);
            // The stub blocks a thread from the cached pool until the reactor completes and only
            // then copies the status, headers and body, whereas the host's Vert.x server does not
            // block its event loop while a request is handled.
            route.get().reactor().handle(ctx).blockingAwait();
            response.headers().toListMap().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
            byte[] out = response.body() == null ? new byte[0] : response.body().getBytes();
            exchange.sendResponseHeaders(response.status(), out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
