package com.privaria.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Loads images from URLs or files into views off the main thread, with memory and disk caching:
 * ImageLoader.with(context).load(url).resize(w, h).centerCrop().placeholder(id).into(view).
 * A null path shows the placeholder.
 */
public class ImageLoader {
    private final Picasso picasso;

    private ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Picasso.with(context));
    }

    public RequestCreator load(String path) {
        return new RequestCreator(picasso.load(path));
    }

    public RequestCreator load(File file) {
        return new RequestCreator(picasso.load(file));
    }

    public static class RequestCreator {
        private final com.squareup.picasso.RequestCreator request;

        private RequestCreator(com.squareup.picasso.RequestCreator request) {
            this.request = request;
        }

        public RequestCreator resize(int width, int height) {
            request.resize(width, height);
            return this;
        }

        public RequestCreator centerCrop() {
            request.centerCrop();
            return this;
        }

        public RequestCreator placeholder(int resId) {
            request.placeholder(resId);
            return this;
        }

        public RequestCreator error(int resId) {
            request.error(resId);
            return this;
        }

        public void into(ImageView view) {
            request.into(view);
        }
    }
}
