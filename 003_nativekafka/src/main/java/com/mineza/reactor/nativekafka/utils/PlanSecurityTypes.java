package com.mineza.reactor.nativekafka.utils;

import io.gravitee.definition.model.v4.nativeapi.NativePlan;

import java.util.Locale;

/**
 * The plan security types, whatever their spelling: "key-less", "keyless" and "KEY_LESS" are one type.
 */
public final class PlanSecurityTypes {

    public static final String KEY_LESS = "key-less";

    private PlanSecurityTypes() {}

    /** Lower case, with '_' and the missing hyphen of "keyless" and "apikey" written as '-'; null stays null. */
    public static String normalize(String type) {
        if (type == null) {
            return null;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (normalized) {
            case "keyless" -> KEY_LESS;
            case "apikey" -> "api-key";
            default -> normalized;
        };
    }

    /** True for a key-less plan, which lets any client in without credentials. */
    public static boolean isUnauthenticated(NativePlan plan) {
        return plan != null && plan.getSecurity() != null && KEY_LESS.equals(normalize(plan.getSecurity().getType()));
    }
}
