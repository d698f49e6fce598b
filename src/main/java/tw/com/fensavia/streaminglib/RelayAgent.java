/*
 * Sets up a relayed connection on a background thread through a two-step text exchange. run()
 * connects to hostname:port and sends an invite for targetID. inviteRelay() parses the relay
 * address, port and conv from the reply. run() then opens a second channel to that relay and sends
 * a request carrying conv. On a 200 OK the open channel goes to the Handler in RelayConnected, and
 * the receiver takes ownership of it. Any exception closes the current channel and posts
 * RelayConnectionFail with the exception message.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayAgent extends Thread {
	private Handler handler;
	private String hostname;
	private int port;
	private String targetID;
	private SocketChannel channel;
	
	public RelayAgent(String name, Handler handler, String hostname, int port, String targetID) {
		super(name);
		
		this.handler = handler;
		this.hostname = hostname;
		this.port = port;
		this.targetID = targetID;
	}
	
	@Override
	public void run() {
		try {
			InetSocketAddress remoteAddress = new InetSocketAddress(hostname, port);
			Message message = handler.obtainMessage(MessageType.RelayConnecting.ordinal(), remoteAddress);
			message.sendToTarget();
			channel = SocketChannel.open();
			// Blocking connect with a 5000 ms timeout.
			channel.socket().connect(remoteAddress, 5000);
			Bundle data = inviteRelay(channel, targetID);
			// The invite channel is closed before the relay channel is opened.
			channel.close();
			
			channel = SocketChannel.open();
			channel.socket().connect(new InetSocketAddress(data.getString("RELAY"), data.getInt("PORT")), 5000);
			requestRelay(channel, data.getInt("CONV"));
			
			message = handler.obtainMessage(MessageType.RelayConnected.ordinal(), channel);
			message.sendToTarget();
		} 
		catch (Exception e) {
			// The channel open at the failure, invite or relay, is closed.
			try {
				if (channel != null) {
					channel.close();
				}
			} 
			catch (Exception closeError) {
				closeError.printStackTrace();
			}
			
			Message message = handler.obtainMessage(MessageType.RelayConnectionFail.ordinal(), e.getMessage());
			message.sendToTarget();
			
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sends the invite ended by a blank line, then collects reply lines until an empty line or the
	 * end of the stream. The first line must be exactly "200 OK". If the reply has only that line,
	 * reading lines[1] throws ArrayIndexOutOfBoundsException, which run() reports like any other
	 * failure.
	 */
	private Bundle inviteRelay(SocketChannel channel, String targetID) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(channel.socket().getInputStream()));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(channel.socket().getOutputStream()));
		
		writer.write("INVITE RELAY ID=000 " + "TID=" + targetID + "\n\n");
		writer.flush();

		String response = "", line = "";
		while (true) {
			line = reader.readLine();
			if (line == null || line.length() <= 0) {
				break;
			}
			response += line + "\n";
		}
		
		String[] lines = response.split("\n");

		// Response error
		if (!lines[0].matches("200 OK")) {
			throw new Exception("Invite relay response error " + lines[0]);
		}
		
		// Parsing data
		Pattern p = Pattern.compile("RELAY=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) PORT=(\\d{1,5}) PROTOCOL=(TCP|UDP) CONV=(\\d+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(lines[1]);

		if (!m.matches()) {
			throw new Exception("Invite relay response bad");
		}

		// Set data
		Bundle data = new Bundle();
		data.putString("RELAY", m.group(1));
		data.putInt("PORT", Integer.parseInt(m.group(2)));
		data.putInt("CONV", Integer.parseInt(m.group(4)));

		return data;
	}

	/**
	 * Reads the reply the same way as inviteRelay() but checks only the status line, so any
	 * further lines are ignored.
	 */
	private void requestRelay(SocketChannel channel, int conv) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(channel.socket().getInputStream()));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(channel.socket().getOutputStream()));
		
		writer.write("REQUEST RELAY CONV=" + conv + "\n\n");
		writer.flush();

		String response = "", line = "";
		while (true) {
			line = reader.readLine();
			if (line == null || line.length() <= 0) {
				break;
			}
			response += line + "\n";
		}

		String[] lines = response.split("\n");

		// Response error
		if (!lines[0].matches("200 OK")) {
			throw new Exception("Request relay response fail" + lines[0]);
		}
	}
}
