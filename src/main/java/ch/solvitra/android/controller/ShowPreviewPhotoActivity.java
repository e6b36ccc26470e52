/*
 * Downloads a sighting's photo in the background each time the activity starts and shows it in the
 * injected image view, with a progress dialog covering the wait. The sighting id comes from the
 * serialized extra. The fetched stream is decoded to a Bitmap in the task's call method, and both
 * the success and the failure callbacks dismiss the dialog.
 */
package ch.solvitra.android.controller;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ch.solvitra.android.R;
import ch.solvitra.android.model.Sighting;
import ch.solvitra.android.service.SBAService;

import com.google.inject.Inject;

import java.io.InputStream;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * An activity to show the preview photo for a sighting.
 */
@ContentView(R.layout.show_preview_photo_activity)
public class ShowPreviewPhotoActivity extends RoboActivity {

	public static final String ARG_SIGHTING = "sighting";
	@Inject
	private SBAService sbaService;
	@InjectView(R.id.previewPhoto)
	private ImageView previewPhotoView;

	private Sighting getSighting() {
		return (Sighting) getIntent().getSerializableExtra(ARG_SIGHTING);
	}

	@Override
	protected void onStart() {
		super.onStart();

		final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.loading), true);

		new RoboAsyncTask<Bitmap>(this) {
			@Override
			public Bitmap call() throws Exception {
				InputStream is = sbaService.fetchPhoto(getSighting().getSightingId());
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					// decodeStream returns null for undecodable data, and throwing sends that case
					// to onException so the dialog is still dismissed.
					if (bitmap == null) {
						throw new IllegalStateException("Bitmap could not be decoded");
					}
					return bitmap;
				} finally {
					// The finally block closes the stream whether decoding succeeded or threw.
					is.close();
				}
			}
	
			@Override
			protected void onSuccess(Bitmap bitmap) throws Exception {
				pd.dismiss();
				previewPhotoView.setImageBitmap(bitmap);
			}
	
			@Override
			protected void onException(Exception e) throws RuntimeException {
				pd.dismiss();
				Ln.e(e, "Failed to fetch photo for sighting " + getSighting());
			}
		}.execute();
	}
}
