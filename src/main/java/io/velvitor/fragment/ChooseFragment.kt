/*
 * Shows the choice screen that comes before registration. Each of its two buttons puts a login or
 * a create-account fragment into the choose_content container, using this fragment's own child
 * fragment manager.
 */
package io.velvitor.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.velvitor.R

/**
 * The first screen before registration: log in to an account or create one (both end in HomeFragment).
 */
class ChooseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.mfc_fragment_choose, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_login).setOnClickListener { show(LoginFragment()) }
        view.findViewById<View>(R.id.button_create).setOnClickListener { show(CreateFragment()) }
    }

    /**
     * Uses replace rather than add, so pressing the other button swaps the form instead of
     * stacking both forms. The transaction is not added to the back stack.
     */
    private fun show(fragment: Fragment) {
        childFragmentManager.beginTransaction().replace(R.id.choose_content, fragment).commit()
    }
}
