/*
 * Factory for per-spec Previews. Each Preview renders from a request, ticks returning false by
 * default, and closes without checked exceptions.
 */
package io.github.lanlara.kltytonui.spi;

import io.github.lanlara.kltytonui.model.ModelSpec;

@FunctionalInterface
public interface KuiModelRenderService {
    Preview create(ModelSpec spec);

    interface Preview extends AutoCloseable {
        void render(KuiModelRenderRequest request);

        default boolean tick() {
            return false;
        }

        @Override
        void close();
    }
}
