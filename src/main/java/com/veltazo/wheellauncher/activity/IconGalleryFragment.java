/*
 * Lets the user pick an image, crops it to a square PNG in the app's files directory, and tells
 * the host's listener when the crop succeeds. A button press runs openGallery, whose result under
 * code 1006 feeds startCrop. The crop screen's result under UCrop.REQUEST_CROP is then checked for
 * the output file. Around both external screens the fragment casts its activity to
 * IconGalleryActivity and toggles sendPauseBroadcast, so it only works inside that activity. The
 * type from the intent extras decides whether a refused permission closes the activity.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class IconGalleryFragment extends Fragment {

    private int iconType;

    private Button galleryButton;

    private OnCropSuccessListener cropListener;


    private UCrop configureCrop(UCrop uCrop) {
        // The output is 48 dp square in pixels; at density 3.0 that is 144, so the crop is 1:1 and
        // at most 144 x 144.
        int size = (int) (getActivity().getResources().getDisplayMetrics().density * 48);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        options.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        options.setToolbarTitle(getResources().getString(R.string.ucrop_label_edit_photo));

        uCrop = uCrop.withAspectRatio((float) size, (float) size)
                .withMaxResultSize(size, size)
                .withOptions(options);

        return uCrop;
    }

    private boolean hasCroppedImage() {
        // The same path that startCrop uses as the crop destination.
        File croppedFile = new File(getActivity().getFilesDir(), "SampleCropImage.png");
        return croppedFile.exists();
    }

    private void handleCropError(@NonNull Intent result) {
        // Shows the error that UCrop put in the result intent, or a generic message when the
        // intent holds none.
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Toast.makeText(getActivity(), cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
        onCropCancelled();
    }

    private void broadcastZeroDelayAndPause() {
        Intent intent = new Intent();
        intent.setAction("settings.action.ZERO_DELAY");
        intent.putExtra("package", getActivity().getPackageName());
        getActivity().getApplicationContext().sendBroadcast(intent);

        intent = new Intent();
        intent.setAction("settings.action.PAUSED");
        intent.putExtra("package", getActivity().getPackageName());
        getActivity().getApplicationContext().sendBroadcast(intent);
    }

    private void startCrop(@NonNull Uri uri) {

        Uri destinationUri = Uri.fromFile(new File(getActivity().getFilesDir(), "SampleCropImage.png"));
        UCrop uCrop = UCrop.of(uri, destinationUri);
        uCrop = configureCrop(uCrop);

        // Passing this fragment sends the crop result to its onActivityResult under
        // UCrop.REQUEST_CROP.
        uCrop.start(getActivity(), this);
    }


    private void onCropCancelled() {
    }

    private void openGallery() {
        ((IconGalleryActivity) getActivity()).sendPauseBroadcast = false;

        Intent intent = new Intent();

        intent.setType("image/*");
        // KitKat and later use the document picker, and older releases fall back to GET_CONTENT.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        // CATEGORY_OPENABLE asks only for items whose content can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The 1006 request code is matched in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_from_gallery)), 1006);
    }

    public void setButtonEnabled(boolean enabled){
        // Needs onCreateView to have run, since that is where galleryButton is assigned.
        galleryButton.setEnabled(enabled);
    }

    public void setOnCropSuccessListener(
            OnCropSuccessListener listener) {
        this.cropListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1006:
                ((IconGalleryActivity) getActivity()).sendPauseBroadcast = true;

                if (resultCode == Activity.RESULT_OK) {
                    // With no URI in the result nothing further happens.
                    if (data.getData() != null) {
                            ((IconGalleryActivity) getActivity()).sendPauseBroadcast = false;
                        startCrop(data.getData());
                    }
                } else {
                    onCropCancelled();
                }
                break;

            case UCrop.REQUEST_CROP:
                ((IconGalleryActivity) getActivity()).sendPauseBroadcast = true;
                if (resultCode == Activity.RESULT_OK) {
                    // Listeners are told only when the result is OK and the output file exists.
                    if (hasCroppedImage()) {
                        if(cropListener != null){
                            cropListener.onCropSuccess();
                        }
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    handleCropError(data);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onCropCancelled();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        extras.getLong("id");
        // iconType is read only in onRequestPermissionsResult.
        iconType = extras.getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_icon_gallery, null);
        view.getRootView().setBackgroundColor(0xFF2f2f2f);

        galleryButton = (Button) view.findViewById(R.id.bt_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openGallery();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ((IconGalleryActivity) getActivity()).sendPauseBroadcast = true;
        switch (requestCode) {
            case 31: {
                // An empty grantResults counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    // For types other than 12 and 10, a refusal sends the pause broadcasts itself
                    // and closes the host activity. For those two types the screen stays open.
                    if(iconType != 12 && iconType != 10){
                        broadcastZeroDelayAndPause();
                        getActivity().finish();
                    }
                }
            }
        }
    }

    public interface OnCropSuccessListener {
        void onCropSuccess();
    }
}
