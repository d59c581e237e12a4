/*
 * Marks a class with a title string that stays readable at runtime through reflection.
 */
package io.velvitor.fragment

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class FragmentTitle(val value: String)
