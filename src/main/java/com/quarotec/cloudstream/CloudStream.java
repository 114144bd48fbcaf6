/*
 * Receives UDP media packets on a background thread and queues them in order for subclasses to
 * consume. start() spawns the thread running runStream and waits on cond until it sets started.
 * The loop takes a buffer from freeBuffers, receives into it, and drops it unless it came from a
 * known peer. It then lets the subclass parse the header through processHeader and moves it into
 * the buffers queue. Subclasses supply flushBuffer, which is called when no free buffer is left.
 * stop() closes the channel, which ends the loop, and the pool and counters are then reset.
 */
package com.quarotec.cloudstream;

import com.quarotec.cloudmedia.CloudMediaPacketBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 연결을 관리하기 위한 추상 클래스 - UDP
 */
public abstract class CloudStream {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	protected CloudStreamCallback callback;
	protected CloudStreamDepacketizer depacketizer;
	
	protected int payloadType;
	protected int publicPort = 0;
	protected String publicIP = "";
	
	/**
	 * Peers packets are sent to and accepted from; send and the receive loop read it while holding
	 * addressLock.
	 */
	protected final Set<InetSocketAddress> addresses = new HashSet<InetSocketAddress>();
	protected final Lock addressLock = new ReentrantLock();
	
	/**
	 * Pool of empty packet buffers; its size when the loop starts sets the buffering level.
	 */
	protected final LinkedList<CloudMediaPacketBuffer> freeBuffers = new LinkedList<CloudMediaPacketBuffer>();
	/**
	 * Received packets waiting to be consumed, ordered by CloudMediaPacketBuffer's natural
	 * ordering.
	 */
	protected final PriorityQueue<CloudMediaPacketBuffer> buffers = new PriorityQueue<CloudMediaPacketBuffer>();

	protected final Lock lock = new ReentrantLock();	
	protected final Condition cond = lock.newCondition();
	/**
	 * Set and cleared by the receive thread while holding lock; each change is signalled on cond
	 * so start() and stop() can wake.
	 */
	protected boolean started = false;
	
	/**
	 * Wall-clock millis of the last accepted packet; 0 means none since the last reset.
	 */
	protected final AtomicLong lastTimestamp = new AtomicLong();
	protected final AtomicInteger numberOfLostPackets = new AtomicInteger();
	protected final AtomicInteger highestSequenceNumber = new AtomicInteger();
	protected long nextSequenceNumber = 0;

	protected final DatagramChannel channel;
	protected final int localPort;

	public CloudStream(DatagramChannel channel) {

		this.channel = channel;
		this.localPort = channel.socket().getLocalPort();
	}
	
	public CloudStreamCallback getCallback() {
		return callback;
	}
	
	public void setCallback(CloudStreamCallback handler) {
		this.callback = handler;
	}
	
	public int getLocalPort() {
		return localPort;
	}
	
	public int getPublicPort() {
		return publicPort;
	}
	
	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}
	
	public String getPublicIP() {
		return publicIP;
	}
	
	public void setPublicIP(String publicIP) {
		this.publicIP = publicIP;
	}

	public void close() throws IOException {
		channel.close();
	}
	
	public CloudStreamDepacketizer getDepacketizer() {
		return depacketizer;
	}
	
	public void clearAddresses() {
		addresses.clear();
	}
	
	public void addAddress(InetSocketAddress address) {
		addresses.add(address);
	}

	public void clearBuffers() {
		freeBuffers.clear();
		buffers.clear();
	}
	
	public void addBuffer(ByteBuffer buffer) {
		freeBuffers.add(new CloudMediaPacketBuffer(buffer));
	}

	public int getPayloadType() {
		return payloadType;
	}
	
	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public void setDepacketizer(CloudStreamDepacketizer depacketizer) {
		this.depacketizer = depacketizer;
	}

	/**
	 * Needs at least one buffer and one address; waits in one-second slices until the new thread
	 * reports it is running.
	 */
	public void start() {

		log.info("Starting.");

		lock.lock();
		try {
			if (started) {
				throw new IllegalStateException("Already started.");
			}
			
			if (freeBuffers.isEmpty()) {
				throw new IllegalStateException("No buffer.");
			}
			
			if (addresses.isEmpty()) {
				throw new IllegalStateException("No destination address.");
			}
			
			log.info("Starting stream");
			
			Thread thread = new Thread(new StreamRunnable());
			thread.setName(getClass().getName());
			thread.start();
			
			// The thread cannot set started until await releases the lock, so the signal is never
			// missed; the loop also covers spurious wakeups.
			while (!started) {
				log.info("Awaiting for thread to start...");
				cond.await(1, TimeUnit.SECONDS);
			}
		}
		catch (InterruptedException e) {
			throw new RuntimeException("Interrupted.", e);
		}
		finally {
			lock.unlock();
		}
	}
	  
	/**
	 * Closing the channel makes the blocked receive fail, which ends runStream; its catch clears
	 * started and signals cond.
	 */
	public void stop() {

		log.info("Stopping stream...");

		lock.lock();
		try {
			if (!started) {
				log.warn("Already stopped.");
				return;
			}
			
			log.warn("Closing channel to stop thread...");
			channel.close();
			
			log.warn("Awaiting for thread to stop...");
			cond.await();
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to stop.", e);
		}
		finally {
			lock.unlock();
		}
	}

	private String toString(InetSocketAddress address) {
		
		StringBuffer sb = new StringBuffer();
		
		for (byte b : address.getAddress().getAddress()) {
			sb.append(String.format("%02x", b));
		}
		
		sb.append(":").append(address.getPort());
		
		return sb.toString();
	}
	
	/**
	 * Each send uses a duplicate, so the caller's buffer position is untouched and every address
	 * gets the same bytes.
	 */
	public void send(ByteBuffer buffer) {

		addressLock.lock();		
		try {
			for (InetSocketAddress address : addresses) {
				if (log.isTraceEnabled()) {
					log.trace("Sending to '" + toString(address) + "' via port " + localPort + ": " + buffer.remaining() + " bytes");
				}
				
				log.info("Sending to '" + toString(address) + "' via port " + localPort + ": " + buffer.remaining() + " bytes");
				
				try {
					channel.send(buffer.duplicate(), address);
				}
				catch (IOException e) {
					log.error("Failed to send packet.", e);
				}
				catch (Exception e) {
					log.error("Failed to send packet.", e);
				}
			}
		}
		finally {
			addressLock.unlock();
		}
	}
	
	/**
	 * Stream 관리를 위한 Thread 생성
	 */
	private class StreamRunnable implements Runnable {

		public void run() {

			runStream();
		}
	}

	/**
	 * UDP 채널을 활용하여 수신 처리
	 */
	protected void runStream() {
		
		lock.lock();
		try {
			started = true;
			cond.signal();
		}
		finally {
			lock.unlock();
		}
		
		log.info("Receiving incoming packets.");
		
		try {
			
			// Buffering counts as complete once the queue holds as many packets as the pool had at
			// start.
			int bufferingLevel = freeBuffers.size();
			
			boolean bufferingCompleted = false;
			
			while (true) {

				// Failures while obtaining a buffer or receiving end the loop
				if (freeBuffers.isEmpty()) {
					flushBuffer();
				}

				CloudMediaPacketBuffer buffer = freeBuffers.removeFirst();
				((Buffer) buffer.getBuffer()).clear();

				SocketAddress address = null;

				try {

					log.trace("Receiving channel: " + channel.socket().getLocalPort());

					// The buffer is flipped after receive so that its readable range covers
					// exactly the received datagram.
					address = channel.receive(buffer.getBuffer());
					((Buffer) buffer.getBuffer()).flip();

					log.trace(buffer.getBuffer().remaining() + " bytes received from " + address);
				}
				catch (Exception e) {
					
					if (!(e instanceof AsynchronousCloseException)) {
						log.error("Failed to receive packet with buffer: " + buffer.getBuffer(), e);
					}

					// The buffer goes back to the pool before rethrowing, so it is not lost when
					// the loop ends.
					freeBuffers.addLast(buffer);

					throw e;
				}

				try {
					addressLock.lock();
					try {
						// With one address, packets from any other sender are dropped; with
						// several, the first packet from a listed peer narrows the set to that
						// sender. For example, with {A,B}, a packet from B leaves {B}, reports
						// onConnected(B), and later packets from A are dropped.
						if (addresses.size() == 1) {
							if (!addresses.contains(address)) {
								freeBuffers.addLast(buffer);

								continue;
							}
						}
						else {
							boolean isExist = false;
							for (InetSocketAddress originalAddress : addresses) {
								if (address.equals(originalAddress)) {
									isExist = true;
								}
							}
							
							if (isExist) {
								log.warn("Replacing destination address with " + address + ": " + addresses);
								addresses.clear();
								addresses.add((InetSocketAddress)address);
								
								if (callback != null) {
									callback.onConnected((InetSocketAddress)address);
								}								
							}
							else {
								log.warn("Pass replacing destination: " + address);
								
								freeBuffers.addLast(buffer);

								continue;
							}
						}
					}
					finally {
						addressLock.unlock();
					}

					// getAndSet returns the previous value, so 0 marks the first packet since
					// reset.
					if (lastTimestamp.getAndSet(System.currentTimeMillis()) == 0) {
						log.warn("First packet received: " + localPort + ": " + buffer.getBuffer().remaining() + " bytes");
					}
					
			        // Datagrams shorter than 12 bytes are logged as punch packets and recycled
			        // without further processing.
			        if (buffer.getBuffer().remaining() < 12) {
			        	log.trace(buffer.getBuffer().remaining() + " bytes punch packet received from " + address);

			        	freeBuffers.offer(buffer);

			        	continue;
			        }
					
			        // Captured before processHeader, which may move the position; the callback
			        // receives both the full datagram size and the remaining payload size.
			        int length = buffer.getBuffer().remaining();
			        
					processHeader(buffer);

					if (callback != null) {
						callback.onPacket(buffer.getSequence(), buffer.getTimestamp(), length, buffer.getBuffer().remaining());
					}

					// With no free buffer and nothing queued, the subclass is flushed and this
					// packet is recycled rather than queued.
					if (freeBuffers.isEmpty() && buffers.isEmpty()) {
						flushBuffer();

						freeBuffers.offer(buffer);

						continue;
					}
					
					if (log.isTraceEnabled()) {
						log.trace("Offering packet: " + buffer.getSequence());
					}
					
					buffers.offer(buffer);
					
				    // Progress is reported on each queued packet until the level is first reached;
				    // with level 8 this gives onBuffering(1,8) through (8,8), then no more calls.
				    if (!bufferingCompleted) {
				    	if (callback != null) {
				    		log.warn("Dispatching buffering progress: " + callback);
				    		
				    		try {
				    			callback.onBuffering(buffers.size(), bufferingLevel);
				    		}
				    		catch (Exception e) {
					    		log.error("Failed to dispatch buffering progress: " + callback, e);
				    		}
				    	}
				      
				    	if (buffers.size() >= bufferingLevel) {
				    		bufferingCompleted = true;
				    	}
				    }					
				}
				catch (Exception e) {
					log.warn("Failed to process packet: " + e.toString());
					freeBuffers.offer(buffer);
				}
			}
		}
		catch (Exception e) {
			// Closing the channel from stop() ends the loop with these exceptions, so they are not
			// logged as errors.
			if (!(e instanceof AsynchronousCloseException) && !(e instanceof ClosedChannelException)) {
				log.error("Failed to receive incoming packet.", e);
			}
			
			lock.lock();
			try {
				started = false;
				cond.signal();
			}
			finally {
				lock.unlock();
			}
		}
		finally {
			// Returns every queued packet to the pool and zeroes the counters, so a later start()
			// begins from a full pool.
			lock.lock();
			try {
				log.info("Resetting stream.");
				
				freeBuffers.addAll(buffers);
		
				buffers.clear();
		
				lastTimestamp.set(0);
		
				numberOfLostPackets.set(0);
				highestSequenceNumber.set(0);
		
				nextSequenceNumber = 0;
			}
			finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Returns 0 until a packet has been accepted since the last reset.
	 */
	public long getLastTimestamp() {
		return lastTimestamp.get();
	}

	public int getNumberOfLostPackets() {
		return numberOfLostPackets.get();
	}
	
	public int getHighestSequenceNumber() {
		return highestSequenceNumber.get();
	}
	
	protected abstract void flushBuffer();
	protected abstract void processHeader(CloudMediaPacketBuffer buffer) throws ProtocolException;
}
