/*
 * Shows one recipe from the local SQLite cache. A background task reads the recipe row, its
 * ingredient lines and whether it is in the recipe box, then fills the views and starts services
 * that fetch the main photo and the gallery thumbnails. User actions come from popups, the options
 * menu and long clicks: share, add to or remove from the box, email, rate, and take or pick a
 * photo. Most of them hand the work to a service by intent, passing recipe_id and a uuid. Services
 * report back by broadcasting the action names defined here, and the matching receivers are
 * registered in onResume and unregistered in onPause, so results that arrive while paused are not
 * handled. Photo state is shared through bmp and current_photo_id: a gallery tap and a rotation to
 * landscape both request a photo for current_photo_id, and the receivers swap the decoded result
 * into imageMainPhoto after recycling the previous bitmap.
 */
package com.zalbebex.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbebex.android.Constants;
import com.zalbebex.android.DbHelper;
import com.zalbebex.android.IngredientRowAdapter;
import com.zalbebex.android.MainActivity;
import com.zalbebex.android.NetworkUtilities;
import com.zalbebex.android.PrefsActivity;
import com.zalbebex.android.R;
import com.zalbebex.android.RecipeListActivity;
import com.zalbebex.android.service.EmailService;
import com.zalbebex.android.service.RatingService;
import com.zalbebex.android.service.RecipeBoxService;
import com.zalbebex.android.service.RecipeHiResPhotoService;
import com.zalbebex.android.service.RecipePhotoService;
import com.zalbebex.android.service.ThumbnailsService;

import java.io.File;
import java.util.Date;

/**
 * Implements OnLongClickListener so that long-pressing most of the recipe views opens the action
 * popup in the centre of the screen.
 */
public class RecipeActivity extends BaseActivity implements View.OnLongClickListener {
	private static final String TAG = "RL RecipeActivity";
	/**
	 * Distinct request codes are passed to startActivityForResult, and onActivityResult switches
	 * on them to tell a camera capture from a gallery pick.
	 */
	private static final int SELECT_PIC_REQUEST = 1981;
	private static final int CAMERA_PIC_REQUEST = 1980;
	/**
	 * Managed dialog id used by showDialog and onCreateDialog; onDestroy removes it.
	 */
	private static final int DIALOG_CHOOSE_PHOTO_ID = 1;
	/**
	 * When true, the lifecycle methods and the thumbnail adapter write extra debug logs.
	 */
	private static final boolean DEBUG = true;
	private View scrollViewRecipe;
	private TextView textTitle;
	private TextView textDescription;
	private TextView textDirections;
	private RatingBar ratingRecipe;
	private ImageView imageMainPhoto;
	private ProgressBar progressMainPhoto;
	private LinearLayout layoutIngredients;
	private TextView textActionTitle;
	private ImageAdapter mAdapter;
	private Gallery galleryPhotos;
	private ProgressBar progressThumbnails;
	private ImageButton imageSettings;
	private ImageView iconInBox;
	/**
	 * The receivers registered in onResume listen for these action strings, one receiver per
	 * action.
	 */
	public static final String THUMBNAILS_READY = "Thumbnails_Ready";
	public static final String PHOTO_READY = "Photo_Ready";
	public static final String PHOTO_HI_RES_READY = "Photo_HiReady";
	public static final String ADD_TO_BOX_DONE = "AddToBoxDone";
	public static final String REMOVE_FROM_BOX_DONE = "RemoveFromBoxDone";
	public static final String RATING_DONE = "RatingDone";
	public static final String EMAIL_DONE = "EmailDone";

	/**
	 * Id of the photo shown as the main image. It is set from the recipe row, replaced when a
	 * gallery thumbnail is tapped, and read by the landscape hi-res request.
	 */
	private int current_photo_id;

	// internal recipe_id and photo_id
	private int recipe_id;
	/**
	 * Main photo id from the recipe row; onPostExecute starts the photo services only when it is
	 * above 0.
	 */
	private int photo_id = 0;
	// url to open in web view
	private String recipe_url;
	/**
	 * Recipe url read from the cache row; it ends the share text.
	 */
	private String url;
	// the camera's output file
	private File photoFile = null;
	/**
	 * While true, onConfigurationChanged ignores the change completely and does not call super.
	 */
	private boolean takingPhoto = false;

	/**
	 * Recipe-loading task started in onCreate and cancelled in onDestroy.
	 */
	private AsyncTask backgroundTask;
	private Button buttonWebView;
	Cursor cursor;
	SQLiteDatabase db;
	/**
	 * Bitmap currently shown in imageMainPhoto; both photo receivers recycle it before decoding
	 * its replacement.
	 */
	private Bitmap bmp;
	private PopupWindow popRating;
	private RatingBar ratingPopup;
	/**
	 * Action popup most recently built by initiateContextPop; each action listener dismisses it
	 * after running its action.
	 */
	private PopupWindow contextMenu;
	IngredientRowAdapter adapterIngredients;
	AddToBoxReceiver add_to_box_receiver;
	EmailReceiver email_receiver;
	PhotoHiResReadyReceiver hires_receiver;
	RatingReceiver rating_receiver;
	PhotoReadyReceiver receiver;
	RemoveFromBoxReceiver remove_from_box_receiver;
	ThumbnailsReadyReceiver thumbnail_receiver;
	/**
	 * Column names of an ingredient row and the ids of the matching row views, in the same order.
	 */
	static final String[] FROM = { "amount", "measure", "name", "preparation" };
	static final int[] TO = { R.id.textAmount, R.id.textMeasure, R.id.textName,
			R.id.textPrep };
	/**
	 * Opens recipe_url in whatever app handles ACTION_VIEW; does nothing until the loading task
	 * has set the url.
	 */
	private View.OnClickListener mWebViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "on click");
			if (recipe_url != null) {
				Uri uri = Uri.parse(recipe_url);
				Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(myIntent);
			}
		}
	};

	/**
	 * Sends the rating popup's star value, the recipe id and a uuid to RatingService, then closes
	 * the popup; RatingReceiver reports the outcome later.
	 */
	private View.OnClickListener mRatingListener = new View.OnClickListener() {
		public void onClick(View v) {
			{
				Intent intent = new Intent(RecipeActivity.this,
						RatingService.class);
				intent.putExtra("rating", ratingPopup.getRating());
				intent.putExtra("recipe_id", recipe_id);
				intent.putExtra("uuid", getUuid());
				startService(intent);
				popRating.dismiss();
			}
		}
	};
	/**
	 * Each entry of the action popup runs its action and then dismisses contextMenu, the popup it
	 * was wired on.
	 */
	private View.OnClickListener mShareListener = new View.OnClickListener() {
		public void onClick(View v) {
			clickShare();
			contextMenu.dismiss();
		}
	};

	private View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
		public void onClick(View v) {
			clickTakePhoto();
			contextMenu.dismiss();
		}
	};
	private View.OnClickListener mEmailListener = new View.OnClickListener() {
		public void onClick(View v) {
			clickSendEmail();
			contextMenu.dismiss();
		}
	};

	private View.OnClickListener mAddToBoxListener = new View.OnClickListener() {
		public void onClick(View v) {
			clickAddToBox();
			contextMenu.dismiss();
		}
	};
	private View.OnClickListener mRemoveFromBoxListener = new View.OnClickListener() {
		public void onClick(View v) {
			clickRemoveFromBox();
			contextMenu.dismiss();
		}
	};
	private View.OnClickListener mRateListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "on click");
			clickRating();
			contextMenu.dismiss();
		}
	};

	/**
	 * The settings button shows the action popup as a drop-down below the action bar rather than
	 * centred.
	 */
	private View.OnClickListener mSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.e(TAG, "on click");
			initiateContextPop(false);
		}
	};
	/**
	 * Whether the recipe is in the user's box. The background task sets it from the recipe_box
	 * table, and add or remove flips it at once, before the service replies. It decides which of
	 * the add and remove rows the action popup shows.
	 */
	private boolean mInBox = false;
	public DbHelper dbHelper;

	/**
	 * Turning to landscape asks RecipeHiResPhotoService for current_photo_id and shows the main
	 * spinner; PhotoHiResReadyReceiver later puts the image in and hides the spinner. The whole
	 * change is skipped while takingPhoto is set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "configuration changed");
		// prevents device orientation changing if we are taking a photo
		if (!takingPhoto) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.d(TAG, "orientation changed to landscape");
				Intent intent = new Intent(this,
						RecipeHiResPhotoService.class);
				intent.putExtra("dir", RLApp.cachePhotoDir.toString());
				intent.putExtra("photo_id", current_photo_id);
				intent.putExtra("uuid", RLApp.getUuid());
				intent.putExtra("base_url", "http://photos.example/images/recipes");
				progressMainPhoto.setVisibility(View.VISIBLE);
				startService(intent);
			}
			super.onConfigurationChanged(newConfig);
		} else {
			Log.d(TAG, "overriding configuration change, taking photo");
		}
	}

	/**
	 * Builds and shows the action popup, centred for long clicks and the options menu, otherwise
	 * as a drop-down under actionBar. Only one of the add and remove rows stays visible, chosen by
	 * mInBox. Each action is wired on its icon, its label and its row, so a tap anywhere on the
	 * row works. Any exception during inflation, display or wiring is printed and swallowed.
	 */
	private void initiateContextPop(boolean center) {

		try {
			// Get the LayoutInflater service
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.context_recipe, null, false);
			ImageButton popImageShare = (ImageButton) layout.findViewById(R.id.popButtonShare);
			ImageButton popImageAdd = (ImageButton) layout.findViewById(R.id.popButtonAddToBox);
			ImageButton popImageEmailMe = (ImageButton) layout.findViewById(R.id.popButtonEmailMe);
			ImageButton popImageRate = (ImageButton) layout.findViewById(R.id.popButtonRateThisRecipe);
			ImageButton popImageRemove = (ImageButton) layout.findViewById(R.id.popButtonRemoveFromBox);
			ImageButton popImagePhoto = (ImageButton) layout.findViewById(R.id.popButtonTakePhoto);
			TextView textShare = (TextView) layout.findViewById(R.id.popShare);
			TextView textAdd = (TextView) layout.findViewById(R.id.popAddToBox);
			TextView textEmail = (TextView) layout.findViewById(R.id.popEmailMe);
			TextView textRate = (TextView) layout.findViewById(R.id.popRateThisRecipe);
			TextView textRemove = (TextView) layout.findViewById(R.id.popRemoveFromBox);
			TextView textPhoto = (TextView) layout.findViewById(R.id.popTakePhoto);
			
			LinearLayout viewShare = (LinearLayout) layout.findViewById(R.id.layoutPopButtonShare);
			LinearLayout viewAdd = (LinearLayout) layout.findViewById(R.id.layoutPopButtonAddToBox);
			LinearLayout viewEmail = (LinearLayout) layout.findViewById(R.id.layoutPopButtonEmailMe);
			LinearLayout viewRate = (LinearLayout) layout.findViewById(R.id.layoutRateThisRecipe);
			LinearLayout viewRemove = (LinearLayout) layout.findViewById(R.id.layoutPopRemoveFromBox);
			LinearLayout viewPhoto = (LinearLayout) layout.findViewById(R.id.layoutPopButtonTakePhoto);

			Log.d(TAG, "width: " + textRemove.getWidth());
			Log.d(TAG, "width: " + textRemove.getHeight());

			// The fixed 400 by 400 size is replaced by wrap-content through setWindowLayoutMode
			// below. The popup is focusable and gets a background drawable, which PopupWindow
			// needs before a touch outside it can dismiss it.
			contextMenu = new PopupWindow(layout, 400, 400, true);
			contextMenu.setBackgroundDrawable(new BitmapDrawable());

			contextMenu.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contextMenu.setAnimationStyle(android.R.style.Animation_Translucent);


			if (center) {
				contextMenu.showAtLocation(layout, Gravity.CENTER, 0, 0);
			} else {
				contextMenu.showAsDropDown(actionBar);
			}
			if (mInBox) {
				viewAdd.setVisibility(View.GONE);
				popImageRemove.setOnClickListener(mRemoveFromBoxListener);
				textRemove.setOnClickListener(mRemoveFromBoxListener);
				viewRemove.setOnClickListener(mRemoveFromBoxListener);
			} else {
				viewRemove.setVisibility(View.GONE);
				textAdd.setOnClickListener(mAddToBoxListener);
				viewAdd.setOnClickListener(mAddToBoxListener);
				popImageAdd.setOnClickListener(mAddToBoxListener);
			}
			textShare.setOnClickListener(mShareListener);
			textEmail.setOnClickListener(mEmailListener);
			textRate.setOnClickListener(mRateListener);
			textPhoto.setOnClickListener(mTakePhotoListener);
			
			popImageEmailMe.setOnClickListener(mEmailListener);
			popImagePhoto.setOnClickListener(mTakePhotoListener);
			popImageRate.setOnClickListener(mRateListener);
			popImageShare.setOnClickListener(mShareListener);
			
			viewShare.setOnClickListener(mShareListener);
			viewEmail.setOnClickListener(mEmailListener);
			viewRate.setOnClickListener(mRateListener);
			viewPhoto.setOnClickListener(mTakePhotoListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a popup with a rating bar and a submit button. ratingPopup and popRating are
	 * reassigned on every call, so mRatingListener always reads the bar of the latest popup and
	 * dismisses that popup.
	 */
	private void initiateRatingPop(boolean center) {

		try {
			// Get the LayoutInflater service
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflate the popup_rating.xml
			View layout = inflater.inflate(R.layout.popup_rating,
					null, false);

			ImageButton submitRating = (ImageButton) layout.findViewById(R.id.submitRating);
			ratingPopup = (RatingBar) layout.findViewById(R.id.ratingRecipe);

			popRating = new PopupWindow(layout, 475, 280, true);
			popRating.setBackgroundDrawable(new BitmapDrawable());
			popRating.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popRating.setAnimationStyle(android.R.style.Animation_Dialog);
			if (center) {
				popRating.showAtLocation(layout, Gravity.CENTER, 0, 0);
			} else {
				popRating.showAsDropDown(actionBar);
			}
			submitRating.setOnClickListener(mRatingListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public View handler that opens the rating popup in the same way the action popup's rate
	 * entry does.
	 */
	public void onRateClick(View v) {
		clickRating();
	}

	/**
	 * Resolves a content uri to a file path by reading the media store DATA column of the first
	 * row. Returns null when the query gives no cursor or the column is absent. managedQuery ties
	 * the cursor to the activity's lifecycle, so it is not closed here.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		// a provider other than the media store may give no cursor or no file path
		if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Both branches end in UploadPhotoActivity with the file path, the recipe id and the title.
	 * allow_delete is true only for the camera file, which takePhoto created in the app's user
	 * photo cache, and false for an image picked from elsewhere.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "requestCode: " + requestCode);
		Log.d(TAG, "resultCode: " + resultCode);
		switch (requestCode) {
		case CAMERA_PIC_REQUEST:
			Log.d(TAG, "Took a photo!");
			takingPhoto = false;
			// a cancelled camera wrote no file
			if (resultCode == RESULT_OK && photoFile != null) {
				Log.d(TAG, photoFile.toString());
				Intent i = new Intent(this,
						UploadPhotoActivity.class);
				i.putExtra("filepath", photoFile.getPath());
				i.putExtra("recipe_id", recipe_id);
				i.putExtra("title", textTitle.getText());
				i.putExtra("allow_delete", true);
				startActivity(i);
			} else {
				Log.e(TAG, "no photo after the camera, photoFile: " + photoFile);
			}
			break;
		case SELECT_PIC_REQUEST:
			takingPhoto = false;
			Log.d(TAG, "Selected a photo");
			// A missing result intent, or a uri that resolves to no path, goes to the error
			// branch.
			String path = data != null ? getPath(data.getData()) : null;
			if (path != null) {
				Uri selectedImageUri = data.getData();
				Log.d(TAG, "selectedImageUri: " + selectedImageUri.toString());

				Intent i = new Intent(this,
						UploadPhotoActivity.class);
				i.putExtra("filepath", path);
				i.putExtra("recipe_id", recipe_id);
				i.putExtra("title", textTitle.getText());
				i.putExtra("allow_delete", false);
				startActivity(i);
			} else {
				Log.e(TAG, "Image is null, after selecting photo");
			}
			break;

		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views are bound before the task starts because onPostExecute writes to them. Without
		// extras, no task runs and no long-click listeners are set.
		if (DEBUG)
			Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe);
		textTitle = (TextView) findViewById(R.id.textTitle);
		textDescription = (TextView) findViewById(R.id.textDescription);
		textDirections = (TextView) findViewById(R.id.textDirections);
		ratingRecipe = (RatingBar) findViewById(R.id.ratingBar);
		imageMainPhoto = (ImageView) findViewById(R.id.imageMainPhoto);
		progressMainPhoto = (ProgressBar) findViewById(R.id.progressMainPhoto);
		layoutIngredients = (LinearLayout) findViewById(R.id.layoutIngredients);
		textActionTitle = (TextView) findViewById(R.id.titleActionBar);
		galleryPhotos = (Gallery) findViewById(R.id.galleryPhotos);
		progressThumbnails = (ProgressBar) findViewById(R.id.progressThumbnails);
		imageSettings = (ImageButton) findViewById(R.id.imageSettings);
		iconInBox = (ImageView) findViewById(R.id.imageInBox);
		this.scrollViewRecipe = findViewById(R.id.scrollViewRecipe);
		actionLogo = (ImageView) findViewById(R.id.actionLogo);
		actionBar = findViewById(R.id.layoutRecipeListActionBar);

		dbHelper = new DbHelper(this);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e(TAG,
					"No extras passed, can't lookup recipe without extras");
		} else {
			// if we're forced to re-login, invalidate the auth token
			if (extras.getBoolean("invalidate")) {
				Log.d(TAG, "Invalidating auth token");
				AccountManager am = AccountManager.get(this);
				Account[] accts = am.getAccountsByType("com.zalbebex");
				// The token is invalidated only when an account of this type exists; otherwise the
				// invalidate flag has no effect.
				if (accts.length > 0) {
					am.invalidateAuthToken("com.zalbebex",
							extras.getString("token"));
					Toast.makeText(this, getString(R.string.reauthenticating),
							Toast.LENGTH_SHORT).show();
				}
			}
			// getInt gives 0 when the extra is missing, and 0 is then looked up like any other id.
			recipe_id = extras.getInt("recipe_id");
			Log.d(TAG, "recipe_id: " + recipe_id);
			// doInBackground reads the recipe_id field, not the varargs passed here.
			backgroundTask = new setupRecipe()
					.execute(new Integer[] { recipe_id });

			buttonWebView = (Button) findViewById(R.id.buttonURL);

			buttonWebView.setTag("http://site.example/" + url);
			// Long-pressing any of these views opens the centred action popup through onLongClick.
			textTitle.setOnLongClickListener(this);
			textDescription.setOnLongClickListener(this);
			textDirections.setOnLongClickListener(this);
			ratingRecipe.setOnLongClickListener(this);
			imageMainPhoto.setOnLongClickListener(this);
			layoutIngredients.setOnLongClickListener(this);
			textActionTitle.setOnLongClickListener(this);
			galleryPhotos.setOnLongClickListener(this);
			scrollViewRecipe.setOnLongClickListener(this);

		}
	}

	/**
	 * Click listeners and seven broadcast receivers are attached here and detached in onPause, so
	 * they are live only while the activity is in the foreground. New receiver objects are created
	 * on every resume, and onPause must unregister exactly these instances.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		buttonWebView.setOnClickListener(mWebViewListener);
		imageSettings.setOnClickListener(mSettingsListener);
		actionLogo.setOnClickListener(mNavListener);
		
		IntentFilter filter = new IntentFilter(PHOTO_READY);
		receiver = new PhotoReadyReceiver();
		registerReceiver(receiver, filter);
		IntentFilter filterHiRes = new IntentFilter(PHOTO_HI_RES_READY);
		hires_receiver = new PhotoHiResReadyReceiver();
		registerReceiver(hires_receiver, filterHiRes);
		IntentFilter filterThumb = new IntentFilter(THUMBNAILS_READY);
		thumbnail_receiver = new ThumbnailsReadyReceiver();
		registerReceiver(thumbnail_receiver, filterThumb);

		IntentFilter filterAddToBox = new IntentFilter(ADD_TO_BOX_DONE);
		add_to_box_receiver = new AddToBoxReceiver();
		registerReceiver(add_to_box_receiver, filterAddToBox);

		IntentFilter filterRemoveFromBox = new IntentFilter(REMOVE_FROM_BOX_DONE);
		remove_from_box_receiver = new RemoveFromBoxReceiver();
		registerReceiver(remove_from_box_receiver, filterRemoveFromBox);

		IntentFilter filterRating = new IntentFilter(RATING_DONE);
		rating_receiver = new RatingReceiver();
		registerReceiver(rating_receiver, filterRating);

		IntentFilter filterEmail = new IntentFilter(EMAIL_DONE);
		email_receiver = new EmailReceiver();
		registerReceiver(email_receiver, filterEmail);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task means onPostExecute is not called for it. The task opens and closes
		// its own database; the outer db field is closed only if something assigned it.
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
		}
		if (db != null) {
			db.close();
		}
		if (DEBUG)
			Log.d(TAG, "onDestroy");
		// Drops the managed choose-photo dialog so it is not kept after this activity ends.
		removeDialog(DIALOG_CHOOSE_PHOTO_ID);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (DEBUG)
			Log.d(TAG, "onPause");
		// Mirrors onResume. unregisterReceiver throws for a receiver that is not registered, so
		// the two lists must stay in step.
		buttonWebView.setOnClickListener(null);
		imageSettings.setOnClickListener(null);
		actionLogo.setOnClickListener(null);
		unregisterReceiver(receiver);
		unregisterReceiver(thumbnail_receiver);
		unregisterReceiver(hires_receiver);
		unregisterReceiver(add_to_box_receiver);
		unregisterReceiver(remove_from_box_receiver);
		unregisterReceiver(rating_receiver);
		unregisterReceiver(email_receiver);

		if (db != null) {
			Log.d(TAG, "Closing DB");
			db.close();
			Log.d(TAG, "DB closed");
		} else {
			Log.d(TAG, "DB is null");
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recipe, menu);
		return true;
	}

	/**
	 * Builds plain text as title, colon, space, url; for example, title Soup and url abc give
	 * "Soup: abc".
	 */
	private String getSharingHTML() {
		return textTitle.getText() + ": " + url;
	}

	/**
	 * Sends the text through the system chooser as text/plain, with the title also used as the
	 * subject for apps that support one.
	 */
	private void clickShare() {

		Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				getSharingHTML());
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				textTitle.getText());
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}

	/**
	 * Adding a photo requires an account. With one, the dialog offers the camera or the gallery;
	 * without one, needAccount is called instead.
	 */
	private void clickTakePhoto() {
		if (hasAccount()) {
			showDialog(DIALOG_CHOOSE_PHOTO_ID);
		} else {
			needAccount();
		}
	}

	/**
	 * Asks RecipeBoxService to remove the recipe and hides the in-box icon at once, without
	 * waiting for the reply. RemoveFromBoxReceiver only shows a toast and, on success, requests a
	 * sync.
	 */
	private void clickRemoveFromBox() {
		if (hasAccount()) {
			Intent remove_intent = new Intent(this,
					RecipeBoxService.class);
			remove_intent.putExtra("remove", true);
			remove_intent.putExtra("recipe_id", recipe_id);
			remove_intent.putExtra("uuid", RLApp.getUuid());
			startService(remove_intent);
			mInBox = false;
			updateInBox();
		} else {
			needAccount();
		}

	}

	/**
	 * Same flow as removal, with remove set to false; the in-box icon is shown at once, before
	 * AddToBoxReceiver reports the outcome.
	 */
	private void clickAddToBox() {
		if (hasAccount()) {
			Intent add_intent = new Intent(this, RecipeBoxService.class);
			add_intent.putExtra("remove", false);
			add_intent.putExtra("recipe_id", recipe_id);
			add_intent.putExtra("uuid", RLApp.getUuid());
			startService(add_intent);
			mInBox = true;
			updateInBox();
		} else {
			needAccount();
		}
	}

	private void clickRating() {
		if (DEBUG)
			Log.d(TAG, "clickRating");
		initiateRatingPop(true);
	}

	/**
	 * EmailService does the sending; EmailReceiver shows the outcome and may invalidate a token
	 * the service returns.
	 */
	private void clickSendEmail() {
		if (hasAccount()) {
			Intent add_intent = new Intent(this, EmailService.class);
			add_intent.putExtra("recipe_id", recipe_id);
			add_intent.putExtra("uuid", RLApp.getUuid());
			startService(add_intent);
		} else {
			needAccount();
		}
	}

	/**
	 * Only itemAddRecipe returns true; every other case, handled or not, falls through to return
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "opOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.itemSearchPage:
			Log.d(TAG, "itemSearchPage");
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.itemSearchResults:
			Log.d(TAG, "itemSearchResults");
			startActivity(new Intent(this, RecipeListActivity.class));
			break;
		case R.id.itemRecipeBox:
			Log.d(TAG, "itemRecipeBox");
			clickRecipeBox();
			break;
		case R.id.itemPrefs:
			Log.d(TAG, "itemPrefs");
			startActivity(new Intent(this, PrefsActivity.class));
			break;
		case R.id.itemNavigation:
			initiateNavPop(true, false, false, false, false);
			break;
		case R.id.itemActions:
			initiateContextPop(true);
			break;
		case R.id.itemShareRecipe:
			clickShare();
			break;
		case R.id.itemCamera:
			Log.d(TAG, "launch camera");
			clickTakePhoto();
			break;
		case R.id.itemAddRecipe:
			Log.d(TAG, "add recipe to recipe box");
			clickAddToBox();
			return true;
		case R.id.itemSearchBox:
			Log.d(TAG, "itemSearchBox");
			onSearchRequested();
			break;
		}
		return false;
	}

	/**
	 * Timestamp made of a two-digit year, then month and day, an underscore, and hours (00 to 23),
	 * minutes and seconds, with no extension. Two captures within the same second get the same
	 * name.
	 */
	private String getPhotoFilename() {
		return (String) DateFormat.format("yyMMdd_HHmmss", new Date());
	}

	/**
	 * The activity's managed-dialog mechanism builds this once per id and reuses it for later
	 * showDialog calls until removeDialog runs. Item 0 launches the camera, and any other index
	 * picks from the gallery.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CHOOSE_PHOTO_ID:
			Log.d(TAG, "Show dialog: choose photo");
			AlertDialog.Builder builder;
			final CharSequence[] items = { getString(R.string.itemTakePhoto),
					getString(R.string.itemSelectFromGallery) };

			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.titleChoosePhotoMethod));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						takePhoto();
						break;
					default:
						pickPhoto();
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Shows the same choose-photo dialog as clickTakePhoto, but without the account check.
	 */
	private void addPhoto() {
		showDialog(DIALOG_CHOOSE_PHOTO_ID);
	}

	/**
	 * EXTRA_OUTPUT tells the camera to write its image to photoFile in the user photo cache. The
	 * file is kept in a field because onActivityResult takes the path from it, not from the result
	 * intent.
	 */
	public void takePhoto() {
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		photoFile = new File(RLApp.cacheUserPhotoDir + "/"
				+ getPhotoFilename());
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(photoFile));
		Log.d(TAG,
				"EXTRA_OUTPUT: "
						+ Uri.fromFile(photoFile));
		Log.d(TAG, "photoFile: " + photoFile);
		cameraIntent.putExtra("recipe_id", recipe_id);
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		cameraIntent.putExtra("android.intent.extra.screenOrientation",
				"landscape");
		takingPhoto = false;
		startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}

	public void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		takingPhoto = false;
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.selectPhoto)),
				SELECT_PIC_REQUEST);
	}

	/**
	 * Handles the hi-res photo requested on rotation to landscape. On success with a filename, the
	 * old bitmap is detached from the view before it is recycled, so the view never draws a
	 * recycled bitmap, and then the file is decoded at full size. Both spinners are hidden at the
	 * end on every path except a missing filename, which hides only the main spinner.
	 */
	public class PhotoHiResReadyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "PhotoHiResReadyReceiver");
			Bundle bundle = intent.getExtras();
			boolean success = bundle.getBoolean("success");
			String msg = bundle.getString("msg");

			if (success) {
				String filename = bundle.getString("filename");
				if (filename == null) {
					progressMainPhoto.setVisibility(View.GONE);
					Log.e(TAG, "File not found!?");
					return;
				}
				Log.e(TAG, filename);
				File f = new File(filename);

				if (bmp != null) {
					Log.d(TAG, "Recyling old bmp");
					Bitmap bmpOld = bmp;
					imageMainPhoto.setImageBitmap(null);
					bmpOld.recycle();
					System.gc();
				}
				Log.d(TAG, "decoding: " + f.getPath());
				bmp = BitmapFactory.decodeFile(f.getPath());
				if (bmp != null) {
					imageMainPhoto.setImageBitmap(bmp);
					imageMainPhoto.setVisibility(View.VISIBLE);
				} else {
					Log.e(TAG, "bitmap was null!?");
				}
			} else {
				Log.e(TAG, msg);
			}

			progressThumbnails.setVisibility(View.GONE);
			progressMainPhoto.setVisibility(View.GONE);

		}
	}

	/**
	 * Handles the photo from RecipePhotoService, which is requested at load time and after a
	 * gallery tap. There is no success flag: a missing filename is the only failure signal. The
	 * thumbnail spinner shown by a gallery tap is hidden here only when an earlier bitmap existed.
	 */
	public class PhotoReadyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "PhotoReadyReceiver");
			Bundle bundle = intent.getExtras();
			String filename = bundle.getString("filename");
			if (filename == null) {
				progressMainPhoto.setVisibility(View.GONE);
				Log.e(TAG, "File not found!?");
				return;
			} else {
				Log.e(TAG, filename);
				File f = new File(filename);

				if (bmp != null) {
					Log.d(TAG, "Recyling old bmp");
					Bitmap bmpOld = bmp;
					imageMainPhoto.setImageBitmap(null);
					bmpOld.recycle();
					System.gc();
					progressThumbnails.setVisibility(View.GONE);
				}
				Log.d(TAG, "decoding: " + f.getPath());
				bmp = BitmapFactory.decodeFile(f.getPath());
				if (bmp != null) {
					imageMainPhoto.setImageBitmap(bmp);
					imageMainPhoto.setVisibility(View.VISIBLE);
				} else {
					Log.e(TAG, "bitmap was null!?");
				}
				progressMainPhoto.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reports the rating outcome; a failure gets the longer toast.
	 */
	public class RatingReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean success = bundle.getBoolean("success");
			if (success) {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.submitRatingSuccess),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.submitRatingFail), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * On failure, a token returned by the service is invalidated in the same way onCreate handles
	 * the invalidate extra, so the account manager must obtain a new token next time.
	 */
	public class EmailReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean success = bundle.getBoolean("success");
			if (success) {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.emailSuccess), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(RecipeActivity.this, getString(R.string.emailFail), Toast.LENGTH_LONG)
						.show();
				String token = bundle.getString("token");
				if (token != null) {
					AccountManager am = AccountManager.get(RecipeActivity.this);
					Account[] accts = am.getAccountsByType("com.zalbebex");
					if (accts.length > 0) {
						am.invalidateAuthToken("com.zalbebex", token);
						Toast.makeText(RecipeActivity.this, getString(R.string.reauthenticating),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * On success, requests a sync of the recipe box authority for getAccount() with no extras; on
	 * failure, only shows an error toast.
	 */
	public class RemoveFromBoxReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean success = bundle.getBoolean("success");
			if (success) {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.removedFromBox), Toast.LENGTH_SHORT)
						.show();
				ContentResolver.requestSync(getAccount(),
						"com.zalbebex.recipebox",
						new Bundle());
			} else {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.ErrorRemovedFromBox),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same handling as RemoveFromBoxReceiver, with the add messages.
	 */
	public class AddToBoxReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean success = bundle.getBoolean("success");
			if (success) {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.addedToBox), Toast.LENGTH_SHORT)
						.show();
				ContentResolver.requestSync(getAccount(),
						"com.zalbebex.recipebox",
						new Bundle());
			} else {
				Toast.makeText(RecipeActivity.this,
						getString(R.string.ErrorAddedToBox), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * photo_ids is a comma-separated list; for example, "12,34" gives the ids {"12","34"}, and a
	 * new ImageAdapter decodes one cached thumbnail for each. Tapping an item reads the id stored
	 * as the view's tag, makes it current_photo_id and asks RecipePhotoService for that photo.
	 * PhotoReadyReceiver then replaces the main image.
	 */
	public class ThumbnailsReadyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Thumnails ready receiver");
			Bundle bundle = intent.getExtras();
			String photo_ids = bundle.getString("photo_ids");
			Log.e(TAG, photo_ids);
			String[] ids = photo_ids.split(",");
			mAdapter = new ImageAdapter(RecipeActivity.this, ids);
			Log.e(TAG, "image adapter set");
			galleryPhotos.setAdapter(mAdapter);
			progressThumbnails.setVisibility(View.GONE);

			galleryPhotos
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							String fileZoom = (String) v.getTag();
							Log.i(TAG, "zooming: " + fileZoom);
							progressThumbnails.setVisibility(View.VISIBLE);
							// The tag must parse as an int; split does not trim, so each entry in
							// photo_ids must be digits only.
							int photo_id = Integer.parseInt(fileZoom);
							current_photo_id = photo_id;
							Intent intent = new Intent(RecipeActivity.this,
									RecipePhotoService.class);
							intent.putExtra("photo_id", photo_id);
							intent.putExtra("uuid", RLApp.getUuid());
							intent.putExtra(
									"dir",
									RLApp.cachePhotoDir
											.toString());
							startService(intent);
						}
					});
		}
	}

	/**
	 * Holds one decoded thumbnail per photo id, all decoded eagerly at construction, and hands
	 * them to the Gallery's item views. mIds, mImages and mImagesCache are parallel arrays indexed
	 * by gallery position.
	 */
	public class ImageAdapter extends BaseAdapter {

		private String[] mImages;
		private Bitmap[] mImagesCache = null;
		private String[] mIds = null;
		private Context mContext;
		private File imageDir;

		/**
		 * Resource id of the item background, taken from the MyPhotos styleable; 0 when the theme
		 * does not set it.
		 */
		int mGalleryItemBackground;

		/**
		 * Constructor. Binds to a context and an array of photo ids.
		 * 
		 * @param context
		 *            The context where the {@link Gallery} association will be
		 *            drawn.
		 * @param photo_ids
		 *            Array of photo ids to load into the gallery.
		 */
		public ImageAdapter(Context context, String[] photo_ids) {
			mContext = context;
			// Reads the first attribute of the styleable; the TypedArray must be recycled after
			// reading.
			TypedArray a = obtainStyledAttributes(R.styleable.MyPhotos);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
			mIds = photo_ids;
			mImages = new String[mIds.length];
			refreshImages();
		}

		/**
		 * Frees the previous thumbnail bitmaps before refreshImages replaces the array; on the
		 * first call there is no cache yet, so only the gc request runs.
		 */
		private void recycleOld() {
			Log.d(TAG, "recycling thumbnails");

			if (mImagesCache != null) {
				for (int i = 0; i < mImagesCache.length; i++) {
					mImagesCache[i].recycle();
				}
			}
			System.gc();
		}

		/**
		 * Maps each id to a file name from NetworkUtilities.getPhotoHash at THUMBNAIL_WIDTH under
		 * RLApp.cacheDir, then decodes each file. A missing or unreadable file leaves a null slot,
		 * which getView shows as an empty image.
		 */
		public void refreshImages() {
			recycleOld();
			mImagesCache = null;
			mImagesCache = new Bitmap[mIds.length];
			for (int i = 0; i < mIds.length; i++) {
				String filename = NetworkUtilities.getPhotoHash(
						Integer.parseInt(mIds[i]), Constants.THUMBNAIL_WIDTH);
				mImages[i] = RLApp.cacheDir + "/" + filename;
				if (DEBUG)
					Log.d(TAG, "refreshImages: " + mImages[i]);
			}
			if (DEBUG)
				Log.d(TAG, "Loading " + mImages.length
						+ " bitmaps into cache");
			for (int i = 0; i < mImages.length; i++) {
				if (DEBUG)
					Log.d(TAG, "Decoding: " + mImages[i]);
				mImagesCache[i] = BitmapFactory.decodeFile(mImages[i]);
			}
			if (DEBUG)
				Log.d(TAG, "Loading bitmaps finished");
			notifyDataSetChanged();
		}

		/**
		 * The count is the number of ids given, whether or not each file decoded.
		 */
		public int getCount() {
			return mImages.length;
		}

		/**
		 * Items are identified only by position; the photo id travels on the view's tag instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Create a ImageView of the next item in the array of images at the
		 * position requested.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the ImageView the Gallery offers, or creates a 150 by 150 fit-centre view
			// with the styled background. The id tag set below is what the gallery click handler
			// parses.
			if (convertView == null)
				Log.d(TAG, "cv is null");
			ImageView v = (ImageView) convertView;

			if (v == null) {
				Log.d(TAG, "creating new view");
				v = new ImageView(mContext);

				v.setLayoutParams(new Gallery.LayoutParams(150, 150));
				v.setScaleType(ImageView.ScaleType.FIT_CENTER);
				v.setBackgroundResource(mGalleryItemBackground);
			} else {
				Log.d(TAG, "using cached view");
			}

			v.setImageBitmap(mImagesCache[position]);
			v.setTag(mIds[position]);

			return v;
		}
	}

	/**
	 * Shows the in-box marker when mInBox is true and removes it from the layout otherwise. It
	 * touches a view, so callers run it on the UI thread, as onPostExecute does.
	 */
	private void updateInBox() {
		if (mInBox) {
			iconInBox.setVisibility(View.VISIBLE);
		} else {
			iconInBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the recipe off the UI thread and then fills the screen. doInBackground only queries
	 * and stores values, including the activity's photo_id, current_photo_id, url, recipe_url and
	 * mInBox; all view work is left to onPostExecute. The ingredient cursor and the database stay
	 * open between the two steps and are closed in onPostExecute.
	 */
	private class setupRecipe extends AsyncTask<Integer, Void, Boolean> {

		SQLiteDatabase db;
		String title;
		String description;
		Float rating;
		String photo_ids;
		String directions;
		String ingredients;
		Cursor cIngredients;

		@Override
		protected Boolean doInBackground(Integer... recipe_ids) {

			Log.d(TAG, "do in background");
			db = dbHelper.getReadableDatabase();
			Log.d(TAG, "get db");
			// Selects all columns of the matching row; the id is an int concatenated into the
			// selection, for example "recipe_id=42".
			Cursor c = db.query("recipes_cache", null,
					"recipe_id=" + recipe_id, null, null, null,
					null);
			Log.d(TAG, "cursor query");
			boolean found = false;
			// Only the first row is used if several match.
			if (c.moveToFirst()) // data?
			{
				Log.d(TAG, "Cursor found");

				int colIndexTitle = c.getColumnIndex("title");
				int colIndexDescription = c
						.getColumnIndex("description");
				int colIndexRating = c.getColumnIndex("rating");
				int colIndexIngredients = c
						.getColumnIndex("ingredients");
				int colIndexDirections = c.getColumnIndex("directions");
				int colIndexPhotoId = c.getColumnIndex("photo_id");
				int colIndexURL = c.getColumnIndex("url");
				int colIndexPhotoIds = c.getColumnIndex("photo_ids");

				// grab required fields
				title = c.getString(colIndexTitle);
				description = c.getString(colIndexDescription);
				// The rating column is read as text and parsed; for example, "3.5" gives 3.5f.
				rating = new Float(c.getString(colIndexRating));
				photo_id = c.getInt(colIndexPhotoId);
				current_photo_id = photo_id;
				directions = c.getString(colIndexDirections);
				ingredients = c.getString(colIndexIngredients);
				url = c.getString(colIndexURL);
				photo_ids = c.getString(colIndexPhotoIds);

				recipe_url = url;
				// Ingredient lines ordered by sort_order, left open for onPostExecute to walk.
				cIngredients = db.query(
						"recipe_ingredient_lines_cache", null,
						"recipe_id=" + recipe_id, null, null,
						null, "sort_order");

				// Membership means only that at least one recipe_box row exists for this id.
				Cursor in_c = db.query(
						"recipe_box", null,
						"recipe_id=" + recipe_id, null, null,
						null, null);
				if (in_c.getCount() > 0) {
					mInBox = true;
				} else {
					mInBox = false;
				}
				in_c.close();

				found = true;
				Log.d(TAG, "found, closing cursor");
				c.close();
			} else {
				Log.d(TAG, "NOT FOUND, closing cursor");
				c.close();
				found = false;
			}
			return found;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				textTitle.setText(title);
				textActionTitle.setText(title);
				textDescription.setText(description);
				textDirections.setText(directions);
				ratingRecipe.setRating(rating);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Each ingredient line is inflated and appended to layoutIngredients in
				// sort_order, starting from the first row of the cursor.
				cIngredients.moveToFirst();
				while (!cIngredients.isAfterLast()) {
					View v = inflater.inflate(R.layout.ingredient_row,
							null);
					TextView textAmount = (TextView) v
							.findViewById(R.id.textAmount);
					TextView textMeasure = (TextView) v
							.findViewById(R.id.textMeasure);
					TextView textIngredient = (TextView) v
							.findViewById(R.id.textName);
					TextView textPreparation = (TextView) v
							.findViewById(R.id.textPrep);
					int colIndexAmount = cIngredients
							.getColumnIndex("amount");
					int colIndexMeasure = cIngredients
							.getColumnIndex("measure");
					int colIndexName = cIngredients
							.getColumnIndex("name");
					int colIndexPreparation = cIngredients
							.getColumnIndex("preparation");

					// Set the values on the view widgets for this row.
					textAmount.setText(cIngredients.getString(colIndexAmount));
					textMeasure
							.setText(cIngredients.getString(colIndexMeasure));
					textIngredient.setText(cIngredients.getString(colIndexName));
					textPreparation.setText(cIngredients
							.getString(colIndexPreparation));

					// An empty preparation is set to GONE so it takes no space in the row.
					if (textPreparation.getText().length() < 1) {
						textPreparation.setVisibility(View.GONE);
					}
					layoutIngredients.addView(v);
					cIngredients.moveToNext();
				}
				cIngredients.close();
				db.close();
				updateInBox();

				// The photo services start only when the main photo id is above 0. The gallery is
				// used only when photo_ids lists more than one id: "7" gives one entry and hides
				// the gallery, while "7,9" starts ThumbnailsService.
				if (photo_id > 0) {
					Intent intent = new Intent(RecipeActivity.this,
							RecipePhotoService.class);
					intent.putExtra("photo_id", photo_id);
					intent.putExtra("dir",
							RLApp.cachePhotoDir.toString());
					progressMainPhoto.setVisibility(View.VISIBLE);
					startService(intent);
					String[] array = photo_ids.split(",");
					if (array.length > 1) {
						progressThumbnails.setVisibility(View.VISIBLE);
						Intent tnIntent = new Intent(RecipeActivity.this,
								ThumbnailsService.class);
						tnIntent.putExtra("photo_ids", photo_ids);
						Log.d(TAG, "processing thumbnails for viewing");
						startService(tnIntent);
					} else {
						galleryPhotos.setVisibility(View.GONE); // hide unused
																// gallery
						progressThumbnails.setVisibility(View.GONE);
					}
				}

			} else {
				// No matching row: the database is closed, an error toast is shown and the title
				// shows the error; no photo work starts.
				Log.d(TAG, "onPostExecute: couldn't find recipe!");
				db.close();
				Toast.makeText(RecipeActivity.this,
						"DB error, couldn't find recipe", Toast.LENGTH_SHORT)
						.show();
				textTitle.setText("Error retrieving recipe");
			}
		}
	}

	/**
	 * Returning true consumes the long press, so no click is handled after it.
	 */
	@Override
	public boolean onLongClick(View v) {
		initiateContextPop(true);
		return true;
	}

}
