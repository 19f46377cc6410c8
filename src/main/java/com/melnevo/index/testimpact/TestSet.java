/*
 * Holds a set of tests, each a partition and uniform path pair, backed by a HashSet, so duplicates
 * collapse and iteration order is unspecified. Serialization goes through a string-pool serializer
 * that writes the count and then the partition and uniform path of each test. Deserialization
 * reads the same layout back into a new set.
 */
package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.PartitionAndTest;

/**
 * Set of tests.
 */
public class TestSet implements Iterable<PartitionAndTest> {

	/**
	 * Equal PartitionAndTest values count once, and the iterator, stream and serialized order all
	 * follow the HashSet's order.
	 */
	private final Set<PartitionAndTest> tests = new HashSet<>();

	/**
	 * Add a test to the set.
	 */
	public void add(PartitionAndTest partitionAndTest) {
		tests.add(partitionAndTest);
	}

	/**
	 * Add multiple tests to the set.
	 */
	public void addAll(Set<PartitionAndTest> tests) {
		this.tests.addAll(tests);
	}

	/**
	 * Add multiple tests to the set.
	 */
	public void addAll(TestSet tests) {
		this.tests.addAll(tests.tests);
	}

	/**
	 * Remove a test from the set.
	 */
	public void remove(PartitionAndTest test) {
		tests.remove(test);
	}

	/**
	 * Remove multiple tests from the set.
	 */
	public void removeAll(Set<PartitionAndTest> tests) {
		this.tests.removeAll(tests);
	}

	/**
	 * Every partition and uniform path is registered with addString before serialize is called,
	 * and TestSetSerializer later writes the same strings with writeString.
	 */
	byte[] serialize() {
		TestSetSerializer methodSetSerializer = new TestSetSerializer();
		for (PartitionAndTest method : tests) {
			methodSetSerializer.addString(method.getPartition());
			methodSetSerializer.addString(method.getUniformPath());
		}
		return methodSetSerializer.serialize();
	}

	static TestSet deserialize(byte[] data) {
		// Missing data yields null here, whereas deserializeOrEmptySetIfNull turns it into an
		// empty set.
		if (data == null) {
			return null;
		}

		TestSetDeserializer testSetDeserializer = new TestSetDeserializer();
		testSetDeserializer.deserialize(data);
		return testSetDeserializer.getResult();
	}

	static TestSet deserializeOrEmptySetIfNull(byte[] data) {
		if (data == null) {
			return new TestSet();
		}
		return deserialize(data);
	}

	@Override
	public Iterator<PartitionAndTest> iterator() {
		return tests.iterator();
	}

	/** Returns the tests as stream. */
	public Stream<PartitionAndTest> stream() {
		return tests.stream();
	}

	/**
	 * Checks whether the set is empty.
	 */
	public boolean isEmpty() {
		return tests.isEmpty();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(tests).toString();
	}

	private class TestSetSerializer extends StringPoolSerializer {
		@Override
		protected void serializeData(DataOutputStream dos) throws IOException {
			// Layout: the test count as an int, then partition and uniform path for each test; two
			// tests give the count 2 followed by four strings.
			dos.writeInt(tests.size());
			for (PartitionAndTest test : tests) {
				writeString(test.getPartition(), dos);
				writeString(test.getUniformPath(), dos);
			}
		}
	}

	private static class TestSetDeserializer extends StringPoolDeserializer {
		private TestSet result;

		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			int count = din.readInt();

			result = new TestSet();
			for (int i = 0; i < count; i++) {
				// Java evaluates arguments left to right, so the first readString gets the
				// partition and the second the uniform path, matching the write order.
				PartitionAndTest partitionAndTest = new PartitionAndTest(readString(din), readString(din));
				result.add(partitionAndTest);
			}
		}

		private TestSet getResult() {
			return result;
		}
	}

}
