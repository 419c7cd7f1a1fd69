/*
 * Holds the camera screen's views, each found once by id in a freshly inflated layout whose root
 * is a ConstraintLayout. Every view is reachable under two field names: the layout-based names,
 * and a second set of aliases copied from them, so both names refer to the same object. inflate
 * builds the layout without a parent, and the caller attaches getRoot() itself.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.internal.CheckableImageButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout/float_camera.xml (FloatCameraActivity, and the camera screen of
 * CameraScreenHelper under its own names).
 */
public final class FloatCameraBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageView ivPicture;
    public final CheckedTextView sourceSelectDot;
    public final CheckedTextView targetSelectDot;
    public final ImageView icTakePicture;
    public final View btnConfirm;
    public final FrameLayout overlay;
    public final ProgressBar progressBar;
    public final PreviewView cameraPreview;
    public final ImageView icGallery;
    public final ImageView ivFinish;
    public final CheckableImageButton torchSelector;
    public final TextView tvSourceLanguage;
    public final TextView tvTargetLanguage;
    // The same views under the names CameraScreenHelper uses
    public final ImageView takePictureButton;
    public final View selectTextButton;
    public final ImageView ivPreview;
    public final CheckableImageButton torchButton;
    public final ProgressBar progress;
    public final ImageView galleryButton;
    public final ImageView closeButton;

    /**
     * Private, so instances come only from inflate, which supplies the inflated root.
     */
    private FloatCameraBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id not found under rootView; that field then stays null
        // instead of failing here.
        ivPicture = rootView.findViewById(R.id.iv_picture);
        sourceSelectDot = rootView.findViewById(R.id.source_select_dot);
        targetSelectDot = rootView.findViewById(R.id.target_select_dot);
        icTakePicture = rootView.findViewById(R.id.ic_take_picture);
        btnConfirm = rootView.findViewById(R.id.btn_confirm);
        overlay = rootView.findViewById(R.id.overlay);
        progressBar = rootView.findViewById(R.id.progress_bar);
        cameraPreview = rootView.findViewById(R.id.camera_preview);
        icGallery = rootView.findViewById(R.id.ic_gallery);
        ivFinish = rootView.findViewById(R.id.iv_finish);
        torchSelector = rootView.findViewById(R.id.torch_selector);
        tvSourceLanguage = rootView.findViewById(R.id.tv_source_language);
        tvTargetLanguage = rootView.findViewById(R.id.tv_target_language);
        // The aliases are assigned after the lookups above, so each copies a view already found;
        // moving them earlier would copy nulls.
        takePictureButton = icTakePicture;
        selectTextButton = btnConfirm;
        ivPreview = ivPicture;
        torchButton = torchSelector;
        progress = progressBar;
        galleryButton = icGallery;
        closeButton = ivFinish;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The cast needs float_camera's root element to be a ConstraintLayout; any other root type
     * throws ClassCastException.
     */
    public static FloatCameraBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's XML layout_width and layout_height are not turned into
        // LayoutParams; the container that later adds the root supplies them.
        return new FloatCameraBinding((ConstraintLayout) inflater.inflate(R.layout.float_camera, null, false));
    }
}
