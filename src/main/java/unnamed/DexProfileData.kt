package unnamed

import java.util.TreeMap

/** One dex file of a baseline profile: its key, sizes, class indices and method flags by index. */
class DexProfileData(
    @JvmField val apkName: String,
    @JvmField val dexName: String,
    @JvmField val dexChecksum: Long,
    @JvmField var classSetSize: Int,
    @JvmField val hotMethodRegionSize: Int,
    @JvmField val numMethodIds: Int,
    @JvmField var classes: IntArray,
    @JvmField val methods: TreeMap<Int, Int>,
) {
    @JvmField var typeIdCount: Long = 0
}
