package unnamed;

public abstract class EnumOrdinalMap {
    public static final int[] ordinalMap;

    static {
        // The array length follows CommonHelpers.createArray(3). Only ordinal slot 0 is mapped, to 1.
        final int[] map = new int[CommonHelpers.createArray(3).length];
        try {
            map[0] = 1;
        }
        catch (NoSuchFieldError ignored) {
        }
        ordinalMap = map;
    }
}
