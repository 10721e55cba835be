/*
 * Gallery screen. onCreate registers with TachApplication, publishes a LayoutInflater for
 * GalleryHolder and wires the back button and row taps. initData then scans the media folder under
 * external storage and keeps names ending in .jpg or .mp4. It sorts them by last-modified time
 * descending and binds them through GalleryAdapter. The adapter and the tap handler share
 * mediaFiles, so row n is file n. A tap sends ACTION_VIEW with a file URI and a MIME type chosen
 * by the suffix.
 */
package com.ralretia.gd145.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralretia.TachApplication;
import com.ralretia.gd145.R;
import com.ralretia.gd145.common.BaseHolder;
import com.ralretia.gd145.common.MyAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the snapshots (.jpg) and recordings (.mp4) in the media folder, newest first. A tap
 * hands the file to a viewer.
 */
public class GalleryActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Set in onCreate; GalleryHolder inflates rows through it.
     */
    public static LayoutInflater inflater;

    private LinearLayout backLayout;
    private ListView galleryListView;
    private List<File> mediaFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        TachApplication.getInstance().addActivity(this);
        // Set before initData, because rows that GalleryAdapter builds inflate through this static
        // field.
        inflater = LayoutInflater.from(this);
        initView();
        initData();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        galleryListView = (ListView) findViewById(R.id.gallery_list);
        galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mediaFiles.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A name ending in .jpg gets image/jpeg. Every other listed file passed the .mp4
                // test, so clip.mp4 gets video/mp4.
                intent.setDataAndType(Uri.fromFile(file), isPhoto(file) ? "image/jpeg" : "video/mp4");
                startActivity(intent);
            }
        });
    }

    /**
     * Reads storage root / DevMountInfo.getDirFile(); a missing or unreadable folder gives an
     * empty list.
     */
    private void initData() {
        mediaFiles = new ArrayList<File>();
        File dir = new File(Environment.getExternalStorageDirectory(),
                DevMountInfo.getInstance(this).getDirFile());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The suffix match is case-sensitive, so IMG.JPG is not listed.
                if (isPhoto(file) || file.getName().endsWith(".mp4")) {
                    mediaFiles.add(file);
                }
            }
        }
        Collections.sort(mediaFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives descending order: a file modified at 2000 ms sorts
                // ahead of one at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        galleryListView.setAdapter(new GalleryAdapter(mediaFiles));
    }

    static boolean isPhoto(File file) {
        return file.getName().endsWith(".jpg");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
        }
    }

    /**
     * Each new row gets a fresh GalleryHolder, which MyAdapter then reuses through the row view's
     * tag.
     */
    class GalleryAdapter extends MyAdapter<File> {
        public GalleryAdapter(List<File> data) {
            super(data);
        }

        @Override
        public BaseHolder<File> getHolder(int position) {
            return new GalleryHolder();
        }
    }
}
