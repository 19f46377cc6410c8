// Stand-in for the host engine's org.solmerio.engine.service.shared.client.IDeserializationFormat (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.client;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;

/** Turns the body of a service response into a value. */
@FunctionalInterface
public interface IDeserializationFormat<T> {

	/** Returns the value the body stands for. */
	T deserialize(String body) throws IOException;

	/** Returns the format that reads the body as JSON of the type. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> type) {
		return body -> JsonUtils.getObjectMapper().readValue(body, type);
	}

	/** Returns the format that reads the body as a JSON list of the element type. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementType) {
		JavaType listType = JsonUtils.getObjectMapper().getTypeFactory().constructCollectionType(List.class,
				elementType);
		return body -> JsonUtils.getObjectMapper().readValue(body, listType);
	}
}
