// Stand-in for the gateway host's HTTP server: hands each request to the reactor whose listener path is the longest prefix of the request path.
package io.gravitee.gateway.reactor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.DefaultHttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpResponse;
import io.gravitee.gateway.reactor.handler.ReactorHandler;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayHttpServer implements AutoCloseable {

    private final Map<String, ReactorHandler> reactors = new ConcurrentHashMap<>();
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

    public void register(String listenerPath, ReactorHandler reactor) {
        reactors.put(listenerPath.endsWith("/") ? listenerPath.substring(0, listenerPath.length() - 1) : listenerPath, reactor);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            var route = reactors
                .entrySet()
                .stream()
                .filter(entry -> path.equals(entry.getKey()) || path.startsWith(entry.getKey() + "/"))
                .max(Comparator.comparingInt(entry -> entry.getKey().length()));
            if (route.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            HttpHeaders headers = new HttpHeaders();
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.add(name, value)));
            byte[] body = exchange.getRequestBody().readAllBytes();
            String pathInfo = path.substring(route.get().getKey().length());
            var response = new DefaultHttpResponse();
            var ctx = new DefaultExecutionContext(
                new DefaultHttpRequest(exchange.getRequestMethod(), path, pathInfo, headers, Buffer.buffer(body)),
                response
            );
            route.get().getValue().handle(ctx).blockingAwait();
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
