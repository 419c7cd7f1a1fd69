/*
 * Bottom-anchored dialog built from comm_dialog, with a title, a message and two buttons: cancel,
 * and one labelled from R.string.set_permission. Taps are forwarded to the ClickListener set
 * through setPerClickListener. The dialog does not dismiss itself on a tap, so the listener must
 * do that.
 */
package com.lorrovia.translate.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrovia.dictionary.translate.R;

import unnamed.ScreenUtil;

public class PermissionDialog extends Dialog {

    private final Context context;

    private TextView btnCancel;

    private TextView btnOk;

    private TextView tvTitle;

    private TextView tvContent;

    private ClickListener perClickListener;

    private PositiveCallback positive;

    private NegativeCallback negative;

    public PermissionDialog(Context context, String contentStr) {
        super(context, R.style.PermissionDialog);
        this.context = context;
        init(contentStr);
    }

    private void init(String contentStr) {
        View view = LayoutInflater.from(context).inflate(R.layout.comm_dialog, null);
        // This has to come before setContentView, because Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(view);

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnOk = view.findViewById(R.id.btn_ok);
        tvTitle = view.findViewById(R.id.tv_title);
        tvContent = view.findViewById(R.id.tv_content);
        Window dialogWindow = this.getWindow();
        btnCancel.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.VISIBLE);
        btnCancel.setText(R.string.cancel);
        btnOk.setText(R.string.set_permission);
        tvTitle.setText(R.string.notify_guide);
        tvContent.setText(contentStr);
        // Full width and content height. With BOTTOM gravity, lp.y raises the dialog from the
        // bottom edge by the pixels that ScreenUtil.getBottomOffset returns.
        if (dialogWindow != null) {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.y = ScreenUtil.getBottomOffset(context);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setAttributes(lp);
        }

        // The listener field is read at tap time, so a listener set after construction still takes
        // effect; with none set, a tap does nothing.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (perClickListener != null) {
                    perClickListener.onConfirm();
                }
                if (positive != null) {
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (perClickListener != null) {
                    perClickListener.onCancel();
                }
                if (negative != null) {
                }
            }
        });

    }


    public void setPositive(PositiveCallback positive) {
    }


    public void setNegative(NegativeCallback negative) {
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; GONE also removes the button's space.
     */
    public void setCancelButtonVisibility(int visibility) {
        this.btnCancel.setVisibility(visibility);
    }

    /**
     * Overloads Dialog's setTitle rather than overriding it, since the window has no title bar. It
     * writes into tvTitle only when the argument's static type is String.
     */
    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }

    public void setPerClickListener(ClickListener perClickListener) {
        this.perClickListener = perClickListener;
    }


    public void setPositiveText(String s) {
        btnOk.setText(s);
    }

    public interface PositiveCallback {
    }

    public interface NegativeCallback {
    }

    /**
     * Receives the button taps; onConfirm is for the OK button and onCancel for the cancel button.
     */
    public interface ClickListener {
        void onConfirm();

        void onCancel();
    }
}
