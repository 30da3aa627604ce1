// Stand-in for the engine's log sink that SecureStorageCipher.log forwards to when one is attached.
package keystore;

public interface LogSink {
}
