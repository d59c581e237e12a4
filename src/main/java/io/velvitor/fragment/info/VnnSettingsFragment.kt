/*
 * Builds the screen for managing a list of apps, each shown with a name, an icon and a switch that
 * flips its `active` flag. Two adapters share one base that keeps a `data` list, where entries
 * with the same package name count as duplicates. The list adapter sends adds and switch changes
 * to an `IApplicationsAdapterListener`, and asks for confirmation before a removal. The chooser
 * adapter offers apps to pick, and for an uninstalled app it asks whether to download it instead.
 * A `WebView` on the same screen gets a download listener and is reloaded when the host activity
 * signals it.
 */
package io.velvitor.fragment.info

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.velvitor.ApplicationActivity
import io.velvitor.R
import io.velvitor.persistence.room.entity.VnnApplication

import org.jetbrains.anko.doAsync

class VnnSettingsFragment : Fragment() {

    /**
     * Set in onViewCreated, so reading it before the view exists throws an
     * UninitializedPropertyAccessException.
     */
    internal lateinit var appAdapter: ApplicationsListAdapter

    val linkedInPackageName = "com.linkedin.android"
    val linkedInDownloadUrl = "https://m.apkpure.com/linkedin/com.linkedin.android/download"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_vnn_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every add and update from the list adapter goes to a listener built around this
        // fragment.
        appAdapter = ApplicationsListAdapter(ApplicationsDatabaseListener(this))
        this.view!!.findViewById<RecyclerView>(R.id.recycler_applications)?.adapter = appAdapter
        this.view!!.findViewById<RecyclerView>(R.id.recycler_applications)?.layoutManager = LinearLayoutManager(context)

        // Anko's doAsync runs the saved-app load on a background thread, so the list can start
        // empty and fill in later.
        doAsync(task = LoadSavedApplicationsTask(this))

        val addAppButton = view.findViewById<Button>(R.id.addAppButton)
        addAppButton.setOnClickListener(AddApplicationClickListener(this))

        val browser = this.view!!.findViewById<WebView>(R.id.browser_view)
        // The download listener gets both this fragment and the freshly created view.
        browser.setDownloadListener(InstallApkDownloadListener(this, view))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The reload callback is only registered when the host is an ApplicationActivity. It reads
        // `view!!` when called, so it needs the fragment's view to exist at that moment.
        if (context is ApplicationActivity) {
            context.addDownloadListener(object : AppDownloadListener {
                override fun reload() {
                    view!!.findViewById<WebView>(R.id.browser_view).reload()
                }
            })
        }
    }

    /**
     * Base holder for both tile layouts. onBind rewires the long-click on each bind, so a recycled
     * tile always removes the item it now shows, through the adapter that bound it.
     */
    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val appName = itemView.findViewById<TextView>(R.id.textview_app_name)
        private val icon = itemView.findViewById<ImageView>(R.id.icon)
        private val tileLayout = itemView.findViewById<LinearLayout>(R.id.tile_layout)

        open fun onBind(data: Application, adapter: ApplicationsAdapter) {
            tileLayout.setOnLongClickListener(RemoveApplicationLongClickListener(adapter, data))
            appName.text = data.displayName
            icon.setImageDrawable(data.icon)
        }
    }

    inner class AppListViewHolder(itemView: View) : ViewHolder(itemView) {

        private val vnnSwitch = itemView.findViewById<SwitchCompat>(R.id.switch_vnn)

        override fun onBind(data: Application, adapter: ApplicationsAdapter) {
            super.onBind(data, adapter)
            // The old listener is detached before `isChecked` is set, so binding a recycled tile
            // does not fire the previous item's listener and push a bogus update.
            vnnSwitch.setOnCheckedChangeListener(null)
            vnnSwitch.isChecked = data.active
            setSwitchText(data.active)

            vnnSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    // Changes the shared Application object in place, then calls update. In the
                    // list adapter, update forwards the change to the listener.
                    data.active = isChecked
                    adapter.update(data)
                    setSwitchText(isChecked)
                }
            })
        }

        /**
         * When checked, the label is the `vnn_off` string; when unchecked, it is `vnn_on`.
         */
        fun setSwitchText(isChecked: Boolean) {
            if (isChecked) {
                vnnSwitch.text = getString(R.string.vnn_off)
            } else {
                vnnSwitch.text = getString(R.string.vnn_on)
            }
        }
    }

    /**
     * Chooser tile, using only the base binding of name, icon and long-click, with no switch.
     */
    private inner class AppChooseViewHolder(itemView: View) : ViewHolder(itemView)

    inner class ApplicationsListAdapter(val listener: IApplicationsAdapterListener) : ApplicationsAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.application_list_tile, parent, false)
            return AppListViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = data[position]
            holder.onBind(item, this)
        }

        /**
         * The listener hears only about real insertions. A second Application with an existing
         * package name returns false and sends no onAdd.
         */
        override fun add(item: Application): Boolean {
            if (super.add(item)) {
                listener.onAdd(item)
                return true
            }

            return false
        }

        /**
         * Removal is not done here; it only shows a confirmation dialog. If the fragment is
         * detached and `context` is null, nothing happens.
         */
        override fun remove(item: Application) {
            val ctx = context
                ?: return

            val dialog = AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.delete_settings))
                .setMessage(getString(R.string.delete_settings_info))
                .setIcon(R.drawable.icon)
                .setCancelable(true)
                .setPositiveButton(R.string.delete,
                    RemoveApplicationClickListener(this, item))
                .setNegativeButton(R.string.cancel,
                    CancelDialogClickListener)
                .create()

            dialog.setOnShowListener(BlackButtonsShowListener(dialog, ctx))

            dialog.show()
        }

        /**
         * Skips the confirmation in the overridden remove and drops the item straight from `data`.
         */
        fun removeItem(item: Application) = super.remove(item)

        /**
         * Always forwards to the listener and reports success, whatever the listener does.
         */
        override fun update(item: Application): Boolean {
            listener.onUpdate(item)
            return true
        }

        /**
         * Builds the list from stored entities, sorted by the comparator. getApplicationIcon
         * throws NameNotFoundException for a package that is not on the device, so that entry is
         * skipped and only its stack trace is printed. super.add is used, so loading does not send
         * onAdd to the listener.
         */
        fun init(items: List<VnnApplication>) {
            val ctx = context
                ?: return

            val vnnAppComparator = VnnApplicationNameComparator()
            for (app in items.sortedWith(vnnAppComparator)) {
                try {
                    val icon = ctx.packageManager.getApplicationIcon(app.packageName)
                    val application = Application(app.packageName, app.displayName, app.downloadUrl, icon)
                    application.active = app.active
                    super.add(application)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Picker list: long-pressing a tile calls remove, which either hands the app over or offers a
     * download.
     */
    inner class ApplicationsChooseAdapter(val listener: IApplicationsAdapterListener) : ApplicationsAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.application_choose_tile, parent, false)
            return AppChooseViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = data[position]
            holder.onBind(item, this)
        }

        override fun remove(item: Application) {
            // If installed, the app leaves the chooser and the listener gets onRemove. If not, the
            // dialog's positive button calls onInstall, and the item stays in the list.
            if (item.installed) {
                super.remove(item)
                listener.onRemove(item)
            } else {
                val ctx = context
                    ?: return

                val dialog = AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.application_not_installed))
                    .setMessage(getString(R.string.download_application))
                    .setIcon(R.drawable.icon)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.download),
                        object  : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                                listener.onInstall(item)
                            }
                        })
                    .setNegativeButton(R.string.cancel,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                            }
                        })
                    .create()

                // AlertDialog buttons exist only once the dialog is shown, so their text colour is
                // set in onShow rather than right after create.
                dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                    override fun onShow(di: DialogInterface?) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(ctx, R.color.BLACK))
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(ctx, R.color.BLACK))
                    }
                })

                dialog.show()
            }
        }

        /**
         * Sorted by display name. Because base add skips package names already present, two
         * entries for one package keep only the first in sorted order.
         */
        fun init(appList: List<Application>) {
            val arr = appList.sortedBy { it.displayName }
            for (app in arr) {
                super.add(app)
            }
        }
    }

    /**
     * Shared storage and change notification for both adapters. Membership follows
     * Application.equals, which compares only the package name.
     */
    abstract inner class ApplicationsAdapter : RecyclerView.Adapter<ViewHolder>() {

        protected val data = arrayListOf<Application>()

        override fun getItemCount(): Int {
            return data.size
        }

        open fun add(item: Application): Boolean {
            if (!data.contains(item))  {
                data.add(item)
                // A new item is always appended, so its position is the last index; with three
                // items already present, it becomes index 3.
                notifyItemInserted(data.size - 1)
                return true
            }

            return false
        }

        open fun remove(item: Application) {
            // An item that is not in the list gives -1 and is ignored without any notification.
            val idx = data.indexOf(item)

            if (idx != -1) {
                data.removeAt(idx)
                notifyItemRemoved(idx)
            }
        }

        /**
         * The base class ignores updates and returns false; only the list adapter overrides this.
         */
        open fun update(item: Application): Boolean {
            return false
        }
    }

    /**
     * Equality and hash use only packageName, so two entries with different names or icons but the
     * same package are treated as the same app by contains and indexOf.
     */
    data class Application(val packageName: String, val  displayName: String, val downloadUrl: String?, val icon: Drawable) {

        /**
         * Declared in the body, so it is left out of the data class's copy and componentN
         * functions and is set after construction.
         */
        var active: Boolean = false
        /**
         * Defaults to true. Only the chooser's remove reads it, to choose between handing over the
         * app and offering a download.
         */
        var installed: Boolean = true

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Application

            if (packageName != other.packageName) return false

            return true
        }

        override fun hashCode(): Int {
            return packageName.hashCode()
        }

        override fun toString(): String {
            return "Application(packageName=$packageName, displayName=$displayName, downloadUrl=$downloadUrl, icon=$icon)"
        }
    }

    /**
     * The list adapter calls onAdd and onUpdate; the chooser adapter calls onRemove and onInstall.
     */
    interface IApplicationsAdapterListener {
        fun onAdd(item: Application)
        fun onRemove(item: Application)
        fun onUpdate(item: Application)
        fun onInstall(item: Application)
    }

    companion object {

        const val INSTALL_APK = 20
    }

}
