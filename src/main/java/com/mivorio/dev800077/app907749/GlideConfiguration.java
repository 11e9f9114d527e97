package com.mivorio.dev800077.app907749;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes with 4 bytes per pixel, so a 1000×1000 image takes about 4 MB.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
