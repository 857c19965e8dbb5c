/*
 * Runs a background thread that keeps a Jabber session alive by HTTP polling through a proxy and
 * turns the replies into contacts and messages. Other code queues XML snippets with enqueueBytes;
 * runLoop wakes after each interval, sends the queued snippets or a one-space idle body through
 * sendAndReceive, and feeds any reply to parseXml. parseXml drives handleStartElement,
 * handleEndElement and handleText, which advance parseState, answer the login steps in order
 * (stream id, auth query, digest login, roster, presence) and update the shared contact and
 * message vectors. addContact, updateContact and insertContact keep displayedContacts aligned with
 * the on-screen list, and flushPendingUpdates alerts the user once per batch of new messages.
 */
package unnamed;

import com.selnovo.apps.jabber.Jabber;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The queue, message and contact vectors are locked on use because this thread reads and changes
 * them while other callers, such as users of enqueueBytes, touch them too.
 */
public class JabberStreamThread extends Thread
{
    /**
     * Body sent when nothing is queued, so each interval still polls the proxy and receives
     * whatever the server has pushed.
     */
    private byte[] idleBody  = new byte[]{' '};

    /**
     * Request prefix used while no session key is known; sendAndReceive follows it with the host
     * and a comma, so a first request with "<a/>" queued reads "0,host,<a/>".
     */
    public final byte[] sessionPrefix = new byte[]{'0', ','};
    /**
     * Nine bytes once set: the eight bytes the proxy returns after a leading '[' plus a trailing
     * comma, sent in front of every later request in place of sessionPrefix and the host. runLoop
     * resets it to null so each run starts a new proxy session.
     */
    private byte[] sessionKey = null;
    /**
     * Id attribute of the server's stream:stream element, used as the salt of the digest in
     * sendLogin.
     */
    public String streamId;
    /**
     * Set by sendOfflinePresence; once it is true, runLoop calls jabber.exitApp after its next
     * request.
     */
    public boolean closing = false;
    /**
     * Loop flag of runLoop; cleared by requestStop.
     */
    public boolean running = true;
    /**
     * True while the request in flight carries queued items, so sendAndReceive knows to drop them
     * from outgoingQueue once a non-empty reply arrives.
     */
    private boolean hasPendingData = false;

    /**
     * With awaitingResponse, a two-poll step after goOnline: the first poll on the main screen
     * sets sentPresence, the next sets intervalMode to 0 and clears awaitingResponse.
     */
    private boolean sentPresence       = false;
    private boolean awaitingResponse   = false;
    public boolean  updatingContacts   = false;

    /**
     * Every contact received so far, merged by name in addContact.
     */
    public Vector     contacts;
    /**
     * Contacts currently listed; outside minimal mode index i here matches entry i of
     * jabber.contactList, which removeContact and insertContact rely on when they delete by index.
     */
    public Vector     displayedContacts = null;
    /**
     * Maps the part of a service name before its first '.' to an icon suffix ("_i", "_y", "_m" or
     * empty); filled by addContact and read by insertContact.
     */
    public Hashtable  serviceSuffixes   = null;
    /**
     * Endpoint objects in arrival order, kept until findMessages is called with remove true.
     */
    public Vector     messages;
    /**
     * Bytes of the current request: the joined queued items, the head item, or idleBody.
     */
    public byte[]     pendingData       = null;
    /**
     * FIFO of byte arrays waiting to be sent; items are appended at the tail, removed from the
     * head only after the proxy replied, and every access locks the vector itself.
     */
    public Vector     outgoingQueue     = null;
    public StringBuffer xmlBuffer;
    /**
     * Message and contact being built between their start and end tags; handleText fills their
     * text fields.
     */
    public Endpoint   currentMessage;
    public Contact    currentContact;

    /**
     * Which part of the stream the parser is inside, one of the state constants below; unlike
     * parseXml's locals it persists across replies.
     */
    public int parseState = 0;
    /**
     * -1 when nothing is in flight, 0 when only the head item was sent, otherwise the number of
     * queued items joined into pendingData that must be removed after the reply.
     */
    public int pendingCount = -1;

    /**
     * Start point, in milliseconds, of the connect timeout check in runLoop.
     */
    private long lastResponseTime = 0L;

    /**
     * False means the contact list must be rebuilt; addContact clears it and refreshContactList
     * sets it after rebuilding.
     */
    public boolean listRefreshed = true;
    /**
     * Set by storeMessage and cleared by flushPendingUpdates, which then alerts the user once.
     */
    private boolean messagesDirty = false;

    /**
     * Values of parseState: handleStartElement moves into the nested ones and handleEndElement
     * back out, e.g. presence, then show, back to presence, then none.
     */
    final int stateNone         = 0;
    final int stateRoster       = 1;
    final int stateRosterItems  = 2;
    final int statePresence     = 3;
    final int stateShow         = 4;
    final int stateProxyError   = 5;
    final int stateProxyMessage = 7;
    final int stateMessage      = 9;
    final int stateBody         = 10;
    final int stateError        = 11;
    final int stateStatus       = 12;

    // states of the XML reader in parseXml
    final int readText           = 0;	// between tags
    final int readEnd            = 1;
    final int readTagStart       = 2;	// right after '<'
    final int readDeclaration    = 3;	// inside "<?...?>"
    final int readAfterValue     = 4;	// after an attribute value
    final int readElementName    = 5;
    final int readEndTag         = 6;
    final int readAttributeName  = 7;
    final int readAttributeValue = 8;
    final int readContent        = 9;	// element text

    public Jabber              jabber;
    /**
     * Numeric type of the last proxy:error element, or 1 when that type is not a number;
     * handleText maps it to a message.
     */
    private int                proxyErrorCode = 0;
    /**
     * Opened anew for each request in sendAndReceive and closed before the next one or on failure.
     */
    public HttpConnection      httpConnection;
    /**
     * Character trace of the first non-empty chunk parsed, written by parseXml.
     */
    public StringBuffer 	   debugLog       = new StringBuffer();
    /**
     * Counts non-empty chunks given to parseXml; only the chunk with count 1 is traced.
     */
    public int parseCount = 0;

    /*
     * Constructor
     */
    public JabberStreamThread(Jabber jabber)
    {
        this.jabber    = jabber;
        // The shared containers are created here, before the thread starts, so enqueueBytes and
        // the contact methods can be used at once.
        this.contacts  = new Vector();
        this.displayedContacts = new Vector();
        this.serviceSuffixes   = new Hashtable();
        this.messages  = new Vector();
        this.xmlBuffer = new StringBuffer();
        this.outgoingQueue = new Vector();
        this.sessionKey = null;
        this.httpConnection = null;
    }

    /**
     * Thread entry point; all the work is done in runLoop.
     */
    public void run()
    {
        runLoop();
    }

    /**
     * Only clears the flag: runLoop finishes its current sleep and request before it sees it, so
     * data queued just before the stop is still sent.
     */
    public void requestStop()
    {
        running = false;
    }

    /**
     * Appends at the tail; runLoop sends from the head, so snippets leave in the order they were
     * queued.
     */
    public void enqueueBytes(byte[] data)
    {
		synchronized(outgoingQueue)
		{
			outgoingQueue.addElement(data);
		}
    }

    public void runLoop()
    {
        // Forgets any earlier proxy session so the first request carries sessionPrefix and the
        // host.
        sessionKey  = null;
        pendingData = null;

        lastResponseTime = (new Date()).getTime();

        // Opens the XML stream; being first in the queue it goes out in the first request, and the
        // server's stream:stream reply starts the login in handleStartElement.
        enqueueBytes((new StringBuffer().append("<stream:stream to=\"").append(jabber.settings.host).
                  append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">")).toString().getBytes());

        int mode;
        while (running)
        {
			// Sleep first, so that what is queued just before a stop (pause, reconnect) still goes out.
			try
			{
				Thread.sleep(jabber.settings.getInterval());
			}
			catch(InterruptedException e) {}

			// In minimal mode the list is rebuilt here, under the displayedContacts lock, whenever
			// addContact marked it stale.
			if (jabber.settings.minimal)
		        synchronized(displayedContacts)
				{
					refreshContactList();
				}

			try
			{
	            byte[] response = null;
	
	            pendingData = null;
	
				// Built under the queue lock so enqueueBytes cannot change the items while they
				// are read.
				synchronized(outgoingQueue)
				{
					if(outgoingQueue.size() > 0)
					{
						mode = 1;
						
						// On the main screen every queued item goes out in one request, e.g. three
						// items make pendingCount 3; before that only the head item is sent and
						// pendingCount 0 tells sendAndReceive to drop just that one.
						if (jabber.mainScreenFlag)
						{
							pendingCount = outgoingQueue.size();

							StringBuffer buf = new StringBuffer();
							
							for(int j = 0;j < pendingCount; j++)
								 buf.append(jabber.decodeBytes((byte[]) outgoingQueue.elementAt(j)));
		
							pendingData = jabber.toBytes(buf.toString());
						}
						else
						{
							pendingCount = 0;
							pendingData = (byte[]) outgoingQueue.elementAt(0);
						}
						
						hasPendingData = true;
					}
					else
					{
						mode = 2;
						// Nothing queued: idleBody is sent only to collect server data, and
						// hasPendingData false keeps sendAndReceive from removing anything.
						pendingData = idleBody;
						hasPendingData = false;
					}
				}

            	// Blocks for the HTTP round trip; returns null on failure and an empty array for
            	// an empty reply.
            	response = sendAndReceive(pendingData);
	
	            // closing is set by sendOfflinePresence, so the app exits after the request that
	            // follows the offline presence.
	            if(closing) jabber.exitApp();
	            // The order of these two checks matters: in the reverse order both would fire on
	            // the same poll instead of on two successive ones.
	            if(jabber.mainScreenFlag && sentPresence && awaitingResponse)
	            {
	            	jabber.settings.intervalMode = 0;
	                awaitingResponse = false;
	            }
	            if(jabber.mainScreenFlag && !sentPresence && awaitingResponse)
	            {
	            	sentPresence = true;
	            }
	
	            long timeNow = (new Date()).getTime();
	            // Only before the main screen: once more than connectTimeout seconds have passed
	            // since lastResponseTime (30 gives 30000 ms) an error is shown; a null response
	            // blames the proxy, anything else the Jabber server.
	            if(!jabber.mainScreenFlag && timeNow - lastResponseTime > (jabber.connectTimeout * 1000))
	            {
				 	if(response != null)
					   jabber.showError((new StringBuffer().append("Jabber server [").append(jabber.settings.host).append("] ").
					   		append("not response. Try again later.")).toString(), true);
					else
					   jabber.showError("Proxy server not response. Try again later.", true);
	            }

	            // The reply is decoded to a string before parsing; any exception in the iteration
	            // is swallowed so polling continues.
	            if (response != null)
	            	parseXml(jabber.decodeBytes(response));
            }
            catch(Exception e)
            {
            }
		}

        // A reconnect that stopped waiting for this thread has already put a new connection here.
        if (jabber.connection == this)
            jabber.connection = null;
    }

    /**
     * Performs one POST to the proxy and returns the reply with any session header cut off, or
     * null on failure; after a non-empty reply it also removes the queued items that were sent.
     */
    public byte[] sendAndReceive(byte[] data)
    {
        boolean       closeConnection = false;
        OutputStream os              = null;
        InputStream   is              = null;

		byte[] response = null;
		
		try
        {
            try
            {
                // A new connection is opened for each request; a previous one is closed first,
                // ignoring errors from that close.
                if(httpConnection != null)
                {
                    try
                    {
                        httpConnection.close();
                    }
                    catch(Exception e) { }
                    httpConnection = null;
                }
                if( httpConnection == null )
                {
                    // settings.proxy is the URL; the third argument asks the connection to throw
                    // on timeouts.
                    httpConnection = (HttpConnection) Connector.open(jabber.settings.proxy, Connector.READ_WRITE, true);
                    httpConnection.setRequestMethod("POST");

                    httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                    httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    httpConnection.setRequestProperty("Accept","text/plain");
                }

                os = httpConnection.openOutputStream();

                StringBuffer buf = new StringBuffer();

				// Request body: without a key "0," + host + "," + data, with one the nine-byte key
				// + data, e.g. "12345678,<a/>".
				if(sessionKey == null)
				{
					buf.append(new String(sessionPrefix));
					buf.append(new StringBuffer().append(jabber.settings.host).append(",").toString());
				}
				else
					buf.append(new String(sessionKey));
					
				buf.append(new String(data));
				os.write(buf.toString().getBytes());
				
				is = httpConnection.openInputStream();
				os.close();
								
				// getLength gives the Content-Length value or -1 when it is absent; 0 and -1 both
				// take the read-to-end path.
				int length = (int) httpConnection.getLength();
				byte[] raw;
				
				if(length > 0)
				{
					ByteArrayOutputStream collected = new ByteArrayOutputStream();
					// Reads exactly length bytes in chunks of at most 1024: 2500 bytes take reads
					// of 1024, 1024 and 452 unless read returns less; an early end of stream
					// throws EOFException, handled as a failure below.
					byte[] chunk = new byte[length < 1024 ? length : 1024];
					int done = 0, remaining = length, received = 0;
					
					while (received < length)
					{
						done = is.read(chunk, 0, Math.min(chunk.length, remaining));
						if (done < 0)
							throw new EOFException();
						collected.write(chunk, 0, done);
						received += done;
						remaining -= done;
					}
					raw = collected.toByteArray();
				}
				else
				{
			        StringBuffer str = new StringBuffer();
			        int ch;
			 
			        // Each byte read becomes one char and the text is converted back through
			        // jabber.toBytes; length then becomes the byte count.
			        while ( (ch = is.read()) != -1 )
			            str.append( (char)ch );
				
					raw = jabber.toBytes(str.toString());
					length = raw.length;
				}
				
				if(length > 0)
				{
				    // A leading '[' carries a session key: bytes 1 to 8 become the key plus a
				    // comma, so "[12345678]<iq/>" gives "12345678,". A reply starting with '[' but
				    // shorter than nine bytes makes the copy throw, handled as a failure.
				    if( raw[0] == '[' )
				    {
				        sessionKey = new byte[9];
				        System.arraycopy(raw, 1, sessionKey, 0, 8);
				        sessionKey[8] = (byte) ',';
				    }
				
				    // The first ten bytes (bracket, key and the byte after it) are cut, so the
				    // example leaves "<iq/>"; a reply without '[' is returned whole.
				    if(raw.length >= 10 && raw[0] == '[')
					{
				        response = new byte[raw.length - 10];
				        System.arraycopy(raw, 10, response, 0, raw.length - 10);
				    }
					else
					{
				        response = new byte[raw.length];
				        System.arraycopy(raw, 0, response, 0, raw.length);
				    }
				}
				else
				{
					// An empty reply returns an empty array, not null, so runLoop treats it as a
					// successful poll.
					response = new byte[0];
				}

				try
	            {
					is.close();
				}
				catch(Exception e) {}
				
				os = null;
				is = null;
				
				// Queued items are removed only after a non-empty reply, so a failed or empty
				// exchange resends them next poll. New items go to the tail, so removing from the
				// head deletes the ones that were sent.
				if (hasPendingData && length > 0)
	            {
					int i;
					synchronized(outgoingQueue)
					{
						if (outgoingQueue.size() > 0)
						{
				            if (pendingCount != 0)
				            {
				                for (i = 0; i < pendingCount; i++)
				                    outgoingQueue.removeElementAt(0);
				            }
				            else
				            {
				                outgoingQueue.removeElementAt(0);
				            }
				            pendingCount = -1;
				            hasPendingData = false;
						}
					}
				}
            }
            catch(Exception e)
            {
             	// On any failure the message is shown on the wait screen, null is returned and the
             	// connection is closed in finally so the next request opens a new one.
             	jabber.showWait(e.getMessage());
	            response = null;
    	        closeConnection = true;
            }    	 
        }
        finally
        {
            // Streams are closed whether or not an exception occurred; errors from closing are
            // ignored.
            if(os != null)
                try { os.close(); } catch (Exception e) {} os = null;
            if(is != null)
                try { is.close(); } catch (Exception e) {} is = null;
            if(closeConnection && httpConnection != null)
            {
	            try { httpConnection.close(); } catch (Exception e) {}
    	        httpConnection = null;
            }
    	}
    	
    	return response;
    }

    //#region Jabber Specific Commands
    public Vector findMessages(Contact contact, boolean remove)
    {
		// Returns the matching messages in arrival order, or null when there are none, so callers
		// test for null rather than size; with remove true the matches are also taken out of
		// messages.
		Vector resultMessages = new Vector();
		
        synchronized(messages)
        {
            int size = messages.size();
    		
            for (int i = 0; i < size; i++)
            {
                Endpoint ep = (Endpoint) messages.elementAt(i);
                // A message matches when its from equals the contact's full name.
                if (ep.from.equals(contact.name))
					resultMessages.addElement(messages.elementAt(i));
            }

            if (remove)
            {
	            // Removal walks backwards so deleting index i does not shift the indices still to
	            // be checked.
	            for (int i = messages.size() - 1; i >= 0; i--)
	            {
	                if (((Endpoint) messages.elementAt(i)).from.equals(contact.name))
	                    messages.removeElementAt(i);
	            }
			}
        }
        
        return resultMessages.size() > 0 ? resultMessages : null;
    }

    // Store a message in the message vector
    public void storeMessage(Endpoint ep)
    {
        ep.text = Jabber.translateEntities(ep.text, false);

        synchronized(messages)
        {
            messages.addElement(ep);
            // Marks that the next flushPendingUpdates must alert the user.
            messagesDirty = true;
        }

        // Re-adding the matching contact makes updateContact redraw its entry with the new message
        // count and keeps an offline contact listed while it has messages. addContact locks
        // contacts again on the same thread, which Java monitors allow.
        synchronized(contacts)
        {
            int size = contacts.size();
            for (int i = 0; i < size; i++)
            {
                Contact c = (Contact) contacts.elementAt(i);
				
                if (c.name.equals(ep.from))
				{
					addContact(c);
				}
            }
        }
    }

    /**
     * Returns the SHA-1 of buf's bytes in the platform default encoding as 40 lowercase hex
     * digits.
     */
    public static String sha1Hex(String buf) throws Exception
    {
		Sha1Digest digest = new Sha1Digest();

        byte[] dataInput  = buf.getBytes();
        byte[] dataOutput = new byte[20];
        
        digest.update(dataInput, 0, dataInput.length);
        digest.digest(dataOutput, 0);
        
        String result = "";
        for (int b = 0; b < 20; b++)
        {
            // toHexString drops leading zeros, so bytes 0 to 15 get a '0' prefix: 0x0a becomes
            // "0a"; negative bytes are masked with 0xff, so -1 becomes "ff".
            if(dataOutput[b] > -1 && dataOutput[b] < 16)
                result += ('0' + Integer.toHexString(dataOutput[b] & 0xff));
            else
                result += Integer.toHexString(dataOutput[b] & 0xff);
        }

        return result;
    }

    public void disconnect()
    {
        // Sending offline presence also sets closing, so the app exits after runLoop's next
        // request.
        sendOfflinePresence();
    }

    public void sendAuthQuery(String user)
    {
        // First login step of jabber:iq:auth; handleStartElement matches the reply id "ca1" to
        // send the password next.
        enqueueBytes(
			(new StringBuffer()).append("<iq type=\"get\" id=\"ca1\"><query xmlns=\"jabber:iq:auth\"><username>").append(user).
			append("</username></query></iq>").toString().getBytes());
    }

    public void sendLogin(String user, String password, String streamid)
    {
        String pass = null;

        try
        {
            // Digest login: the hash covers the stream id followed by the password, as in
            // jabber:iq:auth digest authentication; the reply with id "ca2" leads on to the roster
            // or to presence.
            pass = sha1Hex((new StringBuffer()).append(streamid).append(password).toString());
        }
        catch(Exception e) { }
        enqueueBytes(
                (new StringBuffer()).append("<iq type=\"set\" id=\"ca2\"><query xmlns=\"jabber:iq:auth\"><username>").
                append(user).append("</username><digest>").append(pass).append("</digest><resource>").append(jabber.settings.resource).
                append("</resource></query></iq>").toString().getBytes());
    }

    public void sendMessage(String to, String text)
    {
        // The text is escaped with translateEntities(..., true) before going into the body; from
        // carries jid and resource.
        text = Jabber.translateEntities(text, true);

        enqueueBytes(
                jabber.toBytes(
                        (new StringBuffer()).append("<message to=\"").append(to).append("\" from=\"").append(jabber.settings.jid).append("/").
                        append(jabber.settings.resource).append("\" type=\"chat\" id=\"007\"><body>").append(text).append("</body></message>").
                        toString()));
    }

    // Send unavailable presence and push the queued data out right away
    public void sendOfflinePresence()
    {
    	// Sends the unavailable presence on the caller's thread instead of waiting for runLoop,
    	// and closing makes runLoop exit the app after its next request.
    	jabber.settings.intervalMode = 5;
        enqueueBytes("<presence type=\'unavailable\'><status>Disconnected</status></presence>".getBytes());

        closing = true;

        // Same batching as in runLoop: every item on the main screen, otherwise only the head.
        synchronized(outgoingQueue)
        {
     	   if(outgoingQueue.size() > 0)
			{
				if (jabber.mainScreenFlag)
				{
					pendingCount = outgoingQueue.size();

					StringBuffer buf = new StringBuffer();
					
					for(int j = 0;j < pendingCount; j++)
						 buf.append(jabber.decodeBytes((byte[]) outgoingQueue.elementAt(j)));

					pendingData = jabber.toBytes(buf.toString());
				}
				else
				{
					pendingCount = 0;
					pendingData = (byte[]) outgoingQueue.elementAt(0);
				}
				
				hasPendingData = true;
			}
			else
			{
				pendingData = idleBody;
				hasPendingData = false;
			}
        }

        sendAndReceive(pendingData);
    }

    // Add the system contact and announce online presence
    public void goOnline()
    {
        // Marks the main screen as reached, which switches runLoop to batching and starts the
        // two-poll presence step.
        jabber.mainScreenFlag = true;
        awaitingResponse = true;

        Contact systemContact = new Contact();
        // The system contact is named after defaultAccount; addContact files a name without '@' as
        // a service name, and being offline with no messages the contact is not listed until a
        // message from that account arrives.
        systemContact.setName(jabber.settings.defaultAccount);
        systemContact.alias = "SYSTEM";
        systemContact.online = false;
        addContact(systemContact);

		enqueueBytes("<presence><status>Online</status></presence>".getBytes());
    }

    public void requestRoster()
    {
        // The reply id "cr" puts the parser into stateRoster.
        enqueueBytes("<iq id=\"cr\" type=\"get\"><query xmlns=\"jabber:iq:roster\"/></iq>".getBytes());
    }
    //#endregion

    //#region XML Parser

    private int parseXml(String nextPart)
    {
        // Scans one reply with a character state machine, calling the handlers as tags complete;
        // returns the number of characters consumed, or -1 if anything threw. Its locals start
        // over in readText on each call, so only parseState and the current message and contact
        // carry over between replies.
        try
        {
        	if(nextPart.length() > 0)
        		parseCount++;
        	
            int curState = 0;
            char ch = 0;
            int i = 0;

            StringBuffer  element = null;
            StringBuffer  attrName = null;
            StringBuffer  attrValue = null;
            StringBuffer  text = null;
            Hashtable     attrs = new Hashtable();

            boolean selfClosed = false;

            while (i < nextPart.length() && curState != readEnd)
            {
                ch = nextPart.charAt(i);
                
                // Record the first parsed chunk character by character for debugging
                if(parseCount == 1)
               		debugLog.append("<" + i + "=" + ch + " - " + curState + ">");
                
                i++;

                switch (curState)
                {
                    case readText:
                    {
                        switch (ch)
                        {
                            case '<':
                                 // Text outside element content is ignored; only '<' moves on.
                                 curState = readTagStart;
                                 break;
                        }
    
                        break;
                    }

                    case readTagStart:
                    {
                        switch (ch)
                        {
                            // Declarations such as "<?xml ...?>" are skipped up to the next '>'.
                            case '?':
                                 curState = readDeclaration;
                                 break;
                            default:
                            {
                                element = new StringBuffer();
                                if (ch == '/')
                                {
                                    curState = readEndTag;
                                }
                                else
                                {
                                    element.append(ch);
                                    curState = readElementName;
                                }
                            }
                        }
                       break;
                    }

                    case readDeclaration:
                    {
                        switch(ch)
                        {
                            case '>':
                                 curState = readText;
                                 attrs.clear();
                                 break;
                        }
                        break;
                    }

                    case readAfterValue:
                    {
                        switch(ch)
                        {
                            case ' ':
                                 // A space after a value starts the next attribute name with
                                 // cleared buffers.
                                 curState = readAttributeName;
                                 attrName.delete(0, attrName.length());
                                 attrValue.delete(0, attrName.length());
                                 break;
                            case '/':
                                 // '/' before '>' marks a self-closing tag; on '>' both handlers
                                 // then run, e.g. "<show/>" calls handleStartElement then
                                 // handleEndElement.
                                 selfClosed = true;
                                 break;
                            case '>':
                                 handleStartElement(element.toString(), attrs);
                                 // Each element gets a fresh attribute table after its handler
                                 // ran.
                                 attrs = (new Hashtable());
                                 if(selfClosed)
                                 {
                                     handleEndElement(element.toString());
                                     selfClosed = false;
                                 }

                                 // After a start tag the parser collects content text for
                                 // handleText.
                                 curState = readContent;
                                 text = (new StringBuffer());
                                 break;
                         }
                         break;
                    }

                    case readElementName:
                    {
                        switch(ch)
                        {
                            case ' ':
                                 // The first space ends the name; what follows up to a quote is
                                 // the attribute name.
                                 curState = readAttributeName;
                                 attrName = new StringBuffer();
                                 break;
                            case '/':
                                 selfClosed = true;
                                 break;
                            case '>':
                                 handleStartElement(element.toString(), attrs);
                                 attrs = (new Hashtable());
                                 if(selfClosed)
                                 {
                                     handleEndElement(element.toString());
                                     selfClosed = false;
                                 }

                                 curState = readContent;
                                 text = (new StringBuffer());
                                 break;
                            default:
                                 element.append(ch);
                         }
                         break;
                     }

                    case readEndTag:
                    {
                        switch(ch)
                        {
                            case '/':
                                 // The '/' itself is skipped, so "</body>" builds the name "body".
                                 break;
                            case '>':
                                 handleEndElement(element.toString());
                                 curState = readText;
                                 break;
                            default:
                                 element.append(ch);
                         }
                         break;
                    }

                    case readAttributeName:
                    {
                        switch(ch)
                        {
                            case '=':
                                 // '=' is skipped and the opening quote starts the value; either
                                 // quote kind opens it and either closes it.
                                 break;
                            case '\'':
                            case '"':
                                 curState = readAttributeValue;
                                 attrValue = new StringBuffer();
                                 break;
                            default:
                                attrName = attrName.append(ch);
                         }
                         break;
                    }

                    case readAttributeValue:
                    {
                        switch(ch)
                        {
                            case '\'':
                            case '"':
                                 curState = readAfterValue;
                                 attrs.put(attrName.toString(), attrValue.toString());
                                 break;
                            default:
                                attrValue = attrValue.append(ch);
                         }
                         break;
                     }

                    case readContent:
                    {
                        switch(ch)
                        {
                            // '<' followed by '/' ends the element and passes the collected text
                            // to handleText if non-empty; any other '<' starts a nested element in
                            // readElementName. Text after a nested end tag is read in readText and
                            // dropped, so "<a><b>y</b>x</a>" delivers only "y".
                            case '<':
                                 // The lookahead reads the character after '<'; if '<' ends the
                                 // chunk this throws and the method returns -1.
                                 if(nextPart.charAt(i) == '/')
                                 {
                                     curState = readEndTag;
                                     element = new StringBuffer();
                                     if(text.length() > 0)
                                         handleText(text.toString());
                                 }
                                 else
                                 {
                                     curState = readElementName;
                                     element = new StringBuffer();
                                     attrs = new Hashtable();
                                 }
                                 break;
                            default:
                                 text.append(ch);
                         }
                         break;
                    }
                }
            }
            // Index after the last character processed, equal to the length when the whole chunk
            // was read.
            return i;
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    /**
     * Reacts to an opening tag by name and attributes: html, stream:stream and iq are checked in
     * turn, then one branch of the else-if chain runs; parseState records where nested tags and
     * text belong.
     */
    public void handleStartElement(String element, Hashtable attribs)
    {
        // An HTML page outside a chat message means the proxy URL returned a web page instead of
        // proxy output.
        if (element.equals("html") && parseState != stateMessage)
            jabber.showError("Bad proxy URL.", true);

        if (element.equals("stream:stream"))
        {
            // The stream id is stored before the auth query goes out, so sendLogin has its salt
            // when "ca1" comes back.
            streamId = (String) attribs.get("id");
            jabber.connection.sendAuthQuery(jabber.settings.login);
        }

        if (element.equals("iq"))
        {
            try
            {
                // A missing type or id throws here and the catch ignores the element.
                String iqType = (String) attribs.get("type");
                String id    = (String) attribs.get("id");

                if(iqType.equals("error") && id.equals("ca1"))
                    jabber.showError("Bad authoration. Login not exists.", true);
                if(iqType.equals("error") && id.equals("ca2"))
                    jabber.showError("Bad authoration. Password is bad.", true);
                // ca1 success leads to the digest login; ca2 success to a roster request, or in
                // minimal mode straight to online; cr means roster items follow.
                if(id.equals("ca1") && !iqType.equals("error"))
                {
                    try
                    {
                        jabber.connection.sendLogin(jabber.settings.login, jabber.settings.password, streamId);
                    }
                    catch(Exception ex) { }
                }
                else
                if(id.equals("ca2") && !iqType.equals("error"))
                {
                    try
                    {
                        if (!jabber.settings.minimal)
                            requestRoster();
						else
                        {
                            goOnline();
							jabber.showContacts();
                        }
                    }
                    catch(Exception ex) { }
                }
                else
                if (id.equals("cr") && !jabber.settings.minimal)
                    parseState = stateRoster;
            }
            catch(Exception ex) { }
        }
        else
        if (element.equals("query") && parseState == stateRoster && !jabber.settings.minimal)
        {
            try
            {
        		// The roster query adds a fixed administrator contact, goes online and shows the
        		// list; each following item is then added as a contact.
        		parseState = stateRosterItems;

                Contact adminContact = new Contact();
                adminContact.setName("admin@im.example");
                adminContact.alias = "administrator";
                
                addContact(adminContact);
                
                goOnline();
				jabber.showContacts();
            }
            catch(Exception e) { }
        }
        else
        if(element.equals("item") && parseState == stateRosterItems && !jabber.settings.minimal)
        {
            try
            {
                // Items without jid are skipped and a non-empty name becomes the alias; roster
                // contacts start offline, so addContact lists them only once presence or a message
                // arrives.
                String jid = (String)attribs.get("jid");
                if(jid != null)
                {
                    Contact c = new Contact();
                    c.setName(jid);

                    String nick = (String)attribs.get("name");
                    if(nick != null && nick.length() > 0)
                        c.alias = nick;

					String status = "";
                    c.online = false;
                    addContact(c);

                    Object ask          = attribs.get("ask");
                    Object contactWants = attribs.get("subscription");

	                if (contactWants.equals("to")) {}

    	            if (ask == null && contactWants != null && contactWants.toString().equals("from")) { }
                }
            }
            catch(Exception e) { }
        }
        else
        if (element.equals("presence"))
        {
            try
            {
                // A new contact is built for each presence and handed to addContact in
                // handleEndElement; without from it gets no name.
                currentContact = new Contact();
                String jid = (String)attribs.get("from");
				
                parseState = statePresence;

                if(jid != null)
                {
                    currentContact.setName(jid);
					
					String message;
                    String type = (String)attribs.get("type");
                    Object msgdata = attribs.get("name");
                    if(msgdata != null)
                       message = "name='" + msgdata + "'";
                    else
                       message = "";

                    // No type means available; "unavailable" marks the contact offline, and
                    // "subscribe" is answered at once with a subscribed presence.
                    currentContact.online = true;
    				currentContact.presenceType = "";
					
                    if (type != null)
                    {
                        // presenceType keeps the raw type, which handleEndElement checks for
                        // service contacts.
                        currentContact.presenceType = type;

						if (type.equals("unavailable"))
						{
							currentContact.online = false;
						}
						else
						if (type.equals("subscribe"))
						{
							StringBuffer buf = new StringBuffer();
							buf.append("<presence to='").append(jid).append("' type='subscribed'></presence>");
							enqueueBytes(jabber.toBytes(buf.toString()));
						}
					}
                }
            }
            catch(Exception ex)
            {
                jabber.showInfo("Error@XMLParser.startElement-Presence : " + ex + "/" + ex.getMessage());
            }
        }
        else if(element.equals("show") && parseState == statePresence)
            parseState = stateShow;
        else
        if (element.equals("message"))
        {
            // A message without from leaves currentMessage unchanged.
            parseState = stateMessage;
            try
            {
                String from = (String)attribs.get("from");
                String type = (String)attribs.get("type");

                if(from != null)
                {
                    currentMessage = new Endpoint();
                    currentMessage.setFrom(from);
                    currentMessage.type = type;
                }
            }
            catch(Exception ex)
            {
            }
        }
        else if(element.equals("body"))
            parseState = stateBody;
        else if(!element.equals("stream:error"))
        {
            if(element.equals("proxy:error"))
            {
				parseState = stateProxyError;
                // Without a type attribute proxyErrorCode keeps its previous value, 0 at first,
                // which maps to the default text.
                Object errorType = attribs.get("type");
                if(errorType != null)
                {
                    try
                    {
                        proxyErrorCode = Integer.parseInt(errorType.toString());
                    } catch(Exception e) {
                        proxyErrorCode = 1;
                    }
                }
            }
            else if(element.equals("proxy:message"))
                parseState = stateProxyMessage;
            else if(element.equals("status"))
            {
                // status and error only matter inside presence; elsewhere they leave parseState
                // unchanged.
                if(parseState == statePresence)
                    parseState = stateStatus;
            }
            else if(element.equals("error") && parseState == statePresence)
                parseState = stateError;
        }
    }

    /**
     * Closes the state opened by the matching start tag and commits the contact or message being
     * built.
     */
    public void handleEndElement(String element)
    {
        if (element.equals("error"))
        {
            // Nested error, status and show return to statePresence so later children are read in
            // the same presence.
            if(parseState == stateError)
				parseState = statePresence;
        }
        else if(element.equals("status"))
        {
            if(parseState == stateStatus)
                parseState = statePresence;
        }
        else if(element.equals("show"))
        {
            if(parseState == stateShow)
                parseState = statePresence;
        }
        else if(element.equals("presence"))
        {
            // A presence end resets to stateNone, hands the contact on and clears currentContact.
            parseState = stateNone;
            if(currentContact != null)
            {
                 if (currentContact.name.indexOf("@") == -1) // servicni kontakt
                 {
                    // Names without '@' are service contacts: one with no presence type goes to
                    // addContact, which only records its icon suffix; an error or unavailable one
                    // with status text becomes a system message.
                    if(currentContact.presenceType.length() == 0 && !currentContact.presenceType.equals("error"))
                        addContact(currentContact);

                    if ((currentContact.presenceType.equals("error") || currentContact.presenceType.equals("unavailable")) && currentContact.status != null)
                    {
                        addSystemMessage((new StringBuffer()).append("From ")
                            .append(currentContact.name).append(": ").append(currentContact.status).toString());
                    }
                 }
                 else
                 {
                     // If the name has a '/' after its first character, only the text after the
                     // first '/' is kept and compared with login@host; a match posts a warning
                     // instead of adding the contact.
                     String cleanJid = currentContact.name;
                     if(cleanJid.indexOf("/") > 0)
                        cleanJid = cleanJid.substring(cleanJid.indexOf("/") + 1);

                     if (cleanJid.equals((new StringBuffer()).append(jabber.settings.login).append("@").append(jabber.settings.host).toString()))
     					addSystemMessage("Dual login!!! Close connection from other application (web conf., cMessenger, JAJC,...), please.");
                    else
                        addContact(currentContact);
                 }

                currentContact = null;
            }
            else
               System.out.println("lastContact is null");

            currentContact = null;
        }
        else
        if (element.equals("body"))
        {
            // Leaving body returns to stateMessage, so later text is not taken as the body.
            parseState = stateMessage;
        }
        else
        if (element.equals("message"))
        {
            // An error-type message gets a fixed "not send" text in place of its body before it is
            // stored.
            if(currentMessage.type != null && currentMessage.type.equals("error"))
               currentMessage.text = "Message to " + currentMessage.from + " not send.";

            jabber.connection.storeMessage(currentMessage);
            currentMessage = null;
        }
    }

    /**
     * Puts element text into the object that parseState points at; proxy errors are turned into a
     * message for showError.
     */
    public void handleText(String text)
    {
        if (parseState == stateError)
        {
            // error text goes to the presence contact; show and status text both become status, so
            // the later one wins.
            if (currentContact != null)
                currentContact.error = text;
        }
        else if (parseState == stateShow)
        {
            currentContact.status = text;
        }
        else if (parseState == stateStatus && currentContact != null)
            currentContact.status = text;

        // Body text replaces any earlier text of the message.
        if (currentMessage != null && parseState == stateBody)
        {
            currentMessage.text = text;
        }
        else if (parseState == stateProxyError)
        {
            String errorMsg;
            // Codes below 20 are connection failures and get the disconnect advice appended; 21 to
            // 25 are account notices shown as they are, and 23 embeds the element text after "You
            // have prepaid since". Any other code, 0 included, gets the default text.
            switch(proxyErrorCode)
            {
                case 1:
                {
                    errorMsg = "Can't communicate with proxy server."; break; }
                case 2:
                {
                    errorMsg = "Proxy server not response."; break; }
                case 3:
                {
                    errorMsg = "Can't contact proxy server."; break; }
                case 4:
                {
                    errorMsg = (new StringBuffer()).append("Can't contact jabber server ").append(jabber.settings.host).append(".").toString(); break; }
                case 5:
                {
                    errorMsg = (new StringBuffer()).append("Can't send data to jabber server ").append(jabber.settings.host).append(".").toString(); break; }
                case 6:
                {
                    errorMsg = "Error on proxy server."; break; }
                case 7:
                {
                    errorMsg = "Session not found on proxy server."; break; }
                case 8:
                {
                    errorMsg = "Can't send data to jabber server."; break; }
                case 9:
                {
                    errorMsg = "Session not found on proxy server."; break; }
                case 10:
                {
                    errorMsg = "Error in communication with jabber server."; break; }
                case 21:
                {
                    errorMsg = "Download new version cMessenger client."; break; }
                case 22:
                {
                    errorMsg = "You are not registred on IM server. Register please."; break; }
                case 23:
                {
                    errorMsg = (new StringBuffer()).append("You have prepaid since ").append(text).append(".").toString(); break; }
                case 24:
                {
                    errorMsg = "You have not prepaid. Prepaid please."; break; }
                case 25:
                {
                    errorMsg = "You have not prepaid. Prepaid please."; break; }
                default:
                {
                    errorMsg = "Error in communication with jabber server."; break; }
            }
            // E.g. code 4 gives the host message plus the advice; code 22 shows its text alone.
            if (proxyErrorCode < 20)
                errorMsg = (new StringBuffer()).append(errorMsg).append(" ").append("You are disconnect. Try again later.").toString();
            jabber.showError(errorMsg, true);
        }
    }
    //#endregion

    public void addSystemMessage(String message)
    {
        // The message appears as sent by defaultAccount, the system contact made in goOnline, and
        // goes through storeMessage so it is counted and alerts like any other.
        Endpoint e = new Endpoint();
        e.from = jabber.settings.defaultAccount;
        e.text = message;
        storeMessage(e);
    }

    public void refreshContactList()
    {
    	// Rebuilds the whole contact List from displayedContacts, only when addContact marked it
    	// stale and more than 5000 bytes of heap are free; otherwise it waits for a later call.
    	if (!listRefreshed && Runtime.getRuntime().freeMemory() > 5000)
    	{
	        Contact c;
	        int i;
	
	        // Locks the List object current on entry, then replaces jabber.contactList with a new
	        // one carrying the back and message commands.
	        synchronized(jabber.contactList)
	        {
	            jabber.contactList = new List(SettingsStore.appName, List.IMPLICIT);
	            jabber.contactList.addCommand(jabber.backCommand);
	            jabber.contactList.addCommand(jabber.messageCommand);
	            jabber.contactList.setCommandListener(jabber);
	
	            Vector msgs;
	            int selectThis = -1;
	            int totalContactCount = displayedContacts.size();
	
				// Alerts once for messages stored since the last flush before the list is drawn.
				flushPendingUpdates();
	
	            for (i = 0; i < totalContactCount; i++)
	            {
	                c = (Contact) displayedContacts.elementAt(i);
	
	                // Contacts with messages show "name(count)"; the last such entry in list order
	                // is selected.
	                msgs = jabber.connection.findMessages(c,false);
	                if (msgs != null)
	                {
	                    int mCount = msgs.size();
	                    jabber.contactList.insert(jabber.contactList.size(), (new StringBuffer())
	                        .append(c.getDisplayName()).append("(").append(mCount).append(")").toString(), null);
	                    selectThis = jabber.contactList.size() - 1;
	                }
	                else
						jabber.contactList.insert(jabber.contactList.size(), c.getDisplayName(), null);
	            }
	            if (selectThis >= 0)
	                jabber.contactList.setSelectedIndex(selectThis, true);
	        }
			
			// Marks the list current so later calls skip the rebuild until addContact changes
			// something.
			listRefreshed = true;

	        // Go back to the contact list so that the user
	        // can see the new message.
	        if (!(jabber.display.getCurrent() instanceof Form && (((Form)jabber.display.getCurrent()).getTitle().equals("New message") 
	        	|| ((Form)jabber.display.getCurrent()).getTitle().equals("Read message")))
				&& !(jabber.display.getCurrent() instanceof SettingsForm)
				&& !(jabber.display.getCurrent() instanceof MainMenu))
	        {
	            // Not done while the user writes or reads a message or is in settings or the main
	            // menu, so that screen stays.
	            jabber.returnToContacts();
	        }
       }
    }

    /**
     * Merges a contact into contacts by name and shows or hides it; names without '@' only fill
     * serviceSuffixes. Any exception is swallowed.
     */
    public void addContact(Contact contact)
    {
        try
        {
            if (contact.name.indexOf("@") == -1)
            {
                // The part before the first '.' picks the suffix: one containing "icq" or equal to
                // "aim" gives "_i", "yahoo" "_y", "msn" "_m", any other "". E.g. "yahoo.host"
                // stores yahoo with "_y"; a name with no '.' after its first character records
                // nothing.
                int x = contact.name.indexOf(".");
                if  (x > 0)
                {
                    String hdr = contact.name.substring(0, x);

                    String suffix = "";
                    if (hdr.indexOf("icq") > -1 || hdr.equals("aim"))
                    {
                        suffix = "_i";
                    }
                    if (hdr.equals("yahoo"))
                    {
                        suffix = "_y";
                    }
                    if (hdr.equals("msn"))
                    {
                        suffix = "_m";
                    }
                    serviceSuffixes.put(hdr,suffix);
                }

                return;
            }

            int i;
            int size = 0;
            boolean existing = false;
            Contact c;

			synchronized(contacts)
			{
				size = contacts.size();
				for (i = 0; i < size; i++)
				{
					c = (Contact) contacts.elementAt(i);
					// An existing entry keeps its identity and takes the new values through
					// copyFrom, so references held elsewhere see the update; the code below then
					// works on that entry.
					if (!existing && c.name.equals(contact.name))
					{
						c.copyFrom(contact);
						existing = true;
						contact = c;
						break;
					}
				}
	
				if (!existing)
					contacts.addElement(contact);
	
				// An offline contact stays listed only while it has messages; otherwise it leaves
				// the display but stays in contacts.
				if (!contact.online && findMessages(contact, false) == null)
					removeContact(contact);
				else
					updateContact(contact);
			}
			// Marks the minimal-mode list stale so runLoop rebuilds it.
			listRefreshed = false;
        }
        catch(Exception e) { }
    }

    public void removeContact(Contact contact)
    {
        // Deletes the first displayed entry with this name and, outside minimal mode, the List
        // entry at the same index, which needs both to be aligned; a contact that is not displayed
        // is ignored.
        synchronized(displayedContacts)
        {
	        int size = displayedContacts.size();
	        for (int i = 0; i < size; i++)
	        {
	            if (((Contact) displayedContacts.elementAt(i)).name.equals(contact.name))
	            {
	                displayedContacts.removeElementAt(i);
                    if (!jabber.settings.minimal)
			            synchronized(jabber.contactList)
			            {
			                jabber.contactList.delete(i);
			            }
	                break;
	            }
	        }
        }
    }

    public void updateContact(Contact ctc)
    {
        // A displayed contact is replaced in place; a new one goes before the first entry whose
        // display name sorts after its own, so "Bob" lands at index 1 between "Ann" and "Carl",
        // and one sorting last is appended with index -1. compareTo orders by char value, so
        // uppercase sorts before lowercase.
        synchronized(displayedContacts)
        {
			updatingContacts = true;
			
	        int cc = displayedContacts.size();
	
	        for (int i = 0; i < cc; i++)
	        {
				Contact c = (Contact) displayedContacts.elementAt(i);
	            if (c.name.equals(ctc.name) )
	            {
	                insertContact(i, ctc, true);
	                return;
	            }
	        }
	
	        String name = ctc.getDisplayName();
	        for (int i = 0; i < displayedContacts.size(); i++)
	        {
	            int comp = name.compareTo(((Contact) displayedContacts.elementAt(i)).getDisplayName());
	            if (comp < 0)
	            {
	                insertContact(i, ctc, false);
	                return;
	            }
	        }
			updatingContacts = false;
    	}
		insertContact( -1, ctc, false);
    }

    /**
     * Puts c into displayedContacts at idx (replacing the entry there when delete is true,
     * appending when idx is -1), mirrors that in the on-screen List with a label and icon, then
     * alerts and shows the contact list unless the user is busy elsewhere.
     */
    public void insertContact(int idx, Contact c, boolean delete)
    {
        // Minimal mode ignores idx: the contact moves to the end and the whole list is rebuilt, so
        // order follows the latest update rather than the name.
        if (jabber.settings.minimal)
        {
	    	int totalContactCount = displayedContacts.size();
	
	        for (int k = 0; k < totalContactCount; k++)
	        {
	            if (((Contact) displayedContacts.elementAt(k)).name.equals(c.name))
	            {
	                displayedContacts.removeElementAt(k);
	                break;
	            }
	        }
	
	        displayedContacts.addElement(c);
	
	        refreshContactList();
	        return;
        }
        else
        {
            synchronized(jabber.contactList)
	        {
	            // Vector and List change at the same index to stay aligned; with delete false the
	            // new entry shifts the following ones down in both.
	            if (idx > -1)
	            {
	                if (delete)
	                {
	                    jabber.contactList.delete(idx);
	                    displayedContacts.removeElementAt(idx);
	                }
	                displayedContacts.insertElementAt(c,idx);
	            }
	            else
	            {
	                displayedContacts.addElement(c);
	                idx = displayedContacts.size() - 1;
	            }
	
				int selectThis = 0;
	
	            Vector msgs = jabber.connection.findMessages(c, false);
	            if (msgs != null)
	            {
	                int mCount = msgs.size();
	                // With messages the label shows the count and the icon depends on online
	                // status.
	                Image img = jabber.messageIcon;
	                if(!c.online)
	                   img = jabber.message2Icon;
	
	                jabber.contactList.insert(idx, (new StringBuffer())
	                    .append(c.getDisplayName()).append("(").append(mCount).append(")").toString(), img);
	            }
	            else
	            {
	                Image img = jabber.onlineIcon;
	
                    String cleanJid = c.name;
                    String confName = cleanJid.substring(cleanJid.indexOf("@"));
                    String serverHdr = confName.substring(1, confName.indexOf("."));
	
	                // The status word comes from show text: "away" or "xa" gives Away, "dnd" DND,
	                // anything else or none Online.
	                String st = "Online";
	                String statStr = c.status;
	                if(statStr != null)
	                {
	                	if (statStr.equals("away")	|| statStr.equals("xa"))
	                		st = "Away";
	
	                	if (statStr.equals("dnd"))
	                		st = "DND";
	                }

	                try
	                {
	                    // A header missing from serviceSuffixes yields null, the equals call
	                    // throws and st stays without a suffix.
	                    String suffix = (String) serviceSuffixes.get(serverHdr);
                    
	                    if (suffix.equals("_i"))
	                       st += "_i";
	                    if (suffix.equals("_y"))
	                       st += "_y";
	                    if (suffix.equals("_m"))
	                       st += "_m";
	                }
	                catch (Exception e)
	                {
	                   img = jabber.onlineIcon;
	                }

	                // E.g. Away with "_y" loads "/Away_y_c.png"; if that resource cannot be loaded
	                // the default online icon is used.
	                String iconName = "/" + st + "_c.png";
	
	                try
	                {
	                    img  = Image.createImage(iconName);
	                }
	                catch(Exception useDefault)
	                {
	                    img = jabber.onlineIcon;
	                }

	                jabber.contactList.insert(idx, c.getDisplayName(), img);
				}
	        } 
    	}

		// Alerts once for new messages after the list changed.
		flushPendingUpdates();

        // The same screen check as in refreshContactList: the contact list is shown unless the
        // user is on a message form, in settings or in the main menu.
        if ( !(jabber.display.getCurrent() instanceof Form)
			|| (!((Form)jabber.display.getCurrent()).getTitle().equals("New message") && !((Form)jabber.display.getCurrent()).getTitle().equals("Read message")) )
		{
			if(!(jabber.display.getCurrent() instanceof SettingsForm)
				&& !(jabber.display.getCurrent() instanceof MainMenu))
            	jabber.showContacts();
        }
    }

	private void alertUser()
	{
	    // Beep and vibration follow the settings; the flash runs on every alert.
	    if (jabber.settings.sound)
			jabber.sound.beep();

	    if (jabber.settings.vibration)
			jabber.sound.vibrate();

		jabber.sound.flash();
	}
	
	private void flushPendingUpdates()
	{
        if (messagesDirty)
		{
			// Clearing the flag first means several messages stored between flushes give a single
			// alert.
			messagesDirty = false;
			alertUser();
		}
		
	}
}
