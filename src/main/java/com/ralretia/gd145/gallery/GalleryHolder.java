package com.ralretia.gd145.gallery;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretia.gd145.R;
import com.ralretia.gd145.common.BaseHolder;

import java.io.File;

/**
 * One gallery row: the picture for a photo, the plain placeholder (the image's background) for
 * a video, and the file name.
 */
public class GalleryHolder extends BaseHolder<File> {
    private ImageView itemIv;
    private TextView nameTv;

    @Override
    public View initView() {
        // Needs GalleryActivity.inflater, set in that activity's onCreate.
        View view = GalleryActivity.inflater.inflate(R.layout.item_gallery, null);
        itemIv = (ImageView) view.findViewById(R.id.iv_gallery_item);
        nameTv = (TextView) view.findViewById(R.id.tv_gallery_name);
        return view;
    }

    @Override
    public void refreshView(File data) {
        nameTv.setText(data.getName());
        if (GalleryActivity.isPhoto(data)) {
            itemIv.setImageBitmap(BitmapFactory.decodeFile(data.getAbsolutePath()));
        } else {
            itemIv.setImageDrawable(null);
        }
    }
}
