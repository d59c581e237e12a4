/*
 * Dialog for creating a new channel entry or editing an existing one, collecting a name and an
 * optional avatar. If the arguments hold a RecordInfo under "recordInfo", its uid is kept and the
 * stored group profile is observed to prefill the name and avatar; otherwise a random UUID becomes
 * the id. Tapping the avatar launches a crop activity, and onActivityResult makes the result
 * circular, shows it and stores it as Base64 in avatarBase64. Save passes the id, name and
 * avatarBase64 to the parent fragment's listener, which onAttach sets only when the parent
 * implements IChannelDialogListener.
 */
package io.velvitor.fragment.messenger.dialog

import android.app.Activity
import androidx.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.theartofdev.edmodo.cropper.CropImage

import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.messenger.BitmapUtil
import io.velvitor.messenger.ChatMessageController
import io.velvitor.persistence.room.entity.GroupProfile
import io.velvitor.ui.AvatarImage

import java.util.UUID

class ChannelDialog : BaseMFDialog() {

    /**
     * Stays null when the parent fragment does not implement the interface; save then only
     * dismisses and reports nothing.
     */
    private var mListener:IChannelDialogListener? = null

    /**
     * Stays empty until a crop result or the observed profile fills it, so a save with no avatar
     * passes an empty string.
     */
    private var avatarBase64 = ""

    interface IChannelDialogListener {
        /**
         * Receives the dialog itself and a record holding the id, the typed name and the current
         * avatar text.
         */
        fun onChannelDialogPositiveClick(dialog: DialogFragment, recordInfo: RecordInfo)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mfc_msg_new_channel_tile,container,false)
    }

    override fun onStart() {
        super.onStart()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The dialog window exists by onStart, so the size is set here: full parent width, height
        // from the content.
        dialog?.window?.setLayout(width, height)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val f:Fragment? = parentFragment
        if (f is IChannelDialogListener) {
            mListener = f
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Becomes true only when the arguments carry a non-null record, and it gates the profile
        // observation at the end of this method.
        var isModify = false
        var id: String
        if(arguments != null) {
            val recInfo:RecordInfo? = arguments!!.getParcelable("recordInfo")
            if(recInfo != null) {
                isModify = true
                id = recInfo.uid
                requireView().findViewById<EditText>(R.id.contact_name).setText(recInfo.name,
                    TextView.BufferType.EDITABLE)
                // In edit mode the button label switches to the save string.
                requireView().findViewById<Button>(R.id.btn_save).setText(getString(R.string.save))
                requireView().findViewById<AvatarImage>(R.id.channel_avatar).attrs.text = recInfo.name
            } else {
                id = UUID.randomUUID().toString()
            }
        } else {
            id = UUID.randomUUID().toString()
        }

        // Set up the save button.
        requireView().findViewById<Button>(R.id.btn_save)?.setOnClickListener {

            val contactView = requireView().findViewById<EditText>(R.id.contact_name)
            val contactName: String = contactView.text.toString()

            when {
                // Only an empty name is rejected, so a name of only spaces passes; on rejection
                // the toast shows and the dialog stays open.
                contactName.isEmpty() -> {
                    // We need a nick name.
                    val msg = getString(R.string.nick_not_provide)
                    Toast.makeText(activity,msg, Toast.LENGTH_LONG).show()

                } else -> {
                    // The listener is called before dismiss, and the id is the one fixed at the
                    // start of onViewCreated.
                    mListener?.onChannelDialogPositiveClick(this,RecordInfo(id, contactName,avatarBase64))
                    dismiss()
                }
            }
        }

        // Set up the cancel button.
        requireView().findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
            dismiss()
        }

        // Passing this fragment to start means the crop result comes back to this fragment's
        // onActivityResult as a 96 by 96 square.
        requireView().findViewById<AvatarImage>(R.id.channel_avatar)?.setOnClickListener {

            // Start the cropping activity to pick a square avatar image.
            CropImage.activity()
                .setRequestedSize(96, 96)
                .setFixAspectRatio(true)
                .start(context!!, this)

        }

        if (isModify) {
            // Observed with this fragment as lifecycle owner. Each non-null profile emitted
            // overwrites the name field and the avatar, including anything typed or cropped before
            // that emission.
            val groupProfileLiveData = ChatMessageController.getGroupProfile(id,activity)
            groupProfileLiveData.observe(this, object : Observer<GroupProfile?> {
                override fun onChanged(groupProfile: GroupProfile?) {
                    if (groupProfile != null) {
                        requireView().findViewById<EditText>(R.id.contact_name)?.setText(
                            groupProfile.nick,
                            TextView.BufferType.EDITABLE
                        )
                        requireView().findViewById<AvatarImage>(R.id.channel_avatar)?.attrs?.text = groupProfile.nick
                        context?.let {
                            requireView().findViewById<AvatarImage>(R.id.channel_avatar)?.background = BitmapUtil.bitmapDrawableFromByteArray(it,groupProfile.avatar)
                        }

                        // Storing the saved avatar bytes as NO_WRAP Base64 means an unchanged
                        // avatar is passed back on save.
                        avatarBase64 =  Base64.encodeToString(groupProfile.avatar,Base64.NO_WRAP)
                    }
                } })
        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only crop results are handled here; every request code still reaches super.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            data?.let {
                val result = CropImage.getActivityResult(it)
                when (resultCode) {
                    Activity.RESULT_OK ->
                    {
                        // also hands on a possibly null resolver, hence the explicit null check
                        // below.
                        context?.contentResolver.also { contentResolver ->

                            if(contentResolver != null)
                            {
                                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver,result.uri)

                                if(bitmap != null) {
                                    context?.let {
                                        // The circular bitmap is both shown and encoded, and the
                                        // encoded form replaces any avatar set earlier.
                                        val circularBitmap = BitmapUtil.getCircularBitmap(bitmap)
                                        requireView().findViewById<AvatarImage>(R.id.channel_avatar)?.background =
                                            BitmapDrawable(it.resources, circularBitmap)
                                        avatarBase64 =
                                                BitmapUtil.bitMapToString(circularBitmap)
                                    }
                                }
                            }

                        }
                    }
                    // A crop error shows its message. Any other result code, such as a cancel,
                    // changes nothing.
                    CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                        Toast.makeText(activity, result.error?.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
