/*
 * Writes a CacheStats value into an EncoderContext as two fields: the current cache size in bytes
 * and the maximum cache size in bytes. Each field is described by a FieldSpec annotated with
 * integer tag 1 or 2.
 */
package unnamed;

import java.io.IOException;

public final class CacheStatsEncoder implements ValueEncoder {
	/**
	 * Single shared instance; encode keeps nothing between calls.
	 */
	public static final CacheStatsEncoder INSTANCE =
	new CacheStatsEncoder();

    public static final FieldSpec currentCacheSizeDescriptor =
    new FieldSpec("currentCacheSizeBytes",
            CommonHelpers.annotations(
            CommonHelpers.mapOf(
            ProtoTag.class, new IntProtoAnnotation(1)
            )));

    public static final FieldSpec maxCacheSizeDescriptor =
    new FieldSpec("maxCacheSizeBytes",
            CommonHelpers.annotations(
            CommonHelpers.mapOf(
            ProtoTag.class, new IntProtoAnnotation(2)
            )));

    @Override
    public final void encode(final Object obj, final Object objCtx)
            throws IOException {
        // Both casts throw ClassCastException if the caller passes anything other than a
        // CacheStats and an EncoderContext.
        final CacheStats stats = (CacheStats) obj;
        final EncoderContext objectEncoderContext =
        (EncoderContext) objCtx;

        // The current size is added first, then the maximum.
        objectEncoderContext.add(
        currentCacheSizeDescriptor,
        stats.currentSize);

        objectEncoderContext.add(
        maxCacheSizeDescriptor,
        stats.maxSize);
    }
}
