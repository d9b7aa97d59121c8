package dk.dortavex.jpview;

// A ring buffer of render jobs that doubles its size when full
final class PdfQueue {
	private PdfWork[] queue;
	private int N, head, tail;

	/**
	 * Existing PdfWork slots are reused and the array only grows. Any pending jobs are discarded.
	 */
	synchronized void init(int capacity) {
		if (queue == null) {
			queue = new PdfWork[capacity];
			for (int i=capacity-1;i>=0;--i) {
				queue[i] = new PdfWork();
			}
		} else if (capacity>queue.length) {
			PdfWork[] temp = new PdfWork[capacity];
			for (int i=queue.length-1; i>=0; --i) {
				temp[i] = queue[i];
			}
			for (int i=queue.length; i<capacity; ++i) {
				temp[i] = new PdfWork();
			}
			queue=temp;
		}
		N=0; head=0; tail=0;
	}
	
	/**
	 * Unrolls the ring so the oldest job lands at index 0. E.g. length 4, head 2, N 4 gives
	 * queue[2],[3],[0],[1] at 0..3, and tail becomes 4.
	 */
	private void resize(int capacity) {
		PdfWork[] temp = new PdfWork[capacity];
		for (int i=N-1; i>=0; --i) {
			temp[i] = queue[(head + i) % queue.length];
		}
		for (int i=N; i<capacity; ++i) {
			temp[i] = new PdfWork();
		}
		queue = temp;
		head=0;
		tail=N;
	}
	synchronized void add(int page,boolean fire,double scale,int rotation,int dir,int type) {
		if (N == queue.length) resize(2*queue.length);
		// Slots are reused objects. take() puts a new one in the slot it empties, so the job it
		// returned is never overwritten here.
		PdfWork work = queue[tail];
		work.page = page;
		work.fire=fire;
		work.scale=scale;
		work.rotation=rotation;
		work.direction=dir;
		work.type = type;
		
		tail++;
		if (tail == queue.length) tail = 0;
		N++;
		notifyAll();
	}
	synchronized PdfWork take() {
		while (N==0) {
			try {
				wait();
			} catch (InterruptedException ex) {
				// An interrupt while waiting makes take() return null.
				return null;
			}
		}
	    PdfWork work = queue[head];
		queue[head] = new PdfWork();
		head++;
		if (head == queue.length) head = 0;
		N--;
		return work;
	}
	synchronized void clear() {
		N=0; head=0; tail=0;
	}
	public boolean isEmpty() {
		if (N==0) return true;
		return false;
	}
}
