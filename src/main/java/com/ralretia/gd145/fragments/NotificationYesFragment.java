/*
 * Dialog fragment with a single message and one button that only dismisses it. The text comes from
 * whichever setContent was called.
 */
package com.ralretia.gd145.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralretia.gd145.R;

/**
 * A notice: one message and one button that closes it. Set the content before show().
 */
public class NotificationYesFragment extends DialogFragment {
    private int contentId;
    private String content;

    public void setContent(int contentId) {
        this.contentId = contentId;
    }

    /**
     * Only the reference is kept. onCreateView reads it when the view is built, so the value set
     * before then is what shows.
     */
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_yes, container, false);
        TextView contentTv = (TextView) view.findViewById(R.id.tv_notification_content);
        // A string given with setContent(String) wins over a resource id.
        contentTv.setText(content != null ? content : getString(contentId));
        Button yesBtn = (Button) view.findViewById(R.id.btn_notification_yes);
        // The button only closes the dialog; no result goes back to the caller.
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
