package unnamed;

public abstract class EnumOrdinalMap {
    public static final int[] ordinalMap;

    static {
        // The array length follows StringUtils2.createArray(3). Only ordinal slot 0 is mapped, to 1.
        final int[] map = new int[StringUtils2.createArray(3).length];
        try {
            map[0] = 1;
        }
        catch (NoSuchFieldError ignored) {
        }
        ordinalMap = map;
    }
}
