// Stand-in for the image cropper's activity (com.theartofdev.edmodo.cropper, not served here): asks for an image
// (ACTION_GET_CONTENT), crops its centre square when the aspect ratio is fixed, scales it to the requested size,
// writes it as PNG to the app's cache and finishes with its uri; a failure finishes with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			crop(data.getData());
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void crop(Uri source) {
		CropImage.ActivityResult result;
		int resultCode;
		try (InputStream in = getContentResolver().openInputStream(source)) {
			Bitmap image = BitmapFactory.decodeStream(in);
			if (image == null) throw new IOException("Not an image: " + source);
			// No crop window is shown. This stub cuts the centre square itself, where the library
			// lets the user move and size the frame.
			if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
				int side = Math.min(image.getWidth(), image.getHeight());
				image = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
			}
			int width = getIntent().getIntExtra(CropImage.EXTRA_WIDTH, 0);
			int height = getIntent().getIntExtra(CropImage.EXTRA_HEIGHT, 0);
			if (width > 0 && height > 0) image = Bitmap.createScaledBitmap(image, width, height, true);
			File file = File.createTempFile("cropped", ".png", getCacheDir());
			try (OutputStream out = new FileOutputStream(file)) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			result = new CropImage.ActivityResult(Uri.fromFile(file), null);
			resultCode = RESULT_OK;
		} catch (IOException | RuntimeException e) {
			result = new CropImage.ActivityResult(null, e);
			resultCode = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
		}
		setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
		finish();
	}
}
