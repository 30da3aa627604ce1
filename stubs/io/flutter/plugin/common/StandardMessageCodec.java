// Stand-in for Flutter's standard message codec (not served by any registry): the same value
// types (null, Boolean, Integer, Long, Double, String, byte[], List, Map), in a wire format of
// its own: one tag byte per value, then its big-endian body; lengths and counts as ints.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    public ByteBuffer encodeMessage(Object message) {
        if (message == null) return null;
        ByteBuffer out = ByteBuffer.allocate(size(message));
        write(out, message);
        out.flip();
        return out;
    }

    public Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        ByteBuffer in = message.duplicate();
        // Rewinding reads from index 0 whatever the buffer's position, and trailing bytes are
        // ignored, where Flutter's codec reads from the current position and rejects leftover
        // bytes as a corrupted message.
        in.rewind();
        return in.hasRemaining() ? read(in) : null;
    }

    private static int size(Object v) {
        if (v == null || v instanceof Boolean) return 1;
        if (v instanceof Integer) return 5;
        if (v instanceof Long || v instanceof Double) return 9;
        if (v instanceof String s) return 5 + s.getBytes(StandardCharsets.UTF_8).length;
        if (v instanceof byte[] b) return 5 + b.length;
        int n = 5;
        if (v instanceof List<?> l) {
            for (Object e : l) n += size(e);
            return n;
        }
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) n += size(e.getKey()) + size(e.getValue());
            return n;
        }
        // Short, Byte, Float, BigInteger and typed arrays throw here, though Flutter's codec
        // encodes them.
        throw new IllegalArgumentException("Unsupported value: " + v.getClass().getName());
    }

    private static void write(ByteBuffer out, Object v) {
        if (v == null) out.put((byte) 0);
        else if (v instanceof Boolean b) out.put((byte) (b ? 1 : 2));
        else if (v instanceof Integer i) out.put((byte) 3).putInt(i);
        else if (v instanceof Long l) out.put((byte) 4).putLong(l);
        else if (v instanceof Double d) out.put((byte) 5).putDouble(d);
        else if (v instanceof String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.put((byte) 6).putInt(b.length).put(b);
        } else if (v instanceof byte[] b) out.put((byte) 7).putInt(b.length).put(b);
        else if (v instanceof List<?> l) {
            out.put((byte) 8).putInt(l.size());
            for (Object e : l) write(out, e);
        } else {
            Map<?, ?> m = (Map<?, ?>) v;
            out.put((byte) 9).putInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        }
    }

    private static Object read(ByteBuffer in) {
        byte tag = in.get();
        switch (tag) {
            case 0: return null;
            case 1: return Boolean.TRUE;
            case 2: return Boolean.FALSE;
            case 3: return in.getInt();
            case 4: return in.getLong();
            case 5: return in.getDouble();
            case 6: case 7: {
                byte[] b = new byte[in.getInt()];
                in.get(b);
                return tag == 6 ? new String(b, StandardCharsets.UTF_8) : b;
            }
            case 8: {
                int n = in.getInt();
                List<Object> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(read(in));
                return l;
            }
            case 9: {
                int n = in.getInt();
                // Maps decode to a LinkedHashMap that keeps wire order; Flutter's codec gives a
                // HashMap.
                Map<Object, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) m.put(read(in), read(in));
                return m;
            }
            default: throw new IllegalArgumentException("Message corrupted: tag " + tag);
        }
    }
}
