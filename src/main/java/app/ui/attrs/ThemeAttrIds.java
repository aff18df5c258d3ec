/*
 * Holds two kinds of static data and no behavior: a long run of small int constants and a set of
 * int arrays filled with eight-digit hexadecimal values, all public static final and reachable
 * through the class name. No code here reads any of these fields or ties a constant to an array,
 * so any link between them is made by whatever code uses both. The int constants are compile-time
 * constants, so javac copies their values into each class that uses them. The arrays are built
 * once, when the class is initialized, and every reader then shares those same array objects.
 * Every array is in strictly ascending order, and many values appear in more than one array.
 */
package app.ui.attrs;

/**
 * Being abstract, the class cannot be created with new; code reaches the members through the class
 * name or through a subclass, and a subclass shares these same static fields rather than getting
 * its own copies.
 */
public abstract class ThemeAttrIds {
    /**
     * Public and empty; a subclass constructor chains to it through super(). It sets nothing
     * because every member is static.
     */
    public ThemeAttrIds() {
    }

    /**
     * The constants are written in hexadecimal. 0x00000022 is 34, and the largest in the whole
     * block, 0x0000003d on indexE5, is 61. None is negative, so each one fits as a zero-based
     * position in an array that is long enough.
     */
    public static final int indexA0 = 0x00000022;
    /**
     * Sorted by value, indexA4 through indexZ4 run from 3 (0x03) to 28 (0x1c). indexa5 through
     * indexz5 carry on from 29 (0x1d) to 56 (0x38), and indexA5 through indexE5 end at 61 (0x3d).
     * Values 52 and 53 are skipped between indexw5 (0x33) and indexx5 (0x36).
     */
    public static final int indexA4 = 0x00000003;
    public static final int indexA5 = 0x00000039;
    /**
     * indexA0, indexB0 and indexC0 are 34, 35 and 36, which carry on directly from indexz0 (0x21 =
     * 33). indexD0 then jumps to 0x26 = 38, so no constant in this series holds 37.
     */
    public static final int indexB0 = 0x00000023;
    /**
     * Zero recurs across many constants below, such as indexD, indexE2, indexG5, indexH0 and
     * indexs1. Separate fields may share a value, but javac rejects a switch in which two of them
     * label cases, because their values would be duplicate case labels.
     */
    public static final int indexB2 = 0x00000000;
    public static final int indexB4 = 0x00000004;
    public static final int indexB5 = 0x0000003a;
    public static final int indexC0 = 0x00000024;
    public static final int indexC2 = 0x00000001;
    public static final int indexC4 = 0x00000005;
    public static final int indexC5 = 0x0000003b;
    /**
     * The single-letter constants count up by one. indexD through indexO run 0 to 11 (indexO =
     * 0x0b), and indexS through indexZ restart at 0 and reach 7. The same is true of lowercase
     * indext through indexz, which run 0 to 6.
     */
    public static final int indexD = 0x00000000;
    public static final int indexD0 = 0x00000026;
    public static final int indexD4 = 0x00000006;
    public static final int indexD5 = 0x0000003c;
    public static final int indexE = 0x00000001;
    public static final int indexE0 = 0x00000027;
    public static final int indexE2 = 0x00000000;
    public static final int indexE4 = 0x00000007;
    public static final int indexE5 = 0x0000003d;
    public static final int indexF = 0x00000002;
    public static final int indexF0 = 0x00000028;
    public static final int indexF2 = 0x00000001;
    public static final int indexF4 = 0x00000008;
    public static final int indexG = 0x00000003;
    public static final int indexG4 = 0x00000009;
    public static final int indexG5 = 0x00000000;
    public static final int indexH = 0x00000004;
    /**
     * indexH0 through indexN0 run 0 to 6, which overlaps the values 0 to 33 used by indexa0
     * through indexz0 later in the block. The same int therefore appears under several names, for
     * example 4 as indexL0, indexH, indexW and indexx.
     */
    public static final int indexH0 = 0x00000000;
    public static final int indexH2 = 0x00000000;
    public static final int indexH3 = 0x00000000;
    public static final int indexH4 = 0x0000000a;
    public static final int indexH5 = 0x00000001;
    public static final int indexI = 0x00000005;
    public static final int indexI0 = 0x00000001;
    public static final int indexI2 = 0x00000001;
    public static final int indexI3 = 0x00000001;
    public static final int indexI4 = 0x0000000b;
    public static final int indexI5 = 0x00000002;
    public static final int indexJ = 0x00000006;
    public static final int indexJ0 = 0x00000002;
    /**
     * In the "1" series, indexJ1 and indexL1 are both 0 while indexM1 through indexZ1 run 1 to 14.
     * In the lowercase "1" series, indexa1 through indexm1 run 0 to 12, then indexn1 jumps to 0x0f
     * = 15, so that series skips 13 and 14.
     */
    public static final int indexJ1 = 0x00000000;
    public static final int indexJ3 = 0x00000002;
    public static final int indexJ4 = 0x0000000c;
    public static final int indexK = 0x00000007;
    public static final int indexK0 = 0x00000003;
    public static final int indexK2 = 0x00000000;
    public static final int indexK3 = 0x00000003;
    public static final int indexK4 = 0x0000000d;
    public static final int indexL = 0x00000008;
    public static final int indexL0 = 0x00000004;
    public static final int indexL1 = 0x00000000;
    public static final int indexL2 = 0x00000001;
    public static final int indexL3 = 0x00000004;
    public static final int indexL4 = 0x0000000e;
    public static final int indexM = 0x00000009;
    public static final int indexM0 = 0x00000005;
    public static final int indexM1 = 0x00000001;
    public static final int indexM3 = 0x00000005;
    public static final int indexM4 = 0x0000000f;
    public static final int indexN = 0x0000000a;
    public static final int indexN0 = 0x00000006;
    public static final int indexN1 = 0x00000002;
    public static final int indexN2 = 0x00000000;
    public static final int indexN3 = 0x00000006;
    public static final int indexN4 = 0x00000010;
    public static final int indexO = 0x0000000b;
    public static final int indexO1 = 0x00000003;
    public static final int indexO2 = 0x00000001;
    public static final int indexO3 = 0x00000007;
    public static final int indexO4 = 0x00000011;
    /**
     * Each "1" value here is 4 higher than indexL1's chain at the same letter offset. For example,
     * indexP1 = 4 follows indexO1 = 3, and the chain reaches indexZ1 = 0x0e = 14.
     */
    public static final int indexP1 = 0x00000004;
    public static final int indexP2 = 0x00000002;
    /**
     * indexL3 through indexZ3 run 4 to 18 (0x12), one apart. indexH3, indexI3, indexJ3 and indexK3
     * fill 0 to 3 in front of them, so this series has no gaps from 0 to 18.
     */
    public static final int indexP3 = 0x00000008;
    public static final int indexP4 = 0x00000012;
    public static final int indexQ1 = 0x00000005;
    public static final int indexQ3 = 0x00000009;
    public static final int indexQ4 = 0x00000013;
    public static final int indexR1 = 0x00000006;
    public static final int indexR3 = 0x0000000a;
    public static final int indexR4 = 0x00000014;
    public static final int indexS = 0x00000000;
    public static final int indexS1 = 0x00000007;
    public static final int indexS3 = 0x0000000b;
    public static final int indexS4 = 0x00000015;
    public static final int indexT = 0x00000001;
    public static final int indexT1 = 0x00000008;
    public static final int indexT3 = 0x0000000c;
    public static final int indexT4 = 0x00000016;
    public static final int indexU = 0x00000002;
    public static final int indexU1 = 0x00000009;
    public static final int indexU3 = 0x0000000d;
    public static final int indexU4 = 0x00000017;
    public static final int indexV = 0x00000003;
    public static final int indexV1 = 0x0000000a;
    public static final int indexV3 = 0x0000000e;
    public static final int indexV4 = 0x00000018;
    public static final int indexW = 0x00000004;
    public static final int indexW1 = 0x0000000b;
    public static final int indexW3 = 0x0000000f;
    public static final int indexW4 = 0x00000019;
    public static final int indexX = 0x00000005;
    public static final int indexX0 = 0x00000000;
    public static final int indexX1 = 0x0000000c;
    public static final int indexX3 = 0x00000010;
    public static final int indexX4 = 0x0000001a;
    public static final int indexY = 0x00000006;
    public static final int indexY0 = 0x00000001;
    public static final int indexY1 = 0x0000000d;
    public static final int indexY3 = 0x00000011;
    public static final int indexY4 = 0x0000001b;
    public static final int indexZ = 0x00000007;
    public static final int indexZ1 = 0x0000000e;
    public static final int indexZ3 = 0x00000012;
    public static final int indexZ4 = 0x0000001c;
    /**
     * Lowercase "0" and "2" names are not consecutive with their uppercase partners. For example,
     * indexa0 is 8 while indexX0 and indexY0 are 0 and 1. indexa2 is 0x0f = 15, and indexc2 jumps
     * from indexb2's 16 to 0x13 = 19.
     */
    public static final int indexa0 = 0x00000008;
    public static final int indexa1 = 0x00000000;
    public static final int indexa2 = 0x0000000f;
    public static final int indexa4 = 0x00000013;
    public static final int indexa5 = 0x0000001d;
    public static final int indexb0 = 0x00000009;
    public static final int indexb1 = 0x00000001;
    public static final int indexb2 = 0x00000010;
    public static final int indexb3 = 0x00000000;
    public static final int indexb4 = 0x00000014;
    public static final int indexb5 = 0x0000001e;
    public static final int indexc0 = 0x0000000a;
    public static final int indexc1 = 0x00000002;
    public static final int indexc2 = 0x00000013;
    public static final int indexc4 = 0x00000015;
    public static final int indexc5 = 0x0000001f;
    public static final int indexd0 = 0x0000000b;
    public static final int indexd1 = 0x00000003;
    public static final int indexd2 = 0x00000014;
    public static final int indexd4 = 0x00000016;
    public static final int indexd5 = 0x00000020;
    public static final int indexe0 = 0x0000000c;
    public static final int indexe1 = 0x00000004;
    public static final int indexe3 = 0x00000000;
    public static final int indexe4 = 0x00000017;
    public static final int indexe5 = 0x00000021;
    public static final int indexf0 = 0x0000000d;
    public static final int indexf1 = 0x00000005;
    public static final int indexf3 = 0x00000001;
    public static final int indexf4 = 0x00000018;
    public static final int indexf5 = 0x00000022;
    public static final int indexg0 = 0x0000000e;
    public static final int indexg1 = 0x00000006;
    public static final int indexg2 = 0x00000001;
    public static final int indexg3 = 0x00000002;
    public static final int indexg5 = 0x00000023;
    public static final int indexh0 = 0x0000000f;
    public static final int indexh1 = 0x00000007;
    public static final int indexh2 = 0x00000002;
    public static final int indexh3 = 0x00000003;
    /**
     * indexh4 through indexr4 run 0 to 10. indexs4 jumps to 0x0c = 12 and indext4 to 0x0e = 14,
     * after which indexv4 restarts at 0 and indexx4, indexy4 and indexz4 hold 0, 1 and 2.
     */
    public static final int indexh4 = 0x00000000;
    public static final int indexh5 = 0x00000024;
    public static final int indexi0 = 0x00000010;
    public static final int indexi1 = 0x00000008;
    public static final int indexi2 = 0x00000003;
    public static final int indexi3 = 0x00000004;
    public static final int indexi4 = 0x00000001;
    public static final int indexi5 = 0x00000025;
    public static final int indexj0 = 0x00000011;
    public static final int indexj1 = 0x00000009;
    public static final int indexj2 = 0x00000004;
    public static final int indexj3 = 0x00000005;
    public static final int indexj4 = 0x00000002;
    public static final int indexj5 = 0x00000026;
    public static final int indexk0 = 0x00000012;
    public static final int indexk1 = 0x0000000a;
    public static final int indexk2 = 0x00000005;
    public static final int indexk3 = 0x00000006;
    public static final int indexk4 = 0x00000003;
    public static final int indexk5 = 0x00000027;
    public static final int indexl0 = 0x00000013;
    public static final int indexl1 = 0x0000000b;
    public static final int indexl2 = 0x00000006;
    public static final int indexl3 = 0x00000007;
    public static final int indexl4 = 0x00000004;
    public static final int indexl5 = 0x00000028;
    public static final int indexm0 = 0x00000014;
    public static final int indexm1 = 0x0000000c;
    public static final int indexm2 = 0x00000007;
    public static final int indexm3 = 0x00000008;
    public static final int indexm4 = 0x00000005;
    public static final int indexm5 = 0x00000029;
    public static final int indexn0 = 0x00000015;
    public static final int indexn1 = 0x0000000f;
    public static final int indexn2 = 0x00000008;
    public static final int indexn3 = 0x00000009;
    public static final int indexn4 = 0x00000006;
    public static final int indexn5 = 0x0000002a;
    public static final int indexo0 = 0x00000016;
    public static final int indexo1 = 0x00000010;
    public static final int indexo4 = 0x00000007;
    public static final int indexo5 = 0x0000002b;
    public static final int indexp0 = 0x00000017;
    public static final int indexp2 = 0x00000000;
    public static final int indexp4 = 0x00000008;
    public static final int indexp5 = 0x0000002c;
    public static final int indexq0 = 0x00000018;
    public static final int indexq1 = 0x00000000;
    public static final int indexq2 = 0x00000001;
    public static final int indexq4 = 0x00000009;
    public static final int indexq5 = 0x0000002d;
    public static final int indexr0 = 0x00000019;
    public static final int indexr2 = 0x00000002;
    public static final int indexr4 = 0x0000000a;
    public static final int indexr5 = 0x0000002e;
    public static final int indexs0 = 0x0000001a;
    public static final int indexs1 = 0x00000000;
    public static final int indexs2 = 0x00000003;
    public static final int indexs3 = 0x00000000;
    public static final int indexs4 = 0x0000000c;
    public static final int indexs5 = 0x0000002f;
    public static final int indext = 0x00000000;
    public static final int indext0 = 0x0000001b;
    public static final int indext1 = 0x00000001;
    public static final int indext2 = 0x00000004;
    public static final int indext3 = 0x00000001;
    public static final int indext4 = 0x0000000e;
    public static final int indext5 = 0x00000030;
    public static final int indexu = 0x00000001;
    public static final int indexu0 = 0x0000001c;
    public static final int indexu2 = 0x00000005;
    public static final int indexu3 = 0x00000002;
    public static final int indexu5 = 0x00000031;
    public static final int indexv = 0x00000002;
    public static final int indexv0 = 0x0000001d;
    public static final int indexv2 = 0x00000006;
    public static final int indexv3 = 0x00000003;
    public static final int indexv4 = 0x00000000;
    public static final int indexv5 = 0x00000032;
    public static final int indexw = 0x00000003;
    public static final int indexw0 = 0x0000001e;
    public static final int indexw2 = 0x00000007;
    public static final int indexw3 = 0x00000004;
    public static final int indexw5 = 0x00000033;
    public static final int indexx = 0x00000004;
    public static final int indexx0 = 0x0000001f;
    public static final int indexx1 = 0x00000000;
    public static final int indexx2 = 0x00000008;
    public static final int indexx3 = 0x00000005;
    public static final int indexx4 = 0x00000000;
    /**
     * indexx5 is 0x36 = 54, two past indexw5's 51. The lowercase "5" series runs 29 to 56 with
     * only those two values missing.
     */
    public static final int indexx5 = 0x00000036;
    public static final int indexy = 0x00000005;
    public static final int indexy0 = 0x00000020;
    public static final int indexy1 = 0x00000001;
    public static final int indexy2 = 0x00000009;
    public static final int indexy3 = 0x00000006;
    public static final int indexy4 = 0x00000001;
    public static final int indexy5 = 0x00000037;
    public static final int indexz = 0x00000006;
    public static final int indexz0 = 0x00000021;
    public static final int indexz1 = 0x00000002;
    public static final int indexz3 = 0x00000007;
    public static final int indexz4 = 0x00000002;
    public static final int indexz5 = 0x00000038;

    /**
     * attrsa has 29 entries, so its valid positions are 0 to 28. Unlike the int constants, array
     * fields are not inlined, so every caller reads this one object at run time. Only the
     * reference is final: a write to an element changes what every other reader of attrsa sees.
     */
    public static final int[] attrsa = new int[] {
            0x7f040036, 0x7f04003d, 0x7f04003e, 0x7f0400c1,
            0x7f0400c2, 0x7f0400c3, 0x7f0400c4, 0x7f0400c5,
            0x7f0400c6, 0x7f0400e0, 0x7f0400e9, 0x7f0400ea,
            0x7f040102, 0x7f040146, 0x7f04014c, 0x7f040152,
            0x7f040153, 0x7f040156, 0x7f040162, 0x7f04016f,
            0x7f0401a5, 0x7f0401c9, 0x7f0401e3, 0x7f0401ea,
            0x7f0401eb, 0x7f040236, 0x7f040239, 0x7f0402a1,
            0x7f0402ab
    };

    /**
     * attrsb has one entry at position 0. That same value, 0x010100b3, is also the first entry of
     * attrsT0 and attrsE1, but each of the three is a separate array.
     */
    public static final int[] attrsb = new int[] {
            0x010100b3
    };

    /**
     * attrsc has one entry, 0x0101013f. That value is also the first entry of attrsUpperQ and the
     * fourth entry of attrsK5.
     */
    public static final int[] attrsc = new int[] {
            0x0101013f
    };

    /**
     * attrsd has length 0. A loop over it runs zero times, and reading attrsd[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrsd = new int[] {};

    /**
     * attrse has six entries. Five of them also appear in attrsa, and only 0x7f0400a1 is not found
     * there. Even so, the positions differ: 0x7f040146 is attrse[3] but attrsa[13].
     */
    public static final int[] attrse = new int[] {
            0x7f040036, 0x7f04003d, 0x7f0400a1, 0x7f040146,
            0x7f040239, 0x7f0402ab
    };

    /**
     * attrsf has two entries, both starting with 0x7f04, and they are stored in ascending order
     * like every array here.
     */
    public static final int[] attrsf = new int[] {
            0x7f040116, 0x7f040163
    };

    /**
     * Every value in every array is positive, because the leading byte 0x01 or 0x7f is below 0x80.
     * Signed comparison therefore agrees with the hex order, and values starting 0x0101 always
     * sort ahead of those starting 0x7f04. For example, attrsg[0] is 0x010100f2 and attrsg[1] is
     * 0x7f040069.
     */
    public static final int[] attrsg = new int[] {
            0x010100f2, 0x7f040069, 0x7f04006a, 0x7f04019a,
            0x7f04019b, 0x7f0401c6, 0x7f040210, 0x7f040212
    };

    /**
     * attrsh holds the same six values, in the same order, as attrsB3. They are still two objects:
     * attrsh == attrsB3 is false, java.util.Arrays.equals returns true, and writing to one does
     * not change the other.
     */
    public static final int[] attrsh = new int[] {
            0x0101011c, 0x01010194, 0x01010195, 0x01010196,
            0x0101030c, 0x0101030d
    };

    /**
     * attrsi has two entries. Its second value, 0x01010199, is also attrsj[0] and attrsC3's only
     * entry, so that one value sits at position 1 in attrsi and at position 0 in the other two
     * arrays.
     */
    public static final int[] attrsi = new int[] {
            0x010100d0, 0x01010199
    };

    public static final int[] attrsj = new int[] {
            0x01010199, 0x01010449, 0x0101044a, 0x0101044b
    };

    /**
     * attrsk has eight entries: three starting with 0x0101 and then five starting with 0x7f04,
     * kept in ascending order.
     */
    public static final int[] attrsk = new int[] {
            0x010100d4, 0x0101048f, 0x01010540, 0x7f040102,
            0x7f040117, 0x7f040192, 0x7f040193, 0x7f04022e
    };

    /**
     * attrsl has four entries, all starting with 0x7f04 and all within 0x7f040228 to 0x7f04022c.
     */
    public static final int[] attrsl = new int[] {
            0x7f040228, 0x7f040229, 0x7f04022b, 0x7f04022c
    };

    /**
     * attrsm has two adjacent values, 0x7f04018f and 0x7f040190.
     */
    public static final int[] attrsm = new int[] {
            0x7f04018f, 0x7f040190
    };

    /**
     * attrsn has four entries, with its single 0x0101 value at position 0.
     */
    public static final int[] attrsn = new int[] {
            0x01010119, 0x7f040220, 0x7f04029f, 0x7f0402a0
    };

    /**
     * attrso has four entries, ending with three consecutive values from 0x7f04029c to 0x7f04029e.
     */
    public static final int[] attrso = new int[] {
            0x01010142, 0x7f04029c, 0x7f04029d, 0x7f04029e
    };

    /**
     * attrsp has seven entries, all starting with 0x0101. 0x01010034 at position 0 also opens
     * attrsq, attrsUpperR, attrsM2, attrsF5 and attrsK5.
     */
    public static final int[] attrsp = new int[] {
            0x01010034, 0x0101016d, 0x0101016e, 0x0101016f,
            0x01010170, 0x01010392, 0x01010393
    };

    /**
     * attrsq has 22 entries. Its last four, 0x7f040133, 0x7f04013c, 0x7f04025e and 0x7f04027a, are
     * also the last four entries of attrsg4.
     */
    public static final int[] attrsq = new int[] {
            0x01010034, 0x7f040031, 0x7f040032, 0x7f040033,
            0x7f040034, 0x7f040035, 0x7f0400f2, 0x7f0400f3,
            0x7f0400f4, 0x7f0400f5, 0x7f0400f7, 0x7f0400f8,
            0x7f0400f9, 0x7f0400fa, 0x7f040105, 0x7f04012d,
            0x7f040133, 0x7f04013c, 0x7f040184, 0x7f040194,
            0x7f04025e, 0x7f04027a
    };

    /**
     * attrsr is the longest array, with 127 entries (31 rows of four plus a final row of three),
     * so its valid positions are 0 to 126. Because it is ascending and has no repeats,
     * java.util.Arrays.binarySearch can find any value in it. Inserting a value out of order would
     * break that and shift every later position.
     */
    public static final int[] attrsr = new int[] {
            0x01010057, 0x010100ae, 0x7f040000, 0x7f040001,
            0x7f040002, 0x7f040003, 0x7f040004, 0x7f040005,
            0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009,
            0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e,
            0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012,
            0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016,
            0x7f040017, 0x7f040018, 0x7f040019, 0x7f04001a,
            0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
            0x7f04001f, 0x7f040020, 0x7f040024, 0x7f040025,
            0x7f040026, 0x7f040027, 0x7f040028, 0x7f040030,
            0x7f040051, 0x7f040062, 0x7f040063, 0x7f040064,
            0x7f040065, 0x7f040066, 0x7f04006c, 0x7f04006d,
            0x7f04007b, 0x7f040082, 0x7f0400a8, 0x7f0400a9,
            0x7f0400aa, 0x7f0400ab, 0x7f0400ac, 0x7f0400ad,
            0x7f0400ae, 0x7f0400b5, 0x7f0400b6, 0x7f0400be,
            0x7f0400cd, 0x7f0400e6, 0x7f0400e7, 0x7f0400e8,
            0x7f0400eb, 0x7f0400ed, 0x7f0400fc, 0x7f0400fe,
            0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040152,
            0x7f040161, 0x7f040196, 0x7f040197, 0x7f040198,
            0x7f040199, 0x7f04019c, 0x7f04019d, 0x7f04019e,
            0x7f04019f, 0x7f0401a0, 0x7f0401a1, 0x7f0401a2,
            0x7f0401a3, 0x7f0401a4, 0x7f0401d6, 0x7f0401d7,
            0x7f0401d8, 0x7f0401e2, 0x7f0401e4, 0x7f0401ef,
            0x7f0401f1, 0x7f0401f2, 0x7f0401f3, 0x7f040201,
            0x7f040202, 0x7f040203, 0x7f040204, 0x7f04021d,
            0x7f04021e, 0x7f040242, 0x7f040269, 0x7f04026b,
            0x7f04026c, 0x7f04026d, 0x7f04026f, 0x7f040270,
            0x7f040271, 0x7f040272, 0x7f040275, 0x7f040276,
            0x7f0402ad, 0x7f0402ae, 0x7f0402af, 0x7f0402b0,
            0x7f0402c2, 0x7f0402c4, 0x7f0402c5, 0x7f0402c6,
            0x7f0402c7, 0x7f0402c8, 0x7f0402c9, 0x7f0402ca,
            0x7f0402cb, 0x7f0402cc, 0x7f0402cd
    };

    /**
     * attrss has seven entries, all starting with 0x7f04.
     */
    public static final int[] attrss = new int[] {
            0x7f040037, 0x7f040041, 0x7f040043, 0x7f040154,
            0x7f0401bd, 0x7f0401cc, 0x7f0402c1
    };

    /**
     * attrsUpperA has 11 entries. Its last three, 0x7f0401d0, 0x7f0401d2 and 0x7f0401d3, are
     * exactly the contents of attrsC1, but they sit at positions 8 to 10 here and at 0 to 2 there.
     */
    public static final int[] attrsUpperA = new int[] {
            0x7f04003f, 0x7f040102, 0x7f040121, 0x7f040122,
            0x7f040123, 0x7f040124, 0x7f040125, 0x7f04014d,
            0x7f0401d0, 0x7f0401d2, 0x7f0401d3
    };

    /**
     * attrsUpperB has 12 entries and starts with the same two values as attrsUpperA, 0x7f04003f
     * and 0x7f040102.
     */
    public static final int[] attrsUpperB = new int[] {
            0x7f04003f, 0x7f040102, 0x7f040167, 0x7f04016a,
            0x7f04016c, 0x7f04016d, 0x7f040170, 0x7f04017c,
            0x7f04017d, 0x7f04017e, 0x7f040183, 0x7f0401c4
    };

    /**
     * attrsUpperC has 13 entries and ends with the pair 0x7f040206, 0x7f040209. That pair, which
     * is all of attrsG2, also appears in many other arrays below.
     */
    public static final int[] attrsUpperC = new int[] {
            0x01010440, 0x7f04003f, 0x7f040047, 0x7f040048,
            0x7f040049, 0x7f04004a, 0x7f04004b, 0x7f04004d,
            0x7f04004e, 0x7f04004f, 0x7f040140, 0x7f040206,
            0x7f040209
    };

    /**
     * attrsUpperP has one entry, 0x7f040029.
     */
    public static final int[] attrsUpperP = new int[] {
            0x7f040029
    };

    /**
     * attrsUpperQ has 13 entries: two starting with 0x0101, then eleven starting with 0x7f04 in
     * two runs, 0x7f040070 to 0x7f040076 and 0x7f0400c7 to 0x7f0400cb.
     */
    public static final int[] attrsUpperQ = new int[] {
            0x0101013f, 0x01010140, 0x7f040070, 0x7f040071,
            0x7f040072, 0x7f040074, 0x7f040075, 0x7f040076,
            0x7f0400c7, 0x7f0400c8, 0x7f0400c9, 0x7f0400ca,
            0x7f0400cb
    };

    /**
     * attrsUpperR has 41 entries: six starting with 0x0101 at positions 0 to 5, then 35 starting
     * with 0x7f04 at positions 6 to 40.
     */
    public static final int[] attrsUpperR = new int[] {
            0x01010034, 0x01010098, 0x010100ab, 0x0101011f,
            0x0101014f, 0x010101e5, 0x7f04007e, 0x7f04007f,
            0x7f040080, 0x7f040081, 0x7f040083, 0x7f040084,
            0x7f040085, 0x7f040087, 0x7f040088, 0x7f040089,
            0x7f04008a, 0x7f04008b, 0x7f04008c, 0x7f04008d,
            0x7f040092, 0x7f040093, 0x7f040094, 0x7f040096,
            0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d,
            0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f04010e,
            0x7f04014b, 0x7f040157, 0x7f04015b, 0x7f0401fa,
            0x7f040206, 0x7f040209, 0x7f04020e, 0x7f040277,
            0x7f04027b
    };

    /**
     * attrsG0 has seven entries and shares 0x7f040205 and 0x7f040214 with attrse2.
     */
    public static final int[] attrsG0 = new int[] {
            0x7f04007d, 0x7f04008e, 0x7f04008f, 0x7f040090,
            0x7f040205, 0x7f040213, 0x7f040214
    };

    /**
     * attrsO0 has 17 entries, including the consecutive run 0x7f040118 to 0x7f04011e at positions
     * 3 to 9.
     */
    public static final int[] attrsO0 = new int[] {
            0x7f0400a4, 0x7f0400a5, 0x7f0400cc, 0x7f040118,
            0x7f040119, 0x7f04011a, 0x7f04011b, 0x7f04011c,
            0x7f04011d, 0x7f04011e, 0x7f0401bf, 0x7f0401fc,
            0x7f0401fe, 0x7f04022f, 0x7f0402a1, 0x7f0402a2,
            0x7f0402ac
    };

    /**
     * attrsP0 has two adjacent values, 0x7f04018a and 0x7f04018b.
     */
    public static final int[] attrsP0 = new int[] {
            0x7f04018a, 0x7f04018b
    };

    /**
     * attrsQ0 has five entries. Its first value, 0x010101a5, is also attrsB1[0].
     */
    public static final int[] attrsQ0 = new int[] {
            0x010101a5, 0x0101031f, 0x01010647, 0x7f04002a,
            0x7f040180
    };

    /**
     * attrsR0 has four entries, with one 0x0101 value ahead of three starting with 0x7f04.
     */
    public static final int[] attrsR0 = new int[] {
            0x01010107, 0x7f040067, 0x7f04006e, 0x7f04006f
    };

    /**
     * attrsS0 has two entries.
     */
    public static final int[] attrsS0 = new int[] {
            0x7f04017f, 0x7f04022d
    };

    /**
     * attrsT0 has seven entries and begins with the same value as attrsb and attrsE1.
     */
    public static final int[] attrsT0 = new int[] {
            0x010100b3, 0x7f040187, 0x7f040188, 0x7f040189,
            0x7f04018c, 0x7f04018d, 0x7f04018e
    };

    /**
     * attrsU0 has eight entries, all starting with 0x7f04.
     */
    public static final int[] attrsU0 = new int[] {
            0x7f04002e, 0x7f04002f, 0x7f040044, 0x7f0400a7,
            0x7f0400f6, 0x7f04013f, 0x7f04021c, 0x7f040292
    };

    /**
     * attrsV0 has five entries, all starting with 0x7f04.
     */
    public static final int[] attrsV0 = new int[] {
            0x7f040102, 0x7f04011f, 0x7f04014b, 0x7f04020e,
            0x7f040211
    };

    /**
     * attrsW0 has two entries. attrsp1's only value, 0x7f040045, equals attrsW0[0].
     */
    public static final int[] attrsW0 = new int[] {
            0x7f040045, 0x7f040046
    };

    /**
     * attrsZ0 has 17 entries. It contains the pair 0x7f040206, 0x7f040209 at positions 13 and 14.
     */
    public static final int[] attrsZ0 = new int[] {
            0x0101000e, 0x7f04003f, 0x7f040040, 0x7f040050,
            0x7f040102, 0x7f04010e, 0x7f040126, 0x7f040127,
            0x7f04014b, 0x7f040155, 0x7f0401be, 0x7f0401e9,
            0x7f0401fa, 0x7f040206, 0x7f040209, 0x7f04020e,
            0x7f0402bd
    };

    /**
     * attrsp1 has one entry, which is also the first value in attrsW0.
     */
    public static final int[] attrsp1 = new int[] {
            0x7f040045
    };

    /**
     * attrsr1 has two entries.
     */
    public static final int[] attrsr1 = new int[] {
            0x7f040178, 0x7f040195
    };

    /**
     * attrsu1 has seven consecutive values, 0x7f040134 through 0x7f04013a, at positions 0 to 6.
     */
    public static final int[] attrsu1 = new int[] {
            0x7f040134, 0x7f040135, 0x7f040136, 0x7f040137,
            0x7f040138, 0x7f040139, 0x7f04013a
    };

    /**
     * attrsv1 has ten entries: five starting with 0x0101, then five starting with 0x7f04.
     */
    public static final int[] attrsv1 = new int[] {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f040132, 0x7f04013b, 0x7f04013c,
            0x7f04013d, 0x7f0402bc
    };

    /**
     * attrsw1 has three entries.
     */
    public static final int[] attrsw1 = new int[] {
            0x01010109, 0x01010200, 0x7f04013e
    };

    /**
     * attrsA1 has 12 entries, all starting with 0x0101.
     */
    public static final int[] attrsA1 = new int[] {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
    };

    /**
     * attrsB1 has two entries and shares its first value with attrsQ0.
     */
    public static final int[] attrsB1 = new int[] {
            0x010101a5, 0x01010514
    };

    /**
     * attrsC1 has three entries, which match the last three of attrsUpperA.
     */
    public static final int[] attrsC1 = new int[] {
            0x7f0401d0, 0x7f0401d2, 0x7f0401d3
    };

    /**
     * attrsD1 has nine entries: five starting with 0x0101, then four starting with 0x7f04.
     */
    public static final int[] attrsD1 = new int[] {
            0x010100af, 0x010100c4, 0x01010126, 0x01010127,
            0x01010128, 0x7f0400ea, 0x7f0400ec, 0x7f0401c3,
            0x7f04020d
    };

    /**
     * attrsE1 has four entries, all starting with 0x0101.
     */
    public static final int[] attrsE1 = new int[] {
            0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
    };

    /**
     * attrsF1 has two adjacent values.
     */
    public static final int[] attrsF1 = new int[] {
            0x010102ac, 0x010102ad
    };

    /**
     * attrsG1 has four consecutive values, 0x7f040038 through 0x7f04003b.
     */
    public static final int[] attrsG1 = new int[] {
            0x7f040038, 0x7f040039, 0x7f04003a, 0x7f04003b
    };

    /**
     * attrsH1 has five consecutive values, 0x7f0401a7 through 0x7f0401ab.
     */
    public static final int[] attrsH1 = new int[] {
            0x7f0401a7, 0x7f0401a8, 0x7f0401a9, 0x7f0401aa,
            0x7f0401ab
    };

    /**
     * attrsI1 has one entry, 0x01010220. That value is also attrsc3[2].
     */
    public static final int[] attrsI1 = new int[] {
            0x01010220
    };

    /**
     * attrsK1 has 21 entries, with the four consecutive values 0x010101b7 to 0x010101ba at
     * positions 1 to 4. attrso2 opens with the same four values.
     */
    public static final int[] attrsK1 = new int[] {
            0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9,
            0x010101ba, 0x010101e5, 0x7f04003f, 0x7f040040,
            0x7f0400d4, 0x7f040102, 0x7f040156, 0x7f040158,
            0x7f040159, 0x7f04015a, 0x7f04015c, 0x7f04015d,
            0x7f0401fa, 0x7f040206, 0x7f040209, 0x7f040232,
            0x7f040233
    };

    /**
     * attrse2 has three entries, two of which it shares with attrsG0.
     */
    public static final int[] attrse2 = new int[] {
            0x7f04007c, 0x7f040205, 0x7f040214
    };

    /**
     * attrsf2 has nine entries and ends with three consecutive values from 0x7f0402ce.
     */
    public static final int[] attrsf2 = new int[] {
            0x0101020d, 0x7f0400e1, 0x7f0400e2, 0x7f0400e3,
            0x7f0400e4, 0x7f0401f0, 0x7f0402ce, 0x7f0402cf,
            0x7f0402d0
    };

    /**
     * attrso2 has ten entries. Its first four are identical to attrsK1's positions 1 to 4.
     */
    public static final int[] attrso2 = new int[] {
            0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba,
            0x7f040168, 0x7f040171, 0x7f040172, 0x7f040179,
            0x7f04017a, 0x7f04017e
    };

    /**
     * attrsz2 has ten entries. Its last two, 0x7f040232 and 0x7f040233, are also the last two of
     * attrsK1 and of attrso3.
     */
    public static final int[] attrsz2 = new int[] {
            0x010101e5, 0x7f040073, 0x7f04007e, 0x7f040080,
            0x7f0401fa, 0x7f040206, 0x7f040209, 0x7f04022a,
            0x7f040232, 0x7f040233
    };

    /**
     * attrsA2 and attrsD2 hold the same two values. They are distinct objects, so == between them
     * is false while Arrays.equals is true.
     */
    public static final int[] attrsA2 = new int[] {
            0x7f04006e, 0x7f0402be
    };

    /**
     * attrsD2 has the same contents as attrsA2. Its second value is also attrsE3's only entry.
     */
    public static final int[] attrsD2 = new int[] {
            0x7f04006e, 0x7f0402be
    };

    /**
     * attrsG2 is the two-value pair that recurs in attrsUpperC, attrsUpperR, attrsZ0, attrsK1,
     * attrsz2, attrso3 and attrsw4.
     */
    public static final int[] attrsG2 = new int[] {
            0x7f040206, 0x7f040209
    };

    /**
     * attrsJ2 has two entries. attrsM2 is these same two values with 0x01010034 placed ahead of
     * them, so 0x0101057f is attrsJ2[0] but attrsM2[1].
     */
    public static final int[] attrsJ2 = new int[] {
            0x0101057f, 0x7f040194
    };

    /**
     * attrsM2 has three entries. Prepending 0x01010034 shifts each value of attrsJ2 up by one
     * position.
     */
    public static final int[] attrsM2 = new int[] {
            0x01010034, 0x0101057f, 0x7f040194
    };

    /**
     * attrsQ2 has six entries, all starting with 0x0101, and shares four of them with attrsR2.
     */
    public static final int[] attrsQ2 = new int[] {
            0x0101000e, 0x010100d0, 0x01010194, 0x010101de,
            0x010101df, 0x010101e0
    };

    /**
     * attrsR2 has 23 entries: 13 starting with 0x0101 at positions 0 to 12, then ten starting with
     * 0x7f04.
     */
    public static final int[] attrsR2 = new int[] {
            0x01010002, 0x0101000e, 0x010100d0, 0x01010106,
            0x01010194, 0x010101de, 0x010101df, 0x010101e1,
            0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5,
            0x0101026f, 0x7f04000d, 0x7f040021, 0x7f040023,
            0x7f04002b, 0x7f0400c0, 0x7f04015c, 0x7f04015d,
            0x7f0401cd, 0x7f04020c, 0x7f0402b2
    };

    /**
     * attrsS2 has nine entries, including six consecutive values from 0x0101012c to 0x01010131.
     */
    public static final int[] attrsS2 = new int[] {
            0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e,
            0x0101012f, 0x01010130, 0x01010131, 0x7f0401e8,
            0x7f040234
    };

    /**
     * attrsT2 has 21 entries, including the run 0x7f040171 to 0x7f040177 at positions 11 to 17.
     */
    public static final int[] attrsT2 = new int[] {
            0x010100d4, 0x010100dd, 0x0101011f, 0x7f040102,
            0x7f040145, 0x7f040167, 0x7f040169, 0x7f04016b,
            0x7f04016c, 0x7f04016d, 0x7f04016e, 0x7f040171,
            0x7f040172, 0x7f040173, 0x7f040174, 0x7f040175,
            0x7f040176, 0x7f040177, 0x7f04017b, 0x7f04017e,
            0x7f0401c4
    };

    /**
     * attrsU2 has three entries.
     */
    public static final int[] attrsU2 = new int[] {
            0x01010176, 0x010102c9, 0x7f0401ce
    };

    /**
     * attrsV2 has one entry, 0x7f040227.
     */
    public static final int[] attrsV2 = new int[] {
            0x7f040227
    };

    /**
     * attrsW2 has one entry, 0x7f0402c0.
     */
    public static final int[] attrsW2 = new int[] {
            0x7f0402c0
    };

    /**
     * attrsX2 has two entries.
     */
    public static final int[] attrsX2 = new int[] {
            0x7f0401cf, 0x7f0401d5
    };

    /**
     * attrsY2 has 12 entries, including five consecutive values from 0x7f040128 to 0x7f04012c.
     */
    public static final int[] attrsY2 = new int[] {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f040128,
            0x7f040129, 0x7f04012a, 0x7f04012b, 0x7f04012c,
            0x7f040186, 0x7f0401f8, 0x7f04021b, 0x7f040221
    };

    /**
     * attrsZ2 has one entry.
     */
    public static final int[] attrsZ2 = new int[] {
            0x7f040164
    };

    /**
     * attrsa3 has one entry, 0x7f04004c.
     */
    public static final int[] attrsa3 = new int[] {
            0x7f04004c
    };

    /**
     * attrsc3 has 17 entries: four starting with 0x0101, then 13 starting with 0x7f04.
     */
    public static final int[] attrsc3 = new int[] {
            0x010100da, 0x0101011f, 0x01010220, 0x01010264,
            0x7f04009a, 0x7f0400bf, 0x7f0400e5, 0x7f040141,
            0x7f04015e, 0x7f040185, 0x7f0401ec, 0x7f0401ed,
            0x7f0401ff, 0x7f040200, 0x7f040235, 0x7f04023d,
            0x7f0402c3
    };

    /**
     * attrsd3 has ten entries. It runs from 0x7f0400cf to 0x7f0400d9 but leaves out 0x7f0400d4,
     * which appears in attrsK1 instead.
     */
    public static final int[] attrsd3 = new int[] {
            0x7f0400cf, 0x7f0400d0, 0x7f0400d1, 0x7f0400d2,
            0x7f0400d3, 0x7f0400d5, 0x7f0400d6, 0x7f0400d7,
            0x7f0400d8, 0x7f0400d9
    };

    /**
     * attrso3 has four entries: attrsG2's pair followed by the pair 0x7f040232, 0x7f040233.
     */
    public static final int[] attrso3 = new int[] {
            0x7f040206, 0x7f040209, 0x7f040232, 0x7f040233
    };

    /**
     * attrsp3 has 19 entries: five starting with 0x0101, then 14 starting with 0x7f04.
     */
    public static final int[] attrsp3 = new int[] {
            0x0101000e, 0x01010024, 0x01010146, 0x010102de,
            0x010102df, 0x7f040143, 0x7f040144, 0x7f040181,
            0x7f040182, 0x7f040293, 0x7f040294, 0x7f040295,
            0x7f040299, 0x7f04029a, 0x7f04029b, 0x7f0402b4,
            0x7f0402b5, 0x7f0402b6, 0x7f0402b7
    };

    /**
     * attrsq3 has three consecutive values from 0x7f040217.
     */
    public static final int[] attrsq3 = new int[] {
            0x7f040217, 0x7f040218, 0x7f040219
    };

    /**
     * attrsr3 has eight entries and starts with 0x0101011f, which also appears in attrsUpperR,
     * attrsT2 and attrsc3.
     */
    public static final int[] attrsr3 = new int[] {
            0x0101011f, 0x7f040022, 0x7f04002c, 0x7f04003c,
            0x7f04003f, 0x7f040040, 0x7f040102, 0x7f0401bb
    };

    /**
     * attrsA3 has five entries. Its last value, 0x7f0401e3, is also found in attrsa and attrsJ5.
     */
    public static final int[] attrsA3 = new int[] {
            0x010100b2, 0x01010176, 0x0101017b, 0x01010262,
            0x7f0401e3
    };

    /**
     * attrsB3 has the same contents as attrsh but is a separate array object.
     */
    public static final int[] attrsB3 = new int[] {
            0x0101011c, 0x01010194, 0x01010195, 0x01010196,
            0x0101030c, 0x0101030d
    };

    /**
     * attrsC3 has one entry, shared with attrsi and attrsj.
     */
    public static final int[] attrsC3 = new int[] {
            0x01010199
    };

    /**
     * attrsD3 has 14 entries, with three starting with 0x0101 at positions 0 to 2.
     */
    public static final int[] attrsD3 = new int[] {
            0x01010124, 0x01010125, 0x01010142, 0x7f04020f,
            0x7f04021f, 0x7f040240, 0x7f040241, 0x7f040243,
            0x7f040296, 0x7f040297, 0x7f040298, 0x7f0402b3,
            0x7f0402b8, 0x7f0402b9
    };

    /**
     * attrsE3 has one entry, equal to the second entry of attrsA2 and of attrsD2.
     */
    public static final int[] attrsE3 = new int[] {
            0x7f0402be
    };

    /**
     * attrsF3 has three entries, all starting with 0x0101.
     */
    public static final int[] attrsF3 = new int[] {
            0x01010002, 0x010100f2, 0x0101014f
    };

    /**
     * attrsG3 has 25 entries: 22 consecutive values from 0x7f040244 to 0x7f040259, then 0x7f04025b
     * to 0x7f04025d, so 0x7f04025a is absent.
     */
    public static final int[] attrsG3 = new int[] {
            0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247,
            0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b,
            0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f,
            0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253,
            0x7f040254, 0x7f040255, 0x7f040256, 0x7f040257,
            0x7f040258, 0x7f040259, 0x7f04025b, 0x7f04025c,
            0x7f04025d
    };

    /**
     * attrsg4 has 16 entries: 12 starting with 0x0101, then four starting with 0x7f04 that repeat
     * the end of attrsq.
     */
    public static final int[] attrsg4 = new int[] {
            0x01010095, 0x01010096, 0x01010097, 0x01010098,
            0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
            0x01010163, 0x01010164, 0x010103ac, 0x01010585,
            0x7f040133, 0x7f04013c, 0x7f04025e, 0x7f04027a
    };

    /**
     * attrsu4 has one entry, 0x7f040278.
     */
    public static final int[] attrsu4 = new int[] {
            0x7f040278
    };

    /**
     * attrsw4 has 62 entries (15 rows of four plus two), so its valid positions are 0 to 61. By
     * arithmetic, 61 is also the largest int constant above, indexE5 = 0x3d.
     */
    public static final int[] attrsw4 = new int[] {
            0x0101000e, 0x0101009a, 0x01010150, 0x7f040056,
            0x7f040057, 0x7f040058, 0x7f040059, 0x7f04005a,
            0x7f04005b, 0x7f04005c, 0x7f04005d, 0x7f04005e,
            0x7f04005f, 0x7f040060, 0x7f0400da, 0x7f0400db,
            0x7f0400dc, 0x7f0400dd, 0x7f0400de, 0x7f0400df,
            0x7f040106, 0x7f040107, 0x7f040108, 0x7f040109,
            0x7f04010a, 0x7f04010b, 0x7f04010f, 0x7f040110,
            0x7f040111, 0x7f040112, 0x7f040113, 0x7f040114,
            0x7f040115, 0x7f040147, 0x7f040148, 0x7f040149,
            0x7f04014a, 0x7f04014e, 0x7f04014f, 0x7f040150,
            0x7f040151, 0x7f0401d9, 0x7f0401da, 0x7f0401db,
            0x7f0401dc, 0x7f0401dd, 0x7f0401de, 0x7f0401df,
            0x7f0401e0, 0x7f0401e5, 0x7f0401e6, 0x7f0401e7,
            0x7f040206, 0x7f040209, 0x7f040222, 0x7f040223,
            0x7f040224, 0x7f040225, 0x7f040226, 0x7f04023a,
            0x7f04023b, 0x7f04023c
    };

    /**
     * attrsF5 has three entries, starting with the common value 0x01010034.
     */
    public static final int[] attrsF5 = new int[] {
            0x01010034, 0x7f04010c, 0x7f04010d
    };

    /**
     * attrsJ5 has 30 entries. The six consecutive values 0x7f0400c1 to 0x7f0400c6 sit at positions
     * 5 to 10 here and at positions 3 to 8 in attrsa.
     */
    public static final int[] attrsJ5 = new int[] {
            0x010100af, 0x01010140, 0x7f040068, 0x7f0400a2,
            0x7f0400a3, 0x7f0400c1, 0x7f0400c2, 0x7f0400c3,
            0x7f0400c4, 0x7f0400c5, 0x7f0400c6, 0x7f0401a5,
            0x7f0401a6, 0x7f0401bc, 0x7f0401c4, 0x7f0401c7,
            0x7f0401c8, 0x7f0401e3, 0x7f040236, 0x7f040237,
            0x7f040238, 0x7f0402a1, 0x7f0402a3, 0x7f0402a4,
            0x7f0402a5, 0x7f0402a6, 0x7f0402a7, 0x7f0402a8,
            0x7f0402a9, 0x7f0402aa
    };

    /**
     * attrsK5 has seven entries: six starting with 0x0101, then 0x7f04003f at position 6.
     */
    public static final int[] attrsK5 = new int[] {
            0x01010034, 0x010100d5, 0x010100f6, 0x0101013f,
            0x01010140, 0x0101014f, 0x7f04003f
    };

    /**
     * attrsL5 has five entries. 0x01010000 at position 0 is the smallest value in any array here.
     */
    public static final int[] attrsL5 = new int[] {
            0x01010000, 0x010100da, 0x7f0401d1, 0x7f0401d4,
            0x7f04027c
    };

    /**
     * attrsM5 has three entries. Its last two, 0x7f04003f and 0x7f040040, are also adjacent in
     * attrsK1, attrsZ0 and attrsr3.
     */
    public static final int[] attrsM5 = new int[] {
            0x010100d4, 0x7f04003f, 0x7f040040
    };

    /**
     * attrsN5 has one entry, 0x010100c4, which also appears in attrsD1 and attrsY2.
     */
    public static final int[] attrsN5 = new int[] {
            0x010100c4
    };

    /**
     * attrsO5 has three entries, all starting with 0x0101. Like every array here, its elements can
     * be overwritten through the final reference.
     */
    public static final int[] attrsO5 = new int[] {
            0x010100d0, 0x010100f2, 0x010100f3
    };

}
