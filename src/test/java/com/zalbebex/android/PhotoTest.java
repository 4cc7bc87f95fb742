/*
 * Tests taking a photo from a recipe or picking one from the gallery, the upload screen's rotate,
 * delete and upload buttons, the upload service's notification, and the My Photos gallery. Before
 * each test, MediaStoreStandIn is registered under MediaStore.AUTHORITY so the app's media store
 * calls and queries reach it; writeJpeg puts real JPEG files where the camera or gallery would. A
 * camera or chooser result is fed back with receiveResult on the intent the recipe screen started,
 * and nextActivity then launches the upload screen the app starts in reply. uploadAndNotify clicks
 * upload, runs UploadPhotoService until it stops itself and reads notification 2, which is posted
 * both on success and on refusal.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalbebex.android.activity.MyPhotosActivity;
import com.zalbebex.android.activity.RecipeActivity;
import com.zalbebex.android.activity.UploadPhotoActivity;
import com.zalbebex.android.service.UploadPhotoService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10: take or pick a photo from a recipe, rotate, delete or upload it; My Photos.
 */
public class PhotoTest extends AppTestBase {

	@Before
	public void setUpMediaStore() {
		// Creates the provider and registers it for the authority, so the app's ContentResolver
		// calls on MediaStore reach it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	private static void writeJpeg(File f, int width, int height) throws Exception {
		// ImageIO creates no directories, and the photo directory may not exist yet.
		f.getParentFile().mkdirs();
		// An all-black RGB image; only its size matters to the width checks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** Picks "take photo" or "select from gallery" in the recipe's choose-photo dialog. */
	private Intent choosePhoto(RecipeActivity recipe, int which) {
		// The settings image opens the actions popup; its take-photo row opens a list dialog where
		// item 0 is the camera and item 1 the gallery.
		recipe.findViewById(R.id.imageSettings).performClick();
		popup(R.id.popTakePhoto).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		// The intent was started for a result from the recipe, so it is read from the recipe's
		// shadow rather than from the application's.
		return shadowOf(recipe).getNextStartedActivityForResult().intent;
	}

	/** Takes a photo with the camera (the test plays it) and opens the upload screen. */
	private UploadPhotoActivity takePhoto() throws Exception {
		RecipeActivity recipe = openRecipe("pancakes").get();
		Intent camera = choosePhoto(recipe, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chooses the output file, and the test writes the picture there as a camera
		// would.
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(app.cacheUserPhotoDir, output.getParentFile());
		writeJpeg(output, 640, 480);
		// RESULT_OK with no data intent, as a camera that wrote to EXTRA_OUTPUT returns it.
		shadowOf(recipe).receiveResult(camera, Activity.RESULT_OK, null);
		return nextActivity();
	}

	private Bitmap shown(UploadPhotoActivity upload) {
		// Callers read this once the screen has set a BitmapDrawable on the view.
		return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.imagePhoto)).getDrawable()).getBitmap();
	}

	private Notification uploadAndNotify(UploadPhotoActivity upload) throws Exception {
		upload.findViewById(R.id.buttonUploadPhoto).performClick();
		UploadPhotoService uploader = nextService(UploadPhotoService.class);
		// The service stops itself once the upload has been answered, so waiting for that means
		// the notification has been posted.
		waitFor(() -> shadowOf(uploader).isStoppedBySelf());
		assertTrue(upload.isFinishing());
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(2);
	}

	@Test
	public void aPhotoTakenFromARecipeIsRotatedAndUploaded() throws Exception {
		signIn("cook");
		UploadPhotoActivity upload = takePhoto();
		assertEquals("Fluffy Pancakes", text(upload, R.id.titleActionBar));
		assertEquals(View.VISIBLE, upload.findViewById(R.id.buttonDeletePhoto).getVisibility());
		// The 640x480 photo first shows 640 wide; one clockwise quarter turn swaps it to 480 wide.
		assertEquals(640, shown(upload).getWidth());
		upload.findViewById(R.id.buttonRotatePhotoCW).performClick();
		assertEquals(480, shown(upload).getWidth());
		upload.findViewById(R.id.buttonRotatePhotoCCW).performClick();
		// Two counter-clockwise turns after one clockwise turn leave a net quarter turn
		// counter-clockwise, so the width stays 480.
		upload.findViewById(R.id.buttonRotatePhotoCCW).performClick();
		assertEquals(480, shown(upload).getWidth());

		Notification done = uploadAndNotify(upload);
		assertEquals(app.getString(R.string.photoUploadComplete), done.extras.getCharSequence(Notification.EXTRA_TITLE));
		// 6000 is the id the RecipeWebService gives the first photo added in a test.
		assertEquals("Photo 6000 added to Fluffy Pancakes", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(service.photos(101).contains(6000));
		assertEquals(R.drawable.icon_tiny, done.icon);
	}

	@Test
	public void aRefusedUploadAsksToSignInAgain() throws Exception {
		Account account = signIn("cook");
		// Replaces the valid token with one the server refuses.
		AccountManager.get(app).setAuthToken(account, Constants.AUTHTOKEN_TYPE, "stale");
		Notification refused = uploadAndNotify(takePhoto());
		assertEquals(app.getString(R.string.clickToAuth), refused.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The notification's tap opens the sign-in flow with invalidate set.
		assertTrue(shadowOf(refused.contentIntent).getSavedIntent().getBooleanExtra("invalidate", false));
		// The refused token has already been invalidated, so none is cached for the account.
		assertNull(AccountManager.get(app).peekAuthToken(account, Constants.AUTHTOKEN_TYPE));
		// Recipe 101 still has only its three earlier photos.
		assertEquals(3, service.photos(101).size());
	}

	@Test
	public void aPhotoJustTakenCanBeDeleted() throws Exception {
		signIn("cook");
		UploadPhotoActivity upload = takePhoto();
		// The only file in the photo directory is the one the camera step wrote.
		File photo = app.cacheUserPhotoDir.listFiles()[0];
		upload.findViewById(R.id.buttonDeletePhoto).performClick();
		assertFalse(photo.exists());
		assertEquals(app.getString(R.string.photoDeleted), ShadowToast.getTextOfLatestToast());
		assertTrue(upload.isFinishing());
	}

	@Test
	public void aCancelledCameraOrAPictureWithoutAFileOpensNoUploadScreen() throws Exception {
		signIn("cook");
		RecipeActivity recipe = openRecipe("pancakes").get();
		Intent camera = choosePhoto(recipe, 0);
		// Both requests are made before any result comes back; the starts they caused are then
		// cleared, so any start seen afterwards comes from a result.
		Intent chooser = choosePhoto(recipe, 1);
		shadowOf(app).clearNextStartedActivities();
		shadowOf(recipe).receiveResult(camera, Activity.RESULT_CANCELED, null);
		shadowOf(recipe).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.photos/7"))); // not the media store
		// Null means neither result opened the upload screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private UploadPhotoService upload(String filepath, int recipe_id) {
		UploadPhotoService uploader = Robolectric.buildService(UploadPhotoService.class, new Intent(app,
				UploadPhotoService.class).putExtra("filepath", filepath).putExtra("recipe_id", recipe_id)).create()
				.startCommand(0, 1).get();
		// Each upload runs to the end before the next starts, so the notifications come in a known
		// order.
		waitFor(() -> shadowOf(uploader).isStoppedBySelf());
		return uploader;
	}

	@Test
	public void eachUploadsNotificationOpensItsRecipeAndAnUnreadablePhotoOrARestartStops() throws Exception {
		signIn("cook");
		File photo = new File(app.cacheTmp, "user_photo.jpg");
		writeJpeg(photo, 64, 48);
		upload(photo.getPath(), 101);
		upload(photo.getPath(), 102);
		// Both uploads use notification id 2, so the second replaces the first and opens recipe
		// 102.
		Notification done = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(2);
		assertEquals(102, shadowOf(done.contentIntent).getSavedIntent().getIntExtra("recipe_id", 0));

		// A path with no file behind it stops the service without any upload.
		upload(new File(app.cacheTmp, "missing.jpg").getPath(), 103);
		// Only the first upload went to recipe 101, and it adds 6000 after the three photos the
		// recipe already had.
		assertEquals(List.of(5001, 5002, 5003, 6000), service.photos(101));
		UploadPhotoService restarted = Robolectric.buildService(UploadPhotoService.class).create().get();
		restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1); // the system restarts it without an intent
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	/** The media store's part: scans files handed to the camera, and gives a picked image's path. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Set by a test before a pick; every query returns it, and it is null when no test has set
		 * it.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// Hands the arg path back as a file uri under EXTRA_STREAM, whatever the method.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row with a single DATA column, whatever the uri, projection or selection.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Nothing is stored: insert gives no uri, and delete and update change no rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoPickedFromTheGalleryOpensWithoutDelete() throws Exception {
		signIn("cook");
		// The picked file lies outside cacheUserPhotoDir; the upload screen then hides the delete
		// button, as the last check shows.
		File picked = new File(app.getFilesDir(), "picked.jpg");
		writeJpeg(picked, 300, 200);
		MediaStoreStandIn.path = picked.getPath();

		RecipeActivity recipe = openRecipe("pancakes").get();
		Intent chooser = choosePhoto(recipe, 1);
		// The chooser wraps the ACTION_GET_CONTENT intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(recipe).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		UploadPhotoActivity upload = nextActivity();
		assertEquals(300, shown(upload).getWidth());
		assertEquals(View.GONE, upload.findViewById(R.id.buttonDeletePhoto).getVisibility());
	}

	@Test
	public void myPhotosShowsZoomsAndDeletes() throws Exception {
		// Any file in cacheUserPhotoDir counts as one of My Photos, whatever its name.
		writeJpeg(new File(app.cacheUserPhotoDir, "a"), 400, 300);
		writeJpeg(new File(app.cacheUserPhotoDir, "b"), 200, 100);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem runs the item's onOptionsItemSelected without showing the menu.
		shadowOf(main).clickMenuItem(R.id.itemMyPhotos);
		MyPhotosActivity photos = nextActivity();
		assertEquals(app.getString(R.string.titleMyPhotos), text(photos, R.id.titleActionBar));
		Gallery gallery = (Gallery) photos.findViewById(R.id.galleryMyPhotos);
		assertEquals(2, gallery.getAdapter().getCount());

		// With a null convertView, the adapter builds a new item view whose tag is the File it
		// shows.
		View item = gallery.getAdapter().getView(0, null, gallery);
		File zoomed = (File) item.getTag();
		gallery.performItemClick(item, 0, 0);
		Bitmap zoom = ((BitmapDrawable) ((ImageView) photos.findViewById(R.id.imageMyPhotoZoom)).getDrawable()).getBitmap();
		// getCreatedFromPath shows the zoomed bitmap was decoded from that same file.
		assertEquals(zoomed.getPath(), shadowOf(zoom).getCreatedFromPath());

		photos.findViewById(R.id.buttonMyPhotoDelete).performClick();
		assertFalse(zoomed.exists());
		assertEquals(1, gallery.getAdapter().getCount());
		// After the delete, the process holds no open descriptor into the photo directory.
		assertEquals(0, openPhotos());
	}

	/** How many of My Photos' files the process holds open. */
	private long openPhotos() throws Exception {
		// The path is made canonical so it matches the resolved targets of the links in
		// /proc/self/fd.
		Path dir = app.cacheUserPhotoDir.getCanonicalFile().toPath();
		// /proc/self/fd exists on Linux only; it lists the process's open descriptors as symbolic
		// links to their targets.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(dir);
				} catch (IOException e) {
					return false; // closed meanwhile
				}
			}).count();
		}
	}
}
