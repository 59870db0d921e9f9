/*
 * A map that keeps its entries in arrays ordered by key hash: lookups binary-search the hash array
 * and then scan the run of equal hashes to compare keys. indexOfKey, indexOfNull and indexOfHashed
 * return either the entry index or the complement of the slot where the key would be inserted, and
 * put, remove and replace all build on that rule. put grows the arrays and removeAt shifts or
 * shrinks them. Arrays of capacity 4 and 8 are recycled through static caches that all instances
 * share. Steps that may block recheck mSize and throw ConcurrentModificationException when it has
 * changed; no instance lock is taken.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap {
    /**
     * Head of a linked chain of recycled Object arrays of length 8, each paired with a hash array
     * of length 4: slot 0 of a cached array points to the next cached array and slot 1 holds its
     * hash array. mBaseCacheSize counts the chain, which freeArrays caps at 10.
     */
    public static Object[] mBaseCache;
    public static int mBaseCacheSize;
    /**
     * The same chain for hash arrays of length 8 (Object arrays of length 16); both chains are
     * only changed while synchronized on ArrayMap.class.
     */
    public static Object[] mTwiceBaseCache;
    public static int mTwiceBaseCacheSize;

    /**
     * One hash per entry, ordered so ProfileUtils.binarySearch can search the first mSize of them;
     * entries with equal hashes sit in one contiguous run, and a null key is stored with hash 0.
     */
    public int[] mHashes;
    /**
     * Interleaved pairs: the key of entry i is at 2i and its value at 2i+1, so this array is twice
     * the length of mHashes.
     */
    public Object[] mArray;
    public int mSize;

    public ArrayMap() {
        this.mHashes = ProfileUtils.EMPTY_INTS;
        this.mArray = ProfileUtils.EMPTY_OBJECTS;
        this.mSize = 0;
    }

    public final void clear() {
        // The fields are reset before the old arrays go to freeArrays, so a cached array is never
        // still referenced by this map.
        if (this.mSize > 0) {
            final int[] ohashes = this.mHashes;
            final Object[] oarray = this.mArray;
            final int osize = this.mSize;
            this.mHashes = ProfileUtils.EMPTY_INTS;
            this.mArray = ProfileUtils.EMPTY_OBJECTS;
            this.mSize = 0;
            freeArrays(ohashes, oarray, osize);
        }
        if (this.mSize > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public final boolean containsValue(final Object value) {
        return this.indexOfValue(value) >= 0;
    }
    public final boolean containsKey(final Object key) {
        return this.indexOfKey(key) >= 0;
    }

    public final int indexOfKey(final Object key) {
        // A null key cannot call hashCode or equals, so it is looked up under hash 0 with a null
        // test instead.
        return key == null ? this.indexOfNull() : this.indexOfHashed(key.hashCode(), key);
    }
    
    public final int indexOfNull() {
        final int N = this.mSize;
        if (N == 0) {
            return ~0;
        }
        final int index;
        try {
            // An out-of-range read here means mSize and mHashes disagree, which is reported as
            // concurrent modification.
            index = ProfileUtils.binarySearch(this.mHashes, N, 0);
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        // A negative search result is passed back unchanged as the insertion marker; a hit only
        // matches the hash, so the stored key is checked as well.
        if (index < 0 || this.mArray[index << 1] == null) {
            return index;
        }
        // Several keys can share hash 0, so the run is scanned forward and then backward from the
        // hit. If none is null, ~end places a new entry just after the run; for example a hit at 2
        // with zero hashes at 2..4 returns ~5, which is -6.
        int end = index + 1;
        while (end < N && this.mHashes[end] == 0) {
            if (this.mArray[end << 1] == null) {
                return end;
            }
            ++end;
        }
        for (int i = index - 1; i >= 0 && this.mHashes[i] == 0; --i) {
            if (this.mArray[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }
    
    /**
     * Precondition: key is non-null and hash is its hashCode, as indexOfKey and put supply.
     */
    public final int indexOfHashed(final int hash, final Object key) {
        final int N = this.mSize;
        if (N == 0) {
            return ~0;
        }
        final int index;
        try {
            index = ProfileUtils.binarySearch(this.mHashes, N, hash);
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
        if (index < 0 || key.equals(this.mArray[index << 1])) {
            return index;
        }
        // Same forward-then-backward scan over the run of equal hashes as in indexOfNull,
        // returning ~end so that an insert lands after the run.
        int end = index + 1;
        while (end < N && this.mHashes[end] == hash) {
            if (key.equals(this.mArray[end << 1])) {
                return end;
            }
            ++end;
        }
        for (int i = index - 1; i >= 0 && this.mHashes[i] == hash; --i) {
            if (key.equals(this.mArray[i << 1])) {
                return i;
            }
        }
        return ~end;
    }
    
    /**
     * Linear scan of the value slots only; i >> 1 turns a slot back into an entry index, so slot 5
     * is entry 2. The first match wins, and an absent value gives -1 rather than an insertion
     * marker.
     */
    public final int indexOfValue(final Object value) {
        final int N = this.mSize * 2;
        final Object[] array = this.mArray;
        if (value == null) {
            for (int i = 1; i < N; i += 2) {
                if (array[i] == null) {
                    return i >> 1;
                }
            }
        }
        else {
            for (int i = 1; i < N; i += 2) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    @Override
    public final boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof ArrayMap) {
            final ArrayMap map = (ArrayMap)object;
            if (this.size() != map.size()) {
                return false;
            }
            try {
                for (int i = 0; i < this.mSize; ++i) {
                    final Object key = this.mArray[i << 1];
                    final Object mine = this.mArray[(i << 1) + 1];
                    final Object theirs = map.getOrDefault(key, null);
                    if (mine == null) {
                        // A null value matches only if the other map really holds the key, because
                        // getOrDefault also yields null for a missing key.
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                        continue;
                    }
                    else {
                        if (!mine.equals(theirs)) {
                            return false;
                        }
                        continue;
                    }
                }
            }
            catch (final NullPointerException unused) {
                // A lookup that throws NullPointerException or ClassCastException makes the maps
                // count as unequal instead of propagating the exception.
                return false;
            }
            catch (final ClassCastException unused2) {
                return false;
            }
            return true;
        }
        // Any other java.util.Map is compared by the same per-entry rule through its get and
        // containsKey.
        if (object instanceof Map) {
            final Map map2 = (Map)object;
            if (this.size() != map2.size()) {
                return false;
            }
            try {
                for (int i = 0; i < this.mSize; ++i) {
                    final Object key = this.mArray[i << 1];
                    final Object mine = this.mArray[(i << 1) + 1];
                    final Object theirs2 = map2.get(key);
                    if (mine == null) {
                        if (theirs2 != null || !map2.containsKey(key)) {
                            return false;
                        }
                        continue;
                    }
                    else {
                        if (!mine.equals(theirs2)) {
                            return false;
                        }
                        continue;
                    }
                }
            }
            catch (final NullPointerException unused3) {
                return false;
            }
            catch (final ClassCastException unused4) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final Object get(final Object key) {
        return this.getOrDefault(key, null);
    }

    public final Object getOrDefault(final Object key, final Object defaultValue) {
        final int i = this.indexOfKey(key);
        return (i >= 0) ? this.mArray[(i << 1) + 1] : defaultValue;
    }

    @Override
    public final int hashCode() {
        // Sums the stored key hash (0 for a null key) xor the value hash over all entries, which
        // makes the result independent of entry order, as the java.util.Map hashCode rule
        // requires.
        final int[] hashes = this.mHashes;
        final Object[] array = this.mArray;
        int result = 0;
        int i = 0;
        int v = 1;
        for (int s = this.mSize; i < s; ++i, v += 2) {
            final Object value = array[v];
            result += (hashes[i] ^ ((value == null) ? 0 : value.hashCode()));
        }
        return result;
    }

    public final boolean isEmpty() {
        return this.mSize <= 0;
    }

    /**
     * Returns the old value when the key exists; after an insert it returns null, so a null result
     * can also mean the stored value was null.
     */
    public final Object put(final Object key, final Object value) {
        final int oSize = this.mSize;
        int hash;
        int index;
        if (key == null) {
            hash = 0;
            index = this.indexOfNull();
        }
        else {
            hash = key.hashCode();
            index = this.indexOfHashed(hash, key);
        }
        if (index >= 0) {
            final int valueIndex = (index << 1) + 1;
            final Object old = this.mArray[valueIndex];
            this.mArray[valueIndex] = value;
            return old;
        }
        // Undo the complement to get the insertion slot, e.g. -3 becomes 2.
        index = ~index;
        if (oSize >= this.mHashes.length) {
            // Growth steps: a full map of 0 entries gets 4 slots, one of 4 gets 8, and from 8 up
            // capacity grows by half, e.g. 8 becomes 12 and 12 becomes 18.
            final int n = (oSize >= 8) ? (oSize + (oSize >> 1)) : ((oSize >= 4) ? 8 : 4);
            final int[] ohashes = this.mHashes;
            final Object[] oarray = this.mArray;
            this.allocArrays(n);
            // allocArrays may wait on the cache lock; a different mSize afterwards means another
            // thread changed the map.
            if (oSize != this.mSize) {
                throw new ConcurrentModificationException();
            }
            // Contents are copied before freeArrays runs, because caching an array wipes it.
            if (this.mHashes.length > 0) {
                System.arraycopy(ohashes, 0, this.mHashes, 0, ohashes.length);
                System.arraycopy(oarray, 0, this.mArray, 0, oarray.length);
            }
            ArrayMap.freeArrays(ohashes, oarray, oSize);
        }
        // Inserting before the end shifts the tail one entry right in both arrays to keep hash
        // order; mArray moves two slots per entry.
        if (index < oSize) {
            System.arraycopy(this.mHashes, index, this.mHashes, index + 1, oSize - index);
            System.arraycopy(this.mArray, index << 1, this.mArray, index + 1 << 1, this.mSize - index << 1);
        }
        // The slot is written only if the size is still unchanged and the index fits; otherwise
        // concurrent modification is reported.
        if (oSize == this.mSize && index < this.mHashes.length) {
            this.mHashes[index] = hash;
            this.mArray[index << 1] = key;
            this.mArray[(index << 1) + 1] = value;
            ++this.mSize;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    public final Object putIfAbsent(final Object key, final Object value) {
        final Object mapValue = this.getOrDefault(key, null);
        // A key mapped to null counts as absent and is overwritten.
        return (mapValue == null) ? this.put(key, value) : mapValue;
    }

    public final Object remove(final Object key) {
        final int index = this.indexOfKey(key);
        return (index >= 0) ? this.removeAt(index) : null;
    }

    public final boolean remove(final Object key, final Object value) {
        final int index = this.indexOfKey(key);
        if (index >= 0) {
            final Object mapValue = this.mArray[(index << 1) + 1];
            // value == mapValue covers null and identical objects; otherwise equals decides.
            if (value == mapValue || (value != null && value.equals(mapValue))) {
                this.removeAt(index);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Precondition: 0 <= index < mSize, as indexOfKey returns; no range check is made. Returns the
     * removed value.
     */
    public final Object removeAt(final int index) {
        final Object old = this.mArray[(index << 1) + 1];
        final int osize = this.mSize;
        int nsize;
        // Removing the only entry returns the arrays to the cache and falls back to the shared
        // empty arrays.
        if (osize <= 1) {
            ArrayMap.freeArrays(this.mHashes, this.mArray, osize);
            this.mHashes = ProfileUtils.EMPTY_INTS;
            this.mArray = ProfileUtils.EMPTY_OBJECTS;
            nsize = 0;
        }
        else {
            nsize = osize - 1;
            // The arrays stay when capacity is 8 or less or at least a third is in use; e.g. 8
            // entries in capacity 24 keep them, while 7 shrink.
            if (this.mHashes.length <= 8 || osize >= this.mHashes.length / 3) {
                if (index < nsize) {
                    System.arraycopy(this.mHashes, index + 1, this.mHashes, index, nsize - index);
                    System.arraycopy(this.mArray, index + 1 << 1, this.mArray, index << 1, nsize - index << 1);
                }
                // The vacated last pair is nulled so the removed key and value stay unreachable
                // from the map.
                this.mArray[nsize << 1] = null;
                this.mArray[(nsize << 1) + 1] = null;
            }
            else {
                // Shrink the backing arrays when they are mostly empty
                final int n = (osize > 8) ? (osize + (osize >> 1)) : 8;
                final Object ohashes = this.mHashes;
                final Object oarray = this.mArray;
                // New capacity is half again the size, or 8 for sizes up to 8: 7 entries in
                // capacity 24 get 8 slots and 10 in capacity 36 get 15. The entry at index is
                // skipped while copying.
                this.allocArrays(n);
                if (osize != this.mSize) {
                    throw new ConcurrentModificationException();
                }
                if (index > 0) {
                    System.arraycopy(ohashes, 0, this.mHashes, 0, index);
                    System.arraycopy(oarray, 0, this.mArray, 0, index << 1);
                }
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, this.mHashes, index, nsize - index);
                    System.arraycopy(oarray, index + 1 << 1, this.mArray, index << 1, nsize - index << 1);
                }
            }
        }
        // mSize changes only here, after checking that no other writer moved it.
        if (osize != this.mSize) {
            throw new ConcurrentModificationException();
        }
        this.mSize = nsize;
        return old;
    }

    public final boolean replace(final Object key, final Object prevValue, final Object newValue) {
        final int index = this.indexOfKey(key);
        if (index >= 0) {
            final Object mapValue = this.mArray[(index << 1) + 1];
            // Conditional replace: a missing key or a value that is neither identical nor equal
            // leaves the map unchanged and returns false.
            if (mapValue == prevValue || (prevValue != null && prevValue.equals(mapValue))) {
                this.mArray[(index << 1) + 1] = newValue;
                return true;
            }
        }
        return false;
    }

    public final Object replace(final Object key, final Object value) {
        // Only an existing key is replaced; null comes back both for a missing key and for a
        // stored null value.
        final int index = this.indexOfKey(key);
        if (index >= 0) {
            final Object oldValue = this.mArray[(index << 1) + 1];
            this.mArray[(index << 1) + 1] = value;
            return oldValue;
        }
        return null;
    }

    public final int size() {
        return this.mSize;
    }

    @Override
    public final String toString() {
        if (this.isEmpty()) {
            return "{}";
        }
        final StringBuilder buffer = new StringBuilder(this.mSize * 28);
        buffer.append('{');
        for (int i = 0; i < this.mSize; ++i) {
            if (i > 0) {
                buffer.append(", ");
            }
            final Object key = this.mArray[i << 1];
            // A map that holds itself prints as (this Map), so toString does not recurse without
            // end.
            if (key != this) {
                buffer.append(key);
            }
            else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            final Object value = this.mArray[(i << 1) + 1];
            if (value != this) {
                buffer.append(value);
            }
            else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    // Keeps arrays of capacity 4 and 8 in small static caches for reuse
    public static void freeArrays(final int[] hashes, final Object[] array, final int size) {
        // The Object array becomes a chain node: slot 0 links to the previous head, slot 1 keeps
        // the paired hash array, and slots 2 to 2*size-1 are cleared. Arrays of other lengths, and
        // any past 10 per cache, are left for garbage collection.
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.mTwiceBaseCacheSize < 10) {
                    array[0] = ArrayMap.mTwiceBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; --i) {
                        array[i] = null;
                    }
                    ArrayMap.mTwiceBaseCache = array;
                    ++ArrayMap.mTwiceBaseCacheSize;
                }
            }
        }
        else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.mBaseCacheSize < 10) {
                    array[0] = ArrayMap.mBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; --i) {
                        array[i] = null;
                    }
                    ArrayMap.mBaseCache = array;
                    ++ArrayMap.mBaseCacheSize;
                }
            }
        }
    }

    /**
     * For sizes 8 and 4 the head of the matching cache is unlinked and its link slots cleared. An
     * empty cache or any other size gets fresh arrays, with mArray twice the length of mHashes.
     * mSize is not touched.
     */
    public final void allocArrays(final int size) {
        if (size == 8) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.mTwiceBaseCache != null) {
                    final Object[] array = ArrayMap.mTwiceBaseCache;
                    this.mArray = array;
                    ArrayMap.mTwiceBaseCache = (Object[])array[0];
                    this.mHashes = (int[])array[1];
                    array[0] = array[1] = null;
                    --ArrayMap.mTwiceBaseCacheSize;
                    return;
                }
            }
        }
        else if (size == 4) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.mBaseCache != null) {
                    final Object[] array = ArrayMap.mBaseCache;
                    this.mArray = array;
                    ArrayMap.mBaseCache = (Object[])array[0];
                    this.mHashes = (int[])array[1];
                    array[0] = array[1] = null;
                    --ArrayMap.mBaseCacheSize;
                    return;
                }
            }
        }
        this.mHashes = new int[size];
        this.mArray = new Object[size << 1];
    }

    /**
     * A positive capacity preallocates the arrays, possibly from the caches; zero or negative
     * keeps the shared empty arrays.
     */
    public ArrayMap(int capacity) { this(); if (capacity > 0) allocArrays(capacity); }
}
