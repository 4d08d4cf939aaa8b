/*
 * Base for stream-service HTTP APIs. Subclasses build OkHttp requests, send them through
 * requestPOST or requestGET, and implement getChannelViewers. Every request goes through one
 * OkHttpClient held in a static field. Each public method is synchronized, so one handler instance
 * runs one call at a time. Network I/O failures are turned into ApiException with the
 * ERROR_NETWORK_CONNECTION type.
 */
package ru.zalsano.ttchats.chats.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.core.exceptions.EApiExceptionType;

public abstract class StreamServiceAPIHandler {
    /**
     * Static and shared by all subclasses. Each new handler instance builds a fresh client and
     * replaces the one the others use.
     */
    protected static OkHttpClient httpClient;
    private final static Logger logger = LoggerFactory.getLogger(StreamServiceAPIHandler.class);

    public StreamServiceAPIHandler() {
        // A read timeout of 0 means OkHttp waits indefinitely for response data.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    public synchronized Response requestPOST(Request request) throws ApiException {
        logger.debug("requestPOST: " + request.url().toString());
        try {
            // The Response is returned open and unchecked, so a non-2xx status is not treated as
            // an error here. The caller must close the response to free its connection.
            return httpClient.newCall(request).execute();
        } catch (IOException e) {
            logger.error("Error StreamServiceAPIHandler: POST request", e);
            throw new ApiException("IO Exception: " + e.getMessage(), EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }
    }

    @Nullable
    public synchronized Response requestGET(Request request) throws ApiException {
        logger.debug("requestGET: " + request.url().toString());
        try {
            return httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Error StreamServiceAPIHandler: GET request", e);
            throw new ApiException("IO Exception: " + e.getMessage(), EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }
    }

    public synchronized Bitmap loadImage(String url) throws ApiException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new ApiException("IO Exception: " + e.getMessage(),
                    EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }
        // A non-2xx status throws the same network-connection error as an I/O failure.
        // BitmapFactory.decodeStream returns null when the bytes are not an image. Either way the
        // response is closed, which frees its connection.
        if (response != null &&
                response.isSuccessful()) {
            try (ResponseBody body = response.body()) {
                return BitmapFactory.decodeStream(body.byteStream());
            }
        } else {
            response.close();
            throw new ApiException("Error with network connection: ", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }
    }

    public abstract BigInteger getChannelViewers(String channelName) throws ApiException;
}
