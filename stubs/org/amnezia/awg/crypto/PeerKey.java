// Stand-in for the WireGuard library's 32-byte Curve25519 key (AmneziaWG is not served here).
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class PeerKey {
    private final byte[] bytes;

    public PeerKey(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("key is not 32 bytes");
        this.bytes = bytes.clone();
    }

    /** Reads a standard base64 key; anything else throws IllegalArgumentException. */
    public static PeerKey fromBase64(String text) {
        // Bad text ends in an unchecked IllegalArgumentException here. The WireGuard library's key
        // class throws its checked KeyFormatException instead, so catch blocks written for this
        // stub will not match that library.
        return new PeerKey(Base64.getDecoder().decode(text.trim()));
    }

    public static PeerKey fromHex(String hex) {
        if (hex.length() != 64) throw new IllegalArgumentException("key is not 64 hex digits");
        byte[] b = new byte[32];
        for (int i = 0; i < 32; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new PeerKey(b);
    }

    public String toHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeerKey && Arrays.equals(bytes, ((PeerKey) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
