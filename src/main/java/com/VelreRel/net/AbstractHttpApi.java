/*
 * Declares the network operations the request code relies on. JSON envelopes are posted through a
 * CloudTalkJsonClient and the reply goes to a Parser, callback-driven requests run on a
 * CloudTalkClient, and Apache form posts are built. The execute overloads take a namespace, a
 * target and, optionally, an auth token and a JSON body. The doJsonPost overloads mirror them,
 * adding an agent and a parser, and return the parsed KindroidType. Call createJsonPost first to
 * get the agent that doJsonPost needs; in HttpApi it also fixes where execute posts.
 */
package com.VelreRel.net;

import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.parser.json.Parser;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;

public interface AbstractHttpApi {
    void doPost(CloudTalkClient client, URI url,
                       String uid, CloudTalkRequest request, CloudTalkCallback callback)
            throws JSONException;

    CloudTalkUserClient createUserClient(URI apiUri, String type, int timeoutInSeconds);
    CloudTalkJsonClient createJsonPost(URI apiUri, String to) throws JSONException;

    /**
     * Overloads that lack authToken or jsonData behave, in HttpApi, as if null were passed for
     * them.
     */
    JSONObject execute(String namespace,String to, JSONObject jsonData) throws CloudTalkException, JSONException;
    JSONObject execute(String namespace,String to, String authToken, JSONObject jsonData) throws CloudTalkException, JSONException;

    JSONObject execute(String namespace, String to, String authToken) throws CloudTalkException, JSONException;
    JSONObject execute(String namespace, String to) throws CloudTalkException, JSONException;
    KindroidType doJsonPost(CloudTalkJsonClient agent, String namespace, String to, Parser<? extends KindroidType> parser) throws JSONException, CloudTalkException, kindroidCredentialsException;
    KindroidType doJsonPost(CloudTalkJsonClient agent, String namespace, String to, JSONObject jsonData,
                       Parser<? extends KindroidType> parser) throws JSONException, CloudTalkException, kindroidCredentialsException;
    KindroidType doJsonPost(CloudTalkJsonClient agent, String namespace, String to, String authToken, Parser<? extends KindroidType> parser) throws JSONException, CloudTalkException, kindroidCredentialsException;
    KindroidType doJsonPost(CloudTalkJsonClient agent, String namespace, String to, String authToken, JSONObject jsonData,
                       Parser<? extends KindroidType> parser) throws JSONException, CloudTalkException, kindroidCredentialsException;
    /**
     * It declares no checked exception, so an encoding failure has to surface as an unchecked one.
     */
    HttpPost createHttpPost(String url, NameValuePair... nameValuePairs);
}
