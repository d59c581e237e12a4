/*
 * Holds only the settings fragment, which is passed to the application dialog's task and listener.
 */
package io.velvitor.fragment.info

class ViewCreatedSetup(val fragment: VnnSettingsFragment)
