/*
 * Issues JSON requests against a configurable API base URL and returns the parsed response object.
 * fetchData appends a relative path to getApiUrl(), serializes an optional request object with
 * Gson, reads the whole response and parses it as a JSONObject. Transport or parse failures are
 * logged and yield null. A parsed response whose code differs from Constans.SUCCESS_CODE raises
 * ServiceException with its messages text.
 */
package com.sydalix.controller.model.update;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydalix.controller.exception.ServiceException;
import com.sydalix.controller.util.Constans;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseModelManager {
	protected Context mContext;
    private final static String TAG = "BaseModelManager";

    public BaseModelManager(Context context) {
        mContext = context;
    }

    /**
     * Static, so every instance and subclass shares it, and setServerUrl changes the base for all
     * later requests.
     */
    private static String mServerUrl = "https://api.camera-vendor.example";

    public static void setServerUrl(String url) {
        mServerUrl = url;
    }

    public JSONObject fetchData(String url, Object object) throws ServiceException {
        return fetchData("GET", url, object);
    }

    public JSONObject fetchData(String method, String url, Object object) throws ServiceException {
        JSONObject jsonObj = null;
        HttpURLConnection postConn = null;
        try {
            URL fullUrl = new URL(getApiUrl() + url);

            // Field names are written in lower case with underscores, so a field named versionCode
            // becomes version_code.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            String params = "";
            if (object != null) {
                params = gson.toJson(object);
            }

            postConn = (HttpURLConnection) fullUrl.openConnection();
            postConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length counts the default-charset bytes of the JSON text. For GET the header is
            // still sent, although no body is written.
            postConn.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            postConn.setRequestProperty("Content-Language", "en-US");
            postConn.setRequestMethod(method);
            postConn.setDefaultUseCaches(false);
            postConn.setUseCaches(false);
            postConn.setDoInput(true);
            // Only POST writes a body and sets the 60-second connect timeout.
            if ("POST".equals(method)) {
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(60000);
                DataOutputStream wr = new DataOutputStream(postConn.getOutputStream());
                wr.write(params.getBytes());
                wr.flush();
                wr.close();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(postConn.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();

            Log.d(TAG, "API URL: " + fullUrl);
            Log.d(TAG, "API response " + url + ": " + builder.toString());

            JSONTokener jsonParser = new JSONTokener(builder.toString());
            // A top-level value that is not an object fails this cast and lands in the catch, so
            // null is returned.
            jsonObj = (JSONObject) jsonParser.nextValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (postConn != null) {
                postConn.disconnect();
            }
        }

        // A response without code or messages is returned as it is, because the JSONException is
        // ignored. ServiceException is not a JSONException, so it propagates to the caller.
        try {
            if (jsonObj != null) {
                int code = jsonObj.getInt("code");
                if (code != Constans.SUCCESS_CODE) {
                    throw new ServiceException(jsonObj.getString("messages"));
                }
            }
        } catch (JSONException e) {
        }

        return jsonObj;
    }

    public String getApiUrl() {
        return mServerUrl;
    }
}
