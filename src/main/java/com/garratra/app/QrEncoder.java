/*
 * Encodes a string as a QR symbol in byte mode, versions 1 to 10, at error correction level L with
 * mask pattern 0. encode converts the text to UTF-8, picks the smallest version that fits, and
 * builds interleaved data and Reed-Solomon codewords. It then fills a square grid in a fixed
 * order: function patterns first, which also mark their modules reserved, then data bits into
 * unreserved modules, then the mask over those same modules, then format bits. The resulting
 * Matrix lists modules row by row, with '1' for dark.
 */
package com.garratra.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class QrEncoder {
  static final int MAX_VERSION = 10;
  /**
   * Per-version tables are indexed by version, so entry 0 is unused. For example, version 1 has 26
   * codewords in one block, 19 of them data and 7 error correction.
   */
  private static final int[] TOTAL_CODEWORDS = {0, 26, 44, 70, 100, 134, 172, 196, 242, 292, 346};
  private static final int[] EC_CODEWORDS_PER_BLOCK = {0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18};
  private static final int[] BLOCKS_GROUP_1 = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2};
  private static final int[] DATA_CODEWORDS_GROUP_1 = {0, 19, 34, 55, 80, 108, 68, 78, 97, 116, 68};
  private static final int[] BLOCKS_GROUP_2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
  private static final int[] DATA_CODEWORDS_GROUP_2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 69};
  private static final int[][] ALIGNMENT_POSITIONS = {null, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}};
  /**
   * GF(256) antilog and log tables built from polynomial 0x11d. The second half of EXPONENT
   * repeats the first, so multiply can add two logarithms (up to 254 + 254) without reducing
   * modulo 255.
   */
  private static final int[] EXPONENT = new int[512];
  private static final int[] LOGARITHM = new int[256];

  static {
    int value = 1;
    for (int i = 0; i < 255; i++) {
      EXPONENT[i] = value;
      value <<= 1;
      if ((value & 0x100) != 0) value ^= 0x11d;
    }
    for (int i = 255; i < 512; i++) EXPONENT[i] = EXPONENT[i - 255];
    for (int i = 0; i < 255; i++) LOGARITHM[EXPONENT[i]] = i;
  }

  private QrEncoder() {}

  static Matrix encode(String value) {
    // Empty input and payloads too long for version 10 both end in IllegalArgumentException.
    if (value == null || value.isEmpty()) throw new IllegalArgumentException("empty qr payload");
    byte[] payload = value.getBytes(StandardCharsets.UTF_8);
    int version = chooseVersion(payload.length);
    // Version 1 is 21 modules per side and version 10 is 57.
    int size = version * 4 + 17;
    int[] data = buildCodewords(payload, version);
    boolean[][] modules = new boolean[size][size];
    boolean[][] reserved = new boolean[size][size];
    drawFunctionPatterns(modules, reserved, version);
    drawCodewords(modules, reserved, data);
    applyMask(modules, reserved);
    drawFormatBits(modules, size);
    return new Matrix(size, cells(modules, size));
  }

  private static int chooseVersion(int length) {
    for (int version = 1; version <= MAX_VERSION; version++) {
      // The length field is 8 bits through version 9 and 16 bits at version 10. For example, 17
      // bytes need 4 + 8 + 136 = 148 bits, within version 1's 152, while 18 bytes need 156 and
      // move to version 2. The largest accepted payload is 271 bytes.
      int countBits = version < 10 ? 8 : 16;
      int bits = 4 + countBits + length * 8;
      if (bits <= dataCodewords(version) * 8) return version;
    }
    throw new IllegalArgumentException("qr payload too long");
  }

  private static int dataCodewords(int version) {
    return BLOCKS_GROUP_1[version] * DATA_CODEWORDS_GROUP_1[version]
      + BLOCKS_GROUP_2[version] * DATA_CODEWORDS_GROUP_2[version];
  }

  private static int[] buildCodewords(byte[] payload, int version) {
    int dataBytes = dataCodewords(version);
    int[] bits = new int[dataBytes * 8];
    int cursor = 0;
    // Mode indicator 0100 selects byte mode; the count and bytes follow, most significant bit
    // first.
    cursor = appendBits(bits, cursor, 0b0100, 4);
    cursor = appendBits(bits, cursor, payload.length, version < 10 ? 8 : 16);
    for (byte item : payload) cursor = appendBits(bits, cursor, item & 0xff, 8);
    // Up to four zero terminator bits, fewer when space runs out, then zero bits to a byte
    // boundary. For example, 17 bytes at version 1 reach 148 bits plus 4, filling all 152 with no
    // 0xEC/0x11 padding.
    cursor = appendBits(bits, cursor, 0, Math.min(4, bits.length - cursor));
    cursor = appendBits(bits, cursor, 0, (8 - cursor % 8) % 8);
    int pad = 0xec;
    while (cursor < bits.length) {
      cursor = appendBits(bits, cursor, pad, 8);
      pad = pad == 0xec ? 0x11 : 0xec;
    }
    int[] codewords = new int[dataBytes];
    for (int index = 0; index < dataBytes; index++) {
      int byteValue = 0;
      for (int bit = 0; bit < 8; bit++) byteValue = (byteValue << 1) | bits[index * 8 + bit];
      codewords[index] = byteValue;
    }
    int ecCount = EC_CODEWORDS_PER_BLOCK[version];
    int group1Blocks = BLOCKS_GROUP_1[version];
    int group1Data = DATA_CODEWORDS_GROUP_1[version];
    int group2Blocks = BLOCKS_GROUP_2[version];
    int group2Data = DATA_CODEWORDS_GROUP_2[version];
    int totalBlocks = group1Blocks + group2Blocks;
    int[][] dataBlocks = new int[totalBlocks][];
    int[][] ecBlocks = new int[totalBlocks][];
    int source = 0;
    // Consecutive blocks each get ecCount error-correction codewords; version 10 splits into
    // blocks of 68, 68, 69 and 69.
    for (int block = 0; block < totalBlocks; block++) {
      int length = block < group1Blocks ? group1Data : group2Data;
      dataBlocks[block] = Arrays.copyOfRange(codewords, source, source + length);
      ecBlocks[block] = reedSolomon(dataBlocks[block], ecCount);
      source += length;
    }
    int[] interleaved = new int[TOTAL_CODEWORDS[version]];
    int index = 0;
    int maxData = Math.max(group1Data, group2Data);
    // Takes the first codeword of every block, then the second, and so on, skipping exhausted
    // shorter blocks; at version 10, position 68 comes only from blocks 2 and 3. Error-correction
    // codewords follow in the same way, giving 274 + 4 × 18 = 346.
    for (int position = 0; position < maxData; position++) {
      for (int block = 0; block < totalBlocks; block++) {
        if (position < dataBlocks[block].length) interleaved[index++] = dataBlocks[block][position];
      }
    }
    for (int position = 0; position < ecCount; position++) {
      for (int block = 0; block < totalBlocks; block++) interleaved[index++] = ecBlocks[block][position];
    }
    return interleaved;
  }

  private static int appendBits(int[] bits, int cursor, int value, int length) {
    for (int bit = length - 1; bit >= 0; bit--) {
      bits[cursor++] = (value >> bit) & 1;
    }
    return cursor;
  }

  private static int[] reedSolomon(int[] data, int ecCount) {
    // Generator is the product of (x - α^i) for i from 0 to ecCount-1, keeping only the
    // coefficients below the implied leading 1, highest degree first.
    int[] generator = new int[ecCount];
    generator[ecCount - 1] = 1;
    int root = 1;
    for (int index = 0; index < ecCount; index++) {
      for (int position = 0; position < ecCount; position++) {
        generator[position] = multiply(generator[position], root);
        if (position + 1 < ecCount) generator[position] ^= generator[position + 1];
      }
      root = multiply(root, 2);
    }
    int[] result = new int[ecCount];
    // Shift-register division: the feedback is the data byte XOR the leading remainder term, the
    // remainder shifts left, and the generator scaled by the feedback is added. The final
    // remainder is the block's error correction.
    for (int dataByte : data) {
      int feedback = dataByte ^ result[0];
      System.arraycopy(result, 1, result, 0, ecCount - 1);
      result[ecCount - 1] = 0;
      for (int index = 0; index < ecCount; index++) {
        result[index] ^= multiply(generator[index], feedback);
      }
    }
    return result;
  }

  private static int multiply(int left, int right) {
    // Zero has no logarithm, so it is handled before the lookup.
    if (left == 0 || right == 0) return 0;
    return EXPONENT[LOGARITHM[left] + LOGARITHM[right]];
  }

  private static void drawFunctionPatterns(boolean[][] modules, boolean[][] reserved, int version) {
    int size = modules.length;
    // Timing patterns on row 6 and column 6, dark at even indices; the finders drawn next
    // overwrite their corner stretches.
    for (int index = 0; index < size; index++) {
      setFunction(modules, reserved, 6, index, index % 2 == 0);
      setFunction(modules, reserved, index, 6, index % 2 == 0);
    }
    drawFinder(modules, reserved, 3, 3);
    drawFinder(modules, reserved, size - 4, 3);
    drawFinder(modules, reserved, 3, size - 4);
    int[] positions = ALIGNMENT_POSITIONS[version];
    for (int y = 0; y < positions.length; y++) {
      for (int x = 0; x < positions.length; x++) {
        // Centers that coincide with finder corners are skipped; for example, version 7 positions
        // 6, 22 and 38 give nine centers, of which six are drawn.
        boolean finder = (x == 0 && y == 0)
          || (x == 0 && y == positions.length - 1)
          || (x == positions.length - 1 && y == 0);
        if (!finder) drawAlignment(modules, reserved, positions[x], positions[y]);
      }
    }
    // Reserves the format areas so data and mask skip them; drawFormatBits fills them last.
    for (int index = 0; index <= 8; index++) {
      reserve(reserved, 8, index);
      reserve(reserved, index, 8);
    }
    for (int index = 0; index < 8; index++) {
      reserve(reserved, 8, size - 1 - index);
      reserve(reserved, size - 1 - index, 8);
    }
    // The 18 version bits form a block 3 wide and 6 tall left of the top-right finder, plus its
    // transpose above the bottom-left finder.
    if (version >= 7) {
      int bits = versionBits(version);
      for (int index = 0; index < 18; index++) {
        boolean value = (bits >> index & 1) != 0;
        int x = size - 11 + index % 3;
        int y = index / 3;
        setFunction(modules, reserved, x, y, value);
        setFunction(modules, reserved, y, x, value);
      }
    }
  }

  private static void drawFinder(boolean[][] modules, boolean[][] reserved, int centerX, int centerY) {
    for (int y = -4; y <= 4; y++) {
      for (int x = -4; x <= 4; x++) {
        int xx = centerX + x;
        int yy = centerY + y;
        if (xx < 0 || yy < 0 || xx >= modules.length || yy >= modules.length) continue;
        int distance = Math.max(Math.abs(x), Math.abs(y));
        // By Chebyshev distance, the 3×3 core and the 7×7 border are dark, while ring 2 and the
        // separator ring 4 are light; drawing is clipped at grid edges.
        boolean dark = distance == 0 || distance == 1 || distance == 3;
        setFunction(modules, reserved, xx, yy, dark);
      }
    }
  }

  private static void drawAlignment(boolean[][] modules, boolean[][] reserved, int centerX, int centerY) {
    for (int y = -2; y <= 2; y++) {
      for (int x = -2; x <= 2; x++) {
        int distance = Math.max(Math.abs(x), Math.abs(y));
        setFunction(modules, reserved, centerX + x, centerY + y, distance != 1);
      }
    }
  }

  private static void setFunction(boolean[][] modules, boolean[][] reserved, int x, int y, boolean value) {
    modules[y][x] = value;
    reserved[y][x] = true;
  }

  private static void reserve(boolean[][] reserved, int x, int y) {
    reserved[y][x] = true;
  }

  private static void drawCodewords(boolean[][] modules, boolean[][] reserved, int[] codewords) {
    int size = modules.length;
    int bitIndex = 0;
    int maxBits = codewords.length * 8;
    boolean upward = true;
    // Walks two-column strips from the right edge, alternating up and down, filling unreserved
    // modules right column first.
    for (int right = size - 1; right >= 1; right -= 2) {
      // Column 6 holds timing, so the strips become 5-4, 3-2 and 1-0.
      if (right == 6) right = 5;
      for (int step = 0; step < size; step++) {
        int y = upward ? size - 1 - step : step;
        for (int offset = 0; offset < 2; offset++) {
          int x = right - offset;
          // Unreserved modules left over after the last bit stay light before masking.
          if (reserved[y][x] || bitIndex >= maxBits) continue;
          modules[y][x] = ((codewords[bitIndex >>> 3] >> (7 - (bitIndex & 7))) & 1) != 0;
          bitIndex++;
        }
      }
      upward = !upward;
    }
  }

  private static void applyMask(boolean[][] modules, boolean[][] reserved) {
    int size = modules.length;
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        if (reserved[y][x]) continue;
        // Mask 0 flips unreserved modules where x + y is even; the format bits must name this
        // mask.
        if ((x + y) % 2 == 0) modules[y][x] = !modules[y][x];
      }
    }
  }

  private static void drawFormatBits(boolean[][] modules, int size) {
    // error correction level L with mask 0
    int value = 8;
    // 10-bit BCH remainder of data bits 8 under generator 0x537. 1 << 13 equals 8 << 10, placing
    // the data above that remainder before the fixed XOR mask.
    for (int index = 0; index < 10; index++) value = (value << 1) ^ ((value >>> 9) * 0x537);
    int format = ((1 << 13) | value) ^ 0x5412;
    // First copy: bits 0-5 down column 8 skipping timing row 6, bits 6-8 at (8,7), (8,8) and
    // (7,8), and bits 9-14 along row 8 from column 5 to 0.
    for (int index = 0; index <= 5; index++) set(modules, 8, index, bit(format, index));
    set(modules, 8, 7, bit(format, 6));
    set(modules, 8, 8, bit(format, 7));
    set(modules, 7, 8, bit(format, 8));
    for (int index = 9; index < 15; index++) set(modules, 14 - index, 8, bit(format, index));
    // Second copy: bits 0-7 leftward from the right edge on row 8, bits 8-14 down column 8 to the
    // bottom, plus the always-dark module at (8, size-8).
    for (int index = 0; index < 8; index++) set(modules, size - 1 - index, 8, bit(format, index));
    for (int index = 8; index < 15; index++) set(modules, 8, size - 15 + index, bit(format, index));
    set(modules, 8, size - 8, true);
  }

  private static void set(boolean[][] modules, int x, int y, boolean value) {
    modules[y][x] = value;
  }

  private static boolean bit(int value, int index) {
    return ((value >> index) & 1) != 0;
  }

  private static int versionBits(int version) {
    int value = version;
    // Appends a 12-bit BCH remainder (generator 0x1f25) below the 6-bit version.
    for (int index = 0; index < 12; index++) value = (value << 1) ^ ((value >>> 11) * 0x1f25);
    return (version << 12) | value;
  }

  /**
   * Row-major, so module (x, y) is character y * size + x.
   */
  private static String cells(boolean[][] modules, int size) {
    StringBuilder builder = new StringBuilder(size * size);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) builder.append(modules[y][x] ? '1' : '0');
    }
    return builder.toString();
  }

  static final class Matrix {
    final int size;
    final String cells;

    Matrix(int size, String cells) {
      this.size = size;
      this.cells = cells;
    }
  }
}
