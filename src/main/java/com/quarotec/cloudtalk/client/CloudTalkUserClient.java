/*
 * Wraps CloudTalk server endpoints as Java methods for logging in, registering and resetting
 * passwords, claiming and sharing devices, motion events, preferences and device resolution. Each
 * method copies its arguments into a JSONObject body and hands it, with an HTTP method and path,
 * to one of the inherited execute variants. It then returns the JSON reply, the int from _execute,
 * or a few reply fields copied into a typed object. Credentials travel in one of three ways: as
 * body fields, as app and token query parameters plus an optional cookie through execute(app,
 * token, ...), or as user and token query parameters from a CloudTalkAuthorizedUser. The instance
 * holds the base URI, context, timeout and the cookie type and value set by setAuthCookie. Only
 * the app/token execute overload reads the cookie fields.
 */
package com.quarotec.cloudtalk.client;

import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import com.quarotec.cloudtalk.util.UrlQueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * The client that communicates with CloudTalk Server to manage user's CloudTalk devices.
 */
public class CloudTalkUserClient extends CloudTalkJsonClient
{
   
	
	public CloudTalkUserClient(URI baseUrl, String context, int timeout)
    {
        super(URI.create(baseUrl + context));
        
        // The base URI is also kept on its own because execute(app, token, ...) reads its scheme
        // to choose the cookie name.
        this.baseUrl = baseUrl;
        this.context = context;
        // Every call that reaches the superclass from this class passes this timeout along.
        this.timeout = timeout;
    }
	
   
	/**
     * An additional authentication method. 
     */
    public enum AuthType
    {
        /**
         * Google auth cookie.
         */
        GOOGLE
    }
    /**
     * Sets the authentication cookie required to access CloudTalk Server.
     * 
     * @param type authentication type
     * @param value cookie value
     */
    public void setAuthCookie (AuthType type, String value)
    {
        // The cookie is sent only when both values are non-null, so passing null for either one
        // turns it off for later calls.
        authType = type;
        authToken = value;
    }
	private final URI baseUrl;
	private final String context;
	/**
	 * The timeout is protected and not final, so subclasses can change it after construction, and
	 * later requests pick up the new value.
	 */
	protected int timeout;
	/**
	 * Null until setAuthCookie is called; while null, execute(app, token, ...) sends no Cookie
	 * header.
	 */
	private AuthType authType;
	private String authToken;

	public URI getBaseUrl()
	{
		return baseUrl;
	}

	public String getContext()
	{
		return context;
	}

	/**
	 * Adds app and token as query parameters to uri. When a cookie has been set, it also sends it
	 * in a Cookie header. It is synchronized, so calls on the same instance through this overload
	 * and the user overload run one at a time.
	 */
	public synchronized JSONObject execute (
	        String app,
	        String token,
	        String method,
	        String uri,
	        JSONObject data)
	         throws CloudTalkException
	    {
	        CloudTalkHttpHeaders headers = new CloudTalkHttpHeaders();
	        if (null != authType && null != authToken)
	        {
	            // GOOGLE is the only enum constant, so this warning branch runs only if more
	            // constants are added. In that case the request still goes out, just without a
	            // cookie.
	            if (AuthType.GOOGLE != authType)
	                log.warn("Unknwon auth type: " + authType);
	            else
	            {
	                // The cookie name follows the base URI scheme: "http" gives ASCID and "https"
	                // gives SASCID. Any other scheme, or none, logs a warning and leaves the name
	                // null, so the request is sent without a Cookie header.
	                String cookie = null;
	                if ("http".equals(baseUrl.getScheme()))
	                    cookie = "ASCID";
	                else
	                if ("https".equals(baseUrl.getScheme()))
	                    cookie = "SASCID";
	                else
	                    log.warn("Unknown protocol scheme: " + baseUrl.getScheme());
	                if (null != cookie)
	                {
	                    // The header value is built with the same query builder as the URLs, from
	                    // an empty base and a single name/value pair. It therefore uses that
	                    // builder's formatting for the pair.
	                    String headerValue = UrlQueryBuilder.create()
	                    		.add(cookie, authToken)
	                    		.build("");
	                    headers.put("Cookie", headerValue);
	                }
	            }
	        }
	        // This is the only path here that passes custom headers to the superclass; the other
	        // execute calls pass none.
	        return super.execute(method,
	                             UrlQueryBuilder.create()
	                             	.add("app", app)
	                             	.add("token", token)
	                             	.build(uri),
	                             headers, data, timeout);
	    }


	    /**
	     * The user is identified as "account,type" in the query string. For example, account "u1"
	     * and type "t" give user=u1,t. No Cookie header is built here even when setAuthCookie was
	     * called.
	     */
	    public synchronized JSONObject execute (CloudTalkAuthorizedUser user, String method, String uri, JSONObject data) throws CloudTalkException
	    {
	        return super.execute(method,
	                             UrlQueryBuilder.create()
	                             	.add("user", user.getAccount() + "," + user.getType())
	                             	.add("token", user.getToken())
	                             	.build(uri),
	                             data, timeout);
	    }



		/**
		 * Posts token, uid, ssid and password to /app/get_bindid and returns the reply unchanged.
		 */
		public JSONObject getClaimID( String token, String uid,
				String ssid, String password) throws CloudTalkException {
			
			// org.json declares JSONException on put, so each builder catches it and rethrows it
			// as CloudTalkException. Callers therefore see one exception type for a failed request
			// build. With org.json, a null value removes the key instead of storing it, so a null
			// argument is simply left out of the body.
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
				data.put("ssid", ssid);
				data.put("password", password);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			// This four-argument execute takes no app or token query and no cookie; the only
			// credential is the token in the body.
			JSONObject res = execute("POST", "/app/get_bindid", data, timeout);
			
			return res;
		}


		/**
		 * Sends the same kind of bind data as claim2, but returns the int from _execute rather
		 * than the reply object. Any meaning of that number comes from the superclass.
		 */
		public int claim(String token, String uid, String sid, String ts, double longitude, double latitude) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
				data.put("sid", sid);
				// org.json rejects NaN and infinite doubles on put, so a non-finite longitude or
				// latitude fails here as "Failed to prepare request." before any network call.
				data.put("longitude", longitude);
				data.put("latitude", latitude);
				data.put("ts", ts);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			int res = _execute("POST", "/app/bind", data, timeout);
			
			return res;
		}
		
		 /**
		  * Same body as claim plus a timezone field, posted to /app/bind2. The JSON reply is
		  * returned instead of an int.
		  */
		 public JSONObject claim2(String token, String uid, String sid, String ts,
			        double longitude, double latitude, String timezone) throws CloudTalkException {
			        JSONObject data = new JSONObject();
			        try {
			            data.put("token", token);
			            data.put("uid", uid);
			            data.put("sid", sid);
			            data.put("longitude", longitude);
			            data.put("latitude", latitude);
			            data.put("ts", ts);
			            data.put("timezone", timezone);
			        } catch (JSONException ex) {
			            throw new CloudTalkException("Failed to prepare request.", ex);
			        }

			        JSONObject res = execute("POST", "/app/bind2", data, timeout);

			        return res;
			    }

		/**
		 * Differs from claim in three ways: the key goes under "authorized_key", no "ts" is sent,
		 * and the path is /NVR/app/bind.
		 */
		public int claimNVR(String token, String uid, String sid, String key,
				double longitude, double latitude, String timezone) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
				data.put("sid", sid);
				data.put("longitude", longitude);
				data.put("latitude", latitude);
				data.put("authorized_key", key);
				data.put("timezone", timezone);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			int res = _execute("POST", "/NVR/app/bind", data, timeout);

			
			return res;
		}
	/**
	 * Posts token and uid to /app/release and returns the int from _execute. Not the same as
	 * abandon(user, uid), which posts to /abandon with query-string credentials.
	 */
	public int abandon(String token, String uid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			int res = _execute("POST", "/app/release", data, timeout);
			
			return res;
		}
		
		/**
		 * The caller's JSONArray is placed into the body under "devices" as given.
		 */
		public JSONObject motion_check(String token, JSONArray devices) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("devices", devices);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/motion_check", data, timeout);
			
			return res;
		}
		
		public JSONObject motion_remove(String token, String uid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/motion_remove", data, timeout);
			
			return res;
		}
		
		/**
		 * Asks /app/cameras with the token and sid and returns the reply as is.
		 */
		public JSONObject cameras_list(String token, String sid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("sid", sid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/cameras", data, timeout);
			
			return res;
		}
		

		/**
		 * page and rows are sent as numbers without range checks. Paging rules such as the first
		 * page number and the largest row count are whatever the server applies.
		 */
		public JSONObject getMotionEvents(String token, String uid, int page, int rows) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
				data.put("page", page);
				data.put("rows", rows);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/motion_events", data, timeout);
			
			return res;
		}
		
		/*获取分享id*/
		public String getShareID(String token, String uid) throws CloudTalkException
		{
			// Stays null unless the reply has "shareid" and it can be read as a string. A read
			// failure only prints a stack trace, so the caller sees null in that case too.
			String shareID = null;
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				// The device uid goes under the key "cuid" here, whereas most other calls use
				// "uid".
				data.put("cuid", uid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/share_do", data, timeout);
			
			if(res.has("shareid")){
				try {
					shareID = res.getString("shareid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return shareID;
		}
		
		/*分享*/
		public int doShare(String token, String sid, String shareid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("sid", sid);
				data.put("shareid", shareid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			int res = _execute("POST", "/app/share_auth", data, timeout);
			
			return res;
		}
		
		public JSONObject doShare2(String token, String sid, String shareid) throws CloudTalkException
	    {
	        JSONObject data = new JSONObject();
	        try
	        {
	            data.put("token", token);
	            data.put("sid", sid);
	            data.put("shareid", shareid);
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }

	        return execute("POST", "/app/share_auth2", data,timeout);
	    }


		/*取消分享*/
		public JSONObject cancelShare(String token, String uid, String account_id) throws CloudTalkException
		{ 
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("cuid", uid);
				data.put("ac_id", account_id);
				
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/share_cancel", data, timeout);
			
			return res;
		}
		
		/**
		 * Asks /app/share_list with the token and device uid and returns the reply as is.
		 */
		public JSONObject shareList(String token, String uid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("uid", uid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/share_list", data, timeout);
			
			return res;
		}
		
		/**
		 * Client type is always sent as "android". The other nine arguments are copied under their
		 * own keys: user becomes "username", pwd becomes "password", and product is sent as a
		 * number.
		 */
		public JSONObject login(String uid, String signature, String oauth, String sid, String user, String pwd, String code, int product, String timezone) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("uid", uid);
		        data.put("type", "android");
				data.put("signature", signature);
				data.put("oauth", oauth);
				data.put("sid", sid);
				data.put("username", user);
				data.put("password", pwd);
				data.put("code", code);
				data.put("product", product);
				data.put("timezone", timezone);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/login", data, timeout);
			
			return res;
		}

		/**
		 * Builds exactly the same body as login, but sends it to /login2 through executeForLogin2
		 * with an explicit JSON UTF-8 content type. The null and the two false flags are passed
		 * through unchanged to the superclass.
		 */
		public JSONObject login2(String uid, String signature, String oauth, String sid, String user, String pwd, String code, int product, String timezone) throws CloudTalkException
	    {
	        JSONObject data = new JSONObject();
	        try
	        {
	        	data.put("uid", uid);
		        data.put("type", "android");
				data.put("signature", signature);
				data.put("oauth", oauth);
				data.put("sid", sid);
				data.put("username", user);
				data.put("password", pwd);
				data.put("code", code);
				data.put("product", product);
				data.put("timezone", timezone);
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	       

	        return executeForLogin2("POST", "/login2", null, "application/json;charset=utf-8", data, false,false,timeout);
	    }
		
		/**
		 * Completes a phone-based reset: the code and the new password (under "new_pwd") go to
		 * /app/smsResetPwd. phoneResetPwdGetCode posts only phone and uid to its own endpoint.
		 */
		public JSONObject phoneResetPwd(String phone, String uid, String code, String newPWD) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("uid", uid);
		        data.put("phone", phone);
				data.put("code", code);
				data.put("new_pwd", newPWD);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/smsResetPwd", data, timeout);
			
			return res;
		}
		
		public JSONObject phoneResetPwdGetCode(String phone, String uid) throws CloudTalkException
		{
			
			JSONObject data = new JSONObject();
			try {
				data.put("phone", phone);
				data.put("uid", uid);
				
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/smsResetPwdGetCode", data, timeout);
			
			return res;
		}
		
		/**
		 * Email variant of phoneResetPwd. It has the same "code" and "new_pwd" keys, but "email"
		 * replaces "phone" and the path is /app/emailResetPwd.
		 */
		public JSONObject emailResetPwd(String email, String uid, String code, String newPWD) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("uid", uid);
		        data.put("email", email);
				data.put("code", code);
				data.put("new_pwd", newPWD);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/emailResetPwd", data, timeout);
			
			return res;
		}
		
		/**
		 * The path here is /app/emailResetPwdSendCode, not a GetCode name like its phone
		 * counterpart.
		 */
		public JSONObject emailResetPwdGetCode(String email, String uid) throws CloudTalkException
		{
			
			JSONObject data = new JSONObject();
			try {
				data.put("email", email);
				data.put("uid", uid);
				
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			JSONObject res = execute("POST", "/app/emailResetPwdSendCode", data,timeout);
			
			return res;
		}
		
		

		/**
		 * The password goes under "pwd" here, while emailRegister and login send it as "password".
		 */
		public JSONObject phoneRegister(String phoneNum, String password, String uid, String code) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("uid", uid);
		        data.put("phone", phoneNum);
				data.put("code", code);
				data.put("pwd", password);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/smsRegister", data, timeout);
			
			return res;
		}
		
		/**
		 * Posts only uid and phone to /app/smsVerify and returns the reply as is.
		 */
		public JSONObject phoneVerify(String phoneNum, String uid) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("uid", uid);
		        data.put("phone", phoneNum);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/smsVerify", data,timeout);
			
			return res;
		}
		
		/*获取运动图片*/
	    public JSONObject getMotionPic(long timestamp, String token, String uid) throws CloudTalkException
	    {
	        JSONObject data = new JSONObject();
	        try{
	            data.put("token", token);
	            data.put("ts", timestamp);
	            data.put("uid", uid);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/app/motion_photo", data, timeout);
	        
	        return res;
	    }
		  
		/**
		 * The app uid goes under "uid", next to "email" and "password", and the request is posted
		 * to /app/emailRegister.
		 */
		public JSONObject emailRegister(String appUid,String mail, String password) throws CloudTalkException
		{
			
			JSONObject data = new JSONObject();
			try {
				data.put("email", mail);
				data.put("password", password);
				data.put("uid", appUid);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/app/emailRegister", data, timeout);
			
			return res;
		}
		
		/**
		 * Posts only email and password to /userRegister. It shares its name with the six-argument
		 * register, which registers a device instead.
		 */
		public JSONObject register(String email, String password) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("email", email);
				data.put("password", password);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			JSONObject res = execute("POST", "/userRegister", data, timeout);
			
			return res;
		}
		
		/**
		 * desc is sent under "description". The int result comes from _execute.
		 */
		public int updateCameraInfo(String token, String sid, String uid, String title, String desc, String city) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("token", token);
				data.put("sid", sid);
				data.put("uid", uid);
				data.put("title", title);
				data.put("description", desc);
				data.put("city", city);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			
			int res = _execute("POST", "/app/camera_properties", data, timeout);
			
			return res;
		}
		/**
	     * Performs first challenge to Cloud.
	     * 
	     * @param appid application's ID
	     * @param appuid application's UID
	     * 
	     * @return server response as JSON object
	     * 
	     * @throws CloudTalkException 
	     */
	    public JSONObject authenticate(String appid, String appuid) throws CloudTalkException
	    {
	        JSONObject data = new JSONObject();
	        try {
	        	data.put("type", "android");
	            data.put("appuid", appid);
	            data.put("uid", appuid);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/authenticate", data, timeout);
	        
	        return res;
	    }
	    
	    /**
	     * Performs authentication challenge to CloudTalk Cloud. Requests nonce.
	     * 
	     * @param app application (package) name
	     * 
	     * @return CloudTalk Application Nonce
	     * 
	     * @throws CloudTalkException 
	     */
	    public byte[] authenticate (String app) throws CloudTalkException
	    {
	        // Decodes the "nonce" field of the reply from hex, so "0a1b" becomes the bytes 0x0a,
	        // 0x1b. A missing field, an odd length or a non-hex character is caught by the broad
	        // catch and rethrown as "Failed to process response."
	        log.info("Authenticating: " + app);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("app", app);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/authenticate", data, timeout);
	        
	        // A null reply from the superclass is turned into an exception here, so callers never
	        // receive a null nonce.
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            return Hex.decodeHex(res.getString("nonce").toCharArray());
	        }
	        catch (Exception ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }

	    /**
	     * Performs authentication challenge to CloudTalk Cloud. Requests session (token).
	     * 
	     * @param app application (package) name
	     * @param signature signature of the nonce
	     * 
	     * @return CloudTalk Application Token
	     * 
	     * @throws CloudTalkException
	     */
	    public String authorize (String app, byte [] signature) throws CloudTalkException
	    {
	        log.info("Authorizing: " + app);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("app", app);
	            // The signature bytes are sent as lowercase hex. For example, 0x0a, 0xff becomes
	            // "0aff", which mirrors the hex decoding of the nonce in authenticate(app).
	            data.put("signature", new String(Hex.encodeHex(signature)));
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/authorize", data, timeout);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            return res.getString("token");
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
	    
	    /**
	     * Authenticates specific user on behalf of application. Requests user's session (token).
	     * 
	     * @param app application's (package) name
	     * @param token application's token
	     * @param user user to authenticate
	     * @param q challenge value
	     * @param t timestamp
	     * 
	     * @return user's token
	     * 
	     * @throws CloudTalkException
	     */
	    public String signIn (String app, String token, CloudTalkUser user, String q, String t) throws CloudTalkException
	    {
	        // app, token and the user's "account,type" go into the /signIn query string, while q
	        // and t go in the body. Because the URL is built here rather than through execute(app,
	        // token, ...), no cookie is attached.
	        log.info("Signing in: " + user);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("q", q);
	            data.put("t", t);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", UrlQueryBuilder.create()
	                                                        .add("app", app)
	                                                        .add("token", token)
	                                                        .add("user", user.getAccount() + "," + user.getType())
	                                                        .build("/signIn"),
	                                         data, timeout);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            // Only the "token" field of the reply is returned. If it is missing, a
	            // JSONException becomes "Failed to process response."
	            return res.getString("token");
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
	    
	    /**
	     * Gets preference for the specified user. Preference is
	     * application specific means for storing common end-user
	     * data in the Cloud.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * 
	     * @return existing user's preference or <code>null</code>
	     * 
	     * @throws CloudTalkException
	     */
	    public JSONObject getPreference (String app, String token) throws CloudTalkException
	    {
	        log.info("Getting preference.");
	        // A GET with no body through the cookie-capable overload. The reply is returned
	        // without any null check.
	        return execute(app, token, "GET", "/preference", null);
	    }
	    
	    /**
	     * Stores preference for the specified user. Preference is
	     * application specific means for storing common end-user
	     * data in the Cloud.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param data user's preference data
	     * 
	     * @throws CloudTalkException
	     */
	    public void putPreference (String app, String token, JSONObject data) throws CloudTalkException
	    {
	        log.info("Putting preference.");
	        // The reply is discarded, so only an exception tells the caller that the store failed.
	        execute(app, token, "POST", "/preference", data);
	    }
	    
	    /**
	     * Deletes preference for the specified user. Preference is
	     * application specific means for storing common end-user
	     * data in the Cloud.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * 
	     * @throws CloudTalkException
	     */
	    public void deletePreference (String app, String token) throws CloudTalkException
	    {
	        log.info("Deleting preference.");
	        // A DELETE with no body through the cookie-capable overload. As with putPreference,
	        // the reply is ignored.
	        execute(app, token, "DELETE", "/preference", null);
	    }
	    
	    /**
	     * Creates device and returns its identity.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param type device's type
	     * 
	     * @return new device's identity
	     * 
	     * @throws CloudTalkException
	     */
	    public CloudTalkDeviceIdentity createDevice (String app, String token, String type) throws CloudTalkException
	    {
	        // The reply must carry "uid" and a "key" object with hex "modulus" and "exponent". A
	        // missing field, or a decode failure, becomes "Failed to process response."
	        log.info("Creating device: " + type);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("app", app);
	            data.put("token", token);
	            data.put("type", type);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/createDevice", data, timeout);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            CloudTalkDeviceIdentity identity = new CloudTalkDeviceIdentity();
	            
	            identity.setUid(res.getString("uid"));
	            
	            JSONObject key = res.getJSONObject("key");
	            
	            // Both parts of the key pass through correctKey before hex decoding. In practice
	            // only a 128-character value with a high first byte is changed, and a short
	            // exponent passes through unchanged.
	            identity.setModulus (Hex.decodeHex(correctKey(key.getString("modulus")).toCharArray()));
	            identity.setExponent(Hex.decodeHex(correctKey(key.getString("exponent")).toCharArray()));
	            
	            return identity;
	        }
	        catch (Exception ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
	    
	    // Prepends a zero byte to a 64-byte hex key whose first byte has the high bit set
	    private String correctKey (String source)
	    {
	        // Adds a zero byte only when the string has exactly 128 hex characters (64 bytes) and
	        // its first byte is above 127. For example, "9f..." parses to 159, so it becomes
	        // "009f..." with 130 characters (65 bytes); "7f..." (127) and any other length stay as
	        // they are. The length test runs first, so substring never sees a string shorter than
	        // 2 characters. Non-hex leading characters throw NumberFormatException, which
	        // createDevice wraps in its broad catch.
	        if (128 == source.length() && Integer.valueOf(source.substring(0, 2), 16) > 127)
	        {
	            log.warn("Correcting key: " + source);
	            source = "00" + source;
	        }
	        else
	        {
	            // Both branches log at warn level, so every key value processed here is written to
	            // the log.
	            log.warn("Not correcting key: " + source);
	        }
	        
	        return source;
	    }
	    
	    /**
	     * Registers devices in CloudTalk Cloud.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param uid devices's UID retrieved with {@link createDevice}
	     * @param brand devices's brand (e.g. LG)
	     * @param model devices's model (e.g. N5A1)
	     * @param serial devices's serial number (e.g. 123456789)
	     * 
	     * @return registration information
	     * 
	     * @throws CloudTalkException
	     */
	    public CloudTalkRegistration register (String app, String token, String uid, String brand, String model, String serial) throws CloudTalkException
	    {
	        // Device registration goes through the cookie-capable overload, unlike the email
	        // register above. The reply must have "token" and a "messaging" object holding
	        // "server", "url" and "uid".
	        log.info("Registering: " + uid);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	            data.put("brand", brand);
	            data.put("model", model);
	            data.put("serial", serial);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute(app, token, "POST", "/register", data);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            JSONObject trans = res.getJSONObject("messaging");
	            CloudTalkRegistration registration = new CloudTalkRegistration();
	            
	            registration.setToken(res.getString("token"));
	            // Only JSONException is caught below, so an invalid "url" makes URI.create throw
	            // IllegalArgumentException directly to the caller.
	            registration.setTransport(new CloudTalkTransport(trans.getString("server"), URI.create(trans.getString("url")), trans.getString("uid")));
	            
	            return registration;
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
	    
	    /**
	     * Claims specified device.
	     * 
	     * @param user user's authorization
	     * @param uid devices's UID
	     * 
	     * @throws CloudTalkException
	     */
	    public void claim (CloudTalkAuthorizedUser user, String uid) throws CloudTalkException
	    {
	        log.info("Claiming device: " + uid);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        // The reply is discarded, and authorization comes only from the user's query
	        // parameters.
	        execute(user, "POST", "/claim", data);
	    }
	    
	    /**
	     * Abandons specified device.
	     * 
	     * @param user user's authorization
	     * @param uid devices's UID
	     * 
	     * @throws CloudTalkException
	     */
	    public void abandon (CloudTalkAuthorizedUser user, String uid) throws CloudTalkException
	    {
	        // Counterpart of claim(user, uid), posting the same body to /abandon. The reply is
	        // ignored.
	        log.info("Abandoning device: " + uid);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        execute(user, "POST", "/abandon", data);
	    }

		/**
		 * Posts the app uid and the email to /app/findPassword and returns the reply as is.
		 */
		public JSONObject findPassword(String appUid, String mail) throws CloudTalkException {
			JSONObject data = new JSONObject();
			try {
				data.put("uid", appUid);
				data.put("email", mail);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			JSONObject res = execute("POST", "/app/findPassword", data,timeout);
			return res;
		}

		/**
		 * Posts sid, token, and the old and new passwords (under "oldpwd" and "newpwd") to
		 * /app/resetPassword, which is a different endpoint from the code-based reset methods.
		 */
		public JSONObject fixPassword(String sid, String token, String oldPassword ,String newPassword) throws CloudTalkException
		{
			JSONObject data = new JSONObject();
			try {
				data.put("sid", sid);
				data.put("token", token);
				data.put("oldpwd", oldPassword);
				data.put("newpwd", newPassword);
			} catch (JSONException ex) {
				throw new CloudTalkException("Failed to prepare request.", ex);
			}
			JSONObject res = execute("POST", "/app/resetPassword", data,timeout);
			return res;
		}


		/**
		 * setProtectionLevel sends each constant's name in lower case, so PRIVATE travels as
		 * "private".
		 */
		public enum DeviceProtectionLevel
	    {
	        PRIVATE, SHARED, PUBLIC;
	    }
	    
	    /**
	     * Sets specified device's protection level.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param uid devices's UID retrieved with {@link createDevice}
	     * @param level protection level
	     * 
	     * @throws CloudTalkException
	     */
	    public void setProtectionLevel (String app, String token, String uid, DeviceProtectionLevel level) throws CloudTalkException
	    {
	        log.info("Setting device protection level: " + uid + " => " + level);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	            data.put("protection", level.name().toLowerCase());
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        // Goes through the cookie-capable overload with app and token in the query; only uid
	        // and protection are in the body.
	        execute(app, token, "POST", "/setProtectionLevel", data);
	    }
	    
	    /**
	     * Requests permission to access specific device.
	     * 
	     * @param user user's authorization
	     * @param uid devices's UID
	     * 
	     * @throws CloudTalkException
	     */
	    public void requestPermission (CloudTalkAuthorizedUser user, String uid) throws CloudTalkException
	    {
	        log.info("Requesting permission: " + uid);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        // Authorization comes from the requesting user's query parameters; the body carries
	        // only the device uid.
	        execute(user, "POST", "/requestPermission", data);
	    }
	    
	    /**
	     * Grants permission for the user to access specific device.
	     * 
	     * @param owner device's owner's authorization
	     * @param uid devices's UID
	     * 
	     * @throws CloudTalkException
	     */
	    public void grantPermission (CloudTalkAuthorizedUser owner, String uid, CloudTalkUser user) throws CloudTalkException
	    {
	        // The device owner authorizes through the query string, while the user being granted
	        // access is sent in the body as a nested {type, account} object.
	        log.info("Granting permission: " + uid + " (" + user.getAccount() + "@" + user.getType() + ")");
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	            
	            JSONObject json = new JSONObject();
	            json.put("type", user.getType());
	            json.put("account", user.getAccount());
	            data.put("user", json);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        execute(owner, "POST", "/grantPermission", data);
	    }
	    
	    /**
	     * Withdraws permission from the user to access specific device.
	     * 
	     * @param owner device's owner's authorization
	     * @param uid devices's UID
	     * 
	     * @throws CloudTalkException
	     */
	    public void withdrawPermission (CloudTalkAuthorizedUser owner, String uid, CloudTalkUser user) throws CloudTalkException
	    {
	        // Same body shape as grantPermission, sent to /withdrawPermission.
	        log.info("Withdrawing permission: " + uid + " (" + user.getAccount() + "@" + user.getType() + ")");
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("uid", uid);
	            
	            JSONObject json = new JSONObject();
	            json.put("type", user.getType());
	            json.put("account", user.getAccount());
	            data.put("user", json);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        execute(owner, "POST", "/withdrawPermission", data);
	    }
	    
	    /**
	     * Gets specified device's information.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param uid devices's UID
	     */
	    public CloudTalkDevice getDeviceInfo (String app, String token, String uid, String ACS_token, String q, String t, String from) throws CloudTalkException
	    {
	        // The app token is sent as "appToken", and ACS_token under "token" only when non-null.
	        // q, t and from are sent as given.
	        log.info("Getting device info: " + uid);
	        
	        JSONObject data = new JSONObject();
	        try {
	            data.put("app", app);
	            data.put("appToken", token);
	            data.put("uid", uid);
	            if(ACS_token != null)
	            {
	            	 data.put("token", ACS_token);
	            }
	            data.put("q", q);
	            data.put("t", t);
	            data.put("from", from);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }
	        
	        JSONObject res = execute("POST", "/getDeviceInfo", data, timeout);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            CloudTalkDevice device = new CloudTalkDevice();
	            
	            // "uid" is required, so a missing one fails the call. The other fields use
	            // optString and become empty strings when absent.
	            device.setUid(res.getString("uid"));
	            device.setType(res.optString("type"));
	            device.setBrand(res.optString("brand"));
	            device.setModel(res.optString("model"));
	            device.setSerial(res.optString("serial"));
	            
	            return device;
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
	    
	    /**
	     * Resolves specified device's access interface.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param app_postId devices's UIDs
	     * 
	     * @return device's access interface
	     * 
	     * @throws CloudTalkException
	     */
	    public CloudTalkAccessInterface resolve (String app, String token, String app_postId) throws CloudTalkException
	    {
	        // Runs the bulk resolve without a user, looks up the entry for app_postId and calls
	        // its get(). If the reply has no entry for that id, the lookup yields null and the
	        // resulting NullPointerException is wrapped as "Failed to resolve". CloudTalkException
	        // instances are rethrown unchanged.
	        try
	        {
	            return resolve(app, token, null, app_postId).get(app_postId).get();
	        }
	        catch (CloudTalkException ex)
	        {
	            throw ex;
	        }
	        catch (Exception ex)
	        {
	            throw new CloudTalkException("Failed to resolve", ex);
	        }
	    }
	    
	    /**
	     * Resolves specified devices' access interface.
	     * 
	     * @param app application's (package) name
	     * @param token user's token
	     * @param user if specified, the request is sent with the user's authorization
	     * @param app_postId devices's UIDs
	     * 
	     * @return devices' access interfaces
	     * 
	     * @throws CloudTalkException
	     */
	    public Map<String, CloudTalkBulkResult<CloudTalkAccessInterface>> resolve (String app, String token, CloudTalkAuthorizedUser user, String app_postId) throws CloudTalkException
	    {
	        // app_postId is sent as the single "uid" string, while the reply is read as an array
	        // of devices keyed by their own uids. With no user, the request carries no query
	        // credentials; with a user, the user overload adds them.
	        JSONObject data = new JSONObject();
	        try {
	            data.put("app", app);
	            data.put("token", token);
	            data.put("uid", app_postId);
	        } catch (JSONException ex) {
	            throw new CloudTalkException("Failed to prepare request.", ex);
	        }

	        log.debug("User resolve: " + data.toString());
	        
	        JSONObject res;
	        if (null == user)
	            res = execute("POST", "/resolve", data, timeout);
	        else
	            res = execute(user, "POST", "/resolve", data);
	        
	        if (null == res)
	            throw new CloudTalkException("No response data.");
	        
	        try
	        {
	            JSONArray array = res.getJSONArray("devices");
	            // A LinkedHashMap keeps entries in reply order. A repeated uid replaces the
	            // earlier value but keeps the earlier position.
	            Map<String, CloudTalkBulkResult<CloudTalkAccessInterface>> result = new LinkedHashMap<String, CloudTalkBulkResult<CloudTalkAccessInterface>>();
	            
	            for (int i = 0;i < array.length();i++)
	            {
	                JSONObject json = array.getJSONObject(i);
	                final String uid = json.getString("uid");
	                
	                JSONObject error = json.optJSONObject("error");
	                // A per-device error does not fail the whole call. It is stored as a result
	                // whose get() throws CloudTalkHttpException with the code and reason. A
	                // non-integer "code" throws JSONException, which fails the whole call here.
	                if (null != error)
	                {
	                    final int code = error.getInt("code");
	                    final String reason = error.optString("reason");
	                    log.error("Failed to resolve '" + uid + "': " + code + " " + reason);
	                    result.put(uid, new CloudTalkBulkResult<CloudTalkAccessInterface>()
	                    {
	                        @Override
	                        public CloudTalkAccessInterface get ()
	                               throws Exception
	                        {
	                            throw new CloudTalkHttpException(code, reason);
	                        }
	                    });
	                }
	                else
	                {
	                    // Parsing of "cloud" and "http" is deferred to get(). If "cloud" is
	                    // missing, the failure shows up only when get() is called, as an exception
	                    // thrown from get() rather than from resolve.
	                    final JSONObject cloud = json.optJSONObject("cloud");
	                    final JSONObject http = json.optJSONObject("http");
	                    
	                    result.put(uid, new CloudTalkBulkResult<CloudTalkAccessInterface>()
	                    {
							@Override
	                        public CloudTalkAccessInterface get ()
	                               throws Exception
	                        {
	                            CloudTalkDevice.EndpointInterface httpInterface = null;
	                            
	                            // "http" is optional. When it is absent, the access interface is
	                            // built with a null HTTP endpoint and only the cloud transport is
	                            // set.
	                            if (null != http)
	                                httpInterface = new CloudTalkDevice.EndpointInterface(http.getInt("port"), http.getString("uri"));
	                            
	                            return new CloudTalkAccessInterface(new CloudTalkTransport(cloud.getString("server"), URI.create(cloud.getString("url")), cloud.getString("uid")), httpInterface);
	                        }
	                    });
	                }
	            }
	            
	            return result;
	        }
	        catch (JSONException ex)
	        {
	            throw new CloudTalkException("Failed to process response.", ex);
	        }
	    }
}
