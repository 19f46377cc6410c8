package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Provides a Serializer used to communicate with the front-end. It serializes the instance to JSON
 */
public class TestGapTreeMapWrapperSerializer extends StdSerializer<TestGapTreeMapWrapper> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the serializer without a handled type.
	 */
	public TestGapTreeMapWrapperSerializer() {
		// A null handled type is passed on to StdSerializer unchanged.
		this(null);
	}

	/**
	 * Uses the super initializer
	 *
	 * @param t input type of the serializer
	 */
	public TestGapTreeMapWrapperSerializer(Class<TestGapTreeMapWrapper> t) {
		super(t);
	}

	/**
	 * Serializes {@link TestGapTreeMapWrapper} to JSON using its own serialization method.
	 */
	@Override
	public void serialize(TestGapTreeMapWrapper value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException {
		// The wrapper produces its own JSON, which is written raw and not escaped or checked by
		// the generator.
		jgen.writeRawValue(value.serializeToJson());
	}

}
