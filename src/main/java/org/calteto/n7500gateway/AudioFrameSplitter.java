/*
 * Splits a byte stream into frames bounded by 0x7e bytes, undoing 0x7d escapes, and keeps only
 * frames whose first byte is 0x00, 0x01 or 0x03. State persists across feed calls, so a frame may
 * span several chunks, and reset clears it.
 */
package org.calteto.n7500gateway;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Extracts complete 0x7e-delimited audio frames without allocating a frame per byte. */
public final class AudioFrameSplitter {
    private static final int MAX_FRAME = 16384;
    private final ByteArrayOutputStream current = new ByteArrayOutputStream(512);
    private boolean inFrame, escaping;

    public synchronized void reset() { current.reset(); inFrame = escaping = false; }

    /**
     * Returns null, not an empty list, when no accepted frame closes within this chunk.
     */
    public synchronized List<byte[]> feed(byte[] data, int offset, int length) {
        List<byte[]> result = null;
        for (int i = offset, end = offset + length; i < end; i++) {
            int b = data[i] & 0xff;
            if (b == 0x7e) {
                // A delimiter that arrives while an escape is pending discards the partial frame.
                if (inFrame && current.size() > 0 && !escaping) {
                    byte[] frame = current.toByteArray();
                    int type = frame[0] & 0xff;
                    if (type == 0x00 || type == 0x01 || type == 0x03) {
                        if (result == null) result = new ArrayList<>(4);
                        result.add(frame);
                    }
                }
                current.reset(); inFrame = true; escaping = false;
            } else if (inFrame) {
                // The escaped byte is XORed with 0x20, so 0x7d 0x5e yields 0x7e.
                if (escaping) { current.write(b ^ 0x20); escaping = false; }
                else if (b == 0x7d) escaping = true;
                else current.write(b);
                // Once a frame passes 16384 bytes it is dropped, and the following bytes are
                // ignored until the next 0x7e.
                if (current.size() > MAX_FRAME) { current.reset(); inFrame = escaping = false; }
            }
        }
        return result;
    }
}
