// Stand-in for the gateway host's dictionary manager (passed through only).
package io.gravitee.gateway.dictionary;

public interface DictionaryManager {}
