/*
 * Index-addressed slots backed by an AtomicReferenceArray that grows when a write lands past the
 * end. A read past the end returns null instead of throwing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableArray {
    private volatile AtomicReferenceArray<Object> array;

    public GrowableArray(int size) {
        this.array = new AtomicReferenceArray<Object>(size);
    }

    public final int size() { return array.length();}

    public final Object get(int index) {
        // Reads the volatile field once, so the bounds check and the element read use the same
        // array.
        AtomicReferenceArray<Object> current = this.array;
        return index < current.length() ? current.get(index) : null;
    }

    public final void set(int index, Object value) {
        AtomicReferenceArray<Object> array = this.array;
        int size = array.length();

        // A write within bounds goes into the current array. Otherwise a larger copy is built:
        // with size 4, index 9 yields max(10, 8) = 10 slots and index 5 yields max(6, 8) = 8.
        if (index < size) {
            array.set(index, value);
        } else {
            // grow to at least double the size, copying the existing slots
            AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<Object>(Math.max(index + 1, size * 2));
            for (int k = 0; k < size; ++k) {
                newArray.set(k, array.get(k));
            }
            newArray.set(index, value);

            // The new array is published through the volatile field only after the copy and the
            // new value are in place.
            this.array = newArray;
        }
    }
}
