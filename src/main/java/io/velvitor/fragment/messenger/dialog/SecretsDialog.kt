/*
 * Lists the channel secrets passed in the "SECRETS" argument, each showing its time and a button
 * that copies the secret to the clipboard as Base64. onViewCreated switches between an empty-state
 * text and the list, fills an Adapter and attaches it with a vertical LinearLayoutManager. The
 * Adapter builds one ViewHolder per record from secrets_dialog_tile. The window spans the screen
 * width and wraps its content height.
 */
package io.velvitor.fragment.messenger.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.persistence.room.entity.ChannelSecretRecord
import java.text.DateFormat
import java.util.Date

class SecretsDialog : BaseMFDialog() {

    companion object {
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.secrets_channel_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created before the arguments are read, so the same instance is filled and
        // then attached below.
        val adapter = Adapter()

        // Without a SECRETS argument, neither view's visibility changes and the list stays empty.
        arguments?.getParcelableArray("SECRETS")?.let { secrets ->
            val noKeyView = view.findViewById<TextView>(R.id.no_keys)
            val secretsRecycler = view.findViewById<RecyclerView>(R.id.secrets_recycler)

            if (secrets.isEmpty()) {
                noKeyView?.visibility = View.VISIBLE
                secretsRecycler?.visibility = View.GONE
            } else {
                noKeyView?.visibility = View.GONE
                secretsRecycler?.visibility = View.VISIBLE
                adapter.setData(secrets)
            }
        }

        // The recycler is looked up again here because it gets its adapter and layout manager even
        // when no argument was given.
        view.findViewById<RecyclerView>(R.id.secrets_recycler)?.apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@SecretsDialog.context)
        }
        view.findViewById<Button>(R.id.close_button)?.setOnClickListener {
            dismiss()
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Holds the records in argument order and is filled only through setData.
         */
        private val data: MutableList<ChannelSecretRecord> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.secrets_dialog_tile, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.onBind(data[position])

        override fun getItemCount() = data.size

        /**
         * Appends rather than replaces, so a second call would add duplicates. Any element that is
         * not a ChannelSecretRecord makes the cast throw ClassCastException.
         */
        fun setData(arguments: Array<Parcelable>) {
            arguments.forEach { item ->
                data.add((item as ChannelSecretRecord))
            }
            notifyDataSetChanged()
        }
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun onBind(data: ChannelSecretRecord) {
            val dateTextView = itemView.findViewById<TextView>(R.id.secret_date)
            // The time goes straight into Date, so it is read as milliseconds since the epoch.
            dateTextView.text = dateFormat.format(Date(data.time))
            itemView.findViewById<Button>(R.id.copy_button).setOnClickListener {

                // NO_WRAP keeps the Base64 text on one line, so the copied secret has no line
                // breaks; the clip label is empty.
                val clip = ClipData.newPlainText("", Base64.encodeToString(data.secret, Base64.NO_WRAP))
                // This is the dialog's context, so once the dialog is detached it is null and the
                // click copies nothing and shows no toast.
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE)

                (clipboard as ClipboardManager?)?.let { manager ->
                    manager.primaryClip = clip
                    Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
