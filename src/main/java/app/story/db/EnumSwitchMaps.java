package app.story.db;

import app.ads.AdProvider;
import app.util.BehaviourMapper;

// Ordinal-to-case tables used by switches over enum values
public abstract class EnumSwitchMaps {
    public static final int[] providerSwitchMap = new int[AdProvider.values().length];
    public static final int[] modeSwitchMap = new int[BehaviourMapper.mappingsFor(2).length];
    // Text alignment codes (1 center, 2 start, 3 end) by ordinal: case 1 is start, 2 is end, 3 is center.
    public static final int[] textAlignSwitchMap = {3, 1, 2};

    static {
        // Slots are fixed indexes that hold 1-based case numbers. If AdProvider had fewer than
        // four constants, or mappingsFor(2) fewer than two entries, an index would fall outside
        // its array and class initialization would fail.
        try {
            providerSwitchMap[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            providerSwitchMap[1] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            providerSwitchMap[2] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            providerSwitchMap[3] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            modeSwitchMap[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            modeSwitchMap[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
    }
}
