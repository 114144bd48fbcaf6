package com.renvidex;

import java.net.URI;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The app's fixed settings: its cloud, its identity there, and where it keeps its files.
 */
public final class Const {

	/** The app API's base URL; the system property renvidex.server points it elsewhere. */
	public static final String APP_SERVER_DOMAIN = System.getProperty("renvidex.server", "http://127.0.0.1:18080");

	/** The servers the app authenticates to; the splash compares them with APP_SERVER_DOMAIN. */
	public static final URI[] SERVER_URLS = { URI.create(APP_SERVER_DOMAIN) };

	public static final String APPID = "renvidex-android";

	/** The app's RSA key as "hexModulus:hexPrivateExponent"; the cloud holds its public half. */
	public static final String APPKEY = "00be371802008eb220f044cb7e12fd12618df24cca2919d4c0685c50ebb4819511416fbe1ff2748f0b34ceaa74580a98eda29da1fc4d700ea9396cf0f705eca27c27d25ca707baab9de86a7f72f82bbc8d37259ba9395920beeb42bd9979d09ba30669032d87289cb7da9c27e474e996ce7fb2c2eef5c32b50a8b2302a9a611ce3:709364c7129361833310542b2a8bd2cc1fd96e6f1b4229733290a867c7ae058e6fdef5742ce7a51d29c4c28716f036b035d4fb60ba67fe9552e251feb0e7eb05700610b889e79bdcda0720728651beb078f654926e68792fa224386a1c397e2f811436530b41ea1c8e404b481b88996eeb3d454489352c5561d92a956977a499";

	/** The push server, as the login reply names it. */
	public static String DATA_SERVER_DOMAIN = "127.0.0.1";

	public static int DATA_SERVER_PORT = 80;

	public static final int ProjectMode = 1;

	public static final int ksDEVICETYPE = 1;

	public static final String KSchannel = "renvidex";

	public static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static final float Zoom = 1.0f;

	public static final String SHARE_URL = APP_SERVER_DOMAIN + "/share";

	public static final String FILE_THRUMBNAIL = "Thrumbnail";

	public static final String LOCAL_FILE_DIRECTORY = "RenviDex";

	public static final String PIC_CACHE_DIRECTORY = "Renvidex/cache";
}
