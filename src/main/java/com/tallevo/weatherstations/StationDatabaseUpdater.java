/*
 * Downloads an XML station list on a background thread, buffers the whole body in memory, then
 * parses it with SAX and replaces the rows of the stations table inside one transaction. The
 * caller sets the database (and optionally the directory and suffix) before start(). It then polls
 * done(), getError() and the progress getters whenever the handler receives message 5. That
 * message is sent for every downloaded chunk, every 32nd stored station, errors and completion.
 * Download progress counts received bytes; update progress counts bytes the parser has consumed
 * from the in-memory copy.
 */
package com.tallevo.weatherstations;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Background thread that downloads the station list into memory, then parses the XML and, in one
 * transaction, wipes the stations table and inserts one row per station. It posts message 5 to the
 * handler for progress, errors and completion.
 */
public class StationDatabaseUpdater extends Thread {

    private URL url;
    private URLConnection connection;
    private InputStream in;
    /**
     * Holds the downloaded body while it is parsed; it is null before the download and is set back
     * to null when a run gets past the download.
     */
    ByteArrayInputStream xmlData = null;
    ByteArrayOutputStream downloaded = null;

    NotificationManager mNotificationManager;
    private Handler complete = null;
    
    private SQLiteDatabase database;

    private String serverDirectory;
    private String locationID;
    private String nameSuffix;
    
    /**
     * Value of the Content-Length header, or 0 when the connection reports none (-1); the download
     * does not depend on it.
     */
    int contentLength = 0;
    private int progress = 0;
    /**
     * Size of the downloaded body in bytes; it stays 0 until the download finishes, so
     * getUpdateProgress has a fixed total to subtract from.
     */
    private int total = 0;
    private boolean update_done = false;

    private int metarSize = 4 * 1024;
    private byte[] metarBuffer = new byte[metarSize];
    private int metarPosition = 0;
    private String errorString = "";

    public StationDatabaseUpdater(Handler h) {
        complete = h;
        locationID = "";
        serverDirectory = "http://weather-data.example/stations.xml";
        nameSuffix = "";
        update_done = false;
    }

    public boolean done() {
        return update_done;
    }
    
    public int getUpdateTotal() {
        return total;
    }
    
    public int getContentLength() {
        return contentLength;
    }
    
    public int getDownloadProgress() {
        return progress;
    }

    /**
     * Bytes parsed so far, taken as total minus what the in-memory stream still holds; e.g. 200000
     * bytes downloaded with 50000 unread gives 150000.
     */
    public int getUpdateProgress() {
        if (update_done)
            return total;
        // Read once: the worker thread nulls the field when it finishes.
        ByteArrayInputStream data = xmlData;
        if (data == null)
            return 0;
        return total - data.available();
    }
    
    public void run() {
        int size;
        final byte[] buffer = new byte[4096];
        
        metarPosition = 0;
        errorString = "";
        update_done = false;
        total = 0;
        
        // A malformed URL reports through errorString and message 5 without setting update_done,
        // so a caller waiting on done() must also check getError().
        try { url = new URL(serverDirectory + locationID + nameSuffix); }
        catch (MalformedURLException e) {
            errorString = "Malformed URL\n" + serverDirectory + locationID + nameSuffix;
            metarPosition = 0;
            if (complete != null) complete.sendEmptyMessage(5);
            return;
        }
        
        try {
            connection = url.openConnection();
            in = connection.getInputStream();
            contentLength = connection.getContentLength();
            // The header length only pre-sizes the buffer; the loop below reads until end of
            // stream either way.
            if (contentLength > 0) {
                downloaded = new ByteArrayOutputStream(contentLength);
            } else {
                downloaded = new ByteArrayOutputStream();
            }
            if (contentLength <= 0) contentLength = 0;
            progress = 0;
            size = 1;
            // read returns -1 at end of stream, which breaks out before anything is written; each
            // chunk of up to 4096 bytes posts one progress message.
            while (size > 0) {
                size = in.read(buffer);
                if (size < 0) break;
                downloaded.write(buffer, 0, size);
                progress += size;
                if (complete != null) complete.sendEmptyMessage(5);
            }
            in.close();
            // total is fixed here, before parsing, so update progress runs from 0 up to the
            // downloaded size.
            total = progress;
            xmlData = new ByteArrayInputStream(downloaded.toByteArray()); 
            try {                
                /* Get a SAXParser from the SAXPArserFactory. */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();          
                /* Get the XMLReader of the SAXParser we created. */
                XMLReader xr = sp.getXMLReader();
                /* Resolve external entities to empty content. */
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                /* Create a new ContentHandler and apply it to the XML-Reader*/
                WeatherHandler weatherHandler = new WeatherHandler();         
                xr.setContentHandler(weatherHandler);

                /* Create the proper InputSource based on what source content
                 * was provided. And parse the XML..
                 */
                xr.parse(new InputSource(xmlData));
            }
            catch (ParserConfigurationException e) {
                Log.e("SAX XML" , "sax parse error", e);
            }
            catch (SAXException e) {
                Log.e("SAX XML" , "sax error", e);
                errorString = e.getMessage();
            } 
            catch (IOException e) {
                Log.e("SAX XML" , "sax parse io error", e);

            } catch (NullPointerException e) {
                Log.e("NULL", "SNAFU", e);
            } finally {
                // A parse that stops inside <stations> leaves its transaction open on this thread;
                // ending it unmarked rolls back the rows inserted so far and frees the database.
                if (database.inTransaction()) database.endTransaction();
            }
        } catch (IOException e) {            
            errorString = e.getMessage();
            update_done = true;
            if (complete != null) complete.sendEmptyMessage(5);
            return;
        }
        // getUpdateProgress checks update_done before xmlData, so once this is set it returns
        // total rather than 0.
        update_done = true;
        xmlData = null;
        if (complete != null) complete.sendEmptyMessage(5);
    }

    /**
     * Must be called before start(): the parse handler and the cleanup in run use this database
     * without a null check.
     */
    public void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    public void setSuffix(String suffix) {
        nameSuffix = suffix;
    }

    public void setDirectory(String directory) {
        serverDirectory = directory;
    }

    public String getData() {
        String buffer;

        if (metarPosition == 0) return null;
        try {
            buffer = new String(metarBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return buffer;
    }

    public String getError() {
        return errorString;
    }
    
    /**
     * Turns SAX events into rows: <stations> opens the transaction and empties the table, each
     * <station> collects its id, latitude, longitude and elevation attributes plus the text of its
     * <name> into values, and the station's end tag inserts that row.
     */
    public class WeatherHandler extends DefaultHandler {
        ContentValues values = new ContentValues();
        String name;
        int counter;
        boolean inName;

        WeatherHandler() {}

        @Override
        public void startElement(String uri, String localName, String qName,
		    Attributes attributes)  {
            int i;

            if (qName.contentEquals("name")) {
                name = "";
                inName = true;
            }
            
            if (qName.contentEquals("stations")) {
                counter = 0;
                for (i = 0; i < attributes.getLength(); i++) {
                    if (attributes.getQName(i).contentEquals("number")) {
                        try {
                            Integer.parseInt(attributes.getValue(i));
                        } catch (NumberFormatException e) { }
                    }
                }
                // The wipe of the old rows and all inserts between <stations> and </stations> run in
                // one transaction. It is committed in endElement, so everything parsed replaces the
                // table's contents only when the whole list has been read.
                database.beginTransaction();
                database.execSQL("DELETE from stations");
            }
            // values is reused for every station, so clearing it keeps a missing attribute from
            // inheriting the previous station's value.
            if (qName.contentEquals("station")) {
                values.clear();
                for (i = 0; i < attributes.getLength(); i++) {
                    String s = attributes.getQName(i);
                    if (s.contentEquals("id")) values.put("id", attributes.getValue(i));
                    if (s.contentEquals("latitude")) values.put("latitude", attributes.getValue(i));
                    if (s.contentEquals("longitude")) values.put("longitude", attributes.getValue(i));
                    if (s.contentEquals("elevation")) values.put("elevation", attributes.getValue(i));
                }
            }
        }
	
        @Override
        public void endElement(String uri, String localName, String qName) 
    	{
        	// Marking success before endTransaction commits the delete and every insert together;
        	// if parsing fails first, the finally block in run rolls them back.
        	if (qName.contentEquals("stations")) {
        		database.setTransactionSuccessful();
        		database.endTransaction();
        	}
        	if (qName.contentEquals("station")) {
        		database.insert("stations", null, values);
        		counter++;
        		// (counter & 31) == 0 holds at 32, 64, 96 and so on, giving one message per 32
        		// rows instead of one per row.
        		if (complete != null && (counter & 31) == 0) complete.sendEmptyMessage(5);
        	}
        	if (qName.contentEquals("name")) inName = false;
        }
	
        @Override
        public void characters(char ch[], int start, int length) 
	    {
            if (inName) {
                // The parser may hand the text over in several parts, e.g. around an entity.
                name = name + String.copyValueOf(ch, start, length);
                // Putting the growing string on every call means values holds the complete name
                // once the last part has arrived.
                values.put("name", name);
	        }
	    }
    }
}
