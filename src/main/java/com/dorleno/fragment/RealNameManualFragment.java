/*
 * Manual real-name identification form: the user enters a name and card ID, picks a card type and
 * attaches two card images before submitting. Pressing an upload button records the slot (1 or 2)
 * in currentCardSlot and shows that slot's popup; the chosen camera or gallery item starts an
 * activity with the slot as request code. onActivityResult turns the result into a file path, and
 * compressAndShowImage shows a thumbnail and starts the upload. ProgressEvent updates record each
 * slot's percentage. Submit runs validateInputs, which needs both slots at 100, before posting.
 * The realStatus argument decides whether the form or the identified-status view is shown.
 */
package com.dorleno.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.adapter.KeyValueAdapter;
import com.dorleno.callbacks.StringCallback;
import com.dorleno.event.ProgressEvent;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.AccountApi;
import com.dorleno.utils.BitmapCompressTask;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.FileUtils;
import com.dorleno.utils.ImageFileUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONObject;

public class RealNameManualFragment extends RouteFragment {
    private EditText etRealName;
    private EditText etCardId;
    private Button btnSubmit;
    private ImageView ivRealNameCheck;
    private ImageView ivCardIdCheck;
    /**
     * Hold the result of the most recent isRealNameValid or isCardIdValid call; validateInputs
     * refreshes them through the icon updaters before reading them.
     */
    private boolean realNameValid = false;
    private boolean cardIdValid = false;

    /**
     * Identification state taken from the arguments in initData; refreshStatusView treats 0 and 3
     * as not identified and 1 and 2 as identified, and any other value leaves both layouts as
     * inflated.
     */
    private int realStatus = 0;
    private String realName;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        etRealName = (EditText) rootView.findViewById(R.id.edit_real_name);
        etCardId = (EditText) rootView.findViewById(R.id.edit_card_id);
        btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnUploadCard1 = (Button) rootView.findViewById(R.id.btn_upload_card_1);
        btnUploadCard2 = (Button) rootView.findViewById(R.id.btn_upload_card_2);
        // 弹出菜单
        popupCard1 = new PopupMenu(activity, rootView.findViewById(R.id.btn_upload_card_1));
        popupCard2 = new PopupMenu(activity, rootView.findViewById(R.id.btn_upload_card_2));
        // 两个上传按钮的进度
        tvCard1Progress = (TextView) rootView.findViewById(R.id.value_upload_progress_1);
        tvCard2Progress = (TextView) rootView.findViewById(R.id.value_upload_progress_2);
        // 类型下拉框
        spinnerCardType = (Spinner) rootView.findViewById(R.id.spinner_card_type);
        // 图标
        ivRealNameCheck = (ImageView) rootView.findViewById(R.id.iv_real_name);
        ivCard1Thumb = (ImageView) rootView.findViewById(R.id.iv_upload_thumb_1);
        ivCard2Thumb = (ImageView) rootView.findViewById(R.id.iv_upload_thumb_2);
        ivCardIdCheck = (ImageView) rootView.findViewById(R.id.iv_card_id);

        identifyShowLayout = (LinearLayout) rootView.findViewById(R.id.identify_show);
        unIdentifyShowLayout = (LinearLayout) rootView.findViewById(R.id.un_identify_show);
        tvIdentifyTips = (TextView) rootView.findViewById(R.id.tv_identify_tips);
        tvIdentifyAlert = (TextView) rootView.findViewById(R.id.identify_alert);

    }

    /**
     * Opens a chooser for any image type; the request code is the card slot, so onActivityResult
     * can route the picked image to the right thumbnail. routeEnabled is cleared before leaving
     * for the external app and set back to true only in onDestroy.
     */
    private void startImagePicker(int requestId) {
        routeEnabled = false;
        try {
            Intent i = new Intent();
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            Intent chooserIntent = Intent.createChooser(i, getString(R.string.label_select_picture));
            startActivityForResult(chooserIntent, requestId);
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Both popups share this handler; which card the image is for comes from currentCardSlot, set
     * in onClick before the popup opened. It returns false for every item.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.camera: {
                launchCamera(currentCardSlot);
                break;
            }
            case R.id.lib: {
                startImagePicker(currentCardSlot);
                break;
            }
        }
        return result;
    }

    // 1 or 2: the card slot the popup menu picks an image for; also used as request code
    private int currentCardSlot;
    private PopupMenu popupCard1;
    private PopupMenu popupCard2;

    private Spinner spinnerCardType;

    private ImageView ivCard1Thumb;
    private ImageView ivCard2Thumb;
    private Button btnUploadCard1;
    private Button btnUploadCard2;

    private TextView tvCard1Progress;
    private TextView tvCard2Progress;

    /**
     * Last upload percentage reported per card through ProgressEvent; submission is refused unless
     * both equal exactly 100.
     */
    private int card1Progress = 0;
    private int card2Progress = 0;
    private LinearLayout identifyShowLayout;
    private LinearLayout unIdentifyShowLayout;
    private TextView tvIdentifyTips;
    private TextView tvIdentifyAlert;

    /**
     * Shows the check icon only while isRealNameValid accepts the text, which also updates
     * realNameValid as a side effect.
     */
    private void updateNameIcon(String name) {
        if (isRealNameValid(name)) {
            ivRealNameCheck.setVisibility(View.VISIBLE);
        } else {
            ivRealNameCheck.setVisibility(View.GONE);
        }
    }

    private void updateCardIdIcon(String cardId) {
        if (isCardIdValid(cardId)) {
            ivCardIdCheck.setVisibility(View.VISIBLE);
        } else {
            ivCardIdCheck.setVisibility(View.GONE);
        }

    }

    private void launchCamera(int requestCode) {
        routeEnabled = false;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cameraImageUri = ImageFileUtils.createImageUri(1);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, requestCode);
    }

    private Uri cameraImageUri;

    /**
     * The compressed file's path arrives in the listener; that file is decoded for the thumbnail
     * and then handed to AccountApi.uploadFile with the card index. Any index other than 1 or 2
     * does nothing.
     */
    public void compressAndShowImage(String path, final int cardIndex) {
        BitmapCompressTask task = new BitmapCompressTask(activity, 1200, 1200, 100);
        task.execute(path);
        task.setListener(new StringCallback() {
            @Override
            public void onResult(String path) {
                Bitmap bm = BitmapFactory.decodeFile(path);
                // If the compressed file cannot be decoded, neither a thumbnail nor an upload
                // happens for that card.
                if (bm != null) {
                    switch (cardIndex) {
                        case 1:
                            ivCard1Thumb.setImageBitmap(bm);
                            //上传化
                            AccountApi accountApi = new AccountApi();
                            accountApi.uploadFile(activity, path,1);

                            break;
                        case 2:
                            ivCard2Thumb.setImageBitmap(bm);
                            AccountApi accountApi2 = new AccountApi();
                            accountApi2.uploadFile(activity,path,2);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Any loading dialog still showing is dismissed first, then one of the two layouts is made
     * visible according to realStatus.
     */
    private void refreshStatusView() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }

        switch (realStatus) {
            case 0:
                identifyShowLayout.setVisibility(View.GONE);
                unIdentifyShowLayout.setVisibility(View.VISIBLE);
                tvIdentifyAlert.setText(R.string.tip_identify_real_name_status_false);
                break;
            case 1:
                identifyShowLayout.setVisibility(View.VISIBLE);
                unIdentifyShowLayout.setVisibility(View.GONE);
                // realName comes from the arguments and defaults to an empty string when the
                // argument is absent.
                tvIdentifyTips.setText(String.format(getString(R.string.text_identify_real_name_status_true), realName));
                break;
            case 2:
                identifyShowLayout.setVisibility(View.VISIBLE);
                unIdentifyShowLayout.setVisibility(View.GONE);
                tvIdentifyTips.setText(R.string.text_identify_real_name_status_2);
                break;
            case 3:
                identifyShowLayout.setVisibility(View.GONE);
                unIdentifyShowLayout.setVisibility(View.VISIBLE);
                tvIdentifyAlert.setText(R.string.text_identify_real_name_status_3);
                break;

        }
    }

    /**
     * Accepts 2 to 20 characters of any kind: "A" fails, "Li" passes, a 21-character name fails.
     * The result is also stored in realNameValid.
     */
    public boolean isRealNameValid(String name) {
        realNameValid = name.length() >= 2 && name.length() <= 20;
        return realNameValid;
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_identify_real_name_manual);
        // Missing arguments default to status 0, which shows the not-identified layout.
        realStatus = getArguments().getInt("realStatus", 0);
        realName = getArguments().getString("realName", "");
        KeyValueAdapter adapter = new KeyValueAdapter(activity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Keys and values pair up by index; submitRealName reads the same key array at the
        // spinner's selected position, so both arrays must stay in the same order.
        adapter.addPairs(getResources().getStringArray(R.array.realname_card_type_key),
                getResources().getStringArray(R.array.realname_card_type_value));
        spinnerCardType.setAdapter(adapter);
    }

    /**
     * Checks only the length, 5 to 19 characters, not the characters themselves: an 18-character
     * ID passes and a 4-character one fails. The result is also stored in cardIdValid.
     */
    public boolean isCardIdValid(String cardId) {
        cardIdValid = cardId.length() >= 5 && cardId.length() <= 19;
        return cardIdValid;
    }

    @Override
    protected void initListeners() {
        enableEventBus();
        titleBar.bindBackButton(activity);
        etRealName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The watcher sees the raw text, while validateInputs checks the trimmed text, so
                // leading or trailing spaces can show the icon here yet fail on submit.
                updateNameIcon(s.toString());
            }

        });
        etCardId.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateCardIdIcon(s.toString());
            }

        });
        btnSubmit.setOnClickListener(this);
        btnUploadCard1.setOnClickListener(this);
        btnUploadCard2.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Runs after initData has read realStatus and after initView has created the popups, both
        // of which these two calls need.
        refreshStatusView();
        setupPopupMenus();
    }

    public String getRealName() {
        return etRealName.getText().toString().trim();
    }

    public String getCardId() {
        return etCardId.getText().toString().trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK and no result intent or no uri in it, the camera wrote its photo to the
        // EXTRA_OUTPUT uri, so cameraImageUri is used. Cancelled or failed results leave uri null,
        // and nothing happens.
        Uri uri = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                uri = cameraImageUri;
            } else {
                uri = data.getData();
            }
        }
        if (uri != null) {
            try {
                // Prefers the file path that FileUtils resolves from the uri and falls back to the
                // uri's own path component; if both are null, only an error is logged.
                String uriPath = uri.getPath();
                String filePathFromUri = FileUtils.getImagePath(activity, uri);
                String path = filePathFromUri != null ? filePathFromUri
                        : (uriPath != null ? uriPath : null);
                if (path == null) {
                    Log.e("Bitmap", "Unknown path");
                }
                if (path != null) {
                    // The request code is the card slot set when the camera or picker was started.
                    compressAndShowImage(path, requestCode);
                }
            } catch (Exception e) {
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit: {
                if (validateInputs()) {
                    submitRealName();
                }
                break;
            }
            case R.id.btn_upload_card_1: {
                // The button shows the choose label until onEventMainThread sees this slot reach
                // 100.
                btnUploadCard1.setText(R.string.label_choose);
                currentCardSlot = 1;
                popupCard1.show();
                break;
            }
            case R.id.btn_upload_card_2: {
                btnUploadCard2.setText(R.string.label_choose);
                currentCardSlot = 2;
                popupCard2.show();
                break;
            }
        }
    }

    /**
     * Recomputes both validity flags from the trimmed inputs, then toasts only the first failing
     * check, in the order name, card ID, card 1, card 2.
     */
    private boolean validateInputs() {
        boolean valid = false;
        updateNameIcon(getRealName());
        updateCardIdIcon(getCardId());
        // For example, a valid name and ID with card 1 at 100 and card 2 at 60 produce only the
        // card 2 upload toast.
        if (!realNameValid || !cardIdValid || card1Progress != 100 || card2Progress != 100) {
            if (!realNameValid) {
                ToastUtils.showToast(activity, R.string.toast_identify_real_name_invalid);
            } else if (!cardIdValid) {
                ToastUtils.showToast(activity, R.string.toast_identify_card_id_invalid);
            } else if (!(card1Progress == 100)) {
                ToastUtils.showToast(activity,R.string.toast_identify_card_upload_1_invalid);
            } else if (!(card2Progress == 100)) {
                ToastUtils.showToast(activity,R.string.toast_identify_card_upload_2_invalid);
            }
        } else {
            valid = true;

        }
        return valid;
    }

    private void submitRealName() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.network_error);
        } else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
            // Sends the card-type key, not the displayed value, found at the spinner's selected
            // position in the key array.
            HttpRequest.create().setMethod("POST").addParam("realname",getRealName()).addParam("card_type", getResources().getStringArray(R.array.realname_card_type_key)[spinnerCardType.getSelectedItemPosition()]).addParam("card_id",
                    getCardId()).setUrl("/account/identifyrealname").execute(JSONObject.class, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse result) {
                    CommonUtils.dismissDialog(loadingDialog);
                    // A missing or false "success" flag only closes the dialog; the form stays
                    // open and no message is shown.
                    boolean success = JsonUtils.getBoolean((JSONObject) result.getData(), "success", false);
                    if (success) {
                        ToastUtils.showToast(activity, R.string.toast_identify_real_name_manual_success);
                        // On success, the invest settings screen is opened and this activity is
                        // finished.
                        SharedFragmentActivity.startFragment(activity, InvestSettingFragment.class, null);
                        activity.finish();
                    }

                }
            });
        }
    }

    /**
     * Both popups get the same menu resource, so their items differ only by which slot
     * currentCardSlot holds when an item is clicked.
     */
    private void setupPopupMenus() {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.popup, popupCard1.getMenu());
        inflater.inflate(R.menu.popup, popupCard2.getMenu());

        popupCard1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });

        popupCard2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_identify_realname_manual);
    }

    @Override
    public void onDestroy() {
        // Restores the flag cleared before launching the camera or picker.
        routeEnabled = true;
        super.onDestroy();
    }

    /**
     * Event type 1 or 2 selects the card slot; other types are ignored.
     */
    public void onEventMainThread(ProgressEvent event) {
        switch (event.getType()) {
            case 1:
                card1Progress = event.getProgress();
                // Below 100 the percentage is shown; at 100 or more the text is cleared and the
                // button is marked as uploaded.
                if (card1Progress < 100) {
                    tvCard1Progress.setText(Integer.toString(card1Progress) + "%");
                } else {
                    tvCard1Progress.setText("");
                    btnUploadCard1.setText(R.string.label_has_uploaded);
                }
                break;
            case 2:
                card2Progress = event.getProgress();
                if (card2Progress < 100) {
                    tvCard2Progress.setText(Integer.toString(card2Progress) + "%");
                } else {
                    tvCard2Progress.setText("");
                    btnUploadCard2.setText(R.string.label_has_uploaded);
                }
                break;
        }
    }
}
