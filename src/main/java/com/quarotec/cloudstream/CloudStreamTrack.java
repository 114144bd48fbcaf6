/*
 * Runs one media track over a pair of pooled CloudStream objects, where the first carries media
 * data and the second carries RTCP control packets. A caller opens the streams to learn local and
 * public ports, then supplies track info, peer addresses and ports, and calls setup, which sizes
 * receive buffers, registers peers, starts both streams, begins punching, and schedules periodic
 * receiver reports. Outgoing media goes through send to the packetizer, whose PacketizerHandler
 * writes to the data stream, while DataStreamHandler relays data-stream events to the track
 * callback. close undoes setup and returns the streams to the pool, and timerLock guards the
 * timers that close and the punching thread both cancel.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaHandler;
import com.quarotec.cloudmedia.CloudMediaPayload;
import com.quarotec.cloudmedia.CloudMediaTrackCallback;
import com.quarotec.cloudmedia.CloudMediaTrackInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStreamTrack
{
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Not a buffer size: setup divides the byte count of the buffering window by this to decide
     * how many 2048-byte receive buffers the data stream gets.
     */
    private static final int MTU_SIZE = 1500;
    private final String canonicalName;
    private final int timeoutInSeconds;
    private final int minBufferingLevel;
    private final int bufferingDurationInMillis;
    private final CloudMediaTrackCallback callback;
    /**
     * Reused for every receiver report, so it must hold the 28-byte receiver report plus the SDES
     * chunk padded to four bytes.
     */
    private final ByteBuffer rtcpBuffer = ByteBuffer.allocateDirect(256);
    /**
     * Guards punchTimer and reportTimer, which close cancels on the caller's thread and sendPunch
     * cancels on the punch timer's own thread.
     */
    private final Lock timerLock = new ReentrantLock();

    /**
     * True from the end of setup until close; send refuses data while false, and close only stops
     * timers and streams and dispatches teardown when true.
     */
    private boolean setup = false;
    private final String name;
    private String msgServer;
    private final CloudStreamPool pool;
    private final CloudPacketBufferFactory packetBufferFactory;
    private CloudMediaTrackInfo trackInfo;
    private CloudStreamPacketizer packetizer;
    private CloudStreamDepacketizer depacketizer;
    private List<InetAddress> declaredAddresses;
    private List<InetAddress> addresses;
    /**
     * Index 0 is the data stream and index 1 the control stream; ports pair with declaredAddresses
     * and publicPorts with addresses when setup registers peers.
     */
    private int[] ports, publicPorts;
    private CloudStream[] streams;
    /**
     * Four zero bytes, always sent as a duplicate so the shared buffer's position is never
     * consumed by a send.
     */
    private ByteBuffer punchPacket;
    private Timer punchTimer, reportTimer;
    
    public CloudStreamTrack(String msgSvr, String name, CloudStreamPool pool, CloudPacketBufferFactory factory, String canonicalName, int timeoutInSeconds, int minBufferingLevel, int bufferingDurationInMillis, CloudMediaTrackCallback callback)
    {
        this.msgServer=msgSvr;
        this.name = name;
        this.pool = pool;
        this.packetBufferFactory = factory;
        this.canonicalName=canonicalName;
        this.timeoutInSeconds = timeoutInSeconds;
        this.minBufferingLevel = minBufferingLevel;
        this.bufferingDurationInMillis = bufferingDurationInMillis;
        this.callback=callback;
    }

    /**
     * Gets LAN streams from the pool and attaches DataStreamHandler to the data stream; only slots
     * 0 and 1 of the returned array are filled with local data and control ports, so slots 2 and 3
     * stay 0. A repeated call only logs a warning, then overwrites streams.
     */
    public int[] openForLanMode() throws IOException
    {
        
        if (this.streams != null)
        {
            log.warn("Already open.");
        }
        
        this.streams = pool.openStreamsForLan();
        this.streams[0].setCallback(new DataStreamHandler());
        
        int[] ret = new int[4];
        
        ret[0]=this.streams[0].getLocalPort();
        ret[1]=this.streams[1].getLocalPort();
        
        
        
        return ret;
    }

    /**
     * Same as the no-argument LAN variant, but passes the requested port on to the pool.
     */
    public int[] openForLanMode(int port) throws IOException
    {
        
        if (this.streams != null)
        {
            log.warn("Already open.");
        }
        
        this.streams = pool.openStreamsForLan(port);
        this.streams[0].setCallback(new DataStreamHandler());
        
        int[] ret = new int[4];
        
        ret[0]=this.streams[0].getLocalPort();
        ret[1]=this.streams[1].getLocalPort();
    
        
        return ret;
    }

    /**
     * An empty message server selects the pool's serverless openStreams; otherwise the server is
     * used, and the result holds local data, local control, public data and public control ports
     * in that order.
     */
    public int[] open() throws IOException
    {
        
        if (this.streams != null)
        {
            log.warn("Already open.");
        }
        
        if(this.msgServer.equals(""))
            this.streams = pool.openStreams();
        else
            this.streams = pool.openStreams(this.msgServer);
        
        this.streams[0].setCallback(new DataStreamHandler());
        
        int dataLocalPort=this.streams[0].getLocalPort();
        int controlLocalPort=this.streams[1].getLocalPort();
        int dataPublicPort=this.streams[0].getPublicPort();
        int controlPublicPort=this.streams[1].getPublicPort();
        
        int[] ret = new int[4];
        ret[0]=dataLocalPort;
        ret[1]=controlLocalPort;
        ret[2]=dataPublicPort;
        ret[3]=controlPublicPort;
        
        return ret;
    }

    /**
     * The requested port only reaches the pool when a message server is set; with an empty server
     * it is logged but not used.
     */
    public int[] open(int port) throws Exception
    {
        
        if (this.streams != null)
        {
            log.warn("Already open.");
        }
        
        log.info("open ("+port+")");
        if(this.msgServer.equals(""))
            this.streams = pool.openStreams();
        else
            this.streams = pool.openStreams(this.msgServer,port);
        
        this.streams[0].setCallback(new DataStreamHandler());
        
        int dataLocalPort=this.streams[0].getLocalPort();
        int controlLocalPort=this.streams[1].getLocalPort();
        int dataPublicPort=this.streams[0].getPublicPort();
        int controlPublicPort=this.streams[1].getPublicPort();
        
        int[] ret = new int[4];
        ret[0]=dataLocalPort;
        ret[1]=controlLocalPort;
        ret[2]=dataPublicPort;
        ret[3]=controlPublicPort;
        
        return ret;
    }
    
    /**
     * Requires an open track, since it reads the public IP of the data stream.
     */
    public String getAddress()
    {
        return this.streams[0].getPublicIP();
    }
    
    /**
     * Packetizer and depacketizer are detached and reset before the open check, so even a call on
     * an already closed track resets them before throwing IllegalStateException.
     */
    public void close() throws IOException
    {
        log.info("Closing track: " + this.name);
        
        if (this.packetizer != null)
        {
            this.packetizer.setHandler(null);
            this.packetizer.reset();
        }
        
        if (this.depacketizer != null)
        {
            this.depacketizer.setHandler(null);
            this.depacketizer.reset();
        }
        
        if (this.streams == null)
        {
            throw new IllegalStateException("Already closed.");
        }
        
        if (this.setup)
        {
            // Cancelling under the lock keeps this from interleaving with sendPunch clearing the
            // same punch timer from the timer thread.
            this.timerLock.lock();
            try
            {
                if (this.punchTimer != null)
                {
                    this.punchTimer.cancel();
                    this.punchTimer = null;
                }
                
                if (this.reportTimer != null)
                {
                    this.reportTimer.cancel();
                    this.reportTimer = null;
                }
            }
            finally
            {
                this.timerLock.unlock();
            }
            
            log.info("Stopping streams...");
            for (CloudStream stream : this.streams)
            {
                stream.stop();
            }
            
            this.setup = false;
            
            // A throwing teardown callback is only logged, so the streams still go back to the
            // pool below.
            try
            {
                log.info("Dispatching track teardown: " + this.callback);
                this.callback.onTrackTearDown(this.name);
            }
            catch (Exception ex)
            {
                log.error("Failed to dispatch track teardown: " + this.name, ex);
            }
        }
        
        // Any failure from the pool is logged and swallowed; streams is cleared regardless, so a
        // later close throws IllegalStateException.
        try
        {
            this.pool.close(this.streams);
        }
        catch (Exception e)
        {
            log.info("NO public port");
        }
        
        this.streams = null;
    }
    
    /**
     * Needs open to have run and trackInfo, addresses, declaredAddresses, ports and publicPorts to
     * be set beforehand; when it completes it returns true.
     */
    public boolean setup(CloudStreamPacketizer packetizer, CloudStreamDepacketizer depacketizer)
    {
        log.info("Setting up.");
        
        this.packetizer = packetizer;
        this.depacketizer = depacketizer;
        
        if (packetizer != null)
        {
            packetizer.setHandler(new PacketizerHandler());
        }
        
        if (depacketizer != null)
        {
            // Decoded media from the depacketizer goes straight to the track callback, and the
            // data stream is told the payload type to hand to it.
            depacketizer.setHandler(this.callback);
            this.streams[0].setPayloadType(this.trackInfo.getPayloadType());
            this.streams[0].setDepacketizer(depacketizer);
        }
        
        int bufferingLevel = 0;
        if (this.bufferingDurationInMillis > 0 && this.trackInfo.getKiloBitsPerSeconds() > 0)
        {
            // Multiplying kilobits per second by 128 gives bytes per second (1024 / 8), and the
            // long cast keeps the product from overflowing int; for example, 1000 kbps over 500 ms
            // gives 1000 * 128 * 500 / 1000 = 64000 bytes, and 64000 / 1500 = 42 buffers.
            int bytes = (int) ((long) this.trackInfo.getKiloBitsPerSeconds() * 128 * this.bufferingDurationInMillis / 1000);
            log.info("Data size in " + this.bufferingDurationInMillis + " ms: "  + bytes + " bytes");
            bufferingLevel = bytes / MTU_SIZE;
            log.info("Buffering level: " + bufferingLevel);
        }
        
        // The configured minimum wins over a smaller computed level, including the zero left when
        // buffering duration or bitrate is not positive.
        if (bufferingLevel < this.minBufferingLevel)
        {
            log.warn("Falling back to minimum buffering level: " + this.minBufferingLevel);
            bufferingLevel = this.minBufferingLevel;
        }
        
        // Reached only when the minimum is also 0, so the data stream always ends up with at least
        // one buffer.
        if (bufferingLevel == 0)
        {
            bufferingLevel = 1;
        }
        
        this.streams[0].clearBuffers();
        for (int i = 0; i < bufferingLevel; i++)
        {
            this.streams[0].addBuffer(this.packetBufferFactory.allocate(2048));
        }
        
        // Peers are registered as public addresses with public ports first, then declared
        // addresses with declared ports.
        this.streams[0].clearAddresses();
        for (InetAddress address : this.addresses)
        {
            this.streams[0].addAddress(new InetSocketAddress(address, this.publicPorts[0]));
        }

        for (InetAddress address : this.declaredAddresses)
        {
            this.streams[0].addAddress(new InetSocketAddress(address, this.ports[0]));
        }
        
        this.streams[0].start();
        
        // The control stream gets a single 256-byte buffer and payload type 200.
        this.streams[1].clearBuffers();
        this.streams[1].addBuffer(this.packetBufferFactory.allocate(256));
        this.streams[1].setPayloadType(200);
        
        this.streams[1].clearAddresses();
        for (InetAddress address : this.addresses)
        {
            this.streams[1].addAddress(new InetSocketAddress(address, this.publicPorts[1]));
        }

        for (InetAddress address : this.declaredAddresses)
        {
            this.streams[1].addAddress(new InetSocketAddress(address, this.ports[1]));
        }
        
        this.streams[1].start();
        
        // Both streams send a punch at once; PunchingTask repeats it every second for any stream
        // that has not yet received data.
        this.punchPacket = ByteBuffer.wrap(new byte[4]);
        for (CloudStream stream : this.streams)
        {
            stream.send(this.punchPacket.duplicate());
        }
        
        this.timerLock.lock();
        try
        {
            this.punchTimer = new Timer();
            this.punchTimer.scheduleAtFixedRate(new PunchingTask(), 0L, 1000L);
            
            // Send the RTCP report five times per timeout period.
            log.info("Sending RTCP report every " + (this.timeoutInSeconds / 5) + " seconds");
            this.reportTimer = new Timer();
            // timeoutInSeconds * 200 milliseconds equals timeout / 5 seconds; a 30-second timeout
            // gives a 6000 ms period. The log line uses integer division, so a 7-second timeout
            // logs 1 second while the period is 1400 ms, and a timeout of 0 yields a period Timer
            // rejects with IllegalArgumentException.
            this.reportTimer.scheduleAtFixedRate(new ReportingTask(), 0L, this.timeoutInSeconds * 200);
        }
        finally
        {
            this.timerLock.unlock();
        }
        
        // Set only after the streams and timers are running, so send cannot reach the packetizer
        // before the data stream is started.
        this.setup = true;
        
        if (this.callback != null)
        {
            log.info("Dispatching track setup: " + this.callback);
            this.callback.onTrackSetup(this.name, this.trackInfo);
        }
        
        return this.setup;
    }

    /**
     * Returns false without touching data when setup has not completed or no packetizer was given;
     * otherwise returns the packetizer's result, and its output reaches the data stream through
     * PacketizerHandler.
     */
    public boolean send(long timestamp, long sequence, boolean metadata, boolean refreshing, ByteBuffer data)
    {
        boolean ret;
        if (!this.setup)
        {
            log.error("Not yet setup.");
            ret = false;
        }
        else if (this.packetizer == null)
        {
            log.warn("No packetizer.");
            ret = false;
        }
        else
        {
            ret = this.packetizer.packetize(timestamp, sequence, metadata, refreshing, data);
        }
        
        return ret;
    }
    
    /**
     * Forwards each packetized payload's bytes to the data stream.
     */
    private class PacketizerHandler implements CloudMediaHandler
    {
        @Override
        public void onMedia(CloudMediaPayload media)
        {
            streams[0].send(media.getData());
        }
    }
    
    /**
     * Relays data-stream events to the track callback tagged with the track name; callback
     * exceptions are logged so they never propagate back into the stream.
     */
    private class DataStreamHandler implements CloudStreamCallback
    {
        @Override
        public void onBuffering(int current, int total)
        {
            if (callback != null)
            {
                try
                {
                    callback.onTrackBuffering(name, current, total);
                }
                catch (Exception ex)
                {
                    log.error("Failed to dispatch buffering: " + callback, ex);
                }
            }
        }

        @Override
        public void onConnected(InetSocketAddress address)
        {
            if (callback != null)
            {
                // True when the peer's IP is among the declared addresses; only the InetAddress is
                // compared, so the port plays no part.
                boolean delcared = false;
                if (declaredAddresses != null)
                {
                    delcared = declaredAddresses.contains(address.getAddress());
                }
                
                try
                {
                    callback.onTrackConnected(name, address, delcared);
                }
                catch (Exception ex)
                {
                    log.error("Failed to dispatch buffering: " + callback, ex);
                }
            }
        }

        @Override
        public void onPacket(long sequence, long timestamp, int packetSize, int payloadSize)
        {
            if (callback != null)
            {
                try
                {
                    callback.onTrackPacket(name, sequence, timestamp, packetSize, payloadSize);
                }
                catch (Exception ex)
                {
                    log.error("Failed to dispatch packet: " + callback, ex);
                }
            }
        }
    }

    private class PunchingTask extends TimerTask
    {
        @Override
        public void run()
        {
            sendPunch();
        }
    }
    
    /**
     * A last timestamp of 0 is taken to mean the stream has received nothing yet, so it gets
     * another punch; once no stream needs one, the punch timer cancels itself from inside its own
     * task. The null check covers close having already cancelled it.
     */
    private void sendPunch()
    {
        boolean keepPunching = false;            
        
        log.info("Sending punch packet: " + this.punchPacket.remaining() + " bytes");
        
        for (CloudStream stream : this.streams)
        {
            if (stream.getLastTimestamp() == 0)
            {
                stream.send(this.punchPacket.duplicate());
                keepPunching = true;
            }
        }
            
        if (!keepPunching)
        {
            log.info("Both streams punched; stopping punching.");
            this.timerLock.lock();
            try
            {
                if (this.punchTimer != null)
                {
                    this.punchTimer.cancel();
                    this.punchTimer = null;
                }
            }
            finally
            {
                this.timerLock.unlock();
            }
        }
    }
    
    private class ReportingTask extends TimerTask
    {
        @Override
        public void run()
        {
            sendReceiverReport();
        }
    }
    
    /**
     * Builds a compound RTCP packet in the reused rtcpBuffer, a receiver report followed by an
     * SDES CNAME chunk, and sends it on the control stream.
     */
    private void sendReceiverReport()
    {
        ByteBuffer buffer = this.rtcpBuffer;
        
        ((Buffer) buffer).clear();
        
        // After clear the slice starts at offset 0, so positions inside packet are offsets from
        // the start of rtcpBuffer, while rtcpBuffer's own position stays 0 during writing.
        ByteBuffer packet = buffer.slice();
        
        // Version 2, one report block.
        packet.put((byte) ((2 << 6) | 0x1));
        
        // RTCP Type: Receiver Report (RR), or 201
        packet.put((byte) (0x80 | 0x49));
        
        // A 16-bit length field.
        int lengthPosition = packet.position();
        packet.putShort((short)0);
        
        // A 32-bit SSRC field.
        packet.putInt(this.hashCode());
        
        // A 24-bit number of packets lost
        packet.putInt(this.streams[0].getNumberOfLostPackets() & 0x00FFFFFF);
        
        // A 32-bit highest sequence number received
        packet.putInt(this.streams[0].getHighestSequenceNumber() & 0xFFFFFFFF);
        
        // A 32-bit jitter field
        packet.putInt(0);
        
        // A 32-bit last SR packet (LSR) field
        packet.putInt(0);
        
        // The delay, in units of 1/65536 seconds, between receiving the last 
        // SR packet from source and sending this reception.
        packet.putInt(0);
            
        // The report is 8 header bytes plus five 4-byte fields, so packetLength is 28 and the
        // length field written below is 28 / 4 - 1 = 6.
        int packetLength = packet.position(); 
        ((Buffer) packet).position(lengthPosition);
        
        // 16-bit length in 32-bit words less one.
        packet.putShort((short) (((packetLength / 4) - 1) & 0xFFFF));
        
        ((Buffer) packet).position(packetLength);
        
        // Send a compound SSRC/CNAME packet after the receiver report every time
        ByteBuffer compound = packet.slice();
        
        // Version 2, one chunk.
        compound.put((byte) ((2 << 6) | 0x1));
        
        // RTCP Type: SDES
        compound.put((byte) (0x80 | 0x4a));
        
        // A 16-bit length field.
        lengthPosition = compound.position();
        compound.putShort((short) 0);
        
        // A 32-bit SSRC field.
        compound.putInt(this.hashCode());
        
        // An 8-bit CNAME item type.
        compound.put((byte)1);
        
        // An 8-bit length field.
        compound.put((byte)(this.canonicalName.length() & 0xff));
        
        // The CNAME.
        compound.put(this.canonicalName.getBytes());
            
        // Rounds the SDES chunk up to a multiple of four bytes; a 10-byte CNAME gives
        // 1+1+2+4+1+1+10 = 20 bytes, no padding and a length field of 4, while an 11-byte CNAME
        // gives 21, padded to 24, with a length field of 5.
        int compoundLength = (compound.position() + 3) / 4 * 4;
        
        int paddings = compoundLength - compound.position();
        for(int i = 0; i < paddings; ++i)
        {
            compound.put((byte)0);
        }
        
        ((Buffer) compound).position(lengthPosition);
        
        // 16-bit length in 32-bit words less one.
        compound.putShort((short) (((compoundLength / 4) - 1) & 0xFFFF));
        
        ((Buffer) buffer).position(buffer.position() + packetLength + compoundLength);
        
        ((Buffer) buffer).flip();
        
        log.info("Sending RTCP receiver report: " + buffer.remaining() + " bytes");
        
        try
            {
                // A duplicate keeps the send from moving rtcpBuffer's position, and catching the
                // exception keeps a failed send from escaping the TimerTask, which would end the
                // report timer's thread.
                this.streams[1].send(buffer.duplicate());
            }
        catch(Exception e)
            {
                log.warn("sending receive report error ="+e.toString());
            }
    }

    public int getTimeoutInSeconds()
    {
        return this.timeoutInSeconds;
    }
    
    public int getMinBufferingLevel()
    {
        return this.minBufferingLevel;
    }
    
    public int getBufferingDurationInMillis()
    {
        return this.bufferingDurationInMillis;
    }
    
    /**
     * setup reads the payload type and bitrate from this, so it must be set before setup.
     */
    public void setTrackInfo(CloudMediaTrackInfo trackInfo)
    {
        this.trackInfo = trackInfo;
    }

    public CloudMediaTrackInfo getTrackInfo()
    {
        return this.trackInfo;
    }

    public List<InetAddress> getDeclaredAddresses()
    {
        return this.declaredAddresses;
    }

    /**
     * Used by setup to register peers and by onConnected to decide whether a connected peer was
     * declared.
     */
    public void setDeclaredAddresses(List<InetAddress> declaredAddresses)
    {
        this.declaredAddresses = declaredAddresses;
    }

    public List<InetAddress> getAddresses()
    {
        return this.addresses;
    }

    /**
     * Paired with publicPorts when setup registers the reachable peers of each stream.
     */
    public void setAddresses(List<InetAddress> addresses)
    {
        this.addresses = addresses;
    }

    public int[] getPorts()
    {
        return this.ports;
    }

    /**
     * Index 0 is the data port and index 1 the control port for declared addresses.
     */
    public void setPorts(int[] ports)
    {
        this.ports = ports;
    }
    
    public int[] getPublicPorts()
    {
        return this.publicPorts;
    }

    /**
     * Index 0 is the data port and index 1 the control port for the addresses list.
     */
    public void setPublicPorts(int[] ports)
    {
        this.publicPorts = ports;
    }
}
