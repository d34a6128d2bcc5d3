package com.cyrifen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the photo named by the CountdownPhoto extra: a content URI, a file path or a web URL.
 */
public class PhotoViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        Glide.with(this).load(getIntent().getStringExtra(CountdownConstants.KEY_COUNTDOWN_PHOTO_PATH))
                .into((ImageView) findViewById(R.id.photo));
    }
}
