/*
 * Keeps the signed-in account's details in the private "ACC_INFO" preferences file through one
 * shared instance. setUserInfo writes the whole record at once: it blanks q, t and the phone
 * fields and seeds acs_token. The single-key setters then update parts of that record, and
 * removeUserToken wipes every key. Every write uses commit, so the data is stored before the call
 * returns.
 */
package com.VelreRel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AccUtil {
	private static AccUtil sInstance;
	private static Context ctx;
    SharedPreferences mExtraSP;
	private SharedPreferences mSP;

	private AccUtil(Context context) {
		mSP = context.getSharedPreferences("ACC_INFO", Context.MODE_PRIVATE);
		ctx = context;
	}

	/**
	 * The first call creates the instance, and later calls reuse it. The preferences stay bound to
	 * the context of that first call.
	 */
	public static AccUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AccUtil(context);
		}
		ctx = context;
		return sInstance;
	}

	/**
	 * The same user string fills u, user_name, login_email, nick_name and sec_email. getAccount
	 * returns it until setAccount changes u.
	 */
	public void setUserInfo(String qid, String user){
	    mSP.edit()
        .putString("qid", qid)
        .putString("q", "")
        .putString("t", "")
        .putString("u", user)
        .putString("user_name", user)
        .putString("avator_url", "")
        .putString("login_email", user)
        .putString("nick_name", user)
        .putString("sec_email", user)
        .putString("sec_phone_num", "")
        .putString("sec_phone_zone", "")
        .putBoolean("avator_flag", false)
        .putString("acs_token", "0730")
        .commit();
	}
	
	/**
	 * 保存应用内部帐号服务器端返回的token
	 * @param acsToken
	 */
	public void setUserToken(String acsToken){
       mSP.edit()
       .putString("acs_token", acsToken)
       .commit();
	}
	
	public void setAccount(String u)
	{
	    mSP.edit()
	    .putString("u", u)
	    .commit();
	}
	
	/**
	 * Like the other getters, this returns null when the key was never written or after
	 * removeUserToken.
	 */
	public String getAccount()
	{
	    return mSP.getString("u", null);
	}
	
	/**
	 * 从本地获取qid
	 * @return qid
	 */
	public String getQID(){
	    return mSP.getString("qid", null);
	}
	
	/**
	 * 保存q到本地
	 * @param q
	 */
	public void setQ(String q){
        mSP.edit()
        .putString("q", q)
        .commit();
	}
	
	public String getQ(){
	    return mSP.getString("q", null);
	}
	/**
	 * 保存t到本地
	 * @param t
	 */
	public void setT(String t){
        mSP.edit()
        .putString("t", t)
        .commit();
	}
	
	public String getT(){
        return mSP.getString("t", null);
    }
	
	
	/**
	 * 从本地获取 acs_token ;初始化为"0730"
	 * @return acs_token
	 */
    public String getACSToken(){
        return mSP.getString("acs_token", null);
    }
    
    /**
     * Clears every key in the file, not only acs_token, so all getters return null afterward.
     */
    public void removeUserToken(){
        mSP.edit().clear().commit();
    }
}
