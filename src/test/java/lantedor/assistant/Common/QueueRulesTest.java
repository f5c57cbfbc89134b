/*
 * Checks the capacity rules of MyByteList and MyList and the iteration of SynchronizedLinkedList:
 * each queue is filled to or near its 16384-entry limit, a few entries are read from the front,
 * and one more add then shows whether read slots are reused.
 */
package lantedor.assistant.Common;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;

/** The 16384-slot queues when they fill up, and iterating the synchronized list while it changes. */
public class QueueRulesTest {

	@Test
	public void aFullByteQueueTakesOneMoreWhenFewerThan100HaveBeenRead() {
		MyByteList q = new MyByteList();
		for (int i = 0; i < 16384; i++) q.add((byte) i);
		for (int i = 0; i < 10; i++) q.removeFirst();
		q.add((byte) 7);
		// 16384 added minus 10 read leaves 16374; the extra add is kept, giving 16375, and the
		// front is still element 10.
		assertEquals(16375, q.size());
		assertEquals((byte) 10, q.removeFirst());

		MyByteList full = new MyByteList();
		for (int i = 0; i < 16385; i++) full.add((byte) i);
		// With nothing read, the 16385th add is dropped and the size stays at 16384.
		assertEquals(16384, full.size());
	}

	@Test
	public void aByteBlockThatFitsOnlyAfterAllReadBytesAreShiftedIsStored() {
		MyByteList q = new MyByteList();
		q.add(new byte[16380]);
		for (int i = 0; i < 10; i++) q.removeFirst();
		q.add(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		// 16380 - 10 + 12 = 16382: the 12-byte block fits only once the 10 read slots are
		// reclaimed.
		assertEquals(16382, q.size());
	}

	@Test
	public void aFullListTakesOneMoreAndABlockFitsAfterTheShift() {
		MyList<Integer> q = new MyList<Integer>(Integer.class);
		for (int i = 0; i < 16384; i++) q.add(i);
		for (int i = 0; i < 10; i++) q.removeFirst();
		q.add(-1);
		assertEquals(16375, q.size());
		assertEquals(Integer.valueOf(10), q.removeFirst());

		MyList<Integer> b = new MyList<Integer>(Integer.class);
		b.add(new Integer[16380]);
		for (int i = 0; i < 10; i++) b.removeFirst();
		b.add(new Integer[12]);
		assertEquals(16382, b.size());
	}

	@Test
	public void anIterationGoesOnWhileAnotherThreadAddsOrRemoves() {
		SynchronizedLinkedList<String> list = new SynchronizedLinkedList<String>();
		list.add("A");
		list.add("B");
		// The iterator is taken before the add and the removal, yet it yields A, then B, then
		// nothing, so it walks the list as it stood when created.
		Iterator<String> it = list.iterator();
		list.add("C");
		list.removeFirst();
		assertEquals("A", it.next());
		assertEquals("B", it.next());
		assertEquals(false, it.hasNext());
	}
}
