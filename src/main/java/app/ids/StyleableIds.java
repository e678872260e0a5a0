/*
 * Holds fixed int constants with no behaviour: small index values and integer arrays named as
 * attribute lists.
 */
package app.ids;

public final class StyleableIds {
    /**
     * The ALT_INDEX_ and INDEX_ values are positions counted from 0, not ids; ALT_INDEX_0 and
     * INDEX_A are both 0.
     */
    public static final int ALT_INDEX_0 = 0;
    public static final int ALT_INDEX_1 = 1;

    public static final int INDEX_A = 0;
    public static final int INDEX_B = 1;
    public static final int INDEX_C = 2;

    /**
     * Every array is in ascending order. FOURTH_ATTRS holds both FIFTH_ATTRS values with one more
     * between them, and FIRST_ATTRS and SEVENTH_ATTRS start with the same value.
     */
    public static final int[] FIFTH_ATTRS = {16842755, 16842961};
    public static final int[] FIRST_ATTRS = {16843173, 16843551, 16844359, 2130968620, 2130969137};
    public static final int[] FOURTH_ATTRS = {16842755, 16842960, 16842961};
    public static final int[] SECOND_ATTRS = {
            2130969036,
            2130969037,
            2130969038,
            2130969039,
            2130969040,
            2130969041,
            2130969042
    };
    public static final int[] SEVENTH_ATTRS = {16843173, 16844052};
    public static final int[] SIXTH_ATTRS = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] THIRD_ATTRS = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969034,
            2130969044,
            2130969045,
            2130969046,
            2130969718
    };
}
