/*
 * Wraps each SocketChannel open, connect, write, read and close call, runs the real call, and
 * writes one socket event per successful call to MobileDispatcher.db under the "sock" tag. The
 * static map mSocChannelMap links the two ends of a connection's life. Open and connect build a
 * socket ID and store it against the channel. Read and write look that ID up, and close removes
 * it. Every wrapper sends a failure through socketErrorEnum, which fills the error fields and the
 * stack trace on that call's event before the exception is rethrown.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.util.Log;

import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.HashMap;

public class NIOSocketInjector
{
    private static final String TAG = "NIOSocketInjector";
    /**
     * Shared by all threads and always locked on the map itself. An entry lives from a successful
     * open or connect until close removes it. A channel never passed through those wrappers has no
     * entry, so its read, write and close events carry a null sockID.
     */
    public static HashMap<SocketChannel, String> mSocChannelMap = new HashMap<SocketChannel, String>();

    public NIOSocketInjector()
    {
    }

    /**
     * Opens and connects in one step. The connecting event is built only after SocketChannel.open
     * returns.
     */
    public static SocketChannel open(SocketAddress remote, String className, String methodName) throws IOException
    {
        SocketChannel socketChannel = null;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        try
        {
            socketChannel = SocketChannel.open(remote);
        }
        catch (RuntimeException e)
        {
            // The RuntimeException branch exists because UnresolvedAddressException,
            // UnsupportedAddressTypeException and NotYetConnectedException are unchecked. Both
            // branches classify the failure into mi and rethrow the original exception unchanged.
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        // Runs only when open succeeded, so a failed open never adds a map entry.
        initConnectingEvent(socketChannel, remote, mi);

        return socketChannel;
    }


    /**
     * The boolean from SocketChannel.connect is passed through as is. On a non-blocking channel it
     * can be false while the connection is still pending.
     */
    public static boolean connect(SocketChannel socketChannel, SocketAddress remote, String className, String methodName) throws IOException
    {
        boolean connectStatus = false;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        try
        {
            connectStatus = socketChannel.connect(remote);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        // Runs whether connectStatus is true or false, so a pending non-blocking connect is still
        // recorded as "connecting" and gets its map entry now.
        initConnectingEvent(socketChannel, remote, mi);

        return connectStatus;
    }


    private static void initConnectingEvent(SocketChannel socketChannel, SocketAddress remote, MSocketEvent mi)
    {
        // 初始化socketID值
        // The remote end is read from the address asked for: a socket whose non-blocking connect is
        // still pending has no remote address yet.
        mi.sockID = new StringBuilder(String.valueOf(((InetSocketAddress)remote).getAddress().getHostAddress())).append("#").append(socketChannel.socket().getLocalPort()).toString();
        // 设置clientIP
        mi.clientIP = ((InetSocketAddress)remote).getAddress().toString();
        //设置clientPort
        mi.clientPort = socketChannel.socket().getLocalPort();
        // 设置serverIP
        mi.serverIP = ((InetSocketAddress)remote).getAddress().getHostAddress();
        //设置serverPort
        mi.serverPort = ((InetSocketAddress)remote).getPort();
        // connect方法开始时间
        mi.startConnectTimeMilli = IxnodorTimer.getIxnodorTimeMicro();
        // 从DNS映射中取该地址的DNS解析时间
        mi.mDNSTimeMilli = SocketInjector.getDuration(SocketInjector.getKey(((InetSocketAddress)remote).getAddress()));

        // Marks the event as a connection start. Later read, write and close events for the same
        // sockID use toStringConnected instead.
        mi.socketStatus = "connecting";

        // 将<SocketChannel, SockID> 映射到 HashMap mSocChannelMap当中
        synchronized (mSocChannelMap) { mSocChannelMap.put(socketChannel, mi.sockID); }
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnecting(), "sock");
        Log.d(TAG, "initConnectingEvent() MInteractionEvent = " + mi.toStringConnecting());
    }

    /**
     * Flattens the exception and its frames into one line with "||" separators, e.g.
     * "java.net.ConnectException: refused||  at a.B.c(B.java:10)||". The cause chain is not
     * included.
     */
    public static String printStackTrace(Exception ex)
    {
        String res = null;
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] ste = ex.getStackTrace();

        // The exception text comes first, so the error kind stays readable even when there are no
        // frames.
        sb.append(ex.toString() + "||");
        for (int i = 0; i < ste.length; i++)
        {
            sb.append("  at " + ste[i].toString() + "||");
        }
        res = sb.toString();
        return res;
    }



    /**
     * Single-buffer write. It records how many bytes the channel actually took, which can be fewer
     * than src had remaining.
     */
    public static int write(SocketChannel socketChannel, ByteBuffer src, String className, String methodName) throws IOException
    {
        int actWriteNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        // The sockID was read before the write. If the channel is closed concurrently, the event
        // still carries the ID it had.
        try
        {
            actWriteNum = socketChannel.write(src);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        // On a non-blocking channel this can be 0 when the send buffer is full, and a 0 is still
        // recorded as an event.
        mi.sendDataNum = actWriteNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "write() MInteractionEvent = " + mi.toStringConnected());

        return actWriteNum;

    }

    /**
     * Gathering write over every buffer in srcs. The long total is recorded the same way as in the
     * single-buffer form.
     */
    public static long write(SocketChannel socketChannel, ByteBuffer[] srcs, String className, String methodName) throws IOException
    {
        long actWriteNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        try
        {
            actWriteNum = socketChannel.write(srcs);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        mi.sendDataNum = actWriteNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "write() MInteractionEvent = " + mi.toStringConnected());

        return actWriteNum;

    }

    /**
     * Gathering write limited to srcs[offset] through srcs[offset+length-1]. SocketChannel checks
     * the range and throws IndexOutOfBoundsException, which goes through the RuntimeException
     * branch.
     */
    public static long write(SocketChannel socketChannel, ByteBuffer[] srcs, int offset, int length, String className, String methodName) throws IOException
    {
        long actWriteNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        try
        {
            actWriteNum = socketChannel.write(srcs, offset, length);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        mi.sendDataNum = actWriteNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "write() MInteractionEvent = " + mi.toStringConnected());

        return actWriteNum;
    }

    /**
     * Single-buffer read. SocketChannel.read returns -1 at end of stream and 0 when a non-blocking
     * channel has no data, and both values are passed through.
     */
    public static int read(SocketChannel socketChannel, ByteBuffer dst, String className, String methodName) throws IOException
    {
        int actReadNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        try
        {
            actReadNum = socketChannel.read(dst);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        // The read count is stored in sendDataNum, the same field the writes use. A -1 at end of
        // stream is stored as is.
        mi.sendDataNum = actReadNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "read() MInteractionEvent = " + mi.toStringConnected());

        return actReadNum;
    }

    /**
     * Scattering read into dsts[offset] through dsts[offset+length-1]. It follows the same lookup,
     * classify and record steps as the other reads.
     */
    public static long read(SocketChannel socketChannel, ByteBuffer[] dsts, int offset, int length, String className, String methodName) throws IOException
    {
        long actReadNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        try
        {
            actReadNum = socketChannel.read(dsts, offset, length);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        mi.sendDataNum = actReadNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "read() MInteractionEvent = " + mi.toStringConnected());

        return actReadNum;
    }

    /**
     * Scattering read over every buffer in dsts.
     */
    public static long read(SocketChannel socketChannel,ByteBuffer[] dsts,String className,String methodName) throws IOException
    {
        long actReadNum = 0;
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.get(socketChannel); }

        try
        {
            actReadNum = socketChannel.read(dsts);
        }
        catch (RuntimeException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }
        mi.sendDataNum = actReadNum;
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(), "sock");
        Log.d(TAG, "read() MInteractionEvent = " + mi.toStringConnected());

        return actReadNum;
    }


    /**
     * 关闭连接
     *
     * @param socketChannel
     * @throws IOException
     */
    public static void close(SocketChannel socketChannel, String className, String methodName) throws IOException
    {
        // Ends a connection's tracking. The map entry is removed, the channel is closed, and then
        // an event with the end time is written.
        MSocketEvent mi = new MSocketEvent();
        mi.className = className;
        mi.methodName =methodName;

        // 获取hashMap中的SockID
        synchronized (mSocChannelMap) { mi.sockID = mSocChannelMap.remove(socketChannel); }
        // The entry was removed before close was attempted, so a failing close still drops the
        // channel from the map.
        try
        {
            socketChannel.close();
        }
        catch (RuntimeException e)
        {
            // Unlike every other wrapper, a RuntimeException from close is recorded but not
            // rethrown. Execution goes on and the close event is still written.
            socketErrorEnum(mi, e);
        }
        catch (IOException e)
        {
            socketErrorEnum(mi, e);
            throw e;
        }

        // connect结束时间
        mi.endConnectTimeMilli = IxnodorTimer.getIxnodorTimeMicro();
        // 写入事件库
        MobileDispatcher.db.insert(mi.toStringConnected(),"sock");
        Log.d(TAG, "close() MInteractionEvent = " + mi.toStringConnected());
    }

    /**
     * 判断socket 错误类型
     * @param mi
     * @param e
     */
    public static void socketErrorEnum(MSocketEvent mi, Exception e)
    {
        //判断异常类型
        if (e instanceof UnknownHostException
                || e instanceof UnresolvedAddressException
                || e instanceof UnsupportedAddressTypeException)
        {
            // The checks run in order and the first match wins. Subclasses must be tested before
            // their parents, or they would fall into the generic SocketException or catch-all
            // codes.
            mi.errorCode = "10014";
            mi.errorDesc = "域名或者地址不能被解析，" + "或者地址类型不被支持。";
        }
        else if (e instanceof ProtocolException)
        {
            mi.errorCode = "10041";
            mi.errorDesc = "协议不支持、协议选择不对或者协议类型不对";
        }
        else if (e instanceof ConnectException
                || e instanceof NoRouteToHostException)
        {
            // ConnectException and NoRouteToHostException both extend SocketException. Testing
            // them here keeps a refused connect at 10050 instead of 20000.
            mi.errorCode = "10050";
            mi.errorDesc = "网络关闭、网络不可达或者网络被重置";
        }
        else if (e instanceof NotYetConnectedException)
        {
            mi.errorCode = "10057";
            mi.errorDesc = "Socket还没有connected, " + "就去读，写操作";
        }
        else if (e instanceof ClosedChannelException)
        {
            mi.errorCode = "10058";
            mi.errorDesc = "SocketChannel已经closed, " + "还去做open,connect,read和write等操作";
        }
        else if (e instanceof SocketTimeoutException)
        {
            // SocketTimeoutException extends InterruptedIOException, not SocketException. It gets
            // its own test here.
            mi.errorCode = "10060";
            mi.errorDesc = "Socket连接超时";
        }
        else if (e instanceof SocketException)
        {
            // Any other SocketException ends up here, for example a connection reset.
            mi.errorCode = "20000";
            mi.errorDesc = "Socket 其他相关的错误";
        }
        else
        {
            // Reached by any other IOException or RuntimeException, for example
            // IndexOutOfBoundsException from a bad offset.
            mi.errorCode = "20001";
            mi.errorDesc = "其他错误";
        }

        // 记录exceptionInfo
        mi.exceptionInfo = printStackTrace(e);
    }
}
