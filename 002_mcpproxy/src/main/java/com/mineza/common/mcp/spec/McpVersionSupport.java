package com.mineza.common.mcp.spec;

import java.util.EnumSet;
import java.util.Set;

/**
 * The MCP revisions this gateway implements: those served over Streamable HTTP, from 2025-03-26 on.
 * 2024-11-05 used the older HTTP+SSE transport, which the gateway does not serve.
 */
public final class McpVersionSupport {

    private static final Set<McpProtocolVersion> IMPLEMENTED = EnumSet.range(McpProtocolVersion.V2025_03_26, McpProtocolVersion.V2026_07_28);

    private McpVersionSupport() {}

    public static boolean isImplemented(McpProtocolVersion version) {
        return version != null && IMPLEMENTED.contains(version);
    }
}
