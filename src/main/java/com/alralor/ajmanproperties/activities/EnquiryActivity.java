/*
 * Shows an inquiry form in one of two modes chosen by whether DataHolder holds a selected inquiry.
 * With one, the sender's details and message fill the fields, which are locked, and the send
 * button is hidden; without one, the user composes a new inquiry about DataHolder's selected
 * property. A property image URL from either source is loaded into the header with a spinner shown
 * while it loads. Sending validates the input, POSTs it as JSON, and relies on onResponse or
 * onErrorResponse to dismiss the progress dialog and report problems.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.InquiryModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EnquiryActivity extends BaseAcitivity implements Response.ErrorListener,
		Response.Listener<JSONObject> {

	private Button sendBtn;
	private EditText name;
	private EditText email;
	private EditText phone;
	private EditText body;
	/**
	 * Trimmed field values written by isInputValid and read by the send handler when it builds the
	 * request, so validation must run first.
	 */
	private String nameStr;
	private String emailStr;
	private String phoneStr;
	private String bodyStr;
	private ProgressDialogue dialog;
	private ImageButton closeBtn;
	private DisplayImageOptions mDisplayImageOptions;
	private ProgressBar spinner;
	private ImageView propertyImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_enquiry, mFrameLayout);

		VolleyRequestManager.intializeManager(getApplicationContext());
		SplashScreen.initImageLoader(getApplicationContext());

		if (DataHolder.getInstance().getSelectedInquiry() != null) {
			TextView title = (TextView) getSupportActionBar().getCustomView()
					.findViewById(R.id.title_text);
			title.setText("Inquiry Detail");
		} else {
			TextView title = (TextView) getSupportActionBar().getCustomView()
					.findViewById(R.id.title_text);
			title.setText("Send Inquiry");
		}

		dialog = new ProgressDialogue(this);

		// Images are cached on disk, fall back to no_image when loading fails, use RGB_565 (two
		// bytes per pixel instead of four for ARGB_8888) and fade in over 300 ms.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.showImageOnFail(R.drawable.no_image)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		sendBtn = (Button) findViewById(R.id.enquiry_btn);
		name = (EditText) findViewById(R.id.enquiry_name);
		email = (EditText) findViewById(R.id.enquiry_email);
		phone = (EditText) findViewById(R.id.enquiry_phone);
		body = (EditText) findViewById(R.id.enquiry_body);
		propertyImage = (ImageView) findViewById(R.id.enquiry_property_image);
		closeBtn = (ImageButton) findViewById(R.id.enquiry_close_btn);

		spinner = (ProgressBar) findViewById(R.id.loading);

		// Stays empty when no image is known, in which case image loading is skipped below.
		String url = "";

		// An existing inquiry is shown read-only; otherwise a new one is composed for the selected property
		InquiryModel inquiry = DataHolder.getInstance().getSelectedInquiry();
		if (inquiry != null) {
			name.setText(inquiry.getSenderName());
			// Disabling and making the field unclickable keeps an existing inquiry read-only; the
			// same is done for each field.
			name.setEnabled(false);
			name.setClickable(false);

			email.setText(inquiry.getSenderEmail());
			email.setEnabled(false);
			email.setClickable(false);

			phone.setText(inquiry.getSenderNumber());
			phone.setEnabled(false);
			phone.setClickable(false);

			body.setText(inquiry.getMessage());
			body.setEnabled(false);
			body.setClickable(false);

			sendBtn.setVisibility(View.GONE);

			// In view mode the header image is the property picture stored with the inquiry.
			url = inquiry.getPropertyPic();

			TextView inquiryTitle = (TextView) findViewById(R.id.inquiry_title);
			inquiryTitle.setText(inquiry.getPropertyTitle());
		} else {
			// Compose mode needs a selected property; its first image, if any, becomes the header
			// image.
			if (DataHolder.getInstance().getSelectedProperty().getImagesList() != null
					&& DataHolder.getInstance().getSelectedProperty()
							.getImagesList().length > 0) {
				url = DataHolder.getInstance().getSelectedProperty()
						.getImagesList()[0];
			}
		}

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From an existing inquiry, close opens AdminDashboardScreen and finishes this
				// screen; otherwise it goes through onBackPressed, which only finishes.
				if (DataHolder.getInstance().getSelectedInquiry() != null) {
					Intent intent = new Intent(EnquiryActivity.this,
							AdminDashboardScreen.class);
					startActivity(intent);
					finish();
				} else {
					onBackPressed();
				}
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress is shown before validation, so the invalid branch must dismiss it.
				showProgress();

				if (isInputValid()) {
					JSONObject requestData = new JSONObject();
					try {
						// Agent and property ids come from the selected property. If a put fails,
						// the exception is printed and the request is still sent with the keys
						// added so far.
						requestData
								.put("agent_id",
										DataHolder.getInstance()
												.getSelectedProperty()
												.getAgentId());
						requestData.put("property_id", DataHolder
								.getInstance().getSelectedProperty().getId());
						requestData.put("sender_name", nameStr);
						requestData.put("sender_email", emailStr);
						requestData.put("sender_phone", phoneStr);
						requestData.put("message", bodyStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// This activity receives both the success and the error callback for the POST.
					VolleyRequestManager
							.perfomJSONObjectRequest(
									com.android.volley.Request.Method.POST,
									"https://backend.example/ajman_properties/api/sendInquery",
									requestData, EnquiryActivity.this,
									EnquiryActivity.this);
				} else {
					stopProgress();
				}
			}
		});

		// Both null and empty URLs skip loading, leaving the image view as it is.
		if (url != null && !url.equals("")) {
			ImageLoader.getInstance().displayImage(url, propertyImage,
					mDisplayImageOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The spinner shows for the whole load and is hidden on both
							// completion and failure.
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});
		}

	}

	private boolean isInputValid() {
		nameStr = name.getText().toString().trim();
		emailStr = email.getText().toString().trim();
		phoneStr = phone.getText().toString().trim();
		bodyStr = body.getText().toString().trim();

		if (nameStr.equals("") || emailStr.equals("") || phoneStr.equals("")
				|| bodyStr.equals("")) {
			Toast.makeText(this, "Please fill out all information to proceed",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
			Toast.makeText(this, "Please enter a valid email address",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Patterns.PHONE.matcher(phoneStr).matches()) {
			Toast.makeText(this, "Please enter a valid phone number",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes, returning to whatever activity lies beneath this one.
		finish();
	}

	private void showProgress() {
		if (dialog != null && !dialog.isShowing()) {
			dialog = ProgressDialogue.show(this, null, null);
		}
	}

	private void stopProgress() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		NetworkResponse networkResponse = error.networkResponse;
		String errorMessage = "Some unexpected error occurred";

		// No network response means the request got no HTTP reply; the class is compared exactly,
		// so a subclass of TimeoutError or NoConnectionError keeps the generic message.
		if (networkResponse == null) {
			if (error.getClass().equals(TimeoutError.class)) {
				errorMessage = "Request timeout";
			} else if (error.getClass().equals(NoConnectionError.class)) {
				errorMessage = "No Internet Connection";
			}
		} else {
			// The body is decoded with the platform default charset and must be JSON with "status"
			// and "message"; if either is missing, the JSONException leaves the generic message
			// even for known status codes.
			String result = new String(networkResponse.data);
			JSONObject response;
			try {
				response = new JSONObject(result);
				String status = response.getString("status");
				String message = response.getString("message");

				Log.e("Error Status", status);
				Log.e("Error Message", message);

				// Example: a 400 whose message is "Invalid email" becomes "Invalid email Check
				// your inputs", while a 404 ignores the server message and other codes keep the
				// generic text.
				if (networkResponse.statusCode == 404) {
					errorMessage = "Resource not found";
				} else if (networkResponse.statusCode == 401) {
					errorMessage = message;
				} else if (networkResponse.statusCode == 400) {
					errorMessage = message + " Check your inputs";
				} else if (networkResponse.statusCode == 500) {
					errorMessage = message + " Please try again later";
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.i("Error", errorMessage);
		error.printStackTrace();
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		stopProgress();
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// Progress is dismissed first, so it closes even if parsing fails; a true status gives
			// no extra feedback here.
			stopProgress();

			boolean status = response.getBoolean("status");

			if (!status) {
				Toast.makeText(this,
						"Some unexpected error has occurred. Please try again later",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A missing or non-boolean "status" lands here and shows the generic error toast.
			e.printStackTrace();
			Toast.makeText(this,
					"Some unexpected error has occurred. Please try again later",
					Toast.LENGTH_SHORT).show();
			stopProgress();
		}
	}
}
