package app.tunnel;

// True once the manager's generation has moved past the captured one.
public final class GenerationCondition {
    public final TunnelManager service;
    public final int generation;

    public GenerationCondition(TunnelManager tunnelManager, int generation) {
        this.service = tunnelManager;
        this.generation = generation;
    }

    public final Object d() {
        // Any change counts, not only an increase, so each disconnect's increment makes this true.
        return this.service.generation.get() != this.generation;
    }
}
