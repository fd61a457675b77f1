/*
 * Runs a worker thread that downloads one text resource per query, at serverDirectory + locationID
 * + nameSuffix, and keeps the bytes. The thread waits on a new CountDownLatch each round, and
 * startQuery releases it. After each attempt, success or failure, the handler gets message 5.
 * getData then returns the body as UTF-8, or null, and getError returns the failure text. Set the
 * location, directory and suffix before startQuery, because the URL is built when the latch opens.
 */
package com.tallevo.weatherstations;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;

public class WeatherReceiver extends Thread
{
	private InputStream in;
	private URL url;
	private URLConnection connection;
	private byte[] buffer = new byte[16];
  
	private ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

	private Handler complete;
	private CountDownLatch lock;
	private String errorString = "";
	
	private String locationID;
	private String serverDirectory;
	private String nameSuffix;

	WeatherReceiver(Handler handler) {
		super();

		complete = handler;
		lock = null;
		locationID = "ZZZZ";
		serverDirectory = "http://localhost";
		nameSuffix = ".TXT";
	}		

	@Override
	public void run() {
		int bytes_read;
		
		for (;;) {
			// startQuery has no effect until the thread creates its first latch, because lock is
			// null before then.
			lock = new CountDownLatch(1);
			try {
				lock.await();
			} catch (InterruptedException e) {
				// Interrupting the thread while it waits ends it.
				return;
			}
			
			errorString = "";
					
			baos.reset();
			
			try {
				url = new URL(serverDirectory + locationID + nameSuffix);	
			} catch (MalformedURLException e) {	
				errorString = "Malformed URL\n" + serverDirectory + locationID + nameSuffix;
				complete.sendEmptyMessage(5);
				continue;
			}
						  
			try {		
				connection = url.openConnection();
				in = connection.getInputStream();

				while ((bytes_read = in.read(buffer)) >= 0) {
					baos.write(buffer, 0, bytes_read);
				}
				in.close();
			} catch (IOException e) {
				errorString = e.getMessage();
				// Partial data is discarded, so getData returns null and getError holds the
				// exception message.
				baos.reset();
				complete.sendEmptyMessage(5);
				continue;
			}
			
			complete.sendEmptyMessage(5);
		}
	}
	
	public void setLocation(String name) {
		locationID = name;
	}
	
	public void startQuery() {
		if (lock != null) {
			lock.countDown();
		}
	}
	
	public void setSuffix(String suffix) {
		nameSuffix = suffix;
	}
	
	public void setDirectory(String location) {
		serverDirectory = location;
	}
	
	public String getData() {
		// An empty body and a failed read both give null.
		if (baos.size() == 0) {
			return null;
		}
		
		String data;
		
		try {
			data = new String(baos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		return data;
	}
	
	public String getError() {
		return errorString;
	}
}
