/*
 * Picks the Payment tab's content from the subscription certificate that it requests from
 * PKIService. SubscriptionInfoFragment goes into vnn_content while the certificate is still valid;
 * otherwise VnnPaymentChooseFragment does.
 */
package io.velvitor.fragment.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.velvitor.R
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.SubCertReceiver
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The Payment tab: the ways to pay, or the subscription while one is active.
 */
class PaymentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the check is skipped, and the child fragment manager restores the child
        // that was chosen before.
        if (savedInstanceState != null) return
        PKIService.getSubCert(requireContext(), object : SubCertReceiver.Callback {
            override fun onSuccess(subsCert: X509Certificate?) {
                // The callback can arrive after the fragment is detached. In that case it returns
                // without touching the child fragment manager.
                if (!isAdded) return
                // Only the end date is checked: a missing certificate, or one past notAfter,
                // counts as inactive.
                val active = subsCert != null && Date().before(subsCert.notAfter)
                childFragmentManager.beginTransaction()
                        .replace(R.id.vnn_content, if (active) SubscriptionInfoFragment() else VnnPaymentChooseFragment())
                        .commit()
            }

            // An error counts the same as having no certificate, so the payment choice is shown.
            override fun onError(error: String) = onSuccess(null)
        })
    }
}
