package io.velvitor.fragment.info

import io.velvitor.persistence.room.entity.VnnApplication

import java.util.Comparator

class VnnApplicationNameComparator<T> : Comparator<T> {

    override fun compare(first: T, second: T) = compareValues(
            (first as VnnApplication).displayName,
            (second as VnnApplication).displayName
    )

}
