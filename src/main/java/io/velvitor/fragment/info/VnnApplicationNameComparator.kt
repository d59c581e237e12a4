/*
 * Orders VnnApplication entities by displayName with compareValues, which puts nulls first and
 * compares case-sensitively, so "Zoom" sorts before "apple".
 */
package io.velvitor.fragment.info

import io.velvitor.persistence.room.entity.VnnApplication

import java.util.Comparator

class VnnApplicationNameComparator : Comparator<VnnApplication> {

    override fun compare(first: VnnApplication, second: VnnApplication) = compareValues(
            first.displayName,
            second.displayName
    )

}
