/*
 * Holds the single JWT the client uses. The in-memory version keeps it in an atomic reference that
 * starts empty.
 */
package com.datastax.insights.client;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public interface TokenStore {
    Optional<String> token();
    boolean isEmpty();
    boolean store(String token);

    class InMemory implements TokenStore {
        private final AtomicReference<String> tokenRef = new AtomicReference<>();

        @Override
        public boolean isEmpty() {
            return tokenRef.get() == null;
        }

        @Override
        public Optional<String> token() {
            return Optional.ofNullable(tokenRef.get());
        }

        @Override
        public boolean store(String token) {
            // The swap succeeds only if the reference still holds the value just read, so a
            // concurrent store can make this return false.
            return tokenRef.compareAndSet(tokenRef.get(), token);
        }
    }
}
