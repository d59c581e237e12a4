package io.velvitor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The region of the VNN server in use, as ApplicationActivity.onCurrentServerChanged reports it.
 */
object CurrentServerViewModel {

	/**
	 * Shared by the whole process and outlives activities. Its value is null until the first
	 * report.
	 */
	private val currentRegionId by lazy { MutableLiveData<String>() }

	@JvmStatic
	fun getCurrentRegionId(): LiveData<String> = currentRegionId

	/**
	 * Internal, so only this module changes the region.
	 */
	internal fun setCurrentRegionId(regionId: String) {
		currentRegionId.value = regionId
	}
}
