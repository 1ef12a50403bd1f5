/*
 * Plain unit checks of TxGuard's lease timing and AudioFrameSplitter's framing, run without
 * Android.
 */
package org.calteto.n7500gateway;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test public void txGuardLeasesOnlyWhileArmedAndLapses() {
        TxGuard g = new TxGuard(); g.lease(0); assertFalse(g.canSend(0) || g.expired(0));
        // A lease at 1000 moves the deadline to 2500, so sending is allowed at 2499 and expired
        // from 2500 on.
        g.arm(0); g.lease(1000); assertTrue(g.canSend(2499) && !g.expired(2499) && g.expired(2500) && !g.canSend(2500));
        g.release(); assertFalse(g.canSend(0) || g.expired(9999));
    }

    private static String feed(AudioFrameSplitter s, String hex) {
        // Wraps the input in a zero byte on each side and feeds from offset 1 with length minus 2,
        // so the splitter must honour offset and length. Frames are joined with " |".
        byte[] b = Console.bytes("00" + hex + "00"); var f = s.feed(b, 1, b.length - 2);
        return f == null ? null : f.stream().map(Console::hex).reduce("", (x, y) -> x + " |" + y);
    }

    @Test public void splitterCutsWholeUnescapedFramesOfKeptTypes() {
        AudioFrameSplitter s = new AudioFrameSplitter();
        assertNull(feed(s, "057e017d"));
        assertEquals(" | 01 7e 02 | 00 07 | 03", feed(s, "5e027e7e02097e00077e037e"));
        assertNull(feed(s, "017d7e0102"));
        // Without the reset, the leftover 01 02 plus 03 would make a frame. After the reset, 03
        // before the 7e yields nothing.
        s.reset(); assertNull(feed(s, "037e"));
        assertNull(feed(s, "7e01" + "00".repeat(16384) + "7e"));
        // The oversized frame gave nothing, yet its closing 7e still opens the next frame.
        assertEquals(" | 01 05", feed(s, "01057e"));
    }
}
