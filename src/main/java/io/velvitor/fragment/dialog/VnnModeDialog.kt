/*
 * A bottom sheet with three buttons that set the VNN mode to all traffic or app-only, or stop it,
 * by writing VnnClient's shared vnnMode/vnnState and calling the SimpleVnnProvider. Unavailable
 * choices are hidden and made unclickable through setActivatedBtn, and deactivateButtons records
 * which buttons are currently hidden. init must be called before any click, because vnnProvider is
 * lateinit. The instance is retained, so isSystem and the progress flag survive view recreation,
 * and onActivityCreated rebuilds the button state from them.
 */
package io.velvitor.fragment.dialog

import android.content.DialogInterface
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.velvitor.R
import io.velvitor.vnn.SimpleVnnProvider
import io.velvitor.vnn.client.VnnClient

class VnnModeDialog: BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * When false, the "all" button stays hidden in every state.
     */
    private var isSystem = false
    /**
     * Remembered so that a recreated view shows the progress bar again. It is reset only in
     * onDismiss.
     */
    private var isVisibleProgress = false
    private lateinit var vnnProvider: SimpleVnnProvider
    /**
     * Buttons that are currently hidden. setActivatedBtn keeps this set in step with each button's
     * visibility.
     */
    private val deactivateButtons = HashSet<TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_dialog_vnn_mode, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        setStyle(STYLE_NO_TITLE, R.style.VnnModeDialogStyle)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        view!!.findViewById<TextView>(R.id.btnVnnAll).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btnVnnApp).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btnVnnOff).setOnClickListener(this)
        view!!.findViewById<View>(R.id.view_bottom).setOnClickListener { dismiss() }
        // All three buttons are shown first, which also removes them from deactivateButtons.
        // disableButtons then hides the ones the current state rules out.
        setActivatedBtn(view!!.findViewById(R.id.btnVnnAll), true)
        setActivatedBtn(view!!.findViewById(R.id.btnVnnApp), true)
        setActivatedBtn(view!!.findViewById(R.id.btnVnnOff), true)
        setProgressBarVisible(isVisibleProgress)
        disableButtons()
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Show the bottom sheet fully expanded with no collapsed state
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = 0
        }
    }

    private fun setProgressBarVisible(isVisible: Boolean) {
        isVisibleProgress = isVisible
        if (isVisible) {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else if (!isVisible)
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Example: with isSystem false, state VNN_ON and mode VNN_APP, the set becomes {All, App},
     * leaving only Off visible. If the state is not VNN_ON, only All is hidden, and only when
     * isSystem is false.
     */
    private fun disableButtons() {
        if (!isSystem) deactivateButtons.add(view!!.findViewById(R.id.btnVnnAll))
        if (VnnClient.vnnState.value == VnnClient.Companion.VNNState.VNN_ON) {
            if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_ALL) deactivateButtons.add(
                view!!.findViewById(R.id.btnVnnAll))
            if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_APP) deactivateButtons.add(
                view!!.findViewById(R.id.btnVnnApp))
        }
        // Iterating the set here is fine. Every element is already present, so
        // setActivatedBtn(false) does not add to the set while the loop runs.
        for (btn in deactivateButtons) {
            setActivatedBtn(btn, false)
        }
    }

    override fun onDestroyView() {
        // With a retained instance, the dismiss listener is detached before the view is torn down.
        // This stops the dialog's teardown from reporting a dismissal back to this fragment.
        if (dialog != null && retainInstance) dialog!!.setOnDismissListener(null)
        super.onDestroyView()
    }

    fun init(simpleVnnProvider: SimpleVnnProvider, isSystem: Boolean) {
        this.isSystem = isSystem
        vnnProvider = simpleVnnProvider
    }

    /**
     * The mode is written before vnnProvider.start(). Example: tapping App shows every hidden
     * button, sets All according to isSystem, then hides App. What remains visible is Off, plus
     * All when isSystem is true.
     */
    override fun onClick(view: View?) {
        this.view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        setProgressBarVisible(true)
        when (view) {
            this.view!!.findViewById<TextView>(R.id.btnVnnAll) -> {
                VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_ALL
                vnnProvider.start()
                activateAllBtns()
                setActivatedBtn(this.view!!.findViewById(R.id.btnVnnAll), false)
            }
            this.view!!.findViewById<TextView>(R.id.btnVnnApp) -> {
                VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP
                vnnProvider.start()
                activateAllBtns()
                setActivatedBtn(this.view!!.findViewById(R.id.btnVnnApp), false)
            }
            this.view!!.findViewById<TextView>(R.id.btnVnnOff) -> {
                vnnProvider.stop()
                activateAllBtns()
                setActivatedBtn(this.view!!.findViewById(R.id.btnVnnOff), true)
                // Stopping also clears an error state back to VNN_OFF, so the error does not
                // persist after the user turns VNN off.
                if (VnnClient.vnnState.value == VnnClient.Companion.VNNState.VNN_ERROR) {
                    VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_OFF
                }
            }
        }
    }

    /**
     * Clearing the set and then applying isSystem to All means a non-system dialog re-hides All
     * and puts it back into the set.
     */
    private fun activateAllBtns() {
        for (btn in deactivateButtons) {
            btn.isActivated = true
            btn.isClickable = true
            btn.visibility = View.VISIBLE
        }
        deactivateButtons.clear()
        setActivatedBtn(view!!.findViewById(R.id.btnVnnAll), isSystem)
    }

    /**
     * Activation, clickability and visibility always change together, and set membership follows
     * them.
     */
    private fun setActivatedBtn(btn: TextView, isActivated: Boolean) {
        btn.isActivated = isActivated
        btn.isClickable = isActivated
        btn.visibility = if (isActivated) View.VISIBLE else View.GONE
        if (isActivated && deactivateButtons.contains(btn)) deactivateButtons.remove(btn)
        else if(!isActivated && !deactivateButtons.contains(btn)) deactivateButtons.add(btn)
    }

    /**
     * Resets the remembered progress flag so the next showing starts without the spinner.
     */
    override fun onDismiss(dialog: DialogInterface) {
        setProgressBarVisible(false)
        super.onDismiss(dialog)
    }
}
