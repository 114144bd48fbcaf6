/*
 * Supplies what a pull channel needs to reach a relay: a base URL, fixed probe and pull paths, and
 * a JSON request body built from the stored token, auid, cuid and key. The parent
 * CloudHttpPullChannel calls these overrides. The one-argument constructor leaves every field
 * null, so getBaseUrl then returns null.
 */
package com.quarotec.cloudrelay;

import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.channel.CloudHttpPullChannel;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

public class CloudRelayChannel extends CloudHttpPullChannel
{
	private URI url;
	private String timeout;
	private String auid;
	private String cuid;
	private String relayToken;
	private String key;
	
    public CloudRelayChannel(CloudHostnameResolver hostnameResolver, URI url, int probeTimeout, String auid, String cuid, String relayToken, String key)
    {
        super(hostnameResolver);
        this.url = url;
        // Kept as text; CloudRelayTrack passes its connect timeout here already multiplied by
        // 1000.
        this.timeout = String.valueOf(probeTimeout);
        this.auid = auid;
        this.cuid = cuid;
        this.relayToken = relayToken;
        this.key = key;
    }

    public CloudRelayChannel(CloudHostnameResolver hostnameResolver)
    {
        super(hostnameResolver);
    }
    
	@Override
	protected URI getBaseUrl() throws Exception
	{
		return url;
	}

	@Override
	protected String getProbeUri() throws Exception
	{
		return "/v1/probe";
	}

	@Override
	protected String getPullUri() throws Exception
	{
		return "/v1/pullRelay";
	}

	@Override
	protected String getDataObject() throws Exception
	{
		// Built fresh on each call from the current fields, with "type" fixed to android; a JSON
		// failure is rethrown as CloudTalkException.
		JSONObject data = new JSONObject();
		try
		{
			data.put("type", "android");
			data.put("token", this.relayToken);
			data.put("auid", this.auid);
			data.put("cuid", this.cuid);
			data.put("key", this.key);
			return data.toString();
		}
		catch(JSONException ex)
		{
			throw new CloudTalkException("Failed to prepare request.", ex);
		}
	}
}
