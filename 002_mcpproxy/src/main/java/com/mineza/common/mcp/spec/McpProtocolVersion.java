package com.mineza.common.mcp.spec;

import java.util.Arrays;
import java.util.Optional;

/**
 * The published revisions of the MCP specification, named by their date.
 */
public enum McpProtocolVersion {
    V2024_11_05(false),
    V2025_03_26(false),
    V2025_06_18(false),
    V2025_11_25(false),
    /** The client's capabilities travel in each request's _meta instead of an initialize handshake. */
    V2026_07_28(true);

    private final boolean perRequestMetadata;

    McpProtocolVersion(boolean perRequestMetadata) {
        this.perRequestMetadata = perRequestMetadata;
    }

    /** The revision a date such as "2025-11-25" names, as in the MCP-Protocol-Version header; empty for any other text. */
    public static Optional<McpProtocolVersion> of(String date) {
        return Arrays.stream(values()).filter(version -> version.name().equals("V" + String.valueOf(date).replace('-', '_'))).findFirst();
    }

    /** Whether requests of this revision carry the client's capabilities in their _meta. */
    public boolean carriesPerRequestMetadata() {
        return perRequestMetadata;
    }
}
