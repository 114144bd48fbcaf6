/*
 * Builds the upload URL for each pushed part by appending media time, sequence and a priority to
 * the channel URL.
 */
package com.quarotec.cloudrelay;

import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.channel.CloudHttpPushChannel;

import java.net.URI;
import java.nio.ByteBuffer;

public class CloudRelayPushChannel extends CloudHttpPushChannel
{
    public CloudRelayPushChannel(CloudHostnameResolver hostnameResolver, URI url, boolean binary)
    {
        super(hostnameResolver, url, binary);
    }

	@Override
	protected URI createSinglePartUrl(URI url, String mimeType, long mediaTime, long sequence, boolean metadata, boolean refresh, ByteBuffer buffer)
	{
        // Priority counts the flags that are set: 0 for neither, 1 for refresh or metadata, 2 for
        // both.
        int priority = 0;
        if (refresh)
            priority++;
        if(metadata)
        	priority++;
        
        // Parameters are joined with "&", so the given URL must already carry a query string; e.g.
        // time 900, sequence 7 and metadata only give "...&mediaTime=900&sequence=7&priority=1".
        URI fullUrl = URI.create(url.toString()+"&mediaTime="+mediaTime+"&sequence="+sequence+"&priority="+priority);
        return fullUrl;
	}
}
