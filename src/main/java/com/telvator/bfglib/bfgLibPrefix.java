/*
 * Defines build-version constants by packing four version fields into one int. Major goes in the
 * top byte, then minor, revision and build. Packed values order the same way as the versions, so
 * callers can compare them with plain integer comparison. BFGLIB_VERSION_CURRENT names the newest
 * listed value.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {
    /**
     * Each field is masked to its low 8 bits before shifting, so a field value of 256 wraps to 0
     * and cannot spill into the neighbouring byte. Major values of 128 or more would set the sign
     * bit and break the ordering by integer comparison.
     */
    private static int BFGLIB_VERSION_MAKER(int major, int minor, int revision, int build)
    {
        return ((major & 0xff) << 24) | ((minor & 0xff) << 16) | ((revision & 0xff) << 8) | (build & 0xff);
    }

    /**
     * Traced through the packer, 6, 8, 0, 0 gives 6 << 24 plus 8 << 16, which is 100663296 plus
     * 524288, or 101187584 (hex 06080000).
     */
    public static final int BFGLIB_VERSION_6_8_0_0 = BFGLIB_VERSION_MAKER(6, 8, 0, 0);
    public static final int BFGLIB_VERSION_6_7_1_0 = BFGLIB_VERSION_MAKER(6, 7, 1, 0);
    public static final int BFGLIB_VERSION_6_7_0_0 = BFGLIB_VERSION_MAKER(6, 7, 0, 0);
    public static final int BFGLIB_VERSION_6_5_0_0 = BFGLIB_VERSION_MAKER(6, 5, 0, 0);
    public static final int BFGLIB_VERSION_6_4_0_0 = BFGLIB_VERSION_MAKER(6, 4, 0, 0);
    public static final int BFGLIB_VERSION_6_3_1_0 = BFGLIB_VERSION_MAKER(6, 3, 1, 0);
    public static final int BFGLIB_VERSION_6_3_0_0 = BFGLIB_VERSION_MAKER(6, 3, 0, 0);
    /**
     * Build-level releases differ only in the low byte, so this value is exactly 1 greater than
     * BFGLIB_VERSION_6_2_0_4.
     */
    public static final int BFGLIB_VERSION_6_2_0_5 = BFGLIB_VERSION_MAKER(6, 2, 0, 5);
    public static final int BFGLIB_VERSION_6_2_0_4 = BFGLIB_VERSION_MAKER(6, 2, 0, 4);
    public static final int BFGLIB_VERSION_6_2_0_3 = BFGLIB_VERSION_MAKER(6, 2, 0, 3);
    public static final int BFGLIB_VERSION_6_2_0_2 = BFGLIB_VERSION_MAKER(6, 2, 0, 2);
    public static final int BFGLIB_VERSION_6_2_0_1 = BFGLIB_VERSION_MAKER(6, 2, 0, 1);
    public static final int BFGLIB_VERSION_6_2_0_0 = BFGLIB_VERSION_MAKER(6, 2, 0, 0);
    public static final int BFGLIB_VERSION_6_1_0_3 = BFGLIB_VERSION_MAKER(6, 1, 0, 3);
    public static final int BFGLIB_VERSION_6_1_0_2 = BFGLIB_VERSION_MAKER(6, 1, 0, 2);
    public static final int BFGLIB_VERSION_6_1_0_1 = BFGLIB_VERSION_MAKER(6, 1, 0, 1);
    public static final int BFGLIB_VERSION_6_1_0_0 = BFGLIB_VERSION_MAKER(6, 1, 0, 0);
    public static final int BFGLIB_VERSION_6_0_5_0 = BFGLIB_VERSION_MAKER(6, 0, 5, 0);
    public static final int BFGLIB_VERSION_6_0_4_0 = BFGLIB_VERSION_MAKER(6, 0, 4, 0);
    public static final int BFGLIB_VERSION_6_0_3_0 = BFGLIB_VERSION_MAKER(6, 0, 3, 0);
    public static final int BFGLIB_VERSION_6_0_2_0 = BFGLIB_VERSION_MAKER(6, 0, 2, 0);
    public static final int BFGLIB_VERSION_6_0_1_0 = BFGLIB_VERSION_MAKER(6, 0, 1, 0);
    public static final int BFGLIB_VERSION_6_0_0_0 = BFGLIB_VERSION_MAKER(6, 0, 0, 0);
    public static final int BFGLIB_VERSION_5_6_0_5 = BFGLIB_VERSION_MAKER(5, 6, 0, 5);
    public static final int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5, 6, 0, 4);
    public static final int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5, 6, 0, 3);
    public static final int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5, 6, 0, 2);
    public static final int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5, 6, 0, 1);
    public static final int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5, 6, 0, 0);
    public static final int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5, 5, 0, 0);
    public static final int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5, 4, 0, 0);
    public static final int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5, 3, 0, 0);
    public static final int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5, 2, 1, 0);
    public static final int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5, 2, 0, 0);
    public static final int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5, 1, 0, 1);
    public static final int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5, 1, 0, 0);
    public static final int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5, 0, 0, 0);
    public static final int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4, 1, 0, 0);
    public static final int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4, 0, 0, 0);
    public static final int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
    public static final int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
    /**
     * Packed comparison follows the fields rather than the order of declaration, so this value is
     * lower than the one declared after it (minor 1 against minor 2).
     */
    public static final int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
    public static final int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);

    public static final int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_6_8_0_0;
}
