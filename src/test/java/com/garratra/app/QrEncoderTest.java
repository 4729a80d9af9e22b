package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class QrEncoderTest {
    // Byte-mode capacity at level L for versions 1..10 (ISO/IEC 18004, table 7).
    private static final int[] CAPACITY = {0, 17, 32, 53, 78, 106, 134, 154, 192, 230, 271};
    private static final int[][] ALIGNMENT = {{}, {6, 18}, {6, 22, 38}, {6, 28, 50}};

    private static boolean dark(QrEncoder.Matrix m, int x, int y) {
        return m.cells.charAt(y * m.size + x) == '1';
    }

    private static int bchRemainder(int value, int dataBits, int checkBits, int generator) {
        int rem = value << checkBits;
        for (int bit = dataBits + checkBits - 1; bit >= checkBits; bit--) {
            if ((rem >> bit & 1) != 0) rem ^= generator << (bit - checkBits);
        }
        return rem;
    }

    @Test
    public void sizeGrowsByFourPerVersionAndOverlongInputIsRefused() {
        for (int version = 1; version <= 10; version++) {
            QrEncoder.Matrix m = QrEncoder.encode("x".repeat(CAPACITY[version]));
            assertEquals("version " + version, 17 + 4 * version, m.size);
            assertEquals(m.size * m.size, m.cells.length());
            if (version < 10) assertEquals(21 + 4 * version, QrEncoder.encode("x".repeat(CAPACITY[version] + 1)).size);
        }
        // Capacity counts UTF-8 bytes: 9 Cyrillic letters are 18 bytes.
        assertEquals(25, QrEncoder.encode("я".repeat(9)).size);
        assertThrows(IllegalArgumentException.class, () -> QrEncoder.encode("x".repeat(272)));
        assertThrows(IllegalArgumentException.class, () -> QrEncoder.encode(""));
        assertThrows(IllegalArgumentException.class, () -> QrEncoder.encode(null));
    }

    @Test
    public void functionPatternsAndFormatInformationFollowTheSpec() {
        int[] versions = {1, 2, 7, 10};
        for (int v = 0; v < versions.length; v++) {
            QrEncoder.Matrix m = QrEncoder.encode("x".repeat(CAPACITY[versions[v]]));
            int size = m.size;
            String at = "version " + versions[v];
            int[][] finders = {{0, 0}, {size - 7, 0}, {0, size - 7}};
            for (int[] f : finders) {
                for (int dy = 0; dy < 7; dy++) {
                    for (int dx = 0; dx < 7; dx++) {
                        boolean ring = Math.max(Math.abs(dx - 3), Math.abs(dy - 3)) == 2;
                        assertEquals(at + " finder", !ring, dark(m, f[0] + dx, f[1] + dy));
                    }
                }
            }
            for (int i = 0; i < 8; i++) {
                assertEquals(at + " separator", false, dark(m, 7, i) || dark(m, i, 7)
                    || dark(m, size - 8, i) || dark(m, size - 1 - i, 7)
                    || dark(m, i, size - 8) || dark(m, 7, size - 1 - i));
            }
            for (int i = 8; i < size - 8; i++) {
                assertEquals(at + " timing", i % 2 == 0, dark(m, i, 6));
                assertEquals(at + " timing", i % 2 == 0, dark(m, 6, i));
            }
            assertEquals(at + " dark module", true, dark(m, 8, size - 8));
            int[] centres = ALIGNMENT[v];
            for (int cy : centres) {
                for (int cx : centres) {
                    int last = centres[centres.length - 1];
                    if (cx == 6 && (cy == 6 || cy == last) || cy == 6 && cx == last) continue;
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            boolean ring = Math.max(Math.abs(dx), Math.abs(dy)) == 1;
                            assertEquals(at + " alignment", !ring, dark(m, cx + dx, cy + dy));
                        }
                    }
                }
            }

            // Format information, bit 14 first: around the top-left finder, and split between the
            // bottom-left and top-right finders.
            int first = 0;
            int second = 0;
            int[][] firstCells = {{0, 8}, {1, 8}, {2, 8}, {3, 8}, {4, 8}, {5, 8}, {7, 8}, {8, 8},
                {8, 7}, {8, 5}, {8, 4}, {8, 3}, {8, 2}, {8, 1}, {8, 0}};
            for (int i = 0; i < 15; i++) {
                first = first << 1 | (dark(m, firstCells[i][0], firstCells[i][1]) ? 1 : 0);
                boolean bit = i < 7 ? dark(m, 8, size - 1 - i) : dark(m, size - 15 + i, 8);
                second = second << 1 | (bit ? 1 : 0);
            }
            assertEquals(at + " format copies", first, second);
            int format = first ^ 0x5412;
            int data = format >> 10;
            assertEquals(at + " format BCH", bchRemainder(data, 5, 10, 0x537), format & 0x3ff);
            assertEquals(at + " level L", 0b01, data >> 3);
            assertEquals(at + " mask 0", 0, data & 7);

            if (versions[v] >= 7) {
                int topRight = 0;
                int bottomLeft = 0;
                for (int i = 17; i >= 0; i--) {
                    topRight = topRight << 1 | (dark(m, size - 11 + i % 3, i / 3) ? 1 : 0);
                    bottomLeft = bottomLeft << 1 | (dark(m, i / 3, size - 11 + i % 3) ? 1 : 0);
                }
                assertEquals(at + " version copies", topRight, bottomLeft);
                assertEquals(at + " version number", versions[v], topRight >> 12);
                assertEquals(at + " version BCH", bchRemainder(versions[v], 6, 12, 0x1f25), topRight & 0xfff);
            }
        }
    }
}
