// Stand-in for the neonjs engine's NeonEngine, implemented over Rhino: a builder and the contexts it made.
package dev.mooner.neonjs;

import dev.mooner.neonjs.runtime.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class NeonEngine {
    private final boolean autoRunJobs;
    private final List<Consumer<Realm>> extensions;
    private final List<NeonContext> contexts = new ArrayList<>();

    private NeonEngine(Builder builder) {
        this.autoRunJobs = builder.autoRunJobs;
        this.extensions = List.copyOf(builder.extensions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public synchronized NeonContext newContext() {
        var context = new NeonContext(autoRunJobs, extensions);
        contexts.add(context);
        return context;
    }

    public synchronized void close() {
        contexts.forEach(NeonContext::close);
        contexts.clear();
    }

    public static final class Builder {
        private boolean autoRunJobs = true;
        private final List<Consumer<Realm>> extensions = new ArrayList<>();

        // Host objects come from the embedder's own HostBridge, which takes the access itself.
        public Builder hostAccess(HostAccess access) {
            return this;
        }

        public Builder autoRunJobs(boolean autoRunJobs) {
            this.autoRunJobs = autoRunJobs;
            return this;
        }

        // Tuning without a Rhino counterpart: Rhino has no Intl, installs no console and runs
        // scripts interpreted.
        public Builder intl(boolean enabled) {
            return this;
        }

        public Builder console(Object console) {
            return this;
        }

        public Builder jitThreshold(int calls) {
            return this;
        }

        public Builder backgroundCompilation(boolean enabled) {
            return this;
        }

        // Called with each new context's anchor realm once its builtins are installed.
        public Builder extension(Consumer<Realm> extension) {
            extensions.add(extension);
            return this;
        }

        public NeonEngine build() {
            return new NeonEngine(this);
        }
    }
}
