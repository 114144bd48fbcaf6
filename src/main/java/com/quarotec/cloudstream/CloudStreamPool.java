/*
 * Opens pairs of UDP channels on adjacent local ports, the first wrapped as a CloudDataStream and
 * the second as a CloudReportStream, and keeps every returned pair in a map keyed by public port
 * until close() takes it back. Three open variants walk a shared port cursor through the range
 * fixed at construction, advancing it across calls. The other two start from a port the caller
 * gives and step by 6. The non-LAN variants send each socket's one-byte probe to a server on port
 * 9000 and read the address it reports back. The LAN variants skip that exchange and use the local
 * port instead.
 */
package com.quarotec.cloudstream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStreamPool {
    /**
     * Every open path writes to this logger at warn level, including on success.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the live streams keyed by their public port, guarded by its own monitor; a second
     * stream with the same public port replaces the first entry.
     */
    private final TreeMap<Integer, CloudStream> streams = new TreeMap<Integer, CloudStream> ();

    /**
     * Lowest port of the range; the cursor wraps back here when a retry runs past maxPort.
     */
    private final int minPort;
    /**
     * Exclusive upper bound: with minPort 40000 and numPort 100, ports 40000..40099 are usable and
     * maxPort is 40100.
     */
    private final int maxPort;

    /**
     * Next port to try for a data channel; its report channel takes currentPort + 1, so each
     * attempt uses two ports.
     */
    private int currentPort;

    /**
     * startPort is not checked against the range, so the first attempt may fall outside [minPort,
     * maxPort).
     */
    public CloudStreamPool(int minPort, int startPort, int numPort) {
        this.minPort = minPort;
        this.maxPort = minPort + numPort;
        this.currentPort = startPort;
    }

    /**
     * Starts the cursor at the bottom of the range.
     */
    public CloudStreamPool(int minPort, int numPort) {
        this(minPort, minPort, numPort);
    }

    /**
     * Reads the cursor without locking, so a concurrent open may move it right after this returns.
     */
    public int getCurrentPort() {
        return this.currentPort;
    }

    /**
     * Returned streams must be closed by users themselves.
     */
    public CloudStream[] openStreams() throws IOException {
        // The pair is found on the pool cursor (this.currentPort), not on this local copy, so the
        // cursor keeps its new value after the call returns.
        int currentPort = this.currentPort;

        DatagramChannel[] channels = new DatagramChannel[2];

        String[] channelsIP = new String[2];
        int[] channelsPort = new int[2];

        // Retries until one attempt binds both ports and gets a reply for both sockets; a failed
        // attempt nulls both slots so the loop runs again.
        while (channels[0] == null || channels[1] == null) {
            // Find out 2 consecutive ports
            // data,  in[ 0]
            // report,in[ 1]
            channels[0] = DatagramChannel.open();
            // Address reuse is enabled before bind, so the option applies when the socket takes
            // its port.
            channels[0].socket().setReuseAddress(true);
            channels[1] = DatagramChannel.open();
            channels[1].socket().setReuseAddress(true);

            try {
                // If either bind fails, the IOException skips the probe and goes to the retry
                // path, which closes both channels.
                channels[0].socket().bind(new InetSocketAddress( this.currentPort));
                channels[1].socket().bind(new InetSocketAddress( this.currentPort + 1));
                // Find out p2p address

                for(int i=0;i<2;i++){
                    // The probe is a single byte; only the reply's contents are used.
                    byte[] sendData = new byte[1];
                    sendData[0] = 'f';
                    InetAddress serverAddr = InetAddress.getByName("203.0.113.48");
                    DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, 9000);
                    channels[i].socket().send(dp);

                    byte[] recevieData = new byte[1024];
                    DatagramPacket dp_rec = new DatagramPacket(recevieData, recevieData.length);
                    // With a 200 ms timeout, a missing reply throws SocketTimeoutException, an
                    // IOException, so the pair is dropped and the next ports are tried.
                    channels[i].socket().setSoTimeout(200);
                    channels[i].socket().receive(dp_rec);

                    String ip = "";
                    // Reply bytes 1 to 4 form a dotted IPv4 address; adding 256 to a negative
                    // signed byte gives its unsigned value, so -64 becomes 192.
                    if(recevieData[1] < 0){
                        ip += recevieData[1] + 256;
                    }else{
                        ip += recevieData[1];
                    }
                    ip += ".";
                    if(recevieData[2] < 0){
                        ip += recevieData[2] + 256;
                    }else{
                        ip += recevieData[2];
                    }
                    ip += ".";
                    if(recevieData[3] < 0){
                        ip += recevieData[3] + 256;
                    }else{
                        ip += recevieData[3];
                    }
                    ip += ".";
                    if(recevieData[4] < 0){
                        ip += recevieData[4] + 256;
                    }else{
                        ip += recevieData[4];
                    }

                    // The port is little-endian in bytes 5 and 6: byte 6 = 31 and byte 5 = -112
                    // give 31*256 + (256-112) = 7936 + 144 = 8080.
                    int port = 0;
                    if(recevieData[6] < 0){
                        port += (recevieData[6]+256)*256;
                    }else{
                        port += (recevieData[6])*256;
                    }
                    if(recevieData[5] < 0){
                        port += (recevieData[5]+256);
                    }else{
                        port += (recevieData[5]);
                    }
                    log.warn("Bound on ports: " + port);

                    channelsIP[i] = ip;
                    channelsPort[i] = port;
                }
                
            } catch (IOException ex) {
                // The cursor moves by 2 here and by 2 more in finally, so a failed attempt skips 4
                // ports while a successful one advances by 2.
                log.warn("Failed to bind ports starting from: " + this.currentPort, ex);
                log.warn("Retry another port.");
                this.currentPort += 2;
                // Range exhaustion resets the cursor to minPort and then throws; because finally
                // still runs, the cursor ends at minPort + 2.
                if (this.currentPort >= this.maxPort) {
                    this.currentPort = this.minPort;
                    channels[1].close();
                    channels[0].close();
                    channels[1] = null;
                    channels[0] = null;
                    throw new IOException("Stream exhausted.");
                }
                // Both channels are closed and cleared so the next iteration opens fresh ones and
                // the while condition stays true.
                channels[1].close();
                channels[0].close();
                channels[1] = null;
                channels[0] = null;
            } finally {
                // Increase port count regardless to prevent potential infinite loop
                this.currentPort += 2;
            }
        }

        // Index 0 is always the data stream and index 1 the report stream, matching the port order
        // of the bind calls.
        CloudStream[] streams = new CloudStream[] { new CloudDataStream(channels[0]), new CloudReportStream(channels[1]) };

        for(int i=0;i<2;i++){
            streams[i].setPublicPort(channelsPort[i]);
            streams[i].setPublicIP(channelsIP[i]);
            // A reported port of 0 falls back to the socket's own local port, so the map key is
            // never left at 0 unless that port is also 0.
            if(channelsPort[i] == 0){
                streams[i].setPublicPort(streams[i].getLocalPort());
            }
        }
        // Registration happens only after both streams are built, so a pair is never
        // half-registered.
        synchronized (this.streams) {
            this.streams.put(streams[0].getPublicPort(), streams[0]);
            this.streams.put(streams[1].getPublicPort(), streams[1]);
        }

        return streams;
    }

    /**
     * Returned streams must be closed by users themselves.
     * only for lan, get local port
     */
    public CloudStream[] openStreamsForLan() throws IOException {
        int currentPort = this.currentPort;

        DatagramChannel[] channels = new DatagramChannel[2];

        String[] channelsIP = new String[2];
        int[] channelsPort = new int[2];

        // Same cursor walk as openStreams(), except no network exchange happens, so only a bind
        // failure triggers a retry.
        while (channels[0] == null || channels[1] == null) {
            // Find out 2 consecutive ports
            // data,  in[ 0]
            // report,in[ 1]
            channels[0] = DatagramChannel.open();
            channels[0].socket().setReuseAddress(true);
            // The 3000 ms timeout stays on the sockets handed to the streams, since nothing here
            // reads from them.
            channels[0].socket().setSoTimeout(3000);
            channels[1] = DatagramChannel.open();
            channels[1].socket().setReuseAddress(true);
            channels[1].socket().setSoTimeout(3000);

            try {
                channels[0].socket().bind(new InetSocketAddress( this.currentPort));
                channels[1].socket().bind(new InetSocketAddress( this.currentPort + 1));

                // The loop fills both slots with an empty IP and port 0; the port is later
                // replaced by the local port.
                for(int i=0;i<2;i++){
                    byte[] sendData = new byte[1];
                    sendData[0] = 'f';
                    // No public address lookup on LAN; the local port is used instead
                    String ip = "";
                    int port = 0;
                    log.warn("Bound on ports: " + port);

                    channelsIP[i] = ip;
                    channelsPort[i] = port;
                }

            } catch (IOException ex) {
                // On a bind failure the cursor advances by 4, as in openStreams(), and exhaustion
                // resets it to minPort before throwing.
                log.warn("Failed to bind ports starting from: " + this.currentPort, ex);
                log.warn("Retry another port.");
                this.currentPort += 2;
                if (this.currentPort >= this.maxPort) {
                    this.currentPort = this.minPort;
                    channels[1].close();
                    channels[0].close();
                    channels[1] = null;
                    channels[0] = null;
                    throw new IOException("Stream exhausted.");
                }
                channels[1].close();
                channels[0].close();
                channels[1] = null;
                channels[0] = null;
            } finally {
                // Increase port count regardless to prevent potential infinite loop
                this.currentPort += 2;
            }
        }

        // With port 0 recorded for both, each stream's public port becomes its local port, which
        // is the value used as the map key.
        CloudStream[] streams = new CloudStream[] { new CloudDataStream(channels[0]), new CloudReportStream(channels[1]) };

        for(int i=0;i<2;i++){
            streams[i].setPublicPort(channelsPort[i]);
            streams[i].setPublicIP(channelsIP[i]);
            if(channelsPort[i] == 0){
                streams[i].setPublicPort(streams[i].getLocalPort());
            }
        }
        synchronized (this.streams) {
            this.streams.put(streams[0].getPublicPort(), streams[0]);
            this.streams.put(streams[1].getPublicPort(), streams[1]);
        }

        return streams;
    }

    /**
     * Returned streams must be closed by users themselves.
     */
    public CloudStream[] openStreamsForLan(int start_port) throws IOException {
        // Unlike the other LAN variant, this walk uses a local cursor starting at start_port and
        // leaves the pool cursor and range untouched.
        int currentPort = start_port;

        DatagramChannel[] channels = new DatagramChannel[2];

        String[] channelsIP = new String[2];
        int[] channelsPort = new int[2];

        // No finally block here: the cursor moves only on failure, by 6, so after a bind failure
        // at start_port the next attempt is start_port + 6.
        while (channels[0] == null || channels[1] == null) {
            // Find out 2 consecutive ports
            // data,  in[ 0]
            // report,in[ 1]
            channels[0] = DatagramChannel.open();
            channels[0].socket().setReuseAddress(true);
            channels[0].socket().setSoTimeout(3000);
            channels[1] = DatagramChannel.open();
            channels[1].socket().setReuseAddress(true);
            channels[1].socket().setSoTimeout(3000);

            try {
                // Only IOException is caught below, so any other exception from bind leaves this
                // method with both channels still open.
                channels[0].socket().bind(new InetSocketAddress( currentPort));
                channels[1].socket().bind(new InetSocketAddress( currentPort + 1));

                for(int i=0;i<2;i++){
                    String ip = "";
                    int port = 0;
                    log.warn("Bound on ports: " + port);

                    channelsIP[i] = ip;
                    channelsPort[i] = port;
                }

            } catch (IOException ex) {
                log.warn("Get public  ports fail starting from: " + currentPort + " ", ex);
                log.warn("Retry another port." + start_port);
                // ping2 runs only for its log line; its outcome does not change the retry.
                try {
                    ping2();
                }catch (Exception e){
                    log.warn("ping fail...");
                }
                channels[0].close();
                channels[1].close();
                channels[1] = null;
                channels[0] = null;

                // The check happens before the step, so the highest port tried is the first one at
                // or past start_port + 5000; with start 10000 that is 15002, and failing there
                // throws.
                if (currentPort >= start_port+5000) {
                    currentPort = start_port;
                    throw new IOException("Stream exhausted.");
                }
                currentPort += 6;
            }
        }

        CloudStream[] streams = new CloudStream[] { new CloudDataStream(channels[0]), new CloudReportStream(channels[1]) };

        for(int i=0;i<2;i++){
            streams[i].setPublicPort(channelsPort[i]);
            streams[i].setPublicIP(channelsIP[i]);
            if(channelsPort[i] == 0){
                streams[i].setPublicPort(streams[i].getLocalPort());
            }
        }
        synchronized (this.streams) {
            this.streams.put(streams[0].getPublicPort(), streams[0]);
            this.streams.put(streams[1].getPublicPort(), streams[1]);
        }

        return streams;
    }

    /**
     * Returned streams must be closed by users themselves.
     */
    public CloudStream[] openStreams(String host) throws IOException {
        int currentPort = this.currentPort;

        DatagramChannel[] channels = new DatagramChannel[2];

        String[] channelsIP = new String[2];
        int[] channelsPort = new int[2];

        // Walks the pool cursor like openStreams(), but probes the given host and allows 1000 ms
        // per reply.
        while (channels[0] == null || channels[1] == null) {
            // Find out 2 consecutive ports
            // data,  in[ 0]
            // report,in[ 1]
            channels[0] = DatagramChannel.open();
            channels[0].socket().setReuseAddress(true);
            // This 3000 ms value is replaced by 1000 ms just before each receive, so the later
            // value is the one in effect when the streams are returned.
            channels[0].socket().setSoTimeout(3000);
            channels[1] = DatagramChannel.open();
            channels[1].socket().setReuseAddress(true);
            channels[1].socket().setSoTimeout(3000);

            log.warn("Robin local port = " + this.currentPort);

            try {
                channels[0].socket().bind(new InetSocketAddress( this.currentPort));
                channels[1].socket().bind(new InetSocketAddress( this.currentPort + 1));
                // Find out p2p address

                for(int i=0;i<2;i++){
                    byte[] sendData = new byte[1];
                    sendData[0] = 'f';
                    // Name resolution happens on each pass, so an unknown host raises
                    // UnknownHostException, an IOException, and is retried on new ports until the
                    // range runs out.
                    InetAddress serverAddr = InetAddress.getByName(host);
                    DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, 9000);
                    long time = System.currentTimeMillis();
                    channels[i].socket().send(dp);

                    byte[] recevieData = new byte[1024];
                    DatagramPacket dp_rec = new DatagramPacket(recevieData, recevieData.length);
                    channels[i].socket().setSoTimeout(1000);
                    channels[i].socket().receive(dp_rec);
                    // The elapsed time covers one send and one reply on a single socket, not the
                    // whole pair.
                    time = System.currentTimeMillis() - time;
                    log.warn("p2p get port time " + time);

                    //get public port and ip
                    String ip = "";
                    // Same decoding as openStreams(): bytes 1..4 give the IPv4 address and bytes 6
                    // and 5 give the high and low bytes of the port.
                    if(recevieData[1] < 0){
                        ip += recevieData[1] + 256;
                    }else{
                        ip += recevieData[1];
                    }
                    ip += ".";
                    if(recevieData[2] < 0){
                        ip += recevieData[2] + 256;
                    }else{
                        ip += recevieData[2];
                    }
                    ip += ".";
                    if(recevieData[3] < 0){
                        ip += recevieData[3] + 256;
                    }else{
                        ip += recevieData[3];
                    }
                    ip += ".";
                    if(recevieData[4] < 0){
                        ip += recevieData[4] + 256;
                    }else{
                        ip += recevieData[4];
                    }

                    int port = 0;
                    if(recevieData[6] < 0){
                        port += (recevieData[6]+256)*256;
                    }else{
                        port += (recevieData[6])*256;
                    }
                    if(recevieData[5] < 0){
                        port += (recevieData[5]+256);
                    }else{
                        port += (recevieData[5]);
                    }
                    log.warn("Bound on ports: " + port);

                    channelsIP[i] = ip;
                    channelsPort[i] = port;
                }

            } catch (IOException ex) {
                log.warn("Failed to bind ports starting from: " + this.currentPort, ex);
                log.warn("Retry another port.");
                this.currentPort += 2;
                // As in the other cursor-based variants, a failed attempt moves the cursor by 4 in
                // total and exhaustion leaves it at minPort + 2.
                if (this.currentPort >= this.maxPort) {
                    this.currentPort = this.minPort;
                    channels[1].close();
                    channels[0].close();
                    channels[1] = null;
                    channels[0] = null;
                    throw new IOException("Stream exhausted.");
                }
                channels[1].close();
                channels[0].close();
                channels[1] = null;
                channels[0] = null;
            } finally {
                // Increase port count regardless to prevent potential infinite loop
                this.currentPort += 2;
            }
        }

        CloudStream[] streams = new CloudStream[2];
        streams[0] = new CloudDataStream(channels[0]);
        streams[1] = new CloudReportStream(channels[1]);

        for(int i=0;i<2;i++){
            streams[i].setPublicPort(channelsPort[i]);
            streams[i].setPublicIP(channelsIP[i]);
            if(channelsPort[i] == 0){
                streams[i].setPublicPort(streams[i].getLocalPort());
            }
        }
        synchronized (this.streams) {
            this.streams.put(streams[0].getPublicPort(), streams[0]);
            this.streams.put(streams[1].getPublicPort(), streams[1]);
        }

        return streams;
    }

    /**
     * Returned streams must be closed by users themselves.
     */
    public CloudStream[] openStreams(String host,int start_port) throws IOException {
        log.warn("P2P Server: " + host);
        int currentPort = start_port;

        DatagramChannel[] channels = new DatagramChannel[2];

        String[] channelsIP = new String[2];
        int[] channelsPort = new int[2];

        // The loop exits only through this flag, which is set after both sockets have a decoded
        // reply, or by the exhaustion throw.
        boolean isGetPublcPort = false;
        while (true) {
            if(isGetPublcPort){
                break;
            }
            // Find out 2 consecutive ports
            // data,  in[ 0]
            // report,in[ 1]
            channels[0] = DatagramChannel.open();
            channels[0].socket().setReuseAddress(true);
            channels[0].socket().setSoTimeout(3000);
            channels[1] = DatagramChannel.open();
            channels[1].socket().setReuseAddress(true);
            channels[1].socket().setSoTimeout(3000);

            log.warn("Robin local port = " + currentPort);

            try {
                log.warn("try port " + currentPort + "...");
                // The local cursor starts at start_port and the pool's range is ignored; a port
                // outside 0..65535 makes InetSocketAddress throw IllegalArgumentException, handled
                // by the general catch below.
                channels[0].socket().bind(new InetSocketAddress( currentPort));
                channels[1].socket().bind(new InetSocketAddress( currentPort + 1));
                // Find out p2p address
                log.warn("try bind port finish..." + start_port);

                for(int i=0;i<2;i++){
                    byte[] sendData = new byte[1];
                    sendData[0] = 'f';
                    log.warn("111: " + start_port);
                    InetAddress serverAddr = InetAddress.getByName(host);
                    log.warn("addr: " + serverAddr);
                    log.warn("222: " + start_port);
                    DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, 9000);
                    log.warn("333: " + start_port);
                    long time = System.currentTimeMillis();
                    log.warn("p2p send port time " + time + " => " + start_port);
                    channels[i].socket().send(dp);

                    byte[] recevieData = new byte[1024];
                    DatagramPacket dp_rec = new DatagramPacket(recevieData, recevieData.length);
                    // A reply must arrive within 1000 ms per socket; otherwise the
                    // SocketTimeoutException sends the pair to the IOException retry.
                    channels[i].socket().setSoTimeout(1000);
                    channels[i].socket().receive(dp_rec);
                    time = System.currentTimeMillis() - time;
                    log.warn("p2p get port time " + time + " => " + start_port);

                    //get public port and ip
                    String ip = "";
                    if(recevieData[1] < 0){
                        ip += recevieData[1] + 256;
                    }else{
                        ip += recevieData[1];
                    }
                    ip += ".";
                    if(recevieData[2] < 0){
                        ip += recevieData[2] + 256;
                    }else{
                        ip += recevieData[2];
                    }
                    ip += ".";
                    if(recevieData[3] < 0){
                        ip += recevieData[3] + 256;
                    }else{
                        ip += recevieData[3];
                    }
                    ip += ".";
                    if(recevieData[4] < 0){
                        ip += recevieData[4] + 256;
                    }else{
                        ip += recevieData[4];
                    }

                    int port = 0;
                    if(recevieData[6] < 0){
                        port += (recevieData[6]+256)*256;
                    }else{
                        port += (recevieData[6])*256;
                    }
                    if(recevieData[5] < 0){
                        port += (recevieData[5]+256);
                    }else{
                        port += (recevieData[5]);
                    }
                    log.warn("Bound on ports: " + port);

                    channelsIP[i] = ip;
                    channelsPort[i] = port;
                }
                // Set only after both loop passes finish, so a failure on the report socket also
                // discards the data socket's result.
                isGetPublcPort = true;

            } catch (IOException ex) {
                log.warn("Get public  ports fail starting from: " + currentPort + " ", ex);
                log.warn("Retry another port." + start_port);
                try {
                    ping2();
                }catch (Exception e){
                    log.warn("ping fail...");
                }
                channels[0].close();
                channels[1].close();
                channels[1] = null;
                channels[0] = null;

                // Checked before stepping by 6, so with start_port 20000 the last attempt is at
                // 25004, the first cursor value at or past 25000.
                if (currentPort >= start_port+5000) {
                    currentPort = start_port;
                    throw new IOException("Stream exhausted.");
                }
                currentPort += 6;
            }catch (Exception ex) {
                log.warn("P2PException." + ex.toString());
                channels[0].close();
                channels[1].close();
                channels[1] = null;
                channels[0] = null;
                if (currentPort >= start_port+5000) {
                    throw new IOException("Stream exhausted.");
                }
                currentPort += 6;
            }
        }

        // The pair is built only after the flag ends the loop, so both channels are bound and have
        // been probed.
        CloudStream[] streams = new CloudStream[2];
        streams[0] = new CloudDataStream(channels[0]);
        streams[1] = new CloudReportStream(channels[1]);

        for(int i=0;i<2;i++){
            streams[i].setPublicPort(channelsPort[i]);
            streams[i].setPublicIP(channelsIP[i]);
            // The server may report port 0, and then the local port becomes the public port.
            if(channelsPort[i] == 0){
                streams[i].setPublicPort(streams[i].getLocalPort());
            }
        }
        // The tracks of a session open their streams on threads of their own.
        synchronized (this.streams) {
            this.streams.put(streams[0].getPublicPort(), streams[0]);
            this.streams.put(streams[1].getPublicPort(), streams[1]);
        }

        return streams;
    }

    /**
     * Runs a single system ping and only logs whether it exited with status 0; callers ignore the
     * result.
     */
    private void ping2() {
        String mPingIpAddrResult = "Fail: IOException";
        Process p;
        try {
            String ipAddress = System.getProperty("renvidex.ping.host", "127.0.0.1");
            // The command string uses the -c count flag of Unix-style ping; where the command
            // cannot start, the IOException leaves the first message in place.
            p = Runtime.getRuntime().exec("ping -c 1 " + ipAddress);
            // Blocks until the ping process exits; an interrupt is caught and only changes the
            // logged message.
            int status = p.waitFor();
            if (status == 0) {
                mPingIpAddrResult = "IP addr can reachable";
            } else {
                mPingIpAddrResult = "Fail: IP addr not reachable";
            }
        } catch (IOException e) {
        } catch (InterruptedException e) {
            mPingIpAddrResult = "Fail: InterruptedException";
        }
        log.warn("ping Result {}" ,mPingIpAddrResult);
    }

    /**
     * Each stream is looked up by its current public port; a stream whose port changed after
     * opening will not be found.
     */
    public void close(CloudStream[] streams) throws IOException {
        for (CloudStream stream : streams) {
            try {
                CloudStream removed;
                synchronized (this.streams) {
                    // Removal is done under the map's lock, but close() on the stream runs after
                    // the lock is released.
                    removed = this.streams.remove(stream.getPublicPort());
                }
                // The RuntimeException is not caught by the IOException handler, so it ends the
                // loop and leaves later streams in the array unclosed and still registered.
                if (removed == null) {
                    // Not under management
                    throw new RuntimeException("Not under management: " + stream);
                }
                // A close failure is only logged, so the loop continues with the next stream.
                removed.close();
            } catch (IOException ex) {
                log.warn("Failed to recycle stream: " + stream, ex);
            }
        }
    }

    /**
     * Streams never passed to close() are closed when the pool is garbage-collected; the map is
     * read here without its lock.
     */
    @Override
    protected void finalize() throws Throwable {
        if (this.streams.size() > 0) {
            log.warn("Recycling " + this.streams.size() + " dirty streams.");
            for (CloudStream stream : this.streams.values()) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    log.warn("Failed to recycle stream: " + stream, ex);
                }
            }
        }

        super.finalize();
    }
}
