package archive;

import java.util.LinkedList;

/**
 * This singleton class manages the queue of tasks waiting for attention. Tasks
 * get added to the queue by clients. Whenever a new task is added, the thread
 * running the TaskDispatcher is signalled.
 * 
 * The dispatcher thread takes items from the queue and hands each to a pooled
 * executor thread, which performs the task.
 */
public class TaskDispatcher2 implements Runnable {

	/** Constructs the TaskDispatcher singleton. */
	public TaskDispatcher2() {
		running = true;
	}

	/** Spawns a thread for the TaskDispatcher. */
	public static void start2() {
		// Every call starts a new thread over the one shared instance.
		new Thread(instance, "DTI Dispatcher").start();
	}

	/** Stops the running TaskDispatcher. */
	public static synchronized void stop() {
		instance.signalStop();
	}

	/** Signal the task dispatcher to stop when it gets a chance. */
	private synchronized void signalStop() {
		running = false;
		// Wakes run() from its wait so it re-tests running and leaves the loop. Tasks still queued
		// stay in the queue.
		notifyAll();
	}

	/** Adds a task to the queue. */
	public static void dispatch(ProbeTask task) {
		instance.enqueue(task);
	}

	/**
	 * Adds a task to the queue and wakes the TaskDispatcher so that it will
	 * be executed the next time the TaskDispatcher has a chance to take a
	 * breath.
	 */
	private synchronized void enqueue(ProbeTask task) {
		System.out.println("DTI: Task Dispatcher: add to queue ..");
		queue.add(task);
		// Wakes the dispatcher thread if it is idle on an empty queue.
		notifyAll();
	}

	/** Executes the TaskDispatcher; blocks until signalled. */
	
	public synchronized void run() {
		System.out.println("DTI: Task Dispatcher: running..");
		/* Keep running until signalled to stop. */
		while (running) {
			// add appends and remove takes the head, so tasks are handed out in submission order.
			if (queue.isEmpty()) {
				/*
				 * Nothing available in the queue, so wait for notify() to tell
				 * us something has arrived, then return to loop again. This
				 * will force a re-evaluation of the criteria for continuing.
				 */
				try {
					// wait() releases the monitor, which is what lets enqueue and signalStop get
					// in while the dispatcher is idle.
					wait();
				} catch (Throwable t) {
					System.out.println("Wait failed: " + t.getMessage());
				}
			} else {
				System.out.println("DTI: Task Dispatcher: remove from queue ..");
				/* There is an item waiting; get one and dispatch it. */
				ProbeTask task = (ProbeTask) queue.remove();

				/* Dispatch the task. */
				try {
					System.out.println("DTI: Task Dispatcher: executing ..");
					// This only hands the task off. It returns once an executor holds the task,
					// without waiting for the task to finish.
					TaskExecutorPool2.execute(task);
					System.out.println("DTI: Task Dispatcher: executed ..");
				} catch (Throwable t) {
					System.out.println("DTI: Task Dispatcher: execute failed: "
							+ t.getMessage());
					t.printStackTrace();
				}
			}
		}
		System.out.println("DTI: Task Dispatcher: no longer running");
		/* Reset the flag so the dispatcher can be started again. */
		running = true;
	}

	/** Used to queue tasks when they are still awaiting processing. */
	private LinkedList queue = new LinkedList();

	/** Flag to say, am still processing the task queue. */
	private boolean running;

	/* The local instance of this singleton. */
	private static TaskDispatcher2 instance = new TaskDispatcher2();

}
