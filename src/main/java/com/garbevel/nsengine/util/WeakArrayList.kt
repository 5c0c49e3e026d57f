/*
 * A list that holds its elements only through weak references, so they can be garbage-collected
 * while still listed; collected slots read as null until expunge drops them.
 */
package com.garbevel.nsengine.util

import java.lang.ref.WeakReference
import java.util.AbstractList

@Suppress("UNCHECKED_CAST")
class WeakArrayList<E> : AbstractList<E> {
    constructor() : super()
    constructor(other: WeakArrayList<E>) : this() {
        // The new list shares the same WeakReference objects but can be changed separately.
        list = ArrayList(other.list)
    }

    private var list: MutableList<WeakReference<E>> = ArrayList()

    override val size: Int
        get() = list.size

    override fun removeAt(index: Int): E {
        return list.removeAt(index).get() as E
    }

    // Removes entries whose referents have been collected
    fun expunge() {
        val iter = this.iterator()
        while (iter.hasNext()) {
            // A null here means the referent was collected.
            if (iter.next() == null)
                iter.remove()
        }
    }

    override fun add(element: E): Boolean {
        // The duplicate check scans every entry, so each add costs linear time.
        return if (!this.contains(element))
            list.add(WeakReference(element))
        else
            false
    }

    override fun get(index: Int): E {
        // This returns null once the referent has been collected.
        return list[index].get() as E
    }

    override fun clear() {
        list.clear()
    }

    override fun iterator(): MutableIterator<E> {
        return object : MutableIterator<E> {
            val it = list.listIterator()

            override fun next(): E {
                return it.next().get() as E
            }

            override fun remove() {
                it.remove()
            }

            override fun hasNext(): Boolean {
                return it.hasNext()
            }
        }
    }
}
