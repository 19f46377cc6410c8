/*
 * Converts tracked findings to and from a binary stream using DataOutputStream and
 * DataInputStream. Each tracked finding is written as nested layers: first the detached-finding
 * fields (group, category, message, location, assessment, sibling and secondary locations,
 * properties, statement path, guideline mapping), then the index-finding analysis timestamp and
 * type id, then the tracked id, birth commit, partition and death commit. There are no field tags
 * or record lengths, so every reader must consume fields in exactly the order its writer produced
 * them. Locations carry a one-byte type code, and the last two detached-finding sections are read
 * only while the stream reports available bytes.
 */
package com.melnevo.index.tracking.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for serializing and deserializing findings.
 */
public class FindingSerializationUtils {

	/** Serializes a list of {@link TrackedFinding}s. */
	public static void serializeFindingsList(List<TrackedFinding> findings, DataOutputStream dataOutputStream)
			throws IOException {
		// The int count is the only framing for the list; each record after it must be parsed
		// completely before the next one can be found.
		dataOutputStream.writeInt(findings.size());
		for (TrackedFinding finding : findings) {
			serializeTrackedFinding(finding, dataOutputStream);
		}
	}

	/** Deserializes a list of {@link TrackedFinding}s which was serialized with {@link #serializeFindingsList(List, DataOutputStream)}. */
	public static ArrayList<TrackedFinding> deserializeFindingsList(DataInputStream dataInputStream)
			throws IOException {
		int length = dataInputStream.readInt();
		// The loop bounds the list by the stored count, so a count of zero or below yields an
		// empty list.
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < length; i++) {
			findings.add(deserializeTrackedFinding(dataInputStream));
		}
		return findings;
	}

	/**
	 * Serializes a {@link TrackedFinding} to a DataOutputStream.
	 */
	public static void serializeTrackedFinding(TrackedFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		// The write order here is index finding, id, birth commit, partition, death commit, and
		// deserializeTrackedFinding reads the fields in that same order.
		serializeIndexFinding(finding, dataOutputStream);
		dataOutputStream.writeUTF(finding.getId());
		writeCommit(dataOutputStream, finding.getBirthCommit());
		dataOutputStream.writeUTF(finding.getFindingIndexPartition());
		writeCommit(dataOutputStream, finding.getDeathCommit());
	}

	/**
	 * Writes a presence flag before the commit data, so a null commit costs one byte and nothing
	 * else follows it.
	 */
	private static void writeCommit(DataOutputStream dataOutputStream, CommitDescriptor commit) throws IOException {
		dataOutputStream.writeBoolean(commit != null);
		if (commit != null) {
			dataOutputStream.writeUTF(commit.getBranchName());
			dataOutputStream.writeLong(commit.getTimestamp());
		}
	}

	/**
	 * Deserializes a {@link TrackedFinding} from a DataInputStream.
	 */
	public static TrackedFinding deserializeTrackedFinding(DataInputStream dataInputStream) throws IOException {
		// Java evaluates constructor arguments left to right, so these reads consume the stream in
		// the order serializeTrackedFinding wrote it.
		return new TrackedFinding(deserializeIndexFinding(dataInputStream), dataInputStream.readUTF(),
				readCommit(dataInputStream), dataInputStream.readUTF(), readCommit(dataInputStream));
	}

	private static CommitDescriptor readCommit(DataInputStream dataInputStream) throws IOException {
		// Mirrors writeCommit: a false flag means no branch name or timestamp follow, and the
		// reader returns null.
		boolean commitPresent = dataInputStream.readBoolean();
		if (!commitPresent) {
			return null;
		}
		String branchName = dataInputStream.readUTF();
		long timestamp = dataInputStream.readLong();
		return new CommitDescriptor(branchName, timestamp);
	}

	/**
	 * Serializes a {@link IndexFinding} to a DataOutputStream.
	 */
	private static void serializeIndexFinding(IndexFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		serializeDetachedFinding(finding, dataOutputStream);
		// The timestamp and type id follow the whole detached finding, matching the argument order
		// in deserializeIndexFinding.
		dataOutputStream.writeLong(finding.getAnalysisTimestamp());
		dataOutputStream.writeUTF(finding.getTypeId());
	}

	/**
	 * Deserializes a {@link IndexFinding} from a DataInputStream.
	 */
	private static IndexFinding deserializeIndexFinding(DataInputStream dataInputStream) throws IOException {
		// Argument evaluation order again matches the write order: the detached finding first,
		// then the long, then the string.
		return new IndexFinding(deserializeDetachedFinding(dataInputStream), dataInputStream.readLong(),
				dataInputStream.readUTF());
	}

	/**
	 * Serializes a {@link DetachedFinding} to a DataOutputStream.
	 */
	@SuppressWarnings("deprecation")
	private static void serializeDetachedFinding(DetachedFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeUTF(finding.getGroupName());
		dataOutputStream.writeUTF(finding.getCategoryName());
		dataOutputStream.writeUTF(finding.getMessage());
		serializeLocation(finding.getLocation(), dataOutputStream);
		// The assessment is stored as ordinal plus one so that 0 can mean null; for example,
		// ordinal 2 is written as 3 and read back as values()[2]. Stored bytes therefore depend on
		// the enum's constant order.
		ETrafficLightColor assessment = finding.getAssessment();
		if (assessment == null) {
			dataOutputStream.writeByte(0);
		} else {
			dataOutputStream.writeByte(assessment.ordinal() + 1);
		}

		// The sibling locations are written as a count followed by each location, with no path
		// shortening, unlike the secondary locations.
		dataOutputStream.writeInt(finding.getSiblingLocations().size());
		for (ElementLocation siblingLocation : finding.getSiblingLocations()) {
			serializeLocation(siblingLocation, dataOutputStream);
		}

		serializeSecondaryLocations(finding, dataOutputStream);

		// The property count is stored in two bytes and read back with readShort in
		// deserializeDetachedFinding.
		dataOutputStream.writeShort(finding.getProperties().size());
		for (Map.Entry<String, Object> property : finding.getProperties().entrySet()) {
			dataOutputStream.writeUTF(property.getKey());
			// Property values go through StorageUtils' compact object encoding and are read back
			// with readCompactObject.
			StorageUtils.writeCompactObject(property.getValue(), dataOutputStream);
		}

		// The statement path and the guideline mapping are the last sections written; their
		// readers check available() and skip the section when no bytes remain.
		serializeStatementPath(finding, dataOutputStream);

		serializeGuidelineMapping(finding, dataOutputStream);
	}

	private static void serializeGuidelineMapping(DetachedFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		// A null mapping and an empty mapping both produce a count of 0, and the reader leaves the
		// mapping unset in either case.
		SetMap<String, String> guidelineMapping = finding.getGuidelineMapping();
		if (guidelineMapping != null) {
			// The guideline count and each rule count are two-byte values, and they are read back
			// with readShort.
			dataOutputStream.writeShort(guidelineMapping.size());
			for (String guideline : guidelineMapping.getKeys()) {
				dataOutputStream.writeUTF(guideline);
				Set<String> rules = guidelineMapping.getCollection(guideline);
				dataOutputStream.writeShort(rules.size());
				for (String rule : rules) {
					dataOutputStream.writeUTF(rule);
				}
			}
		} else {
			// write guideline count of 0
			dataOutputStream.writeShort(0);
		}
	}

	/**
	 * Serializes the statement path of a {@link DetachedFinding} to a DataOutputStream.
	 */
	private static void serializeStatementPath(DetachedFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		if (finding.getStatementPath() != null) {
			// A null path is written as length 0, the same as an empty path, so both come back
			// with no statement path set.
			dataOutputStream.writeShort(finding.getStatementPath().size());
			for (int i = 0; i < finding.getStatementPath().size(); i++) {
				// Each element is prefixed by its position index, which readStatementPath reads
				// and discards.
				dataOutputStream.writeInt(i);
				StorageUtils.writeCompactObject(finding.getStatementPath().get(i), dataOutputStream);
			}
		} else {
			// write statement path length of 0
			dataOutputStream.writeShort(0);
		}
	}

	private static void serializeSecondaryLocations(DetachedFinding finding, DataOutputStream dataOutputStream)
			throws IOException {
		dataOutputStream.writeInt(finding.getSecondaryLocations().size());
		for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
			String primaryUniformPath = finding.getLocation().getUniformPath();
			// A matching path is replaced by the empty string before writing, and
			// readSecondaryLocations reverses this.
			if (primaryUniformPath.equals(secondaryLocation.getUniformPath())) {
				// Secondary locations with the primary location's uniform path are stored
				// with an empty (but non-null) uniform path to save some bytes; reading
				// restores the primary location's uniform path.
				secondaryLocation = cloneLocationWithUniformPath(secondaryLocation, "");
			}
			serializeLocation(secondaryLocation, dataOutputStream);
		}
	}

	/**
	 * Copies only what serializeLocation writes: the raw offsets and lines for a text region, or
	 * the qualified name. Any other class becomes a plain ElementLocation.
	 */
	private static ElementLocation cloneLocationWithUniformPath(ElementLocation location, String newUniformPath) {
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionSecondaryLocation = (TextRegionLocation) location;
			return new TextRegionLocation(newUniformPath, textRegionSecondaryLocation.getRawStartOffset(),
					textRegionSecondaryLocation.getRawEndOffset(), textRegionSecondaryLocation.getRawStartLine(),
					textRegionSecondaryLocation.getRawEndLine());
		}
		if (location instanceof QualifiedNameLocation) {
			QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) location;
			return new QualifiedNameLocation(qualifiedNameLocation.getQualifiedName(), newUniformPath);
		}
		return new ElementLocation(newUniformPath);
	}

	/**
	 * Deserializes a {@link DetachedFinding} from a DataInputStream.
	 */
	@SuppressWarnings("deprecation")
	private static DetachedFinding deserializeDetachedFinding(DataInputStream dataInputStream) throws IOException {
		// Fields are read in the same order as serializeDetachedFinding writes them; any change to
		// one method must be made to the other.
		String groupName = dataInputStream.readUTF();
		String categoryName = dataInputStream.readUTF();
		String message = dataInputStream.readUTF();
		ElementLocation location = deserializeLocation(dataInputStream);
		ETrafficLightColor assessment = null;
		byte assessmentByte = dataInputStream.readByte();
		// Byte 0 leaves the assessment null; any other value is shifted down by one to index the
		// enum constants.
		if (assessmentByte != 0) {
			assessment = ETrafficLightColor.values()[assessmentByte - 1];
		}
		// The finding is built from the fixed fields first, because the later sections are
		// attached through adder and setter methods.
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location, assessment);

		int count = dataInputStream.readInt();
		for (int i = 0; i < count; i++) {
			finding.addSiblingLocation(deserializeLocation(dataInputStream));
		}

		// The primary location is passed along so that secondary locations stored with an empty
		// path can get the primary path back.
		readSecondaryLocations(dataInputStream, location, finding);

		int propertyCount = dataInputStream.readShort();
		for (int i = 0; i < propertyCount; i++) {
			finding.setProperty(dataInputStream.readUTF(), StorageUtils.readCompactObject(dataInputStream));
		}

		readStatementPath(dataInputStream, finding);

		readGuidelineMapping(dataInputStream, finding);
		return finding;
	}

	private static void readGuidelineMapping(DataInputStream dataInputStream, DetachedFinding finding)
			throws IOException {
		// When no bytes remain in the stream, the mapping is left untouched.
		if (dataInputStream.available() > 0) {
			int guidelineCount = dataInputStream.readShort();
			// A stored count of 0 returns without calling setGuidelineMapping.
			if (guidelineCount == 0) {
				return;
			}
			SetMap<String, String> guidelineMapping = new SetMap<>();
			for (int i = 0; i < guidelineCount; i++) {
				String guideline = dataInputStream.readUTF();
				int ruleCount = dataInputStream.readShort();
				for (int j = 0; j < ruleCount; j++) {
					guidelineMapping.add(guideline, dataInputStream.readUTF());
				}
			}
			finding.setGuidelineMapping(guidelineMapping);
		}
	}

	/**
	 * Deserializes a {@link DetachedFinding} statement path from a DataInputStream.
	 */
	private static void readStatementPath(DataInputStream dataInputStream, DetachedFinding finding) throws IOException {
		// The list is created only for a positive length; otherwise the finding keeps whatever
		// statement path its constructor set.
		if (dataInputStream.available() > 0) {
			int statementPathLength = dataInputStream.readShort();
			if (statementPathLength > 0) {
				finding.setStatementPath(new ArrayList<>(statementPathLength));
			}
			for (int i = 0; i < statementPathLength; i++) {
				// Discards the position index that serializeStatementPath writes before each
				// element.
				dataInputStream.readInt();
				finding.getStatementPath().add((StatementPathElement) StorageUtils.readCompactObject(dataInputStream));
			}
		}
	}

	private static void readSecondaryLocations(DataInputStream dataInputStream, ElementLocation primaryLocation,
			DetachedFinding finding) throws IOException {
		int secondaryLocationCount = dataInputStream.readInt();
		for (int i = 0; i < secondaryLocationCount; i++) {
			ElementLocation secondaryLocation = deserializeLocation(dataInputStream);
			// Any secondary location read with an empty path is given the primary location's path,
			// through the same cloning helper the writer uses.
			if (StringUtils.isEmpty(secondaryLocation.getUniformPath())) {
				// The uniform path was stored as the empty string for every secondary location
				// whose uniform path matches the primary location's uniform path, so here we
				// restore the primary location's uniform path on the reconstructed location.
				secondaryLocation = cloneLocationWithUniformPath(secondaryLocation, primaryLocation.getUniformPath());
			}
			finding.addSecondaryLocation(secondaryLocation);
		}
	}

	/**
	 * Serializes an {@link ElementLocation} to a DataOutputStream.
	 */
	private static void serializeLocation(ElementLocation location, DataOutputStream dataOutputStream)
			throws IOException {
		// The layout is type byte, then uniform path, then the subtype fields: four ints for a
		// text region or a string for a qualified name.
		byte locationType = getLocationType(location.getClass());
		dataOutputStream.writeByte(locationType);
		dataOutputStream.writeUTF(location.getUniformPath());
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			dataOutputStream.writeInt(textRegionLocation.getRawStartOffset());
			dataOutputStream.writeInt(textRegionLocation.getRawEndOffset());
			dataOutputStream.writeInt(textRegionLocation.getRawStartLine());
			dataOutputStream.writeInt(textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) location;
			dataOutputStream.writeUTF(qualifiedNameLocation.getQualifiedName());
		}
	}

	/**
	 * Matches exact classes only, so a subclass of any of the three types reaches the IOException.
	 */
	private static byte getLocationType(Class<? extends ElementLocation> locationClass) throws IOException {
		if (ElementLocation.class.equals(locationClass)) {
			return 1;
		} else if (TextRegionLocation.class.equals(locationClass)) {
			return 2;
		} else if (QualifiedNameLocation.class.equals(locationClass)) {
			return 3;
		}

		throw new IOException("Unsupported location type: " + locationClass.getName());
	}

	/**
	 * Deserializes a {@link ElementLocation} from a DataInputStream.
	 */
	private static ElementLocation deserializeLocation(DataInputStream dataInputStream) throws IOException {
		// The type byte and the uniform path come first for every location type, so they are read
		// before the switch.
		byte locationType = dataInputStream.readByte();
		String uniformPath = dataInputStream.readUTF();

		switch (locationType) {
		case 1:
			return new ElementLocation(uniformPath);
		case 2:
			// The four ints arrive in writer order: raw start offset, raw end offset, raw start
			// line, raw end line.
			return new TextRegionLocation(uniformPath, dataInputStream.readInt(), dataInputStream.readInt(),
					dataInputStream.readInt(), dataInputStream.readInt());
		case 3:
			// The qualified name follows the path in the stream even though the constructor takes
			// it first.
			return new QualifiedNameLocation(dataInputStream.readUTF(), uniformPath);
		}

		// Any code other than 1, 2 or 3 (for example 0) ends reading with an IOException.
		throw new IOException("Unknown/invalid location type: " + locationType);
	}
}
