package com.lanritec.platform.message;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.platform.message.internal.CallbackProcessor;
import com.lanritec.platform.message.internal.broadcast.BroadcastTopic;
import com.lanritec.platform.message.internal.broadcast.BroadcastTopicConfig;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class is a wrapper for the core messaging engine implementing the MessageAPI. The class will provide the
 * necessary abstraction for the core engine to deal with the messaging engine in a standard PRPC fashion.
 *
 */
public class CoreMessage implements MessageAPI {

	private static final String VERSION = "$Id: CoreMessage.java 207255 2016-08-07 10:06:46Z devuser $";

	private static final LogHelper oLog = new LogHelper(CoreMessage.class);

	/**
	 * volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
	 */
	private static volatile CoreMessage mInstance  = null;
	private final IMessagingManager mMessageManager;
	private final CallbackProcessor mCallbackProcessor;
	private int maxMessageSizeBytes;
	private static final int DEFAULT_MAX_MESSAGE_SIZE_BYTES = 8000;
	private static final String ERROR_MESSAGE_TOO_LARGE = "The message exceeds recommended size of %d (Size: %d). Topic: %s. Start of message: %s";
	private static final String SETTINGS_MAX_MESSAGESIZE = "messaging/core-message/message-size";

	CoreMessage(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor) {
		mMessageManager = aMessageManager;
		mCallbackProcessor = aCallbackProcessor;
		// The limit is read from settings once, at construction. Later changes to the setting are
		// not seen by this instance.
		maxMessageSizeBytes = getMessageSize();
	}

	/**
	 * Used by init. It skips the settings lookup and fixes the limit at 8000 bytes.
	 */
	private CoreMessage(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor, int maxMessageSize) {
		mMessageManager = aMessageManager;
		mCallbackProcessor = aCallbackProcessor;
		maxMessageSizeBytes = maxMessageSize;
	}

	private int getMessageSize() {
		return PREngineProvider.getExec().getSettings().getAsInt(SETTINGS_MAX_MESSAGESIZE, DEFAULT_MAX_MESSAGE_SIZE_BYTES);		
	}
	
	/**
	 * Double-checked locking. A later init call still replaces whatever instance this created.
	 */
	public static MessageAPI getInstance() {
		if (mInstance == null) {
			synchronized(CoreMessage.class) {
				if (mInstance == null) {
					mInstance = new CoreMessage(PRModulesProvider.get().getMessagingManager(),
							new CallbackProcessor(new CallbackProcessor.Settings.Builder().build()));
				}
			}
			
		}
		
		return mInstance;
	}

	@Override
	public PRTopicConfig getNewBroadcastTopicConfig() {		
		return new BroadcastTopicConfig();
	}



	@Override
	public <E extends Serializable> PRTopic<E> createTopic(PRTopicConfig aConfig) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Creating new broadcast topic :[%s]", aConfig.getTopicName());
		}

		BroadcastTopic<E> bTopic = new BroadcastTopic<E>(mMessageManager, aConfig, mCallbackProcessor);
		// The callback is registered under the topic name, so a second topic with the same name
		// shares that key.
		mCallbackProcessor.addCallback(aConfig.getTopicName(), aConfig.getCallback());
		return bTopic;
	}

	@Override
	public <E extends Serializable> void publish(String aTopicName, E aMessage) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Publishing [Message : %s] on [topic :%s]", aMessage, aTopicName);
		}

		// The topic is looked up by name and the message's runtime class. A null message throws
		// NullPointerException here.
		IMessenger<E> topic = mMessageManager.<E> getTopic(aTopicName, aMessage.getClass());
		topic.publish(aMessage); 
	}
	
	@Override
	public <E extends Serializable> int validateAndGetMessageSize(String aTopicName, E aMessage, String aTenantId) {
		int messageSize = 0;
		try {
			messageSize = getMessageSize(aMessage);			
			// An oversized message is only logged, not rejected, and its size is still returned.
			if (messageSize > maxMessageSizeBytes) {
				String msg = (aMessage != null) ? aMessage.toString() : "";
				// Only the first 100 characters of the message text go into the warning. The full
				// text is logged at debug level.
				oLog.warnForced(ERROR_MESSAGE_TOO_LARGE, maxMessageSizeBytes, messageSize, aTopicName, msg.substring(0, Math.min(100, msg.length())));
				oLog.debug(msg);
			}
		} catch (IOException e) {
			// The failure is published as a monitor event before the exception is rethrown
			// unchecked.
			EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.PUBLISH_TOPIC_MESSAGE_FAIL, aTenantId, aTopicName ));
			throw new PushRuntimeException(e);
		}		
		return messageSize;		
	}

	@SuppressWarnings("resource")
	private <E extends Serializable> int getMessageSize(E aMessage) throws IOException {
		// The size counted is the Java serialization length, including the stream header and class
		// descriptors, not just the payload text.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(aMessage);
		oos.flush();
		// Closing a ByteArrayOutputStream leaves its bytes readable, so toByteArray still works
		// after close.
		oos.close();
		return bos.toByteArray().length;
	}

	@Override
	public int getMaximumMessageSize() {
		return maxMessageSizeBytes;
	}

	/*
	 * Internal implementation of putting the appropriate managers for
	 * the Messaging Engine. The methods makes the class available for
	 * customization. However as a cautionary note on the usage of the methods.
	 * extreme care must be taken to ensure those class concurrency (process
	 * safe) requirement is attended to. extreme care should also be taken to
	 * ensure default JVM access by any other Pega classes on the class loader
	 * hierarchy.
	 */
	@SuppressWarnings("unused")
	public static synchronized void init(IMessagingManager aMessageManager, CallbackProcessor aCallbackProcessor) {
		oLog.warn("Custom internal init: CoreMessage is now being initialized");
		mInstance = new CoreMessage(aMessageManager, aCallbackProcessor, DEFAULT_MAX_MESSAGE_SIZE_BYTES);
	}

	@Override
	public int getMessageQueueSize() {
		return mCallbackProcessor.getQueueSize();
	}

}
