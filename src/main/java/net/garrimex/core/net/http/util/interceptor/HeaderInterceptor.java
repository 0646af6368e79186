package net.garrimex.core.net.http.util.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import net.garrimex.common.e;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Headers for every call. appId and sdkversion are always sent. X-EV is skipped while
 * net.garrimex.common.b.o is set. The bearer token and X-AV are sent only when e.b_3 is non-empty.
 */
public final class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();
        if (!net.garrimex.common.b.o) {
            builder.addHeader("X-EV", "1.0");
        }
        if (!TextUtils.isEmpty(e.b_3)) {

            builder.addHeader("authentication", String.format("Bearer %s", e.b_3));
            builder.addHeader("X-AV", "1.0");
        }

        builder.addHeader("sdkversion", "6.0.4").addHeader("appId", net.garrimex.common.b.a);

        Request request = builder.build();
        return chain.proceed(request);
    }
}
