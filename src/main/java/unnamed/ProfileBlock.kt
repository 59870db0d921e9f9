package unnamed

/** One section of a block-format profile: its kind (1..5), its bytes and whether it is stored deflated. */
class ProfileBlock(@JvmField val type: Int, @JvmField val data: ByteArray, @JvmField val compress: Boolean)
