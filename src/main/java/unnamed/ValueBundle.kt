package unnamed

import java.io.Serializable

/** Key of a value in a [ValueBundle]. */
data class PreferenceKey(val name: String) : Serializable

/** Named values of a work request's input or output. */
class ValueBundle(@JvmField val map: Map<PreferenceKey, Any?>)
