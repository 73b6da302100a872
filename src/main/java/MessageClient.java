import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * MessageClient
 */
public final class MessageClient {

	/**
	 * -1:not chosen yet,1:connect the server directly,0:use proxy
	 * server(10.0.0.172:80)
	 */
	public static int fallbackMode = -1;

	/**
	 * use http stream,
	 */
	private boolean useHttp = true;

	/**
	 * flush after write
	 */
	private boolean flushAfterWrite = false;

	/**
	 * fast retry
	 */
	private boolean fastRetry = false;

	/**
	 * client debug flag
	 */
	private boolean debug = true;

	/**
	 * waiting send message queue
	 */
	private MessageQueue sendQueue = null;

	/**
	 * send thread
	 */
	private Thread sendThread = null;

	/**
	 * receive message queue
	 */
	private MessageQueue receiveQueue = null;

	/**
	 * read thread
	 */
	private Thread readThread = null;

	/**
	 * connection state flag
	 */
	private volatile boolean connected = false;

	/**
	 * chess to set/clear connection
	 */
	private MainChess chess = null;

	/**
	 * session ID
	 */
	private volatile String sessionId = null;

	/**
	 * http stream lock
	 */
	private IoLock ioLock = null;

	/**
	 * last send message time
	 */
	private long lastSendTime = 0;

	/**
	 * read/send idle timeout, unit ms
	 */
	private int idleTimeout = 30000;

	/**
	 * use for read/send idle timeout
	 */
	private ProtocolMessage heartbeatMessage = new ActiveMessage();

	/**
	 * retry for http read flag
	 */
	private boolean retryPending = false;

	/**
	 * input stream
	 */
	private InputStream inputStream = null;

	/**
	 * view that shows the data read from the server
	 */
	public MenuCanvas view;

	/**
	 * output stream
	 */
	private OutputStream outputStream = null;

	/**
	 * total send bytes
	 */
	private long bytesSent = 0L;

	/**
	 * total recv bytes
	 */
	private long bytesReceived = 0L;

	/**
	 * Mapping(String form , class) for messages
	 */
	private static Hashtable messageRegistry = new Hashtable();

	/**
	 * MessageClient
	 */
	public MessageClient() {
		sendQueue = new MessageQueue(10);
		sendThread = null;
		receiveQueue = new MessageQueue(10);
		readThread = null;
		chess = null;
		inputStream = null;
		outputStream = null;
		sessionId = null;
		ioLock = new IoLock();
		bytesSent = 0;
		bytesReceived = 0;
	}

	/**
	 * register message classes
	 */
	static {
		try {
			register(new LogonRequest());
			register(new LogoutRequest());
			register(new RefreshRequest());
			register(new ProfileResponse());
			register(new GameOverMessage());
			register(new DeskInfoResponse());
			register(new SeatInfoReply());
			register(new ExpStateReply());
			register(new UpdateUserRequest());
			register(new SitRequest());
			register(new UpRequest());
			register(new ReadyRequest());
			register(new EnterMessage());
			register(new LeaveMessage());
			register(new MoveRequest());
			register(new MoveResponse());
			register(new GameStartReply());
			register(new ChatMessage());
			register(new EndGameRequest());
			register(new CtrlMessage());
			register(new AckMessage());
			register(new NakMessage());
			register(new RoomInfoReply());
			register(new NoticeInfoResponse());
			register(new SeatStateResponse());
			register(new NoticeListMessage());
			register(new TopScoreReply());
			register(new LobbyResponse());
			register(new RoomDataMessage());
		} catch (Exception e) {
			// ignore...
			e.printStackTrace();
		}
	}

	/**
	 * register a relationship (String form , class) for a message
	 * 
	 * @param msg
	 *            a prototype message
	 */
	private static void register(ProtocolMessage msg) {
		StringBuffer key = new StringBuffer();
		key.append(msg.type.toUpperCase());
		key.append(":");
		key.append(msg.command.toUpperCase());

		messageRegistry.put(key.toString(), msg.getClass());
	}

	/**
	 * fetch a class by relationship (String form , class)
	 * 
	 * @param tag
	 *            "(TYPE):(COMMAND)"
	 * @return a relationship (String form , class) or null
	 */
	private static Class messageClassFor(String tag) {
		return (Class) messageRegistry.get(tag);
	}

	/**
	 * open a connection to server
	 * 
	 * @param chess
	 *            MainChess
	 * @param host
	 *            server's address
	 * @param port
	 *            server's port
	 * @param view
	 *            view that shows the data read from the server
	 * @return MessageClient
	 * @exception Exception
	 *                if a message i/o error occurs or host could not be found
	 *                or session initialization error
	 */
	public static final MessageClient open(MainChess chess, String host,
			int port, MenuCanvas view) throws Exception {
		if (host == null || host.length() <= 0) {
			throw new IllegalArgumentException("serverAddr");
		}

		MessageClient c = new MessageClient();
		c.setServer(host, port);
		c.chess = chess;
		c.view = view;
		c.connect();

		return c;
	}

	/**
	 * set a server address and port
	 * 
	 * @param host
	 * @param port
	 */
	private void setServer(String host, int port) {
		if (connected) {
			throw new IllegalStateException("connection already open!");
		}

		connected = false;
		this.host = host;
		this.port = port;
	}

	/** The server's address */
	private String host;
	/** The server's port */
	private int port;

	/** url used for http get session ID */
	private String sessionUrl;
	/** url used for http send message */
	private String putUrl;
	/** url used for http read message */
	private String getUrl;

	/**
	 * connect to server
	 * 
	 * @exception Exception
	 *                if a message i/o error occurs or host could not be found
	 *                or session initialization error
	 */
	public final void connect() throws Exception {

		if (useHttp) {
			int retry = 0;
			while (retry < 2) {

				sessionId = fetchSessionId();
				System.out.println("open()...get session id:" + sessionId);

				if (sessionId != null) {
					boolean isSessionIdOK = true;
					for (int i = 0; i < sessionId.length(); i++) {
						if (sessionId.charAt(i) < '0'
								|| sessionId.charAt(i) > '9') {
							isSessionIdOK = false;
							break;
						}
					}
					if (isSessionIdOK) {
						break;
					}

					if (fallbackMode >= 1) {
						fallbackMode = 0;
					} else {
						fallbackMode++;
					}
				}
				retry++;
			}

			// remember the chosen mode
			MainChess.storedLevel = String.valueOf(fallbackMode);

			if (fallbackMode == 0) {
				putUrl = "http://10.0.0.172:80/message/action_put";
				getUrl = "http://10.0.0.172:80/message/action_get";
			} else {
				putUrl = "http://" + host + ":" + port
						+ "/message/action_put";
				getUrl = "http://" + host + ":" + port
						+ "/message/action_get";
			}

			if (sessionId == null || retry >= 2) {
				throw new java.io.IOException("invalid session id");
			}
		}

		connected = true;

		/**
		 * send() from MainChess , poll() from MessageClient
		 */
		sendThread = new Thread(new Runnable() {
			public final void run() {
				int max, retry;

				max = 0;
				retry = 0;

				if (isUseHttp(MessageClient.this)) {
					max = 15;
				} else {
					max = 2;
				}

				System.out.println("----send thread start.----");

				ProtocolMessage msg = null;
				while (isConnected(MessageClient.this)) {

					msg = null;

					synchronized (getSendQueue(MessageClient.this)) {
						if (getSendQueue(MessageClient.this).isEmpty()) {
							try {
								getSendQueue(MessageClient.this).wait(4000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						msg = (ProtocolMessage) getSendQueue(
								MessageClient.this).take();
					}

					// no one message sended in idle time, send active message
					// within heartbeatMessage
					if (msg == null && getIdleTimeout(MessageClient.this) > 0) {
						if ((System.currentTimeMillis() - getLastSendTime(
								MessageClient.this)) >= getIdleTimeout(MessageClient.this)) {
							msg = getHeartbeatMessage(MessageClient.this);
						}
					}

					while (msg != null && isConnected(MessageClient.this)) {
						boolean isOk = false;

						try {
							setLastSendTime(MessageClient.this,
									System.currentTimeMillis());
							if (isUseHttp(MessageClient.this)) {
								getIoLock(MessageClient.this).lock();
							}
							isOk = sendMessage(MessageClient.this, msg);
						} catch (Exception e) {
							retry++;
							if (isDebug(MessageClient.this)) {
								System.out.println("----retry send message----");
							}
						} finally {
							if (isUseHttp(MessageClient.this)) {
								getIoLock(MessageClient.this).unlock();
							}
						}

						if (isOk) {
							if (isDebug(MessageClient.this)) {
								System.out.println("---- send message ok ----\n"
										+ msg.toString() + "\n------------");
							}
							retry = 0;
							// send message ok
							try {
								wait(500);
							} catch (Exception e) {
							}
							break;  
						} else if (retry < max) {
							retry++;

							if (isDebug(MessageClient.this)) {
								System.out.println("----retry send message----");
							}
							try {
								if (isFastRetry(MessageClient.this)) {
									Thread.sleep(2000);
								} else {
									Thread.sleep(4000);
								}
							} catch (Exception e) {
							}

						} else {
							if (getChess(MessageClient.this) != null) {
								getChess(MessageClient.this)
										.onConnectionError(
												new Exception(
														"send message fail(retry "
																+ retry + ")."));
							}

							System.out.println("----send thread end(retry "
									+ retry + ").----");

							return;
						}
					}
				}

				System.out.println("----send thread end(nomal).----");
			}
		});

		sendThread.start();

		/**
		 * receive() from MainChess , write() from MessageClient
		 */
		readThread = new Thread(new Runnable() {
			public final void run() {
				int retry = 0;
				int max = 0;

				if (isUseHttp(MessageClient.this)) {
					max = 15;
				} else {
					max = 2;
				}

				System.out.println("----read thread start.----");

				while (isConnected(MessageClient.this)) {
					// read message
					ProtocolMessage msg = null;
					try {
						if (isUseHttp(MessageClient.this)) {
							getIoLock(MessageClient.this).lock();
						}
						msg = pollMessage(MessageClient.this);
						try {
							wait(500);
						} catch (Exception e) {
						}
						if (isRetryPending(MessageClient.this)) {
							retry++;
							if (isDebug(MessageClient.this)) {
								System.out.println("----retry read message----");
							}
						} else {
							retry = 0;
						}
					} catch (Exception e) {
						retry++;
						if (isDebug(MessageClient.this)) {
							System.out.println("----retry read message----");
						}
					} finally {
						if (isUseHttp(MessageClient.this)) {
							getIoLock(MessageClient.this).unlock();
						}
					}

					if (retry >= max) {
						if (getChess(MessageClient.this) != null) {
							getChess(MessageClient.this)
									.onConnectionError(
											new Exception(
													"read message fail(retry:"
															+ retry + ")."));
						}
						System.out.println("----read thread end(retry " + retry
								+ ").----");

						return;
					}

					// send message to chess
					if (msg != null) {
						if (isDebug(MessageClient.this)) {
							System.out.println("----new message arrival----\n"
									+ msg.toString() + "\n------------");
						}
						synchronized (getReceiveQueue(MessageClient.this)) {
							getReceiveQueue(MessageClient.this).add(msg);
							getReceiveQueue(MessageClient.this).notify();
						}
					}

					try {
						if (isUseHttp(MessageClient.this)
								&& isFastRetry(MessageClient.this)) {
							Thread.sleep(2000);
						} else if (isUseHttp(MessageClient.this)) {
							Thread.sleep(3500);
						} else {
							Thread.sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				System.out.println("----read thread end(nomal).----");
			}
		});

		readThread.start();

		if (chess != null) {
			chess.onConnectionOpen();
		}

		try {
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * close the connection
	 */
	public final void close() {
		System.out.println("----close connection----");
		if (!connected) {
			return;
		}
		connected = false;
		sessionId = null;

		synchronized (sendQueue) {
			sendQueue.notify();
		}
		synchronized (receiveQueue) {
			receiveQueue.notify();
		}
		if (chess != null) {
			chess.clearConnection();
		}
	}

	/**
	 * send a message to server
	 * 
	 * @param message
	 *            a message to sended
	 */
	public final void send(ProtocolMessage message) {
		if (message == null) {
			throw new IllegalArgumentException("message");
		}
		synchronized (sendQueue) {
			sendQueue.add(message);
			sendQueue.notify();
		}
	}

	/**
	 * accept the next message from MessageClient
	 * 
	 * @return the next messages from MessageClient
	 */
	public final ProtocolMessage receive() {
		System.out.println("----read message wait----");
		ProtocolMessage msg = null;
		synchronized (receiveQueue) {
			if (!receiveQueue.isEmpty()) {
				msg = (ProtocolMessage) receiveQueue.take();
			} else {
				try {
					receiveQueue.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg = (ProtocolMessage) receiveQueue.take();
			}
		}
		return msg;
	}

	private ProtocolMessage parseMessage(byte[] data) throws Exception {
		if (data.length == 0 || data[data.length - 1] != ';') {
			throw new IOException("INVALID RAW DATA(1)");
		}

		int indexType, indexCode, typeSTART, typeEND, codeSTART, codeEND;
		indexType = indexCode = typeSTART = typeEND = codeSTART = codeEND = 0;

		indexCode = ProtocolMessage.indexOfByte(data, indexType, (byte) ':');
		if (indexCode < 0) {
			codeEND = data.length - 2; // index before the trailing ';'
		} else {
			codeEND = indexCode - 1;
		}

		indexType = ProtocolMessage.indexOfByte(data, indexType, (byte) ' ');
		if (indexType < 0) {
			throw new IOException("INVALID RAW DATA(2)");
		} else {
			typeEND = indexType - 1;
			codeSTART = indexType + 1;
		}

		byte type[] = new byte[typeEND - typeSTART + 1];
		System.arraycopy(data, typeSTART, type, 0, type.length);
		byte code[] = new byte[codeEND - codeSTART + 1];
		System.arraycopy(data, codeSTART, code, 0, code.length);

		StringBuffer key = new StringBuffer();
		key.append(new String(type).toUpperCase());
		key.append(":");
		key.append(new String(code).toUpperCase());

		Class c = messageClassFor(key.toString());

		if (c == null) {
			return null;
		}

		ProtocolMessage msg = (ProtocolMessage) c.newInstance();
		msg.parse(data);

		return msg;
	}

	/**
	 * read bytes from stream within tcp protocol
	 * 
	 * @param size
	 *            fixed size to read
	 * @return bytes that read from input stream
	 */
	private byte[] readBytes(int size) throws Exception {
		byte buffer[] = new byte[size];
		int off = 0;
		int i;
		while (true) {
			i = inputStream.read(buffer, off, size - off);
			if (i < 0) {
				throw new IOException("the stream end!");
			} else if ((off += i) >= size) {
				break;
			}
		}
		bytesReceived += size;
		return buffer;
	}

	/**
	 * read bytes from input stream until the server close it
	 * 
	 * @return byte[]
	 * @exception Exception
	 */
	private byte[] readAll(InputStream inputStream) throws Exception {
		int off;
		int i;
		byte buffer[];
		byte data[];

		off = 0;
		buffer = new byte[4096];
		while ((i = inputStream.read(buffer, off, buffer.length - off)) >= 0) {
			off += i;
			// grow the buffer when it is full
			if (off == buffer.length) {
				byte grown[] = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, grown, 0, off);
				buffer = grown;
			}
		}
		bytesReceived += off;
		data = new byte[off];
		System.arraycopy(buffer, 0, data, 0, off);

		if (debug) {
			System.out.println("readData(inputStream)...Recv DATA: "
					+ new String(data));
		}

		return data;
	}

	/**
	 * encode a integer to bytes
	 * 
	 * @param len
	 *            a integer need to encode
	 * @return a byte[] from the integer
	 */
	private byte[] encodeLength(int len) {
		byte lenBytes[] = new byte[2];
		lenBytes[1] = (byte) (len & 0xff);
		lenBytes[0] = (byte) (len >>> 8 & 0xff);
		return lenBytes;
	}

	/**
	 * decode bytes to integer
	 * 
	 * @param lenBytes
	 *            bytes need to decode
	 * @return an integer be decoded
	 */
	private int decodeLength(byte lenBytes[]) {
		int len = 0;
		len |= lenBytes[0] & 0xff;
		len <<= 8;
		len |= lenBytes[1] & 0xff;
		return len;
	}

	/**
	 * get a session id from server
	 * 
	 * @return String
	 */
	private String fetchSessionId() {
		String id = null;
		HttpConnection c = null;
		InputStream is = null;
		try {
			// probe connection, its result is not used
			HttpConnection probe = (HttpConnection) Connector
					.open("http://probe.example/gcli/");
			probe.getPort();
			probe.close();
		} catch (Exception e) {
		}

		if (fallbackMode == -1) {
			fallbackMode++;
		}

		if (fallbackMode == 0) {
			sessionUrl = "http://10.0.0.172:80/message/action_sessionid";
		} else {
			sessionUrl = "http://" + host + ":" + port
					+ "/message/action_sessionid";
		}
		try {
			c = (HttpConnection) Connector.open(sessionUrl,
					Connector.READ);
			if (fallbackMode == 0) {
				c.setRequestProperty("X-Online-Host", host + ":" + port);
				c.setRequestProperty("UA-profile", "SAMPLE_GAME_CLIENT");
			}

			c.setRequestMethod(HttpConnection.GET);

			is = c.openInputStream();

			id = new String(readAll(is));
			if (id.toUpperCase().equals("NAK")) {
				id = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = null;
			if (fallbackMode >= 1) {
				fallbackMode = 0;
			} else {
				fallbackMode++;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ee) {
				}
			}

			if (c != null) {
				try {
					c.close();
				} catch (Exception ee) {
				}
			}
		}
		return id;
	}

	/**
	 * return true if send success
	 * 
	 * @param msg
	 * @return boolean
	 */
	private boolean transmit(ProtocolMessage msg) {
		if (useHttp) {
			HttpConnection c = null;
			OutputStream os = null;
			InputStream is = null;
			try {
				StringBuffer buff = new StringBuffer();
				buff.append(sessionId);
				buff.append("|");
				buff.append(new String(msg.encode()));
				if (debug) {
					System.out
							.println("sendToServer(message)...Send DATA: "
									+ buff.toString());
				}

				c = (HttpConnection) Connector.open(putUrl,
						Connector.READ_WRITE);

				if (fallbackMode == 0) {
					c.setRequestProperty("X-Online-Host", host + ":" + port);
					c.setRequestProperty("UA-profile", "SAMPLE_GAME_CLIENT");
				}

				c.setRequestMethod(HttpConnection.POST);

				os = c.openOutputStream();
				os.write(buff.toString().getBytes());
				if (flushAfterWrite) {
					os.flush();
				}

				bytesSent += buff.length();
				is = c.openInputStream();
				String reply;
				if ((reply = new String(readAll(is))) != null) {
					bytesReceived += reply.length();
				}

				if (reply.toUpperCase().equals("ACK")) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ee) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception ee) {
					}
				}
				if (c != null) {
					try {
						c.close();
					} catch (Exception ee) {
					}
				}
			}
		} else {
			try {
				byte msgBytes[] = msg.encode();

				if (debug) {
					System.out.println("Send DATA: " + new String(msgBytes));
				}

				byte allBytes[] = new byte[msgBytes.length + 2];

				byte lenBytes[] = encodeLength(msgBytes.length);
				System.arraycopy(lenBytes, 0, allBytes, 0, lenBytes.length);
				System.arraycopy(msgBytes, 0, allBytes, lenBytes.length,
						msgBytes.length);

				this.outputStream.write(allBytes);
				this.outputStream.flush();
				bytesSent += allBytes.length;

				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * poll a message from server
	 * 
	 * @return ProtocolMessage
	 * @exception Exception
	 */
	private ProtocolMessage poll() throws Exception {
		if (useHttp) {
			HttpConnection c = null;
			InputStream is = null;
			OutputStream os = null;
			byte data[] = null;
			try {
				StringBuffer buff = new StringBuffer();
				buff.append(sessionId).append(retryPending ? ",0" : "");

				c = (HttpConnection) Connector.open(getUrl,
						Connector.READ_WRITE);

				if (fallbackMode == 0) {
					c.setRequestProperty("X-Online-Host", host + ":" + port);
					c.setRequestProperty("UA-profile", "SAMPLE_GAME_CLIENT");
				}
				c.setRequestMethod(HttpConnection.POST);

				os = c.openOutputStream();
				os.write(buff.toString().getBytes());

				bytesSent += buff.length();

				if (flushAfterWrite) {
					os.flush();
				}

				is = c.openInputStream();

				data = readAll(is);

				int len = data.length;

				// hand a copy of the reply to the view
				view.buffer = new byte[len];
				System.arraycopy(data, 0, view.buffer, 0, len);
				view.repaint();

			} catch (Exception e) {
				retryPending = true;
				if (debug) {
					System.out.println(e.getMessage()
							+ "\nread message Exception, retry");
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ee) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception ee) {
					}
				}
				if (c != null) {
					try {
						c.close();
					} catch (Exception ee) {
					}
				}
			}

			if (data == null) {
				retryPending = true;
				return null;
			}

			if (new String(data).toUpperCase().equals("NODATA")) {
				retryPending = false;
				return null;
			}

			if (new String(data).toUpperCase().equals("NAK")) {
				retryPending = true;
				if (debug) {
					System.out.println("read message NAK, retry");
				}
				return null;
			}

			if (new String(data).toUpperCase().length() >= 5) {
				if (new String(data).toUpperCase().substring(0, 5).equals(
						"ERROR")) {
					retryPending = true;
					if (debug) {
						System.out.println("read message ERROR, retry");
					}
					return null;
				}
			}

			try {
				ProtocolMessage msg = parseMessage(data);
				retryPending = false;

				return msg;
			} catch (Exception e) {
				retryPending = true;
				return null;
			}
		} else {
			// HTTP not use
			byte lenBytes[];
			lenBytes = readBytes(2);
			byte data[];
			data = readBytes(decodeLength(lenBytes));

			if (debug) {
				System.out.println("Recv DATA: " + new String(data));
			}

			return parseMessage(data);
		}
	}

	/**
	 * @return the useHttp
	 */
	public static final boolean isUseHttp(MessageClient his) {
		return his.useHttp;
	}

	/**
	 * @return the debug
	 */
	public static final boolean isDebug(MessageClient his) {
		return his.debug;
	}

	/**
	 * @return the connected
	 */
	public static final boolean isConnected(MessageClient his) {
		return his.connected;
	}

	/**
	 * @return the fastRetry
	 */
	public static final boolean isFastRetry(MessageClient his) {
		return his.fastRetry;
	}

	/**
	 * @return the retryPending
	 */
	public static final boolean isRetryPending(MessageClient his) {
		return his.retryPending;
	}

	/**
	 * @return the sendQueue
	 */
	public static final MessageQueue getSendQueue(MessageClient his) {
		return his.sendQueue;
	}

	/**
	 * @return the receiveQueue
	 */
	public static final MessageQueue getReceiveQueue(MessageClient his) {
		return his.receiveQueue;
	}

	/**
	 * @return the chess
	 */
	public static final MainChess getChess(MessageClient his) {
		return his.chess;
	}

	/**
	 * @return the ioLock
	 */
	public static final IoLock getIoLock(MessageClient his) {
		return his.ioLock;
	}

	/**
	 * @return the idleTimeout
	 */
	public static final int getIdleTimeout(MessageClient his) {
		return his.idleTimeout;
	}

	/**
	 * @return the heartbeatMessage
	 */
	public static final ProtocolMessage getHeartbeatMessage(MessageClient his) {
		return his.heartbeatMessage;
	}

	/**
	 * @param lastSendTime
	 *            the lastSendTime to set
	 */
	public static final long setLastSendTime(MessageClient his,
			long lastSendTime) {
		his.lastSendTime = lastSendTime;
		return lastSendTime;
	}

	/**
	 * @return the lastSendTime
	 */
	public static final long getLastSendTime(MessageClient his) {
		return his.lastSendTime;
	}

	/**
	 * send a message through the given client
	 * 
	 * @return true if the message was sent
	 */
	public static final boolean sendMessage(MessageClient his, ProtocolMessage msg) {
		return his.transmit(msg);
	}

	public static final ProtocolMessage pollMessage(MessageClient his)
			throws Exception {
		return his.poll();
	}

}
