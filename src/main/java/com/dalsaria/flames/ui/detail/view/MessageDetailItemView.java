/*
 * A panel that shows one message's icon, title and text, together with either a download progress
 * button or a detail button. updateVisibility chooses which of the two is shown from the message
 * type and the app status, and updateProgress feeds the download state into the progress bar.
 * Button clicks go to an OnItemActionListener. The panel starts hidden over a semi-transparent
 * black background.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadState;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.base.view.FlaRelativeLayout;
import com.dalsaria.flames.ui.base.view.FlaTextView;
import com.dalsaria.flames.ui.util.ImageLoader;
import com.dalsaria.flames.ui.util.ViewUtil;

public class MessageDetailItemView extends FlaRelativeLayout implements View.OnClickListener, View.OnFocusChangeListener {

    private FlaImageView iconView;
    private FlaTextView titleView;
    private FlaTextView contentView;
    private FlaRelativeLayout downloadLayout;
    private FlaPureColorRoundRectProgressBar downloadButton;
    private FlaTextView detailButton;

    private OnItemActionListener listener;

    public MessageDetailItemView(Context context) {
        super(context);
        initView();
    }

    public MessageDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // An alpha of 0x7d is 125 of 255, about 49% black.
        setBackgroundColor(0x7d000000);
        // Stays hidden until updateVisibility shows it.
        ViewUtil.hide(this);
        LayoutInflater.from(getContext()).inflate(R.layout.fla_item_message_detail, this);
        iconView = findViewById(R.id.fla_item_message_detail_img_view);
        titleView = findViewById(R.id.fla_item_message_detail_content_Title);
        contentView = findViewById(R.id.fla_item_message_detail_content);
        downloadLayout = findViewById(R.id.fla_item_message_detail_download_rl);
        downloadButton = findViewById(R.id.fla_item_message_detail_download_button);
        detailButton = findViewById(R.id.fla_item_message_detail_launch_detail_button);

        // The back color is the front green at alpha 0x7F. The blue initColor fills the bar at
        // zero and at full progress, so green appears only during a download.
        downloadButton.setBackColor(0x7F43D887);
        downloadButton.setInitColor(0xFF368FF1);
        downloadButton.setFrontColor(0xFF43D887);
        downloadButton.setTextColor(0xFFFFFFFF);
        // Scaled by the progress bar through ScreenUtil.scaleFloat.
        downloadButton.setTextSize(34);


        downloadButton.setFocusable(true);
        downloadButton.setFocusable(true);
        detailButton.setFocusable(true);

        downloadButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);

        downloadButton.setOnFocusChangeListener(this);
        detailButton.setOnFocusChangeListener(this);
    }

    public void setIcon(String url) {
        // The default logo drawable is passed to the loader along with the URL.
        ImageLoader.getInstance().load(getContext(), url, iconView, R.drawable.fla_logo_default);
    }

    public void setContentTitle(String title) {
        titleView.setText(title);
    }

    public void setContentTxt(String content) {
        contentView.setText(content);
    }

    /**
     * Types "1" and "7" always show the download button. Type "4" shows the detail button when the
     * app is installed or has an update, and the download button otherwise. Any other type hides
     * the whole item.
     */
    public void updateVisibility(String type, final AppDownloadComb appDownload) {
        if (TextUtil.isEquals(type, "1") || TextUtil.isEquals(type, "7")) {
            ViewUtil.show(MessageDetailItemView.this);
            // The item is shown at once, while switching its children and requesting focus happen
            // 50 ms later.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.show(downloadLayout);
                    ViewUtil.hide(detailButton);
                    downloadButton.requestFocus();
                }
            }, 50);
        } else if (TextUtil.isEquals(type, "4")) {
            ViewUtil.show(MessageDetailItemView.this);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For type "4", appDownload must be non-null, or this throws inside the posted
                    // runnable.
                    if (appDownload.appStatus == AppDownloadComb.AppStatus.installed ||
                            appDownload.appStatus == AppDownloadComb.AppStatus.update) {
                        ViewUtil.show(detailButton);
                        ViewUtil.hide(downloadLayout);
                        detailButton.requestFocus();
                    } else {
                        ViewUtil.hide(detailButton);
                        ViewUtil.show(downloadLayout);
                        downloadButton.requestFocus();
                    }
                }
            }, 50);
        } else {
            ViewUtil.hide(this);
        }
    }

    /**
     * Ignores types other than "1", "7" and "4". For those three, appDownload must be non-null.
     */
    public void updateProgress(String type, AppDownloadComb appDownload) {
        if (TextUtil.isEquals(type, "1") || TextUtil.isEquals(type, "7") || TextUtil.isEquals(type, "4")) {
            downloadButton.setText(appDownload.getStatusText());

            int downloadProgress = appDownload.getProgressPercent();
            // Both 0 and 100 map to progress 0, which draws the blue initColor fill. Example: 37
            // draws 37 of 100 in green, while 100 shows blue unless the status check below
            // applies.
            if (downloadProgress == 0 || downloadProgress == 100) {
                downloadButton.setProgress(0, 100);
            } else {
                downloadButton.setProgress(downloadProgress, 100);
            }

            AppDownloadState statusType = appDownload.getStatusType();
            if (statusType == AppDownloadState.DOWNLOAD_COMPLETED
                    || statusType == AppDownloadState.INSTALLED_RUN
                    || statusType == AppDownloadState.UNINSTALLING
                    || statusType == AppDownloadState.INSTALL_WAITING
                    || statusType == AppDownloadState.INSTALLING
                ) {
                // Completed, installing, installed-run and uninstalling states show a full bar,
                // which is filled with initColor. This overrides the value set above, and only the
                // last value is drawn.
                downloadButton.setProgress(100, 100);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if (listener != null) {
            if (v == downloadButton) {
                listener.onDownloadClick();
            } else if (v == detailButton) {
                listener.onDetailClick();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == downloadButton) {
            setFocusHighlight(downloadButton, hasFocus);
        } else if (v == detailButton) {
            setFocusHighlight(detailButton, hasFocus);
        }
    }

    private void setFocusHighlight(View v, boolean hasFocus) {
    }

    /**
     * Receives taps on the download button and the detail button.
     */
    public interface OnItemActionListener {
        void onDownloadClick();

        void onDetailClick();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }
}
