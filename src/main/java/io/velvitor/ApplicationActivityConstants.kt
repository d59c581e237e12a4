/*
 * Top-level integer constant SIGN_IN, readable without an enclosing class.
 */
package io.velvitor

const val SIGN_IN = 10
