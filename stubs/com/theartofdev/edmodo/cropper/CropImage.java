// Stand-in for the image cropper com.theartofdev.edmodo.cropper (not served here): CropImageActivity takes an image
// the user picks and hands it back cropped square and scaled to the requested size. Only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public final class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
	static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
	static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
	static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
	static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	public static ActivityBuilder activity() {
		return new ActivityBuilder();
	}

	public static ActivityResult getActivityResult(Intent data) {
		return data == null ? null : (ActivityResult) data.getParcelableExtra(EXTRA_RESULT);
	}

	public static final class ActivityBuilder {
		private int width;
		private int height;
		private boolean fixAspectRatio;

		/**
		 * The stub's activity stretches the image to exactly this size; the library by default
		 * fits it inside, keeping the aspect ratio.
		 */
		public ActivityBuilder setRequestedSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/**
		 * Here the activity takes the centre square with no crop window; the library lets the user
		 * place a 1:1 window.
		 */
		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			this.fixAspectRatio = fixAspectRatio;
			return this;
		}

		public void start(Context context, Fragment fragment) {
			Intent intent = new Intent(context, CropImageActivity.class)
					.putExtra(EXTRA_WIDTH, width)
					.putExtra(EXTRA_HEIGHT, height)
					.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
			fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	/** The cropped image's uri, or the error that stopped the crop. */
	public static final class ActivityResult implements Parcelable {
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(uri, flags);
			dest.writeSerializable(error);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
			@Override
			public ActivityResult createFromParcel(Parcel in) {
				return new ActivityResult(in.<Uri>readParcelable(Uri.class.getClassLoader()), (Exception) in.readSerializable());
			}

			@Override
			public ActivityResult[] newArray(int size) {
				return new ActivityResult[size];
			}
		};
	}
}
