/*
 * Runs service calls against a server over a packet transport that subclasses supply through
 * sendPacket and receivePacket. invoke checks for a session, pings when the session has been idle,
 * and writes the args. sendRequest then builds the request XML and sends it with any input
 * attachments, making at most two attempts when a retry is signalled. parseReply reads the first
 * returned stream as the XML response, and readAttachments streams the remaining packet contents
 * into a TransferSink. logon and resumeSession set the session token and credentials under
 * sessionLock, and until a token exists invoke refuses every service except system.logon. Server
 * error types are mapped to typed client exceptions in invoke.
 */
package archive;

import arc.exception.AbortedException;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerClient.ExAborted;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExIO;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExOutputMismatch;
import arc.mf.client.ServerClient.ExReceiveTimeout;
import arc.mf.client.ServerClient.ExRetry;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/** Holds a connection to a server that executes service requests. */
public abstract class ServerConnection {

	/**
	 * Supplies new connections for duplicate; its name is sent as the host at logon.
	 */
	private ServerClient client;
	/**
	 * Null until logon or resume. invoke throws ExNotConnected for any service but system.logon
	 * while it is null. Written only under sessionLock.
	 */
	private String sessionToken;
	private long sessionId;
	/**
	 * In milliseconds. A fresh logon sets it; resume does not. While it stays -1, pingIfIdle does
	 * nothing.
	 */
	private int sessionTimeout = -1;
	/**
	 * Time of the previous request as seen by pingIfIdle; -1 means nothing has been recorded yet.
	 */
	private long lastPingTime = -1;
	/**
	 * When non-null, each listener is told of each built request and each parsed reply document.
	 */
	private List replyListeners = null;
	/**
	 * Shared by every buildRequest call, which resets it first; the calls reach it from
	 * synchronized invoke.
	 */
	private XmlStringWriter xmlWriter = new XmlStringWriter();
	/**
	 * Guards sessionToken and credentials so that duplicate can read them as a matching pair
	 * without holding the connection monitor.
	 */
	private Object sessionLock = new Object();
	private Credentials credentials;
	private boolean closed;
	private ProgressListener progressMonitor;
	private int requestCount;
	/**
	 * Passed to receivePacket on every receive.
	 */
	private int packetSize;
    /**
     * Blocks re-entry into reconnect on this connection while a check is running.
     */
    private boolean reconnecting = false;

	/** Create connection to service.
	 * 
	 * The session and the progress monitor start out as null.
	 */
	public ServerConnection (ServerClient client) {
		this.packetSize = ServerClient.getCallCount();
		this.client = client;
		this.sessionToken = null;
		this.progressMonitor = null;
		this.requestCount = 0;
	}
	
	public int getPacketSize() { return this.packetSize; }
	/** Listen for progress events. */
	public void setProgressMonitor(ProgressListener m) { this.progressMonitor = m; }
	
	/**
	 * Logs off through the onClose hook, which does nothing in this base class.
	 */
	public void close() throws IOException {
		closeSession (true);
	}
	
	public void closeSession (boolean logoff) throws IOException {
		this.onClose(logoff);
	}

	public synchronized boolean isClosed() { return closed; }
	
	public int getSessionTimeout() { return this.sessionTimeout; }
	
	/**
	 * Adopts an existing token locally without contacting the server. Credentials become null and
	 * the timeout is left as it was.
	 */
	public synchronized void resumeSession (String sessionId) {
		this.logon(sessionId, (Credentials)null);
	}
	
	/**
	 * Returns a new connection from the client. With retainSessionId true it resumes this token;
	 * otherwise it does a fresh logon with a copy of the credentials. A new connection whose logon
	 * fails is closed before the error is rethrown. Throws ExNotConnected when there is no
	 * session.
	 */
	public ServerConnection duplicate (boolean retainSessionId) {
		try {
			String sid = null;
			Credentials cred = null;
			synchronized (this.sessionLock) {
				if (this.sessionToken == null) throw new ExNotConnected();
				if (retainSessionId) sid = this.sessionToken;
				if (this.credentials != null) {
					cred = new Credentials (this.credentials);
				}
			}
			// The logon runs outside sessionLock, using the values copied above.
			ServerConnection sc = this.client.getSession();
			try {
				sc.logon(sid, cred);
			} catch (Throwable t) {
				sc.close();
				throw rethrow(t);
			}
			sc.setProgressMonitor(this.progressMonitor);
			return sc;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * No inputs and no output handler, so any reply that carries attachments fails with
	 * ExOutputMismatch.
	 */
	public XmlElement execute (String service, String parameters) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.executeWithAttachment (service, parameters, (ContentItem)null, (TransferSink)null);
	}
	
	/**
	 * Same as execute but addressed to a target; buildRequest decides from the target which
	 * service attributes to send.
	 */
	public XmlElement executeOnTarget (AssetRef target, String service, String parameters) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.executeOnTargetWithAttachment(target, service, parameters, (ContentItem)null, (TransferSink)null);
	}
	
	/** This variant of execute allows you to provide one input for the server to consume, and 
	    one handler to store any binary responses.
	    <p>
	    If no handler is provided, the reply must not carry any attachments. Otherwise the number of
	    attachments must lie between the handler's capacity and its stream count.
	 */
	public XmlElement executeWithAttachment (String service, String parameters, ContentItem input, TransferSink output) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.executeOnTargetWithAttachment(null, service, parameters, input, output);
	}
	
	public XmlElement executeOnTargetWithAttachment (AssetRef target, String service, String parameters, ContentItem input, TransferSink output) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.invokeWithAttachment(target, service, parameters, input, output, null);
	}
	
	/**
	 * A null input gives a null list, which sends no attachments; otherwise the input is wrapped
	 * in a one-element list.
	 */
	public XmlElement invokeWithAttachment (AssetRef target, String service, String parameters, ContentItem input, TransferSink output, ConnectionSettings settings) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		List inputs;
		if (input == null) inputs = null;
			else {
				inputs = new Vector(1);
				inputs.add(input);
			}
		return invoke(target, service, parameters, inputs, output, settings);
	}
	
	/** Accepts a list of inputs, sent to the server as attachments in list order.
        Any reply attachments are passed to the given handler. */
	public XmlElement executeWithAttachments (String service, String parameters, List inputs, TransferSink outputs) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.executeOnTargetWithAttachments(null, service, parameters, inputs, outputs);
	}
	
	public XmlElement executeOnTargetWithAttachments (AssetRef target, String service, String parameters, List inputs, TransferSink outputs) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		return this.invoke (target, service, parameters, inputs, outputs, null);
	}
	
	/**
	 * Synchronized, so calls on one connection run one at a time; nested calls from the same
	 * thread, such as pings, re-enter. Example: an output handler with capacity 1 and stream count
	 * 1 accepts exactly one reply attachment.
	 */
	public synchronized XmlElement invoke (
			AssetRef where, String service, 
			String parameters, List inputs, TransferSink outputs,
			ConnectionSettings settings) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		
		// system.logon is the only service allowed before a token exists, which is what lets logon
		// run through this method.
		if ((sessionToken == null) && (service.equals("system.logon") == false)) {
			throw new ExNotConnected();
		}
		
		Reply reply;
		
		// The pooled writer goes back to the pool in the finally block on every path.
		XmlStringWriter xml = XmlWriterPool.acquire();
		try {
			
			/*
			 * Ping the server if we are nearing the session timeout.
			 */
			this.pingIfIdle();
			
			 /*
			  * Write the args.
			  */
			xml.startElement("args");
			xml.writeRaw(parameters);
			xml.endElement();
			
			/*
			 * Give the caller an opportunity to listen in.
			 */
            int minOutputs;
            int maxOutputs;
            // A null handler allows no attachments. Otherwise the handler's capacity is the
            // minimum and its stream count the maximum.
            if (outputs == null) {
                minOutputs = 0;
                maxOutputs = 0;
            } else {
                minOutputs = outputs.getCapacity();
                maxOutputs = outputs.getStreamCount();
            }
            // The onRequest hook fires only after ServerClient is initialized.
            if (ServerClient.isInitialized()) {
                int inputCount = (inputs == null) ? 0 : inputs.size();
                this.onRequest (service, xml.getResult(), inputCount, minOutputs, maxOutputs);
            }
			
			/*
			 * Get the response ...
			 */
			ItemListener2 contextHandler = (settings == null) ? null : settings.getProxy();
			// Without settings, the call uses no context handler, task listener or progress
			// handler, and a poll interval of 0.
			TaskListener taskHandler = (settings == null) ? null : settings.getListener();
			int pollInterval = (settings == null) ? 0 : settings.getTimeoutMillis();
			ProgressListener progressHandler = (settings == null) ? null : settings.getHandler();
			reply = this.sendRequest(where, service, xml.getResult(), inputs, minOutputs, maxOutputs, progressHandler, contextHandler, taskHandler, pollInterval);
			try {
				// If reading attachments fails, the packet is closed, any close error is ignored,
				// and the original error is rethrown.
				readAttachments(service, reply.packet, reply.attachments, outputs, minOutputs, maxOutputs);
			} catch (Throwable t) {
				try { reply.packet.close(); } catch (Throwable t2) {}
				throw rethrow(t);
			}
		} catch (ExServer e) {
			// The catch covers errors from pingIfIdle and sendRequest too. Session-invalid,
			// authentication, licence and abort types are compared by type name, ignoring case;
			// not-authorized uses matchesName. Any other error propagates as the original
			// ExServer.
			String operation = e.getType();

			if (operation.equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid")) {
				throw new ExSessionInvalid();
			}

			if (operation.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")) {
				throw new ExAuthenticationFailure();
			}

			// Both not-authorized names become ExNotAuthorized and carry the server's detail.
			if (e.matchesName("arc.exception.ExNotAuthorized")) {
				throw new ExNotAuthorized(e.getDetail());
			}

			if (e.matchesName("arc.mf.server.Actor$ExNotAuthorized")) {
				throw new ExNotAuthorized(e.getDetail());
			}
			
			if (operation.equalsIgnoreCase("arc.mf.licence.Licence$ExNoLicence")) {
			    throw new ExNoLicence(e.getMessage());
			}

			if (operation.equalsIgnoreCase("arc.utils.Task$ExAborted")) {
				throw new ExAborted(e.getMessage());
			}
			
			throw e;			
		} finally {
			XmlWriterPool.release(xml);
		}

		// Only the result element is returned; reply attachments have already been written to the
		// handler.
		return reply.result;
	}
	
	/**
	 * Sends a ping if the time since the last request is near the server-side
	 * session timeout.
	 */
	private void pingIfIdle() 
		throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid {
		// Example: the 600 s default timeout becomes 600000 ms, so the interval is 540000 ms. A 30
		// s timeout gives -30000, which is replaced by 1000.
		int timeout = this.getSessionTimeout();
		if (timeout == -1) {
			return;
		}
		//
		// Ping one minute before the session timeout. If the timeout is
		// shorter than one minute, use an interval of one second.
		//
		int interval = timeout - 60000;
		if (interval < 0) {
			interval = 1000;
		}
		//
		// Check how long we have been idle and send a ping if necessary.
		//
		long currentTm = SystemTime.currentTimeMillis();
		// The first call only records the time. Every call moves lastPingTime forward, so the
		// interval counts from the previous request, not the previous ping.
		if (lastPingTime == -1) {
			lastPingTime = currentTm;
		} else if (currentTm - lastPingTime >= interval) {
			lastPingTime = currentTm;
			// The ping re-enters invoke, which calls this method again. lastPingTime was just
			// updated, so the nested check falls below the interval and does not ping.
			this.executeWithAttachment("server.ping", 
					(String) null, (ContentItem) null, (TransferSink) null);
		} else {
			lastPingTime = currentTm;
		}
	}
	
	/**
	 * Pings the server, sending the given number of bytes of data with the request.
	 * 
	 * @param bytes the number of bytes to send; nothing is sent if not positive
	 * @return the result of the ping
	 * @throws ExAuthenticationFailure
	 * @throws ExNoLicence
	 * @throws ExNotAuthorized
	 * @throws ExNotConnected
	 * @throws ExServer
	 * @throws ExSessionInvalid
	 */
	public XmlElement ping(long bytes) 
			throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, IOException {
		ContentItem c = null;
		if(bytes > 0) {
			SizedInputStream stream = new SizedInputStream(bytes);
			c = new ContentItem("data", stream, null);
		}
		// No output handler, so a ping reply that carries attachments fails with ExOutputMismatch.
		return executeWithAttachment("server.ping", null, c, null);
	}
	
	/**
	 * The base class returns null, so the key for the stored session id in logon is domain plus
	 * user only.
	 */
	protected String getSessionHost() { return null; }
	
	/**
	 * Runs at the end of every logon; resume is true when an existing token was adopted.
	 */
	protected void onSessionChanged (ServerConnection sc, boolean resume) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError, ExInvalid {
		
	}

	/** Sends a packet of stream data to the server. */
	protected abstract void sendPacket (StreamList packet, ProgressListener monitor) throws ExRetry, IOException;

	/**
	 * sendRequest passes getPacketSize() as n. On ExReceiveTimeout, sendRequest checks the session
	 * through reconnect and receives again if the session is still alive.
	 */
	protected abstract PacketReader receivePacket(int n) throws ExReceiveTimeout, ExRetry, SocketException;
	
	protected boolean supportsRetry() { return true; }
	
	protected void onClose(boolean logoff) throws IOException { }
	/**
	 * Receives the args XML, the input count and the allowed range of reply attachments before
	 * each call.
	 */
	protected void onRequest (String name, String request, int cInputs, int inMin, int inMax) {
		
	}
	
	/**
	 * With a null id it logs on with the credentials, which must be non-null on that path. If
	 * ServerClient has properties, a stored id is looked up under a key and sent as sid, and the
	 * new token is stored back under the same key. With a non-null id it only adopts the token.
	 * Errors are rethrown unchecked.
	 */
	private synchronized String logon (String id, Credentials credentials) {
		try {
			String pidKey = null;
			boolean resume;
			if (id == null) {
				resume = false;
				if (ServerClient.hasProperties()) {
					// Example: domain d1, user u1 and host h1 give the key d1u1h1.
					pidKey = credentials.getDomain() + credentials.getUser();
					if (this.getSessionHost() != null) {
						pidKey += this.getSessionHost();
					}
					id = ServerClient.getProperty(pidKey);
				}

				XmlStringWriter request = XmlWriterPool.acquire();
				try {
					if (ServerClient.getDefaultContext() != null) {
						ServerClient.getDefaultContext().configure(request);
					}

					request.add("host", client.getName());

					// A token, when present, is sent instead of domain, user and password.
					if (credentials.getToken() == null) {
						request.add("domain", credentials.getDomain());
						request.add("user",   credentials.getUser());
						request.add("password", credentials.getPassword());
					} else {
						request.add("token", credentials.getToken());
					}

					if (id != null) {
						request.add("sid", id);
					}

					// Goes through invoke, which permits system.logon while sessionToken is still
					// null.
					XmlElement reply = this.executeWithAttachment("system.logon", request.getResult(), (ContentItem)null, (TransferSink)null);
					try {
						synchronized (this.sessionLock) {
							this.sessionToken = reply.selectValue("session");
							this.sessionId = reply.selectLong("session/@id");
							// The server gives the timeout in seconds, defaulting to 600, and it
							// is stored in milliseconds: 600 becomes 600000.
							this.sessionTimeout = reply.selectIntOr("session/@timeout", 600) * 1000;
							this.credentials = credentials;
						}
					} catch (Throwable t) {
						// Any failure reading the session, its id or its timeout is reported as a
						// protocol error.
						throw new Exception (
								"Protocol error: The server is not sending the right type of reply XML: " +
								"Error: " + t.getMessage());
					}
					// Starts the idle clock, so the next pingIfIdle measures from logon.
					this.lastPingTime = SystemTime.currentTimeMillis();
					if (pidKey != null) {
						ServerClient.setProperty(pidKey, this.sessionToken);
					}
				} finally {
					XmlWriterPool.release(request);
				}
			} else {
				resume = true;
				synchronized (sessionLock) {
					this.sessionToken = id;
					this.credentials = credentials;
				}
			}
			this.onSessionChanged(this, resume);
			return this.sessionToken;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Writes a request element holding a service element, the parameters as text, and one
	 * attachment element per input. Listeners, if any, then receive the finished request string.
	 */
	protected String buildRequest (AssetRef target, int max, long transactionId, String name, String parameters, List inputs, int inMin, int inMax) {
		String request;
		
		try {
			xmlWriter.reset();
			xmlWriter.startElement("request");
			// No target, or a target count of 1, sends a plain call carrying sgen. Otherwise an
			// unnamed target uses emode distributed-first when the count is 2 and distributed-all
			// for any other count, and a named target sends a target attribute; neither of these
			// sends sgen.
			if (target == null || target.getCount() == 1) {
				xmlWriter.startElement("service", 
						new String[]{"name", name, 
						"session", this.sessionToken, 
						"sgen", String.valueOf(max),
						"seq", String.valueOf(transactionId),
						"data-out-min",String.valueOf(inMin),
						"data-out-max",String.valueOf(inMax)});
			} else {
				/* Send to other targets. */
				String trgtMode;
				if (target.getName() == null) {
					trgtMode = (target.getCount() == 2 ? "distributed-first" : "distributed-all");
					xmlWriter.startElement("service", 
							new String[]{"emode",trgtMode,
							"name", name, 
							"session", this.sessionToken, 
							"seq", String.valueOf(transactionId),
							"data-out-min",String.valueOf(inMin),
							"data-out-max",String.valueOf(inMax)});
				} else {
					xmlWriter.startElement("service", 
							new String[]{"target",target.getName(),
							"name", name, 
							"session", this.sessionToken, 
							"seq", String.valueOf(transactionId),
							"data-out-min",String.valueOf(inMin),
							"data-out-max",String.valueOf(inMax)});
				}
			}
			xmlWriter.writeText (parameters, false);
			if (inputs != null) {
				for (int i=0; i<inputs.size(); i++) {
					ContentItem in = (ContentItem)inputs.get(i);
					// An input without a source stops the request before anything is sent.
					if (in.getSource() == null) {
						throw new Exception ("Input closed before send/resend to server - try again.");
					}
					xmlWriter.startElement("attachment");
					// The size is the source's remaining byte count at the time the request is
					// built.
					xmlWriter.add("size", in.getSource().remaining());
					if (in.getPath() != null) {
						xmlWriter.add("source", in.getPath());
					}
					xmlWriter.endElement();
				}
			}
			xmlWriter.endElement();
			request = xmlWriter.getResult();
			if (this.replyListeners != null) {
				Iterator i = this.replyListeners.iterator();
				while (i.hasNext()) {
					ItemListener listener = (ItemListener)i.next();
					listener.onNameChanged(request);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
		
		return request;
	}

	/** Send the request to the server with attachments. */
	private Reply sendRequest (
			AssetRef where, 
			String name, String parameters, List inputs, int inMin, int inMax,
			ProgressListener progressHandler, ItemListener2 contextHandler, TaskListener taskHandler, int pollInterval)
	{

		// Assigns a transaction id and builds the request once; every attempt reuses it. Each
		// attempt queues the XML and each input as streams in one packet, sends it, then receives
		// a reply. After the attempts, inputs are closed whatever the outcome. onEnd and the task
		// monitor's stop run last.
		try {
			int maxSend = ServerClient.getPoolSize();
			long tid = ServerClient.nextId();

			PendingCall tc = null;
			if (contextHandler != null) {
				tc = new PendingCall(this, tid);
				contextHandler.onStart(tc);
				// If the context handler marks the call done during onStart, the call aborts
				// before anything is sent.
				if (tc.isDone()) throw new ExAborted();
			}

			TaskMonitor checker = null;
			if (taskHandler != null) checker = new TaskMonitor(this, maxSend, tid, pollInterval, taskHandler); 

			try {
				String request = buildRequest (where, maxSend, tid, name, parameters, inputs, inMin, inMax);

				Reply reply = null;;
				try {
					int atemptsRemaining = 2;
					while (atemptsRemaining > 0) {

						try {
							StreamList outputs = new StreamList();
							int hint = this.isClosed() ? 2 : 1;
							outputs.add(new ContentStream (1, "text/xml",
									new StringInputStream (request, "UTF-8"), hint));
							if (inputs != null) {
								long ptr = 0;
								for (int i=0; i<inputs.size(); i++) {
									ContentItem input = (ContentItem)inputs.get(i);
									outputs.add(new ContentStream (1, input.getName(), input.getSource(), 1));
									ptr += input.getSource().remaining();
								}
							}

							outputs.suspend();

							// A send failure other than a retry or an abort is held here while a
							// receive is still attempted. Whatever the receive does, the held
							// failure is the one that propagates.
							Throwable deferred = null;
							try {
								if (checker != null) checker.cancel();
								if (progressHandler != null) progressHandler.onProgress(maxSend, tid);

								ItemListener2 outerContextHandler = null;
								if (contextHandler != null) {
									// The context handler is installed only for sendPacket, and
									// the previous one is restored even if the send fails.
									outerContextHandler = ContextHolder.swapContext(contextHandler);
								}
								try {
									this.sendPacket(outputs, this.progressMonitor);
								} finally {
									if (contextHandler != null) {
										ContextHolder.swapContext(outerContextHandler);
									}
								}
							} catch (ExRetry t) {
								throw t;
							} catch (AbortedException t) {
								/* User pressed abort. The connection may be in an
								   unpredictable state, so drop it. */
								this.close();
								throw t;
							} catch (Throwable t) {
								deferred = t;
							}

							try {
								reply = new Reply();
								boolean again = true;
								while (again) {
									try {
										// A receive timeout loops back only if reconnect confirms
										// the session with a ping; otherwise it becomes ExIO.
										reply.packet = this.receivePacket(this.getPacketSize());
										again = false;
									} catch (ExReceiveTimeout t) {
										if (!this.reconnect()) {
											throw new ExIO(t);
										}
									}
								}
							} catch (ExRetry t) {
								// ExRetry from the receive counts as a retry only when the send
								// succeeded; otherwise the held send failure wins.
								if (deferred == null) {
									throw t;
								} else {
									throw deferred;
								}
							} catch (Throwable t) {
								if (deferred == null) {
									throw t;
								} else {
									throw deferred;
								}
							}

							if (deferred != null) throw deferred;

							break;  // from client-server attempts loop
						} catch (ExRetry t) {

							/* Rewind the inputs for another attempt, unless an input
							   has been modified. */
							if (inputs != null) {
								for (int i=0; i<inputs.size(); i++) {
									ContentItem input = (ContentItem)inputs.get(i);
									input.rewind();
									// The check comes after rewind, so earlier inputs are already
									// rewound when a modified one ends retrying with the ExRetry
									// itself.
									if (input.isModified()) {
										throw t;
									}
								}
							}

							// After a second ExRetry the loop ends with reply null or lacking a
							// packet, and parseReply turns that into ExIO.
							atemptsRemaining--;
						}
					}
				} finally {
					if (inputs != null) {
						// Inputs are closed after any outcome, so they can't be resent by a later
						// call.
						for (int i=0; i<inputs.size(); i++) ((ContentItem)inputs.get(i)).close();
					}
				}

				reply = parseReply (name, reply);

				return reply;
			} finally {
				if (contextHandler != null) contextHandler.onEnd(tc);
				if (checker != null) checker.stop();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * The first stream must be text/xml or gzip-compressed XML. It is parsed as UTF-8 and must
	 * hold a response element with a reply inside. On any failure after the null check the packet
	 * is closed; on success it stays open for readAttachments.
	 */
	protected Reply parseReply(String name, Reply reply) {
		try {
			if ((reply == null) || (reply.packet == null)) {
				throw new ExIO ("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
			}

			try {
				XmlDoc doc = new XmlDoc();
				ContentStream ms = reply.packet.next();
				if (ms == null) {
					throw new ExIO ("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
				}
				try {
					InputStream value;
					String valueType = ms.getName();
					
					// Content types are compared ignoring case.
					if (valueType.equalsIgnoreCase("text/xml")) {
						value = ms.getStream();
					} else if (valueType.equalsIgnoreCase("application/x-gzip")) {
						value = new GZIPInputStream(ms.getStream());
					} else {
						throw new Exception ("Protocol error: expected XML reply packet to be first packet of type text/xml or application/x-gzip. Found " + valueType);
					}
					doc.parse(new InputStreamReader(value, "UTF-8"));
				} finally {
					// The first stream is closed whether or not parsing succeeds.
					ms.close();
				}
			
				if (this.replyListeners != null) {
					Iterator i = this.replyListeners.iterator();
					while (i.hasNext()) {
						ItemListener listener = (ItemListener)i.next();
						listener.onWarning(doc.toString());
					}
				}

				XmlElement response = doc.getRoot();

				if (!response.getName().equalsIgnoreCase("response")) {
					throw new Exception("Protocol error: expected 'response' node in response, found " + response.getQName());
				}

				XmlElement replyElement = response.findNode("reply");
				// Guards against findNode returning a node with a different name as well as
				// against a missing node.
				if ((replyElement == null) || (replyElement.getName().equalsIgnoreCase("reply") == false)) {
					throw new Exception("Protocol error: expected 'reply' node in message response, found "
							+ (replyElement == null ? null : replyElement.getQName()));
				}

				if (replyElement.getAttribute("type").getValue().equals("error")) {
					// The ExServer built here reaches invoke's catch, which maps it to a typed
					// exception.
					throw parseServerError (name, replyElement);
				}

				reply.result = replyElement.findNode("result");
				// These descriptors give readAttachments the count and sizes that the packet
				// itself may lack.
				reply.attachments = replyElement.selectList("attachment");

				if (reply.result == null) {
					throw new Exception ("Protocol error: reply is missing result node");
				}
			} catch (Throwable t) {
				reply.packet.close();
				throw rethrow(t);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}

		return reply;
	}
    
    /**
     * Checks whether the session is still valid by pinging it over a duplicate connection.
     */
    private boolean reconnect() throws IOException {
        // Returns false at once if a check is already running here. Otherwise it duplicates the
        // connection on the same token and returns true only if a zero-byte ping succeeds. The
        // duplicate is closed and the flag cleared on every path.
        if(this.reconnecting) {
            return false; 
        } else {
            this.reconnecting = true;
            try {
                ServerConnection cxn = this.duplicate(true);
                try {
                    cxn.ping(0);
                    return true;
                } catch (Throwable t) {
                    return false;
                } finally {
                    cxn.close();
                }
            } finally {
                this.reconnecting = false;
            }
        }
    }
	
	/**
	 * Recursive: a nested cause element is parsed first and becomes the cause of the outer
	 * ExServer, so the chain follows the nesting.
	 */
	private static ExServer parseServerError (String service, XmlElement replyElement) throws ExSyntaxError, ExInvalid {
		ExServer cause = null;
		XmlElement causeElement = replyElement.findNode("cause");
		if (causeElement != null) {
			cause = parseServerError (service, causeElement);
		}
		
		ExServer error = new ExServer (service, replyElement.selectValue("error"), replyElement.selectNodes("sclass"), replyElement.selectValue("message"), replyElement.findNode("state"), replyElement.selectValue("stack"), cause);
		return error;
	}

	/**
	 * Checks the attachment count against the allowed range and then writes each attachment stream
	 * to the handler. On a mismatch it drains the packet and throws ExOutputMismatch. Example: a
	 * count of 2 with min 1 and max 1 drains and throws; a count of 0 with a null handler passes.
	 */
	private void readAttachments (String service, PacketReader reply, Collection fns, TransferSink output, int minRequest, int maxRequest) {
		try {
			int attachmentCount = reply.getCount();
			// MAX_VALUE means the packet gives no count, so the number of descriptor nodes is used
			// instead, or 0 when there are none.
			if (attachmentCount == Integer.MAX_VALUE) {
				/*
				 * The server did not say how many attachments there are.
				 */
				if (fns == null) {
					attachmentCount = 0;
				} else {
					attachmentCount = fns.size();
				}
			}

			if (output == null) {
				if (attachmentCount > 0) {
					ServerClient.drainDime (attachmentCount, reply);
					throw new ExOutputMismatch (service, attachmentCount, 0);
				}
			} else {
				if ((attachmentCount < minRequest) || (attachmentCount > maxRequest)) {
					ServerClient.drainDime (attachmentCount, reply);
					throw new ExOutputMismatch (service, minRequest, maxRequest, attachmentCount);
				}
				// The handler is told the actual attachment count before any stream is written.
				output.setStreamIndex(attachmentCount);

				if (attachmentCount > 0) {
					Iterator i;
					if (fns == null) {
						i = null;
					} else {
						i = fns.iterator();
					}
					
					while (reply.hasNext()) {
						ContentStream ms = reply.next();
						try {
							DescribedInputStream value = ms.getStream();
							// -1 means the stream length is unknown. The next descriptor's size
							// then bounds the read, so descriptors are used in order, one per
							// unsized stream.
							if (value.remaining() == -1) {
								if (i == null) {
									throw new Exception("Protocol error: cannot determine length of attachment (packet) and there is no attachment information.");
								}
								if (i.hasNext() == false) {
									throw new Exception("Protocol error: result missing any/enough attachment descriptor nodes.");
								}
								long sizeExpected = ((XmlElement)i.next()).selectLong("size");
								value = new LimitedInputStream(ms.getStream(), sizeExpected);
								value.setName(ms.getName());
							}
							boolean inProgress = false;
							try {
								if (progressMonitor != null) progressMonitor.reportProgress(2, value.remaining());
								inProgress = true;

								if (progressMonitor != null) {
									value = new ProgressInputStream(this.progressMonitor, value, false);
								}

								// When write returns false, the stream is detached from ms before
								// ms.close runs in the finally block.
								boolean retainOwnership = output.write(value, ms.getName());
								if (retainOwnership == false) {
									ms.detachStream();
								}
								
								if (progressMonitor != null) progressMonitor.onStart(2);
							} catch (AbortedException t) {
								if (inProgress && (progressMonitor != null)) progressMonitor.onStart(2);
								/*
								 * The download was aborted and the state of the
								 * connection is unknown, so drop it.
								 */
								this.close();
								throw t;
							} catch (Throwable t) {
								/*
								 * Drain the rest of this attachment before passing
								 * the error on.
								 */
								ServerClient.drainStream(value);
								if (inProgress && (progressMonitor != null)) progressMonitor.onStart(2);
								throw t;
							}
						} catch (Throwable t) {
							// Any failure drains the rest of the packet before rethrowing; ms is
							// still closed in finally.
							ServerClient.drainDime (attachmentCount, reply);
							throw rethrow(t);
						} finally {
							ms.close();
						}
					}
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public ProgressListener getProgressMonitor() {
		return this.progressMonitor;
	}

	/** Rethrows the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked at runtime, so checked exceptions pass through methods that don't
		// declare them. The RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}

}
