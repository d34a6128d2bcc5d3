/*
 * Lets the user search Pixabay for images and pick one, with the search text prefilled from the
 * 'title' extra when present. Each search action cancels the previous request and runs the new one
 * on the IO scheduler, delivering results on the main thread. There onNext stores the hits in
 * webImages, and onCompleted installs a fresh grid adapter that reads that list. Tapping a cell
 * returns the chosen WebImage to the caller in the 'image' extra and finishes the activity.
 */
package com.cyrifen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrifen.services.ServicesHandler;
import com.cyrifen.services.response.PixabaySearchResult;
import com.cyrifen.services.response.WebImage;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageSearchMainActivity extends AppCompatActivity implements FloatingSearchView.OnSearchListener {
    private FloatingSearchView mSearchView;
    private RecyclerView recyclerView;
    private Subscription subscription;
    /**
     * Set only by onNext and read by the adapter and the click listener; it stays null until a
     * search delivers a result.
     */
    private List<WebImage> webImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_search_main);

        mSearchView = (FloatingSearchView) findViewById(R.id.floating_search_view);

        mSearchView.setActivated(true);

        mSearchView.setOnSearchListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.images_recycler_view);
        // Three columns, scrolling vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            mSearchView.setSearchText(title);
        }
        mSearchView.setSearchFocused(true);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All cells share this listener, so the tapped view is mapped back to its adapter
            // position, which indexes webImages.
            int itemPosition = recyclerView.getChildLayoutPosition(v);
            Intent data = new Intent();
            data.putExtra("image", webImages.get(itemPosition));
            setResult(111, data);
            finish();
        }
    };

    @Override
    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

    }

    @Override
    public void onSearchAction(String currentQuery) {
        // Each search unsubscribes the previous one, so its results cannot overwrite newer ones;
        // the latest one is unsubscribed in onDestroy. Page 1 is always requested.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // subscribeOn moves the request onto the IO scheduler, and observeOn brings every callback
        // back to the main thread, where the views may be touched.
        subscription = ServicesHandler.getPixabayService().searchPixaImages(currentQuery, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PixabaySearchResult>() {
                    @Override
                    public void onCompleted() {
                        mSearchView.hideProgress();
                        // A new adapter is set for each completed search; since it reads webImages
                        // directly, it shows the hits that onNext just stored.
                        recyclerView.setAdapter(new WebImageRecyclerViewAdapter());
                        recyclerView.getAdapter().notifyDataSetChanged();

                        if (webImages.size() == 0) {
                            Toast.makeText(ImageSearchMainActivity.this, "No image found, perhaps try other terms?", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Progress is hidden on the error path as well as on completion, since
                        // showProgress ran for every request.
                        mSearchView.hideProgress();
                        Toast.makeText(ImageSearchMainActivity.this, R.string.search_image_error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PixabaySearchResult pixabaySearchResult) {
                        // Replaces the list instead of appending, so the grid shows only this
                        // search's hits.
                        webImages = pixabaySearchResult.getHits();
                    }
                });
        // Shown after subscribing; onCompleted or onError hides it again.
        mSearchView.showProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Caches the item's image view so binding does not look it up again.
     */
    class WebImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public WebImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.web_image_view);
        }
    }

    class WebImageRecyclerViewAdapter extends RecyclerView.Adapter<WebImageViewHolder> {

        @Override
        public WebImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's root layout params are not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.web_image_view_holder, null);
            // Every cell gets the shared listener, which works out the position itself at click
            // time.
            view.setOnClickListener(clickListener);
            return new WebImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WebImageViewHolder holder, int position) {
            // Glide loads the preview URL into the cell and keeps both source and resized versions
            // on disk. A placeholder shows until the image arrives, and the image fades in when it
            // does.
            Glide.with(ImageSearchMainActivity.this)
                    .load(webImages.get(position).getPreviewURL())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .animate(R.anim.abc_fade_in)
                    .placeholder(R.drawable.photo_placeholder)
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            // The count follows whatever list onNext last stored.
            return webImages.size();
        }
    }
}
