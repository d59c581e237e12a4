/*
 * Hosts the payment options as tabs in a ViewPager and sets the PAYMENT navigation state and title
 * on resume. Every mode gets the Google Play tab, and WALLET mode also gets the cover and coin
 * tabs. The adapter keeps fragments and titles in two parallel lists filled through addFragment. A
 * subscription info request replaces the parent fragment's content, whatever the mode.
 */
package io.velvitor.fragment.payment

import androidx.lifecycle.Observer
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.navigation.NavigationState
import io.velvitor.transport.CommandService

class VnnPaymentChooseFragment : Fragment() {

    override
    fun
    onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? =
        inflater.inflate(R.layout.mfc_fragment_payment_choose, container, false)

    override
    fun
    onViewCreated(
        view : View,
        savedInstanceState : Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Uses requireView, so it must run after the view exists, as it does here.
        this.initPagerAdapter()

        /**
         * Show the Subscription Info screen when requested.
         */
        CommandService.showSubscriptionListener.observe(
            this,
            object : Observer<Boolean> {
                override fun onChanged(value : Boolean?) {
                    if (value == true) {
                        parentFragment?.childFragmentManager?.beginTransaction()?.let {
                            it.replace(R.id.vnn_content, SubscriptionInfoFragment())
                            it.commit()
                        }
                    }
                }
            }
        )
    }

    private
    fun
    initPagerAdapter() {
        val adapter = PaymentPagerAdapter(childFragmentManager)

        requireView().findViewById<ViewPager>(R.id.vpPager).adapter = adapter

        val mode = (activity?.application as VelviTorApplication).getMode()

        adapter.addFragment(
            VnnPayPlayFragment(),
            getString(R.string.google_play)
        )

        // In WALLET mode the tabs are Google Play at 0, cover at 1 and coin at 2, and index 1
        // opens the cover tab; in other modes only index 0 exists.
        if (mode == Mode.WALLET) {
            adapter.addFragment(
                VnnPayCoverFragment(),
                getString(R.string.crypto_cover_title)
            )
            adapter.addFragment(
                VnnPayCoinFragment(),
                getString(R.string.mfcoin_title)
            )

            requireView().findViewById<ViewPager>(R.id.vpPager).setCurrentItem(1, false)
        }

        // The adapter was attached before its tabs were added, so the ViewPager must be told the
        // count changed, or it throws IllegalStateException when it sees the new count.
        adapter.notifyDataSetChanged()

        requireView().findViewById<PagerTabStrip>(R.id.pager_header).apply {
            setDrawFullUnderline(false)
        }
    }

    override
    fun
    onResume() {
        super.onResume()

        NavigationState.putState(NavigationState.State.PAYMENT)

        activity?.let {
            it.setTitle(getString(R.string.velvitor_vnn_pay))
        }
    }

    /**
     * This adapter is used to host Fragments in the ViewPager which render
     * the various ways to pay.
     */
    class PaymentPagerAdapter(fragmentManager : FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * Index i in this list pairs with index i in mFragmentTitleList; addFragment keeps the two
         * lists the same length.
         */
        private val mFragmentList : ArrayList<Fragment> = ArrayList<Fragment>()
        private val mFragmentTitleList : ArrayList<String> = ArrayList<String>()

        override
        /**
         * A position past the last added fragment throws IndexOutOfBoundsException.
         */
        fun getItem(position : Int) : Fragment = mFragmentList[position]

        override
        fun getCount() : Int = mFragmentList.size

        override
        fun getPageTitle(position : Int) : CharSequence = mFragmentTitleList[position]

        fun addFragment(fragment : Fragment, title : String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }
}
