package unnamed

/** The SAF ledger's table: one holder per granted document, and the leases (items) that use them. */
data class LeaseTable(
    @JvmField val holders: List<DeclaredPair> = emptyList(),
    @JvmField val leases: List<TransferItem> = emptyList()
) {
    companion object {
        /** Mask bit 1 keeps the table's holders. */
        @JvmStatic
        fun copy(table: LeaseTable, holders: List<DeclaredPair>?, leases: List<TransferItem>, mask: Int): LeaseTable =
            LeaseTable(if (mask and 1 != 0) table.holders else holders!!, leases)
    }
}

/** A granted document (its content URI), whether its grant is released with it, and its state. */
data class DeclaredPair(@JvmField val name: String, @JvmField val deleteOnRelease: Boolean, @JvmField val heldState: HeldState)

enum class HeldState { HELD, RELEASE_PENDING }

/** A saved source: its owner and its 64-hex id (also the key of the change and reader registries and of its manifest files). */
data class StoreConfig(@JvmField val appIdentity: AppIdentity, @JvmField val sourceId: String)

/** A size snapshot of an opened document. */
data class StoreCallback(@JvmField val size: Long)
