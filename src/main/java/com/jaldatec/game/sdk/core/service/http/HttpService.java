/*
 * Builds, sends and decodes JSON calls to the backend described by a ServiceConfiguration. In
 * callApi, query parameters are encoded and the request is created through the provider. configure
 * then sets timeouts, user agent, content type and gzip/JSON acceptance. Next the bearer token is
 * attached, and for POST/PUT the body or multipart parts are written. Finally execute turns
 * failing HTTP status codes into SquarException subclasses. Callers then decode the body with
 * resultInJson for a plain object or resultInResponse for the code/results envelope. A random
 * per-call tag ties the log lines of one call together.
 */
package com.jaldatec.game.sdk.core.service.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jaldatec.game.sdk.core.data.ResponseResult;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.OauthHttpRequest;
import com.jaldatec.game.sdk.core.service.http.exception.ForbiddenSquarException;
import com.jaldatec.game.sdk.core.service.http.exception.InvalidRequestSquarException;
import com.jaldatec.game.sdk.core.service.http.exception.ResourceNotFoundException;
import com.jaldatec.game.sdk.core.service.http.exception.SquarException;
import com.jaldatec.game.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.game.sdk.utils.Ln;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpService {

    /**
     * Shared by every decode in this class; dates must carry seconds and a numeric zone offset
     * such as +0200.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

    private static final String TAG = "squar.HttpService";
    /**
     * Milliseconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 30000;
    public static final String POST = "POST";
    public static final String GET = "GET";
    private ServiceConfiguration serviceConfiguration;
    private UserAgentProvider userAgentProvider;
    private OauthHttpRequestProvider oauthHttpRequestProvider;
    private Random random;

    public HttpService(ServiceConfiguration serviceConfiguration, OauthHttpRequestProvider oauthHttpRequestProvider, UserAgentProvider userAgentProvider) {
        this.serviceConfiguration = serviceConfiguration;
        this.oauthHttpRequestProvider = oauthHttpRequestProvider;
        this.userAgentProvider = userAgentProvider;
        this.random = new Random();
    }

    protected ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

    protected String getEndPoint() {
        if (serviceConfiguration == null) {
            return null;
        }

        return String.format("%s://%s:%s", serviceConfiguration.getHostProtocol(), serviceConfiguration.getHostName(), serviceConfiguration.getHostPort());
    }

    protected OauthHttpRequest configure(OauthHttpRequest request) {
        request.connectTimeout(TIMEOUT);
        request.readTimeout(TIMEOUT);

        if (userAgentProvider != null) {
            request.userAgent(userAgentProvider.getUserAgent());
        }

        // Only POST and PUT requests are marked as sending JSON; GET requests get no content type.
        if (isPostOrPut(request)) {
            request.contentType("application/json");
        }

        // Together with uncompress(true), a gzip response is inflated before body() returns it.
        request.acceptGzipEncoding();
        request.acceptJson();
        request.uncompress(true);

        return request;
    }

    /**
     * The api path is appended verbatim to the endpoint, so it must supply its own leading slash.
     */
    private OauthHttpRequest request(String api, String method) {
        return configure(oauthHttpRequestProvider.request(getEndPoint().concat(api), method));
    }

    /**
     * Headers must be set before this call, because writing the body opens the connection's output
     * and later header changes would no longer apply.
     */
    private OauthHttpRequest body(OauthHttpRequest oauthHttpRequest, String body) {
        if (body != null) {
            oauthHttpRequest.send(body);
        }

        return oauthHttpRequest;
    }

    private OauthHttpRequest get(String api) {
        return request(api, GET);
    }

    private OauthHttpRequest post(String api) {
        return request(api, POST);
    }

    /**
     * Reads the method from the underlying connection, treating a missing connection or method as
     * neither POST nor PUT.
     */
    private boolean isPostOrPut(OauthHttpRequest request) {
        return ((request.getConnection() != null &&
                request.getConnection().getRequestMethod() != null) &&
                (request.getConnection().getRequestMethod().equals(POST) ||
                request.getConnection().getRequestMethod().equals("PUT")));
    }

    /**
     * code() completes the request if it has not been sent yet.
     */
    private void logResponse(OauthHttpRequest request, String body) {
        int code = request.code();
        Ln.d("APICALL %s: %s %s", request.getTag(), code, body);
    }

    /**
     * ok() is what actually performs the call. Any exception it throws is logged and the request
     * is handled as failed. Status 400 and 422 both become InvalidRequestSquarException; 401, 403
     * and 404 map to their own types; any other non-2xx code becomes a plain SquarException. For
     * example, a 422 throws with the message "status code = 422 and body = <body>".
     */
    protected OauthHttpRequest execute(OauthHttpRequest request) throws SquarException {
        long startTime = System.currentTimeMillis();
        boolean ok = false;
        try {
            ok = request.ok();
        } catch (Exception e) {
            Ln.e(e);
        }
        if (!ok) {
            String body = request.body();
            int code = request.code();

            Ln.d("APICALL %s: %sms %s %s", request.getTag(), System.currentTimeMillis() - startTime, code, body);

            switch (code) {
                case 400:
                case 422:
                    throw new InvalidRequestSquarException("status code = " + code + " and body = " + body);
                case 401:
                    throw new UnauthorizedSquarException("status code = " + code + " and body = " + body);
                case 403:
                    throw new ForbiddenSquarException("status code = " + code + " and body = " + body);
                case 404:
                    throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
                default:
                    throw new SquarException("Unexpected response code: " + code + " and body = " + body);
            }
        }

        Ln.d("APICALL %s: %sms %s", request.getTag(), System.currentTimeMillis() - startTime, request.code());
        return request;
    }

    /**
     * Decodes the whole body into clazz. Logging happens after parsing, so a malformed body throws
     * before anything is logged.
     */
    protected <V> V resultInJson(OauthHttpRequest request, Class<V> clazz) throws IOException {
        String body = request.body();
        V result = GSON.fromJson(body, clazz);

        logResponse(request, body);

        return result;
    }

    /**
     * Expects an envelope such as {"code":200,"results":{"object":{...}}}, or "objects":[...] with
     * optional "pagination". The envelope code is checked separately from the HTTP status that
     * execute already accepted. A 404 there throws ResourceNotFoundException. For any other
     * non-200 code, each entry of "errors" is handed to SquarExceptionFactory, and if none of
     * those calls throws, a SquarException carrying the raw body is thrown.
     */
    protected <V> ResponseResult<V> resultInResponse(OauthHttpRequest request, Class<V> clazz)
            throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, JsonParseException {
        String body = request.body();
        JsonObject results = GSON.fromJson(body, JsonElement.class).getAsJsonObject();

        logResponse(request, body);

        int code = results.get("code").getAsInt();
        if (code != 200) {
            switch (code) {
                case 404:
                    throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
                default:
                    if (results.has("errors")) {
                        JsonArray array = results.get("errors").getAsJsonArray();

                        for (int i = 0; i < array.size(); i++) {
                            JsonObject obj = array.get(i).getAsJsonObject();
                            SquarExceptionFactory.throwSquarException(obj);
                        }
                    }

                    throw new SquarException(body);
            }
        }

        JsonObject res = results.get("results").getAsJsonObject();
        ResponseResult.Pagination pagination = null;
        if (res != null && res.has("pagination")) {
            JsonObject p = res.get("pagination").getAsJsonObject();
            pagination = GSON.fromJson(p, ResponseResult.Pagination.class);
        }

        // "object" takes priority. Otherwise every element of "objects" is decoded into clazz, so
        // exactly one of object and objects is filled.
        V object = null;
        List<V> objects = null;
        if (res.has("object")) {
            JsonObject r = res.get("object").getAsJsonObject();
            object = GSON.fromJson(r, clazz);
        } else {
            JsonArray array = res.get("objects").getAsJsonArray();
            objects = new ArrayList<V>(array.size());
            for (int i = 0; i < array.size(); i++) {
                objects.add(GSON.fromJson(array.get(i), clazz));
            }
        }

        return new ResponseResult<V>(object, objects, pagination);
    }

    /**
     * Parameters become a UTF-8 form string; for example, a=1 and b="x y" give "a=1&b=x+y", joined
     * to the path with "?".
     */
    protected OauthHttpRequest callApi(String api, SquarUserToken user, String method, List<NameValuePair> parameters, String body, Part ... parts) throws Exception {
        String query = null;
        if (parameters != null && !parameters.isEmpty()) {
            query = URLEncodedUtils.format(parameters, "utf-8");
        }

        OauthHttpRequest request = request(query == null ? api : api + "?" + query, method);

        // Between 0 and 999 and not unique; it only groups the log lines of one call.
        int tag = random.nextInt(1000);
        request.setTag(tag);

        Ln.d("APICALL %s: %s %s", tag, method, getEndPoint().concat(api));
        // Called before any body or part is written, so the Authorization header is in place
        // first; a null user adds no header.
        request.userToken(user);

        if (user != null) {
            // The access token itself is not logged
            Ln.d("APICALL %s: Bearer <hidden>", tag);
        }

        // Body and parts are written only for POST/PUT; for other methods both are ignored.
        if (isPostOrPut(request)) {
            if (body != null) {
                body(request, body);

                Ln.d("APICALL %s: %s", tag, body);
            }

            // Only StringPart and FilePart are sent; any other Part subtype is skipped.
            if (parts != null) {
                if (parts.length > 0) {
                    for (Part part : parts) {
                        if (part instanceof StringPart) {
                            StringPart sp = (StringPart) part;
                            request.part(sp.name, sp.value);
                            Ln.d("APICALL %s: STRING_PART %s %s", tag, sp.name, sp.value);
                        } else if (part instanceof FilePart) {
                            FilePart fp = (FilePart) part;
                            request.part(fp.name, fp.filename, fp.contentType, fp.file);
                            Ln.d("APICALL %s: FILE_PART %s %s %s %s", tag, fp.name, fp.filename, fp.contentType, fp.file.getName());
                        }
                    }
                }
            }
        }

        // Throws on a failing status; on success the same request is returned, so the caller can
        // read its body.
        execute(request);

        return request;
    }

    /**
     * name is the multipart form field name used by callApi.
     */
    public static abstract class Part {
        protected String name;

        public Part(String name) {
            this.name = name;
        }
    }

    public static class StringPart extends Part {
        protected String value;

        public StringPart(String name, String value) {
            super(name);
            this.value = value;
        }
    }

    /**
     * filename and contentType go into the part's header, and file supplies the part's content.
     */
    public static class FilePart extends Part {
        protected String filename, contentType;
        protected File file;

        public FilePart(String name, String filename, String contentType, File file) {
            super(name);
            this.filename = filename;
            this.contentType = contentType;
            this.file = file;
        }
    }
}
