/*
 * Account-creation screen with two routes: Google sign-in, whose result arrives through an
 * activity-scoped GoogleSignInAccountViewModel, and a crypto wallet flow that opens IntroActivity
 * in create mode. When the observed account becomes non-null, its email goes to the inherited
 * registerNodeRequest with two callbacks. On success the app switches to Mode.SIMPLE and the
 * content container shows HomeFragment; on failure the error is shown. Both callbacks hide the
 * progress bar that was shown before the request.
 */
package io.velvitor.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.home.HomeFragment
import io.velvitor.payment.IGoogleSignInRequestListener
import io.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import io.velvitor.wallet.ui.IntroActivity

class CreateFragment: ARegisterFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mfc_fragment_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val application = activity?.application as VelviTorApplication

        val googleSignInLiveData = ViewModelProviders.of(activity!!).get(GoogleSignInAccountViewModel::class.java)
        // The view model belongs to the activity, so an account left from an earlier sign-in would
        // be replayed to the new observer at once. Clearing it first means registration starts
        // only for an account posted after this view exists.
        googleSignInLiveData.account.value = null
        activity?.supportFragmentManager?.let { supportFragmentManager ->
            googleSignInLiveData.account.observe(this, Observer<GoogleSignInAccount> {
                // Skips the null written above, which LiveData hands to the observer when it
                // starts.
                if (it == null) return@Observer
                val mContext = context ?: return@Observer
                requireView().findViewById<ProgressBar>(R.id.mfc_create_progress)?.visibility = View.VISIBLE
                registerNodeRequest(mContext, it.email, null, true,
                        {

                            view?.findViewById<ProgressBar>(R.id.mfc_create_progress)?.visibility = View.GONE

                            setMode(Mode.SIMPLE, application)

                            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                            transaction.replace(R.id.content, HomeFragment())
                            // The callback can arrive after the activity has saved its state, when
                            // a plain commit would throw IllegalStateException. Losing this
                            // transaction on restore is accepted instead.
                            transaction.commitAllowingStateLoss()
                        },
                        {
                            view?.findViewById<ProgressBar>(R.id.mfc_create_progress)?.visibility = View.GONE
                            showError(it)
                        }
                )
            })
        }

        requireView().findViewById<Button>(R.id.button_google).setOnClickListener {
            (activity as IGoogleSignInRequestListener).onAccountRequestEvent()
        }
        requireView().findViewById<Button>(R.id.button_crypto).setOnClickListener {
            val createIntent = Intent(context, IntroActivity::class.java)
            createIntent.putExtra("mode", "create")
            // NEW_TASK with CLEAR_TOP clears any activities stacked above an existing
            // IntroActivity instance instead of adding another copy.
            createIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(createIntent)
        }
    }

    fun setMode(mode: Mode, application: VelviTorApplication) {
        application.setMode(mode)
    }

    override fun onResume() {
        super.onResume()

        activity?.setTitle(getString(R.string.create_new_account_velvitor))

        val progressBar = requireView().findViewById<ProgressBar>(R.id.mfc_create_progress)
        checkWalletAccount(true, progressBar)
    }

}
