package com.dalsaria.flames.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.base.view.FlaRelativeLayout;
import com.dalsaria.flames.ui.base.view.FlaTextView;
import com.dalsaria.flames.ui.util.ImageLoader;
import com.dalsaria.flames.ui.util.ViewUtil;

public class MessageItemView extends FlaRelativeLayout implements View.OnClickListener {
    private FlaImageView iconIv;
    private FlaTextView nameTv;
    private OnItemClickListener listener;


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MessageItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {

        setGonHeight(70);
        setFocusable(false);
        setOnClickListener(this);
        LayoutInflater.from(getContext()).inflate(R.layout.fla_view_main_message_item, this);

        iconIv = findViewById(R.id.fla_view_main_message_item_icon_iv);
        nameTv = findViewById(R.id.fla_view_main_message_item_name_tv);
    }

    public void setIconUrl(String iconUrl) {
        if (TextUtil.isEmpty(iconUrl)) {
            ViewUtil.hide(iconIv);
        } else {
            ViewUtil.show(iconIv);
            ImageLoader.getInstance().load(getContext(), iconUrl, iconIv, R.drawable.fla_logo_default);
        }
    }

    public void setNameTxt(String content) {
        nameTv.setText(content);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v);
    }
}
