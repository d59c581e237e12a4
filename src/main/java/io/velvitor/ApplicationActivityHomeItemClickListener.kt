/*
 * Handles a tap on the home item. It clears the back stack, then shows ChooseFragment in INIT
 * mode, and HomeFragment under the tag "root" in any other mode. When that root fragment is
 * already visible and home is the active navigation item, it fetches the subscription certificate
 * instead, which leads to the mode dialog.
 */
package io.velvitor

import androidx.fragment.app.FragmentManager
import android.view.View
import io.velvitor.fragment.ChooseFragment
import io.velvitor.fragment.home.HomeFragment
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.MenuItem
import io.velvitor.navigation.NavigationState
import io.velvitor.security.service.PKIService

internal class ApplicationActivityHomeItemClickListener(val outer: ApplicationActivity, val application: VelviTorApplication) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null name with the inclusive flag pops every back-stack entry.
        outer.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragmentTransaction = outer.supportFragmentManager.beginTransaction()

        if (application.mode == Mode.INIT) {
            outer.navigationState.putState(NavigationState.State.HOME)
            fragmentTransaction.replace(R.id.content, ChooseFragment(), "root")
        } else {
            val navigationView = outer.findViewById<MFNavigationView>(R.id.bottom_navigator)
            val homeItem = navigationView.findViewById<MenuItem>(R.id.menu_item_home)
            val currentFragment = outer.supportFragmentManager.findFragmentByTag("root")

            if (currentFragment != null && currentFragment.isVisible && outer.findViewById<MFNavigationView>(R.id.bottom_navigator).getActiveItem() == homeItem) {
                if(application.mode != Mode.INIT) {
                    PKIService.getSubCert(outer, ApplicationActivitySubCertCallback(this))
                }
            } else {
                outer.navigationState.putState(NavigationState.State.HOME)
                fragmentTransaction.replace(R.id.content, HomeFragment(), "root")
            }
        }

        // This commit is allowed after state saving. In the repeat-tap case nothing was added, so
        // the transaction is empty.
        fragmentTransaction.commitAllowingStateLoss()
    }
}
