package ru.zalsano.ttchats.chats.goodgame;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.NoSuchElementException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.StreamServiceAPIHandler;
import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.core.exceptions.EApiExceptionType;

public class GoodgameAPIHandler extends StreamServiceAPIHandler {


    private static final Logger logger = LoggerFactory.getLogger(GoodgameAPIHandler.class);

    private static final String BASE_SERVICE_API_URL = "http://goodgame.ru/api/"; // базовая часть для всех API запросов
    private static final String BASE_CHAT_API_URL = "https://goodgame.ru/ajax/chatlogin";

    // параметр запроса, задающий формат ответа json
    private static final String API_REQUESTS_FMT = "fmt=json";

    // префикс к названию канала здесь "id"
    private static final String PREFIX_CHANNEL_ID = "id=";

    private static final String PREFIX_CHANNEL_STATUS = "getchannelstatus/";


    /**
     * ***********************************************************
     * Инициализируем объект класса
     * ************************************************************
     */
    public GoodgameAPIHandler() {
        super();
    }


    /**
     * ***********************************************************
     * Возвращаем кол-во зрителей трансляции
     * ************************************************************
     */
    @Override
    public BigInteger getChannelViewers(String channelIdent) throws ApiException {
        JSONObject jsonObject = getStreamInfo(channelIdent);
        try {
            // The response is keyed by channel, and only the first key is read. For
            // {"123":{"viewers":5}} this returns 5. An empty answer, or a missing or non-integer
            // "viewers", is reported as ERROR_JSON_PARSE.
            return BigInteger.valueOf(jsonObject.getJSONObject(jsonObject.keys().next()).getInt("viewers"));
        } catch (JSONException | NoSuchElementException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }


    /**
     * ***********************************************************
     * Возвращаем JSON объет с ответом на авторизацию в чате
     * ************************************************************
     */
    @Nullable
    public JSONObject getAuthorizationToken(String userLogin, String userPassword) throws ApiException {
        // задаем тело запроса
        RequestBody formBody = new FormBody.Builder()
                .add("login", userLogin)
                .add("password", userPassword)
                .build();
        // задаем запрос
        Request request = new Request.Builder()
                .url(BASE_CHAT_API_URL) // получаем JSON объект
                .post(formBody)
                .build(); // "building" request

        // отправляем запрос
        Response response = super.requestPOST(request);
        // возвращаем JSON объект
        if (response.code() != 200) {
            response.close();
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        // Any status other than 200 has already been reported as a network error, even when the
        // server did answer. string() consumes the body, so it can be read only once. IO and parse
        // failures are both rethrown as ApiException, so callers handle a single checked type.
        try {
            String responseBodyText = response.body().string();
            return new JSONObject(responseBodyText);

        } catch (IOException e) {
            logger.error("GoodgameAPIHandler: IO Exception", e);
            throw new ApiException("IO Exception " + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.error("JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }

    }

    /**
     * ***********************************************************
     * Возвращаем JSON объет с информацией о стриме
     * ************************************************************
     */
    @Nullable
    public JSONObject getStreamInfo(String channelIdent) throws ApiException {

        // задаем строку запроса, составляем запрос
        String fullUrlGET = BASE_SERVICE_API_URL + PREFIX_CHANNEL_STATUS + "?" + API_REQUESTS_FMT + "&" + PREFIX_CHANNEL_ID + channelIdent;

        // channelIdent is appended as is, so it must already be valid in a query string. For
        // example, "abc" yields getchannelstatus/?fmt=json&id=abc.
        Request request = new Request.Builder()
                .url(fullUrlGET) // получаем JSON объект
                .build(); // "building" request

        // отправляем запрос
        Response response = super.requestGET(request);
        // возвращаем JSON объект
        if (response.code() != 200) {
            response.close();
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        // Same rules as for authorization: only status 200 reaches this point, and the body is
        // read once.
        try {
            String responseBodyText = response.body().string();
            return new JSONObject(responseBodyText);

        } catch (IOException e) {
            logger.error("GoodgameAPIHandler: IO Exception", e);
            throw new ApiException("IO Exception " + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.error("JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }

    }
}
