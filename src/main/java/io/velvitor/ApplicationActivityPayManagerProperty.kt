package io.velvitor

import io.velvitor.payment.PayManager
import kotlin.reflect.KMutableProperty0

/**
 * Mutable reference to the activity's payManager property.
 */
internal class ApplicationActivityPayManagerProperty(activity: ApplicationActivity) : KMutableProperty0<PayManager?> by activity::payManager
