/*
 * Bridges a local TCP client to a native pseudo-TCP session. run() binds a server socket on an
 * OS-chosen local port and posts its address to the Handler, then accepts one client. Next it
 * initializes and connects the native session and pumps bytes read from the client into native
 * send(). A second thread, RT, pumps native recv() output back to the client. Progress and
 * failures go to the Handler as MessageType messages. The volatile running flag stops both loops.
 * The pseudotcpClosed flag marks that native close() was called, so later cleanup paths skip it.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class PseudoTCPWrapper extends HandlerThread {
	static {
        // Loaded when the class is loaded, because every native method below needs it.
        System.loadLibrary("pseudotcp_jni");
	}
	
	private Handler handler;
	private InetSocketAddress remoteAddress;
	private InetSocketAddress localAddress;
	private Selector socketSelector;
	private ServerSocketChannel serverSocketChannel;
	private SocketChannel socketChannel;
	private Thread recvThread;
	private volatile boolean running = true;
	private int conv;
	private int port;
	/**
	 * Holds one read from the client, at most 65536 bytes, before it is passed to send().
	 */
	private ByteBuffer buffer;
	private boolean pseudotcpClosed = false;
	/**
	 * Cleared by connectClose() so that a later quit() does not join this thread.
	 */
	private boolean threadJoin = true;
	
	public PseudoTCPWrapper(String name, Handler handler, InetSocketAddress remoteAddress, int conv, int port) {
		super(name);
		
		this.handler = handler;
		this.remoteAddress = remoteAddress;
		this.conv = conv;
		this.port = port;
		this.buffer = ByteBuffer.allocate(65536).order(ByteOrder.BIG_ENDIAN);
	}
	
	public void setAddress(InetSocketAddress localAddress) {
		this.localAddress = localAddress;
	}
	
	@Override
	public void run() {
		try {
			socketSelector = Selector.open();
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			serverSocketChannel.socket().setReuseAddress(true);
			
			// Port 0 lets the OS pick a free port. That port is what the StartTCPConnection
			// message reports.
			serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLocalHost(), 0));
			serverSocketChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
			
			Bundle data = new Bundle();
			data.putString("RemoteIP", serverSocketChannel.socket().getInetAddress().getHostAddress());
			data.putInt("RemotePort", serverSocketChannel.socket().getLocalPort());
			Message message = handler.obtainMessage(MessageType.StartTCPConnection.ordinal());
			message.setData(data);
			message.sendToTarget();
			
			// Wait for the local client to connect, then watch its channel for reads
			int readyChannels = socketSelector.select();
			Log.d(getName(), "readyChannels = " + readyChannels);
			Iterator<SelectionKey> selItr = socketSelector.selectedKeys().iterator();
			while (selItr.hasNext()) {
				SelectionKey key = selItr.next();
				if (key.isAcceptable()) {						
					Log.d(getName(), "accept");
					socketChannel = serverSocketChannel.accept();
					socketChannel.configureBlocking(false);
					// Replacing the selector leaves only the client channel registered, for reads,
					// so the loop below no longer sees accept events.
					socketSelector.close();
					socketSelector = Selector.open();
					socketChannel.register(socketSelector, SelectionKey.OP_READ);
					// Only the first accepted client is served.
					break;
				}
				selItr.remove();
			}
			
			// quit() wakes the selector while no client has connected; then nothing is started.
			if (!running) {
				return;
			}
			
			Log.d(getName(), "init");
			
			// init() reports failure as -1, which ends run() through the finally block.
			if (init(conv, port) == -1) {
				handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(), "Initialize UDP fail").sendToTarget();
			}
			else {
				Log.d(getName(), "connecting...");
				
				handler.obtainMessage(MessageType.UDPConnecting.ordinal(), remoteAddress).sendToTarget();
				// On -1 the Handler gets UDPConnectionFail and the receive thread is never
				// started.
				if (connect(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort(), 5) == -1) {
					handler.obtainMessage(MessageType.UDPConnectionFail.ordinal(), "Connection fail").sendToTarget();
				}
				else {
					handler.sendEmptyMessage(MessageType.UDPConnected.ordinal());
					startRecvThread();
					
					while (running) {
						// select() returns 0 when quit() wakes it with nothing ready, so running
						// is checked again.
						readyChannels = socketSelector.select();
						if (readyChannels == 0) {
							continue;
						}
						selItr = socketSelector.selectedKeys().iterator();
						while (selItr.hasNext()) {
							SelectionKey key = selItr.next();
							if (key.isReadable()) {
								// clear() resets the position so the read fills the array from
								// index 0, and size is the byte count handed to send().
								int size = socketChannel.read((ByteBuffer)buffer.clear());
								// The client has closed its end, which stops the outer loop
								// as well.
								if (size == -1) {
									Log.e(getName(), "SocketChannel read fail");
									running = false;
									break;
								}
								// A failed send only leaves the inner key loop; the outer loop
								// keeps selecting while running.
								if (send(buffer.array(), size, 5) == -1) {
									Log.e(getName(), "Pseudo TCP send fail");
									break;
								}
							}
							selItr.remove();
						}
					}
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			// Clearing running here also ends the RT loop. The channels and the native session are
			// then closed.
			running = false;
			
			if (socketSelector != null) {
				try {
					socketSelector.close();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (serverSocketChannel != null) {
				try {
					serverSocketChannel.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (!pseudotcpClosed) {
				pseudotcpClosed = true;
				try {
					close();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Steps run in order: clear the flag, interrupt RT, wake the selector so run() can exit, join
	 * unless connectClose() ran, close the resources, then quit the HandlerThread. Closing an
	 * already closed NIO channel or selector has no effect.
	 */
	@Override
	public boolean quit() {
		running = false;
		
		Log.d(getName(), "recvThread.interrupt()");
		try {
			if (recvThread != null) {
				recvThread.interrupt();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// After connectClose() has cleared threadJoin, quit() does not wait for run() to finish.
		// The wakeup ends a select() that waits for the client or its data.
		if (socketSelector != null) {
			socketSelector.wakeup();
		}
		if (threadJoin) {
			Log.d(getName(), "join");
			try {
				join();
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (socketSelector != null) {
			try {
				socketSelector.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (serverSocketChannel != null) {
			try {
				serverSocketChannel.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!pseudotcpClosed) {
			pseudotcpClosed = true;
			try {
				close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.d(getName(), "super.quit");
		
		return super.quit();
	}
	
	/**
	 * Stops both loops and closes the native session without joining. Because pseudotcpClosed is
	 * set first, RT sends no Disconnection message afterwards.
	 */
	public void connectClose() {
		running = false;
		threadJoin = false;
		
		if (!pseudotcpClosed) {
			pseudotcpClosed = true;
			try {
				close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * RT reads up to 4096 bytes per recv() with timeout 30. A result of -1 ends the loop; a result
	 * of 0 writes nothing. The write loop repeats because a non-blocking write may send only part
	 * of the buffer.
	 */
	private void startRecvThread() {
		recvThread = new Thread("RT") {
			@Override
			public void run() {
				try {
					ByteBuffer buffer = ByteBuffer.allocate(4096);
					
					while (running) {
						buffer.clear();
						int len = recv(buffer.array(), buffer.capacity(), 30);
						if (len == -1) {
							Log.e(getName(), "Pseudo TCP recv fail");
							break;
						}
						buffer.limit(len);
						while (buffer.remaining() > 0) {
							socketChannel.write(buffer);
						}
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
				
				// Disconnection is posted only when the loop ended without a native close having
				// been requested here.
				if (!pseudotcpClosed) {
					handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
				}
			}
		};
		
		recvThread.start();
	}
	
	/**
	 * The calls above treat a return of -1 as failure.
	 */
	public native static int connect(String hostname, int port, int timeout);
	public native static int init(int conv, int port);
	public native static int close();
	public native static int recv(byte[] buffer, int length, int timeout);
	public native static int send(byte[] buffer, int length, int timeout);
	public native static int getErrno();
}
