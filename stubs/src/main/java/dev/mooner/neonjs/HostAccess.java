// Stand-in for the neonjs engine's HostAccess policy, read by the Rhino-backed HostBridge: at
// level ALL every public member is reachable unless the member filter refuses it.
package dev.mooner.neonjs;

import java.lang.reflect.Member;
import java.util.function.Predicate;

public final class HostAccess {
    private final Predicate<Member> filter;

    private HostAccess(Predicate<Member> filter) {
        this.filter = filter;
    }

    public static Builder builder(Level level) {
        return new Builder();
    }

    public boolean allows(Member member) {
        return filter.test(member);
    }

    public enum Level {
        ALL
    }

    public static final class Builder {
        private Predicate<Member> filter = member -> true;

        // This stand-in has no built-in deny list, and class lookup is the embedder's
        // (HostBridge.classForName), so these two settings change nothing.
        public Builder defaultDenyList(boolean enabled) {
            return this;
        }

        public Builder allowLookup(Predicate<String> lookup) {
            return this;
        }

        public Builder filterMembers(Predicate<Member> filter) {
            this.filter = filter;
            return this;
        }

        public HostAccess build() {
            return new HostAccess(filter);
        }
    }
}
