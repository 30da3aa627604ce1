// Stand-in for DataStore's actor message consumer (kept by the actor, not called here).
package store;

public interface MessageConsumer {
}
