/*
 * A toolbar-menu screen whose ViewPager shows tabs of browser and settings fragments. Each browser
 * tab is a BrowserWebViewFragment whose arguments carry a TypeBrowser ordinal under POSITION_KEY.
 * The tabs are added in order, with the private cabinet tab first only when the application mode
 * is not INIT. After that come the main browser, VnnSettingsFragment and connection info.
 * Attaching the fragment also records the INFO navigation state.
 */
package io.velvitor.fragment.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import io.velvitor.AboutActivity
import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.payment.VnnPaymentChooseFragment
import io.velvitor.navigation.NavigationState

class BrowserChooseFragment : Fragment() {

    /**
     * Ordinals are what createNecessaryFragment stores: MF_BOX 0, PRIVATE_CABINET 1,
     * CONNECTION_INFO 2, APPS 3.
     */
    enum class TypeBrowser {
        MF_BOX, PRIVATE_CABINET, CONNECTION_INFO, APPS
    }

    companion object {
        const val POSITION_KEY = "position"
    }

    private val navigationState = NavigationState

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Recorded on attach, before any view exists, so the navigation state changes even if view
        // creation fails.
        navigationState.putState(NavigationState.State.INFO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_payment_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        // The fragment is attached during onViewCreated, so activity is non-null here and the
        // child pages use the activity's fragment manager.
        val fm = activity!!.supportFragmentManager

        val adapter = VnnPaymentChooseFragment.PaymentPagerAdapter(fm)

        val application = activity.application as VelviTorApplication
        val mode = application.getMode()

        // With mode INIT there are three tabs; otherwise the private cabinet tab is inserted
        // first, making four.
        if (mode != Mode.INIT) {
            val fragment = createNecessaryFragment(TypeBrowser.PRIVATE_CABINET)
            adapter.addFragment(fragment, getString(R.string.private_cabinet))
            requireView().findViewById<ViewPager>(R.id.vpPager).setCurrentItem(TypeBrowser.PRIVATE_CABINET.ordinal, false)
        } else {
            requireView().findViewById<ViewPager>(R.id.vpPager).setCurrentItem(TypeBrowser.MF_BOX.ordinal, false)
        }

        val fragment = createNecessaryFragment(TypeBrowser.MF_BOX)
        adapter.addFragment(fragment, getString(R.string.velvitor))

        // The settings tab is built directly, not through createNecessaryFragment, so it carries
        // no POSITION_KEY argument.
        val fragmentApps = VnnSettingsFragment()
        adapter.addFragment(fragmentApps, getString(R.string.vnn_settings))

        val fragment2 = createNecessaryFragment(TypeBrowser.CONNECTION_INFO)
        adapter.addFragment(fragment2, getString(R.string.my_connection))

        // The adapter is attached only after every page has been added, so the pager sees the full
        // tab list at once.
        val pager = requireView().findViewById<ViewPager>(R.id.vpPager)
        pager.adapter = adapter

        val strip = requireView().findViewById<PagerTabStrip>(R.id.pager_header)
        strip.setDrawFullUnderline(false)
    }

    override fun onResume() {
        super.onResume()

        val activity = activity
        // Set on every resume so the title returns after another screen has changed it.
        activity?.title = getString(R.string.velvitor_info_title)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        inflater.inflate(R.menu.mfc_home_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(activity, AboutActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Example: CONNECTION_INFO puts 2 under POSITION_KEY in a new BrowserWebViewFragment's
     * arguments.
     */
    private fun createNecessaryFragment(typeBrowser: TypeBrowser): Fragment {
        val fragment = BrowserWebViewFragment()
        val bundle = Bundle()
        bundle.putInt(POSITION_KEY, typeBrowser.ordinal)
        fragment.arguments = bundle
        return fragment
    }
}
