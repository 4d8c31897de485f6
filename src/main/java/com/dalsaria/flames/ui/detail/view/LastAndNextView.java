/*
 * Overlay with two image buttons for stepping to the previous or next item. Clicks go to an
 * OnNavigateListener. scheduleHide starts a 3-second timer that hides the view and cancels any
 * timer still pending, so only the most recent call takes effect.
 */
package com.dalsaria.flames.ui.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.support.rx.base.ProviderSimpleObserver;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.util.ViewUtil;
import com.dalsaria.gonzalez.layout.GonRelativeLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class LastAndNextView extends GonRelativeLayout implements View.OnClickListener {

    private FlaImageView lastView;
    private FlaImageView nextView;

    /**
     * The pending hide timer, stored when the timer subscribes.
     */
    private Disposable disposable;

    private OnNavigateListener listener;

    public LastAndNextView(Context context) {
        super(context);
        initViews();
    }

    public LastAndNextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LastAndNextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.fla_view_last_next, this);
        lastView = findViewById(R.id.fla_view_last_next_show_last_iv);
        nextView = findViewById(R.id.fla_view_last_next_show_next_iv);
        lastView.setOnClickListener(this);
        nextView.setOnClickListener(this);
    }

    public void show() {
        ViewUtil.show(this);
    }

    public void hide() {
        ViewUtil.hide(this);
    }

    public void scheduleHide() {
        // Does nothing while the view is not visible.
        if (getVisibility() == View.VISIBLE) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            Observable
                    .timer(3000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProviderSimpleObserver<Long>() {
                        @Override
                        public void handleSubscribe(Disposable d) {
                            // Kept so that the next scheduleHide call can cancel this timer.
                            disposable = d;
                        }

                        @Override
                        public void handleComplete() {
                            ViewUtil.hide(LastAndNextView.this);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if (listener != null) {
            if (v == lastView) {
                listener.onLastClick(lastView);
            } else if (v == nextView) {
                listener.onNextClick(nextView);
            }
        }
    }

    public void setListener(OnNavigateListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives the image view that was clicked.
     */
    public interface OnNavigateListener {
        void onLastClick(View view);

        void onNextClick(View view);
    }
}
