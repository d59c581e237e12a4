/*
 * Shows and edits the local user's profile: an id line, an editable nickname with a save button,
 * and an avatar that can be replaced by a cropped picture. onViewCreated fills the views in
 * layers: first from ChatContext, then from default SharedPreferences keys USER_AVATAR and
 * USER_NICK, and on a fresh start from the service's getUserProfile answer, which is cached back
 * under the same keys. The save button is enabled only while the typed nickname differs from
 * defaultNickname, and setProfileSettingAfterChangedData resets that baseline. A new avatar passes
 * from selectImage through the crop activity and onActivityResult to save.
 */
package io.velvitor.fragment.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.theartofdev.edmodo.cropper.CropImage

import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.messenger.BitmapUtil
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.IUserProfileCallBack
import io.velvitor.messenger.service.IMessengerService
import io.velvitor.security.crypto.DH
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.ui.AvatarImage

/**
 * The host context must implement IMessengerService, and the activity's application must be
 * VelviTorApplication, because both are cast directly and a mismatch throws.
 */
class ProfileFragment : Fragment() {

  /**
   * Baseline for enabling the save button. It is first set by the
   * setProfileSettingAfterChangedData call that runs before the text watcher is attached, so the
   * watcher never reads it uninitialised.
   */
  private lateinit var defaultNickname: String

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_profile, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Together with onCreateOptionsMenu clearing the menu, this leaves the screen with no option
    // items.
    setHasOptionsMenu(true)

    val userId = ChatContext.getUserId(context!!)
    if (activity != null) {
      if ((activity?.application as VelviTorApplication).mode !== Mode.WALLET) {
        PKIService.getPublicKey(context!!, object : PublicKeyReceiver.Callback {
          override fun onSuccess(publicKey: String) {
            requireView().findViewById<TextView>(R.id.user_id)?.let { it.text = DH.getSha256(publicKey.toByteArray()) }
          }

          // On error the field keeps the raw userId.
          override fun onError(error: String) {}
        })
      }
      requireView().findViewById<TextView>(R.id.user_id)?.let {
        it.text = userId
      }
    }

    // Calls after the watcher is attached fire it too, but defaultNickname is updated before
    // setText, so the button stays disabled.
    setProfileSettingAfterChangedData(ChatContext.nickname)

    requireView().findViewById<EditText>(R.id.profile_nick)?.let { nickNameField ->
      nickNameField.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
          checkOnCorrectName(s)
        }
        private fun checkOnCorrectName(s: Editable?) {
          // With a baseline of "Sam": "Sam" gives false, "Sam2" gives true, "" gives false. The
          // text is not trimmed here, while the save handler trims it.
          requireView().findViewById<Button>(R.id.profile_save).isEnabled = s.toString().isNotEmpty() && s.toString() != defaultNickname
        }
      })
    }

    val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // contains() prevents an absent key from overwriting what ChatContext already supplied.
    if (preferences.contains("USER_AVATAR")) {
      setAvatar(preferences.getString("USER_AVATAR", "") ?: "")
    }

    if (preferences.contains("USER_NICK")) {
      setProfileSettingAfterChangedData(preferences.getString("USER_NICK", "") ?: "")
    }

    // After a recreation the cached preference values are used and no request is sent.
    if (savedInstanceState == null) {
      loadProfile(userId, preferences)
    }

    requireView().findViewById<Button>(R.id.profile_save)?.setOnClickListener {
      // Leading and trailing spaces are removed before sending, so "Sam " is saved as "Sam".
      val nickname = requireView().findViewById<EditText>(R.id.profile_nick)?.text?.trim().toString()
      (context as IMessengerService).setNickname(userId, nickname, object : IServiceCallBack {
        override fun returnResult(result: String?) {
          // The reply may arrive after the fragment has lost its context, and then nothing is
          // shown or updated.
          context?.let {
            Toast.makeText(context, getString(R.string.nick_saved), Toast.LENGTH_LONG).show()

            requireView().findViewById<Button>(R.id.profile_save) ?: return

            // Moving the baseline to the saved value disables the button until the text changes
            // again.
            ChatContext.nickname = nickname
            defaultNickname = nickname
            requireView().findViewById<Button>(R.id.profile_save)?.let {
              it.isEnabled = false
            }
            setIcon(nickname)
          }
        }

        override fun returnError(error: String?) {
          context?.let { Toast.makeText(it, "Не удалось сохранить данные: $error", Toast.LENGTH_LONG).show() }
        }

        // The binder handed out is an empty placeholder stub
        override fun asBinder(): IBinder? {
          return object : IServiceCallBack.Stub() {
            override fun returnResult(result: String?) {}
            override fun returnError(error: String?) {}
          }
        }
      })
    }

    requireView().findViewById<AvatarImage>(R.id.mfc_info_un).setOnClickListener {
      selectImage()
    }
  }

  /**
   * Each non-null field in the reply is shown and cached. A null field leaves both the view and
   * the cache as they were.
   */
  private fun loadProfile(userId: String, preferences: SharedPreferences) {
    (context as IMessengerService).getUserProfile(userId, object : IUserProfileCallBack {
      override fun returnResult(nick: String?, avatar: String?) {

        avatar?.let {
          setAvatar(avatar)
          preferences.edit().putString("USER_AVATAR", avatar).apply()
        }

        nick?.let {
          setProfileSettingAfterChangedData(nick)
          preferences.edit().putString("USER_NICK", nick).apply()
        }
      }

      override fun returnError(error: String?) {
        context?.let { Toast.makeText(it, "Не удалось получить данные: $error", Toast.LENGTH_LONG).show() }
      }

      // The binder handed out is an empty placeholder stub
      override fun asBinder(): IBinder? {
        return object : IServiceCallBack.Stub() {
          override fun returnResult(result: String?) {}
          override fun returnError(error: String?) {}
        }
      }
    })
  }

  /**
   * The decoded bitmap becomes the avatar's background. A null decode or any thrown error leaves
   * the background unchanged.
   */
  private fun setAvatar(image: String) {
    context?.resources?.let { res ->
      try {
        BitmapUtil.stringToBitMap(image)?.let {
          requireView().findViewById<AvatarImage>(R.id.mfc_info_un).background = BitmapDrawable(res, it)
        }
      } catch (ignore: Throwable) {}
    }
  }

  private fun selectImage() {
    // The crop result comes back to this fragment's onActivityResult as a 96×96 image with a fixed
    // aspect ratio.
    CropImage.activity()
      .setRequestedSize(96, 96)
      .setFixAspectRatio(true)
      .start(context!!, this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Other request codes and null data go straight to super. Any result code besides OK and the
    // crop error code is ignored.
    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
      val result = CropImage.getActivityResult(data)

      when (resultCode) {
        Activity.RESULT_OK -> context?.contentResolver?.let { resolver ->
          var bitmap: Bitmap = MediaStore.Images.Media.getBitmap(resolver, result.uri)
          save(bitmap)
        }
        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> Toast.makeText(context, result.error?.message, Toast.LENGTH_LONG).show()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * The cropped bitmap is made circular, shown, encoded with bitMapToString, cached under
   * USER_AVATAR (the key onViewCreated and loadProfile read), and sent to the service. The
   * service's reply is ignored.
   */
  private fun save(avatar: Bitmap?) {
    if (avatar != null) {
      val finalAvatar = BitmapUtil.getCircularBitmap(avatar)
      context?.let {
        requireView().findViewById<AvatarImage>(R.id.mfc_info_un).background = BitmapDrawable(it.resources, finalAvatar)
      }

      val avatarToString = BitmapUtil.bitMapToString(finalAvatar)

      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_AVATAR", avatarToString).apply()

      (context as IMessengerService).setAvatar(ChatContext.getUserId(context!!), avatarToString, object : IServiceCallBack {
        override fun returnResult(result: String?) {}
        override fun returnError(error: String?) {}

        // The binder handed out is an empty placeholder stub
        override fun asBinder(): IBinder {
          return object : IServiceCallBack.Stub() {
            override fun returnResult(result: String?) {}
            override fun returnError(error: String?) {}
          }
        }
      })
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // Removes every item, including any added by the host.
    menu?.clear()
  }

  /**
   * Returns early when the view or nickname field is absent. In that case ChatContext.nickname and
   * defaultNickname are left as they were.
   */
  private fun setProfileSettingAfterChangedData(nickname: String) {
    view?.findViewById<EditText>(R.id.profile_nick) ?: return

    ChatContext.nickname = nickname
    defaultNickname = ChatContext.nickname
    requireView().findViewById<EditText>(R.id.profile_nick)?.let {
      it.setText(defaultNickname, TextView.BufferType.EDITABLE)
    }
    requireView().findViewById<Button>(R.id.profile_save)?.let {
      it.isEnabled = false
    }
    setIcon(defaultNickname)
  }

  internal fun setIcon(nick: String) {
    // Writes the nickname as the avatar's text label.
    requireView().findViewById<AvatarImage>(R.id.mfc_info_un)?.attrs?.text = nick
  }

  override fun onResume() {
    super.onResume()
    activity?.title = getString(R.string.profile)
  }

  /**
   * Restores the host's title after onResume replaced it with the profile title.
   */
  override fun onDestroy() {
    super.onDestroy()
    activity?.title = getString(R.string.velvitor_message_title)
  }
}
