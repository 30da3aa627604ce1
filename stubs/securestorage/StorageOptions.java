// Stand-in for the secure storage plugin's options: preferences file, key prefix, resetOnError.
package securestorage;

public record StorageOptions(String preferencesName, String keyPrefix, boolean resetOnError) {
}
