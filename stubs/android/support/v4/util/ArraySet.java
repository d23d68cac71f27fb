// Stand-in for the support library's ArraySet: a Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the support ArraySet.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
