/*
 * wrapText takes per-glyph advances in 1/256 px and returns one packed int per line.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Wrapping of bitmap-font text into lines (width << 20 | start << 8 | count). */
public class TextTest {
    @Test
    public void aWordWiderThanTheLineTakesOneLineAtTheEndAndBeforeANewline() {
        TextRenderer.setFontStyle(128);
        int[] advances = new int[6];
        java.util.Arrays.fill(advances, 6 << 8);   // 6 px a glyph
        // Four 6 px glyphs make 24 px, over the 10 px limit, yet they stay as one line starting at
        // 0: 24<<20 | 4.
        assertArrayEquals(new int[] {24 << 20 | 4}, TextRenderer.wrapText(new int[] {6 << 8, 6 << 8, 6 << 8, 6 << 8}, "AAAA", 10));
        // The newline ends line one, and B starts at index 5 as a 6 px line of one glyph.
        assertArrayEquals(new int[] {24 << 20 | 4, 6 << 20 | 5 << 8 | 1}, TextRenderer.wrapText(advances, "AAAA\nB", 10));
    }
}
