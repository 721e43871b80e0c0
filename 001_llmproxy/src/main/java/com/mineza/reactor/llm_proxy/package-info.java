@NullMarked
package com.mineza.reactor.llm_proxy;

import org.jspecify.annotations.NullMarked;
