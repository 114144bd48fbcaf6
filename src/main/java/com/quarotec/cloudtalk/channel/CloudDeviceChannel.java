/*
 * Configures a pull channel for one device by supplying the superclass hooks: the base URL given
 * at construction, fixed probe and pull paths, and a JSON request body that carries the device
 * token. A private registration step tries each client in turn. For each client it signs that
 * client's nonce with the device key, and it stops at the first success or at a 401 or 410
 * rejection. Ping runs the system ping tool as a reachability check for diagnostics.
 */
package com.quarotec.cloudtalk.channel;

import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkHttpException;
import com.quarotec.cloudtalk.client.CloudTalkDevice;
import com.quarotec.cloudtalk.client.CloudTalkDeviceClient;
import com.quarotec.cloudtalk.client.CloudTalkPrivateKey;
import com.quarotec.cloudtalk.client.CloudTalkRegistration;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.commons.codec.binary.Hex;

public class CloudDeviceChannel extends CloudHttpPullChannel {
  private String token;
  private CloudTalkDeviceClient[] clients;
  private String uid;
  private CloudTalkPrivateKey key;
  private String brand;
  private String model;
  private String serial;
  private CloudTalkDevice.EndpointInterface httpInterface;
  private String qid;
  private CloudTalkRegistration registration;
  private String url;
  
  /**
   * The url string is parsed only when getBaseUrl runs, so a malformed value surfaces there as a
   * URISyntaxException.
   */
  public CloudDeviceChannel(String token, String url, CloudHostnameResolver resolver) {
    super(resolver);
    this.token = token;
    this.url = url;
  }

  public CloudTalkDevice.EndpointInterface getHttpInterface() {
    return httpInterface;
  }

  public void setHttpInterface(CloudTalkDevice.EndpointInterface httpInterface) {
    this.httpInterface = httpInterface;
  }
  
  private CloudTalkRegistration register() throws Exception
  {
    // Clients are tried in array order, and the first successful registration is returned.
    for( CloudTalkDeviceClient client : clients ) {
      try {
        String nonce = client.authenticate(uid);
        // The nonce is read as hex: it is decoded to bytes, signed with the private key, and the
        // signature is re-encoded as a lowercase hex string.
        String signature = new String ( Hex.encodeHex(key.sign(Hex.decodeHex(nonce.toCharArray()))));
        CloudTalkRegistration registration = client.register(uid, signature, brand, model, serial, httpInterface, qid);
        return registration;
      } catch( Exception ex ) {
        if( ex instanceof CloudTalkHttpException ) {
          int code = ( (CloudTalkHttpException) ex).getCode();
          // A 401 or 410 from any client aborts the whole attempt instead of moving on to the next
          // client; any other failure is logged and the loop continues.
          if( code == 401 || code == 410 ) {
            throw ex;
          }
        }
        String res = Ping(System.getProperty("renvidex.ping.host", "127.0.0.1"));//用来测试云端通信，在get register网络时候 Ping 不同的网站，做对比测试
        log.warn("Failed to register against("+res+"): " + client.getBaseUrl(), ex);
      }
    }
    // Reached when every client failed with something other than 401 or 410, or when the array is
    // empty.
    throw new CloudTalkException("Failed to register.");
  }

  @Override
  protected URI getBaseUrl() throws Exception {
    return new URI(url);
  }

  @Override
  protected String getProbeUri() throws Exception {
    return "/probe";
  }

  @Override
  protected String getPullUri() throws Exception {
    return "/v1/pull"; 
  } 
  
  /**
   * 测试连接功能
   * cloudtalk	:对方的ip地址或者域名
   * 返回 "success" 或 "failed"，出错时返回空字符串
   */
  public String Ping(String cloudtalk) 

	{
	String resault = "";
		try {
			
			// ping -c 3-w 10 表示发送3次ECHO_REQUEST 报文,超时时间为10秒
			Process p = Runtime.getRuntime().exec(new String[] { "ping", "-c", "3", "-w", "10", cloudtalk });

			// waitFor blocks until ping exits, and its exit status alone decides the result.
			int status = p.waitFor();

			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}

			// Exit status 0 gives "success"; any non-zero status, such as no replies before the
			// timeout, gives "failed".
			if (status == 0) {
				resault = "success";
				return resault;
				
			} else {
				resault = "failed";
				return resault;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		// Reached only when starting or waiting on the process threw, so the caller gets an empty
		// string.
		return resault;
	}

  @Override
  protected String getDataObject() throws Exception {
    JSONObject data = new JSONObject();
    // The body holds one field: a token of abc becomes {"token":"abc"}, and a null token leaves
    // the object empty, as {}.
    try { 
      data.put("token", token);
      return data.toString();
    } catch( JSONException ex ) {
      throw new CloudTalkException("Failed to prepare request.",ex);
    }
  }
}
