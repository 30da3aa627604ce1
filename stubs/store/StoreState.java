// Stand-in for DataStore's state: the data read from the store.
package store;

public record StoreState(String value) {
}
