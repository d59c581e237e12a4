/*
 * Pairs a region key with a Context so its display text comes from the app string resource of the
 * same name, or from the key itself when no such resource exists.
 */
package io.velvitor.fragment.home

import android.content.Context

/**
 * Local id -> string resource id mapper
 */
class RegionId(
        val regionId: String,
        val context: Context
) {
    override fun toString(): String {
        return translate(regionId, context) ?: regionId
    }

    companion object {
        /**
         * getIdentifier returns 0 when no string resource has that name, so the key is returned
         * unchanged.
         */
        fun translate(region: String?, context: Context): String? {
            val pkgName = context.packageName
            val localeId = context.resources.getIdentifier(region, "string", pkgName)
            return if (localeId == 0)
                region
            else
                context.getString(localeId)
        }
    }
}
