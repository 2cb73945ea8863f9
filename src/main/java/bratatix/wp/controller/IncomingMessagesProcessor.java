/*
 * Consumer loop for its own thread. It blocks on the queue, turns each byte array into a message
 * with one factory, and passes non-null results to the delegate. An IllegalArgumentException is
 * printed and the loop goes on, while an interrupt during take ends the thread;
 * MessageController.disconnect relies on this.
 */
package bratatix.wp.controller;

import java.util.concurrent.BlockingQueue;

import bratatix.wp.model.messages.PSMessage;
import bratatix.wp.model.messages.PSMessageFactory;
import bratatix.wp.util.ApplicationLogger;

public class IncomingMessagesProcessor implements Runnable{
	private BlockingQueue<byte[]> inQueue;
	private MessageReceiver delegate;

	public IncomingMessagesProcessor(BlockingQueue<byte[]> queue,MessageReceiver delegate){
		this.inQueue = queue;
		this.delegate = delegate;
	}

	@Override
	public void run() {
		PSMessageFactory factory = new PSMessageFactory();
		byte[] messageData = null;
		try{
			while (true) {
				try{
					messageData = inQueue.take();
					PSMessage message = factory.createMessageFromBytes(messageData);
					// A null from the factory drops the bytes without notifying the delegate.
					if(message!=null)
						delegate.receiveMessage(message);
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}catch (InterruptedException e) {
			ApplicationLogger.debug("IncomingMessagesProcessor interrupted");
			return;
		}
	}
}
