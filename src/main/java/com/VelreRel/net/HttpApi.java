/*
 * Sends the app's requests along two paths. The JSON path posts envelopes through a
 * CloudTalkJsonClient, or builds CloudTalkRequest objects for a callback-driven CloudTalkClient.
 * The HTTP path runs Apache posts on one pooled DefaultHttpClient. For JSON, doJsonPost stores the
 * given agent, then execute builds namespace, header and message through createjson, posts them to
 * the target last stored by createJsonClient, and hands the reply to a Parser. For HTTP, the code
 * builds either a form post or an encrypted JSON post, and executeHttpRequest decrypts and parses
 * a 200 reply; clientVersion is stamped into every header, request and User-Agent.
 */
package com.VelreRel.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.exception.kindroidDesException;
import com.VelreRel.parser.json.Parser;
import com.VelreRel.utils.AccUtil;
import com.VelreRel.utils.Encrypt;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkTransport;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpApi implements AbstractHttpApi {
    /**
     * The same key serves Encrypt in both directions, for encrypted outgoing bodies and for
     * incoming 200 replies, so changing it affects both.
     */
    private static final String API_KEY = "YOUR_DES_KEY";
    /**
     * Apache HTTP params count in milliseconds, so this gives a 30 second connect timeout and a 30
     * second socket read timeout.
     */
    private static final int HTTP_TIMEOUT_MS = 30000;

    /**
     * Built once in the constructor and reused by every executeHttpRequest call; its thread-safe
     * connection manager lets calls on several threads share it.
     */
    private DefaultHttpClient mHttpClient;
    private int clientVersion;
    private Context context;
    private SharedPreferences prefs;
    private CloudTalkClient client;
    /**
     * The constructor sets neither field: doJsonPost sets jsonClient and createJsonClient sets
     * uri, and each call overwrites them, so execute always uses the most recently stored pair.
     */
    private CloudTalkJsonClient jsonClient;
    private String uri;

    /**
     * Loads the default shared preferences once so that createClient can read messaging settings
     * later; the HTTP client is created here and never replaced.
     */
    public HttpApi(int clientVersion, Context context) {
        mHttpClient = createHttpClient();
        this.clientVersion = clientVersion;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each shorter execute overload fills in null for the missing token and body and ends in the
     * four-argument form.
     */
    public JSONObject execute(String nondValue,String to) throws CloudTalkException,
            JSONException {
        return execute(nondValue,to, (String) null, (JSONObject) null);
    }

    public JSONObject execute(String nondValue,String to, JSONObject data)
            throws CloudTalkException, JSONException {
        return execute(nondValue,to, (String) null, data);
    }

    public JSONObject execute(String nondValue, String to, String authToken)
            throws CloudTalkException, JSONException {
        return execute(nondValue, to, authToken, (JSONObject) null);
    }

    /**
     * Precondition: jsonClient and uri must already be set, normally by createJsonClient and then
     * doJsonPost, because execute sets neither.
     */
    public JSONObject execute(String nondValue, String to, String authToken, JSONObject jsonData)
            throws CloudTalkException, JSONException {
        // Mind the argument order: the target goes into the header's name field and nondValue
        // becomes the top-level namespace. For example, namespace "ns", to "dev", token "t" and no
        // body give
        // {"namespace":"ns","header":{"version":clientVersion,"name":"dev","auth":"t"},"message":{}}.
        JSONObject jsonOject = createjson(to, authToken, nondValue, jsonData);
        // Posts to the stored uri string, not to the to argument, with a fixed timeout value of
        // 30000 handed to the client; the reply JSON is returned unchanged.
        JSONObject resData = jsonClient.execute("POST", uri,
                jsonOject, 30000);
        return resData;
    }

    public CloudTalkJsonClient createJsonPost(URI uri,String to) throws JSONException{
        return createJsonClient(uri,to);
    }

    public CloudTalkJsonClient createJsonClient(URI uri,String to)
            throws JSONException {
        // The parameter uri shadows the field; the field receives to, which later execute calls
        // use as their post target, while the returned client gets the URI.
        this.uri = to;
        return new CloudTalkJsonClient(uri);
    }

    public CloudTalkClient createClient(BroadcastReceiverChannel channel, CloudTalkTransport transport)  {
        // Any missing preference key is passed as null. The new client is also kept in the client
        // field, but doPost uses whichever client it is given.
        client = new CloudTalkClient(channel,
                prefs.getString("pref_app_messaging_token", null),
                prefs.getString("pref_app_messaging_token", null),
                prefs.getString("pref_app_messaging_server", null),
                prefs.getString("pref_app_device_uid", null));
        return client;

    }

    public JSONObject createHeader(String qjson, String walletToken)
            throws JSONException {
        JSONObject header = new JSONObject();

        header.put("version", clientVersion);
        header.put("name", qjson);

        // A header always holds version and name, and auth only for a non-null token, so an
        // unauthenticated request has no auth key at all.
        if (walletToken != null) {
            header.put("auth", walletToken);
        }

        return header;
    }

    public JSONObject createjson(String jsonMObject, String walletToken,
                             String nondVal, JSONObject data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("namespace", nondVal);
        jsonObject.put("header", createHeader(jsonMObject, walletToken));
        // A null body becomes an empty object, so the envelope always has all three keys.
        jsonObject.put("message", (data == null) ? (new JSONObject()) : data);
        return jsonObject;
    }

    public KindroidType doJsonPost(CloudTalkJsonClient agent,String namespace,String to,String authToken,
                                       JSONObject jsonData,
                                       Parser<? extends KindroidType> parser)
            throws JSONException, CloudTalkException, kindroidCredentialsException {
        // Every doJsonPost overload stores agent before calling execute, which reads it from the
        // field; the whole reply goes to parser and its result is returned.
        this.jsonClient=agent;
        JSONObject jsonObject=execute(namespace,to,authToken,jsonData);
        return parser.parse(jsonObject);
    }

    public KindroidType doJsonPost(CloudTalkJsonClient agent,String namespace ,String to,
                                       Parser<? extends KindroidType> parser) throws JSONException, CloudTalkException, kindroidCredentialsException {
        this.jsonClient=agent;
        JSONObject jsonObject=execute(namespace,to);
        return parser.parse(jsonObject);
    }

    public KindroidType doJsonPost(CloudTalkJsonClient agent,String namespace, String to,
                                       JSONObject jsonData,
                                       Parser<? extends KindroidType> parser)
            throws JSONException, CloudTalkException, kindroidCredentialsException {
        this.jsonClient=agent;
        JSONObject jsonObject=execute(namespace,to,jsonData);
        return parser.parse(jsonObject);
    }

    public KindroidType doJsonPost(CloudTalkJsonClient agent,String namespace, String to,
                                       String authToken,
                                       Parser<? extends KindroidType> parser)
            throws JSONException, CloudTalkException, kindroidCredentialsException {
        this.jsonClient=agent;
        JSONObject jsonObject=execute(namespace,to,authToken);
        return parser.parse(jsonObject);
    }

    public void doPost(CloudTalkClient client,URI uri,String uid, CloudTalkRequest request, CloudTalkCallback callback) throws JSONException {
        // Delegates straight to the given client, which reports the outcome through callback
        // rather than through a return value.
        client.request(uri,uid,request,callback);
    }

    public CloudTalkRequest createCloudTalkRequest(String namespace,String to,String authToken,JSONObject jsonData){

        // Matches the overload below with a default timeout of 30; a null body becomes an empty
        // JSON object, as in createjson.
        return new CloudTalkRequest(namespace,clientVersion,to,authToken,((jsonData == null) ? (new JSONObject()) : jsonData),30);
    }

    public CloudTalkRequest createCloudTalkRequest(String namespace, String to,String authToken,JSONObject jsonData,int timeout){

        return new CloudTalkRequest(namespace,clientVersion,to,authToken,((jsonData == null) ? (new JSONObject()) : jsonData),timeout);
    }

    public CloudTalkUserClient createUserClient(URI url,
                                             String type, int timeoutInSeconds) {
        return new CloudTalkUserClient(url, type, timeoutInSeconds);
    }

    // Wraps the DES-encrypted parameters in a JSON envelope under "parad".
    public HttpPost createHttpPost(String uri,String params,AccUtil mAccUtil)
            throws UnsupportedEncodingException, JSONException,
            kindroidDesException{
        HttpPost httpPost=new HttpPost(uri);
        httpPost.addHeader("User-Agent", "" + clientVersion);
        // params must parse as a JSON object or JSONException is thrown before anything is
        // encrypted; the account fields are added to this object first, so they travel inside the
        // encrypted text.
        JSONObject paramsjson = new JSONObject(params);
        // Without an AccUtil the request carries only the caller's fields, with no q, t, qid or
        // token.
        if(null != mAccUtil) {
            paramsjson.put("q", mAccUtil.getQ());
            paramsjson.put("t", mAccUtil.getT());
            paramsjson.put("qid", mAccUtil.getQID());
            paramsjson.put("token", mAccUtil.getACSToken());
        }
        String parad = Encrypt.qucDesEncryptStr(paramsjson.toString(), API_KEY);
        JSONObject mementity = new JSONObject();
        mementity.put("parad", parad);
        // The from value travels in clear beside the encrypted text.
        mementity.put("from", "mpc_ipcam_and");
        StringEntity reqEntity = new StringEntity(mementity.toString());
        reqEntity.setContentType("text/json");
        reqEntity.setContentEncoding(new BasicHeader("Content-Type",
                "application/json"));
        httpPost.setEntity(reqEntity);
        return httpPost;

    }

    /**
     * Drops pairs whose value is null so they are not form-encoded, keeping the rest in order; for
     * example a=1, b=null, c=2 yields a=1 and c=2.
     */
    private List<NameValuePair> stripNulls(NameValuePair... nvps) {
        List<NameValuePair> out = new ArrayList<NameValuePair>();
        for (int i = 0; i < nvps.length; i++) {
            NameValuePair nvp = nvps[i];
            if (nvp.getValue() == null) continue;
            out.add(nvp);
        }
        return out;
    }

    public KindroidType executeHttpRequest(HttpRequestBase request,
                                           Parser<? extends KindroidType> parser)
            throws IOException, JSONException, kindroidCredentialsException,
            kindroidDesException {
        KindroidType result=null;
        // Only status 200 yields a parsed result. Every other status, including 3xx because
        // createHttpClient turns off redirect following, ends with the body consumed and null
        // returned, so callers must handle null.
        HttpResponse resp = executeHttpRequest(request);

        switch (resp.getStatusLine().getStatusCode()) {
            case 200: {
                // The response body is DES-encrypted JSON.
                String content=EntityUtils.toString(resp.getEntity());
                // The reply has to be decrypted with API_KEY before it can be read as JSON; text
                // that is not a JSON object after decryption raises JSONException.
                content=Encrypt.qucDesDencrypt(content, API_KEY);
                JSONObject res = new JSONObject(content);
                result=parser.parse(res);
                break;
            }

            case 400:
                // Consuming the unread body releases the pooled connection for reuse.
                resp.getEntity().consumeContent();

            case 401:
                resp.getEntity().consumeContent();

            case 404:
                resp.getEntity().consumeContent();

            case 500:
                resp.getEntity().consumeContent();

            default:
                resp.getEntity().consumeContent();
        }
        return result;
    }

    public HttpResponse executeHttpRequest(HttpRequestBase request)
            throws IOException {
        try {
            // Stale checking is off in createHttpParams, so a pooled connection is not tested
            // before reuse; clearing expired connections here is the only cleanup this class does
            // before each call.
            mHttpClient.getConnectionManager().closeExpiredConnections();
            return mHttpClient.execute(request);
        } catch (IOException e) {
            // Aborting frees the connection the failed request holds, and the original IOException
            // is then rethrown to the caller.
            request.abort();
            throw e;
        }
    }

    public static final DefaultHttpClient createHttpClient(){
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Only http on port 80 and https on port 443 are registered, so a request with any other
        // scheme cannot be executed.
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        sf = SSLSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("https", sf, 443));

        final HttpParams httpParams = createHttpParams();
        // With redirects off, a 3xx reply comes back as is and executeHttpRequest treats it like
        // any other non-200 status.
        HttpClientParams.setRedirecting(httpParams, false);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                httpParams, supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

    private static final HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);
        // Each socket gets an 8192-byte buffer.
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        return params;
    }

    public HttpPost createHttpPost(String uri,
                                   NameValuePair... nameValuePairs) {
        // The form-encoded counterpart of the encrypted createHttpPost: fields are sent in clear
        // as UTF-8, with null-valued pairs left out.
        HttpPost ret = new HttpPost(uri);
        ret.addHeader("User-Agent", "" + clientVersion);

        try {
            ret.setEntity(new UrlEncodedFormEntity(stripNulls(nameValuePairs),
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception becomes an unchecked one so this method can match the
            // interface, which declares none; Java always supports UTF-8, so this path is not
            // expected to run.
            throw new IllegalArgumentException(
                    "Unable to encode http parameters.");
        }

        return ret;
    }
}
