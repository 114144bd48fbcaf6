/*
 * Relays one media track through a single channel in one direction: an incoming track pulls from
 * the relay, and an outgoing track pushes to it. Callers set the track info, then call open, which
 * builds the channel and resets the setup flag, then setup, which reports the track to the
 * callback and enables send. One inner handler receives channel events; for incoming data it
 * filters by MIME type, counts the packet, annotates it and hands it on as media. close reports
 * teardown once and releases whichever channel is open.
 */
package com.quarotec.cloudrelay;

import com.quarotec.cloudmedia.CloudMediaAnnotator;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;
import com.quarotec.cloudtalk.CloudHostnameResolver;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.channel.CloudConnection;
import com.quarotec.cloudtalk.channel.CloudConnectionCallback;
import com.quarotec.cloudtalk.channel.CloudTalkChannel;
import com.quarotec.cloudtalk.channel.CloudTalkChannelListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudRelayTrack
{
	// -----------------------------
	// Attributes
	// -----------------------------
	
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * One instance serves as both connection callback and channel listener for whichever channel
	 * open creates.
	 */
	private final ChannelHandler handler = new ChannelHandler();
	
	private final CloudHostnameResolver resolver;
    private final String name;
    private final CloudMediaTrackCallback callback;
    private final boolean outgoing;
    
    private Set<String> mimeTypes;
    private CloudMediaAnnotator annotator;
    
    /**
     * At most one of these is non-null while open, chosen by the outgoing flag.
     */
    private CloudRelayChannel pullChannel;
    private CloudRelayPushChannel pushChannel;
    
    /**
     * Set by setup, cleared by open and close; send refuses to run while it is false.
     */
    private boolean setup;
    /**
     * uid, token and media are not used by open; send passes them with every pushed part.
     */
    private String uid;
    private String token;
    private String media;
    
    private CloudMediaTrackInfo trackInfo;
    
    // -----------------------------
    // Constructors
    // -----------------------------
    
    /**
     * Constructor.
     */
    public CloudRelayTrack(
    		CloudHostnameResolver resolver,
    		String name,
    		CloudMediaTrackCallback callback,
    		boolean outgoing
    		)
    {
    	this.resolver = resolver;
        this.name = name;
        this.callback = callback;
        this.outgoing = outgoing;
    }
    
    // -----------------------------
    // Properties
    // -----------------------------

    public boolean isOutgoing()
    {
    	return this.outgoing;
    }
    
    public void setUid(String value)
    {
    	this.uid = value;
    }
    
    public void setToken(String value)
    {
    	this.token = value;
    }
    
    public void setMedia(String value)
    {
    	this.media = value;
    }
    
    public String getUid()
    {
    	return this.uid;
    }
    
    public String getToken()
    {
    	return this.token;
    }

    public String getMedia()
    {
    	return this.media;
    }
    
    // -----------------------------
    // Functions
    // -----------------------------
    
    public void open(URI url, Set<String> mimeTypes, CloudMediaAnnotator annotator, String auid, String cuid, String relayToken, String key, int connectTimeout, int retry, int incrementalBackoff, ByteBuffer buffer) throws CloudTalkException
    {
        // A track opens once; close sets both channels back to null, which allows it to be opened
        // again.
        if(this.pullChannel!=null || this.pushChannel!=null)
            throw new IllegalStateException("Already open.");

        // Incoming tracks pull with the relay credentials and key; outgoing tracks push to the URL
        // alone.
        if(!outgoing)
        {
	        log.info("Opening incoming channel: "+url+" / "+key);
	        // Timeouts arrive in seconds and are converted to milliseconds; e.g. connectTimeout 5
	        // becomes 5000.
	        pullChannel = new CloudRelayChannel(resolver, url, connectTimeout*1000, auid, cuid, relayToken, key);
	        pullChannel.setCallback(handler);
	        pullChannel.addListener(handler);
	        // setTrackInfo must already have been called, because the read timeout comes from
	        // trackInfo.
	        pullChannel.connect(connectTimeout*1000, trackInfo.getTimeout()*1000, retry, incrementalBackoff, buffer);
        }
        else
        {
	        log.info("Opening outgoing channel: "+url);
	        pushChannel = new CloudRelayPushChannel(resolver, url, false);
	        pushChannel.setCallback(handler);
	        pushChannel.connect(connectTimeout*1000, trackInfo.getTimeout()*1000, retry, incrementalBackoff);
        }
        
        this.mimeTypes = mimeTypes;
        this.annotator = annotator;
        // The filter and annotator are stored only after connecting, and setup is reset, so setup
        // must be called again after each open before send works.
        this.setup = false;
    }
    
    public void close() throws IOException
    {
        // Teardown is reported only if setup was reported; the flag is cleared first, so a second
        // close does not report it again.
        if(setup)
        {
        	setup = false;
            try
            {
                log.info("Dispatching track teardown: "+callback);
                callback.onTrackTearDown(name);
            }
            catch(Exception ex)
            {
                log.error("Failed to dispatch track teardown: "+name, ex);
            }
        }
        
        try
        {
        	if(pullChannel!=null)
        	{
        		pullChannel.close(false);
        		pullChannel = null;
        	}
        	
        	if(pushChannel!=null)
        	{
        		pushChannel.close(false);
        		pushChannel = null;
        	}
        }
        catch(CloudTalkException ex)
        {
        	throw new IOException("Failed to close channel.", ex);
        }
    }

    /**
     * Returns false without sending unless setup has been called and the track is outgoing.
     */
    public boolean send(long time, long sequence, boolean metadata, boolean refreshing, ByteBuffer payload)
    {
        if(!this.setup)
        {
        	log.error("Not yet setup.");
        	return false;
        }
        
        if(!outgoing)
        {
        	log.error("Not outgoing track.");
        	return false;
        }
        
        // Sends with the first MIME type that iteration over the set yields, or null if the set is
        // empty.
        return pushChannel.send(
        	uid,
        	token,
        	media,
        	mimeTypes.size()<1 ? null : mimeTypes.iterator().next(),
        	time,
        	sequence,
        	metadata,
        	refreshing,
        	payload
        	);
    }
    
    // -----------------------------
    // Infos
    // -----------------------------

    public void setTrackInfo(CloudMediaTrackInfo trackInfo)
    {
        this.trackInfo = trackInfo;
    }

    public CloudMediaTrackInfo getTrackInfo()
    {
        return this.trackInfo;
    }
    
    // -----------------------------
    // Helpers
    // -----------------------------

    public void setup() {
        
		// dispatch track setup
        setup = true;
        if(callback!=null)
        {
            log.info("Dispatching track setup: "+callback);
            callback.onTrackSetup(name, trackInfo);
        }
    }
    
    private class ChannelHandler implements CloudConnectionCallback, CloudTalkChannelListener
    {
		@Override
		public void onConnecting(CloudConnection conn, int countDown)
		{
			log.warn("Connecting in "+countDown+" second(s).");
		}

		@Override
		public void onConnected(CloudConnection conn, URI baseUrl)
		{
			log.warn("Connected: "+baseUrl);
		}
		
		@Override
		public void onDisconnected(CloudConnection conn, Throwable t)
		{
			log.warn("Disconnected. "+t);
		}

		@Override
		public void onMessageReceived(CloudTalkChannel conn, int status, InetAddress sourceAddress, InetAddress publicAddress, long sequence, String mimeType, long time, ByteBuffer buffer)
		{
			// A null MIME set accepts everything; otherwise the type is lowercased before lookup,
			// so the set must hold lowercase entries, and a message with no type is dropped.
			if(mimeTypes!=null && (mimeType==null || !mimeTypes.contains(mimeType.toLowerCase())))
			{
				log.warn("Unexpected MIME type: "+mimeType+" vs "+mimeTypes);
				return;
			}
			
			// The callback is told the packet's size before the payload is dispatched; any
			// exception from the callback or annotator is logged and the message dropped.
			try
			{
	    		// count
	    		callback.onTrackPacket(name, sequence, time, status, buffer.remaining());
	            
	            // dispatch
	    		CloudMediaPayload payload = new CloudMediaPayload(sequence, time, false, true, buffer);
	            // The annotator is optional and may change the payload before onMedia sees it.
	            if(annotator!=null)
	            {
	            	annotator.annotate(payload);
	            }
	            callback.onMedia(payload);
			}
			catch(Exception ex)
			{
				log.error("Failed to dispatch media.", ex);
			}
		}
    }
}
