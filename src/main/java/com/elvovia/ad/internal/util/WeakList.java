/*
 * Holds elements through weak references so the list alone does not keep them alive; duplicates
 * are kept.
 */
package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 弱参照を保持するリスト。
// toListやtoSetのタイミングで弱参照のうち実体のないものを削除する。
public final class WeakList<T> {

    // 弱参照オブジェクトのリスト。
    private ArrayList<WeakReference<T>> weakReferences = new ArrayList<>();

    /**
     * Copies each still-referenced element into collection, calling get once per entry so a
     * referent can't be cleared between the check and the add. It then replaces the list with the
     * live entries in their original order. In toSet, equal elements collapse into one.
     */
    private void collectLive(Collection<T> collection) {
        ArrayList<WeakReference<T>> liveReferences = new ArrayList<>();
        for (WeakReference<T> ref : weakReferences) {
            T referent = ref.get();
            if (referent != null) {
                liveReferences.add(ref);
                collection.add(referent);
            }
        }
        weakReferences = liveReferences;
    }

    public final List<T> toList() {
        ArrayList<T> list = new ArrayList<>();
        collectLive(list);
        return list;
    }

    public final void add(T element) {
        this.weakReferences.add(new WeakReference<>(element));
    }

    public final Set<T> toSet() {
        HashSet<T> set = new HashSet<>();
        collectLive(set);
        return set;
    }
}
