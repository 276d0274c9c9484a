/*
 * Sends one blocking JSON request over HttpURLConnection and returns the reply parsed as a
 * JSONObject. fetchData turns the parameter object into JSON with Gson using
 * lower_case_with_underscores names and can optionally convert it with DataFormatUtil.toCamelhump.
 * It then writes the JSON as the body, reads the whole response and parses it. The target is a
 * static URL shared by every instance and replaced through setServerUrl. The Context is only used
 * for the message of the ServiceException that wraps every failure.
 */
package com.sydalix.controller.model.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydalix.controller.R;
import com.sydalix.controller.exception.ServiceException;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.LogU;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtil {

    private static final String TAG = "HttpUtil";
    protected Context mContext;
    /**
     * Static, so a setServerUrl call changes the target of later requests from all instances.
     */
    private static String mServerUrl = "http://192.168.50.35:8080/ctrl/ ";

    public HttpUtil(Context context) {
        mContext = context;
    }

    public static void setServerUrl(String url) {
        Log.d(TAG, "url " + url);
        mServerUrl = url;
    }

    public JSONObject post(String action, Object object) throws ServiceException {
        return fetchData("POST", action, object, false);
    }

    /**
     * action only appears in log output. Returns null without sending a request when the URL
     * contains no_ip. The URL is parsed before that check, so a malformed one still ends in
     * ServiceException.
     */
    public JSONObject fetchData(String method, String action, Object object, boolean paramterHump)
            throws ServiceException {
        JSONObject result = null;
        Log.d(TAG, "fetchData params " + object);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mServerUrl);
            if (mServerUrl.contains("no_ip")) {
                return result;
            }
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            String param = "";
            if (object != null) {
                param = gson.toJson(object);
                // The replace calls work on the whole JSON text, so any MExposure or MWB substring
                // is shortened, whether it sits in a key or a value.
                if(paramterHump)
                    param = DataFormatUtil.toCamelhump(param)
                        .replace("MExposure","Exposure").replace("MWB","WB");
            }
            LogU.d("=httpdata=1==" + param);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod(method);
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // The 3 s timeouts and the body are only set for POST. Other methods keep the
            // connection defaults and send no parameters.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(param.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            LogU.d("=httpdata==url==" + url + "");
            LogU.d("=httpdata==" + action + "data==" + total.toString() + "");
            // A reply that is not a JSON object, such as an array, fails the cast and becomes the
            // same ServiceException as a network error.
            JSONTokener jt = new JSONTokener(total.toString());
            result = (JSONObject) jt.nextValue();
            Log.d(TAG, "result =  " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "camera connect failed");
            throw new ServiceException(mContext.getString(R.string.error_network));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
