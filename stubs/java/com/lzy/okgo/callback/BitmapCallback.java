// Stand-in for the OkGo HTTP library's image callback (com.lzy.okgo.callback.BitmapCallback),
// written from this app's callers.
package com.lzy.okgo.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Decodes the reply body into a Bitmap. A body that is not an image reaches onError.
 */
public abstract class BitmapCallback extends AbsCallback<Bitmap> {

    @Override
    public Bitmap convertResponse(Call call, Response response) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        if (bitmap == null) {
            throw new IOException("reply is not a decodable image");
        }
        return bitmap;
    }
}
