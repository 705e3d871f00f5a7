/*
 * Renders text either with a MIDP system font or with bitmap glyph sheets from glyphSets, chosen
 * by bit 128 of fontStyle. It also holds shared helpers for input flag snapshots, stream reading,
 * colour blending, easing, distance and rectangle tests. setFontStyle must run first, since the
 * text methods read fontStyle, font and fontIndex. In bitmap mode, encodeGlyphs turns a string
 * into per-character entries (advance << 8 | glyph index). wrapText packs those entries into line
 * entries, and drawWrappedLines draws each visible line through drawGlyphRun.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	private static final int[] codes = new int[]{-3, -4, -1, -2, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
	/**
	 * Bits that commitFlags removes from flags; zeroed on every commit.
	 */
	public static int pendingBits = 0;
	/**
	 * Bits gathered since the last commit; commitFlags copies them to savedNewFlags and then
	 * zeroes them.
	 */
	public static int newBits = 0;
	/**
	 * Stays set across commits except for bits also present in pendingBits.
	 */
	public static int flags = 0;
	public static int savedFlags = 0;
	public static int savedNewFlags = 0;
	public static AnimatedSprite[] glyphSets;
	public static int fontStyle;
	private static Font font;
	private static int fontIndex;
	public static int spacing;
	public static int spaceWidth;

	static {
		spacing = 1;
		spaceWidth = 4;
	}

	/**
	 * The snapshot read by hasSavedFlag and hasSavedNewFlag is taken before pending bits are
	 * removed, so a bit in both flags and pendingBits still counts as saved until the next commit.
	 */
	public static void commitFlags() {
		savedFlags = flags;
		savedNewFlags = newBits;
		flags &= ~pendingBits;
		pendingBits = 0;
		newBits = 0;
	}

	public static void clearFlags() {
		flags = 0;
		pendingBits = 0;
		newBits = 0;
		savedFlags = 0;
		savedNewFlags = 0;
	}

	public static boolean hasSavedFlag(int mask) {
		return (savedFlags & mask) != 0;
	}

	public static boolean hasSavedNewFlag(int mask) {
		return (savedNewFlags & mask) != 0;
	}

	/**
	 * Style values 0 to 3 give the proportional face (64), plain (0) or bold (1), at small (8) or
	 * medium (0) size. Any other value, including any style with bit 128, yields null.
	 */
	private static Font createFont(int style) {
		if ((style & 128) == 0) {
			switch (style) {
				case 0:
					return Font.getFont(64, 0, 8);
				case 1:
					return Font.getFont(64, 1, 8);
				case 2:
					return Font.getFont(64, 0, 0);
				case 3:
					return Font.getFont(64, 1, 0);
			}
		}

		return null;
	}

	public static void setFontStyle(int style) {
		fontStyle = style;
		font = createFont(style);
		// With bit 128 set, the low seven bits index glyphSets; in system-font mode fontIndex is
		// -1.
		fontIndex = (style & 128) != 0 ? style & 127 : -1;
	}

	// Two passes: the first counts the lines, the second fills the packed
	// entries (width << 20 | start << 8 | length).
	public static int[] wrapText(int[] advances, String text, int availWidth) {
		// lineCount from the counting pass sizes the array for the writing pass and is then
		// recounted, so both passes must take the same branches.
		int lineCount = 0;
		int lineWidth = 0;
		int[] lines = null;
		int length = advances.length;

		for (int pass = 0; pass < 2; pass++) {
			boolean writeMode = (pass & 1) != 0;
			if (writeMode) {
				lines = new int[lineCount];
			}

			lineCount = 0;
			int writeIndex = 0;
			int lineStart = 0;
			int lineEnd = 0;
			int charIdx = 0;

			while (true) {
				// Past the virtual trailing space, any text after the last break becomes the final
				// line, running to the end of advances.
				if (charIdx > length) {
					if (lineStart < length) {
						if (writeMode) {
							// Starts and widths keep 12 bits and lengths 8 bits in each entry;
							// larger values are cut by the masks.
							lines[writeIndex] = (sumWidthRange(advances, lineStart, advances.length - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | advances.length - lineStart & 255;
						}

						++lineCount;
					}
					break;
				}

				// Index length reads as a virtual space, which forces a width check on the last
				// word.
				char ch = ' ';
				if (charIdx < length) {
					ch = text.charAt(charIdx);
				}

				// lineEnd is the last character before the latest break that still fitted;
				// lineStart == lineEnd means no break has fitted yet on this line.
				if (ch == ' ' || ch == '\n') {
					if (lineStart != charIdx + 1) {
						lineWidth = sumWidthRange(advances, lineStart, charIdx - lineStart);
						// With six-pixel advances, text "AB CD EF" and availWidth 30: the space at
						// 5 measures 30 and fits, so lineEnd becomes 4. The virtual space at 8
						// measures 48, so 30 << 20 | 0 << 8 | 5 is written and the next line
						// starts at 6, leaving "EF" (12 wide) as the final line.
						if (lineWidth > availWidth) {
							// A single word wider than the area becomes a line of its own rather
							// than being split.
							if (lineStart == lineEnd) {
								if (writeMode) {
									lines[writeIndex++] = (lineWidth & 4095) << 20 | (lineStart & 4095) << 8 | charIdx - lineStart & 255;
								}

								lineEnd = charIdx + 1;
								lineStart = charIdx + 1;
							} else {
								if (writeMode) {
									// The width is recomputed only when writing; the counting pass
									// needs only the count.
									lineWidth = sumWidthRange(advances, lineStart, lineEnd + 1 - lineStart);
									lines[writeIndex++] = (lineWidth & 4095) << 20 | (lineStart & 4095) << 8 | lineEnd + 1 - lineStart & 255;
								}

								// The new line starts after the space that follows lineEnd and
								// already holds the word just measured, which is not rechecked
								// until the next break.
								lineStart = lineEnd + 2;
								lineEnd = charIdx - 1;
							}

							++lineCount;
						} else {
							lineEnd = charIdx - 1;
						}
					}

					// A newline right after an over-wide word ends the line that word already closed.
					if (ch == '\n' && lineStart <= charIdx) {
						if (writeMode) {
							if (lineStart != charIdx) {
								lines[writeIndex] = (sumWidthRange(advances, lineStart, charIdx - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | charIdx - lineStart & 255;
							} else {
								// An empty line is stored as -1; drawWrappedLines skips it but
								// still moves down by one line.
								lines[writeIndex] = -1;
							}

							++writeIndex;
						}

						++lineCount;
						lineEnd = charIdx + 1;
						lineStart = charIdx + 1;
					}
				}

				++charIdx;
			}
		}

		return lines;
	}

	/**
	 * Draws only in bitmap mode, stepping y by lineHeight + lineSpacing from scrollY, with xOffset
	 * and yOffset shifting the whole block.
	 */
	public static void drawWrappedLines(Graphics gfx, int[] advances, int[] lines, int xOffset, int yOffset,
			int areaWidth, int areaHeight, int scrollY, int lineSpacing, boolean centered, int maxChars) {
		if ((fontStyle & 128) != 0) {
			int lineHeight = getLineHeight();
			// Lines wholly above the top are skipped by arithmetic: lineHeight 8, lineSpacing 2
			// and scrollY -25 give firstLine 2 and a first drawY of -5.
			int firstLine = scrollY < 0 ? -scrollY / (lineHeight + lineSpacing) : 0;
			int drawY = scrollY + firstLine * (lineHeight + lineSpacing);

			for (int lineIdx = firstLine; lineIdx < lines.length; lineIdx++) {
				if (lines[lineIdx] != -1) {
					int charCount = lines[lineIdx] & 255;
					// Only lines overlapping 0..areaHeight are drawn; the others still advance
					// drawY.
					if (drawY + lineHeight > 0 && drawY < areaHeight) {
						int charStart = lines[lineIdx] >> 8 & 4095;
						int lineWidth = lines[lineIdx] >> 20 & 4095;
						// The low byte of an entry is its character count; it is clamped so
						// drawing stops at character position maxChars.
						if (charCount > maxChars - charStart) {
							charCount = maxChars - charStart;
						}
						// Reaching the maxChars limit ends the whole draw, not just this line.
						if (charCount <= 0) {
							return;
						}
						if (centered) {
							// Centring uses half the leftover width: areaWidth 100 and lineWidth
							// 40 start the line at xOffset + 30.
							drawGlyphRun(gfx, advances, charStart, charCount, xOffset + (areaWidth - lineWidth >> 1), yOffset + drawY);
						} else {
							drawGlyphRun(gfx, advances, charStart, charCount, xOffset, yOffset + drawY);
						}
					}
				}
				drawY += lineHeight + lineSpacing;
				if (drawY > areaHeight) {
					return;
				}
			}
		}
	}

	/**
	 * Every line but the last takes the line height plus lineSpacing, and the last takes the bare
	 * height. In bitmap mode the last line counts as 10, so three lines with spacing 2 measure 2 *
	 * 10 + 10 = 30.
	 */
	public static int measureHeight(int[] lines, int lineSpacing) {
		return (fontStyle & 128) == 0 ? (lines.length - 1) * (font.getHeight() + lineSpacing) + font.getHeight()
				: (lines.length - 1) * (8 + lineSpacing) + 10;
	}

	/**
	 * Maps only upper-case forms, so callers upper-case first. A-Z become 0-25, digits 26-35,
	 * punctuation 36-46, U+00BF..U+00DF 47-79, and the remaining symbols 80-88; any other
	 * character gives -1.
	 */
	private static int charToGlyphIndex(char ch) {
		int idx = -1;
		if (ch >= 'A' && ch <= 'Z') {
			idx = ch - 65;
		} else if (ch >= '0' && ch <= '9') {
			idx = 26 + (ch - 48);
		} else if (ch == ',') {
			idx = 36;
		}
		else if (ch == '.') {
			idx = 37;
		}
		else if (ch == ':') {
			idx = 38;
		}
		else if (ch == '"') {
			idx = 39;
		}
		else if (ch == '/') {
			idx = 40;
		}
		else if (ch == '?') {
			idx = 41;
		}
		else if (ch == '!') {
			idx = 42;
		}
		else if (ch != '\'' && ch != '\u00b4' && ch != '`') {
			if (ch == '(') {
				idx = 44;
			}
			else if (ch == ')') {
				idx = 45;
			}
			else if (ch == '$') {
				idx = 80;
			}
			else if (ch == '#') {
				idx = 81;
			}
			else if (ch == '-') {
				idx = 82;
			}
			else if (ch == '+') {
				idx = 83;
			}
			else if (ch == '*') {
				idx = 84;
			}
			else if (ch == '@') {
				idx = 86;
			}
			else if (ch == '\u00a9') {
				idx = 85;
			}
			else if (ch == '&') {
				idx = 87;
			}
			else if (ch == '\u0153') {
				idx = 88;
			}
			else if (ch == '\u00a1') {
				idx = 46;
			}
			else if (ch >= '\u00bf' && ch <= '\u00df') {
				// For example U+00C0 (192) maps to 48.
				idx = 47 + ch - 191;
			}
		} else {
			idx = 43;
		}

		return idx;
	}

	/**
	 * Every mapped glyph advances exactly 6 whichever branch runs, and an unmapped character
	 * advances 2, so frame widths are ignored. Any exception is printed and swallowed; nothing is
	 * drawn in system-font mode.
	 */
	public static void drawString(Graphics gfx, int x, int y, String text) {
		try {
			if ((fontStyle & 128) != 0) {
				int len = text.length();
				text = text.toUpperCase();

				for (int i = 0; i < len; ++i) {
					char ch = text.charAt(i);
					int gi;
					if ((gi = charToGlyphIndex(ch)) != -1) {
						glyphSets[fontIndex].draw(gfx, x, y, gi + 1, false);
						if (fontIndex != 128 && fontIndex != 130) {
							x += 6;
						} else {
							x += 6;
						}
					} else {
						x += 2;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entries with index 89 or more, including the 255 that encodeGlyphs stores for unmapped
	 * characters, are not drawn. They add 3 plus their stored advance instead.
	 */
	public static void drawGlyphs(Graphics gfx, int x, int y, int[] encoded) {
		if ((fontStyle & 128) != 0) {
			int len = encoded.length;

			for (int i = 0; i < len; ++i) {
				int idx = encoded[i] & 255;
				int width = encoded[i] >> 8 & 255;
				if (idx < 89) {
					glyphSets[fontIndex].draw(gfx, x, y, idx + 1, false);
				} else if (idx >= 89) {
					x += 3;
				}

				x += width;
			}

		}
	}

	/**
	 * Differs from drawGlyphs in three ways: gaps add spaceWidth, at most maxChars entries are
	 * drawn, and a null array draws nothing.
	 */
	public static void drawGlyphsLimited(Graphics gfx, int x, int y, int[] encoded, int maxChars) {
		if (encoded != null) {
			if ((fontStyle & 128) != 0) {
				int len = maxChars < encoded.length ? maxChars : encoded.length;

				for (int i = 0; i < len; ++i) {
					int idx = encoded[i] & 255;
					int width = encoded[i] >> 8 & 255;
					if (idx < 89) {
						glyphSets[fontIndex].draw(gfx, x, y, idx + 1, false);
					} else if (idx >= 89) {
						x += spaceWidth;
					}

					x += width;
				}

			}
		}
	}

	/**
	 * Reads count entries from startIdx, so startIdx + count must stay within encoded;
	 * drawWrappedLines supplies these from wrapText entries.
	 */
	private static void drawGlyphRun(Graphics gfx, int[] encoded, int startIdx, int count, int x, int y) {
		if (encoded != null) {
			if ((fontStyle & 128) != 0) {
				int srcIdx = startIdx;

				for (int i = 0; i < count; ++srcIdx) {
					int idx = encoded[srcIdx] & 255;
					int width = encoded[srcIdx] >> 8 & 255;
					if (idx < 89) {
						glyphSets[fontIndex].draw(gfx, x, y, idx + 1, false);
					} else if (idx >= 89) {
						x += spaceWidth;
					}

					x += width;
					++i;
				}

			}
		}
	}

	/**
	 * Returns null for null text or in system-font mode. A glyph's advance is its frame rectangle
	 * width plus spacing, or 6 when it has no rectangle. An unmapped character gets
	 * (frameSizes[0][0] + spacing) >> 1, because + binds before >>, and its -1 index is stored as
	 * 255 by the mask.
	 */
	public static int[] encodeGlyphs(String text) {
		if (text != null) {
			if ((fontStyle & 128) != 0) {
				int len = text.length();
				int[] encoded = new int[len];
				text = text.toUpperCase();

				for (int i = 0; i < len; ++i) {
					int charWidth = 0;
					int gi;
					if ((gi = charToGlyphIndex(text.charAt(i))) != -1) {
						if (glyphSets[fontIndex].frameRects[gi] != null) {
							charWidth = glyphSets[fontIndex].frameRects[gi][2] + spacing;
						} else if (fontIndex != 128 && fontIndex != 130) {
							charWidth = 6;
						} else {
							charWidth = 6;
						}
					} else {
						charWidth = glyphSets[fontIndex].frameSizes[0][0] + spacing >> 1;
					}

					encoded[i] = charWidth << 8 | gi & 255;
				}

				return encoded;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Bitmap widths follow encodeGlyphs, except that an unmapped character counts the full
	 * frameSizes[0][0] + spacing, not half. So the result differs from totalWidth(encodeGlyphs(s))
	 * when s holds unmapped characters.
	 */
	public static int stringWidth(String s) {
		int x = 0;
		if ((fontStyle & 128) == 0) {
			x = font.stringWidth(s);
		} else {
			int len = s.length();
			int charWidth = 0;
			s = s.toUpperCase();

			for (int i = 0; i < len; ++i) {
				int gi;
				if ((gi = charToGlyphIndex(s.charAt(i))) != -1) {
					if (glyphSets[fontIndex].frameRects[gi] != null) {
						charWidth = glyphSets[fontIndex].frameRects[gi][2] + spacing;
					} else if (fontIndex != 128 && fontIndex != 130) {
						charWidth = 6;
					} else {
						charWidth = 6;
					}
				} else {
					charWidth = glyphSets[fontIndex].frameSizes[0][0] + spacing;
				}

				x += charWidth;
			}
		}

		return x;
	}

	/**
	 * Sums the advance byte of count entries from startIdx; returns -1 in system-font mode.
	 */
	private static int sumWidthRange(int[] encoded, int startIdx, int count) {
		if ((fontStyle & 128) != 0) {
			int total = 0;
			int srcIdx = startIdx;

			for (int i = 0; i < count; ++srcIdx) {
				total += encoded[srcIdx] >> 8 & 255;
				++i;
			}

			return total;
		} else {
			return -1;
		}
	}

	public static int getLineHeight() {
		// Bitmap lines are a fixed 8 high.
		return (fontStyle & 128) == 0 ? font.getHeight() : 8;
	}

	/**
	 * Sums the advance byte of every entry, with no font-mode check.
	 */
	public static int totalWidth(int[] encoded) {
		return sumWidths(encoded, encoded.length);
	}

	private static int sumWidths(int[] encoded, int count) {
		int total = 0;

		for (int i = 0; i < count; ++i) {
			total += encoded[i] >> 8 & 255;
		}

		return total;
	}

	/**
	 * Reads at most 1024 bytes per call and returns early with a short count when read gives -1 or
	 * 0. A len of 0 returns 0 after one zero-length read.
	 */
	public static final int readFully(InputStream stream, byte[] dest, int off, int len) throws IOException {
		int bytesRead = 0;

		int n;
		do {
			n = 1024;
			int k = len - bytesRead;
			if (k < 1024) {
				n = k;
			}

			k = stream.read(dest, off, n);
			if (k < 1) {
				return bytesRead;
			}

			bytesRead += k;
			off += k;
		} while (bytesRead < len);

		return bytesRead;
	}

	/**
	 * Stops silently when skip returns less than 1, so fewer than n bytes may be skipped without
	 * the caller knowing.
	 */
	public static final void skipFully(InputStream stream, int n) throws IOException {
		int skipped = 0;

		do {
			int k;
			if ((k = (int)stream.skip(n - skipped)) < 1) {
				return;
			}

			skipped += k;
		} while (skipped < n);
	}

	/**
	 * t is a weight out of 256, and each channel becomes from + ((to - from) * t >> 8); the alpha
	 * byte is dropped. Blending 0x000000 to 0xFF0000 at t 128 gives red 255 * 128 >> 8 = 127, so
	 * 0x7F0000.
	 */
	public static int blendColor(int from, int to, int t) {
		if (t <= 0) {
			return from;
		} else if (t >= 256) {
			return to;
		} else {
			int fromR = (from & 16711680) >> 16;
			int fromG = (from & '\uff00') >> 8;
			int fromB = from & 255;
			int toR = (to & 16711680) >> 16;
			int toG = (to & '\uff00') >> 8;
			int toB = to & 255;
			int outR = toR - fromR;
			// The arithmetic shift floors negative differences: red 255 to 0 at t 128 gives -32640
			// >> 8 = -128, then 127.
			outR = outR * t >> 8;
			outR += fromR;
			outR &= 255;
			int outG = toG - fromG;
			outG = outG * t >> 8;
			outG += fromG;
			outG &= 255;
			int outB = toB - fromB;
			outB = outB * t >> 8;
			outB += fromB;
			outB &= 255;
			return outR << 16 | outG << 8 | outB;
		}
	}

	/**
	 * Maps 0..256 onto 0..256 with a flat start. For t 128 this gives (-1344 + 4096) / 22 = 125,
	 * and for t 256 it gives (-10752 + 16384) / 22 = 256.
	 */
	public static int cubicEase(int t) {
		if (t >= 256) {
			return 256;
		} else {
			return t <= 0 ? 0 : (int) ((-42L * t * t * t >> 16) + ((long) (64 * t * t) >> 8)) / 22;
		}
	}

	/**
	 * The result is the distance scaled by 16, because approxSqrt with precision 8 takes the root
	 * of the squared distance shifted left 8; points 3 apart give 48.
	 */
	public static int approxDistance(int x1, int y1, int x2, int y2) {
		long lx = Math.abs(x1 - x2);
		long ly = Math.abs(y1 - y2);
		return approxSqrt(lx * lx + ly * ly, 8);
	}

	// Five Newton iterations on a fixed-point value.
	private static int approxSqrt(long x, int precision) {
		long y = x >> 1;

		int i;
		for (i = 0; i < 5 && y != 0L; ++i) {
			// Each step averages y and (x << precision) / y, starting from x / 2. When x >> 1 is 0
			// the loop does not run and 0 is returned.
			y = (int) (y + ((x << precision) / y) >> 1);

		}

		return (int) y;
	}

	/**
	 * Strict test: a difference equal to deltaX or deltaY fails.
	 */
	public static boolean withinRange(int x, int y, int x2, int y2, int deltaX, int deltaY) {
		return Math.abs(x - x2) < deltaX && Math.abs(y - y2) < deltaY;
	}

	/**
	 * Each size array holds offset x, offset y, half width and half height, and each centre is
	 * position plus offset. The test passes when centre distances are at most the summed half
	 * sizes on both axes, so touching edges count.
	 */
	public static boolean rectsOverlap(int[] rectPosA, int[] rectSizeA, int[] rectPosB, int[] rectSizeB) {
		int aOffsetX = rectSizeA[0];
		int aOffsetY = rectSizeA[1];
		int bOffsetX = rectSizeB[0];
		int bOffsetY = rectSizeB[1];
		int distanceX = Math.abs(rectPosA[0] + aOffsetX - (rectPosB[0] + bOffsetX));
		int distanceY = Math.abs(rectPosA[1] + aOffsetY - (rectPosB[1] + bOffsetY));
		return distanceX <= rectSizeA[2] + rectSizeB[2] && distanceY <= rectSizeA[3] + rectSizeB[3];
	}

	/**
	 * Same inclusive centre test as rectsOverlap, against the sprite's attackRect and a point.
	 */
	public static boolean pointInSprite(int x, int y, GameObject sprite) {
		return Math.abs(sprite.position[0] + sprite.attackRect[0] - x) <= sprite.attackRect[2]
				&& Math.abs(sprite.position[1] + sprite.attackRect[1] - y) <= sprite.attackRect[3];
	}

	/**
	 * centerPos is added as given, while offsets and half sizes are shifted right by
	 * GameScene.tileShift; each side spans twice the half size.
	 */
	public static void drawCenteredRect(Graphics gfx, int[] centerPos, int[] sizeAndOffset) {
		gfx.drawRect(centerPos[0] + (sizeAndOffset[0] - sizeAndOffset[2] >> GameScene.tileShift),
				centerPos[1] + (sizeAndOffset[1] - sizeAndOffset[3] >> GameScene.tileShift),
				sizeAndOffset[2] << 1 >> GameScene.tileShift, sizeAndOffset[3] << 1 >> GameScene.tileShift);
	}

	/**
	 * Arithmetic shifts round negative coordinates toward minus infinity, so -1 and 0 fall in
	 * different cells.
	 */
	public static final boolean sameCell(int xa, int ya, int xb, int yb) {
		return xa >> GameScene.tileShiftBig == xb >> GameScene.tileShiftBig && ya >> GameScene.tileShiftBig == yb >> GameScene.tileShiftBig;
	}
}
