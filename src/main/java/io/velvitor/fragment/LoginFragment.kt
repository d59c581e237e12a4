/*
 * A login screen that offers two ways in: a Google account or restoring a wallet through
 * IntroActivity. The Google path is reactive. A click asks the hosting activity for an account,
 * and the activity-scoped GoogleSignInAccountViewModel carries the result back to the observer set
 * up in onViewCreated. That observer registers the account's email with registerNodeRequest and
 * shows a progress bar while it runs. On success it switches the application to Mode.SIMPLE and
 * replaces the content with HomeFragment. On failure it shows the error.
 */
package io.velvitor.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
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

class LoginFragment : ARegisterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.mfc_fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val application = activity?.application as VelviTorApplication
        // Clears any account left in the shared ViewModel before observing. LiveData delivers its
        // current value when an observer attaches, so a stale account would otherwise start
        // registration at once.
        ViewModelProviders.of(activity!!).get(GoogleSignInAccountViewModel::class.java).account.value = null
        // Runs inside the activity's fragment manager, so the beginTransaction in the success
        // callback acts on the activity's content container.
        activity?.supportFragmentManager?.apply {
            // The ViewModel is scoped to the activity, not to this fragment, so a value set from
            // the activity reaches this observer. The observer lives only while this fragment's
            // lifecycle is active.
            ViewModelProviders.of(activity!!).get(GoogleSignInAccountViewModel::class.java).account.observe(this@LoginFragment,
                    Observer<GoogleSignInAccount> { account ->
                        if (account != null) {
                            context?.run {
                                val progressBar = this@LoginFragment.view?.findViewById<ProgressBar>(R.id.mfc_login_progress)
                                progressBar?.visibility = View.VISIBLE
                                registerNodeRequest(this, account.email, null, false, {
                                    // Looks the progress bar up again instead of reusing the
                                    // captured one. If the fragment's view is gone by the time the
                                    // callback runs, the safe calls make this a no-op.
                                    this@LoginFragment.view?.findViewById<ProgressBar>(R.id.mfc_login_progress)?.visibility = View.GONE
                                    setMode(Mode.SIMPLE, application)
                                    beginTransaction().apply {
                                        replace(R.id.content, HomeFragment())
                                        // Allows the replacement even after the activity has saved
                                        // its state, where commit() would throw.
                                        commitAllowingStateLoss()
                                    }
                                }, {
                                    this@LoginFragment.view?.findViewById<ProgressBar>(R.id.mfc_login_progress)?.visibility = View.GONE
                                    showError(it)
                                })
                            }

                        }
                    })
        }

        // The hosting activity must implement IGoogleSignInRequestListener, or this cast throws on
        // click.
        view.findViewById<Button>(R.id.button_google).setOnClickListener {
            (getActivity() as IGoogleSignInRequestListener).onAccountRequestEvent()
        }
        view.findViewById<Button>(R.id.button_crypto).setOnClickListener {
            // Opens IntroActivity in "restore" mode. The flags clear any activities above it and
            // start it in a new task.
            val intent = Intent(context, IntroActivity::class.java)
            intent.putExtra("mode", "restore")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(getString(R.string.enter_account_message))
        // Runs on every resume, not just once, so the wallet account is checked again each time
        // the screen returns to the foreground.
        checkWalletAccount(false, view!!.findViewById<ProgressBar>(R.id.mfc_login_progress))
    }

    /**
     * Writes the mode onto the application object, so every component reading
     * VelviTorApplication.mode sees the change.
     */
    fun setMode(mode: Mode, velviTorApplication: VelviTorApplication) {
        velviTorApplication.mode = mode
    }
}
