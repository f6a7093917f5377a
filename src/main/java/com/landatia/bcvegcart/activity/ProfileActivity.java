/*
 * Shows and edits the saved user's profile. onCreate reads the user JSON stored under "user" in
 * the default shared preferences and fills in the name, mobile, referral code, one radio button
 * per saved address and the profile picture, then asks the server for referral stats. Tapping the
 * name or an address opens a dialog whose confirm button calls updateProfile; picking a gallery
 * image decodes it, shows it and calls uploadProfileImage. Both requests post form fields and, on
 * success, change currentUser and write it back under "user" so the next onCreate sees the change.
 * The language buttons store a code under "culan" and pass it to the localization delegate, which
 * also wraps the context and resources. Some state is written in one place and read later: the
 * dialogs fill nameEditText, addressEditText and selectedAddressId, updateProfile's getParams
 * reads them, and each request reuses the single progressDialog field.
 */
package com.landatia.bcvegcart.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate;
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener;

import app.ApiConstants;
import app.models.SavedAddress;
import app.models.User;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.utils.BaseApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements OnLocaleChangedListener {
    /**
     * Each request URL is BASE_URL followed by one of the endpoint paths below; IMAGE_BASE_URL is
     * only used to prefix the stored image path.
     */
    public static final String BASE_URL = ApiConstants.BASE_URL;
    public static final String IMAGE_BASE_URL = ApiConstants.IMAGE_BASE_URL;
    public static final String UPDATE_PROFILE_IMAGE_URL = ApiConstants.UPDATE_PROFILE_IMAGE;
    public static final String UPDATE_PROFILE_URL = ApiConstants.UPDATE_PROFILE;
    public static final String BASE_URL_REFERRALCODE = ApiConstants.REFERRAL_INFO;
    /**
     * Parsed from the "user" preference in onCreate and null when none is saved; every request's
     * getParams and the response handlers dereference it.
     */
    User currentUser;
    RadioGroup addressRadioGroup;
    EditText addressEditText;
    EditText nameEditText;
    TextView cashbackTextView;
    TextView referralMembersTextView;
    Button englishButton, teluguButton, hindiButton;
    String languageCode;
    /**
     * Request code passed to startActivityForResult by openImagePicker and matched again in
     * onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private CircleImageView profileImageView;
    /**
     * Set in onActivityResult and read in uploadProfileImage's getParams, which Volley calls when
     * it builds the request body, so it must still hold the picked image at that point.
     */
    private Bitmap selectedBitmap;
    private CircleImageView cameraButton;
    private TextView promoCodeTextView;
    private TextView nameTextView;
    private TextView mobileTextView;
    private TextView addChangeTextView;
    /**
     * Built with this activity at field initialisation; attachBaseContext, getApplicationContext,
     * getResources, onCreate and onResume all route through it.
     */
    private LocalizationActivityDelegate localeManager = new LocalizationActivityDelegate(this);
    /**
     * Radio button id (equal to the address id) of the address whose edit dialog was last opened,
     * as a string; "0" means none is selected. updateProfile sends it as "addid".
     */
    String selectedAddressId = "0";
    /**
     * Holds only the most recent dialog, because showProgressDialog replaces it on each call and
     * dismissProgressDialog closes only what it points to.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Asks for read and write storage with request code 100 only when neither is granted; if
     * either one is already granted the picker opens at once. The user's answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            openImagePicker();
        }
    }

    /**
     * The null and isShowing checks allow repeated calls; loadReferralInfo's error branch calls
     * this a second time after the response handler has already dismissed the dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts userid, mobile, token and lang to the referral info endpoint and, on success, shows
     * data.cashback and data.refmembers exactly as the server sent them. onCreate calls it last,
     * after both text views are bound.
     */
    private void loadReferralInfo() {
        showProgressDialog();

        String urls = BASE_URL + BASE_URL_REFERRALCODE;

        Request<String> strReq = new StringRequest(Request.Method.POST,
                urls, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Dismissing before parsing closes the spinner whatever follows: success, an
                    // error reply, or a body that is not valid JSON.
                    dismissProgressDialog();
                    JSONObject jObj = new JSONObject(response);
                    // A missing "error" or "message" key throws JSONException, which goes to the
                    // catch below and leaves both text views unchanged.
                    boolean error = jObj.getBoolean("error");
                    String resp = jObj.getString("message");
                    // In the reply, "error" false means a "data" object follows; true means
                    // "message" holds the text for the error dialog.
                    if (error == false) {
                        JSONObject object = jObj.getJSONObject("data");
                        String refMembers = object.getString("refmembers");
                        String cashBack = object.getString("cashback");
                        cashbackTextView.setText(cashBack);
                        referralMembersTextView.setText(refMembers);


                    } else {
                        dismissProgressDialog();
                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(resp);
                        pDialog.show();

                    }

                } catch (JSONException e) {
                    // JSON error
                    dismissProgressDialog();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and HTTP failures are only logged and the spinner closed; the user sees
                // no message.
                Log.e("Error", "Error: " + error.getMessage());
                dismissProgressDialog();
            }
        }
        ) {

            // Only this request adds a header, the app version from the application singleton; the
            // other two send an empty header map.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                BaseApplication baseApplication = BaseApplication.getInstance();
                headers.put("Version", baseApplication.getAppVersion());
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // userid and mobile come from the saved user. token is empty when "ftoken" was
                // never stored.
                params.put("userid", currentUser.getId());
                params.put("mobile", currentUser.getMobile());
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = pref.getString("ftoken", "");
                params.put("token", token);
                params.put("lang", pref.getString("culan", ""));

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        // With the retry policy above, the first try waits 60000 ms and, since Volley adds the
        // timeout times the 1.0 multiplier, the single retry waits 120000 ms. The request then
        // goes on the application-wide queue.
        BaseApplication.getInstance().addToRequestQueue(strReq);

    }

    /**
     * Opens a gallery pick over external image media. The result returns to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Builds a new non-cancelable progress dialog on every call, so the user cannot dismiss it and
     * only dismissProgressDialog closes it. Each of the three requests calls this before it is
     * queued.
     */
    private void showProgressDialog() {

        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper()
                .setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(getResources().getString(R.string.loadingstr));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Posts the picked image as Base64 JPEG data with userid, mobile, token and lang. On success
     * it stores data.path as the user's image, persists the user and shows the server message in a
     * success dialog; an error reply shows it in an error dialog.
     */
    private void uploadProfileImage() {
        showProgressDialog();
        String url = BASE_URL + UPDATE_PROFILE_IMAGE_URL;
        Request<String> strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    String resp = jObj.getString("message");
                    if (error == false) {
                        JSONObject object = jObj.getJSONObject("data");
                        String image = object.getString("path");
                        // The server returns a relative path. The image is loaded by prefixing
                        // IMAGE_BASE_URL, as onCreate does.
                        currentUser.setImage(image);
                        // The whole user object is written back under "user", so the new image
                        // path is used the next time onCreate loads the profile.
                        String json = new Gson().toJson(currentUser);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        pref.edit().putString("user", json).apply();
                        pref.edit().commit();
                        dismissProgressDialog();

                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                        pDialog.setContentText(resp);
                        pDialog.show();


                    } else {
                        dismissProgressDialog();
                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(resp);
                        pDialog.show();

                    }

                } catch (JSONException e) {
                    // JSON error
                    dismissProgressDialog();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", "Error: " + error.getMessage());
                dismissProgressDialog();
            }
        }
        ) {

            // Returns an empty map, so this upload carries no Version header, unlike
            // loadReferralInfo.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Encoding runs when Volley builds the body, not when the request is created.
                // Volley then URL-encodes each value, including the line breaks that
                // Base64.DEFAULT inserts.
                String image = encodeBitmap(selectedBitmap);
                params.put("userid", currentUser.getId());
                params.put("mobile", currentUser.getMobile());
                params.put("imagedata", image);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = pref.getString("ftoken", "");
                params.put("token", token);
                params.put("lang", pref.getString("culan", ""));

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        BaseApplication.getInstance().addToRequestQueue(strReq);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 17 and later, the delegate's locale configuration is applied as an override
        // before the base context is attached; older versions attach a context that the delegate
        // wraps instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            applyOverrideConfiguration(localeManager.updateConfigurationLocale(newBase));
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(localeManager.attachBaseContext(newBase));
        }
    }

    @Override
    public Context getApplicationContext() {
        // Every getApplicationContext call in this class, including those that read preferences
        // and build radio buttons and dialog layouts, returns the delegate's context.
        return localeManager.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public Resources getResources() {
        // The delegate receives the resources before they are returned; the object returned is the
        // same one super supplied.
        Resources resources = super.getResources();
        localeManager.getResources(resources);
        return resources;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns before anything else, so selectedBitmap keeps its old value and
        // nothing is uploaded.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Only image-pick results that carry an Intent go on; results for any other request code
        // are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && data != null) {

            // getBitmap decodes the full image through the content resolver. The bitmap is shown
            // before the upload, so the new picture appears while the request is still running.
            Uri filePath = data.getData();
            try {
                //getting image from gallery
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                //Setting image to ImageView
                profileImageView.setImageBitmap(selectedBitmap);
                //upload image
                uploadProfileImage();
            } catch (IOException e) {
                // When the image cannot be read, the shown picture and the server copy stay as
                // they were, and the user sees no message.
                e.printStackTrace();
            }

        }
    }

    /**
     * Both the toolbar back button and up navigation end here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is registered and created before super.onCreate and setContentView, so the
        // layout is inflated after the delegate has run.
        localeManager.addOnLocaleChangedListener(this);
        localeManager.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same key that updateProfile and uploadProfileImage write Gson output back to.
        String json = pref.getString("user", "");
        Gson gson = new Gson();
        // Gson returns null for the empty string used as the default, so currentUser is null when
        // no user is saved. The block at the "currentUser != null" check, the name and share
        // handlers allow for that.
        currentUser = gson.fromJson(json, User.class);
        // Empty when no language was ever chosen; then none of the three language buttons is
        // highlighted below.
        languageCode = pref.getString("culan", "");
        ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each radio button's view id is set to its numeric address id, which is how checkedId
        // maps back to a SavedAddress here.
        addressRadioGroup = (RadioGroup) findViewById(R.id.rg);
        addressRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // clearCheck() reports -1, so rebuilding the list after an address change does not
                // reopen the edit dialog; it also forgets the selected address, so a later tap on
                // the same one opens the dialog again.
                if (checkedId != -1) {
                    // Skips a check event for the address already selected. Example: tapping
                    // address 12 sets selectedAddressId to "12"; another event for 12 does nothing
                    // until a clearCheck resets it to "0".
                    if (!selectedAddressId.equalsIgnoreCase("" + checkedId)) {
                        RadioButton rb = (RadioButton) findViewById(checkedId);

                        selectedAddressId = "" + checkedId;

                        // Kept in a field because updateProfile's getParams reads its text later,
                        // when the request body is built.
                        addressEditText = new EditText(ProfileActivity.this);
                        addressEditText.setBackgroundResource(R.drawable.edittextborder);
                        addressEditText.setHint(getResources().getString(R.string.addressstr));
                        addressEditText.setTextColor(Color.BLACK);
                        // Prefills the field with the address whose id matches, ignoring case; if
                        // no id matches, the field stays empty.
                        for (SavedAddress add : currentUser.getAddresses()) {
                            if (add.getId().equalsIgnoreCase(selectedAddressId)) {
                                addressEditText.setText(add.getAddress());
                            }
                        }

                        LinearLayout linear = new LinearLayout(getApplicationContext());
                        linear.setOrientation(LinearLayout.VERTICAL);

                        linear.addView(addressEditText);
                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.NORMAL_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.addresschangestr));
                        pDialog.setCustomView(linear);
                        pDialog.setConfirmText(getResources().getString(R.string.changestr));
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog pDialog) {
                                // With empty text the dialog stays open and nothing is sent;
                                // otherwise an "addchange" update is sent for selectedAddressId.
                                if (!addressEditText.getText().toString().equalsIgnoreCase("")) {
                                    updateProfile("addchange");
                                    pDialog.dismiss();
                                }
                            }
                        });
                        pDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog pDialog) {

                                pDialog.dismiss();
                                // Clearing the check makes the listener see -1 and reset
                                // selectedAddressId, so the same address can be tapped again after
                                // cancelling.
                                addressRadioGroup.clearCheck();
                            }
                        });

                        pDialog.show();

                    }
                } else {
                    selectedAddressId = "0";
                }
            }
        });
        profileImageView = (CircleImageView) findViewById(R.id.profileimage);

        cameraButton = (CircleImageView) findViewById(R.id.iv_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 storage access is asked for at runtime; below that the picker opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                } else {
                    openImagePicker();
                }
            }
        });

        mobileTextView = (TextView) findViewById(R.id.promobile);
        nameTextView = (TextView) findViewById(R.id.proname);
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no saved user there is no name to change.
                if (currentUser == null) {
                    return;
                }
                // Kept in a field for updateProfile's getParams and prefilled with the current
                // name.
                nameEditText = new EditText(ProfileActivity.this);
                nameEditText.setHint(getResources().getString(R.string.namestr));
                nameEditText.setBackgroundResource(R.drawable.edittextborder);
                nameEditText.setTextColor(Color.BLACK);
                nameEditText.setText(currentUser.getName());

                LinearLayout linear = new LinearLayout(getApplicationContext());
                linear.setOrientation(LinearLayout.VERTICAL);

                linear.addView(nameEditText);
                final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.NORMAL_TYPE);
                pDialog.setTitleText(getResources().getString(R.string.namechangestr));
                pDialog.setCustomView(linear);
                pDialog.setConfirmText(getResources().getString(R.string.changestr));
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog pDialog) {
                        // Same rule as the address dialog: empty text keeps the dialog open, and
                        // any other text sends a "name" update.
                        if (!nameEditText.getText().toString().equalsIgnoreCase("")) {
                            updateProfile("name");
                            pDialog.dismiss();
                        }
                    }
                });
                pDialog.setCancelButton(getResources().getString(R.string.cancelsstr), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog pDialog) {

                        pDialog.dismiss();
                    }
                });

                pDialog.show();

            }
        });
        cashbackTextView = (TextView) findViewById(R.id.cahback);
        referralMembersTextView = (TextView) findViewById(R.id.memes);
        addChangeTextView = (TextView) findViewById(R.id.addchangetxt);
        addChangeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        LinearLayout dynamicAddressParent = (LinearLayout) findViewById(R.id.dynamicadd);
        promoCodeTextView = (TextView) findViewById(R.id.procode);
        promoCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved user the message is the two share strings around the store link,
                // with no code. With a user, the referral code fills the link's campaign parameter
                // and is appended again after the second string.
                String bodyMsg = "";
                if (currentUser == null) {
                    bodyMsg = getResources().getString(R.string.sharemerefcodestr) +
                            "https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D" + getResources().getString(R.string.sharemerefcodestr1);
                } else {
                    String deeplink = "https://play.google.com/store/apps/details?id=com.landatia.bcvegcart&referrer=utm_source%3Dgoogle%26utm_campaign%3D" + currentUser.getReferralCode();
                    bodyMsg = getResources().getString(R.string.sharemerefcodestr) + deeplink + getResources().getString(R.string.sharemerefcodestr1) + currentUser.getReferralCode();
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.f2hrefcode));
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyMsg);
                // The chooser lets the user pick which app sends the plain-text message.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharemestr)));
            }
        });
        if (currentUser != null) {
            promoCodeTextView.setText(currentUser.getReferralCode());
            nameTextView.setText(currentUser.getName());
            mobileTextView.setText(currentUser.getMobile());
            // One radio button per saved address, in stored order, with 15 px bottom padding.
            for (int i = 0; i < (currentUser.getAddresses().size()); i++) {
                SavedAddress add = currentUser.getAddresses().get(i);
                RadioButton rb = new RadioButton(getApplicationContext());
                rb.setText(add.getAddress());
                rb.setTag(add.getId());
                rb.setPadding(0, 0, 0, 15);
                rb.setButtonTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));

                // Integer.parseInt throws NumberFormatException for an id that is not a plain
                // integer, and two addresses with the same id would get the same view id.
                rb.setId(Integer.parseInt(add.getId()));
                rb.setTextColor(Color.BLACK);
                addressRadioGroup.addView(rb);
            }
            // The image URL is IMAGE_BASE_URL followed by the stored relative path.
            RequestCreator requestCreator = Picasso.with(this).load(IMAGE_BASE_URL + currentUser.getImage());
            // The placeholder is shown while Picasso loads the image from the composed URL.
            requestCreator.placeholder(R.drawable.placeholder);
            requestCreator.into(profileImageView);
        }
        englishButton = (Button) findViewById(R.id.eng);
        teluguButton = (Button) findViewById(R.id.tel);
        hindiButton = (Button) findViewById(R.id.hin);
        // Only the button matching the saved code gets the selected background and white text; the
        // others keep their layout defaults.
        if (languageCode.equalsIgnoreCase("en")) {
            englishButton.setBackgroundResource(R.drawable.loginbutton_selector1);
            englishButton.setTextColor(getResources().getColor(R.color.white));

        } else if (languageCode.equalsIgnoreCase("te")) {
            teluguButton.setBackgroundResource(R.drawable.loginbutton_selector1);
            teluguButton.setTextColor(getResources().getColor(R.color.white));

        } else if (languageCode.equalsIgnoreCase("hi")) {
            hindiButton.setBackgroundResource(R.drawable.loginbutton_selector1);
            hindiButton.setTextColor(getResources().getColor(R.color.white));
        }
        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each language handler highlights its own button, resets the other two to the
                // plain selector with accent text, then stores the chosen code.
                englishButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                englishButton.setTextColor(getResources().getColor(R.color.white));

                teluguButton.setBackgroundResource(R.drawable.loginbutton_selector);
                teluguButton.setTextColor(getResources().getColor(R.color.colorAccent));

                hindiButton.setBackgroundResource(R.drawable.loginbutton_selector);
                hindiButton.setTextColor(getResources().getColor(R.color.colorAccent));

                // changeLanguage stores only the second argument, the locale code, and passes it
                // to the delegate.
                changeLanguage("English", "en");
            }
        });
        teluguButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teluguButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                teluguButton.setTextColor(getResources().getColor(R.color.white));

                englishButton.setBackgroundResource(R.drawable.loginbutton_selector);
                englishButton.setTextColor(getResources().getColor(R.color.colorAccent));


                hindiButton.setBackgroundResource(R.drawable.loginbutton_selector);
                hindiButton.setTextColor(getResources().getColor(R.color.colorAccent));

                // Same pattern as the English button, with the Telugu code.
                changeLanguage("తెలుగు", "te");
            }
        });
        hindiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hindiButton.setBackgroundResource(R.drawable.loginbutton_selector1);
                hindiButton.setTextColor(getResources().getColor(R.color.white));

                englishButton.setBackgroundResource(R.drawable.loginbutton_selector);
                englishButton.setTextColor(getResources().getColor(R.color.colorAccent));


                teluguButton.setBackgroundResource(R.drawable.loginbutton_selector);
                teluguButton.setTextColor(getResources().getColor(R.color.colorAccent));

                // Same pattern as the English button, with the Hindi code.
                changeLanguage("हिंदी", "hi");
            }
        });
        // Runs last, once cashbackTextView and referralMembersTextView are bound.
        loadReferralInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles code 100 from requestStoragePermission. It checks the current permission state
        // rather than grantResults and opens the picker if either read or write is now granted;
        // otherwise nothing happens.
        if (requestCode == 100) {
            if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {

                openImagePicker();

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delegate is notified after super.onResume on every resume.
        localeManager.onResume(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Both locale-change callbacks are required by OnLocaleChangedListener and do nothing here.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    /**
     * type is "name" or "addchange" and selects which form fields getParams sends. The success
     * handler decides which local update to apply from the type the server returns in data, not
     * from this argument.
     */
    private void updateProfile(final String type) {
        showProgressDialog();
        String url = BASE_URL + UPDATE_PROFILE_URL;
        Request<String> strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Closed before parsing, as in loadReferralInfo, so every outcome below starts
                    // with the spinner gone.
                    dismissProgressDialog();
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    String resp = jObj.getString("message");
                    if (error == false) {
                        JSONObject object = jObj.getJSONObject("data");
                        // This local variable hides the method parameter, so the branches below
                        // follow the server's echoed type.
                        final String type = object.getString("type");
                        if (type.equalsIgnoreCase("addchange")) {
                            // The new text comes back under "path" and the id under "id"; every
                            // saved address with that id, ignoring case, gets the new text.
                            String address = object.getString("path");
                            String addId = object.getString("id");
                            for (SavedAddress add : currentUser.getAddresses()) {
                                if (add.getId().equalsIgnoreCase(addId)) {
                                    add.setAddress(address);
                                }
                            }
                            String userJson = new Gson().toJson(currentUser);
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            pref.edit().putString("user", userJson).apply();
                            pref.edit().commit();
                            // Clearing the check before removing the views makes the listener
                            // reset selectedAddressId to "0". The group is then rebuilt from the
                            // updated list with 25 px bottom padding, where onCreate uses 15.
                            addressRadioGroup.clearCheck();
                            addressRadioGroup.removeAllViews();
                            for (int i = 0; i < (currentUser.getAddresses().size()); i++) {
                                SavedAddress add = currentUser.getAddresses().get(i);
                                RadioButton rb = new RadioButton(getApplicationContext());
                                rb.setText(add.getAddress());
                                rb.setTag(add.getId());
                                rb.setChecked(false);
                                rb.setPadding(0, 0, 0, 25);
                                rb.setButtonTintList(ContextCompat.getColorStateList(ProfileActivity.this, R.color.colorPrimary));
                                rb.setId(Integer.parseInt(add.getId()));
                                rb.setTextColor(Color.BLACK);
                                addressRadioGroup.addView(rb);
                            }
                        }
                        // Updates the label, the in-memory user and the stored JSON together, so
                        // all three show the name the server returned.
                        if (type.equalsIgnoreCase("name")) {
                            String name = object.getString("name");
                            nameTextView.setText(name);
                            currentUser.setName(name);
                            String userJson = new Gson().toJson(currentUser);
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            pref.edit().putString("user", userJson).apply();
                            pref.edit().commit();
                        }

                        // The success dialog shows the server message for either type, and for any
                        // other type value as well.
                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.thanksstr));
                        pDialog.setContentText(resp);
                        pDialog.show();


                    } else {
                        dismissProgressDialog();
                        final SweetAlertDialog pDialog = new SweetAlertDialog(ProfileActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText(getResources().getString(R.string.oopsstr));
                        pDialog.setContentText(resp);
                        pDialog.show();

                    }

                } catch (JSONException e) {
                    // JSON error
                    dismissProgressDialog();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", "Error: " + error.getMessage());
                dismissProgressDialog();
            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", currentUser.getId());
                params.put("mobile", currentUser.getMobile());
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = pref.getString("ftoken", "");
                params.put("token", token);
                params.put("type", type);
                // Any type other than "name" sends the address fields. Each branch reads an
                // EditText that only its dialog creates, so that dialog must have opened before
                // this runs.
                if (type.equalsIgnoreCase("name")) {
                    params.put("name", nameEditText.getText().toString());
                } else {
                    params.put("addid", selectedAddressId);
                    params.put("naddress", addressEditText.getText().toString());
                }
                params.put("lang", pref.getString("culan", ""));

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        BaseApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Saves the code under "culan", which onCreate reads to highlight a button and every request
     * sends as "lang", then tells the delegate to switch to it.
     */
    private void changeLanguage(String language, final String locale) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.edit().putString("culan", locale).apply();
        pref.edit().commit();
        localeManager.setLanguage(this, locale);
        if (!languageCode.equalsIgnoreCase(locale)) {
        }

    }

    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which wraps output into
     * 76-character lines; for example 3000 JPEG bytes become 4000 characters over 53 lines. The
     * bitmap must not be null.
     */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }

}
